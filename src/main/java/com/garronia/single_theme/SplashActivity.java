/*
 * Runs at app start and does four things in order. It makes sure the theme files exist in
 * themeDir, copying every asset under "theme" when theme.json is missing or a "finish" extra asks
 * for a fresh copy. It has myApplication load the shop and theme, then builds the dashboard from
 * the theme spec's tabs. Last, it forwards a push's item to its detail screen. The copy runs
 * before initialShopAndTheme, and _outletObject reads myApplication.shop and themeManager.spec
 * only after that call. The detail screen is started last, so it opens above the dashboard that is
 * already built.
 */
package com.garronia.single_theme;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.garronia.app.R;
import com.garronia.component.DashboardMenuView;
import com.garronia.model.ThemeSpecTab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: unpacks the bundled theme into themeDir (again when "finish" is true), loads the
 * shop and theme, and shows the dashboard, one tile per theme tab. A push's notification_type and
 * notification_item_id open that item's detail screen over the dashboard.
 */
public class SplashActivity extends AbstractActivity {
    /**
     * Indexed by notification_type, so position matters. Index 0 is null because 0 is the default
     * when the extra is absent. Types 1 to 5 name detail activities by class name string; for
     * example, type 3 starts event.Detail01Activity.
     */
    private static final String[] NOTIFICATION_SCREENS = new String[]{
            null,
            "com.garronia.module.product_feed.Detail01Activity",
            "com.garronia.module.information_feed.InformationDetail01Activity",
            "com.garronia.module.event.Detail01Activity",
            "com.garronia.module.ebook.Detail01Activity",
            "com.garronia.module.coupon.CouponDetailActivity"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the base class's onCreate already sees it;
        // myApplication.shop is only loaded further down.
        dontCheckShopNull = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // An existing theme.json skips the copy, so an unpacked theme is kept across starts. The
        // "finish" extra (false when absent) forces the files to be overwritten.
        if (!new File(myApplication.themeDir, "theme.json").exists() || getIntent().getBooleanExtra("finish", false)) {
            copyTheme();
        }
        myApplication.initialShopAndTheme();

        _outletObject();
        openNotificationItem();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        // Reads myApplication.shop, so this must run after initialShopAndTheme in onCreate.
        setTitleApplication(myApplication.shop.name);

        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        // Tiles appear in the order of spec.tabs; an empty tab list leaves menuLayout empty.
        for (ThemeSpecTab tab : myApplication.themeManager.spec.tabs) {
            DashboardMenuView menuView = new DashboardMenuView(this);
            menuView.setMenu(tab);
            menuLayout.addView(menuView);
        }
    }

    private void copyTheme() {
        File dir = new File(myApplication.themeDir);
        // The boolean result is ignored. If the directory cannot be made, the failure surfaces as
        // an IOException from FileOutputStream below.
        dir.mkdirs();
        try {
            // Each entry listed under assets/theme is written to a file of the same name in
            // themeDir, replacing any file already there.
            for (String name : getAssets().list("theme")) {
                InputStream in = getAssets().open("theme/" + name);
                OutputStream out = new FileOutputStream(new File(dir, name));
                byte[] buffer = new byte[8192];
                int read;
                // Copies in chunks of up to 8192 bytes until read returns -1. Only the count
                // actually read is written, so a short last chunk is not padded.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // An IO failure ends the copy at that file; files copied earlier stay, and onCreate
            // carries on to loading.
            e.printStackTrace();
        }
    }

    private void openNotificationItem() {
        int type = getIntent().getIntExtra("notification_type", 0);
        String itemID = getIntent().getStringExtra("notification_item_id");
        // Opens a screen only for types 1 to 5 with a non-null item id. For example, type 6, type
        // 0 or a missing id start nothing, and the dashboard stays in front.
        if (type > 0 && type < NOTIFICATION_SCREENS.length && itemID != null) {
            Intent intent = new Intent().setClassName(this, NOTIFICATION_SCREENS[type]);
            // The detail screen receives the item id under the ref_id extra.
            intent.putExtra("ref_id", itemID);
            startActivity(intent);
        }
    }
}
