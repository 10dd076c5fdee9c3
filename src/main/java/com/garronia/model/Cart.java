/*
 * Holds a shopping cart's header fields and exchanges it with the shopping server. get, addToCart
 * and selectShippingMethod POST to endpoints that share one reply envelope, which is parsed into a
 * Cart, its CartItem list and its ShippingMethod list; confirmOrder's reply becomes an Order
 * instead. Each call builds its URL from the shopping host, the API key and a session, and toggles
 * the calling activity's progress indicator around the request. It then queues a Volley request
 * whose form body carries the device token. Each reply produces one listener call, with parsed
 * data on success or a ServerResponse on failure. Cart is also Parcelable, writing and reading its
 * fields in one fixed order.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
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

public class Cart implements Parcelable{

	/**
	 * All fields are public and are filled only by convertToObject or the Parcel constructor;
	 * nothing here checks their values.
	 */
	public int id;
	public String uuid;
	public int user;
	public String device_token;
	public String updated;
	public int shipping_method;
	public int user_address;
	public int total_quantity;
	public int shop;

	
	/**
	 * Listener for get, addToCart and selectShippingMethod. On success serverResponse is null and
	 * the first three arguments come from the reply; on any failure those three are null and
	 * serverResponse describes it. A success reply without a data object passes all four as null.
	 */
	public static interface OnCartResponseListener {
		public void onEventListener(Cart cart,List<CartItem> aCartItem,List<ShippingMethod> aShippingMethod,ServerResponse serverResponse);
	}
	
	/**
	 * Listener for confirmOrder. The success path passes order with a null serverResponse, and
	 * every failure path passes a null order with a ServerResponse.
	 */
	public static interface OnConfirmOrderResponseListener {
		public void onEventListener(Order order,ServerResponse serverResponse );
	}
	

	/**
	 * Returns null for a null object. Otherwise a missing int key becomes 0 and a missing string
	 * key gets optString's default rather than null, so an object holding only id 7 yields id 7
	 * and shop 0.
	 */
	public static Cart convertToObject(JSONObject data)	{
		
		Cart model = null;
		
		if(data != null)	{
			model = new Cart();

			model.id = data.optInt("id");
			model.uuid = data.optString("uuid");
			model.user = data.optInt("user");
			model.device_token  = data.optString("device_token");
			model.updated = data.optString("updated");
			model.shipping_method = data.optInt("shipping_method");
			model.user_address = data.optInt("user_address");
			model.total_quantity = data.optInt("total_quantity");
			model.shop = data.optInt("shop");

		}

		return model;	
	}

	/**
	 * Never returns null: a null array gives an empty list. Entries that are not JSON objects
	 * convert to null and are skipped, so an array of object, number, object yields two carts.
	 */
	public static List<Cart> convertToArray(JSONArray datas){

		List<Cart> aModel = null;
		if(datas == null)	{
			aModel = new ArrayList<Cart>();
		}
		else	{

			aModel = new ArrayList<Cart>();
			int max = datas.length();
			for(int i  = 0; i < max; i++)	{
				Cart model = convertToObject(datas.optJSONObject(i));
				if(model != null)	{
					aModel.add(model);
				}
			}
		}

		return aModel;		
	}



	/**
	 * Used by convertToObject; every field starts at its Java default.
	 */
	public Cart()	{

	}


	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
	 * means changing both methods together, or values shift into the wrong fields.
	 */
	public Cart(Parcel source)	{
		this.id = source.readInt();
		this.uuid = source.readString();
		this.user = source.readInt();
		this.device_token = source.readString();
		this.updated = source.readString();
		this.shipping_method = source.readInt();
		this.user_address = source.readInt();
		this.total_quantity = source.readInt();
		this.shop = source.readInt();

	}




	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.uuid);
		dest.writeInt(this.user);
		dest.writeString(this.device_token);
		dest.writeString(this.updated);
		dest.writeInt(this.shipping_method);
		dest.writeInt(this.user_address); 
		dest.writeInt(this.total_quantity);
		dest.writeInt(this.shop);
	}


	/**
	 * Android looks up this public static field by the name CREATOR to rebuild Carts and Cart
	 * arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
		public Cart createFromParcel(Parcel source) {
			return new Cart(source);
		}

		public Cart[] newArray(int size) {
			return new Cart[size];
		}
	};


	

	/**
	 * Fetches the current cart. The showProgress flag guards the show call here and the hide calls
	 * in both callbacks alike, so passing false leaves the indicator untouched throughout.
	 */
	public static void get(final Context context,final boolean showProgress,final OnCartResponseListener listener)	{

		MyApplication appInstance = (MyApplication)context.getApplicationContext();
		
		// Falls back to the app-wide token when nobody is logged in; a logged-in user's session
		// replaces it.
		String session = appInstance.API_TOKEN;
		
		if(ApplicationInstance.user != null){
			session = ApplicationInstance.user.session;
		}
		
		// For example host h, key k and session s give h/getCart/k/s; the session travels in the
		// path, not in the body.
		String url = String.format("%s/getCart/%s/%s",appInstance.API_HOSTNAME_SHOPPING,appInstance.API_KEY,session);


		if(showProgress)	{
			// AbstractFragmentActivity is tested first. A context of neither type, such as the
			// application context, gets no indicator, but the request still runs.
			if(context instanceof AbstractFragmentActivity){
				((AbstractFragmentActivity)context).showProgress(true);
			}
			else if(context instanceof AbstractActivity){
				((AbstractActivity)context).showProgress(true);
			}

		}

		// POST even though it only reads. Volley sends the map from getParams as a form-encoded
		// body and later runs exactly one of the two listeners below.
		StringRequest sr = new StringRequest(Method.POST,url,new Response.Listener<String>()	{

			@Override
			public void onResponse(String responseString)	{
				// Hides the indicator before parsing, so it goes away even if parsing fails.
				if(showProgress)	{
					if(context instanceof AbstractFragmentActivity){
						((AbstractFragmentActivity)context).showProgress(false);
					}
					else if(context instanceof AbstractActivity){
						((AbstractActivity)context).showProgress(false);
					}


				}

				try	{


					JSONObject responseJSON = new JSONObject(responseString);
					// A missing status key reads as 0 and so takes the failure branch.
					int status = responseJSON.optInt("status");
					
					// Status 0 marks a failure, and the whole reply object is wrapped into the
					// ServerResponse for the caller.
					if(status == 0)	{

						ServerResponse serverResponse = new ServerResponse(responseJSON);

						if(listener != null)	{
							listener.onEventListener(null, null, null,serverResponse);
						}

					}
					else	{

						// Any non-zero status counts as success; the payload sits under data with
						// the keys cart, items and shipping_choices.
						JSONObject jsonData = responseJSON.optJSONObject("data");
						
						if(jsonData != null){
							
							// A missing cart object gives a null cart, while missing items or
							// shipping_choices arrays give empty lists rather than null.
							Cart cart = Cart.convertToObject(jsonData.optJSONObject("cart"));
							List<CartItem> aCartItem = CartItem.convertToArray(jsonData.optJSONArray("items"));
							List<ShippingMethod> aShippingMethod = ShippingMethod.convertToArray(jsonData.optJSONArray("shipping_choices"));
							
							if(listener != null)	{
								listener.onEventListener(cart, aCartItem, aShippingMethod,null);
							}

						}
						else if(listener != null){

							// Success without a data object reaches the listener with all four
							// arguments null, which callers have to tell apart from the other
							// outcomes.
							listener.onEventListener(null, null, null,null);
						}

					}

				}


				catch(JSONException e)	{
					// Only a body that is not valid JSON lands here. It is reported with a
					// localized parse-error message in place of the server's reply.
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));

					if(listener != null)	{
						listener.onEventListener(null, null, null,serverResponse);
					}

				}


			}

		},
		new Response.ErrorListener()	{

			@Override
			public void onErrorResponse(VolleyError error)	{	
				if(showProgress)	{
					if(context instanceof AbstractFragmentActivity){
						((AbstractFragmentActivity)context).showProgress(false);
					}
					else if(context instanceof AbstractActivity){
						((AbstractActivity)context).showProgress(false);
					}
				}

				// Network, timeout and HTTP error statuses arrive here. The indicator is hidden
				// first so it does not stay on after a failure.
				ServerResponse serverResponse = new ServerResponse(context,error);

				if(listener != null)	{
					listener.onEventListener(null, null, null,serverResponse);
				}

			}	 	
		})	{
			// Volley calls this while building the POST body; the registration ID is read from the
			// application at that moment, not when get was called.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String,String>();
				
				MyApplication appInstance = (MyApplication)context.getApplicationContext();
				
				params.put("device_token", appInstance.GCM_REGISTRATION_ID);
				
				

				return params;
			};
		};
		// Turns off Volley's response cache for this request, so a stored reply is never reused
		// for a later call.
		sr.setShouldCache(false);
		// Returns at once; the listener fires only later, when Volley delivers the reply or the
		// error.
		MyApplication.getInstance().addToRequestQueue(sr);

	}
	
	
	
	
	/**
	 * Adds a product to the given cart and answers with the same listener shape as get. Unlike
	 * get, the progress indicator is always shown here and always hidden in both callbacks.
	 */
	public static void addToCart(final Context context,final String cartUUID,final String productUUID,final int quantity,final OnCartResponseListener listener){


		MyApplication appInstance = (MyApplication)context.getApplicationContext();
		String session = appInstance.API_TOKEN;
		if(ApplicationInstance.user != null)	{
			session = ApplicationInstance.user.session;
		}
		
		String url = String.format("%s/addToCart/%s/%s",appInstance.API_HOSTNAME_SHOPPING,appInstance.API_KEY,session);

		
			// No flag guards this call, so any activity of either type shows the indicator for
			// every add.
			if(context instanceof AbstractFragmentActivity){
				((AbstractFragmentActivity)context).showProgress(true);
			}
			else if(context instanceof AbstractActivity){
				((AbstractActivity)context).showProgress(true);
			}



		StringRequest sr = new StringRequest(Method.POST,url,new Response.Listener<String>()	{

			@Override
			public void onResponse(String responseString)	{

				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}




				try	{

					JSONObject responseJSON = new JSONObject(responseString);
					int status = responseJSON.optInt("status");
					
					

					if(status == 0)	{	
						
						ServerResponse serverResponse = new ServerResponse(responseJSON);

						if(listener != null)	{
							listener.onEventListener(null,null,null,serverResponse);
						}

					}
					else	{

						JSONObject jsonData = responseJSON.optJSONObject("data");
						
						if(jsonData != null){
							
							Cart cart = Cart.convertToObject(jsonData.optJSONObject("cart"));
							List<CartItem> aCartItem = CartItem.convertToArray(jsonData.optJSONArray("items"));
							List<ShippingMethod> aShippingMethod = ShippingMethod.convertToArray(jsonData.optJSONArray("shipping_choices"));
							
							if(listener != null)	{
								listener.onEventListener(cart, aCartItem, aShippingMethod,null);
							}

						}
						else if(listener != null){

							listener.onEventListener(null, null, null,null);
						}
						
						

					}

				}

				catch(JSONException e)	{
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));

					if(listener != null)	{
						listener.onEventListener(null,null,null,serverResponse);
					}

				}


			}

		},
		new Response.ErrorListener()	{

			@Override
			public void onErrorResponse(VolleyError error)	{	
				
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}

				
				ServerResponse serverResponse = new ServerResponse(context,error);

				if(listener != null)	{
					listener.onEventListener(null,null,null,serverResponse);
				}

			}	 	
		})	{
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String,String>();
				
				MyApplication appInstance = (MyApplication)context.getApplicationContext();
				
				params.put("cart", cartUUID);
				params.put("product", productUUID);
				
				// -1 leaves the quantity key out of the body entirely. Any other value, including
				// 0, is sent as its decimal string; for example 3 becomes "3".
				if(quantity != -1)	{
					params.put("quantity", String.valueOf(quantity));
				}
				
				params.put("device_token", appInstance.GCM_REGISTRATION_ID);
				
				
				return params;

			};
		};
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);

	}





	/**
	 * Sets the cart's shipping method by id and returns the refreshed cart payload in the same
	 * shape as get and addToCart, with the same status and data rules.
	 */
	public static void selectShippingMethod(final Context context,final String shippingMethodID,final OnCartResponseListener listener)	{

		MyApplication appInstance = (MyApplication)context.getApplicationContext();
		
		String session = appInstance.API_TOKEN;
		if(ApplicationInstance.user != null)	{
			session = ApplicationInstance.user.session;
		}
		
		Log.i("SHIPPING_METOHD_ID", shippingMethodID);

		String url = String.format("%s/selectShippingMethod/%s/%s",appInstance.API_HOSTNAME_SHOPPING,appInstance.API_KEY,session);


			if(context instanceof AbstractFragmentActivity){
				((AbstractFragmentActivity)context).showProgress(true);
			}
			else if(context instanceof AbstractActivity){
				((AbstractActivity)context).showProgress(true);
			}


		StringRequest sr = new StringRequest(Method.POST,url,new Response.Listener<String>()	{

			@Override
			public void onResponse(String responseString)	{

				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}

				try	{
					
					JSONObject responseJSON = new JSONObject(responseString);
					int status = responseJSON.optInt("status");
					if(status == 0)	{
						
						ServerResponse serverResponse = new ServerResponse(responseJSON);
						
						if(listener != null)	{
							listener.onEventListener(null, null,null,serverResponse);
						}
						
					}
					else	{
						
						JSONObject jsonData = responseJSON.optJSONObject("data");
						
						if(jsonData != null){
							
							Cart cart = Cart.convertToObject(jsonData.optJSONObject("cart"));
							List<CartItem> aCartItem = CartItem.convertToArray(jsonData.optJSONArray("items"));
							List<ShippingMethod> aShippingMethod = ShippingMethod.convertToArray(jsonData.optJSONArray("shipping_choices"));
							
							if(listener != null)	{
								listener.onEventListener(cart, aCartItem, aShippingMethod,null);
							}

						}
						else if(listener != null){
							
							listener.onEventListener(null, null,null,null);
						}
						
						
		
					}
					
					
				}


				catch(JSONException e)	{
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));

					if(listener != null)	{
						listener.onEventListener(null, null,null,serverResponse);
					}

				}


			}

		},
		new Response.ErrorListener()	{

			@Override
			public void onErrorResponse(VolleyError error)	{	
				
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}

				
				ServerResponse serverResponse = new ServerResponse(context,error);

				if(listener != null)	{
					listener.onEventListener(null, null,null,serverResponse);
				}

			}	 	
		})	{
			// The body holds only the chosen method id and the device token; which cart it applies
			// to rests on the session in the URL.
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String,String>();
				
				MyApplication appInstance = (MyApplication)context.getApplicationContext();
				
				
				Log.i("SHIPPING_METHOD_ID", shippingMethodID);
				params.put("shipping_method", shippingMethodID);
				
				
				params.put("device_token", appInstance.GCM_REGISTRATION_ID);
				
				return params;

			};
		};
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);

	}




	/**
	 * Places the order for the current cart with a shipping address and a free-text message. On
	 * success it yields an Order built from the data object rather than a refreshed Cart.
	 */
	public static void confirmOrder(final Context context,final String shippingAddressID,final String message,final OnConfirmOrderResponseListener listener)	{

		MyApplication appInstance = (MyApplication)context.getApplicationContext();
		
		String session = appInstance.API_TOKEN;
		if(ApplicationInstance.user != null)	{
			session = ApplicationInstance.user.session;
		}
		
		String url = String.format("%s/confirmOrder/%s/%s",appInstance.API_HOSTNAME_SHOPPING,appInstance.API_KEY,session);


			if(context instanceof AbstractFragmentActivity){
				((AbstractFragmentActivity)context).showProgress(true);
			}
			else if(context instanceof AbstractActivity){
				((AbstractActivity)context).showProgress(true);
			}



		StringRequest sr = new StringRequest(Method.POST,url,new Response.Listener<String>()	{

			@Override
			public void onResponse(String responseString)	{
				
				// Logs the raw body before parsing, so it appears even when the body turns out not
				// to be valid JSON.
				Log.i("RESPONSE STRING", "RESPONSE STRING CART:"+responseString);

				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}




				try	{	

					JSONObject responseJSON = new JSONObject(responseString);
					int status = responseJSON.optInt("status");
					// Same status rule as the cart calls: 0, or a missing status, is a failure.
					if(status == 0)	{
						
						ServerResponse serverResponse = new ServerResponse(responseJSON);
						
						if(listener != null)	{
							listener.onEventListener(null,serverResponse);
						}
						
					}
					else	{
						
						// The whole data object is handed to Order.convertToObject; unlike the
						// cart calls, there is no separate branch for a missing data object.
						JSONObject jsonData = responseJSON.optJSONObject("data");
						Order order = Order.convertToObject(jsonData);
						if(listener != null)	{
							listener.onEventListener(order, null);
						}
					}

				}


				catch(JSONException e)	{
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));

					if(listener != null)	{
						listener.onEventListener(null,serverResponse);
					}

				}


			}

		},
		new Response.ErrorListener()	{

			@Override
			public void onErrorResponse(VolleyError error)	{	
				
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}

				
				ServerResponse serverResponse = new ServerResponse(context,error);

				if(listener != null)	{
					listener.onEventListener(null,serverResponse);
				}

			}	 	
		})	{
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> params = new HashMap<String,String>();
				
				MyApplication appInstance = (MyApplication)context.getApplicationContext();
				
				// Both strings are put into the body as given.
				params.put("shipping_address", shippingAddressID);
				params.put("message", message);
				// Sent unchanged on every confirmation, alongside the device token; only the
				// address and message vary per call.
				params.put("channel","android");
				params.put("device_token", appInstance.GCM_REGISTRATION_ID);
				return params;

			};
		};
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);

	}


}
