/*
 * Backs a list of Information items, each shown as a feed card with a name, a shortened plain-text
 * detail and a network image. Callers fill the list through setItems, addItem or addAllItems, and
 * each of these calls notifyDataSetChanged so the list view asks getView again. getView reuses a
 * recycled row through a ViewHolder kept in the row's tag, then binds the item at that position.
 * The fonts, the shared image loader and the application's content colours are fetched once and
 * shared by all rows.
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

public class InformationFeed1Adapter extends BaseAdapter {
	private MyApplication myApplication;
	private Context mContext;
	
	private List<Information> mInformations;
	private InformationCategory mCategory;
	private LayoutInflater mInflater;
	/**
	 * Both faces are loaded from assets once, in the constructor; tfBold goes to the name label
	 * and tfNormal to the detail and price labels.
	 */
	private Typeface tfBold, tfNormal;
	
	/**
	 * Taken from the application singleton when the adapter is built, so every row queues its
	 * image requests through the same loader.
	 */
	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	
	public InformationFeed1Adapter(Context context, InformationCategory category) {
		
		mContext = context;
		myApplication = (MyApplication) context.getApplicationContext();
		mInformations = new ArrayList<Information>();
		mCategory = category;
		mInflater = LayoutInflater.from(mContext);
		
		tfBold = Typeface.createFromAsset(mContext.getAssets(), "ThaiSansNeue-Black.ttf");
		tfNormal = Typeface.createFromAsset(mContext.getAssets(), "ThaiSansNeue-Bold.ttf");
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
		
		// A new row is inflated and wired only when none is recycled. Everything set inside this
		// block (fonts, hidden progress bar, image height) stays on the reused row, so per-item
		// state must be set below it.
		if (row == null) {
			
			row = mInflater.inflate(R.layout.cell_feed1, parent, false);
			
			holder = new ViewHolder();
			holder.lblName = (TextView) row.findViewById(R.id.lblName);
			holder.imgInformation = (NetworkImageView) row.findViewById(R.id.imgView);
			holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
			holder.lblPrice = (TextView) row.findViewById(R.id.lblPrice);
			holder.lblNormalPrice = (TextView) row.findViewById(R.id.lblNormalPrice);
			holder.priceLayout = row.findViewById(R.id.priceLayout);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
			holder.lblName.setTypeface(tfBold);
			holder.lblDetail.setTypeface(tfNormal);
			holder.lblPrice.setTypeface(tfNormal);
			holder.lblNormalPrice.setTypeface(tfNormal);
			holder.progressBar.setVisibility(View.GONE);
			
			View viewImageLayout = row.findViewById(R.id.viewImageLayout);
			float padding = mContext.getResources().getDimension(R.dimen.feed1_padding);
			int width = ScreenDeviceHelper.width(mContext);
			ViewGroup.LayoutParams params = viewImageLayout.getLayoutParams();
			// Gives the image area a 3:2 shape across the screen width minus padding on both
			// sides. For example, width 1080 and padding 16 give (1080 - 32) / 1.5 = 698.67, which
			// is truncated to 698.
			params.height = (int) ((width - (2 * padding)) / 1.5f);
			viewImageLayout.setLayoutParams(params);
			
			row.setTag(holder);
			
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		Information info = mInformations.get(position);
		
		// Both branches set the scale type because a recycled view keeps the one from its previous
		// item. Only fit_image 1 fits the whole image; any other value crops it to fill the area.
		if (info.fit_image == 1) {
			holder.imgInformation.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.imgInformation.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// price
		holder.priceLayout.setVisibility(View.GONE);
		
		holder.lblName.setText(info.name);
		
		String detail = info.detail;
		// HTML is stripped and newlines are turned into spaces before the length is measured, so
		// the limit counts visible text.
		detail = StringHelper.stripHTML(detail);
		detail = detail.replace("\n", " ");
		
		// Cuts the text to 150 characters and appends an ellipsis. Because the test is >=, a
		// detail of exactly 150 characters also gets "...", giving 153, while 149 characters pass
		// through unchanged.
		int length = 150;
		if (detail.length() >= length)
			detail = String.format("%s...", detail.substring(0, length));
		holder.lblDetail.setText(detail);
		
		holder.lblName.setTextColor(myApplication.contentTopicColor);
		holder.lblDetail.setTextColor(myApplication.contentDetailColor);

		if (info.image != null) {
			holder.imgInformation.setImageUrl(info.image.hdURL, mImageLoader);
		} else {
			// Passing null clears the URL left on a recycled view, so its earlier load does not
			// replace the placeholder set next.
			holder.imgInformation.setImageUrl(null, mImageLoader);
			holder.imgInformation.setImageResource(R.drawable.noimage_3column);
		}

		return row;
	}
	
	public void setItems(List<Information> informations) {
		// Keeps the caller's list itself rather than a copy, so later changes to that list show up
		// here after the next notify.
		mInformations = informations;
		notifyDataSetChanged();
	}
	
	public void addItem(Information information) {
		// The list is null only after setItems(null); in that case addItem starts a fresh list.
		if (mInformations == null)
			mInformations = new ArrayList<Information>();
		mInformations.add(information);
		notifyDataSetChanged();
	}
	
	public void addAllItems(List<Information> informations) {
		if (mInformations == null) {
			// With no list yet, the given list is adopted as is, so later addItem calls append
			// into the caller's list.
			mInformations = informations;
		} else {
			mInformations.addAll(informations);
		}
		notifyDataSetChanged();
	}
	
	public void clearCache() {
	}
	
	/**
	 * Caches a row's child views in the row tag so binding avoids repeated findViewById. lblPrice,
	 * lblNormalPrice and progressBar are only styled or hidden, never filled.
	 */
	public static class ViewHolder {
		public TextView lblName;
		public TextView lblDetail;
		public TextView lblPrice;
		public TextView lblNormalPrice;
		public ProgressBar progressBar;
		public NetworkImageView imgInformation;
		public View priceLayout;
		
	}
}
