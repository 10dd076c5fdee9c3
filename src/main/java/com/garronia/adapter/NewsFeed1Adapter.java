/*
 * Shows a list of News items in the same card layout as the first information feed: a name, a
 * shortened plain-text detail and a network image, with the price area hidden. The list changes
 * through setItems, addItem and addAllItems, and each of these is followed by
 * notifyDataSetChanged. getItems returns the live list held by the adapter. getView inflates a row
 * only when no recycled one is given, caches its views in a ViewHolder and binds the news item at
 * that position.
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
import com.garronia.model.News;

import java.util.ArrayList;
import java.util.List;

public class NewsFeed1Adapter extends BaseAdapter {
	private MyApplication myApplication;
	private Context mContext;
	
	private List<News> mNewsList;
	private LayoutInflater mInflater;
	private Typeface tfBold, tfNormal;
	
	/**
	 * Shared image loader from the application singleton, used by every row's network image.
	 */
	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	
	public NewsFeed1Adapter(Context context) {
		mContext = context;
		myApplication = (MyApplication) context.getApplicationContext();
		mNewsList = new ArrayList<News>();
		mInflater = LayoutInflater.from(mContext);
		
		tfBold = Typeface.createFromAsset(mContext.getAssets(), "ThaiSansNeue-Black.ttf");
		tfNormal = Typeface.createFromAsset(mContext.getAssets(), "ThaiSansNeue-Bold.ttf");
	}

	@Override
	public int getCount() {
		return mNewsList.size();
	}

	@Override
	public News getItem(int position) {
		return mNewsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;
		
		// Fonts, the hidden progress bar, the image height and the hidden price layout are set
		// only here, on inflation, and carry over when the row is recycled.
		if (row == null) {
			
			row = mInflater.inflate(R.layout.cell_feed1, parent, false);
			
			holder = new ViewHolder();
			holder.lblName = (TextView) row.findViewById(R.id.lblName);
			holder.imgProduct = (NetworkImageView) row.findViewById(R.id.imgView);
			holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
			holder.lblPrice = (TextView) row.findViewById(R.id.lblPrice);
			holder.lblNormalPrice = (TextView) row.findViewById(R.id.lblNormalPrice);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
			holder.progressBar.setVisibility(View.GONE);
			holder.lblName.setTypeface(tfBold);
			holder.lblDetail.setTypeface(tfNormal);
			holder.lblPrice.setTypeface(tfNormal);
			holder.lblNormalPrice.setTypeface(tfNormal);
			
			View viewImageLayout = row.findViewById(R.id.viewImageLayout);
			float padding = mContext.getResources().getDimension(R.dimen.feed1_padding);
			int width = ScreenDeviceHelper.width(mContext);
			ViewGroup.LayoutParams params = viewImageLayout.getLayoutParams();
			// Image area height is the padded screen width divided by 1.5. For example, width 1080
			// and padding 16 give 698.
			params.height = (int) ((width - (2 * padding)) / 1.5f);
			viewImageLayout.setLayoutParams(params);

			// The price layout is looked up and hidden here rather than kept in the holder, since
			// nothing about it changes per item.
			View priceLayout = row.findViewById(R.id.priceLayout);
			priceLayout.setVisibility(View.GONE);
			
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		News news = mNewsList.get(position);
		
		// The scale type is reset on each bind so a recycled row does not keep the previous item's
		// setting; any fit_image other than 1 crops.
		if (news.fit_image == 1) {
			holder.imgProduct.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.imgProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		holder.lblName.setText(news.name);
		
		String detail = news.detail;
		detail = StringHelper.stripHTML(detail);
		detail = detail.replace("\n", " ");
		
		// Plain text of 150 characters or more is cut to 150 and followed by "...".
		int length = 150;
		if (detail.length() >= length)
			detail = String.format("%s...", detail.substring(0, length));
		holder.lblDetail.setText(detail);
		
		holder.lblName.setTextColor(myApplication.contentTopicColor);
		holder.lblDetail.setTextColor(myApplication.contentDetailColor);

		if (news.image != null) {
			holder.imgProduct.setImageUrl(news.image.hdURL, mImageLoader);
		} else {
			// Null clears the recycled view's previous URL before the placeholder drawable is
			// shown.
			holder.imgProduct.setImageUrl(null, mImageLoader);
			holder.imgProduct.setImageResource(R.drawable.noimage_3column);
		}

		// The holder is stored on every bind, not just on inflation; a recycled row has already
		// been read back through getTag above.
		row.setTag(holder);
		return row;
	}
	
	public void setItems(List<News> news) {
		mNewsList = news;
		notifyDataSetChanged();
	}
	
	public void addItem(News news) {
		if (mNewsList == null) {
			mNewsList = new ArrayList<News>();
		}
		mNewsList.add(news);
		notifyDataSetChanged();
	}
	
	public void addAllItems(List<News> news) {
		if (mNewsList == null) {
			// With no list held, the passed list is adopted directly, so later additions go into
			// the caller's list.
			mNewsList = news;
		} else {
			mNewsList.addAll(news);
		}
		notifyDataSetChanged();
	}
	
	public List<News> getItems() {
		// Returns the adapter's own list, not a copy; changes made through it do not call
		// notifyDataSetChanged.
		return mNewsList;
	}
	
	public void clearCache() {
	}
	
	public static class ViewHolder {
		public TextView lblName;
		public TextView lblDetail;
		public TextView lblPrice;
		public TextView lblNormalPrice;
		public ProgressBar progressBar;
		public NetworkImageView imgProduct;
		
	}
}
