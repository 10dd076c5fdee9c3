/*
 * Covers the form tile and the barcode scanner tile. The form screen only points a WebView at the
 * test server's form address, and Robolectric's WebView loads nothing, so post() does the
 * WebView's part: it fetches the form, follows its action address and submits answers the server
 * records. The scanner tile starts a scan, and the answer it gets is turned into a website screen
 * intent that carries the scanned value as a form-encoded field, with a flag for GET or POST.
 */
package com.garronia.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.garronia.AppTestCase;
import com.garronia.app.R;
import com.garronia.module.barcode_scanner.BarcodeScanner01Activity;
import com.garronia.module.form.Form01Activity;
import com.garronia.module.website.WebsiteActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class FormAndScannerTest extends AppTestCase {

    /** What the WebView would do: POST a form-encoded body and read the page. */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Turning on output makes the connection send a request body, which makes it a POST.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream reports -1, copying only the bytes each read returned.
        for (int read; (read = in.read(buffer)) != -1; ) {
            page.write(buffer, 0, read);
        }
        return page.toString("UTF-8");
    }

    private Intent tile(String layoutCode, String param) {
        // Resolves the activity class from the layout code and passes the tile's settings as the
        // layout_param JSON, which each screen reads on create.
        return new Intent().setClassName(app, com.garronia.instance.ApplicationInstance.getClassPackage(layoutCode + "Activity"))
                .putExtra("layout_code", "").putExtra("layout_name", "Tile").putExtra("layout_param", param);
    }

    @Test
    public void formTileRendersTheFormAndTheStandInTakesItsSubmission() throws Exception {
        launch();
        Form01Activity form = open(tile("Form01", "{\"form\":\"form-contact\"}"));
        // The WebView posts form=<uuid> to the screen's address; Robolectric's WebView loads nothing,
        // so the test does the WebView's part.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The form address is held in a private field, so it is read by reflection.
        String url = ReflectionHelpers.getField(form, "website_url");
        assertEquals(server.url() + "/renderForm/demo-shop-key/demo-app-token", url);

        String page = post(url, "form=form-contact");
        assertTrue(page.contains("Your name"));
        // The returned page's form action is the address the filled-in answers go to.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(action.find());
        String thanks = post(action.group(1), "form=form-contact&name=Somchai&message=Hello");
        assertTrue(thanks.contains("Thank you"));
        // The server records each submitted answer set, so the message field can be checked on the
        // first one.
        assertEquals("Hello", server.formAnswers.getJSONObject(0).getString("message"));
        // An unknown form id gives a not-found page rather than an error.
        assertTrue(post(url, "form=nope").contains("Form not found"));
    }

    @Test
    public void formTileWithoutFormShowsNotFound() throws Exception {
        launch();
        open(tile("Form01", "{}"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A tile with no form id shows an alert titled with the not-found form error.
        assertEquals(app.getString(R.string.error_not_found_form_id), shadowOf(alert).getTitle().toString());
    }

    private BarcodeScanner01Activity scanner(String method) throws Exception {
        launch();
        installScanner();
        // The URL has no scheme, and the field name and method come from the tile settings.
        return open(tile("BarcodeScanner01", "{\"url\":\"www.example.com/lookup\",\"field_name\":\"code\",\"method\":\"" + method + "\"}"));
    }

    private Intent scanAndAnswer(BarcodeScanner01Activity activity, int resultCode, String contents) {
        activity.findViewById(R.id.btnScanner).performClick();
        answerScan(activity, resultCode, contents);
        // Returns the activity the scan's answer started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void scanOpensTheWebsiteWithTheScannedField() throws Exception {
        Intent website = scanAndAnswer(scanner("GET"), Activity.RESULT_OK, "A1");
        assertEquals(WebsiteActivity.class.getName(), website.getComponent().getClassName());
        assertEquals("code=A1", website.getStringExtra("param"));
        assertFalse(website.getBooleanExtra("is_post", true));
        WebsiteActivity page = Robolectric.buildActivity(WebsiteActivity.class, website).setup().get();
        // The website screen adds a scheme to the configured address and appends the param after a
        // question mark for a GET.
        assertEquals("http://www.example.com/lookup?code=A1", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // a code with the query's own characters reaches the site as one value
        website = scanAndAnswer(scanner("GET"), Activity.RESULT_OK, "A1&size=L 2");
        // The ampersand, equals sign and space in the scanned value are percent-encoded, so the
        // site sees one value for code.
        assertEquals("code=A1%26size%3DL%202", website.getStringExtra("param"));
    }

    @Test
    public void scanByPostAndCancelledScan() throws Exception {
        // The method Post, in mixed case, still yields a POST.
        assertTrue(scanAndAnswer(scanner("Post"), Activity.RESULT_OK, "B2").getBooleanExtra("is_post", false));
        // A cancelled scan starts no website screen.
        assertNull(scanAndAnswer(scanner("GET"), Activity.RESULT_CANCELED, null));
    }
}
