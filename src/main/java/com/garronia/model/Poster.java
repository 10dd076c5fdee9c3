/*
 * Turns server JSON into Poster objects and fetches a single poster over HTTP. convertToObject
 * maps one JSON object, and convertToArray applies it to each array element. getByID posts the
 * poster id with Volley and shows a progress indicator on the calling activity while the request
 * runs. It then parses the reply with convertToObject and hands the listener either the poster or
 * a ServerResponse describing the failure.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Poster {
    public int id;
    public String uuid;
    public String name;
    public CustomImage image;

    /**
     * Returns null only for null input. Missing keys fall back to the optInt and optString
     * defaults, so an object without "id" yields id 0. The image field stays null when "image" is
     * absent or JSON null.
     */
    public static Poster convertToObject(JSONObject data) {
        if (data==null) return null;

        Poster poster = new Poster();
        poster.id = data.optInt("id");
        poster.uuid = data.optString("uuid");
        poster.name = data.optString("name","");

        if (!data.isNull("image"))
            poster.image = CustomImage.convertToObject(data.optJSONObject("image"));

        return poster;
    }

    /**
     * Elements that are not JSON objects make convertToObject return null and are dropped instead
     * of failing, so [{...}, 7, {...}] gives two posters. Null input gives an empty list rather
     * than null.
     */
    public static List<Poster> convertToArray(JSONArray datas) {
        if (datas==null) return new ArrayList<>();
        List<Poster> posters = new ArrayList<>();
        for(int i=0, max=datas.length(); i<max; i++) {
            Poster poster = Poster.convertToObject(datas.optJSONObject(i));
            if (poster!=null) posters.add(poster);
        }
        return posters;
    }

    public static void getByID(final Context context, String posterID, final OnResponseGetInfoListener listener) {
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // The key and token travel in the URL path, while the poster id goes in the POST form body
        // built by getParams below.
        final String API_URL = String.format("%s/posterByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        // Only the two activity base classes get a progress indicator. Any other context, such as
        // the application context, sends the request without one.
        if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(true);
        else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Progress is hidden before the listener runs, here and in the error callback, so
                // a listener that shows its own UI does not find the indicator still up.
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);
                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    int status = responseObject.optInt("status");
                    // A missing or non-numeric status reads as 0 and takes the error branch; any
                    // other value, such as 1 or -1, counts as success. Even on success the poster
                    // can be null when "data" is absent or not an object.
                    if (status!=0) {
                        Poster poster = Poster.convertToObject(responseObject.optJSONObject("data"));
                        if (listener!=null) listener.onGetListener(poster, null);
                    } else {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener!=null) listener.onGetListener(null, serverResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener!=null) listener.onGetListener(null, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener!=null) listener.onGetListener(null, serverResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("poster",posterID);
                return params;
            }
        };
        // Caching is turned off, so every call goes to the server instead of reusing an earlier
        // reply.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Called once per request, with either a poster and null, or null and a ServerResponse for a
     * server, parse or network failure.
     */
    public interface OnResponseGetInfoListener {
        void onGetListener(Poster poster, ServerResponse serverResponse);
    }
}
