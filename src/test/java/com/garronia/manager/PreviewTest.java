/*
 * Exercises the preview build. Each test sets IS_APP_PREVIEW with SHOP_ID 0 and registers an
 * accelerometer, so launching leads to the manager login screen instead of a shop. There, an
 * e-mail and password or a preview code are checked against the StubServer, and success switches
 * the application to shop 2 and its key. The shake test raises the action menu with fake sensor
 * readings, checks reload and logout, and checks that a screen recreated from saved state gets the
 * preview shop back.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.model.Product;
import com.garronia.module.product_feed.ProductFeed01Activity;
import com.garronia.single_theme.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class PreviewTest extends AppTestCase {

    @Before
    public void previewBuild() {
        // JUnit runs the superclass's @Before first, so these values override a freshly prepared
        // application.
        app.IS_APP_PREVIEW = true;
        app.SHOP_ID = 0;
        // Without a registered accelerometer, getDefaultSensor returns null, and the shake
        // readings below depend on this sensor.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Throws if no alert has been shown at all.
        return shadowOf(alert).getMessage().toString();
    }

    /** Starts the app; in preview with no shop it goes to the login screen. */
    private LoginManagerUserPasswordActivity loginScreen() throws Exception {
        SplashActivity splash = launch();
        Intent login = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginManagerUserPasswordActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return open(login);
    }

    private Intent submit(LoginManagerUserPasswordActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        // Remembers the alert shown before the click, so the wait below ends only on a newer one.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        clickText(login, "Login");
        // Ends when the login finishes (success) or when a newer alert appears. A ProgressDialog
        // is an AlertDialog too, so it is excluded; otherwise the wait would end while the request
        // is still running.
        waitFor(() -> login.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)));
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void ownerLoginPreviewsThatShopsData() throws Exception {
        LoginManagerUserPasswordActivity login = loginScreen();
        // An empty password must give the app's required-field text, and a wrong one the server's
        // own message.
        submit(login, "owner@example.com", "");
        assertEquals(app.getString(R.string.error_enter_all_required_field), alert());
        submit(login, "owner@example.com", "wrong");
        assertEquals("Wrong e-mail or password", alert());

        Intent splash = submit(login, "owner@example.com", "owner-pass");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // After a good login, the application's shop id and key are those the server returns for
        // this account: 2 and preview-shop-key.
        assertEquals(2, app.SHOP_ID);
        assertEquals("preview-shop-key", app.API_KEY);
        assertEquals("Preview Test Shop", ((TextView) open(splash).findViewById(R.id.lblTitleApp)).getText().toString());
        Activity feed = open(tapTile("Products 01"));
        ListView list = (ListView) feed.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Only the first row is checked. Its texts must include the name, the price and the former
        // price in brackets from the preview shop's data.
        assertTrue(texts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("Preview item 01-01", "Price: EUR85", "(EUR105)")));
    }

    @Test
    public void previewCodeFindsTheSameShop() throws Exception {
        LoginManagerUserPasswordActivity login = loginScreen();
        ((EditText) login.findViewById(R.id.txtPreviewCode)).setText("PREVIEW42");
        clickText(login, "Preview");
        // Success here is seen only as the login screen finishing; no started intent is checked.
        waitFor(login::isFinishing);
        assertEquals(2, app.SHOP_ID);
        assertEquals("preview-shop-key", app.API_KEY);
    }

    private static SensorEvent reading(float x, float y, float z) {
        // Uses the sensor that previewBuild registered, so listeners registered for it receive the
        // event.
        Sensor accelerometer = ((SensorManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build();
    }

    @Test
    public void shakeOffersReloadAndLogoutAndRecreationKeepsTheShop() throws Exception {
        open(submit(loginScreen(), "owner@example.com", "owner-pass"));
        Intent intent = tapTile("Products 01");
        ActivityController<ProductFeed01Activity> controller = Robolectric.buildActivity(ProductFeed01Activity.class, intent).setup();
        ProductFeed01Activity feed = controller.get();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // One reading at rest (gravity on z only), then a jump to 25 on every axis; this pair must
        // raise the action menu.
        sensors.sendSensorEventToListeners(reading(0, 0, SensorManager.GRAVITY_EARTH));
        sensors.sendSensorEventToListeners(reading(25, 25, 25));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Action!", shadowOf(menu).getTitle().toString());
        // The negative button must start SplashActivity with finish true, which makes it copy the
        // theme again.
        menu.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets work posted by the click run before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent reload = shadowOf(feed).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), reload.getComponent().getClassName());
        assertTrue(reload.getBooleanExtra("finish", false));
        assertEquals("Preview Test Shop", ((TextView) open(reload).findViewById(R.id.lblTitleApp)).getText().toString());

        Bundle saved = new Bundle();
        // Saves the feed's state while the preview shop is active. The id and key are then
        // overwritten, and recreation from saved must restore both.
        controller.saveInstanceState(saved);
        app.SHOP_ID = 0;
        app.API_KEY = "demo-shop-key";
        ProductFeed01Activity recreated = Robolectric.buildActivity(ProductFeed01Activity.class, intent).setup(saved).get();
        assertEquals(2, app.SHOP_ID);
        assertEquals("preview-shop-key", app.API_KEY);
        // The currency shows the preview shop itself was loaded again, not only its id.
        assertEquals("EUR", app.shop.currency);

        // The shake now reaches the recreated screen, and its neutral button must lead to the
        // login screen.
        sensors.sendSensorEventToListeners(reading(0, 0, SensorManager.GRAVITY_EARTH));
        sensors.sendSensorEventToListeners(reading(25, 25, 25));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent logout = shadowOf(recreated).getNextStartedActivity();
        assertEquals(LoginManagerUserPasswordActivity.class.getName(), logout.getComponent().getClassName());
        open(logout);
        // Once the login screen opens after logout, SHOP_ID is back at 0.
        assertEquals(0, app.SHOP_ID);
    }
}
