/*
 * Holds one live stream record, builds it from the server's JSON and passes it between Android
 * components as a Parcelable. The static get method sends a GET to the getLiveStream endpoint,
 * shows the calling activity's progress indicator around the request, and hands the listener
 * either a parsed LiveStream or a ServerResponse error. Parsing goes through convertToObject,
 * which convertToArray also uses. The Parcel constructor and writeToParcel must keep the same
 * field order.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStream implements Parcelable {

    /**
     * Callback for get. Exactly one argument carries the outcome, except when the server reports
     * success without a data object; then both arguments are null.
     */
    public interface OnResponseListener {
        void onGetListener(LiveStream livestream, ServerResponse error);
    }

    public int id;
    /**
     * Not read from JSON in convertToObject, so a parsed object keeps 0 here; the value only
     * travels through the parcel.
     */
    public int shop;

    public String title;
    public String detail;

    public String uuid;
    public String link;
    /**
     * Null rather than an empty string when the server omits the field or sends JSON null.
     */
    public String rtsp;

    public CustomImage cover;
    public CustomImage schedule;

    /**
     * Returns null for null input. Otherwise a missing number becomes 0 and a missing string
     * becomes an empty string through the opt accessors. The exceptions are rtsp, cover and
     * schedule, which stay null.
     */
    public static LiveStream convertToObject(JSONObject data) {
        LiveStream livestream;
        if (data == null) {
            livestream = null;
        } else {
            livestream = new LiveStream();

            livestream.id = data.optInt("id");
            livestream.uuid = data.optString("uuid");

            livestream.title = data.optString("title");
            livestream.detail = data.optString("detail");
            livestream.link = data.optString("link");
            // isNull is true both for an absent key and for JSON null, so rtsp is assigned only
            // when a real value is present.
            if(!data.isNull("rtsp")) {
                livestream.rtsp = data.optString("rtsp");
            }

            // optJSONObject yields null when the key is missing or holds something other than an
            // object, and cover then stays null.
            JSONObject cover = data.optJSONObject("cover");
            if (cover != null) {
                livestream.cover = CustomImage.convertToObject(cover);
            }

            JSONObject schedule = data.optJSONObject("schedule");
            // Converted only when the key is present and not JSON null; otherwise schedule stays
            // null.
            if (!data.isNull("schedule")) {
                livestream.schedule = CustomImage.convertToObject(schedule);
            }

        }

        return livestream;
    }

    /**
     * Expects a non-null array, because length() is called without a check. An entry that is not a
     * JSON object comes back null from optJSONObject, makes convertToObject return null and is
     * dropped. For example, [obj, 5, obj] yields two items.
     */
    public static List<LiveStream> convertToArray(JSONArray datas) {
        List<LiveStream> livestreams = new ArrayList<>();
        for (int i = 0; i < datas.length(); i++) {
            LiveStream livestream = convertToObject(datas.optJSONObject(i));
            if (livestream != null) livestreams.add(livestream);
        }
        return livestreams;
    }

    public LiveStream() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with shop last in both. A
     * change to one side must be mirrored on the other, or every later field is read from the
     * wrong slot.
     */
    public LiveStream(Parcel source) {
        id = source.readInt();
        uuid = source.readString();

        title = source.readString();
        detail = source.readString();
        link = source.readString();
        rtsp = source.readString();

        // CustomImage's class loader is needed to recreate the nested Parcelable; a null cover or
        // schedule reads back as null.
        cover = source.readParcelable(CustomImage.class.getClassLoader());
        schedule = source.readParcelable(CustomImage.class.getClassLoader());

        shop = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);

        dest.writeString(title);
        dest.writeString(detail);
        dest.writeString(link);
        dest.writeString(rtsp);

        dest.writeParcelable(cover, flags);
        dest.writeParcelable(schedule, flags);

        dest.writeInt(shop);
    }

    /**
     * Android uses this to rebuild LiveStream instances and arrays from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<LiveStream> CREATOR = new Parcelable.Creator<LiveStream>() {
        @Override
        public LiveStream createFromParcel(Parcel source) {
            return new LiveStream(source);
        }

        @Override
        public LiveStream[] newArray(int size) {
            return new LiveStream[size];
        }
    };

    /**
     * Queues an asynchronous request and returns at once; the result arrives later through
     * listener, which may be null to ignore it. The application context must be a MyApplication,
     * or the cast throws ClassCastException.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // Key and token are path segments, so host H, key K and token T give H/getLiveStream/K/T.
        String url = String.format("%s/getLiveStream/%s/%s", myApplication.API_HOSTNAME,
                myApplication.API_KEY, myApplication.API_TOKEN);

        // Only the two shared activity base types can show progress. Any other context skips the
        // indicator, and both callbacks below hide it with the same checks.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Progress is hidden before parsing, so the indicator goes away on success, on a
                // server error and on a parse failure alike.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);

                    // A missing status reads as 0 through optInt, so a body without status is
                    // reported as an error. Any other value, such as 1, is treated as success.
                    if (responseObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) listener.onGetListener(null, serverResponse);
                    } else {
                        LiveStream livestream = null;
                        // getJSONObject throws if data holds something other than an object, which
                        // lands in the catch below as a parse error. An absent or null data gives
                        // the listener two nulls.
                        if(!responseObject.isNull("data")) {
                            livestream = LiveStream.convertToObject(responseObject.getJSONObject("data"));
                        }
                        if (listener != null) listener.onGetListener(livestream, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body, including plain non-JSON text, reaches the listener as a
                    // ServerResponse built from the localized parse-error string.
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) listener.onGetListener(null, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                // Transport and HTTP failures reach the listener as a ServerResponse built from
                // the Volley error.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onGetListener(null, serverResponse);
            }
        });
        // With Volley's cache turned off, every call fetches a fresh response instead of reusing a
        // stored one.
        sr.setShouldCache(false);
        // The request runs on the application's shared queue, so the callbacks above fire after
        // get has returned.
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
