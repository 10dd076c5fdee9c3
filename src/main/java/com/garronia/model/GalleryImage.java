/*
 * One gallery entry wrapping a CustomImage. It is parsed from a JSON array into a list and
 * parcelled into each gallery page's arguments.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One gallery entry: {"image": CustomImage}.
 */
public class GalleryImage implements Parcelable {
	public CustomImage image;

	/**
	 * A null object gives null, which convertToArray skips.
	 */
	public static GalleryImage convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}
		GalleryImage obj = new GalleryImage();
		// Image is null when the entry has no "image" object; GalleryImageFragment checks for this
		// before loading.
		obj.image = CustomImage.convertToObject(data.optJSONObject("image"));
		return obj;
	}

	/** A list the caller can add to; an absent array gives an empty list. */
	public static List<GalleryImage> convertToArray(JSONArray datas) {
		List<GalleryImage> aGallery = new ArrayList<GalleryImage>();
		if (datas != null) {
			for (int i = 0; i < datas.length(); i++) {
				// optJSONObject gives null for entries that are not objects, so those are dropped.
				GalleryImage obj = GalleryImage.convertToObject(datas.optJSONObject(i));
				if (obj != null) {
					aGallery.add(obj);
				}
			}
		}
		return aGallery;
	}

	public GalleryImage() {
	}

	private GalleryImage(Parcel in) {
		// The class loader is needed to rebuild the nested CustomImage; a null image written out
		// reads back as null.
		image = in.readParcelable(CustomImage.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(image, flags);
	}

	/**
	 * Android looks up this static field by name to rebuild entries from a parcel.
	 */
	public static final Parcelable.Creator<GalleryImage> CREATOR = new Parcelable.Creator<GalleryImage>() {
		public GalleryImage createFromParcel(Parcel in) {
			return new GalleryImage(in);
		}

		public GalleryImage[] newArray(int size) {
			return new GalleryImage[size];
		}
	};
}
