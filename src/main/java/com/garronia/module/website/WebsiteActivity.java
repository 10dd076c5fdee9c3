package com.garronia.module.website;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.single_theme.AbstractActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteActivity extends AbstractActivity {
    /**
     * Page address as finally loaded; stays null if neither the extra nor the JSON yields one.
     */
    private String website_url;
    private WebView mWebView;
    private ProgressBar mProgressWebView;
    private ImageButton imgClose, imgAction;
    /**
     * When true the page is requested with POST and website_param as the body; otherwise with GET.
     */
    private boolean isPostURL = false;
    /**
     * current_url is set on each page start, so it is null until the first page begins loading.
     */
    private String website_param, current_url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        layout_name = getIntent().getExtras().getString("layout_name");

        website_url = getIntent().getExtras().getString("website_url");

        // Returns before the title, the URL handling and all view setup when the inherited
        // forceStartSplashscreen flag is set, so no WebView code runs in that case.
        if (forceStartSplashscreen) {
            return;
        } else {
            setTitleApplication(layout_name);
        }

        // Falls back to the "url" field of the JSON in the "layout_param" extra; malformed JSON or
        // a missing key only prints the stack trace and leaves website_url as it was.
        if (website_url == null || website_url.equals("")) {
            try {
                JSONObject obj = new JSONObject(getIntent().getExtras().getString("layout_param"));
                website_url = obj.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (website_url != null) {
            if (!website_url.startsWith("http://") && !website_url.startsWith("https://"))
                website_url = "http://" + website_url;

            isPostURL = getIntent().getExtras().getBoolean("is_post", false);
            website_param = getIntent().getExtras().getString("param");

        }

        _outletObject();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist from API 11, hence the version check; mWebView is
        // null when onCreate returned before _outletObject.
        if (mWebView != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the WebView processing that onPause paused.
        if (mWebView != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mProgressWebView = (ProgressBar) findViewById(R.id.progressWebview);
        mWebView = (WebView) findViewById(R.id.webView);
        imgClose = (ImageButton) findViewById(R.id.imgClose);
        imgAction = (ImageButton) findViewById(R.id.imgAction);
        // Tints both buttons with the app's navigation colour; the action button starts invisible.
        imgClose.setColorFilter(myApplication.navColor);
        imgAction.setColorFilter(myApplication.navColor);
        imgAction.setVisibility(View.INVISIBLE);
        _updateUI();

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);


        // Progress runs from 0 to 100; the bar is hidden once it reaches 100 and shown again by
        // onPageStarted for the next page.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressWebView.setProgress(progress);
                if (progress >= 100) {
                    mProgressWebView.setVisibility(View.GONE);
                }

                Log.i("PROGRESS WEBVIEW", "LOADING... " + progress);
                super.onProgressChanged(view, progress);
            }

        });

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The two file-URL access setters exist from API 16; both are set to false so pages loaded
        // from file URLs get no access to other files or origins through them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setLoadsImagesAutomatically(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages whose certificate cannot be verified
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Stores the address for the menu's open and share actions and shows the progress
                // bar for the new load.
                current_url = url;
                mProgressWebView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links whose text ends with one of these document extensions go to an external
                // viewer, and this page stays; all other links load here. Returning true means
                // every navigation is handled in this method.
                if (url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".xlsx") || url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".ppt") || url.endsWith(".pptx")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                } else
                    view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                _updateUI();
            }

        });

        // The bar starts at zero before the first load.
        mProgressWebView.setProgress(0);

        // GET: with a non-empty website_param the address becomes website_url + "?" +
        // website_param, so a param "id=5" gives "...?id=5". POST: the param string is sent as its
        // UTF-8 bytes in the request body.
        if (!isPostURL) {
            if (website_param == null || website_param.equals(""))
                mWebView.loadUrl(website_url);
            else
                mWebView.loadUrl(website_url + "?" + website_param);
        } else {
            try {
                mWebView.postUrl(website_url, website_param.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        setTitleApplication(layout_name);
    }

    /**
     * Public with a single View parameter, the form a layout's android:onClick attribute needs.
     */
    public void closeAction(View v) {
        finish();
    }

    /**
     * Forward is offered only when the WebView has forward history, so the list has three or two
     * entries; the click handler tells the two menus apart by that length.
     */
    public void showMenu(View v) {
        final Item[] items;

        if (mWebView.canGoForward()) {
            items = new Item[]{
                    new Item("Forward", R.drawable.forward_webpage),
                    new Item("Open in browser", R.drawable.open_in_browser),
                    new Item("Share this page", R.drawable.share_webpage)};
        } else {
            items = new Item[]{
                    new Item("Open in browser", R.drawable.open_in_browser),
                    new Item("Share this page", R.drawable.share_webpage)};
        }

        Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");

        // Each row's text and left icon are set from the Item at its position, replacing the
        // adapter's default text.
        ListAdapter adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setText(items[position].name);
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon_resource_id, 0, 0, 0);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                } else {
                    tv.setTextAppearance(WebsiteActivity.this, android.R.style.TextAppearance_Medium);
                }
                // Converts 8 dp to whole pixels with rounding: density 2.0 gives 16.5, cast to 16;
                // density 1.5 gives 12.5, cast to 12.
                int dp8 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp8);
                return v;
            }
        };


        new AlertDialog.Builder(this).setTitle("Choose Action").setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // With three items: 0 forward, 1 browser, 2 share; with two items: 0 browser, any
                // other index share.
                if (items.length == 3) {
                    if (item == 0)
                        mWebView.goForward();
                    else if (item == 1)
                        openCurrentURLInBrowser();
                    else if (item == 2)
                        shareCurrentURL();
                } else {
                    if (item == 0)
                        openCurrentURLInBrowser();
                    else
                        shareCurrentURL();
                }
            }
        }).show();

    }

    /**
     * Opens current_url in whichever app handles a view intent for it.
     */
    private void openCurrentURLInBrowser() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(current_url));
        startActivity(i);
    }

    /**
     * Sends current_url as plain text through the system chooser titled "Share...".
     */
    private void shareCurrentURL() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, current_url);
        startActivity(Intent.createChooser(sharingIntent, "Share..."));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only when no
        // earlier page is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    private void _updateUI() {
    }

    /**
     * One row of the action menu: a label and the drawable resource id shown at its left.
     */
    private class Item {
        public String name;
        public int icon_resource_id;

        public Item(String name, int icon_resource_id) {
            this.name = name;
            this.icon_resource_id = icon_resource_id;
        }
    }

}
