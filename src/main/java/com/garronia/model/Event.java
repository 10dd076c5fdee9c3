/*
 * Represents a dated event with a time range, map coordinates and an optional image; events are
 * parsed from server JSON and passed between Android components as a Parcelable. getUpcoming
 * fetches a page of events for a category and getByID fetches one event. Both build the URL from
 * MyApplication's host, key and token, show the caller's progress indicator, queue an uncached
 * Volley POST whose form body comes from getParams, and clear the indicator in whichever callback
 * fires before calling the listener. A reply status of 0 routes to the error argument; any other
 * status routes to parsed data.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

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

public class Event implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    /**
     * Date, times and coordinates are kept as the raw strings the server sends; nothing here
     * parses or validates them, and absent keys become empty strings.
     */
    public String eventDate;
    public String startTime;
    public String endTime;
    public String latitude;
    public String longitude;
    public CustomImage image;
    public int fit_image;

    /**
     * JSON keys are snake case (event_date, start_time, end_time) while fields are camel case; a
     * renamed key silently leaves its field empty because optString never throws.
     */
    public static Event convertToObject(JSONObject jsonObject) {
        Event aEvent = null;
        if (jsonObject != null) {
            aEvent = new Event();
            aEvent.id = jsonObject.optInt("id");
            aEvent.uuid = jsonObject.optString("uuid");
            aEvent.name = jsonObject.optString("name");
            aEvent.detail = jsonObject.optString("detail");
            aEvent.eventDate = jsonObject.optString("event_date");
            aEvent.startTime = jsonObject.optString("start_time");
            aEvent.endTime = jsonObject.optString("end_time");
            aEvent.latitude = jsonObject.optString("latitude");
            aEvent.longitude = jsonObject.optString("longitude");

            JSONObject jImage = jsonObject.optJSONObject("image");
            // image stays null when the key is absent or not an object, and the parcel methods
            // carry that null through.
            if (jImage != null) aEvent.image = CustomImage.convertToObject(jImage);

            // The explicit 0 equals optInt's own default, so a missing fit_image reads the same as
            // one sent as 0.
            aEvent.fit_image = jsonObject.optInt("fit_image", 0);
        }
        return aEvent;
    }

    /**
     * Never returns null: a null array gives an empty list, and non-object entries are skipped, so
     * [{...}, "x"] yields one Event.
     */
    public static List<Event> convertToArray(JSONArray jsonArray) {
        List<Event> aEvent = new ArrayList<Event>();
        if (jsonArray != null) {
            for (int i = 0, m = jsonArray.length(); i < m; i++) {
                Event mEvent = Event.convertToObject(jsonArray.optJSONObject(i));
                if (mEvent != null) aEvent.add(mEvent);
            }
        }
        return aEvent;
    }

    public Event() {
    }

    /**
     * Reads in the order writeToParcel writes (int, eight strings, the image, then an int); any
     * change must be made on both sides at the same position.
     */
    public Event(Parcel source) {
        id = source.readInt();
        uuid= source.readString();
        name = source.readString();
        detail = source.readString();
        eventDate = source.readString();
        startTime = source.readString();
        endTime = source.readString();
        latitude = source.readString();
        longitude = source.readString();
        // The CustomImage class loader is needed to recreate the nested parcelable; a null image
        // written earlier reads back as null.
        image = source.readParcelable(CustomImage.class.getClassLoader());
        fit_image = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeString(eventDate);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeParcelable(image, flags);
        dest.writeInt(fit_image);
    }

    /**
     * Android looks up this static field by name to rebuild Events and Event arrays from a Parcel.
     */
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Fetches one page of events for a category. The listener receives a non-null, possibly empty
     * list with a null error on success, or a null list with a ServerResponse on a server-reported
     * failure, an unparsable body or a network error.
     */
    public static void getUpcoming(final Context context, String category, int page, final OnResponseListener listener) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        // For host H, key K and token T this gives H/event/K/T; page and category are sent in the
        // POST body.
        String sURL = String.format("%s/event/%s/%s", app.API_HOSTNAME, app.API_KEY, app.API_TOKEN);

        // Only the two base activity types have a progress indicator; for any other Context none
        // is shown.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, sURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jResponse = new JSONObject(strResponse);
                    // A missing status also reads as 0 through optInt, so it is handled as a
                    // server-reported failure.
                    if (jResponse.optInt("status") == 0) {
                        ServerResponse aResponse = new ServerResponse(jResponse);
                        if (listener != null) {
                            listener.onGetListener(null, aResponse);
                        }
                    } else {
                        // A missing or non-array data field gives an empty list, not null.
                        List<Event> aEvent = Event.convertToArray(jResponse.optJSONArray("data"));
                        if (listener != null) {
                            listener.onGetListener(aEvent, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparsable bodies are reported through the same error argument, with a
                    // localized message.
                    ServerResponse aErrorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, aErrorResponse);
                    }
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

                // Timeouts, connection failures and non-success HTTP replies all arrive here,
                // wrapped in a ServerResponse.
                ServerResponse aErrorResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, aErrorResponse);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));
                params.put("category", category);
                return params;
            }
        };

        // Caching is off, so each page request goes to the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts one event identifier and reports a single Event. On success the Event is null if data
     * is missing or not an object, so listeners should check both arguments.
     */
    public static void getByID(final Context context, String eventID, final OnResponseGetInfoListener listener) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        String sURL = String.format("%s/eventByID/%s/%s", app.API_HOSTNAME, app.API_KEY, app.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, sURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jResponse = new JSONObject(strResponse);
                    if (jResponse.optInt("status") == 0) {
                        ServerResponse aResponse = new ServerResponse(jResponse);
                        if (listener != null) {
                            listener.onGetListener(null, aResponse);
                        }
                    } else {
                        Event aEvent = Event.convertToObject(jResponse.optJSONObject("data"));
                        if (listener != null) {
                            listener.onGetListener(aEvent, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse aErrorResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, aErrorResponse);
                    }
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

                ServerResponse aErrorResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, aErrorResponse);
                }
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The identifier is sent under the form key "event", with key and token only in
                // the path.
                params.put("event", eventID);
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * On success the list is non-null and the error null; on every failure path the reverse holds.
     */
    public interface OnResponseListener {
        public void onGetListener(List<Event> aEvent, ServerResponse aErrorResponse);
    }

    /**
     * On failure the Event is null and the ServerResponse set; on success the ServerResponse is
     * null but the Event may still be null.
     */
    public interface OnResponseGetInfoListener {
        public void onGetListener(Event aEvent, ServerResponse aErrorResponse);
    }
}
