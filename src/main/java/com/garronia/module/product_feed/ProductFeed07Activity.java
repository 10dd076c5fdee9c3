/*
 * Shows one product category as a two-column staggered grid that loads further pages as the user
 * scrolls to the end. onCreate works out the category from the launching intent, builds the header
 * search button, grid and adapter through _outletObject, then calls refresh for the first page.
 * refresh appends each returned page to mProducts, which the inner SGVAdapter reads directly, and
 * the grid's scroll listener calls refresh again once the last cell is on screen. Tapping a cell
 * opens an activity whose class name comes from layout_code and passes it the tapped product.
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

public class ProductFeed07Activity extends AbstractActivity {
    private CartView cartView;
    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;
    private int currentPage=0;
    private ProductCategory mCategory;
    /**
     * Shared with SGVAdapter, which reads it for its count and items; only refresh changes it, and
     * only by appending, so earlier pages keep their positions.
     */
    private List<Product> mProducts=new ArrayList<Product>();
    /**
     * loadingMore starts true so scroll callbacks arriving before the first page cannot start a
     * second request; loadedAllData turns true once a short page shows nothing is left.
     */
    private boolean loadingMore=true,loadedAllData=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        // With the inherited forceStartSplashscreen flag set, all setup is skipped and cartView
        // and mAdapter stay null, which is why onResume and onDestroy test them.
        if(!forceStartSplashscreen){
            Bundle data = getIntent().getExtras();
            layout_code=data.getString("layout_code");

            // A parceled category is used as is; otherwise one is built from the JSON in
            // layout_param, whose "category" key is read as an int id below shop version 6 and as
            // a uuid string from 6 on. A parse failure is only printed, leaving the new category
            // with its default fields.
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

            // Must run before refresh, because the response callback calls
            // mAdapter.notifyDataSetChanged.
            _outletObject();
            refresh(null);

            // cartView is created only when enable_cart is 1 and stays null otherwise.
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
        // mAdapter is null when onCreate skipped setup.
        if(mAdapter!=null){
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Asks for page currentPage of the category; below version 6 the numeric id is sent as a
     * string, otherwise the uuid. The View argument is ignored, so callers pass null.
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
                    // A full page means more may follow, so with PER_PAGE items back currentPage
                    // goes from 0 to 1 for the next call; a shorter page, empty included, marks
                    // the end and leaves currentPage unchanged.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData=false;
                        currentPage++;
                    }
                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();
                    // Cleared only on success; after an error loadingMore stays true, so the
                    // scroll listener stops asking for pages.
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
     * Puts a search button at the right end of the header, sized from the action-bar dimensions
     * and tinted with navColor; tapping it opens ProductSearchActivity.
     */
    private void _installSearchButton(){
        RelativeLayout headerLayout=(RelativeLayout) findViewById(R.id.headerLayout);
        ImageButton imgSearch=new ImageButton(this);
        imgSearch.setBackgroundResource(R.drawable.actionbar_btn);
        headerLayout.addView(imgSearch);
        imgSearch.setColorFilter(myApplication.navColor);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.actionbar_item_width),(int)getResources().getDimension(R.dimen.actionbar_height));
        layoutParams.setMargins(1,0,0,0);
        // Set padding in pixels
        imgSearch.setPadding(5, 5, 5, 5);
        imgSearch.setImageResource(R.drawable.action_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgSearch.setLayoutParams(layoutParams);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent=new Intent(ProductFeed07Activity.this,ProductSearchActivity.class);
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
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {

            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // One past the last visible cell: 4 visible from index 6 gives 10, which equals
                // totalItemCount when 10 products are loaded, so the end is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // lastInScreen != 0 keeps an empty grid (0 == 0) from firing; the other checks
                // skip the call while a request is pending, after the last page, or while
                // networkFailed is set.
                if ((lastInScreen != 0) && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore&&!networkFailed) {
                    refresh(null);
                }
            }
        });
    }

    /**
     * Binds mProducts to grid cells, reusing recycled views through a ViewHolder kept as the
     * view's tag.
     */
    private final class SGVAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Typeface tfBold;
        private ImageLoader mImageLoader=MyApplication.getInstance().getImageLoader();

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // Loaded once per adapter and set on every new cell's label.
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
                v = mInflater.inflate(R.layout.element_item, parent, false);

                // Cell height is fixed from the screen width: a width of 1080 halves to 540, and
                // 540 / 1.5 gives 360.
                float halfWidth=ScreenDeviceHelper.width(ProductFeed07Activity.this)/2;
                v.getLayoutParams().height=(int)(halfWidth/1.5f);

                // Wrapping the inflated params with span 1 makes each cell take a single column.
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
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
            // Reapplied on every bind because a recycled view may carry the other parity's
            // padding; even positions get 1 px on both sides and odd ones only on the right, so
            // neighbours share one 1 px gap.
            if (position % 2 == 0) {
                v.setPadding(1, 1, 1, 0);
            } else {
                v.setPadding(0, 1, 1, 0);
            }

            Product product = getItem(position);
            // Also reset each bind for recycled views; fit_image 1 shows the whole image, any
            // other value crops to fill.
            if(product.fit_image==1){
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblItem.setText(product.name);
            if (product.image != null) {
                holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            }else{
                // A null URL drops whatever request the recycled view still held before the
                // placeholder is set, so an earlier product's image cannot replace it.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            // A fresh listener per bind captures this position; the product is looked up again
            // when the click happens.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = mAdapter.getItem(position);
                    // The target activity is named from layout_code: a layout_code X opens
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
         * Holds the child views so recycled cells skip findViewById; the progress bar is hidden at
         * creation and never shown here.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }

}
