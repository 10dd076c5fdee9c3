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
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("type", type);
        data.putString("ref_id", refID);
        data.putString("image_url", imageURL);
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("sender", data);
    }

    @Test
    public void messagePostsANotificationThatOpensTheItem() throws Exception {
        push("New product!", "1", "prod-01-03", server.url() + "/image/push.png");
        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New product!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));

        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tapped).setup().get();
        Intent detailIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.garronia.module.product_feed.Detail01Activity", detailIntent.getComponent().getClassName());
        assertEquals("prod-01-03", detailIntent.getStringExtra("ref_id"));
        Activity detail = open(detailIntent);
        waitFor(() -> ((TextView) detail.findViewById(R.id.lblName)).length() > 0);
        assertEquals("Demo item 01-03", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
    }

    @Test
    public void splashRoutesEachTypeToItsDetailScreen() {
        String[] screens = {"com.garronia.module.information_feed.InformationDetail01Activity",
                "com.garronia.module.event.Detail01Activity", "com.garronia.module.ebook.Detail01Activity",
                "com.garronia.module.coupon.CouponDetailActivity"};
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

        push("No type", null, "x", null);
        app.IS_APP_PREVIEW = true;
        push("Preview", "1", "prod-01-01", null);
        app.IS_APP_PREVIEW = false;
        assertEquals(1, shadowOf(notifications()).size());
    }
}
