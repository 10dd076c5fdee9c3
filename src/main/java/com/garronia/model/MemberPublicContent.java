/*
 * Models one item of member public content: scalar fields, an optional image and a gallery list
 * whose first entry is the image when one is present. get posts a page number and a category to
 * the memberPublicContent endpoint, toggles the calling activity's progress indicator and passes
 * the listener either the parsed list or a ServerResponse error. Parsing flows from get through
 * convertToArray to convertToObject, and the gallery list is assembled only there. The Parcel
 * constructor and writeToParcel share one fixed field order.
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

public class MemberPublicContent implements Parcelable {

    /**
     * Receives either the list or an error. On success the list is never null, because
     * convertToArray falls back to an empty list.
     */
    public interface OnResponseListener {
        void onGetListener(List<MemberPublicContent> content, ServerResponse error);
    }

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public CustomImage image;
    public int category;
    public int fit_image;

    /**
     * After convertToObject, the image, when present, is also the first entry here, ahead of the
     * server's gallery items.
     */
    public List<GalleryImage> galleries;
    
    /**
     * Null input gives null. Numbers fall back to 0 and strings to an empty string, and image
     * stays null unless the key holds an object.
     */
    public static MemberPublicContent convertToObject(JSONObject data) {
        MemberPublicContent content = null;
        if (data == null) {
            content = null;
        } else {
            content = new MemberPublicContent();
            content.id = data.optInt("id");
            content.uuid = data.optString("uuid");
            content.name = data.optString("name");
            content.detail = data.optString("detail");

            // optJSONObject returns null for a missing key or a non-object value, which leaves
            // image null.
            JSONObject image = data.optJSONObject("image");
            if(image != null) {
                content.image = CustomImage.convertToObject(image);
            }

            content.category = data.optInt("category");
            // Defaults to 0 when the server omits the key.
            content.fit_image = data.optInt("fit_image", 0);

            // A gallery key that is absent or JSON null yields a fresh empty list, so the image
            // can still be prepended below.
            if(!data.isNull("gallery")) {
                content.galleries = GalleryImage.convertToArray(data.optJSONArray("gallery"));
            } else {
                content.galleries = new ArrayList<>();
            }

            // The image is wrapped in a GalleryImage with only its image set and inserted at index
            // 0. A record with an image and two gallery items therefore ends with three entries,
            // the image first.
            if(content.image != null) {
                GalleryImage coverImage = new GalleryImage();
                coverImage.image = content.image;
                content.galleries.add(0, coverImage);
            }
        }

        return content;
    }

    /**
     * A null array, as optJSONArray returns for a missing data key, gives an empty list.
     * Non-object entries make convertToObject return null and are skipped.
     */
    public static List<MemberPublicContent> convertToArray(JSONArray datas) {
        List<MemberPublicContent> contents = new ArrayList<>();
        if(datas != null) {
            final int max = datas.length();
            for (int i = 0; i < max; i++) {
                MemberPublicContent content = convertToObject(datas.optJSONObject(i));
                if (content != null) contents.add(content);
            }
        }
        return contents;
    }

    public MemberPublicContent() {}

    /**
     * Reads in writeToParcel's order. galleries comes back exactly as written, already holding the
     * image entry, so nothing is prepended again here.
     */
    public MemberPublicContent(Parcel source) {
        id = source.readInt();
        uuid = source.readString();
        name = source.readString();
        detail = source.readString();

        image = source.readParcelable(CustomImage.class.getClassLoader());
        category = source.readInt();
        fit_image = source.readInt();

        // readTypedList fills an existing list, so one is created first; GalleryImage.CREATOR
        // rebuilds each element.
        galleries = new ArrayList<>();
        source.readTypedList(galleries, GalleryImage.CREATOR);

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
        dest.writeInt(category);
        dest.writeInt(fit_image);

        // Written as a typed list so that readTypedList with GalleryImage.CREATOR can restore it
        // on the other side.
        dest.writeTypedList(galleries);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<MemberPublicContent> CREATOR = new Creator<MemberPublicContent>() {
        @Override
        public MemberPublicContent createFromParcel(Parcel in) {
            return new MemberPublicContent(in);
        }

        @Override
        public MemberPublicContent[] newArray(int size) {
            return new MemberPublicContent[size];
        }
    };

    /**
     * Sends page and category as form fields rather than in the URL. Returns at once and reports
     * through listener, which may be null; the application context must be a MyApplication.
     */
    public static void get(final Context context, final String category, final int page, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/memberPublicContent/%s/%s", myApplication.API_HOSTNAME,
                myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        // POST is what makes Volley send the body built from getParams below.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Progress is hidden before parsing, so it clears on every outcome of a received
                // response.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);

                    // A missing status reads as 0, so a body without status counts as an error.
                    if (responseObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) listener.onGetListener(null, serverResponse);
                    } else {
                        // An absent or non-array data value still yields an empty list for the
                        // listener.
                        List<MemberPublicContent> aContent = MemberPublicContent.convertToArray(responseObject.optJSONArray("data"));
                        if (listener != null) listener.onGetListener(aContent, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body reaches the listener as a ServerResponse built from the
                    // localized parse-error string.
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
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));
                params.put("category", category);
                return params;
            }
        };
        // The cache is turned off so each page request goes to the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

}
