package com.garronia.single_theme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.module.website.WebsiteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WebsiteActivityTest extends AppTestCase {

    private String loaded(Intent intent) {
        WebsiteActivity website = Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
        return shadowOf((WebView) website.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void loadsWebsiteUrlOrTheParameterUrlWithAScheme() {
        launch();
        Intent intent = new Intent(app, WebsiteActivity.class).putExtra("layout_name", "Site");
        assertEquals("https://www.example.com/a", loaded(new Intent(intent).putExtra("website_url", "https://www.example.com/a")));
        assertEquals("http://www.example.com/b", loaded(new Intent(intent).putExtra("website_url", "")
                .putExtra("layout_param", "{\"url\":\"www.example.com/b\"}")));
    }
}
