/*
 * Drives the member screen under Robolectric against the stub server that AppTestCase provides:
 * login and logout, registration, profile edit, password change and reset, and the members'
 * content screens. The helpers type into fields by id, read the newest alert dialog as "title:
 * message", and find grid menu entries by their label, so each test asserts on what the user would
 * see. Login state lives in the static ApplicationInstance.user, which the @After hook clears so
 * every test starts logged out. Most steps click, then wait for a new dialog or a finishing
 * activity before asserting.
 */
package com.garronia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.StaggeredGridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.module.member.Member01Activity;
import com.garronia.view.CustomNetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class MemberTest extends AppTestCase {

    /**
     * ApplicationInstance.user is static and outlives each activity, so without this reset the
     * next test's member screen would open already logged in.
     */
    @After
    public void logout() {
        ApplicationInstance.user = null;
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is returned
     * rather than the activity so a test can pause and resume it later.
     */
    ActivityController<Member01Activity> memberScreen() {
        return Robolectric.buildActivity(Member01Activity.class, tapTile("Member")).setup();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null before any dialog has been shown, otherwise title and message joined by ": ",
     * e.g. "Error: Wrong e-mail or password".
     */
    static String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
    }

    static void waitForAlert() throws InterruptedException {
        // The dialog showing before the action is kept so the wait below ends only on a different
        // instance; the check is by identity, so a repeated identical message still counts as new.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // A ProgressDialog shown while a request runs is also a newer dialog, so it is excluded;
        // otherwise the wait would end on the spinner instead of the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
    }

    /**
     * Leaves the answer as the latest dialog, which callers read with latestAlert.
     */
    static void login(Activity member, String email, String password) throws InterruptedException {
        type(member, R.id.txtEmail, email);
        type(member, R.id.txtPassword, password);
        clickText(member, "Login");
        waitForAlert();
    }

    /**
     * Each cell is built through the adapter with no recycled view and its lblName read, so every
     * entry is listed in adapter order, including cells off screen.
     */
    private static List<String> menu(Activity member) {
        GridView grid = (GridView) member.findViewById(R.id.gridView);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.lblName)).getText().toString());
        }
        return names;
    }

    static void tapMenu(Activity member, String name) {
        GridView grid = (GridView) member.findViewById(R.id.gridView);
        // indexOf gives -1 for a label that isn't in the menu, and getView then fails on that
        // position.
        int position = menu(member).indexOf(name);
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void loginShowsThePanelAndMenuAndRefusesWrongInput() throws Exception {
        Member01Activity member = memberScreen().get();
        login(member, "member@example.com", "wrong");
        assertEquals("Error: Wrong e-mail or password", latestAlert());
        // This refusal is asserted right after the click with no wait, so it is shown at once,
        // before any server reply.
        type(member, R.id.txtEmail, "");
        clickText(member, "Login");
        assertEquals("Invalid login information: Please enter your email address.", latestAlert());

        login(member, "member@example.com", "secret1");
        assertEquals("Success: Login success!", latestAlert());
        // After a good login the member panel is shown, the welcome label holds first and last
        // name, and the picture URL is built on the stub server's address.
        assertEquals(View.VISIBLE, member.findViewById(R.id.viewMember).getVisibility());
        assertEquals("Malee Demo", ((TextView) member.findViewById(R.id.lblWelcome)).getText().toString());
        assertEquals(server.url() + "/image/member-1.png", ((CustomNetworkImageView) member.findViewById(R.id.imgMember)).getImageURL());
        // With coupons and the cart both on, the menu has these five entries in this order.
        assertEquals(Arrays.asList("Members' content", "My coupons", "Shopping cart", "My orders", "Logout"), menu(member));
    }

    @Test
    public void menuFollowsTheShopFlags() throws Exception {
        // The coupon flag and the shop's cart switch are changed on the shared app before the
        // activity is built, so its menu drops "My coupons", "Shopping cart" and "My orders".
        launch();
        app.COUPON_ENABLED = false;
        app.shop.enable_cart = 0;
        Member01Activity member = Robolectric.buildActivity(Member01Activity.class,
                new Intent(app, Member01Activity.class)).setup().get();
        assertEquals(Arrays.asList("Members' content", "Logout"), menu(member));
    }

    @Test
    public void registerLogoutAndLoginAgain() throws Exception {
        Member01Activity member = memberScreen().get();
        clickText(member, "Register");
        // The started intent is kept because receiveResult further down needs that same intent to
        // route the result back.
        Intent intent = shadowOf(member).getNextStartedActivity();
        Activity register = open(intent);
        type(register, R.id.txtEmail, "somchai@example.com");
        type(register, R.id.txtName, "Somchai");
        type(register, R.id.txtLastname, "New");
        type(register, R.id.txtPassword, "pass-1");
        type(register, R.id.txtConfPassword, "pass-2");
        clickText(register, "Create account");
        // A confirmation that differs from the password is refused on the spot, before any
        // request.
        assertEquals("Error: " + app.getString(R.string.error_password_mismatch_confirm_password), latestAlert());
        type(register, R.id.txtConfPassword, "pass-1");
        clickText(register, "Create account");
        waitFor(register::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so the test hands
        // it to the member screen, which then shows the new name.
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        shadowOf(member).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Somchai New", ((TextView) member.findViewById(R.id.lblWelcome)).getText().toString());

        tapMenu(member, "Logout");
        assertNull(ApplicationInstance.user);
        assertEquals(View.VISIBLE, member.findViewById(R.id.viewLogin).getVisibility());
        // Logging in again with the new credentials proves the stub server kept the registered
        // account.
        login(member, "somchai@example.com", "pass-1");
        assertEquals("Somchai New", ((TextView) member.findViewById(R.id.lblWelcome)).getText().toString());
    }

    @Test
    public void editProfileShowsTheNewName() throws Exception {
        ActivityController<Member01Activity> controller = memberScreen();
        Member01Activity member = controller.get();
        login(member, "member@example.com", "secret1");
        clickText(member, "Edit profile");
        Activity edit = open(shadowOf(member).getNextStartedActivity());
        type(edit, R.id.txtName, "Malai");
        clickText(edit, "Save");
        waitFor(edit::isFinishing);
        // The edit screen's finish does not bring the member screen back under Robolectric, so it
        // is paused and resumed to refresh as it would on return.
        controller.pause().resume();
        assertEquals("Malai Demo", ((TextView) member.findViewById(R.id.lblWelcome)).getText().toString());
    }

    @Test
    public void changePasswordReplacesTheOldOne() throws Exception {
        Member01Activity member = memberScreen().get();
        login(member, "member@example.com", "secret1");
        clickText(member, "Change password");
        Activity change = open(shadowOf(member).getNextStartedActivity());
        type(change, R.id.txtOldPassword, "not-it");
        type(change, R.id.txtNewPassword, "secret2");
        type(change, R.id.txtConfPassword, "secret2");
        clickText(change, "Change password");
        waitForAlert();
        // With a wrong old password the change is refused and the old password still holds.
        assertEquals("Error: The old password is wrong", latestAlert());
        type(change, R.id.txtOldPassword, "secret1");
        clickText(change, "Change password");
        waitForAlert();
        assertEquals("Completed: " + app.getString(R.string.password_was_changed), latestAlert());

        tapMenu(member, "Logout");
        // After logout the old password fails and the new one succeeds, so the change reached the
        // server.
        login(member, "member@example.com", "secret1");
        assertEquals("Error: Wrong e-mail or password", latestAlert());
        login(member, "member@example.com", "secret2");
        assertEquals("Success: Login success!", latestAlert());
    }

    @Test
    public void forgotPasswordChecksTheAddress() throws Exception {
        Member01Activity member = memberScreen().get();
        // The malformed address goes first; the dialog is opened anew for each address.
        for (String email : new String[]{"not-an-address", "member@example.com"}) {
            clickText(member, "Forgot password");
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText(email);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForAlert();
        }
        // Only the valid address reached the stub server, so the malformed one was refused before
        // any request.
        assertEquals(Arrays.asList("member@example.com"), server.passwordResets);
        assertEquals(app.getString(R.string.forgot_password_success) + ": " + app.getString(R.string.forgot_password_success_desc), latestAlert());
    }

    @Test
    public void publicContentCategoriesGridAndDetail() throws Exception {
        Member01Activity member = memberScreen().get();
        login(member, "member@example.com", "secret1");
        tapMenu(member, "Members' content");
        Activity categories = open(shadowOf(member).getNextStartedActivity());
        ListView list = (ListView) categories.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // A height above zero shows the row's image was given a size in layout.
        assertTrue(list.getChildAt(0).findViewById(R.id.imgItem).getHeight() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity content = open(shadowOf(categories).getNextStartedActivity());
        StaggeredGridView grid = (StaggeredGridView) content.findViewById(R.id.grid);
        // The first page brings at least ten items; scrolling to the bottom asks for the next
        // page, and the total must settle at 12.
        waitFor(() -> grid.getAdapter().getCount() >= 10);
        grid.scrollTo(0, Integer.MAX_VALUE);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        assertEquals(12, grid.getAdapter().getCount());

        // Child 1 is the second cell, so the detail shows "Tip 02", a pager of two pictures and
        // that tip's text in the web view.
        grid.getChildAt(1).performClick();
        Activity detail = open(shadowOf(content).getNextStartedActivity());
        assertEquals("Tip 02", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data
                .contains("Member tip 02."));
    }
}
