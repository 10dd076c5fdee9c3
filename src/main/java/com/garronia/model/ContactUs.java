/*
 * Loads the list of contact entries, each with a name, value and type, using a GET request to the
 * general API host, and passes them to a listener. get builds the URL from the API key and the
 * app-wide token and shows the activity's progress indicator. It then parses the array under data
 * with convertToArray. Failures arrive as a ServerResponse instead of a list.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.Request.Method;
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

public class ContactUs {

	/**
	 * On every path exactly one argument is non-null: the list, possibly empty, on success, and
	 * serverResponse otherwise.
	 */
	public static interface OnResponseListener	{
		public void onGetListener(List<ContactUs> aContactUs,ServerResponse  serverResponse);
	}
	public int id;
	public String uuid;
	public String name;
	public String value;
	public String type;

	/**
	 * Returns null for a null object; missing keys give 0 or optString's default.
	 */
	public static ContactUs convertToObject(JSONObject data)	{

		ContactUs model = null;

		if(data != null)	{

			model = new ContactUs();

			model.id = data.optInt("id");
			model.uuid = data.optString("uuid");
			model.name = data.optString("name");
			model.value = data.optString("value");
			model.type = data.optString("type");
		
			
			
		}

		return model;


	}


	/**
	 * A null array gives an empty list, and entries that are not objects are skipped, so a success
	 * reply without data still yields an empty, non-null list.
	 */
	public static List<ContactUs> convertToArray(JSONArray data)	{

		List<ContactUs> aModel = new ArrayList<ContactUs>();

		if(data != null)	{

			int max = data.length();

			for(int i = 0; i < max; i++)	{

				JSONObject jsonObj = data.optJSONObject(i);
				ContactUs model = convertToObject(jsonObj);
				if(model != null)	{

					aModel.add(model);

				}

			}

		}

		return aModel;
	}
	

	public static void get(final Context context,final OnResponseListener listener)	{
		MyApplication appInstance = (MyApplication)context.getApplicationContext();

		// Always uses API_TOKEN, even when a user is logged in, and the general host rather than
		// the shopping host; for example host h, key k and token t give h/getContactUs/k/t.
		String url = String.format("%s/getContactUs/%s/%s",appInstance.API_HOSTNAME,appInstance.API_KEY, appInstance.API_TOKEN);

		if(context instanceof AbstractFragmentActivity){
			((AbstractFragmentActivity)context).showProgress(true);
		}
		else if(context instanceof AbstractActivity){
			((AbstractActivity)context).showProgress(true);
		}

		// A GET with no body, so unlike the cart calls there is no getParams override and no
		// device token is sent.
		StringRequest sr = new StringRequest(Method.GET,url,new Response.Listener<String>()	{

			@Override
			public void onResponse(String responseString) {
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}


				try	{

					JSONObject responseJSON = new JSONObject(responseString);
					// A missing status key reads as 0 and is handled as a failure.
					int status = responseJSON.optInt("status");
					if(status == 0)	{ // FAIL

						ServerResponse serverResponse = new ServerResponse(responseJSON);
						if(listener != null)	{
							listener.onGetListener(null,serverResponse);
						}

					}
					else	{  // SUCCESS

						List<ContactUs> aContactUs = convertToArray(responseJSON.optJSONArray("data"));
						if(listener != null)	{
							listener.onGetListener(aContactUs,null);
						}



					}
				}
				catch(JSONException e)	{
					// Only malformed JSON reaches here; the listener gets a localized parse-error
					// message.
					e.printStackTrace();
					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));

					if(listener != null)	{
						listener.onGetListener(null,serverResponse);
					}
				}


				
			}
		},
		new Response.ErrorListener()	{

			@Override
			public void onErrorResponse(VolleyError error) {

				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity)context).showProgress(false);
				}
				else if(context instanceof AbstractActivity){
					((AbstractActivity)context).showProgress(false);
				}

				// Network, timeout and HTTP error statuses are wrapped with the context so the
				// listener gets a ServerResponse, after the indicator is hidden.
				ServerResponse serverResponse = new ServerResponse(context,error);
				if(listener != null)	{
					listener.onGetListener(null,serverResponse);
				}

			}
		}
		);

		// Each call reaches the server, because Volley does not store or reuse this reply.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);


	}
	
}
