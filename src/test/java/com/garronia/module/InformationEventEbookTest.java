/*
 * Checks the information, event and e-book screens: each feed's first page and paging, the detail
 * screens opened from a feed, from a ref_id, or from a tapped push through the splash screen, and
 * the detail's image save, calendar and map hand-offs. Feeds are read through their ListView, and
 * paging is driven by calling the activity's own scroll listener as if the last row had come into
 * view. Detail HTML is read from the last data the content WebView was given. A closing test
 * renders rows from the news and playlist adapters directly.
 */
package com.garronia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppTestCase;
import com.garronia.adapter.NewsFeed1Adapter;
import com.garronia.adapter.PlaylistAdapter;
import com.garronia.app.R;
import com.garronia.model.CustomImage;
import com.garronia.model.InformationCategory;
import com.garronia.model.News;
import com.garronia.model.Playlist;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class InformationEventEbookTest extends AppTestCase {

    private ListView list(Activity activity, int count) throws InterruptedException {
        final ListView listView = (ListView) activity.findViewById(R.id.listView);
        // Waits for at least count rows, then asserts exactly count, so a page that adds too many
        // rows also fails.
        waitFor(() -> listView.getAdapter().getCount() >= count);
        assertEquals(count, listView.getAdapter().getCount());
        return listView;
    }

    /** Scrolls to the end as the list would report it, and waits for the next page. */
    private void scrollToEnd(Activity activity, ListView listView, int expected) throws InterruptedException {
        int count = listView.getAdapter().getCount();
        ((AbsListView.OnScrollListener) activity).onScroll(listView, 0, count, count);
        list(activity, expected);
    }

    private Intent click(Activity activity, ListView listView, int position) {
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    private String detailHtml(Activity activity) {
        return shadowOf((ContentWebView) activity.findViewById(R.id.webViewDetail)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void informationFeedPagesAndOpensTheDetail() throws Exception {
        Activity feed = open(tapTile("News"));
        // The first page holds 10 rows.
        ListView listView = list(feed, 10);
        assertTrue(texts(listView.getChildAt(0)).contains("Demo story 1-01"));
        scrollToEnd(feed, listView, 12);
        // A second scroll at the end must not grow the list past 12, so no further page or
        // duplicate rows are added.
        scrollToEnd(feed, listView, 12);

        Activity detail = open(click(feed, listView, 1));
        assertEquals("Demo story 1-02", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
        // The detail's pager holds two images for this story.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        String html = detailHtml(detail);
        assertTrue(html.contains("Story <i>1-02</i>"));
        // The detail HTML keeps the story's markup and carries a style rule for the text color.
        assertTrue(html.contains("color: #424242;}"));
    }

    @Test
    public void informationFeed02ShowsTheCategoryIcon() throws Exception {
        InformationCategory category = new InformationCategory();
        category.uuid = "icat-2";
        category.name = "Announcements";
        category.image = new CustomImage();
        // The category arrives as an extra, so the feed shows its small image as the row icon.
        category.image.smallURL = server.url() + "/image/icat-2.png";
        Intent intent = tapTile("Announcements").putExtra("category", category);
        Activity feed = open(intent);
        ListView listView = list(feed, 10);
        assertEquals(View.VISIBLE, listView.getChildAt(0).findViewById(R.id.imgCategory).getVisibility());
        assertEquals(category.image.smallURL, ((NetworkImageView) listView.getChildAt(0).findViewById(R.id.imgCategory)).getImageURL());
    }

    @Test
    public void oldShopVersionSendsNumericCategoryIds() throws Exception {
        Intent intent = tapTile("News").putExtra("layout_param", "{\"category\":2}");
        // The shop version is lowered on both the app's shop and the server's seed, so both sides
        // use the older form, where the category in layout_param is a number.
        app.shop.version = 5;
        server.seed.getJSONArray("shops").getJSONObject(0).put("version", 5);
        ListView listView = list(open(intent), 10);
        assertTrue(texts(listView.getChildAt(0)).contains("Demo story 2-01"));
    }

    @Test
    public void eventCategoriesFeedAndDetailHandOffs() throws Exception {
        Activity categories = open(tapTile("Events"));
        ListView categoryList = list(categories, 2);
        assertTrue(texts(categoryList.getChildAt(1)).contains("Sales"));

        // the seed's first event is on the day after the server started
        LocalDate date = LocalDate.parse(server.seed.getJSONArray("shops").getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("event_date"));
        Activity feed = open(click(categories, categoryList, 0));
        ListView listView = list(feed, 10);
        // A row shows the day, the month abbreviation in US English, the name, the time range and
        // the description.
        assertEquals(Arrays.asList(date.format(DateTimeFormatter.ofPattern("dd")), date.format(DateTimeFormatter.ofPattern("MMM", Locale.US)),
                "Demo event 1-01", "10:00 - 16:30", "Come to event 1-01."), texts(listView.getChildAt(0)));
        scrollToEnd(feed, listView, 12);

        Activity detail = open(click(feed, listView, 0));
        assertEquals(date.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.US)) + " 10:00 - 16:30",
                ((TextView) detail.findViewById(R.id.lblDuration)).getText().toString());
        assertTrue(detailHtml(detail).contains("Come to event 1-01."));

        android.widget.RelativeLayout header = (android.widget.RelativeLayout) detail.findViewById(R.id.headerLayout);
        // The calendar button is taken to be the last child of the header, and its dialog must be
        // confirmed before the intent is started.
        header.getChildAt(header.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm click's work is posted to the main looper, so it is idled before the started
        // intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Demo event 1-01", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("13.7563 100.5018", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Come to event 1-01.", calendar.getStringExtra(CalendarContract.Events.DESCRIPTION));
        long begin = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The end minus the begin time must equal the event's 10:00 to 16:30 span: 6 x 3,600,000 +
        // 30 x 60,000 = 23,400,000 ms.
        assertEquals(6 * 3600000L + 30 * 60000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);

        clickText(detail, "View map");
        // View map starts an intent whose data is a directions address ending with the event's
        // latitude and longitude.
        assertEquals("http://maps.google.com/maps?f=d&daddr=13.7563,100.5018", shadowOf(detail).getNextStartedActivity().getDataString());
        saveImageOnLongPress(detail);
    }

    /** Long-presses the detail image, confirms, and checks the saved file. */
    private void saveImageOnLongPress(Activity detail) throws Exception {
        final NetworkImageView image = (NetworkImageView) detail.findViewById(R.id.imgView);
        // Saving needs the image, so the test waits until the view has a drawable.
        waitFor(() -> image.getDrawable() != null);
        assertTrue(image.performLongClick());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog stays the latest until a new one replaces it, so the test waits for a
        // different dialog titled photo_was_saved.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && app.getString(R.string.photo_was_saved).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(app.getString(R.string.photo_was_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), app.EXTERNAL_STORAGE_FOLDER);
        // Exactly one file must be in the app's external folder after the save.
        assertEquals(1, folder.listFiles().length);
    }

    @Test
    public void ebookCategoriesFeedDetailAndDownload() throws Exception {
        Activity categories = open(tapTile("E-books"));
        ListView categoryList = list(categories, 2);
        Activity feed = open(click(categories, categoryList, 1));
        ListView listView = list(feed, 10);
        assertTrue(texts(listView.getChildAt(0)).contains("Demo book 2-01"));
        scrollToEnd(feed, listView, 12);

        // Position 11 is the twelfth row, which exists only after the second page has loaded.
        Activity detail = open(click(feed, listView, 11));
        assertEquals("Demo book 2-12", ((TextView) detail.findViewById(R.id.lblName)).getText().toString());
        clickText(detail, "Download");
        // Download starts a view intent whose data is the book's file address.
        assertEquals("http://www.example.com/books/2-12.pdf", shadowOf(detail).getNextStartedActivity().getDataString());
        saveImageOnLongPress(detail);
    }

    @Test
    public void detailScreensOpenFromRefIdAlone() throws Exception {
        launch();
        // Each detail screen is started by class name with only a ref_id, so it must load its item
        // itself.
        Activity info = open(new Intent().setClassName(app, "com.garronia.module.information_feed.InformationDetail01Activity").putExtra("ref_id", "info-2-05"));
        Activity event = open(new Intent().setClassName(app, "com.garronia.module.event.Detail01Activity").putExtra("ref_id", "event-2-03"));
        Activity ebook = open(new Intent().setClassName(app, "com.garronia.module.ebook.Detail01Activity").putExtra("ref_id", "ebook-1-04"));
        // The three loads run at once, and the test waits until all three names are filled.
        waitFor(() -> ((TextView) ebook.findViewById(R.id.lblName)).length() > 0 && ((TextView) event.findViewById(R.id.lblName)).length() > 0
                && ((TextView) info.findViewById(R.id.lblName)).length() > 0);
        assertEquals("Demo story 2-05", ((TextView) info.findViewById(R.id.lblName)).getText().toString());
        assertEquals("Demo event 2-03", ((TextView) event.findViewById(R.id.lblName)).getText().toString());
        assertEquals("Demo book 1-04", ((TextView) ebook.findViewById(R.id.lblName)).getText().toString());
    }

    /** Opens the detail screen that a tapped push of this type and item leads to. */
    private Activity pushed(int type, String itemID) throws Exception {
        Intent push = new Intent(app, SplashActivity.class).putExtra("notification_type", type).putExtra("notification_item_id", itemID);
        // The splash screen reads the push extras and starts the matching detail screen, which is
        // then opened.
        return open(shadowOf(Robolectric.buildActivity(SplashActivity.class, push).setup().get()).getNextStartedActivity());
    }

    @Test
    public void confirmingASaveBeforeTheImageHasLoadedSavesNothing() throws Exception {
        int[] types = {4, 3, 5};
        // types[i] goes with items[i].
        String[] items = {"ebook-1-04", "event-1-01", "coupon-1"};
        for (int i = 0; i < types.length; i++) {
            Activity detail = pushed(types[i], items[i]);
            waitFor(() -> ((TextView) detail.findViewById(R.id.lblName)).length() > 0);
            // the image's answer waits for the clock to move on, so it has not come in yet
            assertTrue(detail.findViewById(detail.findViewById(R.id.imgView) != null ? R.id.imgView : R.id.imgItem).performLongClick());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            File folder = new File(Environment.getExternalStorageDirectory(), app.EXTERNAL_STORAGE_FOLDER);
            // Nothing may be saved while the image is still loading: the folder either does not
            // exist or is empty.
            assertTrue(!folder.exists() || folder.listFiles().length == 0);
        }
    }

    @Test
    public void eventThatDidNotLoadOffersNoCalendar() throws Exception {
        // An event id the server does not know leaves the detail without an event.
        Activity detail = pushed(3, "event-9-99");
        settle(detail);
        android.widget.RelativeLayout header = (android.widget.RelativeLayout) detail.findViewById(R.id.headerLayout);
        header.getChildAt(header.getChildCount() - 1).performClick();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // With no event loaded, the calendar button must not show the add-to-calendar dialog.
        assertTrue(latest == null || !app.getString(R.string.event_add_to_calendar).equals(String.valueOf(shadowOf(latest).getTitle())));
    }

    @Test
    public void saveIsNotOfferedWhenTheShopForbidsIt() throws Exception {
        launch();
        app.shop.can_save_image = 0;
        Activity event = open(new Intent().setClassName(app, "com.garronia.module.event.Detail01Activity").putExtra("ref_id", "event-1-01"));
        final NetworkImageView image = (NetworkImageView) event.findViewById(R.id.imgView);
        waitFor(() -> image.getDrawable() != null);
        // With saving turned off for the shop, the long press is not handled and no save dialog
        // appears.
        assertFalse(image.performLongClick());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || !app.getString(R.string.save_photo).equals(String.valueOf(shadowOf(latest).getTitle())));
    }

    @Test
    public void newsAndPlaylistAdaptersRenderRows() {
        launch();
        News news = new News();
        news.name = "Opening day";
        news.detail = "<p>We <b>open</b> on Monday</p>";
        NewsFeed1Adapter newsAdapter = new NewsFeed1Adapter(app);
        newsAdapter.addAllItems(new ArrayList<News>(Arrays.asList(news)));
        View row = newsAdapter.getView(0, null, new ListView(app));
        assertTrue(texts(row).contains("Opening day"));
        // The news row shows the HTML detail as plain text, without its tags.
        assertTrue(texts(row).contains("We open on Monday"));

        Playlist playlist = new Playlist();
        playlist.title = "Morning songs";
        PlaylistAdapter playlistAdapter = new PlaylistAdapter(app, new ArrayList<Playlist>(Arrays.asList(playlist)));
        // A playlist row shows only its title.
        assertEquals(Arrays.asList("Morning songs"), texts(playlistAdapter.getView(0, null, new ListView(app))));
        assertNotNull(playlistAdapter.getItem(0));
    }
}
