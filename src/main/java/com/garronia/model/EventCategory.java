/*
 * Models an event category read from server JSON, passes it between Android components as a
 * Parcelable, and fetches categories through two Volley requests. get and getByIDs both build an
 * endpoint from the hostname, key and token held by MyApplication. Each then shows the host
 * activity's progress indicator and queues an uncached StringRequest. On reply it hides the
 * indicator and hands the listener either a parsed list or a ServerResponse. Every successful
 * reply goes through convertToArray, which calls convertToObject for each element. The Parcel
 * constructor and writeToParcel must keep the same field order.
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

public class EventCategory implements Parcelable {

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public CustomImage image;
    /**
     * Copied from the JSON 'item' key; org.json's optInt gives 0 when the key is missing or cannot
     * be read as a number.
     */
    public int item;
    public int shop;
    /**
     * Read from 'fit_image' with an explicit default of 0; it stays an int, not a boolean, so any
     * value the server sends is kept.
     */
    public int fit_image;

    public EventCategory() {
    }

    /**
     * Returns null only for null input; otherwise every field is set. Missing int keys become 0
     * and missing string keys become an empty string, so an absent name cannot be told apart from
     * an empty one.
     */
    public static EventCategory convertToObject(JSONObject data) {
        EventCategory eventCategory;
        if (data == null) {
            eventCategory = null;
        } else {
            eventCategory = new EventCategory();
            eventCategory.id = data.optInt("id");
            eventCategory.uuid = data.optString("uuid");
            eventCategory.name = data.optString("name");
            eventCategory.detail = data.optString("detail");

            // optJSONObject returns null when the key is absent or not an object, so image stays
            // null, and writeToParcel then writes a null Parcelable.
            JSONObject image = data.optJSONObject("image");
            if (image != null) {
                eventCategory.image = CustomImage.convertToObject(image);
            }

            eventCategory.item = data.optInt("item");
            eventCategory.shop = data.optInt("shop");

            eventCategory.fit_image = data.optInt("fit_image", 0);
        }
        return eventCategory;
    }

    /**
     * Always returns a non-null list, which is empty for a null array. Elements that are not
     * objects come back null from optJSONObject and are dropped: an array of three where one entry
     * is a number yields two categories.
     */
    public static List<EventCategory> convertToArray(JSONArray datas) {
        List<EventCategory> eventCategories = new ArrayList<>();
        if (datas != null) {
            int max = datas.length();
            for (int i = 0; i < max; i++) {
                EventCategory eventCategory = convertToObject(datas.optJSONObject(i));
                if (eventCategory != null) {
                    eventCategories.add(eventCategory);
                }
            }
        }
        return eventCategories;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone would
     * shift every later value.
     */
    public EventCategory(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        // The CustomImage class loader lets the nested Parcelable be rebuilt; a null written by
        // writeToParcel reads back as null.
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
     * Required by the Parcelable contract so Android can rebuild instances from a Parcel and
     * allocate typed arrays.
     */
    public static final Creator<EventCategory> CREATOR = new Creator<EventCategory>() {
        @Override
        public EventCategory createFromParcel(Parcel in) {
            return new EventCategory(in);
        }

        @Override
        public EventCategory[] newArray(int size) {
            return new EventCategory[size];
        }
    };

    /**
     * Shared by get and getByIDs. On success the list is non-null, possibly empty, and the
     * ServerResponse is null. On a server, parse or HTTP failure the list is null and the
     * ServerResponse carries the error.
     */
    public interface OnResponseListener {
        void onGetListener(List<EventCategory> eventCategories, ServerResponse serverResponse);
    }

    /**
     * Fetches all event categories with a GET; the method returns at once and the listener runs
     * later, when Volley delivers the reply.
     */
    public static void get(
            final Context context,
            final OnResponseListener listener
    ) {
        // The cast requires the app's Application class to be MyApplication; any other class
        // throws ClassCastException here.
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // The hostname is followed by the endpoint name, then the API key and the token as two
        // more path segments, so the credentials travel in the path and not as parameters.
        final String url = String.format("%s/eventCategory/%s/%s",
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

        // The indicator was turned on just above. Both callbacks below turn it off before calling
        // the listener, so it is cleared on every outcome. A Context that is neither activity type
        // gets no indicator at all.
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
                            // A missing status also reads as 0 and is treated as a server error;
                            // any other value, such as 1 or -1, counts as success.
                            if (status == 0) {
                                // server processing error
                                ServerResponse serverResponse = new ServerResponse(data);
                                if (listener != null) {
                                    listener.onGetListener(null, serverResponse);
                                }
                            } else {
                                // A missing or non-array 'data' still yields an empty list, so a
                                // success without data reaches the listener as an empty list,
                                // never as null.
                                List<EventCategory> aCategories = EventCategory.convertToArray(data.optJSONArray("data"));
                                if (listener != null) {
                                    listener.onGetListener(aCategories, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Text that is not JSON, such as an HTML error page, ends up here and
                            // is reported with the localized parse-error string.
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onGetListener(null, serverResponse);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Volley calls this for network failures and for non-2xx HTTP codes; the
                    // ServerResponse is built from the VolleyError.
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

        // With caching off, every call goes to the network and no stale list is served from
        // Volley's cache.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Fetches only the listed categories by posting their ids as form fields; the replies are
     * handled the same way as in get.
     */
    public static void getByIDs(
            final Context context,
            final String[] ids,
            final OnResponseListener listener
    ) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        final String url = String.format("%s/eventCategoryByIDs/%s/%s",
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
                                List<EventCategory> aCategories = EventCategory.convertToArray(data.optJSONArray("data"));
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
            // Volley calls this while building the POST body, after the request is queued, so the
            // ids array is read then and not when getByIDs is called.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // one indexed parameter per id
                int maxID = ids.length;
                // For ids {"7","9"} this puts ids[0]=7 and ids[1]=9; an empty array sends no id
                // fields.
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
