/*
 * Builds shipping-method records from JSON objects returned by the server and carries them between
 * Android components as Parcelables. convertToObject maps one JSON object field by field, and
 * convertToArray applies it to every element of an array. The Parcel constructor must read fields
 * in exactly the order and types that writeToParcel writes them.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShippingMethod implements Parcelable {
	public int id;
	public String uuid;
	public int shippingMethod;
	public int shop;
	public String condition;
	public String params;
	public String name;
	public String lang_code;
	public int customizable;
	public String detail;
	public int current_cost;

	/**
	 * Returns null only for a null input; missing keys never throw but yield 0 for int fields and
	 * an empty string for text fields, as org.json's opt methods do.
	 */
	public static ShippingMethod convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}

		ShippingMethod obj = new ShippingMethod();
		obj.id = data.optInt("id");
		obj.uuid = data.optString("uuid");
		obj.shippingMethod = data.optInt("shipping_method");
		obj.shop = data.optInt("shop");
		obj.condition = data.optString("condition");
		obj.params = data.optString("params");
		obj.name = data.optString("name");
		obj.lang_code = data.optString("lang_code");
		obj.customizable = data.optInt("customizable");
		obj.detail = data.optString("detail");
		obj.current_cost = data.optInt("current_cost");

		return obj;
	}

	/**
	 * Always returns a list, empty when datas is null. Elements that are not JSON objects come
	 * back null from optJSONObject and are skipped, so an array of two objects and one string
	 * yields two entries.
	 */
	public static List<ShippingMethod> convertToArray(JSONArray datas) {
		List<ShippingMethod> aObj = new ArrayList<ShippingMethod>();
		if (datas == null) {
			return aObj;
		}

		int max = datas.length();
		for (int i = 0; i < max; i++) {
			ShippingMethod obj = ShippingMethod.convertToObject(datas
					.optJSONObject(i));
			if (obj != null) {
				aObj.add(obj);
			}
		}
		return aObj;
	}

	public ShippingMethod() {
	}

	/**
	 * Each read must match the write at the same position in writeToParcel; adding, removing or
	 * reordering a field on one side only shifts every later value into the wrong field.
	 */
	public ShippingMethod(Parcel source) {
		this.id = source.readInt();
		this.uuid = source.readString();
		this.shippingMethod = source.readInt();
		this.shop = source.readInt();
		this.condition = source.readString();
		this.params = source.readString();
		this.name = source.readString();
		this.lang_code = source.readString();
		this.customizable = source.readInt();
		this.detail = source.readString();
		this.current_cost = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.uuid);
		dest.writeInt(this.shippingMethod);
		dest.writeInt(this.shop);
		dest.writeString(this.condition);
		dest.writeString(this.params);
		dest.writeString(this.name);
		dest.writeString(this.lang_code);
		dest.writeInt(this.customizable);
		dest.writeString(this.detail);
		dest.writeInt(this.current_cost);
	}

	public static final Parcelable.Creator<ShippingMethod> CREATOR = new Parcelable.Creator<ShippingMethod>() {
		public ShippingMethod createFromParcel(Parcel source) {
			return new ShippingMethod(source);
		}

		public ShippingMethod[] newArray(int size) {
			return new ShippingMethod[size];
		}
	};
}
