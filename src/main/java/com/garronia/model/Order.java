/*
 * Turns order JSON from the shopping API into Order objects, lets those objects travel between
 * Android components as Parcelables, and runs the order-related network calls. Each network method
 * checks for a logged-in user where it needs a session, builds a URL, turns the host activity's
 * progress indicator on, and queues an uncached Volley request. Its success and error callbacks
 * first turn the indicator off and then report to the listener. The listener gets either the
 * parsed data or a ServerResponse describing the failure, with the other arguments null. All of
 * these methods read shared state from the static ApplicationInstance.user and from the
 * MyApplication instance, which supplies the host, the key and the request queue.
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
import com.garronia.instance.ApplicationInstance;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder whose public fields mirror the keys of one order object; convertToObject fills
 * them, and the Parcel constructor restores them in writeToParcel's order.
 */
public class Order implements Parcelable {
    public static final int ORDER_STATUS_UNPAID = 1;
    public static final int ORDER_STATUS_PAYMENT_REJECT = 2;
    public static final int ORDER_STATUS_REVIEW_PAYMENT = 3;
    public static final int ORDER_STATUS_PREPARE_SHIPPING = 4;
    public static final int ORDER_STATUS_SHIPPED = 5;
    public static final int ORDER_STATUS_CANCELLED = 6;
    public static final int ORDER_STATUS_DELETED = 7;
    public static final int ORDER_STATUS_EXPIRED = 8;

    public String user_name;
    public String user_lastname;
    /**
     * Read from the JSON key "id", not "orderID".
     */
    public int orderID;
    public String uuid;
    public int orderNumber;
    /**
     * Like shipping_method and user_address, this is set only when the key holds a non-null value,
     * so an absent or null key leaves 0.
     */
    public int user;
    public String created;
    public String updated;
    public int shipping_method;
    public int user_address;
    public int total_quantity;
    /**
     * Read with optDouble, so a missing or non-numeric "total_price" gives NaN here rather than 0.
     */
    public double total_price;
    public int total_weight;
    public int shipping_cost;
    public String message;
    public int shop;
    /**
     * Taken from the "status" key inside the order object itself; that is a separate value from
     * the envelope "status" that the network callbacks test.
     */
    public int status;
    public String channel;
    public String tracking_code;
    public String shipping_message;

    /**
     * Returns null for a null input; otherwise always returns a new Order. Missing keys never
     * throw, because every read uses the opt* accessors: ints become 0 and plain strings become
     * the empty string.
     */
    public static Order convertToObject(JSONObject jsonObj) {
        Order order = null;
        if (jsonObj != null) {
            order = new Order();
            order.user_name = jsonObj.optString("user_name");
            order.user_lastname = jsonObj.optString("user_lastname");

            order.orderID = jsonObj.optInt("id");
            order.uuid = jsonObj.optString("uuid");
            order.orderNumber = jsonObj.optInt("order_number");
            // isNull is true both when the key is absent and when it holds JSON null, so the field
            // keeps its default in either case.
            if (!jsonObj.isNull("user")) {
                order.user = jsonObj.optInt("user");
            }
            order.created = jsonObj.optString("created");
            order.updated = jsonObj.optString("updated");
            if (!jsonObj.isNull("shipping_method")) {
                order.shipping_method = jsonObj.optInt("shipping_method");
            }
            if (!jsonObj.isNull("user_address")) {
                order.user_address = jsonObj.optInt("user_address");
            }
            order.total_quantity = jsonObj.optInt("total_quantity");
            order.total_price = jsonObj.optDouble("total_price");
            order.total_weight = jsonObj.optInt("total_weight");
            order.shipping_cost = jsonObj.optInt("shipping_cost");
            order.message = jsonObj.optString("message");
            order.shop = jsonObj.optInt("shop");
            order.status = jsonObj.optInt("status");
            // These three strings are read only when present and non-null; otherwise they stay
            // null, unlike message or uuid, which fall back to the empty string. Callers must
            // therefore null-check them.
            if (!jsonObj.isNull("tracking_code")) {
                order.tracking_code = jsonObj.optString("tracking_code");
            }
            if (!jsonObj.isNull("shipping_message")) {
                order.shipping_message = jsonObj.optString("shipping_message");
            }
            if (!jsonObj.isNull("channel")) {
                order.channel = jsonObj.optString("channel");
            }
        }
        return order;
    }

