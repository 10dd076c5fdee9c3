/*
 * Models an information item read from server JSON, with a cover image and a gallery list, and
 * passes it between components as a Parcelable. Two POST requests fetch items: get returns one
 * page of a category and getByID returns a single item. Each builds its endpoint from
 * MyApplication's hostname, key and token, and shows the host activity's progress indicator. It
 * then queues an uncached StringRequest and, on reply, hides the indicator and passes either
 * parsed data or a ServerResponse to its listener. convertToObject puts the cover image at the
 * front of the gallery, and the Parcel constructor must read fields in writeToParcel's order.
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

public class Information implements Parcelable {

    public int id;
    public String uuid;
    public String name;
    public String detail;
    public CustomImage image;
    /**
     * Integer from the JSON 'category' key, 0 when absent; get, by contrast, sends its category
     * filter as a String.
     */
    public int category;
    public int fit_image;
    /**
     * Set by convertToObject and by the Parcel constructor; an instance made with the no-argument
     * constructor leaves it null.
     */
    public List<GalleryImage> galleries;

    /**
     * Returns null only for null input. Missing ints become 0 and missing strings become an empty
     * string, following org.json's opt defaults.
     */
    public static Information convertToObject(JSONObject data) {
        Information information;
        if (data == null) {
            information = null;
        } else {
            information = new Information();
            information.id = data.optInt("id");
            information.uuid = data.optString("uuid");
            information.name = data.optString("name");
            information.detail = data.optString("detail");

            JSONObject image = data.optJSONObject("image");
            if (image != null) {
                information.image = CustomImage.convertToObject(image);
            }

            information.category = data.optInt("category");
            information.fit_image = data.optInt("fit_image", 0);

            // isNull is true both for an absent key and for an explicit JSON null, so either case
            // starts from an empty, mutable list that the cover can be added to.
            if (!data.isNull("gallery")) {
                information.galleries = GalleryImage.convertToArray(data.optJSONArray("gallery"));
            } else {
                information.galleries = new ArrayList<>();
            }

            // the cover image becomes the first gallery entry
            if (information.image != null) {
                GalleryImage galleryImage = new GalleryImage();
                galleryImage.image = information.image;
                // Inserting at index 0 moves the server's entries back by one: a cover plus two
                // gallery images gives three entries with the cover first. The image field and
                // this entry share the same CustomImage object.
                information.galleries.add(0, galleryImage);
            }
        }
        return information;
    }

    /**
     * Never returns null. Non-object elements are skipped, so a position in the result may differ
     * from the position in the JSON array.
     */
    public static List<Information> convertToArray(JSONArray datas) {
        List<Information> informations = new ArrayList<>();
        if (datas != null) {
            int max = datas.length();
            for (int i = 0; i < max; i++) {
                Information information = convertToObject(datas.optJSONObject(i));
                if (information != null) {
                    informations.add(information);
                }
            }
        }
        return informations;
    }

    public Information() {
    }

    /**
     * Reads in writeToParcel's order. The gallery comes back as written, with the cover entry
     * already in it, so the cover is not added a second time here.
     */
    public Information(Parcel in) {
        id = in.readInt();
        uuid = in.readString();
        name = in.readString();
        detail = in.readString();
        image = in.readParcelable(CustomImage.class.getClassLoader());
        category = in.readInt();
        fit_image = in.readInt();

        galleries = new ArrayList<>();
        // readTypedList fills the fresh list using GalleryImage.CREATOR, which pairs with the
        // writeTypedList call in writeToParcel.
        in.readTypedList(galleries, GalleryImage.CREATOR);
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
        // The gallery is written last, so the Parcel constructor must also read it last.
        dest.writeTypedList(galleries);
    }

    public static final Creator<Information> CREATOR = new Creator<Information>() {
        @Override
        public Information createFromParcel(Parcel in) {
            return new Information(in);
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    };

    /**
     * On success the list is non-null, possibly empty, and the ServerResponse is null; on any
     * failure the list is null and the ServerResponse describes the error.
     */
    public interface OnResponseListener {
        void onGetListener(List<Information> informations, ServerResponse serverResponse);
    }

    /**
     * Posts the page and category as form fields; the reply's 'data' array becomes the list passed
     * to the listener.
     */
    public static void get(
            final Context context,
            final String category,
            final int page,
            final OnResponseListener listener
    ) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // The API key and the token form the last two path segments after the endpoint name.
        final String url = String.format("%s/information/%s/%s",
                myApplication.API_HOSTNAME,
                myApplication.API_KEY,
                myApplication.API_TOKEN
        );

        // The indicator shown here is turned off in both callbacks before the listener runs; a
        // Context that is neither activity type gets none.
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
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        try {
                            JSONObject data = new JSONObject(response);
                            int status = data.optInt("status");
                            // A missing status reads as 0 and counts as a server error; any
                            // non-zero value is taken as success.
                            if (status == 0) {
                                // server processing error
                                ServerResponse serverResponse = new ServerResponse(data);
                                if (listener != null) {
                                    listener.onGetListener(null, serverResponse);
                                }
                            } else {
                                // A missing or non-array 'data' still produces an empty list
                                // rather than null.
                                List<Information> aInformation = Information.convertToArray(data.optJSONArray("data"));
                                if (listener != null) {
                                    listener.onGetListener(aInformation, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Text that is not JSON is reported with the localized parse-error
                            // string, not with fields from the server.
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
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        // Network failures and non-2xx HTTP codes arrive here, and the
                        // ServerResponse is built from the VolleyError.
                        ServerResponse serverResponse = new ServerResponse(context, error);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("category", category);
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Callback for a single item. On success the item itself can still be null, as described in
     * getByID.
     */
    public interface OnResponseGetInfoListener {
        void onGetListener(Information information, ServerResponse serverResponse);
    }

    /**
     * Fetches one item by posting its identifier; the reply's 'data' object is parsed with
     * convertToObject, so the cover is at the front of the gallery.
     */
    public static void getByID(
            final Context context,
            final String information,
            final OnResponseGetInfoListener listener
    ) {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        final String url = String.format("%s/informationByID/%s/%s",
                myApplication.API_HOSTNAME,
                myApplication.API_KEY,
                myApplication.API_TOKEN
        );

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
                                // optJSONObject returns null for a missing or non-object 'data',
                                // and convertToObject then returns null, so a success status can
                                // deliver a null item together with a null ServerResponse.
                                Information information = Information.convertToObject(data.optJSONObject("data"));
                                if (listener != null) {
                                    listener.onGetListener(information, null);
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
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }

                        ServerResponse serverResponse = new ServerResponse(context, error);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The identifier goes in the POST body under the 'information' key, not in the
                // URL.
                params.put("information", information);
                return params;
            }
        };

        // Caching is off so each lookup reaches the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
