/*
 * Holds a member parsed from the API's JSON and sends the member requests: login, register,
 * profile edit, forgot password and change password. Each request builds its URL with url(), from
 * the API host, an operation name, the API key and a last segment. That last segment is the app
 * token for calls made before login, or the logged-in member's session from
 * ApplicationInstance.user for calls made after. Replies come back through ApiRequest. memberReply
 * turns a successful reply into a User and hands it or the error to the caller's listener.
 */
package com.garronia.model;

import android.content.Context;

import co.th.nister.libraryproject.StringHelper;

import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member and the member calls of the web API. Calls for the logged-in member carry
 * its session in place of the API token.
 */
public class User {
	/**
	 * Filled only by convertToObject. A key missing from the reply leaves 0 for id and an empty
	 * string for the text fields, never null.
	 */
	public int id;
	public String uuid;
	public String email;
	public String name;
	public String lastname;
	public CustomImage image;
	/**
	 * The value that editProfile and changePassword put in the URL where the other calls put the
	 * app token.
	 */
	public String session;

	public static interface OnLoginListener {
		/**
		 * On error, user is null. On success, error is null.
		 */
		public void onEventListener(User user, ServerResponse error);
	}

	public static interface OnForgotPasswordListener {
		public void onEventListener(ServerResponse error);
	}

	public static interface OnChangePasswordListener {
		public void onEventListener(User user, ServerResponse error);
	}

	/**
	 * A null object gives null. Each field uses optInt or optString, so absent keys fall back to
	 * defaults and throw nothing. The image is parsed from the nested "image" object.
	 */
	public static User convertToObject(JSONObject data) throws JSONException {
		if (data == null) {
			return null;
		}
		User obj = new User();
		obj.id = data.optInt("id");
		obj.uuid = data.optString("uuid");
		obj.email = data.optString("email");
		obj.name = data.optString("name");
		obj.lastname = data.optString("lastname");
		obj.image = CustomImage.convertToObject(data.optJSONObject("image"));
		obj.session = data.optString("session");
		return obj;
	}

	/**
	 * Joins four segments with "/": for example, op "memberLogin" gives
	 * API_HOSTNAME/memberLogin/API_KEY/token.
	 */
	private static String url(Context context, String op, String tokenOrSession) {
		MyApplication myApplication = (MyApplication) context.getApplicationContext();
		return String.format("%s/%s/%s/%s", myApplication.API_HOSTNAME, op, myApplication.API_KEY, tokenOrSession);
	}

	private static String token(Context context) {
		return ((MyApplication) context.getApplicationContext()).API_TOKEN;
	}

	/** The password as a login sends it: its md5 and SHA1(password + salt key), as Shop.loginToShop does. */
	private static Map<String, String> passwordParams(Context context, String password) {
		// Returns a fresh mutable map, so login and register can add their own fields to it.
		Map<String, String> params = new HashMap<String, String>();
		params.put("password_md5", StringHelper.md5(password));
		params.put("password_sha1", StringHelper.SHA1(password + ((MyApplication) context.getApplicationContext()).SALT_KEY));
		return params;
	}

	/** Answers the member the reply's data holds, or the error. */
	private static ApiRequest.OnReplyListener memberReply(final OnLoginListener listener) {
		return new ApiRequest.OnReplyListener() {
			@Override
			public void onReply(Object data, ServerResponse error) throws JSONException {
				// The data is cast to JSONObject only when there is no error, so a failed reply
				// never reaches convertToObject.
				listener.onEventListener(error == null ? convertToObject((JSONObject) data) : null, error);
			}
		};
	}

	public static void login(Context context, String email, String password, OnLoginListener listener) {
		Map<String, String> params = passwordParams(context, password);
		params.put("email", email);
		// The app token is used here, since no session exists yet.
		ApiRequest.post(context, url(context, "memberLogin", token(context)), params, memberReply(listener));
	}

	/** Registers a member; the answer is the new member, logged in. */
	public static void register(Context context, String email, String name, String lastname, String password, OnLoginListener listener) {
		Map<String, String> params = passwordParams(context, password);
		params.put("email", email);
		params.put("name", name);
		params.put("lastname", lastname);
		ApiRequest.post(context, url(context, "memberRegister", token(context)), params, memberReply(listener));
	}

	/** Changes the logged-in member's name and last name; the answer is the updated member. */
	public static void editProfile(Context context, String name, String lastname, OnLoginListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", name);
		params.put("lastname", lastname);
		// ApplicationInstance.user must be set. If it is null, reading its session throws
		// NullPointerException before any request is sent.
		ApiRequest.post(context, url(context, "editProfile", ApplicationInstance.user.session), params, memberReply(listener));
	}

	public static void forgotPassword(Context context, String email, final OnForgotPasswordListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		// The reply data is ignored; only success or the error reaches the listener.
		ApiRequest.post(context, url(context, "forgotPassword", token(context)), params, new ApiRequest.OnReplyListener() {
			@Override
			public void onReply(Object data, ServerResponse error) {
				listener.onEventListener(error);
			}
		});
	}

	/** The three passwords come hashed as SHA1(password + salt key). */
	public static void changePassword(Context context, String oldPassword, String newPassword, String confirmPassword,
			final OnChangePasswordListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		// Passed into the map exactly as the caller gives them. Any hashing is the caller's job.
		params.put("old_password", oldPassword);
		params.put("new_password", newPassword);
		params.put("confirm_password", confirmPassword);
		// Also needs a logged-in member for its session, like editProfile.
		ApiRequest.post(context, url(context, "changePassword", ApplicationInstance.user.session), params, new ApiRequest.OnReplyListener() {
			@Override
			public void onReply(Object data, ServerResponse error) throws JSONException {
				listener.onEventListener(error == null ? convertToObject((JSONObject) data) : null, error);
			}
		});
	}
}
