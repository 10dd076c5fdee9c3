/*
 * Backs a list of Information items as feed cards, each with a name, a shortened plain-text detail
 * and a network image. Each row also shows the image of the single category passed to the
 * constructor, and the size of the item image is chosen from the screen width. Items come in
 * through setItems, addItem or addAllItems, each followed by notifyDataSetChanged. getView
 * inflates a row only when none is recycled, keeps its views in a ViewHolder in the row tag, and
 * binds the item at that position. The typeface, image loader and content colours are shared by
 * all rows.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;
import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;

import java.util.ArrayList;
import java.util.List;

public class InformationFeed2Adapter extends BaseAdapter {
	private MyApplication myApplication;
	private Context mContext;
	
	private List<Information> mInformations;
	private InformationCategory mCategory;
	private LayoutInflater mInflater;
	/**
	 * One face, loaded once from assets, is applied to all four labels when a row is inflated.
	 */
	private Typeface tfBold;
	
	/**
	 * Taken from the application singleton, so all rows share one image loader and its cache.
	 */
	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	
	public InformationFeed2Adapter(Context context, InformationCategory category) {
		
		mContext = context;
		myApplication = (MyApplication) context.getApplicationContext();
		mInformations = new ArrayList<Information>();
		mCategory = category;
		mInflater = LayoutInflater.from(mContext);
		
		tfBold = Typeface.createFromAsset(mContext.getAssets(), "ThaiSansNeue-Bold.ttf");
	}

	@Override
	public int getCount() {
		return mInformations.size();
	}

	@Override
	public Information getItem(int position) {
		return mInformations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;
		
		// Setup inside this block runs only on inflation and persists when the row is recycled;
		// per-item values are bound after it.
		if (row == null) {
			
			row = mInflater.inflate(R.layout.cell_feed2, parent, false);
			
			holder = new ViewHolder();
			holder.lblName = (TextView) row.findViewById(R.id.lblName);
			holder.imgInformation = (NetworkImageView) row.findViewById(R.id.imgView);
			holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
			holder.lblPrice = (TextView) row.findViewById(R.id.lblPrice);
			holder.lblNormalPrice = (TextView) row.findViewById(R.id.lblNormalPrice);
			holder.imgCategory = (NetworkImageView) row.findViewById(R.id.imgCategory);
			holder.priceLayout = row.findViewById(R.id.priceLayout);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
			holder.progressBar.setVisibility(View.GONE);
			
			holder.lblName.setTypeface(tfBold);
			holder.lblDetail.setTypeface(tfBold);
			holder.lblPrice.setTypeface(tfBold);
			holder.lblNormalPrice.setTypeface(tfBold);
			
			View viewImageLayout = row.findViewById(R.id.viewImageLayout);
			float padding = mContext.getResources().getDimension(R.dimen.feed1_padding);
			int width = ScreenDeviceHelper.width(mContext);
			ViewGroup.LayoutParams params = viewImageLayout.getLayoutParams();
			// Uses the same padding dimension and 3:2 height rule as the other feed cell. For
			// example, width 720 and padding 16 give (720 - 32) / 1.5 = 458.67, stored as 458.
			params.height = (int) ((width - (2 * padding)) / 1.5f);
			viewImageLayout.setLayoutParams(params);
			
			row.setTag(holder);
			
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		Information info = mInformations.get(position);
		
		// Set on every bind because recycled views keep their previous scale type. fit_image 1
		// fits the whole image; any other value crops it to fill.
		if (info.fit_image == 1) {
			holder.imgInformation.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.imgInformation.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		// The category is fixed for the adapter, so every row shows the same category image. With
		// no category image, the placeholder is set and the view is hidden.
		if (mCategory.image != null) {
			holder.imgCategory.setImageUrl(mCategory.image.smallURL, mImageLoader);
		} else {
			holder.imgCategory.setImageResource(R.drawable.noimage_3column);
			holder.imgCategory.setVisibility(View.GONE);
		}

		// price
		holder.priceLayout.setVisibility(View.GONE);
		
		holder.lblName.setText(info.name);
		
		String detail = info.detail;
		// Markup is stripped and line breaks are flattened so the character limit below applies to
		// the visible text.
		detail = StringHelper.stripHTML(detail);
		detail = detail.replace("\n", " ");
		
		// Details of 150 characters or more are cut to the first 150 and end with "...". For
		// example, 200 characters become 153, and exactly 150 also gets the ellipsis.
		int length = 150;
		if (detail.length() >= length)
			detail = String.format("%s...", detail.substring(0, length));
		holder.lblDetail.setText(detail);
		
		holder.lblName.setTextColor(myApplication.contentTopicColor);
		holder.lblDetail.setTextColor(myApplication.contentDetailColor);
		// The price label takes the detail colour, while the price layout stays hidden as set
		// above.
		holder.lblPrice.setTextColor(myApplication.contentDetailColor);

		if (info.image != null) {
			// A screen width over 350 loads hdURL, otherwise mediumURL. For example, 360 picks hd,
			// while 350 and 320 pick medium.
			if (ScreenDeviceHelper.width(mContext) > 350) {
				holder.imgInformation.setImageUrl(info.image.hdURL, mImageLoader);
			} else {
				holder.imgInformation.setImageUrl(info.image.mediumURL, mImageLoader);
			}
		} else {
			// Clearing the URL stops a recycled view from showing its previous item's image over
			// the placeholder.
			holder.imgInformation.setImageUrl(null, mImageLoader);
			holder.imgInformation.setImageResource(R.drawable.noimage_3column);
		}

		return row;
	}
	
	public void setItems(List<Information> informations) {
		// Stores the caller's list by reference; no copy is made.
		mInformations = informations;
		notifyDataSetChanged();
	}
	
	public void addItem(Information information) {
		if (mInformations == null)
			mInformations = new ArrayList<Information>();
		mInformations.add(information);
		notifyDataSetChanged();
	}
	
	public void addAllItems(List<Information> informations) {
		// When no list is held, the incoming list becomes the adapter's own list, so later appends
		// modify it.
		if (mInformations == null) {
			mInformations = informations;
		} else {
			mInformations.addAll(informations);
		}
		notifyDataSetChanged();
	}
	
	public void clearCache() {
	}
	
	/**
	 * Caches the row's views, including the category image, in the row tag so getView need not
	 * look them up again.
	 */
	public static class ViewHolder {
		public TextView lblName;
		public TextView lblDetail;
		public TextView lblPrice;
		public TextView lblNormalPrice;
		public ProgressBar progressBar;
		public NetworkImageView imgInformation;
		public NetworkImageView imgCategory;
		public View priceLayout;
		
	}
}
