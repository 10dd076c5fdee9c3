/*
 * Base activity that ties each screen to the shop and theme data held in the application object
 * and gives subclasses shared UI helpers. onCreate restores the shop id and API key in preview
 * mode, builds a cancelable progress dialog, starts shake detection in preview mode, and sends the
 * user to SplashActivity when shop or theme data is missing, setting forceStartSplashscreen so
 * subclasses can stop their own setup. _outletObject sizes and paints the header, action bar and
 * background from the theme bitmaps, and setTitleApplication, showProgress and the state methods
 * style the title, the loading dialog and the failure panel. In preview mode an accelerometer
 * shake opens a dialog to reload the theme or log out.
 */
package com.garronia.single_theme;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.model.ServerResponse;

public class AbstractFragmentActivity extends FragmentActivity {
    /**
     * Created only in preview mode in onCreate; onResume and onPause use it under the same
     * IS_APP_PREVIEW check, so they rely on the flag having been true there too.
     */
    private SensorManager mSensorManager;

    protected MyApplication myApplication;
    protected ServerResponse serverResponse;
    protected ProgressDialog progressDialog;

    protected String layout_code, layout_name;

    protected boolean serverError = false;
    protected boolean networkFailed = false;
    /**
     * Must already be true when onCreate runs for the shop and theme check to be skipped.
     */
    protected boolean dontCheckShopNull = false;
    /**
     * Set by onCreate after it has started SplashActivity; subclasses check it to skip the rest of
     * their setup.
     */
    protected boolean forceStartSplashscreen = false;

    /**
     * Panel shown on network or server failure; the state methods do nothing while it is null.
     */
    protected LinearLayout mNetworkFailedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApplication = (MyApplication) getApplicationContext();

