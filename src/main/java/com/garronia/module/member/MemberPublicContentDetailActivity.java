/*
 * Shows one member public content item: a swipeable image gallery, its name, and its detail text.
 * Depending on myApplication.HTML_TEXT_SUPPORTED, the detail is rendered as HTML in a
 * ContentWebView or as plain text in a label. onCreate builds the views in _outletObject, then
 * reads the "content" parcelable from the intent and calls updateData to fill the pager, title and
 * body. Touch listeners on the pager and the scroll view pass touch interception back and forth,
 * so that gallery swipes are not taken over by the scroll view around it.
 */
package com.garronia.module.member;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.fragment.adapter.GalleryImageFragmentAdapter;
import com.garronia.model.MemberPublicContent;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class MemberPublicContentDetailActivity extends AbstractFragmentActivity  {
    private TextView mLabelName;
    private TextView mLabelDescription;
    private ScrollView mScrollView;
    private ContentWebView mWebView;

    private MemberPublicContent mContent;

    PageIndicator mIndicator;
    ViewPager mPager;

    private GalleryImageFragmentAdapter mAdapter;

    Point downPoint = new Point();
    Point upPoint = new Point();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_public_content_detail);
        // The title is set before the splash-screen check, so it is applied even when the rest of
        // setup is skipped.
        setTitleApplication(getString(R.string.info_detail));
        if (!forceStartSplashscreen) {
            _outletObject();

            Bundle data = getIntent().getExtras();
            // Without a "content" extra, updateData never runs and the scroll view keeps whatever
            // visibility the layout gives it.
            if (data.containsKey("content")) {
                mContent = data.getParcelable("content");
                updateData();
            }

        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        mWebView = (ContentWebView)findViewById(R.id.webViewDetail);
        // A transparent background lets the layout behind the web view show through. On Honeycomb
        // and later, layer type NONE is set explicitly on the web view.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        mPager = (ViewPager)findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);

        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the pager is touched, its parent is told not to intercept the touch, so
                // horizontal swipes reach the ViewPager instead of being taken over by the
                // scrolling container.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downPoint = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    upPoint = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
                }
                // Returning false leaves the event unconsumed, so the ViewPager still performs its
                // own paging.
                return false;
            }
        });

        mLabelName = (TextView)findViewById(R.id.lblName);
        mLabelDescription = (TextView)findViewById(R.id.lblDescription);
        mScrollView = (ScrollView)findViewById(R.id.scrollView);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Let the pager's parent intercept touches again once the scroll view is touched
                findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        mLabelName.setTextColor(myApplication.contentTopicColor);
        mLabelDescription.setTextColor(myApplication.contentDetailColor);

        // Exactly one of the two detail views is visible, and updateData later fills the matching
        // one.
        if (myApplication.HTML_TEXT_SUPPORTED) {
            mWebView.setVisibility(View.VISIBLE);
            mLabelDescription.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.GONE);
            mLabelDescription.setVisibility(View.VISIBLE);
        }

    }

    public void closeAction(View v) {
        finish();
    }

    /**
     * Back goes through closeAction, so both the back key and the close button end the activity
     * with finish.
     */
    @Override
    public void onBackPressed() {
        closeAction(null);
    }

    private void updateData() {
        if (mContent != null) {
            mScrollView.setVisibility(View.VISIBLE);

            // The gallery adapter is built only when the content has galleries. This is why
            // onDestroy checks mAdapter for null.
            if (mContent != null && mContent.galleries != null) {
                mAdapter =  new GalleryImageFragmentAdapter(getSupportFragmentManager(), MemberPublicContentDetailActivity.this, mContent.galleries);
                mPager.setAdapter(mAdapter);
            }

            mLabelName.setText(mContent.name);
            if (myApplication.HTML_TEXT_SUPPORTED) {
                WebSettings settings = mWebView.getSettings();

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();

                int width;
                // On API 13 and later the display size is read through getSize. Older versions
                // fall back to getWidth.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    width = (int)  size.x;
                } else {
                    width = (int) display.getWidth();  // Deprecated
                }

                // Get dpi and render html content
                float dpi = metrics.density;
                float base_font_density = 14.0f;
                float base_width_density = 320.0f;

                // The width in pixels is converted to dp, scaled so that a 320 dp wide screen gets
                // 14, and multiplied by the user's font scale. For example, a width of 1080 at
                // density 3 gives 360 dp, and 360/320*14 = 15.75. With scaledDensity 3.45 that
                // becomes 18.11.
                float target_font_size = (width/dpi) / (base_width_density) * base_font_density * (metrics.scaledDensity/metrics.density);

                // The size is rounded up, so 15.75 becomes 16 and 18.11 becomes 19.
                settings.setDefaultFontSize((int)Math.ceil(target_font_size));

                Log.i("TAG", "DENSITY DPI: " + metrics.densityDpi + ", DENSITY: " + metrics.density + ", WIDTH: " + width + ", SCALE DENSITY: " + metrics.scaledDensity + ", X: " + metrics.xdpi);

                // The @font-face rules map the weight and style pairs onto the ThaiSansNeue asset
                // files. The body colour is built by putting '#' before the theme's
                // content_detail_color, so that value is expected to have no leading '#'.
                String html_header ="<html> <head> <style ='text/css'> " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); } " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); } " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); } " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); } " +
                        "body {background: white; margin: 0px; font-family: ThaiSansNeue; color: #" + myApplication.themeManager.spec.content_detail_color +";} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>";

                // mContent.detail is placed into the body as-is, so any HTML it contains is
                // rendered as HTML.
                String html_text = html_header + mContent.detail + "</body></html>";
                // With the base URL set to the asset folder, the relative font URLs in the header
                // load from the app's assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/", html_text, "text/html", "utf-8", null);

            } else {
                mLabelDescription.setText(mContent.detail);
            }
            // The indicator is attached after the pager's adapter is set, so that it can read the
            // page count.
            mIndicator.setViewPager(mPager);

        }

    }

}
