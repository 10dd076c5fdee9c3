/*
 * Checks push delivery end to end. push feeds a Bundle to MyGcmListenerService.onMessageReceived,
 * and the tests read the posted notifications from the shadow NotificationManager. tap sends a
 * notification's content PendingIntent, opens the SplashActivity it starts, then opens the detail
 * screen SplashActivity forwards to, and waits until that screen's name label shows text. The
 * routing test starts SplashActivity directly with notification extras to cover types 2 to 5,
 * which no push here uses.
 */
package com.garronia.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.single_theme.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestCase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push message as the push host would. */
    private void push(String message, String type, String refID, String imageURL) {
        // Null arguments are stored as null entries, so the service reads a missing type or image
        // as null.
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("type", type);
        data.putString("ref_id", refID);
        data.putString("image_url", imageURL);
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", data);
    }

    /** Taps the notification: sends its content intent, and opens the detail screen SplashActivity starts. */
    private String tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // The content intent was started on the application, so its shadow holds the
        // SplashActivity intent.
        SplashActivity splash = open(shadowOf(app).getNextStartedActivity());
        Intent detailIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.garronia.module.product_feed.Detail01Activity", detailIntent.getComponent().getClassName());
        Activity detail = open(detailIntent);
        // Returns only once lblName shows text, so the result is the loaded item's name, or an
        // empty string if ten seconds pass.
        waitFor(() -> ((TextView) detail.findViewById(R.id.lblName)).length() > 0);
        return ((TextView) detail.findViewById(R.id.lblName)).getText().toString();
    }

    @Test
    public void eachNotificationOpensItsOwnItem() throws Exception {
        push("New product!", "1", "prod-01-03", server.url() + "/image/push.png");
        Thread.sleep(5); // a notification's id is the time it was posted
        push("Another product!", "1", "prod-01-05", null);
        // Two entries show that the second push did not replace the first.
        assertEquals(2, shadowOf(notifications()).size());
        Notification older = null, newer = null;
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // Notifications are told apart by their text, so nothing depends on the order
            // getAllNotifications returns.
            if (notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("New product!")) {
                older = notification;
            } else {
                newer = notification;
            }
        }
        assertEquals(app.getString(R.string.app_name), older.extras.getString(Notification.EXTRA_TITLE));
        // Only the first push carried an image address, and that one is expected in the big
        // picture style.
        assertEquals("android.app.Notification$BigPictureStyle", older.extras.getString(Notification.EXTRA_TEMPLATE));

        // Each tap must open its own item: the older notification leads to prod-01-03's name, not
        // to the ref_id of the newest push.
        assertEquals("Demo item 01-03", tap(older));
        assertEquals("Demo item 01-05", tap(newer));
    }

    @Test
    public void splashRoutesEachTypeToItsDetailScreen() {
        String[] screens = {"com.garronia.module.information_feed.InformationDetail01Activity",
                "com.garronia.module.event.Detail01Activity", "com.garronia.module.ebook.Detail01Activity",
                "com.garronia.module.coupon.CouponDetailActivity"};
        // type - 2 maps types 2 to 5 onto the array; for example, type 4 expects
        // ebook.Detail01Activity. Type 1 is covered by the push test above.
        for (int type = 2; type <= 5; type++) {
            Intent intent = new Intent(app, SplashActivity.class).putExtra("notification_type", type).putExtra("notification_item_id", "x");
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            assertEquals(screens[type - 2], shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void plainStyleWithoutImageAndNothingWithoutTypeOrInPreview() {
        launch();
        push("Hello", "2", "info-1-01", null);
        Notification plain = shadowOf(notifications()).getAllNotifications().get(0);
        assertFalse(String.valueOf(plain.extras.getString(Notification.EXTRA_TEMPLATE)).contains("BigPicture"));

        // Neither the push without a type nor the one sent while IS_APP_PREVIEW is true may post,
        // so the count stays at the single plain notification.
        push("No type", null, "x", null);
        app.IS_APP_PREVIEW = true;
        push("Preview", "1", "prod-01-01", null);
        // Turned off again at once, so the rest of the test runs outside preview.
        app.IS_APP_PREVIEW = false;
        assertEquals(1, shadowOf(notifications()).size());
    }
}
