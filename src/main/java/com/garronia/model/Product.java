/*
 * Turns server JSON into Product objects, lets them move between Android components as
 * Parcelables, and wraps four POST endpoints that return products. The JSON converter puts the
 * product's cover image at the front of its gallery list. The Parcel constructor and writeToParcel
 * must handle fields in the same order. get and search deliver lists to OnResponseListener, while
 * getByID and scan deliver one product to OnResponseGetInfoListener. Each request shows progress
 * on the calling activity, hides it on either outcome and then calls the listener.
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

public class Product implements Parcelable{
    public int id;
    public String uuid;
    public String code;
    public String name;
    public String detail;
    public int category;
    public CustomImage image;
    /**
     * Price values are kept as the strings the server sends, with no numeric parsing here.
     */
    public String price;
    public String price_promotion;
    /**
     * When the product has a cover image, that image is first, followed by the server's gallery
     * entries.
     */
    public List<GalleryImage> galleries;
    public int weight;

    /**
     * Read from "fit_image" with 0 when the key is absent. This class only stores and parcels it.
     */
    public int fit_image;

    /**
     * Returns null only for null input. Missing string keys become empty strings and missing
     * numbers become 0 through the opt* defaults. The image is set only when "image" is a JSON
     * object.
     */
    public static Product convertToObject(JSONObject data) {
        if (data==null) return null;

        Product product = new Product();
        product.id = data.optInt("id");
        product.uuid = data.optString("uuid");
        product.code = data.optString("code");
        product.name = data.optString("name");
        product.detail = data.optString("detail");
        JSONObject imageData = data.optJSONObject("image");
        if (imageData!=null) product.image = CustomImage.convertToObject(imageData);
        product.price = data.optString("price");
        product.price_promotion = data.optString("price_promotion");
        product.category = data.optInt("category");
        product.fit_image = data.optInt("fit_image",0);
        // isNull is true both for a missing key and for JSON null. Either case leaves an empty
        // list, so the cover insertion below has a list to add to.
        if (!data.isNull("gallery"))
            product.galleries = GalleryImage.convertToArray(data.optJSONArray("gallery"));
        else product.galleries = new ArrayList<>();
        // The cover image is shown as the first gallery entry
        if (product.image!=null) {
            // For example, with two server gallery entries and an image, galleries ends with three
            // items: the cover at index 0 and the server entries at 1 and 2.
            GalleryImage cover = new GalleryImage();
            cover.image = product.image;
            product.galleries.add(0, cover);
        }
        product.weight = data.optInt("weight");

        return product;
    }
    /**
     * Null input gives an empty list. Elements that are not JSON objects are skipped, so an array
     * of three items with one number in it yields two products.
     */
    public static List<Product> convertToArray(JSONArray datas) {
        List<Product> products = new ArrayList<>();
        if (datas==null) return products;

        for(int i=0, max=datas.length(); i<max; i++) {
            Product product = Product.convertToObject(datas.optJSONObject(i));
            if (product!=null) products.add(product);
        }
        return products;
    }

    public Product() {}
    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding a field to one method
     * without the same position in the other shifts every later read and corrupts the product.
     */
    public Product(Parcel source) {
        id = source.readInt();
        uuid = source.readString();
        code = source.readString();
        name = source.readString();
        detail = source.readString();
        // CustomImage's class loader is passed so the nested Parcelable can be recreated. A null
        // image written by writeParcelable comes back as null.
        image = source.readParcelable(CustomImage.class.getClassLoader());
        price = source.readString();
        price_promotion = source.readString();
        category = source.readInt();
        fit_image = source.readInt();
        weight = source.readInt();
        // The list read back already holds the cover inserted by convertToObject, so the cover is
        // not inserted again and does not appear twice.
        galleries = new ArrayList<>();
        source.readTypedList(galleries, GalleryImage.CREATOR);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(uuid);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(detail);
        dest.writeParcelable(image, flags);
        dest.writeString(price);
        dest.writeString(price_promotion);
        dest.writeInt(category);
        dest.writeInt(fit_image);
        dest.writeInt(weight);
        // Written last to match the readTypedList call that ends the Parcel constructor.
        dest.writeTypedList(galleries);
    }

    /**
     * Android uses this to rebuild products from a Parcel, for example when a product is passed in
     * an Intent extra.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };


    /**
     * Requests one page of products in a category. The int page is posted as decimal text, so page
     * 2 is sent as "2", next to the category id. The listener gets the list or an error.
     */
    public static void get(final Context context, String categoryID, int page, final OnResponseListener listener) {
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // The host, key and token come from the application object and form the path; the query
        // values travel in the form body from getParams.
        final String API_URL = String.format("%s/product/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);
        
        // Progress appears only when the context is one of the two activity base classes, checked
        // in this order. Other contexts send the request silently.
        if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(true);
        else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                // Progress is hidden before the listener is called, in both this callback and the
                // error callback, so the indicator is never left on.
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);

                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    int status = responseObject.optInt("status");
                    // A missing or non-numeric status reads as 0 and is an error; any other value
                    // is success. On success a missing or non-array "data" still yields an empty
                    // list, not null.
                    if (status!=0) {
                        List<Product> products = Product.convertToArray(responseObject.optJSONArray("data"));
                        if (listener!=null) listener.onGetListener(products, null);
                    } else {
                        // The ServerResponse is built from the whole reply object and goes to the
                        // listener in place of the list.
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener!=null) listener.onGetListener(null, serverResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener!=null) listener.onGetListener(null, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);
                // Network and HTTP failures from Volley are wrapped, together with the context, in
                // a ServerResponse for the listener.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener!=null) listener.onGetListener(null, serverResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("category",categoryID);
                return params;
            }
        };
        // Caching is disabled so paging and category changes always fetch fresh data.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
    /**
     * Fetches one product by id. The reply flow matches get, but "data" is read as a single
     * object.
     */
    public static void getByID(final Context context, String productID, final OnResponseGetInfoListener listener) {
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        final String API_URL = String.format("%s/productByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(true);
        else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);
                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    int status = responseObject.optInt("status");
                    if (status!=0) {
                        // Success can still yield a null product when "data" is missing or not an
                        // object, so listeners should check both arguments.
                        Product product = Product.convertToObject(responseObject.optJSONObject("data"));
                        if (listener!=null) listener.onGetListener(product, null);
                    } else {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener!=null) listener.onGetListener(null, serverResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener!=null) listener.onGetListener(null, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener!=null) listener.onGetListener(null, serverResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("product",productID);
                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Looks up a product from scanned QR code content, which is posted unchanged as
     * "qrcode_content". Status and data handling is the same as in getByID.
     */
    public static void scan(final Context context, String qrcode, final OnResponseGetInfoListener listener) {
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        final String API_URL = String.format("%s/scanToGetInformation/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(true);
        else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);
                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    int status = responseObject.optInt("status");
                    if (status!=0) {
                        Product product = Product.convertToObject(responseObject.optJSONObject("data"));
                        if (listener!=null) listener.onGetListener(product, null);
                    } else {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener!=null) listener.onGetListener(null, serverResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener!=null) listener.onGetListener(null, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener!=null) listener.onGetListener(null, serverResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("qrcode_content",qrcode);
                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Searches products by free text, one page at a time. The search text and page number are both
     * posted as form fields, and replies are handled as in get.
     */
    public static void search(final Context context, final String searchMessage, int page, final OnResponseListener listener) {
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        final String API_URL = String.format("%s/searchProduct/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(true);
        else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);

                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    int status = responseObject.optInt("status");
                    if (status!=0) {
                        // An empty list here can mean either no matches or a "data" field that was
                        // missing or not an array.
                        List<Product> products = Product.convertToArray(responseObject.optJSONArray("data"));
                        if (listener!=null) listener.onGetListener(products, null);
                    } else {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener!=null) listener.onGetListener(null, serverResponse);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener!=null) listener.onGetListener(null, serverResponse);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) ((AbstractFragmentActivity)context).showProgress(false);
                else if (context instanceof AbstractActivity) ((AbstractActivity)context).showProgress(false);

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener!=null) listener.onGetListener(null, serverResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("page", String.valueOf(page));
                params.put("search",searchMessage);
                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }


    /**
     * Receives a single product with a null error on success, or null with a ServerResponse on
     * failure.
     */
    public interface OnResponseGetInfoListener {
        void onGetListener(Product product, ServerResponse serverResponse);
    }
    /**
     * Receives a possibly empty product list with a null error on success, or null with a
     * ServerResponse on failure.
     */
    public interface OnResponseListener {
        void onGetListener(List<Product> products, ServerResponse serverResponse);
    }
}
