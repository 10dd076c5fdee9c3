/*
 * Models a category of member public content, which can be sent over a Parcel, and loads the full
 * list of categories from the server. get sends a GET to the memberPublicContentCategory endpoint,
 * toggles the calling activity's progress indicator, and parses the data array through
 * convertToArray and convertToObject. The listener receives either the list or a ServerResponse
 * error. The Parcel constructor and writeToParcel must list fields in the same order.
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

public class MemberPublicContentCategory implements Parcelable {

    /**
     * Receives either the category list or an error. On success the list is never null, even when
     * data is missing.
     */
    public interface OnResponseListener {
        void onGetListener(List<MemberPublicContentCategory> categories, ServerResponse error);
    }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public CustomImage image;
    /**
     * Read from the item key as a plain int and 0 when missing.
     */
    public int item;
    public int shop;
    public int fit_image;

    public MemberPublicContentCategory() { }

    /**
     * Null input gives null. Otherwise missing numbers become 0 and missing strings become empty
     * strings, and image stays null unless the key holds an object.
     */
    public static MemberPublicContentCategory convertToObject(JSONObject data) {
        MemberPublicContentCategory category;
        if (data == null) {
            category = null;
        } else {
            category = new MemberPublicContentCategory();
            category.id = data.optInt("id");
            category.uuid = data.optString("uuid");
            category.name = data.optString("name");
            category.detail = data.optString("detail");

            // optJSONObject returns null for a missing or non-object value, so image is left null
            // then.
            JSONObject image = data.optJSONObject("image");
            if(image != null) {
                category.image = CustomImage.convertToObject(image);
            }

            category.item = data.optInt("item");
            category.shop = data.optInt("shop");
            // Defaults to 0 when the server omits the key.
            category.fit_image = data.optInt("fit_image", 0);
        }

        return category;
    }

    /**
     * A null array gives an empty list, and entries that are not objects are dropped, so [obj,
     * null, obj] yields two categories.
     */
    public static List<MemberPublicContentCategory> convertToArray(JSONArray datas) {
        List<MemberPublicContentCategory> categories = new ArrayList<>();
        if(datas != null) {
            final int max = datas.length();
            for (int i = 0; i < max; i++) {
                MemberPublicContentCategory category = convertToObject(datas.optJSONObject(i));
                if (category != null) categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Reads fields in writeToParcel's order, ending with item, shop and fit_image; a change on one
     * side must be mirrored on the other.
     */
    public MemberPublicContentCategory(Parcel source) {
        id = source.readInt();
        uuid = source.readString();
        name = source.readString();
        detail = source.readString();

        // CustomImage's class loader rebuilds the nested image; a null image reads back as null.
        image = source.readParcelable(CustomImage.class.getClassLoader());
        item = source.readInt();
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

        dest.writeParcelable(image, flags);
        dest.writeInt(item);
        dest.writeInt(shop);
        dest.writeInt(fit_image);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Parcelable.Creator<MemberPublicContentCategory> CREATOR = new Parcelable.Creator<MemberPublicContentCategory>() {
        @Override
        public MemberPublicContentCategory createFromParcel(Parcel source) {
            return new MemberPublicContentCategory(source);
        }

        @Override
        public MemberPublicContentCategory[] newArray(int size) {
            return new MemberPublicContentCategory[size];
        }
    };

    /**
     * Queues the request and returns at once; the outcome comes through listener, which may be
     * null. The application context must be a MyApplication, or the cast throws.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // Host H, key K and token T give H/memberPublicContentCategory/K/T.
        String url = String.format("%s/memberPublicContentCategory/%s/%s", myApplication.API_HOSTNAME,
                myApplication.API_KEY, myApplication.API_TOKEN);

        // Only the two shared activity base types can show progress, and both callbacks below hide
        // it with the same checks.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Hidden before parsing, so the indicator clears whether parsing succeeds or
                // throws.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);

                    // A missing status reads as 0, so it is reported as an error; any non-zero
                    // value is success.
                    if (responseObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) listener.onGetListener(null, serverResponse);
                    } else {
                        // A missing or non-array data value still yields an empty list.
                        List<MemberPublicContentCategory> aCategories = MemberPublicContentCategory.convertToArray(responseObject.optJSONArray("data"));
                        if (listener != null) listener.onGetListener(aCategories, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Text that is not valid JSON is reported through the localized parse-error
                    // string.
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

                // Network or HTTP failures reach the listener wrapped in a ServerResponse built
                // from the Volley error.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onGetListener(null, serverResponse);
            }
        });
        // Volley's cache is turned off, so each call fetches the categories afresh.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

}
