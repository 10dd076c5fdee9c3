/*
 * Models a category of e-books and fetches category lists from the server, either all of them with
 * a GET or a chosen set by identifier with a POST. JSON objects become instances through
 * convertToObject and convertToArray, and instances move between Android components through the
 * Parcelable methods, whose read and write orders must stay matched. Each fetch builds its URL
 * from the host, key and token held by MyApplication, shows the calling activity's progress
 * indicator and queues an uncached Volley request. In whichever callback fires, it hides the
 * indicator before passing either a list or a ServerResponse to the shared OnResponseListener.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EBookCategory implements Parcelable {
    public int id;
    public String uuid;
    public String name;
    /**
     * item and shop are read with optInt, so absent or non-numeric values become 0.
     */
    public int item;
    public int shop;

    /**
     * Null in, null out; any non-null object yields an instance even when keys are missing, with
     * empty strings and zeros filling the gaps.
     */
    public static EBookCategory convertToObject(JSONObject jsonObject) {
        EBookCategory aEBookCategory = null;
        if (jsonObject != null) {
            aEBookCategory = new EBookCategory();
            aEBookCategory.id = jsonObject.optInt("id");
            aEBookCategory.uuid = jsonObject.optString("uuid");
            aEBookCategory.name = jsonObject.optString("name");
            aEBookCategory.item = jsonObject.optInt("item");
            aEBookCategory.shop = jsonObject.optInt("shop");
        }
        return aEBookCategory;
    }

    /**
     * Always returns a list, empty for a null array; elements that are not objects are dropped, so
     * the result can be shorter than the input.
     */
    public static List<EBookCategory> convertToArray(JSONArray jsonArray) {
        List<EBookCategory> aEBookCategory = new ArrayList<EBookCategory>();
        if (jsonArray != null) {
            for (int i = 0, m = jsonArray.length(); i < m; i++) {
                EBookCategory mEBookCategory = EBookCategory.convertToObject(jsonArray.optJSONObject(i));
                if (mEBookCategory != null) aEBookCategory.add(mEBookCategory);
            }
        }
        return aEBookCategory;
    }

    public EBookCategory() {
    }

    /**
     * Must mirror writeToParcel: int, two strings, then two ints. A new field has to go at the
     * same position on both sides.
     */
    public EBookCategory(Parcel source) {
        id = source.readInt();
        uuid= source.readString();
        name = source.readString();
        item = source.readInt();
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
        dest.writeString(name);
        dest.writeInt(item);
        dest.writeInt(shop);
    }

    /**
     * Android finds this field by name to recreate categories and category arrays from a Parcel.
     */
    public static final Parcelable.Creator<EBookCategory> CREATOR = new Parcelable.Creator<EBookCategory>() {
        public EBookCategory createFromParcel(Parcel source) {
            return new EBookCategory(source);
        }

        public EBookCategory[] newArray(int size) {
            return new EBookCategory[size];
        }
    };

    /**
     * Requests every category with a GET, so no form parameters are sent and key and token travel
     * only in the path: H/ebookCategory/K/T for host H, key K and token T.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        String sURL = String.format("%s/ebookCategory/%s/%s", app.API_HOSTNAME, app.API_KEY, app.API_TOKEN);

        // Progress is shown only when the context is one of the two base activity types; other
        // contexts run the request silently.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET, sURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                // Hiding progress before parsing clears the indicator even when the body turns out
                // to be unparsable.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jResponse = new JSONObject(strResponse);
                    // optInt returns 0 for a missing status too, so a reply without that field is
                    // treated as a server-reported failure.
                    if (jResponse.optInt("status") == 0) {
                        ServerResponse aResponse = new ServerResponse(jResponse);
                        if (listener != null) {
                            listener.onGetListener(null, aResponse);
                        }
                    } else {
                        // Missing data gives an empty list with a null error, which looks the same
                        // to the listener as a server that has no categories.
                        List<EBookCategory> aCategories = EBookCategory.convertToArray(jResponse.optJSONArray("data"));
                        if (listener != null) {
                            listener.onGetListener(aCategories, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object becomes a ServerResponse carrying the
                    // localized parse-error string.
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

                // Network errors and non-success HTTP replies are wrapped in a ServerResponse
                // built from the Volley error.
                ServerResponse aErrorResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, aErrorResponse);
                }
            }
        }
        );

        // Caching is off, so every call fetches fresh categories.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts a set of category identifiers and reports the matching categories through the same
     * listener type as get. ids must be non-null, since getParams reads its length when Volley
     * builds the body.
     */
    public static void getByIDs(final Context context, final String[] ids, final OnResponseListener listener) {
        MyApplication app = (MyApplication) context.getApplicationContext();
        String sURL = String.format("%s/ebookCategoryByIDs/%s/%s", app.API_HOSTNAME, app.API_KEY, app.API_TOKEN);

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
                        List<EBookCategory> aCategories = EBookCategory.convertToArray(jResponse.optJSONArray("data"));
                        if (listener != null) {
                            listener.onGetListener(aCategories, null);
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
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Each identifier gets an indexed key, so {"4", "9"} is sent as ids[0]=4 and
                // ids[1]=9, and an empty array sends no parameters. The index also keeps duplicate
                // identifiers from overwriting each other in the map.
                for (int i = 0, m = ids.length; i < m; i++) {
                    params.put("ids[" + i + "]", ids[i]);
                }
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * On success aCategories is non-null and aErrorResponse null; on every failure path the
     * reverse holds.
     */
    public interface OnResponseListener {
        public void onGetListener(List<EBookCategory> aCategories, ServerResponse aErrorResponse);
    }
}
