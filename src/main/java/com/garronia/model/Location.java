/*
 * Models a location record, which can be sent over a Parcel, and loads the full list of locations
 * from the server's location endpoint. get sends a GET, toggles the calling activity's progress
 * indicator and parses the data array through convertToArray, which turns each entry into an
 * object with convertToObject. The listener receives either the list or a ServerResponse error.
 * The Parcel constructor and writeToParcel share one fixed field order.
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

public class Location implements Parcelable {

    /**
     * Receives either the parsed list or an error. On success the list is never null, because
     * convertToArray returns an empty list when data is missing.
     */
    public interface OnResponseListener {
        void onGetListener(List<Location> location, ServerResponse error);
    }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public String telephone;
    public CustomImage image;
    /**
     * Coordinates are kept as the server's strings and are not parsed to numbers; a missing value
     * gives an empty string.
     */
    public String latitude;
    public String longitude;
    public String address;
    public int shop;
    /**
     * Defaults to 0 when the server omits the key.
     */
    public int fit_image;

    /**
     * Null input gives null. Otherwise a missing number becomes 0 and a missing string becomes an
     * empty string, while image stays null unless the key holds a value.
     */
    public static Location convertToObject(JSONObject data) {
        Location location;
        if (data == null) {
            location = null;
        } else {
            location = new Location();

            location.id = data.optInt("id");
            location.uuid = data.optString("uuid");
            location.name = data.optString("name");
            location.detail = data.optString("detail");
            location.telephone = data.optString("telephone");
            // isNull covers both an absent key and JSON null, so image stays null in either case.
            if (!data.isNull("image")) {
                location.image = CustomImage.convertToObject(data.optJSONObject("image"));
            }
            location.latitude = data.optString("latitude");
            location.longitude = data.optString("longitude");
            location.address = data.optString("address");
            location.shop = data.optInt("shop");
            location.fit_image = data.optInt("fit_image", 0);
        }

        return location;
    }

    /**
     * A null array, which optJSONArray returns for a missing or non-array data key, yields an
     * empty list. Entries that are not objects are skipped, so [obj, "x"] gives one location.
     */
    public static List<Location> convertToArray(JSONArray datas) {
        List<Location> locations = new ArrayList<>();
        if(datas != null) {
            final int max = datas.length();
            for (int i = 0; i < max; i++) {
                Location location = convertToObject(datas.optJSONObject(i));
                if (location != null) locations.add(location);
            }
        }
        return locations;
    }

    public Location() { }

    /**
     * Field order must mirror writeToParcel exactly, ending with shop and then fit_image.
     * Reordering either side misreads every field that follows.
     */
    public Location(Parcel source) {
        id = source.readInt();
        uuid = source.readString();

        name = source.readString();
        detail = source.readString();
        telephone = source.readString();

        // Needs CustomImage's class loader to rebuild the nested image; a null image reads back as
        // null.
        image = source.readParcelable(CustomImage.class.getClassLoader());

        latitude = source.readString();
        longitude = source.readString();
        address = source.readString();

        shop = source.readInt();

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
        dest.writeString(telephone);

        dest.writeParcelable(image, flags);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(address);

        dest.writeInt(shop);

        dest.writeInt(fit_image);
    }

    /**
     * Android uses this to rebuild Location instances and arrays from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Queues an asynchronous request and returns at once; the outcome arrives through listener,
     * which may be null. The application context must be a MyApplication, or the cast throws.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // Host H, key K and token T give H/location/K/T.
        String url = String.format("%s/location/%s/%s", myApplication.API_HOSTNAME,
                myApplication.API_KEY, myApplication.API_TOKEN);

        // Only the two shared activity base types show progress; any other context skips the
        // indicator, and both callbacks below hide it with the same checks.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Hidden before parsing, so the indicator clears on success, on a server error and
                // on a parse failure alike.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);

                    // A missing status reads as 0, so a body without status counts as an error.
                    // Any non-zero value counts as success.
                    if (responseObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) listener.onGetListener(null, serverResponse);
                    } else {
                        // Even when data is missing, the listener gets an empty list rather than
                        // null on this path.
                        List<Location> aLocation = Location.convertToArray(responseObject.optJSONArray("data"));
                        if (listener != null) listener.onGetListener(aLocation, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Text that is not valid JSON reaches the listener as a ServerResponse built
                    // from the localized parse-error string.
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

                // Network or HTTP failures reach the listener as a ServerResponse built from the
                // Volley error.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onGetListener(null, serverResponse);
            }
        });
        // The response is never taken from Volley's cache, so each call reloads the list from the
        // server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
