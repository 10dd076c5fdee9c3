/*
 * Shows one information item: its name, an image gallery in a ViewPager with a page indicator, and
 * its detail. The detail appears either as styled HTML in a WebView or as plain text, chosen by
 * HTML_TEXT_SUPPORTED. The item either arrives ready as a parcelable and is drawn at once by
 * updateData, or arrives as an id from layout_param or ref_id. In the id case the scroll view
 * stays hidden until getInformationInfo fetches the item and calls updateData. closeAction uses
 * whether an id was given to decide between returning to the splash screen and simply finishing.
 */
package com.garronia.module.information_feed;

import android.app.ActivityManager;
import android.content.Intent;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.fragment.adapter.GalleryImageFragmentAdapter;
import com.garronia.model.Information;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationDetail01Activity extends AbstractFragmentActivity {
    private Information mInformation;
    private TextView mLabelName, mLabelDescription;
    private ContentWebView mWebView;
    ViewPager mPager;
    PageIndicator mIndicator;
    private GalleryImageFragmentAdapter mAdapter;
    /**
     * Set by the pager's touch listener on each down and up event.
     */
    Point touchDownPoint = new Point(), touchUpPoint = new Point();
    private ScrollView mScrollView;
    /**
     * Non-null only when the screen was opened with an id rather than with a ready item.
     */
    private String mInformationUUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_detail);

        if (!forceStartSplashscreen) {
            setTitleApplication(getString(R.string.info_detail));
            _outletObject();
            Bundle data = getIntent().getExtras();
            if (data != null) {
                // Extras are tested in order: a ready item wins over layout_param, which wins over
                // ref_id; with none of the three the screen stays empty.
                if (data.containsKey("information")) {
                    mInformation = data.getParcelable("information");
                    updateData();
                } else if (data.containsKey("layout_param")) {
                    setTitleApplication(data.getString("layout_name"));
                    try {
                        JSONObject paramObj = new JSONObject(data.getString("layout_param"));
                        String param[];
                        // Shop version 6 and later join the item reference with "::", older ones
                        // with "-", and the id is always the second piece: "news::42" gives "42",
                        // and "a-b-c" gives "b". A value without the separator splits into one
                        // piece, so nothing is fetched.
                        if (myApplication.shop.version >= 6)
                            param = paramObj.getString("item").split("::");
                        else
                            param = paramObj.getString("item").split("-");
                        if (param.length > 1) {
                            mInformationUUID = param[1];
                            // The content stays hidden until updateData makes it visible after the
                            // fetch.
                            mScrollView.setVisibility(View.GONE);
                            getInformationInfo();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (data.containsKey("ref_id")) {
                    mInformationUUID = data.getString("ref_id");
                    mScrollView.setVisibility(View.GONE);
                    getInformationInfo();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter cache before super.onDestroy releases the gallery data the adapter
        // holds; mAdapter is null when the item had no galleries or was never loaded.
        if (mAdapter != null)
            mAdapter.clearCache();
        super.onDestroy();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from Honeycomb on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While a finger is on the pager, the parent may not intercept, so horizontal
                // swipes change gallery pages instead of being taken by the enclosing scroll view;
                // returning false still lets the pager handle the event.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    touchDownPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    touchUpPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                return false;
            }
        });

        mLabelName = (TextView) findViewById(R.id.lblName);
        mLabelDescription = (TextView) findViewById(R.id.lblDescription);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches on the scroll view hand interception back, undoing the pager's request
                // so vertical scrolling works again.
                findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        mLabelName.setTextColor(myApplication.contentTopicColor);
        mLabelDescription.setTextColor(myApplication.contentDetailColor);

        // Exactly one of the two detail views is visible, matching the branch updateData uses to
        // fill the detail.
        if (myApplication.HTML_TEXT_SUPPORTED) {
            mWebView.setVisibility(View.VISIBLE);
            mLabelDescription.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.GONE);
            mLabelDescription.setVisibility(View.VISIBLE);
        }
    }

    public void closeAction(View v) {
        // Only a screen opened by id checks the task; a screen opened with a ready item always
        // just finishes.
        if (mInformationUUID != null && !mInformationUUID.isEmpty()) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // getRunningTasks lists the most recent task first, so entry 0 is the task holding
            // this activity.
            List<ActivityManager.RunningTaskInfo> appProcessInfoList = activityManager.getRunningTasks(10);
            int numberActivities = appProcessInfoList.get(0).numActivities;
            // If this is the only activity in its task, finishing would leave the app, so the
            // splash screen is started in a cleared task instead; CLEAR_TASK exists only from
            // Honeycomb, hence the two flag sets.
            if (numberActivities == 1) {
                Intent mainIntent = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
            } else finish();
        } else finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeAction so that it follows the same splash-or-finish rule.
        closeAction(null);
    }

    private void updateData() {
        if (mInformation != null) {
            mScrollView.setVisibility(View.VISIBLE);
            if (mInformation != null && mInformation.galleries != null) {
                // The adapter and pager are set up only when the item has galleries.
                mAdapter = new GalleryImageFragmentAdapter(getSupportFragmentManager(), this, mInformation.galleries);
                mPager.setAdapter(mAdapter);
            }

            mLabelName.setText(mInformation.name);
            if (myApplication.HTML_TEXT_SUPPORTED) {
                android.webkit.WebSettings settings = mWebView.getSettings();
                DisplayMetrics dm = getResources().getDisplayMetrics();

                Display display = getWindowManager().getDefaultDisplay();
                int width;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    android.graphics.Point size = new android.graphics.Point();
                    display.getSize(size);
                    width = size.x;
                } else {
                    width = display.getWidth();
                }

                int baseSize = 320;
                float baseFontSize = 14;
                // The font scales with the screen width in dp against a base of 14 at 320 dp,
                // times the user font scale (scaledDensity over density), rounded up. A 1080 px
                // wide screen at density 3 and scaledDensity 3 gives 360 dp; 360 / 320 * 14 =
                // 15.75, times 1, rounds up to 16.
                int newFontSize = (int) Math.ceil(((width / dm.density) / baseSize) * baseFontSize * (dm.scaledDensity / dm.density));

                settings.setDefaultFontSize(newFontSize);

                Log.i("TAG", "DENSITY DPI: " + dm.densityDpi
                        + ", DENSITY: " + dm.density
                        + ", WIDTH: " + width
                        + ", SCALE DENSITY: " + dm.scaledDensity
                        + ", X: " + dm.xdpi);
                // The detail HTML is wrapped in a page whose font faces point at relative file
                // names and whose text colour is the theme spec value with "#" prepended.
                String data = "<html> <head> <style ='text/css'>" +
                        " @font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); } " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); } " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); } " +
                        "@font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); } " +
                        "body " +
                        "{background: white; margin: 0px; font-family: ThaiSansNeue; color: #" + myApplication.themeManager.spec.content_detail_color + ";} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} " +
                        "</style></head><body>" + mInformation.detail + "</body></html>";
                // The asset base URL lets the relative font file names resolve against the app's
                // assets folder.
                mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
            } else
                mLabelDescription.setText(mInformation.detail);
            mIndicator.setViewPager(mPager);
        }
    }

    public void refresh(View v) {
        // Fetches again only while no item is shown, so after a failed fetch it retries with the
        // same id.
        if (mInformation == null)
            getInformationInfo();
    }


    private void getInformationInfo() {
        Information.getByID(this, mInformationUUID, new Information.OnResponseGetInfoListener() {
            @Override
            public void onGetListener(Information mInformation, ServerResponse serverResponse) {
                // A null serverResponse means success; a code equal to SHOP_CLOSE_CODE gets the
                // shop-closed handling, and every other response gets the generic failure state.
                if (serverResponse == null) {
                    // The callback parameter shadows the field, hence the qualified assignment.
                    InformationDetail01Activity.this.mInformation = mInformation;
                    updateData();
                } else if (serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE))
                    errorShopClose(serverResponse.detail);
                else serverFailedState(serverResponse.detail);
            }
        });
    }
}
