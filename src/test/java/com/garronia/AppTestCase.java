/*
 * Gives every Robolectric test a fresh StubServer. Before each test it resets the process-wide
 * cart and user fields and points both API hostnames of the app at that server; after each test it
 * stops the server and the app's Volley queue. Helpers then drive the app as a user would. launch
 * and tapTile start SplashActivity and follow a dashboard tile, open builds whatever activity an
 * intent names, and waitFor and settle run the main looper so queued answers arrive. The scanner
 * helpers fake the barcode app, and texts and clickText search only the visible part of a view
 * tree.
 */
package com.garronia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garronia.application.MyApplication;
import com.garronia.single_theme.SplashActivity;
import com.garronia.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the app's tests: the stand-in server in-process, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    protected MyApplication app;

    @Before
    public void startServer() throws Exception {
        // Created before the hostnames are set, since server.url() supplies them.
        server = new StubServer(0);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // what the process keeps statically starts empty, as in a new process
        MyApplication.cart = null;
        MyApplication.cartItems = null;
        MyApplication.shippingChoices = null;
        com.garronia.instance.ApplicationInstance.user = null;
        // Both hosts go to the same server, so shop calls and shopping calls alike reach it.
        app.API_HOSTNAME = server.url();
        app.API_HOSTNAME_SHOPPING = server.url();
        // the device plays the app's sounds (Robolectric's player needs each sound's length)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @After
    public void stopServer() {
        server.stop();
        // The queue belongs to the shared application object, so it is stopped here together with
        // the server.
        app.getRequestQueue().stop();
    }

    /** Starts the app as the launcher does. */
    protected SplashActivity launch() {
        // setup() runs create, start, postCreate, resume and visible. When this returns,
        // onCreate's theme copy, dashboard and notification routing have all run.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Launches the app and taps the dashboard tile with this name; the intent it sends. */
    protected Intent tapTile(String name) {
        SplashActivity splash = launch();
        android.widget.LinearLayout menu = (android.widget.LinearLayout) splash.findViewById(com.garronia.app.R.id.menuLayout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // A tile matches when any visible text inside it equals name exactly, and the first
            // match wins.
            if (texts(menu.getChildAt(i)).contains(name)) {
                menu.getChildAt(i).performClick();
                // Returns null if the click started nothing; the method throws only when no tile
                // shows name.
                return shadowOf(splash).getNextStartedActivity();
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** Builds the activity that an intent names, as the system would start it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        // An intent without a component, such as an implicit one for another app, makes
        // getComponent null and this line throws.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The intent is handed to the controller, so getIntent inside the screen sees its extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Runs the main looper until done holds (Volley answers through it, images after a short
     * delay, so the looper's clock moves on too), ten seconds at most.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Stops as soon as done holds or ten seconds pass, and returns quietly on timeout. Callers
        // assert afterwards if the condition must have held.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idleFor advances the looper's clock by 10 ms and runs what is due; the real sleep
            // gives Volley's worker threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // One last idle runs whatever was posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the barcode scanner app, so zxing's scan intent goes to it. */
    protected void installScanner() {
        // The resolve info is registered for the SCAN action with the default category, which is
        // what an implicit start of that action has to match.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.google.zxing.client.android";
        info.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(scan, info);
    }

    /**
     * Answers the scan that activity asked the scanner app for, as that app would; what the activity
     * started before stays out of getNextStartedActivity.
     */
    protected static void answerScan(Activity activity, int resultCode, String contents) {
        // Takes the earliest recorded request for a result. It must be the scan, or the assertion
        // fails.
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        org.junit.Assert.assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        Intent answer = new Intent();
        // A null contents sends an answer without SCAN_RESULT, for example to pair with
        // RESULT_CANCELED.
        if (contents != null) {
            answer.putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only what the result starts counts
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, answer);
    }

    /** Clicks the visible text view (or button) showing text. */
    protected static void clickText(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        view.performClick();
    }

    private static View withText(View view, String text) {
        // A hidden view hides its whole subtree, so nothing under an invisible parent can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and case-sensitive. Buttons are TextViews, so they match too. The
        // search is depth first, and the first match in child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits until the screen's requests have answered (its progress dialog is gone). */
    protected static void settle(Activity activity) throws InterruptedException {
        // Reads the activity's progressDialog field by reflection. If the screen never set it,
        // this is null and the wait throws on isShowing.
        final android.app.ProgressDialog progress = org.robolectric.util.ReflectionHelpers.getField(activity, "progressDialog");
        waitFor(() -> !progress.isShowing());
    }

    /** The texts of the visible text views under view, in order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // As in withText, an invisible view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so the list holds only what actually shows something.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
