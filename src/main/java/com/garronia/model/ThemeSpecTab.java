/*
 * One tab of the theme spec, parsed from JSON: its name, icon file, feature number, optional
 * parameter and layout code. convertToArray builds the list ThemeSpec keeps, skipping entries that
 * are not objects.
 */
package com.garronia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeSpecTab {
	public String name;
	public String icon_image;
	public int feature;
	public String parameter;
	public String layout_code;

	public static ThemeSpecTab convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}
		ThemeSpecTab obj = new ThemeSpecTab();
		obj.name = data.optString("name");
		obj.icon_image = data.optString("icon_image");
		obj.feature = data.optInt("feature");
		// isNull is true for a missing key and for JSON null. Here Android's optString would turn
		// JSON null into the text "null", so the field stays null in both cases instead.
		if (!data.isNull("parameter")) {
			obj.parameter = data.optString("parameter");
		}
		obj.layout_code = data.optString("layout_code");
		return obj;
	}

	public static List<ThemeSpecTab> convertToArray(JSONArray datas) {
		List<ThemeSpecTab> aTab = new ArrayList<ThemeSpecTab>();
		if (datas != null) {
			for (int i = 0; i < datas.length(); i++) {
				// optJSONObject gives null for entries that are not objects, and those are
				// dropped.
				ThemeSpecTab obj = ThemeSpecTab.convertToObject(datas.optJSONObject(i));
				if (obj != null) {
					aTab.add(obj);
				}
			}
		}
		return aTab;
	}
}
