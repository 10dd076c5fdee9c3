/*
 * Calls the models' static fetch methods directly, with the application as context. Each
 * callback's result or ServerResponse is collected in an AtomicReference, because lambdas can only
 * capture effectively final locals. The first test checks values from the StubServer's seed data
 * and checks that a LiveStream survives a Parcel round trip. The second covers three error paths:
 * an error answer, a closed shop, and a server that no longer answers.
 */
package com.garronia.model;

import static org.junit.Assert.assertEquals;

import com.garronia.AppTestCase;
import com.garronia.stub.StubServer;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The model calls that no screen of the first commit uses, against the stand-in server. */
public class ModelCallsTest extends AppTestCase {

    @Test
    public void contactLocationLiveStreamPosterAndScanAnswerTheSeedData() throws Exception {
        // The app is launched first, so the calls run after SplashActivity's start-up.
        launch();
        final AtomicReference<List<ContactUs>> contacts = new AtomicReference<>();
        ContactUs.get(app, (result, error) -> contacts.set(result));
        final AtomicReference<List<Location>> locations = new AtomicReference<>();
        Location.get(app, (result, error) -> locations.set(result));
        final AtomicReference<LiveStream> live = new AtomicReference<>();
        LiveStream.get(app, (result, error) -> live.set(result));
        final AtomicReference<Poster> poster = new AtomicReference<>();
        Poster.getByID(app, "poster-1", (result, error) -> poster.set(result));
        final AtomicReference<Product> scanned = new AtomicReference<>();
        Product.scan(app, "P0102", (result, error) -> scanned.set(result));
        // Waits for all five at once. A callback that returns only an error leaves its reference
        // null, the wait runs out after ten seconds, and the asserts then fail.
        waitFor(() -> contacts.get() != null && locations.get() != null && live.get() != null && poster.get() != null && scanned.get() != null);

        assertEquals("021234567", contacts.get().get(0).value);
        assertEquals("13.7563", locations.get().get(0).latitude);
        // Image addresses point at this server, for example server.url() + "/image/loc-1.png".
        assertEquals(server.url() + "/image/loc-1.png", locations.get().get(0).image.mediumURL);
        assertEquals("Demo live", live.get().title);
        // Writes the object into a Parcel and reads it back. rtsp must survive, so writeToParcel
        // and the reading side must keep the same field order.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        parcel.writeParcelable(live.get(), 0);
        parcel.setDataPosition(0);
        LiveStream passed = parcel.readParcelable(LiveStream.class.getClassLoader());
        assertEquals("rtsp://www.example.com/live", passed.rtsp);
        assertEquals("Summer sale", poster.get().name);
        assertEquals("prod-01-02", scanned.get().uuid);
    }

    @Test
    public void serverErrorsComeBackAsServerResponse() throws Exception {
        launch();
        final AtomicReference<ServerResponse> unknown = new AtomicReference<>();
        Product.scan(app, "NO-SUCH-CODE", (result, error) -> unknown.set(error));
        waitFor(() -> unknown.get() != null);
        assertEquals("not_found", unknown.get().code);

        // Both constants are compared, so the app's shop-closed code and the server's must stay
        // equal.
        server.shopClosed = true;
        final AtomicReference<ServerResponse> closed = new AtomicReference<>();
        ContactUs.get(app, (result, error) -> closed.set(error));
        waitFor(() -> closed.get() != null);
        assertEquals(StubServer.SHOP_CLOSE_CODE, closed.get().code);
        assertEquals(app.SHOP_CLOSE_CODE, closed.get().code);

        // With the server stopped the request cannot connect, and the model must report the app's
        // network_error text as detail.
        server.stop();
        final AtomicReference<ServerResponse> offline = new AtomicReference<>();
        InformationCategory.getByIDs(app, new String[]{"icat-1"}, (result, error) -> offline.set(error));
        waitFor(() -> offline.get() != null);
        assertEquals(app.getString(com.garronia.app.R.string.network_error), offline.get().detail);
    }
}
