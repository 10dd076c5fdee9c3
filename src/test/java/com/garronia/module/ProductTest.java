/*
 * Exercises the product feeds, the product detail, the cart badge and search against the stub
 * server. The helpers find whichever container a feed layout uses (list, grid or staggered grid),
 * read its adapter, and scroll or tap it either with real touch events for the staggered grid or
 * with direct listener calls for list-like views, returning the activity a tap started. Several
 * tests edit server.seed before opening a screen so the stub server answers with the changed data.
 * The cart is shared through static MyApplication fields, and each screen shows it in a CartView
 * that is the last child of its root layout.
 */
package com.garronia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.StaggeredGridView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.module.product_feed.ProductSearchActivity;
import com.garronia.view.CartView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProductTest extends AppTestCase {

    /** The feed's list, grid or staggered grid. */
    private static ViewGroup items(Activity feed) {
        // Ids are tried in this order and the first present wins; a layout with none of them fails
        // the test.
        for (int id : new int[]{R.id.listView, R.id.grid, R.id.gridView}) {
            if (feed.findViewById(id) != null) {
                return (ViewGroup) feed.findViewById(id);
            }
        }
        throw new AssertionError("no item container");
    }

    private static Adapter adapter(ViewGroup items) {
        // StaggeredGridView is not an AbsListView, so its adapter must be read through its own
        // class.
        return items instanceof StaggeredGridView ? ((StaggeredGridView) items).getAdapter() : ((AbsListView) items).getAdapter();
    }

    private static void waitForCount(ViewGroup items, int count) throws InterruptedException {
        // Waiting for at least count and then asserting exactly count makes an extra page that
        // overshoots fail instead of passing.
        waitFor(() -> adapter(items).getCount() >= count);
        assertEquals(count, adapter(items).getCount());
    }

    /** Drags a finger up by dy pixels from the bottom of view, as touch events in small steps. */
    private static void drag(View view, int dy) {
        long down = SystemClock.uptimeMillis();
        // The drag starts at the bottom row of pixels, halfway across, so the finger moves up
        // through the whole view.
        float x = view.getWidth() / 2f, y = view.getHeight() - 1;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int moved = 10; moved <= dy; moved += 10) {
            // Moves come every 10 pixels, 5 ms per pixel, so the view sees a gradual drag; e.g. dy
            // 100 gives moves at 10 to 100 pixels, 50 to 500 ms after the down.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + moved * 5, MotionEvent.ACTION_MOVE, x, y - moved, 0));
        }
        // The up lands at exactly dy even when dy is not a multiple of 10, 5 ms after the last
        // possible move.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + dy * 5 + 5, MotionEvent.ACTION_UP, x, y - dy, 0));
        // Idling the main looper runs work the drag posted, such as scroll callbacks and page
        // loads, before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls to the last item: a grid by a finger's drag, a list as it would report it. */
    private static void scrollToEnd(Activity feed, ViewGroup items) {
        if (items instanceof StaggeredGridView) {
            // 20000 pixels is far past any content here, so the grid ends at its last cell.
            drag(items, 20000);
        } else {
            // The feed activity itself must be the scroll listener; it is told the first visible
            // item is 0 and that all count items are visible, i.e. the last one is on screen.
            int count = adapter(items).getCount();
            ((AbsListView.OnScrollListener) feed).onScroll((AbsListView) items, 0, count, count);
        }
    }

    private static Intent tap(Activity feed, ViewGroup items, int position) {
        if (items instanceof StaggeredGridView) {
            // a finger's tap on the cell, through the grid
            View cell = items.getChildAt(position);
            long at = SystemClock.uptimeMillis();
            // Subtracting the grid's scroll turns the cell's top from content into view
            // coordinates, so the touch lands on the cell's centre.
            float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() - items.getScrollY() + cell.getHeight() / 2f;
            items.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            // A down and an up 50 ms apart at the same point count as a tap.
            items.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            ((AbsListView) items).performItemClick(adapter(items).getView(position, null, items), position, position);
        }
        // Null when the tap started nothing.
        return shadowOf(feed).getNextStartedActivity();
    }

    private static CartView cartView(Activity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.rootLayout);
        // The cart view is expected as the last child of rootLayout; anything else there fails the
        // cast.
        return (CartView) root.getChildAt(root.getChildCount() - 1);
    }

    @Test
    public void everyFeedPagesShowsPricesAndOpensTheDetail() throws Exception {
        for (String feedNumber : Arrays.asList("01", "02", "04", "05", "06", "07", "08", "09", "10", "11")) {
            Activity feed = open(tapTile("Products " + feedNumber));
            ViewGroup items = items(feed);
            // a grid whose first page shows whole (Products 08) loads page 2 by itself
            waitFor(() -> adapter(items).getCount() >= 10);
            scrollToEnd(feed, items);
            waitForCount(items, 12);
            // A second scroll at the end must not load anything more.
            scrollToEnd(feed, items);
            waitForCount(items, 12);
            assertTrue(cartView(feed).isShown());

            Intent detail = tap(feed, items, 0);
            assertEquals(Detail01Activity.class.getName(), detail.getComponent().getClassName());
            // The tapped first item travels as a parcelled Product in the "product" extra.
            assertEquals("Demo item " + feedNumber + "-01", ((Product) detail.getParcelableExtra("product")).name);
        }
        org.json.JSONArray products = server.seed.getJSONArray("shops").getJSONObject(0).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            // a promotion on the fifth item too, whose row was a plain item's
            if (products.getJSONObject(i).getString("uuid").endsWith("-05")) {
                // The seed is changed after the feeds above were opened, so only feeds opened from
                // here on see the new price.
                products.getJSONObject(i).put("price_promotion", "99");
            }
        }
        for (String feedNumber : Arrays.asList("01", "02")) {
            ListView list = (ListView) items(open(tapTile("Products " + feedNumber)));
            waitForCount(list, 10);
            // every row the list shows as it scrolls, reused rows too: a promotion with its normal price
            for (int step = 0; step < 12; step++) {
                for (int i = 0; i < list.getChildCount(); i++) {
                    Product product = (Product) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
                    List<String> row = texts(list.getChildAt(i));
                    assertTrue(row.toString(), row.contains(product.name));
                    // The normal price in parentheses must show exactly when the promotion price
                    // is above zero; a missing promotion price would make parseDouble throw.
                    assertEquals(row.toString(), Double.parseDouble(product.price_promotion) > 0, row.contains("(THB" + product.price + ")"));
                }
                // Twelve drags of 100 pixels scroll through all rows, so recycled rows are checked
                // as well as fresh ones.
                drag(list, 100);
            }
        }
    }

    @Test
    public void reusedRowOfAnItemWithoutImageDropsThePreviousPicture() throws Exception {
        org.json.JSONArray products = server.seed.getJSONArray("shops").getJSONObject(0).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            // the eighth item, below the first screen, has no image
            if (products.getJSONObject(i).getString("uuid").endsWith("-08")) {
                products.getJSONObject(i).remove("image");
            }
        }
        for (String feedNumber : Arrays.asList("09", "10")) {
            AbsListView items = (AbsListView) items(open(tapTile("Products " + feedNumber)));
            waitForCount(items, 10);
            boolean seen = false;
            for (int step = 0; step < 12; step++) {
                for (int i = 0; i < items.getChildCount(); i++) {
                    Product product = (Product) items.getItemAtPosition(items.getFirstVisiblePosition() + i);
                    String url = ((NetworkImageView) items.getChildAt(i).findViewById(R.id.imgItem)).getImageURL();
                    // A row for an item with no image must hold a null URL, not the picture of the
                    // item it showed before.
                    assertEquals(product.name, product.image == null ? null : product.image.mediumURL, url);
                    seen |= product.image == null;
                }
                drag(items, 100);
            }
            // Proves the imageless item was actually scrolled into view, so the check above ran on
            // it.
            assertTrue(seen);
        }
    }

    @Test
    public void itemWithoutPromotionPriceOpensWithThePriceHidden() throws Exception {
        org.json.JSONArray products = server.seed.getJSONArray("shops").getJSONObject(0).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("uuid").equals("prod-04-01")) {
                // Only the first item of feed 04 loses its promotion price.
                products.getJSONObject(i).remove("price_promotion");
            }
        }
        Activity feed = open(tapTile("Products 04"));
        waitForCount(items(feed), 10);
        Detail01Activity detail = open(tap(feed, items(feed), 0));
        assertEquals("Demo item 04-01", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
        // Without a promotion price the whole price block is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.priceLayout).getVisibility());
    }

    @Test
    public void detailShowsGalleryPricesContactsAndAddsToCart() throws Exception {
        Activity feed = open(tapTile("Products 04"));
        waitForCount(items(feed), 10);
        Detail01Activity detail = open(tap(feed, items(feed), 0));
        assertEquals("Demo item 04-01", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
        // The first item of feed 04 has three gallery pictures.
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Price: THB205", ((TextView) detail.findViewById(R.id.lblPrice)).getText().toString());
        assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data
                .contains("Fine <b>item</b> 04-01."));
        assertEquals("Contact sales", ((TextView) detail.findViewById(R.id.btnContact)).getText().toString());
        detail.findViewById(R.id.btnContact).performClick();
        // The contact button asks for confirmation first; its positive button places the call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so the dial activity is started before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("tel:021234567", shadowOf(detail).getNextStartedActivity().getDataString());

        final CartView cart = cartView(detail);
        // Add to cart is pressed only once the shared cart has loaded.
        waitFor(() -> MyApplication.cart != null);
        clickText(detail, "Add to cart");
        // Each add is settled before the next so the second one counts on top of the first.
        settle(detail);
        clickText(detail, "Add to cart");
        settle(detail);
        assertEquals(2, MyApplication.cartItems.get(0).quantity);
        assertEquals(Arrays.asList("2"), texts(cart));

        Activity otherFeed = open(tapTile("Products 09"));
        final CartView otherCart = cartView(otherFeed);
        // Another feed's cart view reads the same shared cart and shows the same count.
        waitFor(() -> texts(otherCart).equals(Arrays.asList("2")));
        assertEquals(Arrays.asList("2"), texts(otherCart));
        RelativeLayout header = (RelativeLayout) otherFeed.findViewById(R.id.headerLayout);
        // The last header child of this feed opens the cart screen, whose cart view must show the
        // count too.
        header.getChildAt(header.getChildCount() - 1).performClick();
        assertEquals(Arrays.asList("2"), texts(cartView(open(shadowOf(otherFeed).getNextStartedActivity()))));
    }

    @Test
    public void detailOpensFromRefIdAndOldShopsUseNumericIds() throws Exception {
        launch();
        // The shop version is set to 5 both in the app and in the seed, so app and server agree.
        app.shop.version = 5;
        server.seed.getJSONArray("shops").getJSONObject(0).put("version", 5);
        // A ref_id of "14" resolves to item 02-02, and adding it to the cart uses that product's
        // uuid.
        Activity detail = open(new Intent(app, Detail01Activity.class).putExtra("ref_id", "14"));
        waitFor(() -> ((TextView) detail.findViewById(R.id.lblName)).length() > 0);
        assertEquals("Demo item 02-02", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
        waitFor(() -> MyApplication.cart != null);
        clickText(detail, "Add to cart");
        waitFor(() -> MyApplication.cart != null && MyApplication.cart.total_quantity == 1);
        assertEquals("prod-02-02", MyApplication.cartItems.get(0).product.uuid);

        // A category filter of 3 passed in layout_param makes feed 05 start with item 04-01.
        Activity feed = open(tapTile("Products 05").putExtra("layout_param", "{\"category\":3}"));
        waitForCount(items(feed), 10);
        assertEquals("Demo item 04-01", ((Product) adapter(items(feed)).getItem(0)).name);
    }

    @Test
    public void searchFromTheFeedHeaderPagesResultsAndNeedsAQuery() throws Exception {
        Activity feed = open(tapTile("Products 01"));
        RelativeLayout header = (RelativeLayout) feed.findViewById(R.id.headerLayout);
        // In feed 01 the last header child opens search.
        header.getChildAt(header.getChildCount() - 1).performClick();
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(ProductSearchActivity.class.getName(), intent.getComponent().getClassName());
        ProductSearchActivity search = open(intent);

        // An empty query is refused with an error dialog.
        clickText(search, "Search");
        assertEquals(app.getString(R.string.error_search_text_required_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((EditText) search.findViewById(R.id.txtSearch)).setText("item 0");
        clickText(search, "Search");
        ViewGroup items = items(search);
        waitForCount(items, 10);
        // Results come ten a page: pages 2 to 9 bring the count from 20 to 90.
        for (int page = 2; page <= 9; page++) {
            scrollToEnd(search, items);
            waitForCount(items, page * 10);
        }
        scrollToEnd(search, items);
        // The last page holds only six, for 96 matches in all.
        waitForCount(items, 96);
    }

    @Test
    public void aNewSearchDropsTheAnswerToTheOldOne() throws Exception {
        Activity feed = open(tapTile("Products 01"));
        RelativeLayout header = (RelativeLayout) feed.findViewById(R.id.headerLayout);
        header.getChildAt(header.getChildCount() - 1).performClick();
        ProductSearchActivity search = open(shadowOf(feed).getNextStartedActivity());
        EditText text = (EditText) search.findViewById(R.id.txtSearch);
        text.setText("item 0");
        clickText(search, "Search");
        text.setText("item 11");
        clickText(search, "Search");
        // both answers come in
        long until = System.currentTimeMillis() + 1000;
        // waitFor serves as a one-second wall-clock pause here, long enough for both replies to
        // arrive.
        waitFor(() -> System.currentTimeMillis() > until);
        ViewGroup items = items(search);
        // Ten items after both replies means the first search's answer was dropped, not appended.
        assertEquals(10, adapter(items).getCount());
        scrollToEnd(search, items);
        waitForCount(items, 12);
        for (int i = 0; i < 12; i++) {
            // Every item, including the second page's, must belong to the newer query.
            assertTrue(((Product) adapter(items).getItem(i)).name.contains("item 11-"));
        }
    }

    @Test
    public void unreachableServerShowsTheFailedPanelAndRetries() throws Exception {
        // The intent is built while the server still runs; its port is kept so a new server can
        // take its place.
        Intent intent = tapTile("Products 01");
        int port = server.port();
        server.stop();
        Activity feed = open(intent);
        View failed = feed.findViewById(R.id.networkFailedLayout);
        waitFor(() -> failed.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_error), ((TextView) failed.findViewById(R.id.lblMess)).getText().toString());

        // A new stub server on the same port is reachable at the address the app already uses.
        server = new com.garronia.stub.StubServer(port);
        clickText(feed, app.getString(R.string.retry));
        waitFor(() -> failed.getVisibility() == View.GONE);
        // Retry hides the failed panel and loads the first page of ten.
        assertEquals(10, adapter(items(feed)).getCount());
    }

    @Test
    public void closedShopShowsTheClosingAlert() throws Exception {
        Intent intent = tapTile("Products 06");
        // The flag is set after building the intent but before opening the feed, so the shop
        // answers as closed when the feed loads.
        server.shopClosed = true;
        open(intent);
        // The wait ends only on a dialog whose title is the warning string, not on any earlier
        // dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.warning).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(app.getString(R.string.warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
