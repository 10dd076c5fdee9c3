/*
 * Shows a paged list of upcoming events for one category and opens a detail screen when a row is
 * tapped. onCreate takes the category from a parceled extra or builds one from the JSON
 * layout_param extra, then binds the list and requests the first page. getData passes currentPage
 * to Event.getUpcoming, and the callback appends the page to mEvents, the list the adapter reads.
 * The callback moves to the next page only after a full page. onScroll asks for more when the last
 * row is visible, unless a request is pending or a short page has marked the end.
 */
package com.garronia.module.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Event;
import com.garronia.model.EventCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener  {
	
	/**
	 * Page index sent with the next request; it starts at 0 and goes up by one after each full
	 * page.
	 */
	private int currentPage = 0;
	/**
	 * Starts true, so onScroll cannot start a request before the first response arrives.
	 */
	private boolean loadingMore = true;
	/**
	 * Set when a page comes back shorter than PER_PAGE; onScroll then stops requesting pages.
	 */
	private boolean loadedAllData = false;

	private ListView mListView;
	private EventAdapter mAdapter;
	private String layout_param;
	private List<Event> mEvents = new ArrayList<Event>();
	private EventCategory mCategory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		// When the base class flag forceStartSplashscreen is set, no views are bound and no data
		// is requested.
		if(!forceStartSplashscreen) {
			Bundle data = getIntent().getExtras();
			mCategory = data.getParcelable("category");
			layout_code = data.getString("layout_code");

			// With no parceled category, the title comes from layout_name and the category key
			// comes from the "category" field of layout_param. For example, {"category":12} on a
			// version 5 shop gives id 12.
			if(mCategory == null)	{
				setTitleApplication(data.getString("layout_name"));
				String param = data.getString("layout_param");
				mCategory = new EventCategory();
				JSONObject paramObj;
				try {
					paramObj = new JSONObject(param);
					// Shops before version 6 identify categories by numeric id, later ones by uuid
					if(myApplication.shop.version < 6) {
						mCategory.id = paramObj.getInt("category");						
					}else {
						mCategory.uuid = paramObj.getString("category");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				setTitleApplication(mCategory.name);
			}
			
			// Views must be bound first, because the response callback in getData uses mAdapter.
			_outletObject();
			getData();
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
	
	/**
	 * Requests currentPage and appends the result, the same as a load started by scrolling.
	 */
	public void refresh(View v) {
		getData();
	}
	
	private void getData() {
		loadingMore = true;
		// Uses the same version rule as onCreate: a version 5 shop with category id 7 sends "7".
		String uuid = mCategory.uuid;
		if(myApplication.shop.version < 6) {
			uuid = String.valueOf(mCategory.id);
		}
		Event.getUpcoming(this, uuid, currentPage, new Event.OnResponseListener() {
			
			@Override
			public void onGetListener(List<Event> aEvent, ServerResponse error) {
				if(error == null) {
					normalState();
					// If PER_PAGE were 20, a page of 20 moves currentPage forward and keeps scroll
					// loading on, while a page of 13 marks the end.
					if(aEvent.size() < MyApplication.PER_PAGE) {
						loadedAllData = true;
					}else {
						loadedAllData = false;
						currentPage++;
					}
					mEvents.addAll(aEvent);
					mAdapter.notifyDataSetChanged();
					// Cleared only on success; after an error loadingMore stays true, so onScroll
					// does not try again until getData runs through refresh.
					loadingMore = false;
				}else {
					// A closed-shop code gets its own handler; every other error goes to
					// serverFailedState.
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
		mListView = (ListView)findViewById(R.id.listView);
		mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
		mAdapter = new EventAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				Event event = mAdapter.getItem(position);
				// The detail screen's class comes from layout_code. For example, "Foo01" opens
				// com.garronia.module.event.Foo01Activity.
				Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.event."+layout_code+"Activity");
				i.putExtra("event", event);
				startActivity(i);
			}
		});
	}	

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page once the last row comes into view
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// A total of 0 means nothing is laid out yet. For example, first 10 plus 5 visible equals
		// a total of 15, so the next page is requested.
		if(lastInScreen != 0 && loadedAllData == false)	{
			if (lastInScreen == totalItemCount && loadingMore == false && networkFailed == false) {
				getData();
		    }
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Reads the activity's mEvents directly, so notifyDataSetChanged after an append is enough to
	 * show new rows.
	 */
	private class EventAdapter extends BaseAdapter	{
		
		private Context mContext;
		private LayoutInflater mInflater;
		private Typeface tfBold;
		private Typeface tfNormal;
		private SimpleDateFormat inDateFormatter;
		private SimpleDateFormat dayOutDateFormatter;
		private SimpleDateFormat monthOutDateFormatter;
		
		public EventAdapter(Context context) {
			mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
			// Typefaces are loaded from assets once and applied only when a row is first inflated.
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
			tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
			// Parses the event date as year-month-day and shows a two-digit day and a short month
			// name, using the default locale.
			inDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
			dayOutDateFormatter = new SimpleDateFormat("dd");
			monthOutDateFormatter = new SimpleDateFormat("MMM");
		}

		@Override
		public int getCount() {
			return mEvents.size();
		}

		@Override
		public Event getItem(int position) {
			return mEvents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			// Views are looked up only for a new row; recycled rows get their holder from the tag
			// set below.
			if(row == null)	{
				row = mInflater.inflate(R.layout.cell_list_event, parent, false);
				holder = new ViewHolder();
				holder.lblName = (TextView)row.findViewById(R.id.lblName);
				holder.lblDuration = (TextView)row.findViewById(R.id.lblDuration);
				holder.lblDetail = (TextView)row.findViewById(R.id.lblDetail);
				holder.lblDayOfMonth = (TextView)row.findViewById(R.id.lblDayOfMonth);
				holder.lblMonth = (TextView)row.findViewById(R.id.lblMonth);
				holder.lblName.setTypeface(tfBold);
				holder.lblDetail.setTypeface(tfNormal);
				holder.lblDuration.setTypeface(tfNormal);
			}else	{
				holder = (ViewHolder)row.getTag();
			}			
			
			Event event = mEvents.get(position);
			holder.lblName.setText(event.name);
			// HTML is stripped and newlines become spaces. Text of 150 or more characters keeps
			// its first 150 plus "...", so a text of exactly 150 characters also gets "...".
			int maxLength = 150;
			String detail = StringHelper.stripHTML(event.detail).replace("\n", " ");
			if(detail.length() >= maxLength) {
				detail = String.format("%s...", detail.substring(0, maxLength));
			}
			holder.lblDetail.setText(detail);
			holder.lblName.setTextColor(myApplication.contentTopicColor);
			holder.lblDetail.setTextColor(myApplication.contentDetailColor);
			holder.lblDuration.setText(String.format("%s - %s", event.startTime, event.endTime));
			try {
				java.util.Date eventDate = inDateFormatter.parse(event.eventDate);
				holder.lblDayOfMonth.setText(dayOutDateFormatter.format(eventDate));
				holder.lblMonth.setText(monthOutDateFormatter.format(eventDate));
			} catch (ParseException e) {
				holder.lblDayOfMonth.setText("-");
				holder.lblMonth.setText("-");
				e.printStackTrace();
			}
			
			row.setTag(holder);
			return row;
		}
		
		public void clearCache() {
			
		}
		
		private class ViewHolder	{
			public TextView lblName;
			public TextView lblDetail;
			public TextView lblDuration;
			public TextView lblDayOfMonth;
			public TextView lblMonth;
		}
	}
}
