/*
 * Models an information category read from server JSON, passes it between components as a
 * Parcelable, and fetches categories from two Volley endpoints. get asks for every category with a
 * GET, and getByIDs posts a list of ids. Both build the URL from MyApplication's hostname, key and
 * token, and show the host activity's progress indicator. They queue an uncached StringRequest,
 * and their callbacks hide the indicator before handing the listener either a list from
 * convertToArray or a ServerResponse. writeToParcel and the Parcel constructor must move fields in
 * the same order.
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

public class InformationCategory implements Parcelable {

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public CustomImage image;
    /**
     * Copied from the JSON 'item' key; it is 0 when the key is missing or cannot be read as a
     * number.
     */
    public int item;
    public int shop;
    /**
     * Read with an explicit default of 0 and kept as an int, so any value the server sends
     * survives.
     */
    public int fit_image;

    public InformationCategory() {
    }

    /**
     * Null input gives null; otherwise every field is set, with 0 for missing ints and an empty
     * string for missing strings, following org.json's opt defaults.
     */
    public static InformationCategory convertToObject(JSONObject data) {
        InformationCategory infoCategory;
        if (data == null) {
            infoCategory = null;
        } else {
            infoCategory = new InformationCategory();
            infoCategory.id = data.optInt("id");
            infoCategory.uuid = data.optString("uuid");
            infoCategory.name = data.optString("name");
            infoCategory.detail = data.optString("detail");

            // image stays null when 'image' is missing or not an object; writeParcelable and
            // readParcelable carry that null through a Parcel.
            JSONObject image = data.optJSONObject("image");
            if (image != null) {
                infoCategory.image = CustomImage.convertToObject(image);
            }

            infoCategory.item = data.optInt("item");
            infoCategory.shop = data.optInt("shop");

            infoCategory.fit_image = data.optInt("fit_image", 0);
        }
        return infoCategory;
    }

    /**
     * The result is never null and is empty for a null array. Non-object entries are skipped, so a
     * JSON array of four holding one string yields three categories.
     */
    public static List<InformationCategory> convertToArray(JSONArray datas) {
        List<InformationCategory> infoCategories = new ArrayList<>();
        if (datas != null) {
            int max = datas.length();
            for (int i = 0; i < max; i++) {
                InformationCategory infoCategory = convertToObject(datas.optJSONObject(i));
                if (infoCategory != null) {
                    infoCategories.add(infoCategory);
                }
            }
        }
        return infoCategories;
    }

    /**
     * The field order here must match writeToParcel exactly, or every value after the first
     * mismatch is read into the wrong field.
     */
    public InformationCategory(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        // The CustomImage class loader is needed to rebuild the nested Parcelable.
        image = in.readParcelable(CustomImage.class.getClassLoader());
        item = in.readInt();
        shop = in.readInt();
        fit_image = in.readInt();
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
     * The Parcelable contract requires this, so Android can recreate instances and allocate typed
     * arrays.
     */
    public static final Creator<InformationCategory> CREATOR = new Creator<InformationCategory>() {
        @Override
        public InformationCategory createFromParcel(Parcel in) {
            return new InformationCategory(in);
        }

        @Override
        public InformationCategory[] newArray(int size) {
            return new InformationCategory[size];
        }
    };

    /**
     * Used by both fetches. A success gives a non-null list, possibly empty, and a null
     * ServerResponse; every failure gives a null list and a ServerResponse with the error.
     */
    public interface OnResponseListener {
        void onGetListener(List<InformationCategory> infoCategories, ServerResponse serverResponse);
    }

    /**
     * Requests every information category; the method returns at once and the listener is called
     * later, when Volley delivers the reply.
     */
    public static void get(
            final Context context,
            final OnResponseListener listener
    ) {
        // The application context must be a MyApplication, or this cast throws ClassCastException.
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // The key and the token are appended as path segments after the endpoint name.
        final String url = String.format("%s/infoCategory/%s/%s",
                myApplication.API_HOSTNAME,
                myApplication.API_KEY,
                myApplication.API_TOKEN
        );

        // show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        // The indicator was switched on above and is switched off in both callbacks before the
        // listener runs, so it never stays visible after a reply.
        StringRequest sr = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // dismiss loading
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        try {
                            JSONObject data = new JSONObject(response);
                            int status = data.optInt("status");
                            // A reply without a status reads as 0 and is treated as a server
                            // error; any other number counts as success.
                            if (status == 0) {
                                // server processing error
                                ServerResponse serverResponse = new ServerResponse(data);
                                if (listener != null) {
                                    listener.onGetListener(null, serverResponse);
                                }
                            } else {
                                // If 'data' is absent or not an array, the listener still receives
                                // an empty list, not null.
                                List<InformationCategory> aCategories = InformationCategory.convertToArray(data.optJSONArray("data"));
                                if (listener != null) {
                                    listener.onGetListener(aCategories, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Unparseable text is reported through the localized parse-error
                            // string.
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onGetListener(null, serverResponse);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network failures and non-2xx HTTP codes end up here; the VolleyError is
                    // wrapped in a ServerResponse.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // dismiss loading
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        // http error
                        ServerResponse serverResponse = new ServerResponse(context, error);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    }
                }
        );

        // Not cached, so each call returns fresh data from the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts the wanted ids as indexed form fields to the ByIDs endpoint; the reply is handled as
     * in get.
     */
    public static void getByIDs(
            final Context context,
            final String[] ids,
            final OnResponseListener listener
    ) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        final String url = String.format("%s/infoCategoryByIDs/%s/%s",
                myApplication.API_HOSTNAME,
                myApplication.API_KEY,
                myApplication.API_TOKEN
        );

        // show loading
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // dismiss loading
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        try {
                            JSONObject data = new JSONObject(response);
                            int status = data.optInt("status");
                            if (status == 0) {
                                // server processing error
                                ServerResponse serverResponse = new ServerResponse(data);
                                if (listener != null) {
                                    listener.onGetListener(null, serverResponse);
                                }
                            } else {
                                List<InformationCategory> aCategories = InformationCategory.convertToArray(data.optJSONArray("data"));
                                if (listener != null) {
                                    listener.onGetListener(aCategories, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onGetListener(null, serverResponse);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // dismiss loading
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        // http error
                        ServerResponse serverResponse = new ServerResponse(context, error);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    }
                }
        ) {
            // Called by Volley when the POST body is built after queueing, so the ids array is
            // read at that point.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // one indexed parameter per id
                int maxID = ids.length;
                // Each position becomes its own key: {"3","5","8"} gives ids[0]=3, ids[1]=5 and
                // ids[2]=8, and an empty array adds no fields.
                for (int i = 0; i < maxID; i++) {
                    String id = ids[i];
                    params.put("ids[" + i + "]", id);
                }

                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
