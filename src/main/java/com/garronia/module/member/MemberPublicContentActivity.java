/*
 * Shows one member content category as a two-column staggered grid that loads page by page.
 * onCreate reads the category extra, binds the grid and requests the first page through refresh.
 * Each successful response appends to mContents and notifies SGVAdapter. The scroll listener calls
 * refresh again when the last cell comes into view, guarded by the shared loadingMore,
 * loadedAllData and networkFailed flags. SGVAdapter renders the first item as a full-width
 * highlight and the rest as alternating single-column cells that open the detail screen.
 */
package com.garronia.module.member;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.MemberPublicContent;
import com.garronia.model.MemberPublicContentCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class MemberPublicContentActivity  extends AbstractActivity {
	
	private MemberPublicContentCategory mCategory;
	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	/**
	 * Next page to request; it advances only after a full page arrives.
	 */
	private int currentPage = 0;
	private List<MemberPublicContent> mContents = new ArrayList<MemberPublicContent>();
    /**
     * True while a request is pending, which stops the scroll listener from starting a second one.
     * It starts true, and refresh sets it again before each request.
     */
    private boolean loadingMore = true;
    /**
     * Set once a page comes back shorter than MyApplication.PER_PAGE; after that, scrolling
     * requests nothing more.
     */
    private boolean loadedAllData = false;
	
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_multiple_column );
		if ( !forceStartSplashscreen ) {
			// The category must arrive as the parcelable extra named category. Its name becomes
			// the title, and its uuid or id selects the contents.
			mCategory = (MemberPublicContentCategory) getIntent().getExtras().getParcelable("category");
			
			setTitleApplication( mCategory.name );
			_outletObject();
			refresh(null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( forceStartSplashscreen ) {
			return;
		}
	}
	
	@Override
	public void onDestroy() {
		if ( mAdapter != null ) mAdapter.clearCache();
		super.onDestroy();
	}
	
	public void refresh( View v ) {
		loadingMore = true;
		String uuid = mCategory.uuid;
		// Shops with a version below 6 are queried by the numeric category id as a string; newer
		// ones are queried by uuid.
		if ( myApplication.shop.version < 6 ) {
			uuid = String.valueOf( mCategory.id );
		}
		
		MemberPublicContent.get(MemberPublicContentActivity.this, uuid, currentPage, new MemberPublicContent.OnResponseListener() {
			@Override
			public void onGetListener( List<MemberPublicContent> aContent, ServerResponse error ) {
				if ( error == null ) {
					normalState();
					
					// A full page of PER_PAGE items means more may follow, so currentPage moves
					// on. A shorter page, including an empty one, marks the end and leaves
					// currentPage unchanged. Items are appended to mContents, so earlier pages
					// stay in place.
					if (aContent.size() < MyApplication.PER_PAGE)
						loadedAllData = true;
					else {
						loadedAllData = false;
						currentPage++;
					}
					
					mContents.addAll( aContent );
					mAdapter.notifyDataSetChanged();
					loadingMore = false;
				}
				else {
			    	if (error.code.equals(myApplication.SHOP_CLOSE_CODE))
			    		errorShopClose( error.detail );
			    	else
			    		serverFailedState( error.detail );
				}
			}
		});
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		mNetworkFailedLayout = (LinearLayout) findViewById( R.id.networkFailedLayout );
		mAdapter = new SGVAdapter( this );
		mSGV = (StaggeredGridView) findViewById( R.id.grid );
		mSGV.setColumnCount( 2 );
		mSGV.setAdapter( mAdapter );
		mSGV.setOnScrollListener( new StaggeredGridView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(ViewGroup view, int scrollState) {
			}
			
			@Override
			public void onScroll(ViewGroup view, int firstVisible, int visibleCount, int totalCount) {
				
				// lastInScreen is one past the last visible index. With firstVisible 6 and
				// visibleCount 4 it is 10; if totalCount is also 10, the bottom has been reached
				// and the next page is requested, provided no request is pending, not everything
				// is loaded and networkFailed is false. The zero check skips calls made before any
				// cell is visible.
				int lastInScreen = firstVisible + visibleCount;
				
				if ((lastInScreen != 0) && !loadedAllData) {
					if ((lastInScreen == totalCount) && !loadingMore) {
						if ( !networkFailed ) refresh(null);
					}
				}
			}
		});
	}
	
	private final class SGVAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Typeface tfBold;
		
		public SGVAdapter( Context ctx ) {
			mInflater = LayoutInflater.from( ctx );
			tfBold = Typeface.createFromAsset(MemberPublicContentActivity.this.getAssets(), "ThaiSansNeue-Black.ttf");
		}
		@Override
		public int getCount() {
			return mContents.size();
		}
		@Override
		public MemberPublicContent getItem(int position) {
			return mContents.get( position );
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Position 0 is type 0; after that, odd positions are type 2 and even ones type 1. This
		 * keeps left and right cells in separate recycling pools, and getViewTypeCount must stay
		 * at 3 to cover types 0 to 2.
		 */
		@Override
		public int getItemViewType( int position ) {
			int viewType = 0;
			switch( position ) {
				case 0:
					viewType = position;
					break;
				default:
					// the right and the left cell each have their own type
					viewType = 1 + position % 2;
			}
			return viewType;
		}
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		
		@Override
		public View getView( final int position , View convertView , ViewGroup parent ) 
		{
			StaggeredGridView.LayoutParams lp;
			View v = convertView;
			ViewHolder holder;
			if ( v == null ) {
				// Position 0 is a highlight cell spanning both columns, with height equal to the
				// screen width divided by 1.1 (981 on a 1080-pixel screen). Other cells span one
				// column and are halfWidth/1.1 tall, so 540/1.1 gives 490. Even positions use the
				// right-hand layout and odd ones the left.
				switch ( position ) {
					case 0:
						v = mInflater.inflate( R.layout.cell_product_feed11_highlight , parent , false );
						v.getLayoutParams().height = (int) (ScreenDeviceHelper.width( MemberPublicContentActivity.this ) / 1.1f);
						lp = new StaggeredGridView.LayoutParams( v.getLayoutParams() );
					    lp.span = 2;
						break;
					default:
						if ( position%2 == 0 )
							v = mInflater.inflate( R.layout.cell_product_feed11_item_right , parent , false );
						else
							v = mInflater.inflate( R.layout.cell_product_feed11_item_left , parent , false );
						float halfWidth = ScreenDeviceHelper.width( MemberPublicContentActivity.this ) / 2.0f;
						v.getLayoutParams().height = (int) (halfWidth / 1.1f);
						Log.i("TAG", "WIDTH: "+halfWidth+ ", HEIGHT: " + v.getLayoutParams().height);
						lp = new StaggeredGridView.LayoutParams( v.getLayoutParams() );
					    lp.span = 1;
				}
				
				v.setLayoutParams( lp );
				
			    holder = new ViewHolder();
			    
			    holder.imgItem = (NetworkImageView)v.findViewById(R.id.imgItem);
			    holder.lblItem = (TextView)v.findViewById(R.id.lblItem);
			    holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			    holder.progressBar.setVisibility( View.GONE );
			    holder.lblItem.setTypeface( tfBold );

				v.setLayoutParams( lp );
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			// Position 0 and odd positions get 1 pixel of left padding and even positions none;
			// all cells get 1 pixel at the top and right and none at the bottom.
			if ( position == 0)
				v.setPadding(1, 1, 1, 0);
			else if ( position%2==1 )
				v.setPadding(1, 1, 1, 0);
			else if ( position%2==0 )
				v.setPadding(0, 1, 1, 0);
				
			MemberPublicContent content = getItem( position );
			
			if ( content.fit_image == 1 ) {
				holder.imgItem.setScaleType( ImageView.ScaleType.FIT_CENTER );
			} 
			else {
				holder.imgItem.setScaleType( ImageView.ScaleType.CENTER_CROP );
			}

			holder.lblItem.setText( content.name );
			// The highlight cell loads the hd image and the others the medium one. With no image,
			// the URL is set to null before the noimage_3column placeholder is shown.
			if ( content.image != null ) {
				if ( position == 0) {
					holder.imgItem.setImageUrl( content.image.hdURL, mImageLoader );
				}
				else {
					holder.imgItem.setImageUrl( content.image.mediumURL, mImageLoader );
				}
			}
			else {
				holder.imgItem.setImageUrl( null, mImageLoader );
				holder.imgItem.setImageResource( R.drawable.noimage_3column );
			}
		    
			// The listener captures this position and rereads the item from mAdapter on click,
			// passing it to MemberPublicContentDetailActivity as the content extra.
			v.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MemberPublicContent content = mAdapter.getItem(position);
					
					Intent i = new Intent( MemberPublicContentActivity.this , MemberPublicContentDetailActivity.class );
					i.putExtra("content", content);
					startActivity( i );
				}
			});
			
			return v;
		}
		
		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}
			    
		public void clearCache() {
		}
	}
}
