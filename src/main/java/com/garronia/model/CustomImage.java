/*
 * One image as small, medium and hd URLs, parsed from JSON and passed between components as a
 * Parcelable.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One image in three sizes: {"small","medium","hd"} URLs.
 */
public class CustomImage implements Parcelable {
	public String smallURL;
	public String mediumURL;
	public String hdURL;

	/**
	 * A null object gives a null image, and a missing size key gives "" rather than null.
	 */
	public static CustomImage convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}
		CustomImage obj = new CustomImage();
		obj.smallURL = data.optString("small");
		obj.mediumURL = data.optString("medium");
		obj.hdURL = data.optString("hd");
		return obj;
	}

	public CustomImage() {
	}

	/**
	 * Reads back in the same order writeToParcel writes: small, medium, hd.
	 */
	private CustomImage(Parcel in) {
		smallURL = in.readString();
		mediumURL = in.readString();
		hdURL = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(smallURL);
		dest.writeString(mediumURL);
		dest.writeString(hdURL);
	}

	/**
	 * Android looks up this static field by name to rebuild images from a parcel.
	 */
	public static final Parcelable.Creator<CustomImage> CREATOR = new Parcelable.Creator<CustomImage>() {
		public CustomImage createFromParcel(Parcel in) {
			return new CustomImage(in);
		}

		public CustomImage[] newArray(int size) {
			return new CustomImage[size];
		}
	};
}