    /**
     * Never returns null: a null array gives an empty list.
     */
    public static List<Order> convertToArray(JSONArray jsonArray) {
        List<Order> orders = null;
        if (jsonArray == null) {
            orders = new ArrayList<Order>();
        } else {
            orders = new ArrayList<Order>();
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                // optJSONObject yields null for an entry that is not an object, and
                // convertToObject then returns null, so that entry is skipped. For example,
                // [{"id":1}, 5, {"id":2}] produces a list of two orders.
                Order order = Order.convertToObject(jsonArray.optJSONObject(i));
                if (order != null) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    public Order() {
    }

    // Unmarshaling
    public Order(Parcel in) {
        // Reads the fields in exactly the sequence writeToParcel writes them. A Parcel carries no
        // field names, so adding, removing or reordering a field on one side without the other
        // shifts every later value.
        this.user_name = in.readString();
        this.user_lastname = in.readString();
        this.orderID = in.readInt();
        this.uuid = in.readString();
        this.orderNumber = in.readInt();
        this.user = in.readInt();
        this.created = in.readString();
        this.updated = in.readString();
        this.shipping_method = in.readInt();
        this.user_address = in.readInt();
        this.total_quantity = in.readInt();
        this.total_price = in.readDouble();
        this.total_weight = in.readInt();
        this.shipping_cost = in.readInt();
        this.message = in.readString();
        this.shop = in.readInt();
        this.status = in.readInt();
        this.channel = in.readString();
        this.tracking_code = in.readString();
        this.shipping_message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all twenty fields. It must stay in step with the Parcel constructor above, and each
     * field's type here must match the read there (writeInt with readInt, writeDouble with
     * readDouble).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_name);
        dest.writeString(this.user_lastname);
        dest.writeInt(this.orderID);
        dest.writeString(this.uuid);
        dest.writeInt(this.orderNumber);
        dest.writeInt(this.user);
        dest.writeString(this.created);
        dest.writeString(this.updated);
        dest.writeInt(this.shipping_method);
        dest.writeInt(this.user_address);
        dest.writeInt(this.total_quantity);
        dest.writeDouble(this.total_price);
        dest.writeInt(this.total_weight);
        dest.writeInt(this.shipping_cost);
        dest.writeString(this.message);
        dest.writeInt(this.shop);
        dest.writeInt(this.status);
        dest.writeString(this.channel);
        dest.writeString(this.tracking_code);
        dest.writeString(this.shipping_message);
    }

    // this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            return new Order(source);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

    // Additional properties, methods & events
    public interface OnOrderListResponseListener {
        /**
         * On success, data holds the list (possibly empty) and error is null; on any failure, data
         * is null and error is set.
         */
        void onEventListener(List<Order> data, ServerResponse error);
    }

    public interface OnOrderResponseListener {
        void onEventListener(Order data, ServerResponse error);
    }

    /**
     * On success, order and items are set and shipping is null when the reply carried no
     * "shipping" entry; on failure, only error is non-null.
     */
    public interface OnOrderDetailResponseListener {
        void onEventListener(Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse error);
    }

    /**
     * On success, message holds the "data" value as a string; on failure, only error is set.
     */
    public interface OnHowToPaymentResponseListener {
        void onEventListener(String message, ServerResponse error);
    }

