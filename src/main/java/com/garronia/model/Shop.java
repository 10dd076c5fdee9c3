/*
 * Maps shop settings from server JSON into a flat object and runs the two network calls that fetch
 * a shop, by login credentials or by preview code. Both calls build a POST URL from the
 * application's host and token and show the caller's progress indicator. They then queue an
 * uncached Volley request whose callbacks hide the indicator again. Each callback reports exactly
 * once to the listener, as either a parsed Shop or a ServerResponse error. The convert methods are
 * the shared parsing path used by both requests.
 */
package com.garronia.model;

import android.content.Context;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.AuthFailureError;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {
	public int id;
	public String uuid;
	public String name;
	public String detail;
	public String logo;
	public String theme_modify;
	public String email;
	public String currency = "$";
	public int coupon_using;
	public String coupon_passcode;
	public String telephone;
	public String logo_app;
	public String api_key;
	public int contact_show = 0;
	public String contact_label;
	public String info_scanner_label;
	public int enable_html_detail = 0;
	public int enable_cart = 0;
	public int can_save_image = 0;
	public int theme_doing;
	public int enable_coupon = 0;
	public int enable_member_public_content = 0;
	public int enable_member_private_content = 0;
	public int is_white_label = 0;
	public int is_radio_lockscreen_supported = 0;
	public int version;
	
	/**
	 * Returns null only for a null input; missing int keys become 0 and missing text keys become
	 * an empty string, so flags such as enable_cart read as disabled when the server omits them.
	 */
	public static Shop convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}

		Shop obj = new Shop();
		obj.id = data.optInt("id");
		obj.uuid = data.optString("uuid");
		obj.name = data.optString("name");
		obj.detail = data.optString("detail");
		obj.logo = data.optString("logo");
		obj.theme_modify = data.optString("theme_modify");
		obj.email = data.optString("email");
		obj.currency = data.optString("currency");
		obj.coupon_using = data.optInt("coupon_using");
		obj.coupon_passcode = data.optString("coupon_passcode");

		obj.telephone = data.optString("telephone");
		obj.logo_app = data.optString("logo_app");
		obj.api_key = data.optString("api_key");
		obj.contact_show = data.optInt("contact_show");
		obj.enable_cart = data.optInt("enable_cart");
		obj.can_save_image = data.optInt("can_save_image");

		// The isNull guard leaves contact_label and info_scanner_label null when the key is
		// missing or holds JSON null, instead of taking a text value from optString.
		if (!data.isNull("contact_label")) {
			obj.contact_label = data.optString("contact_label");
		}
		if (!data.isNull("info_scanner_label")) {
			obj.info_scanner_label = data.optString("info_scanner_label");
		}
		obj.enable_html_detail = data.optInt("enable_html_detail");
		obj.enable_coupon = data.optInt("enable_coupon");
		obj.enable_member_public_content = data
				.optInt("enable_member_public_content");
		obj.enable_member_private_content = data
				.optInt("enable_member_private_content");
		
		obj.is_white_label = data.optInt("is_white_label");
		obj.is_radio_lockscreen_supported = data.optInt("is_radio_lockscreen_supported");
		
		obj.version = data.optInt("version");
		
		return obj;
	}

	/**
	 * Always returns a list, empty for a null array; elements that are not JSON objects are
	 * dropped rather than added as null.
	 */
	public static List<Shop> convertToArray(JSONArray datas) {
		List<Shop> aShop = new ArrayList<Shop>();
		if (datas != null) {
			int max = datas.length();
			for (int i = 0; i < max; i++) {
				Shop obj = Shop.convertToObject(datas.optJSONObject(i));
				if (obj != null) {
					aShop.add(obj);
				}
			}
		}
		return aShop;
	}

	/**
	 * Receives a Shop with a null error on success, or a null Shop with an error otherwise; a
	 * success whose payload lacks a data object delivers null for both.
	 */
	public static interface OnResponseListener {
		public void onGetListener(Shop result, ServerResponse error);
	}

	/**
	 * Runs asynchronously: it returns once the request is queued, and the listener fires later on
	 * Volley's delivery thread. The context must be the application's own MyApplication-backed
	 * context, since its application context is cast without a check.
	 */
	public static void loginToShop(final Context context, final String email,
			final String password, final OnResponseListener listener) {
		// Declared final because the anonymous getParams below reads SALT_KEY from it when Volley
		// builds the request body.
		final MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		// With API_HOSTNAME h and API_TOKEN t the request goes to h/loginToShop/t; the credentials
		// travel only in the POST body.
		String url = String.format("%s/loginToShop/%s",
				myApplication.API_HOSTNAME, myApplication.API_TOKEN);

		// Only these three activity types have a progress indicator switched on, and each callback
		// below switches it off using the same type checks, so other contexts get no indicator.
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		} else if (context instanceof LoginManagerUserPasswordActivity) {
			((LoginManagerUserPasswordActivity) context).showProgress(true);
		}
		StringRequest sr = new StringRequest(Method.POST, url,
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

							// A missing or non-numeric status reads as 0, so any reply without a
							// nonzero status is treated as a server-side error and wrapped from
							// the whole reply object.
							int status = jObj.optInt("status");
							if (status == 0) {
								ServerResponse error = new ServerResponse(jObj);
								if (listener != null) {
									listener.onGetListener(null, error);
								}
							} else {
								// Any nonzero status counts as success; if data is absent,
								// convertToObject receives null and the listener gets a null Shop
								// with a null error.
								JSONObject data = jObj.optJSONObject("data");
								Shop result = Shop.convertToObject(data);

								if (listener != null) {
									listener.onGetListener(result, null);
								}
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON is reported with the localized
							// json_parse_error text rather than the raw response.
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
						// Network failures, timeouts and HTTP error statuses all arrive here, and
						// ServerResponse builds the error from the Volley failure using the
						// context.
						ServerResponse serverResponse = new ServerResponse(
								context, error);
						if (listener != null) {
							listener.onGetListener(null, serverResponse);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("email", email);
				params.put("password_md5", StringHelper.md5(password));
				String sha1 = StringHelper.SHA1(password
						+ myApplication.SALT_KEY);
				params.put("password_sha1", sha1);
				return params;
			}
		};
		// Disable cache
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	/**
	 * Same flow and listener contract as loginToShop, posting to searchByPreviewCode with a single
	 * preview_code form field instead of credentials.
	 */
	public static void searchByPreviewCode(final Context context,
			final String previewCode, final OnResponseListener listener) {
		final MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		String url = String.format("%s/searchByPreviewCode/%s",
				myApplication.API_HOSTNAME, myApplication.API_TOKEN);

		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		} else if (context instanceof LoginManagerUserPasswordActivity) {
			((LoginManagerUserPasswordActivity) context).showProgress(true);
		}
		StringRequest sr = new StringRequest(Method.POST, url,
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
							if (status == 0) {
								ServerResponse error = new ServerResponse(jObj);
								if (listener != null) {
									listener.onGetListener(null, error);
								}
							} else {
								JSONObject data = jObj.optJSONObject("data");
								Shop result = Shop.convertToObject(data);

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
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("preview_code", previewCode);
				return params;
			}
		};
		// Disable cache
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}
}
