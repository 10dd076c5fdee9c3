/*
 * Holds the app-wide state that screens reach through getInstance() or the application context.
 * onCreate fills the API settings and themeDir from resources and the files dir. The Volley queue
 * and image loader are built lazily on first use. initialShopAndTheme() must run after the theme
 * is unpacked into themeDir, and in a preview build after the login has set SHOP_ID, API_KEY and
 * previewShop. The colours, backgrounds and feature flags hold valid values only after it has
 * succeeded.
 */
package com.garronia.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garronia.app.R;
import com.garronia.manager.ThemeManager;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ShippingMethod;
import com.garronia.model.Shop;
import com.garronia.model.ThemeSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application object: the web API settings, the Volley queue and image loader, and the shop and
 * theme that initialShopAndTheme() loads from the unpacked theme in themeDir.
 */
public class MyApplication extends Application {
    public static final int PER_PAGE = 10;

    /**
     * Static, so the cart and shipping lists are shared by every screen for the life of the
     * process.
     */
    public static Cart cart;
    public static List<CartItem> cartItems;
    public static List<ShippingMethod> shippingChoices;

    /**
     * Null until onCreate runs.
     */
    private static MyApplication mInstance;

    public final String SHOP_CLOSE_CODE = "shop_closed";
    public final String EXTERNAL_STORAGE_FOLDER = "GarroniaShop";
    public String GCM_REGISTRATION_ID = "";

    public String API_HOSTNAME, API_HOSTNAME_SHOPPING, API_KEY, API_TOKEN, SALT_KEY;
    public boolean IS_APP_PREVIEW;
    /**
     * 0 means no shop is chosen. The login screen resets it to 0 and sets it after a login, and
     * outside preview initialShopAndTheme() sets it from the theme's shop.
     */
    public int SHOP_ID = 0;
    /** In a preview build, the shop that the owner's login answered. */
    public Shop previewShop;

    /**
     * Set in initialShopAndTheme() from the shop's settings, where only the value 1 turns a flag
     * on.
     */
    public boolean HTML_TEXT_SUPPORTED, COUPON_ENABLED, MEMBER_PUBLIC_CONTENT_ENABLED;

    public Shop shop;
    public ThemeManager themeManager;
    public String themeDir;
    /**
     * ARGB colours parsed from the spec's hex strings.
     */
    public int navColor, tabColor, contentTopicColor, contentDetailColor;
    public Bitmap topBG, contentBG;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of onCreate, so getInstance() works from here on.
        mInstance = this;
        API_HOSTNAME = getString(R.string.api_hostname);
        API_HOSTNAME_SHOPPING = getString(R.string.api_hostname_shopping);
        API_KEY = getString(R.string.api_key);
        API_TOKEN = getString(R.string.api_token);
        SALT_KEY = getString(R.string.salt_key);
        // Decides whether initialShopAndTheme() lets the login choose the shop and keep SHOP_ID.
        IS_APP_PREVIEW = getResources().getBoolean(R.bool.is_app_preview);
        themeDir = new File(getFilesDir(), "theme").getPath();
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Built on first use from the application context, so the queue is not tied to any one
        // screen.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // LruCache here counts entries, not bytes, so at most 20 bitmaps are kept whatever
            // their size.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            // The loader looks in this memory cache first and sends a request through the shared
            // queue only on a miss.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Reads themeDir/theme.json: the shop, the theme spec, its colours and background images. In
     * preview mode the logged-in shop's SHOP_ID and API_KEY are kept, and the shop is the one the
     * login answered while SHOP_ID names it.
     */
    public void initialShopAndTheme() {
        try {
            InputStream in = new FileInputStream(new File(themeDir, "theme.json"));
            // For a local file stream, available() gives the remaining length, which sizes the
            // buffer for the whole file.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            JSONObject theme = new JSONObject(new String(buffer, "UTF-8"));

            shop = Shop.convertToObject(theme.getJSONObject("shop"));
            // The login's shop replaces the theme's only when its id matches SHOP_ID. For example,
            // previewShop.id 42 with SHOP_ID 42 uses previewShop, while a SHOP_ID reset to 0 keeps
            // the theme's shop.
            if (IS_APP_PREVIEW && previewShop != null && previewShop.id == SHOP_ID) {
                shop = previewShop;
            }
            themeManager = new ThemeManager();
            // getJSONObject throws if "shop" or "spec" is missing, which lands in the catch below.
            themeManager.spec = ThemeSpec.convertToObject(theme.getJSONObject("spec"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // On failure both are nulled so callers can test shop for null. The early return
            // leaves the colours, flags and backgrounds from any earlier call as they were.
            shop = null;
            themeManager = null;
            return;
        }
        // In preview, SHOP_ID keeps the value the login set.
        if (!IS_APP_PREVIEW) {
            SHOP_ID = shop.id;
        }
        HTML_TEXT_SUPPORTED = shop.enable_html_detail == 1;
        COUPON_ENABLED = shop.enable_coupon == 1;
        MEMBER_PUBLIC_CONTENT_ENABLED = shop.enable_member_public_content == 1;

        ThemeSpec spec = themeManager.spec;
        // The spec stores colours without '#', so "FF8800" becomes "#FF8800". Color.parseColor
        // throws IllegalArgumentException on an empty or malformed value.
        navColor = Color.parseColor("#" + spec.nav_color);
        tabColor = Color.parseColor("#" + spec.tab_color);
        contentTopicColor = Color.parseColor("#" + spec.content_topic_color);
        contentDetailColor = Color.parseColor("#" + spec.content_detail_color);
        // Background names are relative to themeDir, and decodeFile gives null when the file is
        // missing or is not an image.
        topBG = BitmapFactory.decodeFile(themeDir + File.separator + spec.top_bg);
        contentBG = BitmapFactory.decodeFile(themeDir + File.separator + spec.content_bg);
    }
}
