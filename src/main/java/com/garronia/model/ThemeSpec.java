/*
 * Parses the "spec" object of theme.json into colours, background file names, a title flag and the
 * tab list. MyApplication.initialShopAndTheme() turns the colours and backgrounds into usable
 * values.
 */
package com.garronia.model;

import java.util.List;

import org.json.JSONObject;

public class ThemeSpec {
	public int is_show_title;
	/**
	 * Colours are hex strings without '#', which MyApplication adds before parsing.
	 */
	public String content_detail_color;
	public String nav_color;
	public String tab_color;
	public String content_topic_color;
	/**
	 * File names relative to the theme directory, which MyApplication decodes.
	 */
	public String top_bg;
	public String content_bg;
	public List<ThemeSpecTab> tabs;

	public static ThemeSpec convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}
		ThemeSpec obj = new ThemeSpec();
		obj.is_show_title = data.optInt("is_show_title");
		obj.content_detail_color = data.optString("content_detail_color");
		obj.nav_color = data.optString("nav_color");
		obj.tab_color = data.optString("tab_color");
		obj.content_topic_color = data.optString("content_topic_color");
		obj.top_bg = data.optString("top_bg");
		obj.content_bg = data.optString("content_bg");
		// Never null: a missing "tabs" array gives an empty list.
		obj.tabs = ThemeSpecTab.convertToArray(data.optJSONArray("tabs"));
		return obj;
	}
}
