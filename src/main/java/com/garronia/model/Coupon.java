/*
 * A coupon parsed from the server's JSON and passed between screens as a Parcelable. Each
 * operation posts its parameters through ApiRequest to a URL built from the host, the operation
 * name, the API key and a session. The session is the logged-in member's when
 * ApplicationInstance.user is set, otherwise the API token. Every reply becomes one listener call
 * with either a result or an error. The single-coupon calls share couponReply and differ only in
 * the listener type they adapt to.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shop coupon: received by click or by scanning its code, used with the shop's redeem code.
 * Calls carry the logged-in member's session in place of the API token.
 */
public class Coupon implements Parcelable {
	/**
	 * Sent as the "type" parameter of get().
	 */
	public static final String TYPE_ALL = "all";
	public static final String TYPE_MINE = "mine";
	public static final String TYPE_HISTORY = "history";

	public int id;
	public String uuid;
	public String name;
	public String detail;
	public CustomImage image;
	public String code;
	/**
	 * Numeric fields read as 0 when their key is missing.
	 */
	public int is_scan_receive;
	public int oneTimeUse;
	public int quantity;
	public int used;
	public int fit_image;
	/**
	 * Dates are kept as the server's raw strings, and a missing key gives "".
	 */
	public String date_use_expire;
	public String usedDate;

	/**
	 * The result is null whenever error is set.
	 */
	public static interface OnResponseListener {
		public void onGetListener(List<Coupon> coupons, ServerResponse error);
	}

	public static interface OnResponseGetInfoListener {
		public void onGetListener(Coupon coupon, ServerResponse error);
	}

	public static interface OnUseCouponResponseListener {
		public void onUseListener(Coupon coupon, ServerResponse error);
	}

	public static interface OnReceiveCouponResponseListener {
		public void onReceiveListener(Coupon coupon, ServerResponse error);
	}

	/**
	 * Missing keys give 0 or "" rather than null; image is null when the reply has no "image"
	 * object.
	 */
	public static Coupon convertToObject(JSONObject data) {
		if (data == null) {
			return null;
		}
		Coupon obj = new Coupon();
		obj.id = data.optInt("id");
		obj.uuid = data.optString("uuid");
		obj.name = data.optString("name");
		obj.detail = data.optString("detail");
		obj.image = CustomImage.convertToObject(data.optJSONObject("image"));
		obj.code = data.optString("code");
		obj.is_scan_receive = data.optInt("is_scan_receive");
		obj.oneTimeUse = data.optInt("one_time_use");
		obj.quantity = data.optInt("quantity");
		obj.used = data.optInt("used");
		obj.fit_image = data.optInt("fit_image");
		obj.date_use_expire = data.optString("date_use_expire");
		obj.usedDate = data.optString("used_date");
		return obj;
	}

	/**
	 * A null array gives an empty list, and entries that are not objects are skipped, so the
	 * result is never null.
	 */
	public static List<Coupon> convertToArray(JSONArray datas) {
		List<Coupon> aCoupon = new ArrayList<Coupon>();
		if (datas != null) {
			for (int i = 0; i < datas.length(); i++) {
				Coupon obj = Coupon.convertToObject(datas.optJSONObject(i));
				if (obj != null) {
					aCoupon.add(obj);
				}
			}
		}
		return aCoupon;
	}

	/**
	 * Formats host/op/key/session, for example H/coupon/K/S with H, K and S the host, API key and
	 * session. It reads the user at call time, so a login or logout changes later calls.
	 */
	private static String url(Context context, String op) {
		MyApplication myApplication = (MyApplication) context.getApplicationContext();
		String session = ApplicationInstance.user != null ? ApplicationInstance.user.session : myApplication.API_TOKEN;
		return String.format("%s/%s/%s/%s", myApplication.API_HOSTNAME, op, myApplication.API_KEY, session);
	}

	private static ApiRequest.OnReplyListener couponReply(final OnResponseGetInfoListener listener) {
		return new ApiRequest.OnReplyListener() {
			@Override
			public void onReply(Object data, ServerResponse error) {
				// On success, data is treated as a JSONObject; absent data yields a null coupon
				// with a null error.
				listener.onGetListener(error == null ? convertToObject((JSONObject) data) : null, error);
			}
		};
	}

	/** The shop's coupons (TYPE_ALL), or the member's (TYPE_MINE) or used ones (TYPE_HISTORY). */
	public static void get(Context context, String type, final OnResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type);
		ApiRequest.post(context, url(context, "coupon"), params, new ApiRequest.OnReplyListener() {
			@Override
			public void onReply(Object data, ServerResponse error) {
				// On success, data is treated as a JSONArray; absent data yields an empty list.
				listener.onGetListener(error == null ? convertToArray((JSONArray) data) : null, error);
			}
		});
	}

	public static void getByID(Context context, String couponID, OnResponseGetInfoListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("coupon", couponID);
		ApiRequest.post(context, url(context, "couponByID"), params, couponReply(listener));
	}

	/** Uses the member's coupon with the redeem code that the shop's QR code carries. */
	public static void use(Context context, String redeemCode, String couponID, final OnUseCouponResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("redeem_code", redeemCode);
		params.put("coupon", couponID);
		// Adapts the shared single-coupon reply to this operation's listener type.
		ApiRequest.post(context, url(context, "useCoupon"), params, couponReply(new OnResponseGetInfoListener() {
			@Override
			public void onGetListener(Coupon coupon, ServerResponse error) {
				listener.onUseListener(coupon, error);
			}
		}));
	}

	/** Receives the coupon whose code this is into the member's coupons. */
	public static void receive(Context context, String code, final OnReceiveCouponResponseListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		ApiRequest.post(context, url(context, "receiveCoupon"), params, couponReply(new OnResponseGetInfoListener() {
			@Override
			public void onGetListener(Coupon coupon, ServerResponse error) {
				listener.onReceiveListener(coupon, error);
			}
		}));
	}

	public Coupon() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; any change to one must be
	 * made in the other.
	 */
	private Coupon(Parcel in) {
		id = in.readInt();
		uuid = in.readString();
		name = in.readString();
		detail = in.readString();
		// The class loader lets the nested CustomImage be rebuilt, or read back as null if null
		// was written.
		image = in.readParcelable(CustomImage.class.getClassLoader());
		code = in.readString();
		is_scan_receive = in.readInt();
		oneTimeUse = in.readInt();
		quantity = in.readInt();
		used = in.readInt();
		fit_image = in.readInt();
		date_use_expire = in.readString();
		usedDate = in.readString();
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
		dest.writeString(detail);
		dest.writeParcelable(image, flags);
		dest.writeString(code);
		dest.writeInt(is_scan_receive);
		dest.writeInt(oneTimeUse);
		dest.writeInt(quantity);
		dest.writeInt(used);
		dest.writeInt(fit_image);
		dest.writeString(date_use_expire);
		dest.writeString(usedDate);
	}

	/**
	 * Android looks up this static field by name to rebuild coupons from a parcel.
	 */
	public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
		public Coupon createFromParcel(Parcel in) {
			return new Coupon(in);
		}

		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}
	};
}
