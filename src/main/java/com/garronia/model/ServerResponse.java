/*
 * Carries an error from one of three sources: the server's JSON reply, a local message, or a
 * Volley network failure.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.VolleyError;
import com.garronia.app.R;

import org.json.JSONObject;

/**
 * An error answer: the server's code (never null) and the detail shown to the user.
 */
public class ServerResponse {
	/**
	 * Starts as "" so the message and network constructors leave it non-null.
	 */
	public String code = "";
	public String detail;

	public ServerResponse(JSONObject reply) {
		// optString gives "" for a missing key.
		code = reply.optString("code");
		detail = reply.optString("detail");
	}

	public ServerResponse(String detail) {
		this.detail = detail;
	}

	public ServerResponse(Context context, VolleyError error) {
		if (error != null && error.networkResponse != null) {
			// The HTTP status becomes the code, for example "404"; a timeout with no response
			// keeps "".
			code = String.valueOf(error.networkResponse.statusCode);
		}
		// The user sees the same generic network message whatever the status.
		detail = context.getString(R.string.network_error);
	}
}
