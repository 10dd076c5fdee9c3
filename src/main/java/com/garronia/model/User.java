package com.garronia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member and the member calls of the web API.
 */
public class User {
	public int id;
	public String uuid;
	public String email;
	public String name;
	public String lastname;
	public CustomImage image;
	public String session;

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
}
