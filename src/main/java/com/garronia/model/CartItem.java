/*
 * Parses one entry of the cart payload into a CartItem together with a Product that is filled from
 * the same flat JSON object. Cart's listeners receive lists built by convertToArray. Parcelling
 * writes the nested Product first and the item's own fields after, and reading mirrors that order.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartItem implements Parcelable{

	public int id;
	public String uuid;
	public int cart;
	public int productID;
	public int quantity;
	
	
	/**
	 * Always set by convertToObject, never left null there; it is restored from the Parcel
	 * alongside the item.
	 */
	public Product product;

	public static CartItem convertToObject(JSONObject data)	{
		
		CartItem model = null;
		
		if(data != null)	{
			model = new CartItem();

			model.id = data.optInt("id");
			model.uuid = data.optString("uuid");
			model.cart = data.optInt("cart");
			model.productID = data.optInt("product");
			model.quantity = data.optInt("quantity");
			
			// The Product is assembled from keys of this same object rather than from a nested
			// product object; the numeric product key goes only into productID.
			model.product = new Product();
			
			model.product.uuid = data.optString("uuid");
			model.product.id = data.optInt("id");
			model.product.code = data.optString("code");
			model.product.name = data.optString("name");
			model.product.detail = data.optString("detail");
			model.product.price = data.optString("price");
			model.product.price_promotion = data.optString("price_promotion");
			model.product.category = data.optInt("category");
			
			// image and gallery are parsed only when present and not JSON null; otherwise those
			// Product fields are not assigned here.
			if(!data.isNull("image"))	{
				model.product.image = CustomImage.convertToObject(data.optJSONObject("image"));
			}
			
			if(!data.isNull("gallery"))	{
				model.product.galleries = GalleryImage.convertToArray(data.optJSONArray("gallery"));
			}
			
			model.product.fit_image = data.optInt("fit_image");
			model.product.weight = data.optInt("weight");
			

		}

		return model;	
	}

	/**
	 * Same rules as Cart.convertToArray: it never returns null, and entries that are not objects
	 * are skipped.
	 */
	public static List<CartItem> convertToArray(JSONArray datas){

		List<CartItem> aModel = null;
		if(datas == null)	{
			aModel = new ArrayList<CartItem>();
		}
		else	{

			aModel = new ArrayList<CartItem>();
			int max = datas.length();
			for(int i  = 0; i < max; i++)	{
				CartItem model = convertToObject(datas.optJSONObject(i));
				if(model != null)	{
					aModel.add(model);
				}
			}
		}

		return aModel;		
	}

	public CartItem()	{

	}


	public CartItem(Parcel source)	{
		
		// Product is read first with its own class loader, mirroring writeToParcel; every later
		// read has to match the write order exactly.
		this.product = source.readParcelable(Product.class.getClassLoader());
		this.id = source.readInt();
		this.uuid = source.readString();
		this.cart = source.readInt();
		this.productID = source.readInt();
		this.quantity = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// writeParcelable accepts a null product, and it then comes back as null.
		dest.writeParcelable(this.product, flags);
		dest.writeInt(this.id);
		dest.writeString(this.uuid);
		dest.writeInt(this.cart);
		dest.writeInt(this.productID);
		dest.writeInt(this.quantity);

	}


	public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
		public CartItem createFromParcel(Parcel source) {
			return new CartItem(source);
		}

		public CartItem[] newArray(int size) {
			return new CartItem[size];
		}
	};



}
