/*
 * Holds one e-book record, builds it from the server's JSON, and carries it between Android
 * components as a Parcelable. It also fetches e-book lists or single records over HTTP through the
 * application's Volley queue. Both fetch methods follow the same path: build the URL from
 * MyApplication's host, key and token, turn on the calling activity's progress indicator, and
 * queue an uncached POST whose form body comes from getParams. In either callback they then turn
 * the indicator off before handing the listener either parsed data or a ServerResponse describing
 * the failure. The Parcel constructor must read fields in the same order writeToParcel writes
 * them.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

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

public class EBook implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    public String detail;
    public String link;
    public CustomImage image;
    /**
     * category and fit_image are plain ints taken from the JSON; a missing or non-numeric value
     * becomes 0.
     */
    public int category;
    public int fit_image;

    /**
     * Returns null only for a null input; otherwise every field is filled, with optString giving
     * an empty string and optInt giving 0 for absent keys, so a partial object never throws.
     */
    public static EBook convertToObject(JSONObject jsonObject) {
        EBook aEBook = null;
        if (jsonObject != null) {
            aEBook = new EBook();
            aEBook.id = jsonObject.optInt("id");
            aEBook.uuid = jsonObject.optString("uuid");
            aEBook.name = jsonObject.optString("name");
            aEBook.detail = jsonObject.optString("detail");
            aEBook.link = jsonObject.optString("link");

            JSONObject jImage = jsonObject.optJSONObject("image");
            // image stays null when the key is absent or not an object, and that null is written
            // and read back intact by the parcel methods.
            if (jImage != null) aEBook.image = CustomImage.convertToObject(jImage);

            aEBook.category = jsonObject.optInt("category");
            // The explicit 0 equals optInt's own default, so a missing fit_image reads the same as
            // one sent as 0.
            aEBook.fit_image = jsonObject.optInt("fit_image", 0);
        }
        return aEBook;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not JSON objects
     * are skipped because optJSONObject yields null and convertToObject passes it back, so [{...},
     * 5, {...}] gives two EBooks.
     */
    public static List<EBook> convertToArray(JSONArray jsonArray) {
        List<EBook> aEBook = new ArrayList<EBook>();
        if (jsonArray != null) {
            for (int i = 0, m = jsonArray.length(); i < m; i++) {
                EBook mEBook = EBook.convertToObject(jsonArray.optJSONObject(i));
                if (mEBook != null) aEBook.add(mEBook);
            }
        }
        return aEBook;
    }

    public EBook() {
    }

    /**
     * Reads in exactly the order writeToParcel writes (int, four strings, the image, two ints);
     * changing one side without the other shifts every later field.
     */
    public EBook(Parcel source) {
        id = source.readInt();
        uuid= source.readString();
        name = source.readString();
        detail = source.readString();
        link = source.readString();
        // The CustomImage class loader lets the nested parcelable be recreated; a null written for
        // image reads back as null.
        image = source.readParcelable(CustomImage.class.getClassLoader());
        category = source.readInt();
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
        dest.writeString(link);
        dest.writeParcelable(image, flags);
        dest.writeInt(category);
        dest.writeInt(fit_image);
    }

    /**
     * Android looks up this static field by name to rebuild EBooks, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<EBook> CREATOR = new Parcelable.Creator<EBook>() {
        public EBook createFromParcel(Parcel source) {
            return new EBook(source);
        }

        public EBook[] newArray(int size) {
            return new EBook[size];
        }
    };

    /**
     * Fetches one page of e-books in a category. The listener later receives a non-null, possibly
     * empty list with a null error on success, or a null list with a ServerResponse on a
     * server-reported failure, an unparsable body or a network error. A null listener just drops
     * the result.
     */
    public static void get(final Context context, String category, int page, final OnResponseListener listener) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        // With host H, key K and token T the URL is H/ebook/K/T; page and category go in the POST
        // body instead.
        String sURL = String.format("%s/ebook/%s/%s", app.API_HOSTNAME, app.API_KEY, app.API_TOKEN);

        // Only the two base activity types can show progress; any other Context, such as the
        // application context, gets no indicator.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        Log.i("GET_EBOOK_CAT", category);

        StringRequest sr = new StringRequest(Request.Method.POST, sURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                // Progress is turned off first in both callbacks, so the indicator clears whatever
                // the outcome.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jResponse = new JSONObject(strResponse);
                    // A status of 0, or no status field at all since optInt then returns 0, means
                    // the server rejected the call; any other value counts as success.
                    if (jResponse.optInt("status") == 0) {
                        ServerResponse aResponse = new ServerResponse(jResponse);
                        if (listener != null) {
                            listener.onGetListener(null, aResponse);
                        }
                    } else {
                        // A missing or non-array data field yields an empty list rather than null.
                        List<EBook> aEBook = EBook.convertToArray(jResponse.optJSONArray("data"));
                        if (listener != null) {
                            listener.onGetListener(aEBook, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object is reported like a server error, with a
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

        // Without caching every call reaches the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Same flow as get, but posts one ebook identifier and reports a single EBook, which is null
     * on success if data is missing or not an object.
     */
    public static void getByID(final Context context, String eBook, final OnResponseGetInfoListener listener) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        String sURL = String.format("%s/ebookByID/%s/%s", app.API_HOSTNAME, app.API_KEY, app.API_TOKEN);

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
                        EBook aEBook = EBook.convertToObject(jResponse.optJSONObject("data"));
                        if (listener != null) {
                            listener.onGetListener(aEBook, null);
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
                params.put("ebook", eBook);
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
        public void onGetListener(List<EBook> aEBook, ServerResponse aErrorResponse);
    }

    /**
     * On failure the EBook is null and the ServerResponse set; on success the ServerResponse is
     * null but the EBook may still be null.
     */
    public interface OnResponseGetInfoListener {
        public void onGetListener(EBook aEBook, ServerResponse aErrorResponse);
    }
}