    /**
     * Fetches the logged-in user's order list with a GET request; the session is part of the URL
     * path, so no request body is sent.
     */
    public static void get(final Context context, final OnOrderListResponseListener listener) {
        // With no logged-in user, the listener is called synchronously with a session-timeout
        // error and no request is queued, so the progress indicator is never shown.
        if (ApplicationInstance.user == null) {
            ServerResponse serverResponse = new ServerResponse("Session timeout! Please re-login again");
            if (listener != null) {
                listener.onEventListener(null, serverResponse);
            }

            return;
        }

        // The cast assumes the application object is a MyApplication; any other Application class
        // would throw ClassCastException here.
        MyApplication application = (MyApplication) context.getApplicationContext();
        // The path is host, endpoint, key and session joined by slashes; for example host h, key k
        // and session s give h/getOrderList/k/s.
        String url = String.format("%s/getOrderList/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);
        // Only these two activity base classes get a progress indicator, and
        // AbstractFragmentActivity is tested first. Any other Context, such as a Service or the
        // application itself, runs the request with no indicator.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The indicator is hidden before parsing, so it is cleared even when the
                        // body turns out to be malformed.
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // A "status" of 0, or a missing "status" (which optInt also reads as
                            // 0), counts as a server-side failure. Any other number is treated as
                            // success, for example {"status":1,"data":[...]}.
                            if (jsonObject.optInt("status") == 0)  {
                                ServerResponse serverResponse = new ServerResponse(jsonObject) ;
                                if (listener != null) {
                                    listener.onEventListener(null, serverResponse);
                                }
                            } else {
                                // If "data" is absent or not an array, optJSONArray gives null and
                                // convertToArray turns that into an empty list, so the listener
                                // still sees success.
                                List<Order> orders = Order.convertToArray(jsonObject.optJSONArray("data"));
                                if (listener != null) {
                                    listener.onEventListener(orders, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reached when the body is not a JSON object at all, such as an HTML
                            // error page returned with a 200 code.
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onEventListener(null, serverResponse);
                            }
                        }
                    }},
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }
                        // Covers HTTP error codes, timeouts and connectivity failures; the Context
                        // is passed along with the VolleyError.
                        ServerResponse serverResponse = new ServerResponse(context, error);
                        if (listener != null) {
                            listener.onEventListener(null, serverResponse);
                        }
                    }
                }
        );
        // Adding request to volley request queue
        sr.setShouldCache(false);
        // Caching is turned off just before queuing, so every call reaches the server instead of
        // reusing a stored response; get, getDetail, cancel, cancelPayment and howToPayment all do
        // this.
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Loads one order together with its items and shipping method; the order id travels in the
     * POST form body, not in the URL.
     */
    public static void getDetail(final Context context, final String orderID, final OnOrderDetailResponseListener listener) {
        if (ApplicationInstance.user == null) {
            ServerResponse serverResponse = new ServerResponse("Session timeout! Please re-login again");
            if (listener != null) {
                listener.onEventListener(null, null, null, serverResponse);
            }

            return;
        }

        MyApplication application = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/getOrderDetail/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        // The anonymous subclass overrides getParams, and for a POST Volley sends that map as a
        // form-encoded body.
        StringRequest sr = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("status") == 0)  {
                                ServerResponse serverResponse = new ServerResponse(jsonObject) ;
                                if (listener != null) {
                                    listener.onEventListener(null, null, null, serverResponse);
                                }
                            } else {
                                // optJSONObject returns null when "data" is missing, which makes
                                // order null; getJSONObject on the next line then throws for the
                                // same input. The JSONException is caught below, so the listener
                                // receives only the parse error.
                                Order order = Order.convertToObject(jsonObject.optJSONObject("data"));
                                ShippingMethod shippingMethod = null;
                                JSONObject orderObj = jsonObject.getJSONObject("data");
                                // A missing "items" array gives an empty list, not null.
                                List<OrderItem> orderItems = OrderItem.convertToArray(orderObj.optJSONArray("items"));

                                // shippingMethod stays null when "shipping" is absent or JSON
                                // null, and that null is what the listener receives.
                                if (!orderObj.isNull("shipping")) { // with shipping method
                                    shippingMethod = ShippingMethod.convertToObject(orderObj.optJSONObject("shipping"));
                                    if (listener != null) {
                                        listener.onEventListener(order, orderItems, shippingMethod, null);
                                    }
                                } else { // without shipping method
                                    if (listener != null) {
                                        listener.onEventListener(order, orderItems, null, null);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onEventListener(null, null, null, serverResponse);
                            }
                        }
                    }},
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
                            listener.onEventListener(null, null, null, serverResponse);
                        }
                    }
                }
        ) {
            // Called by Volley when it builds the body. A null orderID is put into the map as is.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", orderID);

                return params;
            }
        };
        // Adding request to volley request queue
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts the order id to the cancelOrder endpoint and reads the reply exactly as getDetail
     * does, expecting "data" to hold an order object with "items" and an optional "shipping".
     */
    public static void cancel(final Context context, final String orderID, final OnOrderDetailResponseListener listener) {
        if (ApplicationInstance.user == null) {
            ServerResponse serverResponse = new ServerResponse("Session timeout! Please re-login again");
            if (listener != null) {
                listener.onEventListener(null, null, null, serverResponse);
            }

            return;
        }

        MyApplication application = (MyApplication) context.getApplicationContext();
        // Same URL layout as getOrderList, with the cancelOrder endpoint and the user's session as
        // the last segment.
        String url = String.format("%s/cancelOrder/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("status") == 0)  {
                                ServerResponse serverResponse = new ServerResponse(jsonObject) ;
                                if (listener != null) {
                                    listener.onEventListener(null, null, null, serverResponse);
                                }
                            } else {
                                // The parsing here is a copy of getDetail's. A change to the reply
                                // format has to be made in getDetail, cancel and cancelPayment
                                // alike.
                                Order order = Order.convertToObject(jsonObject.optJSONObject("data"));
                                ShippingMethod shippingMethod = null;
                                JSONObject orderObj = jsonObject.getJSONObject("data");
                                List<OrderItem> orderItems = OrderItem.convertToArray(orderObj.optJSONArray("items"));

                                if (!orderObj.isNull("shipping")) { // with shipping method
                                    shippingMethod = ShippingMethod.convertToObject(orderObj.optJSONObject("shipping"));
                                    if (listener != null) {
                                        listener.onEventListener(order, orderItems, shippingMethod, null);
                                    }
                                } else { // without shipping method
                                    if (listener != null) {
                                        listener.onEventListener(order, orderItems, null, null);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onEventListener(null, null, null, serverResponse);
                            }
                        }
                    }},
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
                            listener.onEventListener(null, null, null, serverResponse);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", orderID);

                return params;
            }
        };
        // Adding request to volley request queue
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts the order id to the cancelPayment endpoint; the reply is expected in the same order,
     * items and shipping shape as getDetail.
     */
    public static void cancelPayment(final Context context, final String orderID, final OnOrderDetailResponseListener listener) {
        if (ApplicationInstance.user == null) {
            ServerResponse serverResponse = new ServerResponse("Session timeout! Please re-login again");
            if (listener != null) {
                listener.onEventListener(null, null, null, serverResponse);
            }

            return;
        }

        MyApplication application = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/cancelPayment/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, ApplicationInstance.user.session);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("status") == 0)  {
                                ServerResponse serverResponse = new ServerResponse(jsonObject) ;
                                if (listener != null) {
                                    listener.onEventListener(null, null, null, serverResponse);
                                }
                            } else {
                                Order order = Order.convertToObject(jsonObject.optJSONObject("data"));
                                ShippingMethod shippingMethod = null;
                                JSONObject orderObj = jsonObject.getJSONObject("data");
                                List<OrderItem> orderItems = OrderItem.convertToArray(orderObj.optJSONArray("items"));

                                if (!orderObj.isNull("shipping")) { // with shipping method
                                    shippingMethod = ShippingMethod.convertToObject(orderObj.optJSONObject("shipping"));
                                    if (listener != null) {
                                        listener.onEventListener(order, orderItems, shippingMethod, null);
                                    }
                                } else { // without shipping method
                                    if (listener != null) {
                                        listener.onEventListener(order, orderItems, null, null);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onEventListener(null, null, null, serverResponse);
                            }
                        }
                    }},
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
                            listener.onEventListener(null, null, null, serverResponse);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("order_id", orderID);

                return params;
            }
        };
        // Adding request to volley request queue
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Unlike the other calls, this one needs no logged-in user: it never reads
     * ApplicationInstance.user and works even after the session has expired.
     */
    public static void howToPayment(final Context context, final OnHowToPaymentResponseListener listener) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        // The last path segment is the application's API_TOKEN rather than a user session.
        String url = String.format("%s/getHowToPayment/%s/%s", application.API_HOSTNAME_SHOPPING, application.API_KEY, application.API_TOKEN);
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (context instanceof AbstractFragmentActivity) {
                            ((AbstractFragmentActivity) context).showProgress(false);
                        } else if (context instanceof AbstractActivity) {
                            ((AbstractActivity) context).showProgress(false);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.optInt("status") == 0)  {
                                ServerResponse serverResponse = new ServerResponse(jsonObject) ;
                                if (listener != null) {
                                    listener.onEventListener(null, serverResponse);
                                }
                            } else {
                                // optString returns the empty string when "data" is missing, and
                                // the string form of the value when "data" is not a string, so
                                // message is never null on success.
                                String data = jsonObject.optString("data");
                                if (listener != null) {
                                    listener.onEventListener(data, null);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                            if (listener != null) {
                                listener.onEventListener(null, serverResponse);
                            }
                        }
                    }},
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
                            listener.onEventListener(null, serverResponse);
                        }
                    }
                }
        );
        // Adding request to volley request queue
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
