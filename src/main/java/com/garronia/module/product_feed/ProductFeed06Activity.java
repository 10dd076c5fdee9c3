/*
 * Shows one product category as a single-column staggered grid of full-width product cards and
 * loads further pages as the user scrolls to the end. onCreate reads the category from the
 * launching intent, sets up the grid and search button through _outletObject, and then calls
 * refresh for the first page. The scroll listener calls refresh again once the end is reached.
 * refresh and the adapter share mProducts, currentPage and the flags loadingMore and
 * loadedAllData, and tapping a card opens an activity named from layout_code.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeed06Activity extends AbstractActivity {

	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	/**
	 * Zero-based page index passed to Product.get; it moves on only after a full page arrives.
	 */
	private int currentPage = 0;

	private ProductCategory mCategory;
	/**
	 * Products from every page loaded so far, appended in order; the adapter reads it directly for
	 * its count and items.
	 */
	private List<Product> mProducts = new ArrayList<Product>();
	/**
	 * True while a request is in flight, and true from the start so scrolling cannot start a
	 * request before the first page returns.
	 */
	private boolean loadingMore = true;
	/**
	 * Becomes true once a page is shorter than MyApplication.PER_PAGE, which ends scroll-triggered
	 * loading.
	 */
	private boolean loadedAllData = false;
	private CartView cartView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);

		// With the inherited forceStartSplashscreen flag set, setup stops here, leaving mCategory
		// and mAdapter null.
		if(forceStartSplashscreen == true) return;

		Bundle data = getIntent().getExtras();
		mCategory = data.getParcelable("category");
		layout_code = data.getString("layout_code");

		if(mCategory == null){ // no category passed: read it from layout_param
			setTitleApplication( data.getString("layout_name") );
			String param = data.getString("layout_param");
			mCategory = new ProductCategory();


			// Shops below version 6 store the category as an int id, later ones as a uuid string;
			// a JSON error leaves the category with default fields, and loading still proceeds.
			try{
				JSONObject paramObj = new JSONObject(param);
				if(myApplication.shop.version < 6) {
					mCategory.id = paramObj.getInt("category");
				} else {
					mCategory.uuid = paramObj.getString("category");
				}
			}catch (JSONException e){
                e.printStackTrace();
			}
		} else {
			setTitleApplication( mCategory.name );
		}

		// The adapter is created here and must exist before refresh, since the response callback
		// notifies it.
		_outletObject();
		refresh(null);

		/* add cart */
		if(myApplication.shop.enable_cart == 1){
			// The cart is shown only when the shop has it enabled, and it is added last to
			// rootLayout.
			cartView = new CartView(this);
			ViewGroup viewGroup=(ViewGroup)findViewById(R.id.rootLayout);
			viewGroup.addView(cartView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(forceStartSplashscreen == true) return;
		// Updates the cart whenever the activity returns to the front; cartView is null if the
		// cart is off or setup was skipped.
		if(cartView != null) cartView.updateView();
	}

	@Override
	public void onDestroy(){
		if(mAdapter != null) mAdapter.clearCache();
		super.onDestroy();
	}
	/* Method */
	public void refresh(View v) {

		// Asks for page currentPage; before shop version 6 the numeric id is sent as text, for
		// example 42 as "42", and otherwise the uuid is sent.
		loadingMore = true;
		String uuid = mCategory.uuid;
		if(myApplication.shop.version < 6){
			uuid = String.valueOf(mCategory.id);
		}
		Product.get(this, uuid, currentPage, new Product.OnResponseListener() {
			@Override
			public void onGetListener(List<Product> aProduct, ServerResponse error) {
				if (error == null) {
					normalState();
					// If PER_PAGE were 20, a reply of 20 items advances currentPage for the next
					// call, while a reply of 7 items sets loadedAllData and loading stops.
					if( aProduct.size() < MyApplication.PER_PAGE)
						loadedAllData = true;
					else {
						loadedAllData = false;
						currentPage++;
					}
					mProducts.addAll(aProduct);
					mAdapter.notifyDataSetChanged();
					// On failure loadingMore stays true, so the scroll listener does not request
					// again until refresh is called once more.
					loadingMore = false;
				} else {
					// The shop-closed code is handled separately from all other server errors.
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)){
						errorShopClose(error.detail);
					} else {
						serverFailedState(error.detail);
					}
				}
			}
		});
	}

	/**
	 * Puts a search button on the right of the header, centred vertically and tinted with
	 * navColor, that starts ProductSearchActivity.
	 */
	private void _installSearchButton(){
		RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.headerLayout);
		ImageButton imgSearch  = new ImageButton(this);
		imgSearch.setBackgroundResource(R.drawable.actionbar_btn);

		headerLayout.addView(imgSearch);
		imgSearch.setColorFilter(myApplication.navColor);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) getResources().getDimension(R.dimen.actionbar_item_width),
				(int) getResources().getDimension(R.dimen.actionbar_height));
		layoutParams.setMargins(1, 0, 0, 0);
		imgSearch.setPadding(5, 5, 5, 5);
		imgSearch.setImageResource(R.drawable.action_search);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		imgSearch.setLayoutParams(layoutParams);

		imgSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProductFeed06Activity.this, ProductSearchActivity.class);
				startActivity(intent);
			}
		});
	}
	@Override
	protected void _outletObject(){
		super._outletObject();

		_installSearchButton();
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

		mAdapter = new SGVAdapter(this);
		mSGV = (StaggeredGridView)findViewById(R.id.grid);
		// One column, so every cell spans the full grid width.
		mSGV.setColumnCount(1);
		mSGV.setAdapter(mAdapter);
		mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(ViewGroup view, int scrollState) {
			}
			@Override
			public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Fires when the last visible item is the final one, for example 8 first plus 4
				// visible equals 12 in total. It fires only if no request is running, more data
				// remains and the network has not failed; a sum of 0 means nothing is shown yet.
				if ((lastInScreen != 0) && (!loadedAllData) && (lastInScreen ==  totalItemCount) && (!loadingMore) && (!networkFailed)) {
					refresh(null);
				}
			}
		});
	}
	private final class SGVAdapter extends BaseAdapter {
		private Typeface tfBold;
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		public SGVAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}

		@Override
		public int getItemViewType(int position) {
			// Both view types inflate the same layout here; the split only keeps position 0 and
			// later positions in separate recycle pools.
			return (position == 0 ? 0 : 1);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return mProducts.size();
		}

		@Override
		public Product getItem(int position) {
			return mProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item_large, parent, false);
				// Each card's height is two thirds of the screen width, for example 720 on a
				// 1080-pixel-wide screen.
				v.getLayoutParams().height = (int) ( ScreenDeviceHelper.width(ProductFeed06Activity.this) / 1.5f );
				StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(
						v.getLayoutParams());
				lp.span = 1;

				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView)v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView)v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(View.GONE);

				holder.lblItem.setTypeface( tfBold );
				v.setLayoutParams(lp);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}

			// Every card gets the same padding, so recycled views need no position check.
			v.setPadding(1, 1, 1, 0);

			Product product = getItem(position);
			// ### SHOW IMAGE
			if(product.fit_image == 1){
				// A fit_image of 1 shows the whole image inside the card; other values crop it to
				// fill.
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			holder.lblItem.setText(product.name);
			// Every card is full width, so each one loads the hd image URL.
			if(product.image!= null){
				holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
			} else {
				// Clearing the URL before setting the placeholder keeps a recycled card from
				// showing or loading its earlier product's image.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}

			v.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Product product = mAdapter.getItem(position);
					// The target class is built from layout_code: a code X opens
					// com.garronia.module.product_feed.XActivity.
					Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
					i.putExtra("product",product);
					startActivity( i );
				}
			});
			return v;
		}

		public void clearCache(){
		}

		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			public ProgressBar progressBar;
		}

	}
}
