package com.garronia.single_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.module.website.WebsiteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    @Test
    public void documentLinkOpensAViewerAndThePageStaysAndResumes() throws Exception {
        Intent intent = tapTile("Our website");
        ActivityController<WebsiteActivity> controller = Robolectric.buildActivity(WebsiteActivity.class, intent).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // each page the WebView loads goes into its history
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://www.example.com/shop/news");
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://www.example.com/shop/price-list.pdf");
        assertEquals(Uri.parse("http://www.example.com/shop/price-list.pdf"), shadowOf(controller.get()).getNextStartedActivity().getData());
        assertEquals("http://www.example.com/shop/news", web.getUrl());

        controller.pause().stop().restart().start().resume();
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
    }
}
