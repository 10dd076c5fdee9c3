/*
 * Checks that ServerResponse fills its code and detail fields the same way whatever it is built
 * from: a JSON reply, a plain message string, or a Volley error with or without a network
 * response.
 */
package com.garronia.model;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.garronia.AppTestCase;
import com.garronia.app.R;

import org.json.JSONObject;
import org.junit.Test;

public class ServerResponseTest extends AppTestCase {

    @Test
    public void codeAndDetailFromEachSource() throws Exception {
        ServerResponse reply = new ServerResponse(new JSONObject("{\"status\":0,\"code\":\"shop_closed\",\"detail\":\"Closed\"}"));
        assertEquals("shop_closed", reply.code);
        assertEquals("Closed", reply.detail);

        ServerResponse message = new ServerResponse("Parse error");
        assertEquals("", message.code);
        assertEquals("Parse error", message.detail);

        // An HTTP status on the error becomes the code as text, and the detail is the app's
        // generic network error string.
        ServerResponse http = new ServerResponse(app, new VolleyError(new NetworkResponse(503, new byte[0], null, false)));
        assertEquals("503", http.code);
        assertEquals(app.getString(R.string.network_error), http.detail);

        // With no network response there is no status, so the code stays empty.
        ServerResponse offline = new ServerResponse(app, new VolleyError());
        assertEquals("", offline.code);
    }
}