        // In preview mode the shop id and API key live in the application object, so after
        // recreation they are put back from the saved state before initialShopAndTheme is called.
        if (savedInstanceState != null && myApplication.IS_APP_PREVIEW) {
            myApplication.SHOP_ID = savedInstanceState.getInt("SHOP_ID");
            myApplication.API_KEY = savedInstanceState.getString("API_KEY");
            myApplication.initialShopAndTheme();
        }


        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setMessage(getString(R.string.wait_a_sec));
        progressDialog.setCanceledOnTouchOutside(false);
        // Touches outside do not cancel; a cancel by other means hides the dialog and closes the
        // whole screen.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                showProgress(false);
                finish();
            }
        });

        if (myApplication.IS_APP_PREVIEW) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // Starts from rest: no extra acceleration, and both readings set to gravity so the
            // first sample's delta stays small.
            mAccel = 0.00f;
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
        }

        // A missing shop, theme manager or theme spec restarts the app at SplashActivity in a
        // fresh task; FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older versions use
        // NEW_TASK with CLEAR_TOP.
        if (!dontCheckShopNull) {
            if (myApplication.shop == null || myApplication.themeManager == null || myApplication.themeManager.spec == null) {
                Intent i = new Intent(this, SplashActivity.class);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                startActivity(i);
                forceStartSplashscreen = true;
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the preview shop id and API key before super, so onCreate or
        // onRestoreInstanceState can put them back.
        if (myApplication.IS_APP_PREVIEW) {

            savedInstanceState.putInt("SHOP_ID", myApplication.SHOP_ID);
            savedInstanceState.putString("API_KEY", myApplication.API_KEY);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Same restore as in onCreate, after which initialShopAndTheme runs again with those
        // values.
        if (myApplication.IS_APP_PREVIEW) {
            myApplication.SHOP_ID = savedInstanceState.getInt("SHOP_ID");
            myApplication.API_KEY = savedInstanceState.getString("API_KEY");
            myApplication.initialShopAndTheme();
        }
    }

    /**
     * Each view is looked up by id and styled only when the current layout has it.
     */
    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void _outletObject() {
        // header bar
        View mHeaderLayout = findViewById(R.id.headerLayout);
        if (mHeaderLayout != null) {
            ViewGroup.LayoutParams headerParams = mHeaderLayout.getLayoutParams();
            // Header height is one eighth of the screen width, so a 720 px wide screen gives 90
            // px; the theme's top bitmap becomes its background through setBackgroundDrawable,
            // with setBackground tried if that throws.
            headerParams.height = ScreenDeviceHelper.width(this) / 8;
            mHeaderLayout.setLayoutParams(headerParams);
            BitmapDrawable d = new BitmapDrawable(this.getResources(), myApplication.topBG);
            try {
                mHeaderLayout.setBackgroundDrawable(d);
            } catch (Exception e) {
                mHeaderLayout.setBackground(d);
            }
        }


        ActionBar mActionBar = getActionBar();

        // With a system action bar present, the bar takes the header's role: it gets the
        // horizontally tiled top bitmap and a back indicator, and the header view is hidden.
        if (mActionBar != null) {
            BitmapDrawable d = new BitmapDrawable(this.getResources(), myApplication.topBG);
            d.setTileModeX(Shader.TileMode.REPEAT);

            final ImageView iconView = (ImageView) findViewById(android.R.id.home);
            // Only a bar whose home icon sits in a frame gets the margins.
            if (iconView != null && iconView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams iconLp = (FrameLayout.LayoutParams) iconView.getLayoutParams();
                // Removes the vertical margins and sets 20 px on each side.
                iconLp.bottomMargin = 0;
                iconLp.topMargin = 0;
                iconLp.leftMargin = 20;
                iconLp.rightMargin = 20;
                iconView.setLayoutParams(iconLp);
            }

            mActionBar.setBackgroundDrawable(d);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayUseLogoEnabled(false);

            mActionBar.setHomeAsUpIndicator(R.drawable.back_icon);
            if (mHeaderLayout != null)
                mHeaderLayout.setVisibility(View.GONE);
        }

        // content bar
        View mRootLayout = findViewById(R.id.rootLayout);
        // The theme's content bitmap is tiled in both directions behind the root layout; here
        // setBackground is tried first and setBackgroundDrawable if it throws.
        if (mRootLayout != null) {
            BitmapDrawable mBitmapDrawable = new BitmapDrawable(this.getResources(), myApplication.contentBG);
            mBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            try {
                mRootLayout.setBackground(mBitmapDrawable);
            } catch (Exception e) {
                mRootLayout.setBackgroundDrawable(mBitmapDrawable);
            }
        }
    }

    /**
     * Requires myApplication.themeManager.spec to be non-null. When is_show_title is 0 only the
     * label is hidden; otherwise the label gets the name and navigation colour, and the platform
     * action bar title, found by its "action_bar_title" id, gets colour, a bundled font and size,
     * with the name set as activity title after one leading space.
     */
    public void setTitleApplication(String shopName) {
        TextView lblTitleApp = (TextView) findViewById(R.id.lblTitleApp);

        if (myApplication.themeManager.spec.is_show_title == 0) {
            if (lblTitleApp != null)
                lblTitleApp.setVisibility(View.INVISIBLE);
        } else {
            if (lblTitleApp != null) {
                lblTitleApp.setText(shopName);
                lblTitleApp.setTextColor(myApplication.navColor);
            }
            int actionBarTitle = this.getResources().getIdentifier("action_bar_title", "id", "android");
            TextView abtv = (TextView) findViewById(actionBarTitle);

            if (abtv != null) {
                abtv.setTextColor(myApplication.navColor);
                Typeface tf = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
                abtv.setTypeface(tf);
                abtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_verylittle));
                setTitle(" " + shopName);
            }
        }
    }

    /**
     * Shows or hides the dialog only when its state differs, so repeated calls do nothing; any
     * exception from show or dismiss is printed and ignored.
     */
    public void showProgress(boolean isShow) {
        if (progressDialog != null)
            try {
                if (isShow) {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Shows the failure panel; normalState hides it again.
     */
    protected void networkFailedState() {
        if (mNetworkFailedLayout != null)
            mNetworkFailedLayout.setVisibility(View.VISIBLE);
    }

    protected void normalState() {
        if (mNetworkFailedLayout != null)
            mNetworkFailedLayout.setVisibility(View.GONE);
    }

    /**
     * Pressing OK ends the app by killing its own process and then calling System.exit(1).
     */
    public void errorShopClose(String mess) {
        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(mess).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }).show();
    }

    /**
     * An alert whose single OK button only dismisses it.
     */
    public void simpleAlert(String title, String mess) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(mess)
                .setPositiveButton(R.string.ok, null).show();
    }

    // ///////////////
    // shake detect
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            // Readings are ignored while the shake dialog is showing, so shaking during it opens
            // no second dialog and leaves the filter state as it was.
            if (alertDialogTheme == null || (alertDialogTheme != null && !alertDialogTheme.isShowing())) {
                float x = se.values[0];
                float y = se.values[1];
                float z = se.values[2];
                mAccelLast = mAccelCurrent;
                // Magnitude of the acceleration vector including gravity; delta is its change from
                // the previous sample.
                mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
                float delta = mAccelCurrent - mAccelLast;
                // The value loses 10% each sample and adds the new change: at rest near 9.81 it
                // shrinks toward zero, while one jump to 25 gives about 15.2, above the phone
                // limit.
                mAccel = mAccel * 0.9f + delta; // perform low-cut filter

                // Threshold is 6 on tablets and 12 on other devices.
                int shakeSensitive = 6;
                // for phone
                if (!ScreenDeviceHelper.isTablet(AbstractFragmentActivity.this)) {
                    shakeSensitive = 12;
                }

                if (mAccel > shakeSensitive) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(AbstractFragmentActivity.this);

                    alert.setTitle("Choose Action!");

                    // Restarts at SplashActivity in a new task with the extra "finish" set to
                    // true, then closes this screen.
                    alert.setNegativeButton("Update look and feel!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final Intent i = new Intent(AbstractFragmentActivity.this, SplashActivity.class);
                            i.putExtra("finish", true);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            else
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    });

                    // Opens the login screen in a new task, also with "finish" true, then closes
                    // this screen.
                    alert.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent intent = new Intent(AbstractFragmentActivity.this, LoginManagerUserPasswordActivity.class);

                            intent.putExtra("finish", true);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            else
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });

                    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // Kept so later sensor events can check whether it is still showing.
                    alertDialogTheme = alert.create();
                    alertDialogTheme.show();
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
	protected void onResume() {
		super.onResume();


        if (myApplication.IS_APP_PREVIEW) {
            // Registers the listener again after onPause removed it; in preview mode with a shop
            // id of 0 the login screen is opened in a new task.
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            if (myApplication.IS_APP_PREVIEW && myApplication.SHOP_ID == 0) { //check user in preview mode
                final Intent intent = new Intent(AbstractFragmentActivity.this, LoginManagerUserPasswordActivity.class);
                intent.putExtra("finish", true);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
	}
	@Override
	protected void onPause() {
        if (myApplication.IS_APP_PREVIEW) {
            // Stops accelerometer updates while the screen is not in front.
            mSensorManager.unregisterListener(mSensorListener);
        }
        super.onPause();
    }
    /**
     * Last shake dialog created; null until the first shake.
     */
    AlertDialog alertDialogTheme;

    /**
     * Acts only when the failure panel exists: puts the message in its lblMess label, if found,
     * and shows the panel.
     */
    protected void serverFailedState(String message) {
        if (mNetworkFailedLayout != null) {
            TextView lblMess = (TextView) findViewById(R.id.lblMess);
            if (lblMess != null)
                lblMess.setText(message);
            mNetworkFailedLayout.setVisibility(View.VISIBLE);
        }
    }

}
