/*
 * Shows a server-rendered form inside a WebView. onCreate reads the layout extras and takes the
 * form id from the "form" key of the layout_param JSON. It then builds the render URL from the
 * application's host, key and token, and posts the id to that URL. _outletObject must run before
 * renderWebpage, because it assigns and configures the WebView that renderWebpage posts into. Page
 * progress drives a progress bar that appears when each page starts and hides at 100 percent.
 */
package com.garronia.module.form;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garronia.app.R;
import com.garronia.single_theme.AbstractActivity;

import org.json.JSONObject;

public class Form01Activity extends AbstractActivity {
    private WebView mWebView;
    private ImageButton imgAction, imgClose;
    private ProgressBar mProgressWebView;
    /**
     * layout_param carries the JSON that holds the form id; website_url and formUUID are set once
     * in onCreate and read by renderWebpage.
     */
    private String layout_param, website_url, formUUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");
        layout_param = getIntent().getExtras().getString("layout_param");

        // When forceStartSplashscreen is set, none of the setup below runs, so mWebView stays null
        // and the lifecycle methods must guard against that.
        if (!forceStartSplashscreen) {
            setTitleApplication(layout_name);
            try {
                JSONObject data = new JSONObject(layout_param);
                // optString gives "" rather than throwing when "form" is absent, so the empty
                // check below covers that case. A JSON parse failure leaves formUUID null, which
                // the same check covers.
                formUUID = data.optString("form");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With host H, key K and token T the format gives "H/renderForm/K/T"; the form id does
            // not go into the URL but into the POST body.
            website_url = String.format("%s/renderForm/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);
            _outletObject();
            // A missing or empty id shows an alert and never loads a page, so the WebView stays
            // blank.
            if (formUUID == null || formUUID.isEmpty())
                simpleAlert(getString(R.string.error_not_found_form_id), getString(R.string.please_contact_admin));
            else
                renderWebpage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onPause() {
        super.onPause();
        // Forwarding pause and resume lets the WebView suspend and restart its own work along with
        // the activity; the null check covers the skipped-setup case.
        if (mWebView != null) mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) mWebView.onResume();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mProgressWebView = (ProgressBar) findViewById(R.id.progressWebview);
        mWebView = (WebView) findViewById(R.id.webView);
        imgClose = (ImageButton) findViewById(R.id.imgClose);
        imgAction = (ImageButton) findViewById(R.id.imgAction);

        // Both toolbar buttons are hidden on this screen.
        imgAction.setVisibility(View.GONE);
        imgClose.setVisibility(View.GONE);

        _updateUI();
        android.webkit.WebSettings settings = mWebView.getSettings();
        // JavaScript, and DOM storage below, are turned on for the form page, while pages loaded
        // from file URLs stay barred from other files and origins.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressWebView.setProgress(newProgress);
                // onPageStarted makes the bar visible again, so it reappears for each navigation
                // inside the WebView.
                if (newProgress >= 100) mProgressWebView.setVisibility(View.GONE);
                Log.i("PROGRESS WEBVIEW", "LOADING... " + newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
                // The default handling cancels the load on certificate errors
                super.onReceivedSslError(view, handler, error);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressWebView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app; these follow-up loads are plain GETs, not
                // POSTs.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _updateUI();
            }
        });
        setTitleApplication(layout_name);
    }

    private void renderWebpage() {
        Log.i("FORM_UUID", formUUID);
        // The body is the bytes of "form=" plus the id in the platform default charset, with the
        // id sent as is, so an id "abc" posts form=abc.
        mWebView.postUrl(website_url, ("form=" + formUUID).getBytes());
    }

    private void _updateUI() {
    }

}
