/*
 * A product category passed between screens as a Parcelable, with fields set by its users rather
 * than parsed here.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product category as the product feeds use it: the id or uuid they request, its name and image.
 */
public class ProductCategory implements Parcelable {
	public int id;
	public String uuid;
	public String name;
	public CustomImage image;

	public ProductCategory() {
	}

	/**
	 * Field order must match writeToParcel exactly: id, uuid, name, image.
	 */
	private ProductCategory(Parcel in) {
		id = in.readInt();
		uuid = in.readString();
		name = in.readString();
		// The class loader is needed for the nested CustomImage, which may read back as null.
		image = in.readParcelable(CustomImage.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(uuid);
		dest.writeString(name);
		dest.writeParcelable(image, flags);
	}

	/**
	 * Android looks up this static field by name to rebuild categories from a parcel.
	 */
	public static final Parcelable.Creator<ProductCategory> CREATOR = new Parcelable.Creator<ProductCategory>() {
		public ProductCategory createFromParcel(Parcel in) {
			return new ProductCategory(in);
		}

		public ProductCategory[] newArray(int size) {
			return new ProductCategory[size];
		}
	};
}
