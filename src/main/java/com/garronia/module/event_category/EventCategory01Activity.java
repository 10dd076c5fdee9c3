/*
 * Lists event categories fetched by the comma-separated ids in the "category" field of the
 * layout_param JSON extra. Tapping one opens the next screen in the layout_code chain. onCreate
 * stores the three layout extras, binds the views and calls refresh. refresh parses the ids, calls
 * EventCategory.getByIDs, and on success appends the results to mCategories, which the adapter
 * reads. The tapped category and the rest of the chain are passed on as intent extras.
 */
package com.garronia.module.event_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.EventCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCategory01Activity extends AbstractActivity {
	
	private EventCategoryAdapter mAdapter;
	private ListView mListView;
	private List<EventCategory> mCategories = new ArrayList<EventCategory>();
	private String layout_param;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		// The extras are read before the splash check, so layout_name and layout_param are
		// available even when binding is skipped.
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		layout_param = getIntent().getExtras().getString("layout_param");
		if(!forceStartSplashscreen) {
			_outletObject();			
			refresh(null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(forceStartSplashscreen) {
			
		}
	}
	
	@Override
	public void onDestroy() {
		if(mAdapter != null){
			mAdapter.clearCache();
		}
		super.onDestroy();
	}
	
	public void refresh(View v) {
		String[] ids;
		try {
			// For example, {"category":"3,8,15"} gives ids "3", "8" and "15"; spaces are not
			// trimmed, so "3, 8" gives " 8". Malformed JSON sends an empty array.
			ids = new JSONObject(this.layout_param).getString("category").split(",");
		} catch (JSONException e) {
			ids = new String[0];
			e.printStackTrace();
		}
		EventCategory.getByIDs(this, ids, new EventCategory.OnResponseListener() {
			
			@Override
			public void onGetListener(List<EventCategory> aCategories,
					ServerResponse error) {
				if(error == null) {
					normalState();
					// Results are appended to whatever mCategories already holds.
					mCategories.addAll(aCategories);
					mAdapter.notifyDataSetChanged();
				}else {
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					}else {
						serverFailedState(error.detail);
					}
				}
			}
		});
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
		mListView = (ListView)findViewById(R.id.listView);
		mAdapter = new EventCategoryAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				// The first code picks the next screen, the remaining codes are passed on to it
				String[] splitCodes = layout_code.split(",");
				String nextLayoutCode = "";
				// Rebuilds the rest of the chain: "A,B,C" starts the activity for "AActivity" with
				// layout_code "B,C", and a single code forwards "".
				for(int i = 1 ; i < splitCodes.length; i++)	{
					if(nextLayoutCode.equals("") == false) {
						nextLayoutCode += ",";
					}
					nextLayoutCode += splitCodes[i];
				}
				Intent i = new Intent().setClassName(view.getContext(), ApplicationInstance.getClassPackage(splitCodes[0]+"Activity"));
				i.putExtra("layout_code", nextLayoutCode);
				// An EventFeed01Activity started this way reads this extra as its category and
				// skips the layout_param path.
				i.putExtra("category", mAdapter.getItem(position));
				startActivity(i);
			}
		});
		setTitleApplication(layout_name);
	}
	
	private class EventCategoryAdapter extends BaseAdapter	{
		
		/**
		 * Shared image loader from the application, used by each row's NetworkImageView.
		 */
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private Context mContext;
		private LayoutInflater mInflater;
		private Typeface tfBold;
		private Typeface tfNormal;
		
		public EventCategoryAdapter(Context context) {
			mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
			tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public EventCategory getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			if(row == null)	{
				row = mInflater.inflate(R.layout.cell_list_layout, parent, false);
				holder = new ViewHolder();
				holder.lblName = (TextView)row.findViewById(R.id.lblName);
				holder.lblDetail = (TextView)row.findViewById(R.id.lblDetail);
				holder.imgItem = (NetworkImageView)row.findViewById(R.id.imgItem);
				holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(View.GONE);
				holder.lblName.setTypeface(tfBold);
				holder.lblDetail.setTypeface(tfNormal);
				// The image box is set to a 3:2 shape, for example width 300 gives height 200.
				// This runs only on inflate, and recycled rows keep the size.
				ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
				imageLayoutParam.height = (int)(imageLayoutParam.width/1.5f);
				holder.imgItem.setLayoutParams(imageLayoutParam);
			}else	{
				holder = (ViewHolder)row.getTag();
			}			
			
			EventCategory category = mCategories.get(position);
			// A fit_image of 1 shows the whole image; any other value crops it to fill the box.
			if(category.fit_image == 1) {
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}else {
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			holder.lblName.setText(category.name);
			if(category.image != null)
			{
				holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
			}else {
				// A null URL clears the URL left over from a recycled row, so a late load does not
				// cover the placeholder.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			// Same 150-character cut as the event feed, but the detail is used as stored, without
			// HTML stripping or newline replacement.
			int maxLength = 150;
			String detail = category.detail;
			if(category.detail.length() >= maxLength) {
				detail = String.format("%s...", category.detail.substring(0, maxLength));
			}
			holder.lblDetail.setText(detail);
			holder.lblName.setTextColor(myApplication.contentTopicColor);
			holder.lblDetail.setTextColor(myApplication.contentDetailColor);
			row.setTag(holder);
			return row;
		}
		
		public void clearCache() {
			
		}
		
		private class ViewHolder	{
			public TextView lblName;
			public TextView lblDetail;
			public NetworkImageView imgItem;
			public ProgressBar progressBar;
		}
	}
}
