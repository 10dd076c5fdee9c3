/*
 * Shows one coupon and lets the user receive it or redeem it, the scanning for either going
 * through the ZXing IntentIntegrator. The coupon either arrives as a parcelable "coupon" extra or
 * is fetched by its "ref_id" through getCouponInfo, and in both cases _updateUI renders it. The
 * isMyCoupon and isHistory flags decide what the action button does: for an owned coupon a scan is
 * redeemed in useCoupon, for a coupon not yet owned it is received in receiveCoupon, and for a
 * used one the button is hidden. A successful redemption flips the flags to history and redraws,
 * while a successful receipt hands the coupon back to the caller. A long press on the image can
 * save it to external storage on a background SaveImageLauncher thread.
 */
package com.garronia.module.coupon;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Coupon;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CouponDetailActivity extends AbstractActivity {

    private NetworkImageView mImgItem;
    private TextView mLblName, mLblDetail;
    private ContentWebView mWebView;
    private TextView mLblLimited, mLblGot, mLblAvailable;
    private ScrollView mScrollView;
    private ProgressBar mProgressBar;
    private TextView mLblFieldDate, mLblValueDate;
    private View mResultContainer;
    private Button mBtnUseCoupon;
    private ImageView mImgOneTimeStatus;

    /**
     * True for a coupon the user owns, whose button scans a redeem code; useCoupon sets it false
     * after a redemption.
     */
    private boolean isMyCoupon = false;
    /**
     * True once the coupon has been used; it hides the button and shows the used date instead of
     * the expiry date.
     */
    private boolean isHistory = false;

    private Coupon mCoupon;
    /**
     * Set only when the screen was opened by "ref_id"; closeAction uses its presence to choose
     * between restarting the app and finishing.
     */
    private String mCouponUUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);

        if (!forceStartSplashscreen) {

            _outletObject();
            setTitleApplication(getString(R.string.coupon_detail));

            Bundle data = getIntent().getExtras();
            isMyCoupon = data.getBoolean("is_my_coupon", false);
            isHistory = data.getBoolean("is_history", false);
            if (data.containsKey("coupon")) {
                mCoupon = data.getParcelable("coupon");

                if (mCoupon != null) {
                    // The coupon's image and name are wrapped in a RadioOnline and set as the web
                    // view's tag, just as getCouponInfo does after a fetch.
                    RadioOnline radioOnline = new RadioOnline();
                    radioOnline.image = mCoupon.image;
                    radioOnline.name = mCoupon.name;
                    mWebView.setTag(radioOnline);
                }

                _updateUI();
            } else {
                mCouponUUID = data.getString("ref_id");
                // The content stays hidden until getCouponInfo succeeds, when _updateUI makes the
                // scroll view visible again.
                mScrollView.setVisibility(View.GONE);
                getCouponInfo();
            }
        }
    }

    public void closeAction(View v) {
        // A screen opened by "ref_id" has no screen of this app beneath it, so closing restarts
        // SplashActivity with the task cleared instead of finishing.
        if (mCouponUUID != null && !mCouponUUID.isEmpty()) {
            //Opened by ref_id, go to main screen.
            Intent mainIntent = new Intent(this, SplashActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions get just
            // NEW_TASK and CLEAR_TOP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            else
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same decision as the close button.
        closeAction(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, and isMyCoupon decides whether the scanned text is a redeem
        // code or a code to receive.
        if (resultCode == RESULT_OK) {
            if (isMyCoupon) {
                //Scan for use
                String qrText = result.getContents();
                String redeem_code;
                // Text containing "http" is treated as a URL: the part after the first "?" is
                // split on "&", and each pair with exactly one "=" is kept. For example, text
                // ending in "?redeem_code=AB12&t=1" gives "AB12"; with no "?" or no redeem_code
                // key, the whole text is used.
                if (qrText.contains("http")) {
                    //Probably URL
                    String[] strURLParse = qrText.split("\\?");
                    if (strURLParse.length > 1) {
                        Map<String, String> queryStringDict = new HashMap<>();
                        String[] queryStringParam = strURLParse[1].split("&");
                        for (String aQueryStringParam : queryStringParam) {
                            String[] valuePair = aQueryStringParam.split("=");
                            if (valuePair.length == 2) {
                                queryStringDict.put(valuePair[0], valuePair[1]);
                            }
                        }
                        if (queryStringDict.containsKey("redeem_code")) {
                            redeem_code = queryStringDict.get("redeem_code");
                        } else {
                            redeem_code = qrText;
                        }
                    } else {
                        redeem_code = qrText;
                    }
                } else {
                    //Not URL
                    redeem_code = qrText;
                }
                useCoupon(redeem_code);
            } else {
                //Scan for receive
                String couponCode = result.getContents();
                receiveCoupon(couponCode);
            }
        }
    }

    private void useCoupon(String code) {
        String uuid = mCoupon.uuid;
        // Shops below version 6 identify the coupon by its numeric id, sent as a string, rather
        // than by its uuid.
        if (myApplication.shop.version < 6) uuid = String.valueOf(mCoupon.id);

        Coupon.use(this, code, uuid, new Coupon.OnUseCouponResponseListener() {
            @Override
            public void onUseListener(Coupon coupon, ServerResponse error) {
                if (error == null) {
                    // A coupon returned by the server replaces the current one, and null keeps the
                    // old one. The coupon then becomes history, the result panel is shown and
                    // RESULT_OK tells the caller that something changed.
                    if (coupon != null) mCoupon = coupon;
                    isHistory = true;
                    isMyCoupon = false;
                    mResultContainer.setVisibility(View.VISIBLE);
                    setResult(RESULT_OK);
                    _updateUI();
                } else {
                    simpleAlert("Error", error.detail);
                }
            }
        });
    }

    private void receiveCoupon(String code) {
        // A scanned code must equal the coupon's own code; the click-to-get path passes
        // mCoupon.code itself.
        if (!mCoupon.code.equals(code)) {
            //Input code mismatch with scanned code
            simpleAlert(getString(R.string.coupon_code_mismatch), getString(R.string.coupon_code_mismatch_desc));
        } else {
            Coupon.receive(this, code, new Coupon.OnReceiveCouponResponseListener() {
                @Override
                public void onReceiveListener(Coupon coupon, ServerResponse error) {
                    if (error == null) {
                        //Finish and pass coupon to last activity.
                        Intent data = new Intent();
                        data.putExtra("coupon", coupon);
                        // Result code 1000 with the received coupon under "coupon" hands it back
                        // to the screen that opened this one.
                        setResult(1000, data);
                        finish();
                    } else {
                        simpleAlert("Error", error.detail);
                    }
                }
            });
        }
    }

    public void closeResultAction(View v) {
        mResultContainer.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void _outletObject() {
        super._outletObject();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        findViewById(R.id.rootLayout).setBackgroundColor(Color.WHITE);
        mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        // Colour 0 is fully transparent, so the white root layout shows through the web view.
        mWebView.setBackgroundColor(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);

        mImgItem = (NetworkImageView) findViewById(R.id.imgItem);
        mLblName = (TextView) findViewById(R.id.lblName);
        mLblDetail = (TextView) findViewById(R.id.lblDetail);
        mLblLimited = (TextView) findViewById(R.id.lblLimited);
        mLblGot = (TextView) findViewById(R.id.lblGot);
        mLblAvailable = (TextView) findViewById(R.id.lblAvailable);
        mLblFieldDate = (TextView) findViewById(R.id.lblFieldDate);
        mLblValueDate = (TextView) findViewById(R.id.lblValueDate);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);
        mResultContainer = findViewById(R.id.resultContainer);
        mResultContainer.setVisibility(View.GONE);
        mBtnUseCoupon = (Button) findViewById(R.id.btnUseCoupon);
        mBtnUseCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A used coupon ignores the click. Owned coupons, and coupons whose
                // is_scan_receive is nonzero, open the scanner, and onActivityResult then routes
                // the result by isMyCoupon. Any other coupon is received at once with its own
                // code.
                if (!isHistory) {
                    if (isMyCoupon || mCoupon.is_scan_receive != 0) {
                        //Use coupon
                        new IntentIntegrator(CouponDetailActivity.this).initiateScan();
                    } else {
                        //Get coupon
                        receiveCoupon(mCoupon.code);
                    }
                }
            }
        });
        mImgOneTimeStatus = (ImageView) findViewById(R.id.imgOneTimeStatus);

        // HTML_TEXT_SUPPORTED chooses between rendering the detail as HTML in the web view and as
        // plain text in the label; _updateUI makes the same choice.
        if (myApplication.HTML_TEXT_SUPPORTED) {
            mWebView.setVisibility(View.VISIBLE);
            mLblDetail.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.GONE);
            mLblDetail.setVisibility(View.VISIBLE);
        }

        //Long click save photo
        if (myApplication.shop.can_save_image == 1) {
            mImgItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new AlertDialog.Builder(CouponDetailActivity.this)
                            .setTitle(R.string.save_photo)
                            .setMessage(getString(R.string.save_photo_ask))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Until the image has loaded there is nothing to save.
                                    if (!(mImgItem.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) mImgItem.getDrawable()).getBitmap() == null) {
                                        return;
                                    }
                                    Bitmap bitmap = ((BitmapDrawable) mImgItem.getDrawable()).getBitmap();
                                    // The bitmap is written on a separate thread so the file work
                                    // stays off the UI thread.
                                    CouponDetailActivity.SaveImageLauncher launcher = new CouponDetailActivity.SaveImageLauncher(bitmap);
                                    launcher.start();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //Do nothing.
                                }
                            })
                            .show();
                    // Returning true consumes the long press so no normal click follows it.
                    return true;
                }
            });
        }
    }

    private void _updateUI() {
        if (mCoupon != null) {
            mScrollView.setVisibility(View.VISIBLE);
            // With fit_image 1 the whole image is fitted inside the view; otherwise it is cropped
            // to fill it.
            if (mCoupon.fit_image == 1) {
                mImgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                mImgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            mLblName.setText(mCoupon.name);

            if (myApplication.HTML_TEXT_SUPPORTED) {
                WebSettings settings = mWebView.getSettings();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                int width;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                } else {
                    width = display.getWidth();
                }
                // The base font size follows screen width in dp relative to 320 dp at 14, times
                // the user's font scale. For example, 1080 px at density 3 is 360 dp, 360 / 320 ×
                // 14 = 15.75, and with a scale of 1 the ceiling gives 16.
                int sizeValue = (int) Math.ceil((width / metrics.density) / 320f * 14 * (metrics.scaledDensity / metrics.density));
                settings.setDefaultFontSize(sizeValue);

                // Four @font-face rules map normal, bold and italic to font files in the assets.
                // The body takes the theme's content_detail_color, given as hex digits after "#",
                // and links are blue and underlined.
                String detail = "<html>"
                        + " <head>"
                        + " <style ='text/css'>"
                        + " @font-face { "
                        + "font-family: ThaiSansNeue; "
                        + "font-weight: normal; "
                        + "font-style: normal; "
                        + "src: url('ThaiSansNeue-Bold.ttf' ); "
                        + "} "

                        + "@font-face { "
                        + "font-family: ThaiSansNeue; "
                        + "font-weight: bold; "
                        + "font-style: normal; "
                        + "src: url('ThaiSansNeue-Black.ttf' ); "
                        + "} "

                        + "@font-face { "
                        + "font-family: ThaiSansNeue; "
                        + "font-weight: bold; "
                        + "font-style: italic; "
                        + "src: url('ThaiSansNeue-BlackItalic.ttf' ); "
                        + "} "

                        + "@font-face { "
                        + "font-family: ThaiSansNeue; "
                        + "font-weight: normal; "
                        + "font-style: italic; "
                        + "src: url('ThaiSansNeue-BoldItalic.ttf' ); "
                        + "} "

                        + "body {background: white; margin: 0px; font-family: ThaiSansNeue; color: #" + myApplication.themeManager.spec.content_detail_color + ";} "
                        + "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} "
                        + "</style>"
                        + "</head>"
                        + "<body>" + mCoupon.detail + "</body>"
                        + "</html>";

                // The assets base URL lets the relative font URLs in the style block load from the
                // app's assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/", detail, "text/html", "utf-8", null);
            } else {
                mLblDetail.setText(mCoupon.detail);
            }
            mLblLimited.setText(String.valueOf(mCoupon.quantity));
            mLblGot.setText(String.valueOf(mCoupon.used));
            // Available is quantity minus used, for example 100 and 37 give 63.
            mLblAvailable.setText(String.valueOf(mCoupon.quantity - mCoupon.used));
            if (mCoupon.image != null) {
                // The HD image is loaded through the app-wide image loader, and a placeholder is
                // shown when the coupon has no image.
                mImgItem.setImageUrl(mCoupon.image.hdURL, MyApplication.getInstance().getImageLoader());
            } else {
                mImgItem.setImageResource(R.drawable.noimage_3column);
            }
            if (mCoupon.oneTimeUse == 1) {
                mImgOneTimeStatus.setImageResource(R.drawable.check);
            } else {
                mImgOneTimeStatus.setImageResource(R.drawable.cross);
            }

            // Owned coupons keep the button's layout text and used ones hide it. Others show it,
            // labelled for scanning when is_scan_receive is 1 and for clicking otherwise.
            if (isMyCoupon) {
                mBtnUseCoupon.setVisibility(View.VISIBLE);
            } else if (isHistory) {
                mBtnUseCoupon.setVisibility(View.GONE);
            } else {
                mBtnUseCoupon.setVisibility(View.VISIBLE);
                if (mCoupon.is_scan_receive == 1) {
                    mBtnUseCoupon.setText(R.string.coupon_get_by_scan);
                } else {
                    mBtnUseCoupon.setText(R.string.coupon_get_by_click);
                }
            }

            if (isHistory) {
                mLblFieldDate.setText(R.string.coupon_used_date);
                // The used date is read as "yyyy-MM-dd HH:mm:ss" and shown as "dd MMM yyyy -
                // HH:mm", with month names in the default locale. Any parse failure shows the raw
                // string.
                SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outDateFormatter = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.getDefault());

                try {
                    Date date = inDateFormatter.parse(mCoupon.usedDate);
                    mLblValueDate.setText(outDateFormatter.format(date));
                } catch (Exception e) {
                    mLblValueDate.setText(mCoupon.usedDate);
                }
            } else {
                mLblFieldDate.setText(R.string.coupon_expired_date);
                // The expiry date has no time part, so it is read as "yyyy-MM-dd" and shown as "dd
                // MMM yyyy", falling back to the raw string.
                SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat outDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                try {
                    Date date = inDateFormatter.parse(mCoupon.date_use_expire);
                    mLblValueDate.setText(outDateFormatter.format(date));
                } catch (Exception e) {
                    mLblValueDate.setText(mCoupon.date_use_expire);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void refresh(View v) {
        // Fetches again only while no coupon has been loaded, so a coupon already shown is not
        // reloaded.
        if (mCoupon == null) {
            getCouponInfo();
        }
    }

    private void getCouponInfo() {
        // On success the fetched coupon is tagged and drawn exactly as one passed in the extras. A
        // shop-closed error code goes to errorShopClose, and any other error to serverFailedState.
        Coupon.getByID(this, mCouponUUID, new Coupon.OnResponseGetInfoListener() {
            @Override
            public void onGetListener(Coupon coupon, ServerResponse error) {
                if (error == null) {
                    mCoupon = coupon;
                    if (mCoupon != null) {
                        RadioOnline radioOnline = new RadioOnline();
                        radioOnline.image = mCoupon.image;
                        radioOnline.name = mCoupon.name;
                        mWebView.setTag(radioOnline);
                    }
                    _updateUI();
                } else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }

    /**
     * Background thread that writes one bitmap as a PNG to external storage, showing a progress
     * dialog and then a result dialog on the UI thread.
     */
    private class SaveImageLauncher extends Thread {
        private Bitmap mImageBitmap;
        private ProgressDialog mProgressDialog;

        public SaveImageLauncher(Bitmap imageBitmap) {
            mImageBitmap = imageBitmap;
            mProgressDialog = new ProgressDialog(CouponDetailActivity.this);
            mProgressDialog.setTitle(R.string.saving);
            mProgressDialog.setMessage(getString(R.string.wait_a_sec));
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Cancelling only dismisses the dialog; the thread goes on saving.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mProgressDialog.dismiss();
                    mProgressDialog.cancel();
                }
            });
        }

        @Override
        public void run() {
            // run executes off the UI thread, so every dialog call is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });

            MyApplication myApplication = (MyApplication) getApplication();
            boolean success = false;
            File rootsd = Environment.getExternalStorageDirectory();
            // The folder is EXTERNAL_STORAGE_FOLDER under the external storage root, and the file
            // name is built from StringHelper.randomString(10) plus ".png".
            File dcim = new File(rootsd.getAbsolutePath() + File.separator + myApplication.EXTERNAL_STORAGE_FOLDER);
            dcim.mkdirs();
            File fileToSaveImage = new File(dcim, StringHelper.randomString(10) + ".png");
            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(fileToSaveImage);
                // PNG is lossless, so the quality value of 70 does not change the output.
                mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
                outStream.flush();
                outStream.close();
                // success is set once the stream is closed, before the media broadcast.
                success = true;
                // From API 19 the media scanner is asked to scan the saved file; older versions get
                // an ACTION_MEDIA_MOUNTED broadcast for the folder instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.parse("file://" + fileToSaveImage);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + dcim)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Both outcomes dismiss the progress dialog before showing an alert, saved or not
            // saved.
            if (success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();

                        new AlertDialog.Builder(CouponDetailActivity.this)
                                .setTitle(R.string.photo_was_saved)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();

                        new AlertDialog.Builder(CouponDetailActivity.this)
                                .setTitle(R.string.photo_cannot_saved)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
            }
        }
    }
}
