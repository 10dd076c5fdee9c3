/*
 * Shows one of three coupon lists (all, mine, history), chosen by mType, and opens
 * CouponDetailActivity for a tapped coupon. Each button action sets mType and calls refresh(),
 * which asks Coupon.get for that list. A reply is applied only if mType has not changed since the
 * request was sent. CouponAdapter keeps the type its items were loaded for, so each row's detail
 * text matches the data it shows, not the button pressed last. Coming back from the detail screen
 * with either result reloads the current list.
 */
package com.garronia.module.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Coupon;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's coupons, the member's coupons and the member's used coupons, one list at a time. A
 * coupon opens CouponDetailActivity; a coupon received (1000) or used (RESULT_OK) there refreshes
 * the list.
 */
public class Coupon05Activity extends AbstractActivity {
	/**
	 * Also matched as a result code in onActivityResult: the detail screen may return 1000 or
	 * RESULT_OK.
	 */
	private static final int REQUEST_COUPON_DETAIL = 1000;

	private ListView mListView;
	private CouponAdapter mAdapter;
	/**
	 * The list that was asked for last. The adapter's mListType is the list that is actually on
	 * screen.
	 */
	private String mType = Coupon.TYPE_ALL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon05);
		// Read before _outletObject, because that method uses layout_name as the screen title.
		layout_name = getIntent().getStringExtra("layout_name");
		layout_code = getIntent().getStringExtra("layout_code");
		// When the base class sets forceStartSplashscreen, no views are bound and nothing is
		// loaded.
		if (!forceStartSplashscreen) {
			if (getIntent().getBooleanExtra("default_mycoupon", false)) {
				mType = Coupon.TYPE_MINE;
			}
			// Views and the adapter must exist before refresh, because its callback writes to
			// mAdapter.
			_outletObject();
			refresh(null);
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication(layout_name);
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new CouponAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(Coupon05Activity.this, CouponDetailActivity.class);
				i.putExtra("coupon", mAdapter.getItem(position));
				// Tells the detail screen which list the coupon came from.
				i.putExtra("is_my_coupon", mType.equals(Coupon.TYPE_MINE));
				i.putExtra("is_history", mType.equals(Coupon.TYPE_HISTORY));
				startActivityForResult(i, REQUEST_COUPON_DETAIL);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COUPON_DETAIL && (resultCode == 1000 || resultCode == RESULT_OK)) {
			refresh(null);
		}
	}

	public void allCouponAction(View v) {
		mType = Coupon.TYPE_ALL;
		refresh(null);
	}

	public void myCouponAction(View v) {
		mType = Coupon.TYPE_MINE;
		refresh(null);
	}

	public void historyAction(View v) {
		mType = Coupon.TYPE_HISTORY;
		refresh(null);
	}

	public void refresh(View v) {
		// The type is captured when the request is made. For example, if "mine" is tapped and then
		// "history" before the first reply arrives, the reply for "mine" no longer matches mType
		// and is dropped.
		final String type = mType;
		Coupon.get(this, type, new Coupon.OnResponseListener() {
			@Override
			public void onGetListener(List<Coupon> coupons, ServerResponse error) {
				if (!type.equals(mType)) {
					// another list was chosen meanwhile
					return;
				}
				if (error == null) {
					normalState();
					// The type goes along with the items, so the rows are drawn for the list the
					// data belongs to.
					mAdapter.setItems(type, coupons);
				} else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
					errorShopClose(error.detail);
				} else {
					// On a failed load the list is emptied, so no stale coupons from the previous
					// type stay on screen.
					mAdapter.setItems(type, new ArrayList<Coupon>());
					serverFailedState(error.detail);
				}
			}
		});
	}

	private class CouponAdapter extends BaseAdapter {
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private LayoutInflater mInflater;
		private List<Coupon> mCoupons = new ArrayList<Coupon>();
		/**
		 * Starts as TYPE_ALL, matching mType's default, until the first reply sets it.
		 */
		private String mListType = Coupon.TYPE_ALL;

		public CouponAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setItems(String type, List<Coupon> coupons) {
			mListType = type;
			mCoupons = coupons;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCoupons.size();
		}

		@Override
		public Coupon getItem(int position) {
			return mCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.cell_list_layout, parent, false);
			}
			Coupon coupon = getItem(position);
			TextView lblName = (TextView) v.findViewById(R.id.lblName);
			TextView lblDetail = (TextView) v.findViewById(R.id.lblDetail);
			NetworkImageView imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
			((ProgressBar) v.findViewById(R.id.progressBar)).setVisibility(View.GONE);
			lblName.setText(coupon.name);
			lblName.setTextColor(myApplication.contentTopicColor);
			lblDetail.setTextColor(myApplication.contentDetailColor);
			// History rows show the used date. Other rows show the expiry date and what is left:
			// quantity 10 with 3 used shows "7/10".
			if (mListType.equals(Coupon.TYPE_HISTORY)) {
				lblDetail.setText(String.format("%s %s", getString(R.string.coupon_used_date), coupon.usedDate));
			} else {
				lblDetail.setText(String.format("%s %s · %d/%d", getString(R.string.coupon_expired_date), coupon.date_use_expire,
						coupon.quantity - coupon.used, coupon.quantity));
			}
			if (coupon.image != null) {
				imgItem.setImageUrl(coupon.image.mediumURL, mImageLoader);
			} else {
				// Clearing the URL first stops a recycled row's pending network image from
				// replacing the placeholder set on the next line.
				imgItem.setImageUrl(null, mImageLoader);
				imgItem.setImageResource(R.drawable.noimage_3column);
			}
			return v;
		}
	}
}
