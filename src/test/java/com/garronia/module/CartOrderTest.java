/*
 * Drives the shopping cart and order history screens end to end against the test server, as a
 * logged-in member. Products are added through the product detail screen, the cart is opened from
 * the member menu, and rows are read back as joined text so quantities, line totals and the grand
 * total can be checked. The tests share static login and cart state, which the after-test hook
 * clears. Order history tests place an order first, then open orders from the list and cancel them
 * through the dialog's negative button.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.product_feed.ProductCartActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CartOrderTest extends AppTestCase {

    /**
     * Static fields outlive a single test, so the login and cart are cleared here to keep one
     * test's state out of the next.
     */
    @After
    public void logout() {
        ApplicationInstance.user = null;
        MyApplication.cart = null;
        MyApplication.cartItems = null;
    }

    private Member01Activity loggedIn() throws Exception {
        Member01Activity member = Robolectric.buildActivity(Member01Activity.class, tapTile("Member")).setup().get();
        MemberTest.login(member, "member@example.com", "secret1");
        return member;
    }

    /** Adds count of the product with this uuid, as the detail screen's add button does. */
    private void add(String uuid, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each add opens a fresh detail screen, so adding three items opens the screen three
            // times.
            Activity detail = open(new Intent(app, com.garronia.module.product_feed.Detail01Activity.class).putExtra("ref_id", uuid));
            // The button acts on the loaded product, so the click waits until the name label has
            // been filled.
            waitFor(() -> ((TextView) detail.findViewById(R.id.lblName)).length() > 0);
            clickText(detail, "Add to cart");
            settle(detail);
        }
    }

    /**
     * Builds each row view fresh from the adapter, not from the visible children, so every row is
     * read even if it is off screen.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the button on a freshly built row view. The test relies on the adapter wiring the
     * button's listener inside getView.
     */
    private static void clickRowButton(ListView list, int row, int id) {
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
    }

    @Test
    public void cartChangesShippingConfirmAndPayment() throws Exception {
        Member01Activity member = loggedIn();
        add("prod-01-01", 2);
        add("prod-01-02", 1);
        MemberTest.tapMenu(member, "Shopping cart");
        ProductCartActivity cart = open(shadowOf(member).getNextStartedActivity());
        settle(cart);
        ListView list = (ListView) cart.findViewById(R.id.listView);
        // Line totals are price times quantity, 85 x 2 = 170 and 110 x 1 = 110, and the total is
        // their sum, 280.
        assertEquals("[Demo item 01-01 THB85 x 2 = THB170 - 2 + Remove, Demo item 01-02 THB110 x 1 = THB110 - 1 + Remove]", rows(list).toString());
        assertEquals("Total: THB280", text(cart, R.id.lblTotal));

        clickRowButton(list, 0, R.id.btnPlus);
        settle(cart);
        clickRowButton(list, 1, R.id.btnRemove);
        settle(cart);
        // After one plus and removing the second row, only 85 x 3 = 255 remains.
        assertEquals("[Demo item 01-01 THB85 x 3 = THB255 - 3 + Remove]", rows(list).toString());
        RadioGroup shipping = (RadioGroup) cart.findViewById(R.id.radioShipping);
        shipping.getChildAt(1).performClick();
        settle(cart);
        // 375 less the 255 of goods means the second shipping choice adds 120 to the total.
        assertEquals("Total: THB375", text(cart, R.id.lblTotal));
        assertTrue(((RadioButton) shipping.getChildAt(1)).isChecked());

        ((EditText) cart.findViewById(R.id.txtMessage)).setText("Ring twice");
        clickText(cart, "Confirm order");
        settle(cart);
        // The bank and how-to-pay labels fill only after the order reply arrives, so the test
        // waits for both before reading the result.
        waitFor(() -> text(cart, R.id.lblBanks).length() > 0 && text(cart, R.id.lblHowToPay).length() > 0);
        assertTrue(text(cart, R.id.lblOrderResult), text(cart, R.id.lblOrderResult).matches("Order #\\d+: THB375"));
        assertTrue(text(cart, R.id.lblHowToPay).startsWith("Transfer the total"));
        assertEquals("First Bank Silom: Demo Co., Ltd. 123-4-56789-0", text(cart, R.id.lblBanks));
        // The cart is emptied in the background after the order succeeds, so the test waits for
        // the quantity to reach zero.
        waitFor(() -> MyApplication.cart.total_quantity == 0);
        assertEquals(0, MyApplication.cart.total_quantity);
        assertEquals(app.getString(R.string.cart_empty), text(cart, R.id.lblTotal));
    }

    @Test
    public void cartViewOpensTheCart() throws Exception {
        Activity feed = open(tapTile("Products 01"));
        ViewGroup root = (ViewGroup) feed.findViewById(R.id.rootLayout);
        // The cart button is taken to be the last child of the feed's root layout.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertEquals(ProductCartActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
    }

    private OrderHistoryActivity history(Member01Activity member) throws Exception {
        MemberTest.tapMenu(member, "My orders");
        OrderHistoryActivity orders = open(shadowOf(member).getNextStartedActivity());
        settle(orders);
        return orders;
    }

    private static AlertDialog openOrder(OrderHistoryActivity orders, int position) throws Exception {
        ListView list = (ListView) orders.findViewById(R.id.listView);
        // The dialog the item click opens is read back as the latest alert dialog.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(orders);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void orderHistoryCancelsAnUnpaidOrderAndAPaymentInReview() throws Exception {
        Member01Activity member = loggedIn();
        add("prod-02-01", 1);
        ProductCartActivity cart = open(new Intent(app, ProductCartActivity.class));
        settle(cart);
        ((RadioButton) ((RadioGroup) cart.findViewById(R.id.radioShipping)).getChildAt(0)).setChecked(true);
        settle(cart);
        clickText(cart, "Confirm order");
        settle(cart);

        OrderHistoryActivity orders = history(member);
        ListView list = (ListView) orders.findViewById(R.id.listView);
        // Row 0 is expected to be unpaid, as the order just placed should be, and row 1 is an
        // order whose payment is under review.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rows(list).get(0).endsWith("Unpaid"));
        assertTrue(rows(list).get(1).endsWith("Payment under review"));

        AlertDialog unpaid = openOrder(orders, 0);
        assertTrue(String.valueOf(shadowOf(unpaid).getMessage()).contains("Demo item 02-01 x 1"));
        assertEquals(View.VISIBLE, orders.findViewById(R.id.resultLayout).getVisibility());
        unpaid.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel click posts its work to the main looper, which must be idled before settle
        // can wait on the server.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settle(orders);
        waitFor(() -> rows(list).get(0).endsWith("Cancelled"));
        assertTrue(rows(list).toString(), rows(list).get(0).endsWith("Cancelled"));

        AlertDialog review = openOrder(orders, 1);
        // For an order under review the negative button is labelled cancel payment, and using it
        // sends the order back to Unpaid instead of cancelling it.
        assertEquals(app.getString(R.string.cancel_payment), review.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        review.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        settle(orders);
        waitFor(() -> rows(list).get(1).endsWith("Unpaid"));
        assertTrue(rows(list).toString(), rows(list).get(1).endsWith("Unpaid"));
    }

    @Test
    public void cancelIsRefusedForAnOrderThatIsNotUnpaid() throws Exception {
        Member01Activity member = loggedIn();
        final AtomicReference<ServerResponse> refused = new AtomicReference<>();
        // Calls the model directly with order id 1, which this test expects not to be unpaid; the
        // callback's error argument carries the refusal.
        Order.cancel(member, "1", (order, items, shipping, error) -> refused.set(error));
        waitFor(() -> refused.get() != null);
        assertEquals("not_unpaid", refused.get().code);
    }

    @Test
    public void emptyCartAndOrdersWithoutMember() throws Exception {
        // Launches without logging in, so the cart is empty and the order screen has no member.
        launch();
        ProductCartActivity cart = open(new Intent(app, ProductCartActivity.class));
        settle(cart);
        assertEquals(0, ((ListView) cart.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(app.getString(R.string.cart_empty), text(cart, R.id.lblTotal));

        OrderHistoryActivity orders = open(new Intent(app, OrderHistoryActivity.class));
        // Opening order history with no member shows the session timeout alert and leaves the user
        // null.
        assertEquals("Error: Session timeout! Please re-login again", MemberTest.latestAlert());
        assertNull(ApplicationInstance.user);
    }
}
