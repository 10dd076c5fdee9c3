/*
 * Lists one product category in a three-column staggered grid of small cells, fetching more pages
 * as the end scrolls into view. onCreate resolves the category from the intent extras, lets
 * _outletObject build the search button, grid and adapter, then starts the first page with
 * refresh. Each successful page is appended to mProducts, which the inner SGVAdapter reads, and
 * the scroll listener triggers refresh again at the end of the list. A tap starts the activity
 * named from layout_code with the chosen product as an extra.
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

public class ProductFeed08Activity extends AbstractActivity {
    private CartView cartView;
    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;
    private int currentPage=0;
    private ProductCategory mCategory;
    /**
     * Read directly by SGVAdapter; refresh only ever appends to it, so positions already shown
     * never shift.
     */
    private List<Product> mProducts=new ArrayList<Product>();
    /**
     * loadingMore begins true, blocking scroll-driven loads until the first response;
     * loadedAllData flips to true after a page shorter than PER_PAGE.
     */
    private boolean loadingMore=true,loadedAllData=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        // When forceStartSplashscreen is set nothing here runs, so cartView and mAdapter remain
        // null for the later lifecycle calls.
        if(!forceStartSplashscreen){
            Bundle data = getIntent().getExtras();
            layout_code=data.getString("layout_code");

            // Without a parceled category, the "category" value in layout_param's JSON is read as
            // an int id for shop versions under 6 and as a uuid string otherwise; a JSONException
            // is just printed and the category keeps its defaults.
            mCategory = data.getParcelable("category");
            if(mCategory==null){
                setTitleApplication(data.getString("layout_name"));
                String param=data.getString("layout_param");
                this.mCategory=new ProductCategory();
                try {
                    JSONObject paramObj = new JSONObject(param);
                    if(myApplication.shop.version<6){
                        mCategory.id=paramObj.getInt("category");
                    }else{
                        mCategory.uuid=paramObj.getString("category");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                setTitleApplication(mCategory.name);
            }

            // The adapter has to exist before refresh, since its callback notifies mAdapter.
            _outletObject();
            refresh(null);

            // Only shops with enable_cart equal to 1 get a cart view; otherwise cartView is left
            // null.
            if(myApplication.shop.enable_cart==1){
                cartView= new CartView(this);
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!forceStartSplashscreen&&cartView!=null) {
            cartView.updateView();
        }
    }

    @Override
    public void onDestroy() {
        // Null when setup was skipped in onCreate.
        if(mAdapter!=null){
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Loads page currentPage for the category, sending the id as a string below version 6 and the
     * uuid from 6 on; the View parameter is unused.
     */
    public void refresh(View v) {
        loadingMore=true;
        String uuid=mCategory.uuid;
        if (myApplication.shop.version<6){
            uuid=String.valueOf(mCategory.id);
        }
        Product.get(this,uuid, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if(error==null){
                    normalState();
                    // With exactly PER_PAGE items the next call asks for the following page (0
                    // becomes 1); fewer, even zero, ends paging and keeps currentPage where it is.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData=false;
                        currentPage++;
                    }
                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();
                    // Reset only here, so a failed request leaves loadingMore true and no further
                    // page is requested by scrolling.
                    loadingMore = false;
                }else if(error.code.equals(myApplication.SHOP_CLOSE_CODE)){
                    errorShopClose(error.detail);
                }else{
                    serverFailedState(error.detail);
                }
            }
        });
    }

    /**
     * Adds a right-aligned, vertically centred search button to the header, tinted with navColor,
     * that opens ProductSearchActivity.
     */
    private void _installSearchButton(){
        RelativeLayout headerLayout=(RelativeLayout) findViewById(R.id.headerLayout);
        ImageButton imgSearch=new ImageButton(this);
        imgSearch.setBackgroundResource(R.drawable.actionbar_btn);
        headerLayout.addView(imgSearch);
        imgSearch.setColorFilter(myApplication.navColor);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.actionbar_item_width),(int)getResources().getDimension(R.dimen.actionbar_height));
        layoutParams.setMargins(1, 0, 0, 0);
        // Set padding in pixels
        imgSearch.setPadding(5, 5, 5, 5);
        imgSearch.setImageResource(R.drawable.action_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgSearch.setLayoutParams(layoutParams);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent=new Intent(ProductFeed08Activity.this,ProductSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        _installSearchButton();
        mNetworkFailedLayout=(LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new SGVAdapter(this);
        mSGV=((StaggeredGridView)findViewById(R.id.grid));
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {

            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Count of cells up to the end of the screen; with 9 loaded, 6 visible from index
                // 3 gives 9, matching totalItemCount.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // The non-zero test stops an empty grid from matching 0 == 0; loading stops while
                // a request runs, after the final page, or when networkFailed is set.
                if ((lastInScreen != 0) && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore&&!networkFailed) {
                    refresh(null);
                }
            }
        });
    }

    /**
     * Feeds mProducts to the grid, reusing recycled cells through a ViewHolder held in the view
     * tag.
     */
    private final class SGVAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Typeface tfBold;
        private ImageLoader mImageLoader=MyApplication.getInstance().getImageLoader();

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // Created once and shared by every cell's label.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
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
            ViewHolder holder;
            View v = convertView;
            if (v == null) {
                // Cell height comes from element_item_small as inflated; only the span is changed
                // below.
                v = mInflater.inflate(R.layout.element_item_small, parent, false);

                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                // span 1 keeps each cell in one column.
                lp.span = 1;
                v.setLayoutParams(lp);
                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar=(ProgressBar)v.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // Position modulo 3 sets the padding on every bind: with 0 → (1,1,0,0), 1 → (1,1,1,0)
            // and 2 → (0,1,1,0), each gap between neighbours is 1 px (0 + 1, then 1 + 0) and both
            // outer edges get 1 px.
            if(position%3==0){
                v.setPadding(1,1,0,0);
            }else if(position%3==1){
                v.setPadding(1,1,1,0);
            }else if(position%3==2){
                v.setPadding(0,1,1,0);
            }

            Product product = getItem(position);
            // Reset for each product since recycled views keep the last scale type; fit_image 1
            // fits the whole image, others crop.
            if(product.fit_image==1){
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblItem.setText(product.name);
            if (product.image != null) {
                holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            }else{
                // Clearing the URL first cancels the recycled view's old request, so the
                // placeholder is not overwritten by a previous product's image.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // Rebound each time so the listener uses this position, resolving the product only
            // when tapped.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = mAdapter.getItem(position);
                    // The target class is built from layout_code, e.g. X gives
                    // com.garronia.module.product_feed.XActivity.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
                    i.putExtra("product", product);
                    startActivity(i);
                }
            });
            return v;
        }

        public void clearCache(){
        }

        /**
         * Caches child lookups for recycled cells; the progress bar is hidden on creation and
         * never made visible here.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }

}
