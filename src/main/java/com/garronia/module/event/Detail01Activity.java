/*
 * Shows the details of one event: its name, date and time range, image, and HTML description, with
 * actions to add it to the calendar, open map directions, and save the image. The event either
 * arrives as the parcelable "event" extra or is fetched by its "ref_id" through Event.getByID,
 * with the content views hidden until updateData fills them. mEvent is the state that updateData,
 * the calendar dialog and the location action all read, so those do nothing useful until it is
 * set. When the screen was opened by reference, closing it returns to SplashActivity if it is the
 * only activity in its task. Image saving runs on a worker thread that writes a PNG to external
 * storage and posts its dialogs back to the UI thread.
 */
package com.garronia.module.event;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Event;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Detail01Activity extends AbstractActivity {
    /**
     * Outlets
     */
    // Activity's Views
    private ScrollView mScrollView;
    /**
     * Shows the event's HTML description, styled by the page that updateData builds.
     */
    private ContentWebView mWebView;
    /**
     * Hold the event name and its "date start - end" line.
     */
    private TextView mLabelName, mLabelDuration;
    private View mLayoutButton;

    // Data model
    private Event mEvent;
    /**
     * Set only when the screen was opened with "ref_id"; closeAction uses it to tell that case
     * apart from one opened with a parcelable event.
     */
    private String mEventUUID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        if (!forceStartSplashscreen) {
            setTitleApplication(getString(R.string.event_detail));
            _outletObject();

            Bundle data = getIntent().getExtras();
            if (data != null) {
                // A parcelable event is shown at once; otherwise the event is fetched by ref_id.
                // With no extras at all, nothing is loaded.
                if (data.containsKey("event")) {
                    mEvent = data.getParcelable("event");
                    updateData();
                } else {
                    mEventUUID = data.getString("ref_id");

                    // Both views stay hidden until updateData turns them back on after the fetch
                    // succeeds.
                    mScrollView.setVisibility(View.GONE);
                    mLayoutButton.setVisibility(View.GONE);

                    getEventInfo();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (forceStartSplashscreen) {
        }
    }

    /**
     * Builds the add-to-calendar button in code and places it at the right of the header bar,
     * centred vertically, with its size taken from the action-bar dimension resources.
     */
    private void _installAddToCalendarButton() {
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        ImageButton imgAddToCal = new ImageButton(this);
        imgAddToCal.setBackgroundResource(R.drawable.actionbar_btn);
        headerLayout.addView(imgAddToCal);

        // Tints the icon with the navigation colour so it matches the themed header.
        imgAddToCal.setColorFilter(myApplication.navColor);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.actionbar_item_width), (int) getResources().getDimension(R.dimen.actionbar_height));
        layoutParams.setMargins(1, 0, 0, 0);

        imgAddToCal.setPadding(5, 5, 5, 5);
        imgAddToCal.setImageResource(R.drawable.add_to_calendar);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        imgAddToCal.setLayoutParams(layoutParams);

        imgAddToCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nothing to add until the event has loaded
                if (mEvent == null) {
                    return;
                }
                // Asks for confirmation before handing the event to the calendar app.
                new AlertDialog.Builder(Detail01Activity.this)
                        .setTitle(getString(R.string.event_add_to_calendar)).setMessage(getString(R.string.event_add_to_calendar_ask))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_EDIT with the event item MIME type opens a calendar
                                // editor that is prefilled from these extras and not yet saved.
                                Intent calIntent = new Intent(Intent.ACTION_EDIT);
                                calIntent.setType("vnd.android.cursor.item/event");
                                calIntent.putExtra(CalendarContract.Events.TITLE, mEvent.name);
                                // The location is the raw "latitude longitude" pair separated by a
                                // space, not a place name.
                                calIntent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                                        String.format("%s %s", mEvent.latitude, mEvent.longitude));
                                // HTML tags are stripped and newlines turned into spaces so the
                                // calendar description is plain text on one line.
                                calIntent.putExtra(CalendarContract.Events.DESCRIPTION, StringHelper.stripHTML(mEvent.detail).replace("\n", " "));

                                // Parses in the device's default time zone. eventDate and
                                // startTime are joined with a space, so "yyyy-MM-dd" plus "09:30"
                                // fits the pattern; DateFormat.parse ignores trailing text, so a
                                // time such as "09:30:00" also parses.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                try {
                                    Date startDateTime = simpleDateFormat.parse(String.format("%s %s", mEvent.eventDate, mEvent.startTime));
                                    Date endDateTime = simpleDateFormat.parse(String.format("%s %s", mEvent.eventDate, mEvent.endTime));

                                    // The calendar extras expect epoch milliseconds, which
                                    // getTime() supplies.
                                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDateTime.getTime());
                                    calIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDateTime.getTime());

                                    startActivity(calIntent);
                                } catch (ParseException e) {
                                    // If either time fails to parse, the calendar is not opened
                                    // and an error alert is shown instead.
                                    simpleAlert(getString(R.string.error), getString(R.string.event_invalid_datetime));

                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no), null)
                        .show();
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        // The header button is added first, before the other outlets are looked up.
        _installAddToCalendarButton();

        // Outlets
        mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        // Colour 0 makes the web view transparent, so the surrounding layout shows behind it.
        mWebView.setBackgroundColor(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        mLabelName = (TextView) findViewById(R.id.lblName);
        mLabelDuration = (TextView) findViewById(R.id.lblDuration);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mLayoutButton = findViewById(R.id.layoutButton);

        // APPLY THEME
        mLabelName.setTextColor(myApplication.contentTopicColor);

        // If the shop or the theme spec is missing, the app is restarted from SplashActivity in a
        // fresh task; updateData later reads both.
        if (myApplication.shop == null || myApplication.themeManager == null || myApplication.themeManager.spec == null) {
            Intent i = new Intent(this, SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /*********  ACTION  ************/
    public void closeAction(View v) {
        // When the event was passed in directly, closing simply finishes this activity.
        if (mEventUUID == null || mEventUUID.isEmpty()) {
            finish();
        } else {
            // Opened by reference: restart the app if this is the only activity in the task
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Entry 0 is taken as this activity's own task, and its activity count tells whether
            // anything lies beneath this screen.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
            int size = taskInfo.get(0).numActivities;

            // As the only activity in the task, this screen relaunches the app through the splash
            // screen so that back does not simply exit. FLAG_ACTIVITY_CLEAR_TASK exists only from
            // Honeycomb, so older versions use the other two flags.
            if (size == 1) {
                Intent mainIntent = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(mainIntent);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same close logic as the close button.
        closeAction(null);
    }

    /************  HELPER METHOD  **************/
    private void updateData() {
        // Does nothing until an event is available, so it is safe to call from both the extra and
        // the fetch paths.
        if (mEvent != null) {
            mScrollView.setVisibility(View.VISIBLE);
            mLayoutButton.setVisibility(View.VISIBLE);

            mLabelName.setText(mEvent.name);

            // Turns an eventDate in "yyyy-MM-dd" form into "MMM dd, yyyy" and appends the start
            // and end times. If the date does not parse, the raw strings are shown in the same "%s
            // %s - %s" layout.
            SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outDateFormatter = new SimpleDateFormat("MMM dd, yyyy");
            try {
                mLabelDuration.setText(String.format("%s %s - %s",
                        outDateFormatter.format(inDateFormatter.parse(mEvent.eventDate)), mEvent.startTime, mEvent.endTime));
            } catch (ParseException e) {
                mLabelDuration.setText(String.format("%s %s - %s",
                        mEvent.eventDate, mEvent.startTime, mEvent.endTime));

                e.printStackTrace();
            }

            /***** LOAD IMAGE ******/
            final NetworkImageView img = (NetworkImageView) findViewById(R.id.imgView);
            // Long-press saving is offered only when the shop allows image saving (can_save_image
            // == 1).
            if (myApplication.shop.can_save_image == 1) {
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        new AlertDialog.Builder(Detail01Activity.this)
                                .setTitle(R.string.save_photo).setMessage(R.string.save_photo_ask)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Until the network image has loaded, the drawable may not
                                        // be a BitmapDrawable or may hold no bitmap, and then
                                        // nothing is saved.
                                        Drawable d = img.getDrawable();
                                        // Until the image has loaded there is nothing to save.
                                        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
                                            return;
                                        }
                                        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                                        /***** SAVE PHOTO ******/
                                        SaveImageLauncher launcher = new SaveImageLauncher(bitmap);
                                        launcher.start();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                })
                                .show();

                        return true;
                    }
                });
            }

            // fit_image == 1 shows the whole image letterboxed; any other value fills the view and
            // crops.
            if (mEvent.fit_image == 1) {
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // With no image object, a bundled placeholder is shown and no network load is made.
            if (mEvent.image != null) {
                img.setImageUrl(mEvent.image.hdURL, MyApplication.getInstance().getImageLoader());
            } else {
                img.setImageResource(R.drawable.noimage_3column);
            }

            WebSettings settings = mWebView.getSettings();
            DisplayMetrics outMetrics = getResources().getDisplayMetrics();

            Display display = getWindowManager().getDefaultDisplay();
            int width;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            } else {
                width = display.getWidth();  // deprecated
            }

            // Scales a 14-unit base font by the screen width in dp relative to 320 dp, times the
            // user font scale (scaledDensity / density). Example: 1080 px at density 3 is 360 dp,
            // so 360 / 320 * 14 = 15.75; at a font scale of 1 this rounds up to 16.
            settings.setDefaultFontSize((int) Math.ceil(
                    ((float) width / outMetrics.density / 320) * 14 * (outMetrics.scaledDensity / outMetrics.density)));

            // Maps normal, bold and italic weights to the ThaiSansNeue asset files, takes the body
            // text colour as a hex value from the theme spec, and inserts the event's detail HTML
            // unchanged into the body.
            String detail = "<html> <head> <style ='text/css'> " +
                    "@font-face { font-family: 'ThaiSansNeue'; font-weight: normal; font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); } " +
                    "@font-face { font-family: 'ThaiSansNeue'; font-weight: bold; font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); } " +
                    "@font-face { font-family: 'ThaiSansNeue'; font-weight: bold; font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); } " +
                    "@font-face { font-family: 'ThaiSansNeue'; font-weight: normal; font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); } " +
                    "body {background: white; margin: 0px; font-family: 'ThaiSansNeue'; color: #" + myApplication.themeManager.spec.content_detail_color + ";} " +
                    "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" +
                    mEvent.detail +
                    "</body></html>";
            // The asset base URL lets the relative font URLs in the @font-face rules resolve to
            // files in the app's assets.
            mWebView.loadDataWithBaseURL("file:///android_asset/", detail, "text/html", "utf-8", null);
        }
    }

    /**
     * Refetches only when no event has been loaded yet, using the stored mEventUUID.
     */
    public void refresh(View v) {
        if (mEvent == null) {
            getEventInfo();
        }
    }

    private void getEventInfo() {
        // On success the fetched event becomes mEvent and the views are filled; errors are split
        // between the shop-closed handler and the server-failed state.
        Event.getByID(Detail01Activity.this, mEventUUID, new Event.OnResponseGetInfoListener() {
            @Override
            public void onGetListener(Event event, ServerResponse error) {
                if (error == null) {
                    mEvent = event;
                    updateData();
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
     * Opens directions to the event's coordinates; it needs mEvent to be loaded.
     */
    public void viewLocationAction(View v) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?f=d&daddr=" + mEvent.latitude + "," + mEvent.longitude));
        startActivity(intent);
    }

    /**
     * Saves one bitmap as a PNG off the UI thread. The progress dialog is built in the
     * constructor, so the launcher must be created on the UI thread, as the long-press dialog
     * does.
     */
    private class SaveImageLauncher extends Thread {
        private Bitmap mImageBitmap;
        private ProgressDialog mProgressDialog;

        public SaveImageLauncher(Bitmap imageBitmap) {
            mImageBitmap = imageBitmap;

            mProgressDialog = new ProgressDialog(Detail01Activity.this);
            mProgressDialog.setTitle(R.string.saving);
            mProgressDialog.setMessage(getString(R.string.wait_a_sec));
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Cancelling only closes the dialog; the saving thread keeps running and still shows
            // its result dialog.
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
            // run() executes on the worker thread, so showing the dialog is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });

            MyApplication myApplication = (MyApplication) getApplication();

            // The image goes into a folder named by EXTERNAL_STORAGE_FOLDER under the external
            // storage root, with a random ten-character name so that each save creates a new file.
            File rootsd = Environment.getExternalStorageDirectory();
            File dcim = new File(rootsd.getAbsolutePath() + File.separator + myApplication.EXTERNAL_STORAGE_FOLDER);
            dcim.mkdirs();
            File fileToSaveImage = new File(dcim, StringHelper.randomString(10) + ".png");
            boolean success = false;

            FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(fileToSaveImage);
                // PNG is lossless, so Android ignores the quality value of 70 here.
                mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);

                outStream.flush();
                outStream.close();

                // success becomes true only after the stream is flushed and closed; any exception
                // leaves it false, which leads to the failure dialog.
                success = true;
                // From API 19 a scan-file broadcast is sent for the saved file; older versions get
                // a media-mounted broadcast for the folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat a scan of the single new file is requested; older versions are
                    // sent a media-mounted broadcast for the folder instead.
                    Intent mediaScanIntent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.parse("file://" + fileToSaveImage);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + dcim)));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both outcomes close the progress dialog and show the result on the UI thread.
            if (success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();

                        new AlertDialog.Builder(Detail01Activity.this).
                                setTitle(R.string.photo_was_saved)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();

                        new AlertDialog.Builder(Detail01Activity.this).
                                setTitle(R.string.photo_cannot_saved)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                });
            }
        }
    }
}
