/*
 * Exercises the coupon list and coupon detail screens as a logged-in member: receiving a coupon by
 * click or by scanned code, using it with a scanned shop code, and saving its image. The list
 * screen opens a detail screen for a result, and the test hands that result back itself, as the
 * system would. The list has My coupons, Coupons and History tabs, switched by clicking their
 * text, and names() reads whichever tab is showing. Scans are answered through the test case's
 * scanner helpers, so the flows need no camera.
 */
package com.garronia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Coupon;
import com.garronia.module.coupon.Coupon05Activity;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.member.Member01Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CouponTest extends AppTestCase {

    @After
    public void logout() {
        ApplicationInstance.user = null;
    }

    /** Logs in as the seed member and opens my coupons from the member menu. */
    private Coupon05Activity myCoupons() throws Exception {
        Member01Activity member = Robolectric.buildActivity(Member01Activity.class, tapTile("Member")).setup().get();
        // The scanner is set up here so the detail screens opened later can be answered with
        // answerScan.
        installScanner();
        MemberTest.login(member, "member@example.com", "secret1");
        MemberTest.tapMenu(member, "My coupons");
        Coupon05Activity coupons = open(shadowOf(member).getNextStartedActivity());
        settle(coupons);
        return coupons;
    }

    private static List<String> names(Activity coupons) throws InterruptedException {
        ListView list = (ListView) coupons.findViewById(R.id.listView);
        // Settles first so a tab switch or a refresh has filled the adapter before it is read.
        settle(coupons);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Reads the Coupon model behind each row rather than its view, so the names don't
            // depend on the row layout.
            names.add(((Coupon) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /** Opens the coupon at position for a result, as the list does. */
    private static Intent openCoupon(Coupon05Activity coupons, String name) throws Exception {
        ListView list = (ListView) coupons.findViewById(R.id.listView);
        // A name missing from the current tab gives -1, so callers first switch to the tab that
        // lists it.
        int position = names(coupons).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(coupons).getNextStartedActivity();
    }

    /** Hands the detail screen's result back to the list, as the system does when it finishes. */
    private static void returnResult(Coupon05Activity coupons, Intent intent, Activity detail) throws InterruptedException {
        // Delivers the detail's result code and data to the list's result handler, matched to the
        // intent that started it, then waits for the list to refresh.
        shadowOf(coupons).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        settle(coupons);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void receiveByClickAppearsUnderMyCouponsWithCounts() throws Exception {
        Coupon05Activity coupons = myCoupons();
        // A new member starts with no coupons of their own.
        assertTrue(names(coupons).isEmpty());
        clickText(coupons, "Coupons");
        Intent intent = openCoupon(coupons, "10% off");
        // Both extras default to true here, so the check passes only if the list set them to false
        // for a coupon opened from the Coupons tab.
        assertTrue(!intent.getBooleanExtra("is_my_coupon", true) && !intent.getBooleanExtra("is_history", true));
        CouponDetailActivity detail = open(intent);
        assertEquals("0", text(detail, R.id.lblGot));
        clickText(detail, app.getString(R.string.coupon_get_by_click));
        waitFor(detail::isFinishing);
        // The detail finishes with result code 1000 after a successful receive, the same code the
        // scan test checks.
        assertEquals(1000, shadowOf(detail).getResultCode());
        returnResult(coupons, intent, detail);

        clickText(coupons, "My coupons");
        assertEquals(java.util.Arrays.asList("10% off"), names(coupons));
        CouponDetailActivity mine = open(openCoupon(coupons, "10% off"));
        // Having received one, the member's got count is 1, and the available count reads 4.
        assertEquals("1", text(mine, R.id.lblGot));
        assertEquals("4", text(mine, R.id.lblAvailable));
    }

    @Test
    public void receiveByScanNeedsTheCouponsCode() throws Exception {
        Coupon05Activity coupons = myCoupons();
        clickText(coupons, "Coupons");
        Intent intent = openCoupon(coupons, "Free drink");
        CouponDetailActivity detail = open(intent);
        clickText(detail, app.getString(R.string.coupon_get_by_scan));
        // A scanned code that is not the coupon's own is refused with an alert whose title and
        // description are joined by a colon and a space.
        answerScan(detail, Activity.RESULT_OK, "SOMETHING-ELSE");
        assertEquals(app.getString(R.string.coupon_code_mismatch) + ": " + app.getString(R.string.coupon_code_mismatch_desc), MemberTest.latestAlert());

        // The detail stays open after the mismatch, so a second scan with the right code can
        // finish it.
        clickText(detail, app.getString(R.string.coupon_get_by_scan));
        answerScan(detail, Activity.RESULT_OK, "DRINK2027");
        waitFor(detail::isFinishing);
        assertEquals(1000, shadowOf(detail).getResultCode());
        // The result intent carries the received coupon as a parcelable extra.
        assertEquals("Free drink", ((Coupon) shadowOf(detail).getResultIntent().getParcelableExtra("coupon")).name);
    }

    @Test
    public void noCouponLeftIsRefused() throws Exception {
        Coupon05Activity coupons = myCoupons();
        clickText(coupons, "Coupons");
        CouponDetailActivity detail = open(openCoupon(coupons, "Sold out gift"));
        // A coupon with none left is refused by the server, and the reply's detail shows in an
        // error alert.
        clickText(detail, app.getString(R.string.coupon_get_by_click));
        MemberTest.waitForAlert();
        assertEquals("Error: No coupons are left", MemberTest.latestAlert());
    }

    @Test
    public void useWithTheShopsQrMovesTheCouponToHistoryOnce() throws Exception {
        Coupon05Activity coupons = myCoupons();
        clickText(coupons, "Coupons");
        // The coupon is received first, so it is in My coupons before it can be used.
        Intent receive = openCoupon(coupons, "10% off");
        CouponDetailActivity toReceive = open(receive);
        clickText(toReceive, app.getString(R.string.coupon_get_by_click));
        waitFor(toReceive::isFinishing);
        clickText(coupons, "My coupons");

        Intent intent = openCoupon(coupons, "10% off");
        assertTrue(intent.getBooleanExtra("is_my_coupon", false));
        CouponDetailActivity detail = open(intent);
        clickText(detail, app.getString(R.string.use_coupon));
        // The scanned text is a full address that carries the shop's code as the redeem_code query
        // parameter.
        answerScan(detail, Activity.RESULT_OK, "http://shop.example.com/redeem?redeem_code=SHOP-REDEEM&s=1");
        waitFor(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        assertEquals(app.getString(R.string.coupon_used_date), text(detail, R.id.lblFieldDate));
        // The used date reads as a two-digit day, a month word, a four-digit year and a 24-hour
        // time.
        assertTrue(text(detail, R.id.lblValueDate), text(detail, R.id.lblValueDate).matches("\\d\\d \\w+ \\d{4} - \\d\\d:\\d\\d"));
        returnResult(coupons, intent, detail);
        // The list is still on My coupons, which no longer holds the used coupon; it appears under
        // History instead.
        assertTrue(names(coupons).isEmpty());
        clickText(coupons, "History");
        assertEquals(java.util.Arrays.asList("10% off"), names(coupons));

        // the same one-time coupon, used again from a stale screen
        CouponDetailActivity again = open(intent);
        clickText(again, app.getString(R.string.use_coupon));
        // The bare shop code is scanned this time, and the server refuses because the one-time
        // coupon is already used.
        answerScan(again, Activity.RESULT_OK, "SHOP-REDEEM");
        MemberTest.waitForAlert();
        assertTrue(MemberTest.latestAlert().startsWith("Error: This coupon is not among your coupons, or was already used"));
    }

    @Test
    public void opensFromRefIdAndSavesItsImage() throws Exception {
        launch();
        // The detail screen loads its coupon from ref_id alone, without the list.
        CouponDetailActivity detail = open(new Intent(app, CouponDetailActivity.class).putExtra("ref_id", "coupon-2"));
        final NetworkImageView image = (NetworkImageView) detail.findViewById(R.id.imgItem);
        // The test waits for a real bitmap, since saving needs the loaded image.
        waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals("Free drink", text(detail, R.id.lblName));
        assertTrue(image.performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save runs in the background, so the test waits until the app's external folder
        // exists and holds exactly one file.
        waitFor(() -> new File(Environment.getExternalStorageDirectory(), app.EXTERNAL_STORAGE_FOLDER).list() != null
                && new File(Environment.getExternalStorageDirectory(), app.EXTERNAL_STORAGE_FOLDER).list().length == 1);
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), app.EXTERNAL_STORAGE_FOLDER).list().length);
    }
}
