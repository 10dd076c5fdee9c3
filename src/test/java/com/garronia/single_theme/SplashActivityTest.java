package com.garronia.single_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.component.DashboardMenuView;
import com.garronia.model.ThemeSpecTab;
import com.garronia.module.form.Form01Activity;
import com.garronia.module.information_feed.InformationDetail01Activity;
import com.garronia.module.website.WebsiteActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestCase {

    private DashboardMenuView tile(SplashActivity splash, String name) {
        LinearLayout menu = (LinearLayout) splash.findViewById(R.id.menuLayout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (texts(menu.getChildAt(i)).contains(name)) {
                return (DashboardMenuView) menu.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private Intent tap(SplashActivity splash, DashboardMenuView tile) {
        tile.performClick();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startShowsTheThemeDashboardWithShopTitle() {
        SplashActivity splash = launch();
        TextView title = (TextView) splash.findViewById(R.id.lblTitleApp);
        assertEquals("Garronia Demo Shop", title.getText().toString());
        assertEquals(Color.WHITE, title.getCurrentTextColor());

        LinearLayout menu = (LinearLayout) splash.findViewById(R.id.menuLayout);
        assertEquals(app.themeManager.spec.tabs.size(), menu.getChildCount());
        DashboardMenuView first = (DashboardMenuView) menu.getChildAt(0);
        assertEquals("Products 01", ((TextView) first.findViewById(R.id.lblItem)).getText().toString());
        assertTrue(((android.widget.ImageView) first.findViewById(R.id.imgItem)).getDrawable() != null);
    }

    @Test
    public void contactTilesHandOffToOtherApps() {
        SplashActivity splash = launch();
        Intent call = tap(splash, tile(splash, "Call us"));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:021234567"), call.getData());
        assertEquals(Intent.ACTION_DIAL, tap(splash, tile(splash, "Dial us")).getAction());
        Intent mail = tap(splash, tile(splash, "E-mail us"));
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("shop@example.com", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        assertEquals(Uri.parse("http://www.example.com"), tap(splash, tile(splash, "Open in browser")).getData());
        assertEquals(Uri.parse("http://line.me/ti/p/@garroniashop"), tap(splash, tile(splash, "LINE")).getData());
        Intent website = tap(splash, tile(splash, "About us"));
        assertEquals(WebsiteActivity.class.getName(), website.getComponent().getClassName());
        assertEquals("www.example.com/about", website.getStringExtra("website_url"));
    }

    @Test
    public void moduleTileOpensItsClassWithTheRestOfTheCodes() throws Exception {
        SplashActivity splash = launch();
        Intent form = tap(splash, tile(splash, "Contact form"));
        assertEquals("com.garronia.module.form.Form01Activity", form.getComponent().getClassName());
        assertEquals("", form.getStringExtra("layout_code"));
        assertEquals("Contact form", form.getStringExtra("layout_name"));
        assertEquals("form-contact", new org.json.JSONObject(form.getStringExtra("layout_param")).getString("form"));
    }

    @Test
    public void categoryCodeSkipsOnlyForExactlyOneCategory() {
        SplashActivity splash = launch();
        DashboardMenuView view = new DashboardMenuView(splash);
        ThemeSpecTab tab = new ThemeSpecTab();
        tab.name = "One category";
        tab.layout_code = "InformationCategory01,Form01,Detail";
        tab.parameter = "{\"category\":\"icat-1\"}";
        view.setMenu(tab);
        Intent skipped = tap(splash, view);
        assertEquals("com.garronia.module.form.Form01Activity", skipped.getComponent().getClassName());
        assertEquals("Detail", skipped.getStringExtra("layout_code"));

        tab.parameter = "{\"category\":\"icat-1,icat-2\"}";
        Intent notSkipped = tap(splash, view);
        assertEquals("Form01,Detail", notSkipped.getStringExtra("layout_code"));
    }

    @Test
    public void websiteTileOutsideOpensTheBrowserElseTheWebsiteScreen() {
        SplashActivity splash = launch();
        DashboardMenuView view = new DashboardMenuView(splash);
        ThemeSpecTab tab = new ThemeSpecTab();
        tab.name = "Site";
        tab.layout_code = "Website";
        tab.parameter = "{\"url\":\"www.example.com/out\",\"outside\":1}";
        view.setMenu(tab);
        Intent browser = tap(splash, view);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.example.com/out"), browser.getData());

        Intent inside = tap(splash, tile(splash, "Our website"));
        assertEquals(WebsiteActivity.class.getName(), inside.getComponent().getClassName());
    }

    @Test
    public void contactTileOfUnknownTypeDoesNothing() {
        SplashActivity splash = launch();
        DashboardMenuView view = new DashboardMenuView(splash);
        ThemeSpecTab tab = new ThemeSpecTab();
        tab.name = "Fax";
        tab.feature = 29;
        tab.parameter = "{\"type\":\"fax\",\"value\":\"1\"}";
        view.setMenu(tab);
        assertNull(tap(splash, view));
    }

    @Test
    public void screenOpenedWithoutShopRestartsAtSplashAndBuildsNothing() {
        app.shop = null;
        app.themeManager = null;
        for (Class<? extends Activity> screen : Arrays.asList(WebsiteActivity.class, InformationDetail01Activity.class, Form01Activity.class)) {
            Intent intent = new Intent(app, screen).putExtra("layout_name", "Site").putExtra("website_url", "www.example.com")
                    .putExtra("ref_id", "info-1-01");
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
            assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            android.webkit.WebView web = (android.webkit.WebView) controller.get().findViewById(R.id.webView);
            assertTrue(web == null || shadowOf(web).getLastLoadedUrl() == null);
            // the cleared task pauses and destroys the screen
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void finishReloadsTheBundledTheme() throws Exception {
        launch();
        java.io.File theme = new java.io.File(app.themeDir, "theme.json");
        java.nio.file.Files.write(theme.toPath(), "{}".getBytes("UTF-8"));
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class).putExtra("finish", true)).setup();
        assertEquals("Garronia Demo Shop", app.shop.name);
        assertFalse(app.themeManager.spec.tabs.isEmpty());
    }
}
