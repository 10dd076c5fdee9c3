/*
 * Parses one theme button-bar entry from server JSON into plain fields, including a nested image
 * path.
 */
package com.garronia.model;

import org.json.JSONObject;

public class ThemeButtonBar {
	public String uuid;
	public String button_image;
	public String color;
	public String modify;
	public String button_image_path;

	public static ThemeButtonBar convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}
		ThemeButtonBar obj = new ThemeButtonBar();
		obj.uuid = data.optString("uuid");
		obj.button_image = data.optString("button_image");
		obj.color = data.optString("color");
		obj.modify = data.optString("modify");

		// button_image_path stays null when the entry has no image object, and is empty when image
		// lacks patch9.
		JSONObject image = data.optJSONObject("image");
		if (image != null) {
			obj.button_image_path = image.optString("patch9");
		}

		return obj;
	}
}
