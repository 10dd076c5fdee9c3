/*
 * Sends a form POST through the app's shared Volley queue and turns the reply into one listener
 * call. A status of 0 becomes a ServerResponse error, and any other status hands on the "data"
 * value. The progress dialog is shown before sending and hidden before the listener runs, on both
 * the success and the network-error path. Caching is off, so every call reaches the server.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request pattern of the models, for User and Coupon: a POST of params to url, the progress
 * shown on either base screen, and the status envelope handed on as data or a ServerResponse.
 */
class ApiRequest {

    /**
     * Declared to throw so listeners can parse data without their own try block.
     */
    interface OnReplyListener {
        /** data is the reply's "data" (may be null) when error is null. */
        void onReply(Object data, ServerResponse error) throws JSONException;
    }

    static void post(final Context context, String url, final Map<String, String> params, final OnReplyListener listener) {
        // Shown before queueing, so the dialog is up while the request waits.
        showProgress(context, true);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Hidden before parsing, so the listener runs with the dialog closed.
                showProgress(context, false);
                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    // optInt gives 0 when "status" is missing or not a number, so such a reply
                    // also counts as an error. For example, {"status":0,"code":"x","detail":"y"}
                    // becomes a ServerResponse with code "x".
                    if (responseObject.optInt("status") == 0) {
                        listener.onReply(null, new ServerResponse(responseObject));
                    } else {
                        // The data may be an object, an array or absent (null); each model casts
                        // it as it expects.
                        listener.onReply(responseObject.opt("data"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        listener.onReply(null, new ServerResponse(context.getString(R.string.json_parse_error)));
                    } catch (JSONException ignored) {
                        // a listener given a ServerResponse parses nothing
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(context, false);
                try {
                    // Network failures, timeouts and non-2xx replies arrive here.
                    listener.onReply(null, new ServerResponse(context, error));
                } catch (JSONException ignored) {
                    // a listener given a ServerResponse parses nothing
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley sends these as a form-encoded POST body.
                return params;
            }
        };
        // Disable cache
        sr.setShouldCache(false);
        // Volley delivers both listeners on the main thread, so they may touch views.
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    private static void showProgress(Context context, boolean isShow) {
        // Only the two base activity types get a dialog; any other context sends the request
        // silently.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(isShow);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(isShow);
        }
    }
}
