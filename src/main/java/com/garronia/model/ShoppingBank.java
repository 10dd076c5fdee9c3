/*
 * Represents a shop's bank account, parsed from server JSON and passed between Android components
 * as a Parcelable. get fetches the account list with a GET request whose URL carries the API key
 * and token. It turns the reply's data array into objects through convertToArray, which uses
 * convertToObject for each element. Progress is shown before the request is queued and hidden in
 * whichever callback runs. The listener is called once, with either the list or an error.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingBank implements Parcelable {
	public String bank_name;
	public int shopping_bank_id;
	public String uuid;
	public String branch;
	public String name;
	public String number;
	public int bank;
	public int shop;
	public String imageURL;

	/**
	 * Returns null only for a null input; absent keys give 0 or an empty string.
	 */
	public static ShoppingBank convertToObject(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		ShoppingBank shoppingBank = new ShoppingBank();
		shoppingBank.bank_name = obj.optString("bank_name");
		// The JSON key id is stored as shopping_bank_id, and bank_image as imageURL, so the field
		// names differ from the server keys.
		shoppingBank.shopping_bank_id = obj.optInt("id");
		shoppingBank.uuid = obj.optString("uuid");
		shoppingBank.branch = obj.optString("branch");
		shoppingBank.name = obj.optString("name");
		shoppingBank.number = obj.optString("number");
		shoppingBank.bank = obj.optInt("bank");
		shoppingBank.shop = obj.optInt("shop");
		shoppingBank.imageURL = obj.optString("bank_image");

		return shoppingBank;
	}

	/**
	 * Never returns null: a null array gives an empty list, and non-object elements are skipped.
	 */
	public static List<ShoppingBank> convertToArray(JSONArray datas) {
		List<ShoppingBank> aObj = new ArrayList<ShoppingBank>();
		if (datas != null) {
			int max = datas.length();
			for (int i = 0; i < max; i++) {
				ShoppingBank obj = ShoppingBank.convertToObject(datas
						.optJSONObject(i));
				if (obj != null) {
					aObj.add(obj);
				}
			}
		}
		return aObj;
	}

	public ShoppingBank() {
	}

	/**
	 * Reads values in the exact order writeToParcel writes them; both methods must change together
	 * when a field is added.
	 */
	public ShoppingBank(Parcel source) {
		this.bank_name = source.readString();
		this.shopping_bank_id = source.readInt();
		this.uuid = source.readString();
		this.branch = source.readString();
		this.name = source.readString();
		this.number = source.readString();
		this.bank = source.readInt();
		this.shop = source.readInt();
		this.imageURL = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.bank_name);
		dest.writeInt(this.shopping_bank_id);
		dest.writeString(this.uuid);
		dest.writeString(this.branch);
		dest.writeString(this.name);
		dest.writeString(this.number);
		dest.writeInt(this.bank);
		dest.writeInt(this.shop);
		dest.writeString(this.imageURL);
	}

	public static final Parcelable.Creator<ShoppingBank> CREATOR = new Parcelable.Creator<ShoppingBank>() {
		public ShoppingBank createFromParcel(Parcel source) {
			return new ShoppingBank(source);
		}

		public ShoppingBank[] newArray(int size) {
			return new ShoppingBank[size];
		}
	};

	/**
	 * On success the list is non-null but may be empty; on failure the list is null and the error
	 * is set.
	 */
	public static interface OnResponseListener {
		public void onGetListener(List<ShoppingBank> result, ServerResponse error);
	}

	/**
	 * Returns immediately after queueing; results arrive later through the listener. Only
	 * AbstractFragmentActivity, AbstractActivity and LoginManagerUserPasswordActivity contexts get
	 * the progress indicator toggled.
	 */
	public static void get(final Context context,
			final OnResponseListener listener) {
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		// With host h, key k and token t the URL is h/getShoppingBank/k/t, so no request body or
		// parameters are needed.
		String url = String.format("%s/getShoppingBank/%s/%s",
				myApplication.API_HOSTNAME, myApplication.API_KEY,
				myApplication.API_TOKEN);

		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		} else if (context instanceof LoginManagerUserPasswordActivity) {
			((LoginManagerUserPasswordActivity) context).showProgress(true);
		}
		StringRequest sr = new StringRequest(Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (context instanceof AbstractFragmentActivity) {
							((AbstractFragmentActivity) context)
									.showProgress(false);
						} else if (context instanceof AbstractActivity) {
							((AbstractActivity) context).showProgress(false);
						} else if (context instanceof LoginManagerUserPasswordActivity) {
							((LoginManagerUserPasswordActivity) context)
									.showProgress(false);
						}
						try {
							JSONObject jObj = new JSONObject(response);

							int status = jObj.optInt("status");
							// A missing status reads as 0 and is treated as a server error built
							// from the full reply.
							if (status == 0) {
								ServerResponse error = new ServerResponse(jObj);
								if (listener != null) {
									listener.onGetListener(null, error);
								}
							} else {
								// If data is absent or not an array, convertToArray receives null
								// and the listener gets an empty list, not null.
								JSONArray data = jObj.optJSONArray("data");
								List<ShoppingBank> result = convertToArray(data);
								if (listener != null) {
									listener.onGetListener(result, null);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ServerResponse error = new ServerResponse(context
									.getString(R.string.json_parse_error));
							if (listener != null) {
								listener.onGetListener(null, error);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (context instanceof AbstractFragmentActivity) {
							((AbstractFragmentActivity) context)
									.showProgress(false);
						} else if (context instanceof AbstractActivity) {
							((AbstractActivity) context).showProgress(false);
						} else if (context instanceof LoginManagerUserPasswordActivity) {
							((LoginManagerUserPasswordActivity) context)
									.showProgress(false);
						}
						ServerResponse serverResponse = new ServerResponse(
								context, error);
						if (listener != null) {
							listener.onGetListener(null, serverResponse);
						}
					}
				});
		// Disable cache
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}
}
