/*
 * Parses one line of an order from JSON and carries it between components as a Parcelable. Each
 * item JSON is flat: besides its own id, quantity and order reference, it holds the product's
 * fields directly. convertToObject therefore builds a nested Product from those same keys.
 * convertToArray applies it to every element, and writeToParcel and the Parcel constructor share
 * one field order.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one order line: the quantity, the id of its order, and the product built from the item's
 * own keys.
 */
public class OrderItem implements Parcelable {
    public Product product;
    public int id;
    public String uuid;
    public int order;
    public int productID;
    public int quantity;

    /**
     * Returns null for a null input. Otherwise it fills both the item and a fresh Product from the
     * same flat object, so a change to the item keys can affect either part.
     */
    public static OrderItem convertToObject(JSONObject jsonObj) {
        OrderItem orderItem = null;
        if (jsonObj != null) {
            orderItem = new OrderItem();
            orderItem.id = jsonObj.optInt("id");
            orderItem.uuid = jsonObj.optString("uuid");

            orderItem.order = jsonObj.optInt("order");
            // The "product" key is read twice, once into productID and once into product.id, so
            // the two always start out equal after parsing.
            orderItem.productID = jsonObj.optInt("product");
            orderItem.quantity = jsonObj.optInt("quantity");

            // Product is always created here, even when no product-specific keys exist, so a
            // parsed item never has a null product.
            orderItem.product = new Product();
            orderItem.product.id = jsonObj.optInt("product");
            orderItem.product.code = jsonObj.optString("code");
            orderItem.product.name = jsonObj.optString("name");
            orderItem.product.detail = jsonObj.optString("detail");
            orderItem.product.price = jsonObj.optString("price");
            orderItem.product.price_promotion = jsonObj.optString("price_promotion");
            orderItem.product.category = jsonObj.optInt("category");
            // The image and gallery are set only when their keys hold non-null values; otherwise
            // the product's own defaults stay in place.
            if (!jsonObj.isNull("image")) {
                orderItem.product.image = CustomImage.convertToObject(jsonObj.optJSONObject("image"));
            }
            if (!jsonObj.isNull("gallery")) {
                orderItem.product.galleries = GalleryImage.convertToArray(jsonObj.optJSONArray("gallery"));
            }
            orderItem.product.fit_image = jsonObj.optInt("fit_image");
            orderItem.product.weight = jsonObj.optInt("weight");
        }
        return orderItem;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not objects are
     * skipped.
     */
    public static List<OrderItem> convertToArray(JSONArray jsonArray) {
        List<OrderItem> orderItems = null;
        if (jsonArray == null) {
            orderItems = new ArrayList<OrderItem>();
        } else {
            orderItems = new ArrayList<OrderItem>();
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                OrderItem orderItem = OrderItem.convertToObject(jsonArray.optJSONObject(i));
                if (orderItem != null) {
                    orderItems.add(orderItem);
                }
            }
        }
        return orderItems;
    }

    public OrderItem() {
    }

    // Unmarshaling
    public OrderItem(Parcel in) {
        // The nested product is read first, because writeToParcel writes it first. Product's class
        // loader is passed so the Product class can be found when the parcel is read back.
        this.product = in.readParcelable(Product.class.getClassLoader());
        this.id = in.readInt();
        this.uuid = in.readString();
        this.order = in.readInt();
        this.productID = in.readInt();
        this.quantity = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records a null marker when product is null, and readParcelable then
        // restores null, so the write order stays intact either way.
        dest.writeParcelable(this.product, flags);
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeInt(this.order);
        dest.writeInt(this.productID);
        dest.writeInt(this.quantity);
    }

    // this is used to regenerate your object. All Parcelables must have a CREATOR that implements these two methods
    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel source) {
            return new OrderItem(source);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };
}
