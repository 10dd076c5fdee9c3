/*
 * Shows the products of one category in a grid that loads more pages as the user scrolls, and
 * opens a detail screen when a cell is tapped. The category is taken from a parcelable extra or
 * parsed from a JSON layout parameter. getData requests the page in currentPage through
 * Product.get and appends the results to mProducts, which ProductFeed10Adapter reads. onScroll
 * starts the next request once the last cell is visible, guarded by loadingMore and loadedAllData.
 * _outletObject must run before getData, since it creates the adapter that the response callback
 * notifies.
 */
package com.garronia.module.product_feed;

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
import android.widget.GridView;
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

public class ProductFeed10Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private GridView mGridView;

    private int currentPage = 0;
    private List<Product> mProducts = new ArrayList<Product>();
    private boolean loadingMore = true;
    private boolean loadedAllData = false;
    /**
     * Either the parcelable passed in the intent, or a new ProductCategory filled from
     * "layout_param" with only its id or its uuid set.
     */
    private ProductCategory mCategory;

    private ProductFeed10Adapter mAdapter;
    private CartView cartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_category_01);

        // Skips all further setup when the base class demands the splash screen, leaving the grid,
        // adapter and category unset.
        if (forceStartSplashscreen) return;

        Bundle data = getIntent().getExtras();

        mCategory = data.getParcelable("category");
        layout_code = data.getString("layout_code");

        if (mCategory == null){
            setTitleApplication(data.getString("layout_name"));

            String param = data.getString("layout_param");

            mCategory = new ProductCategory();

            try {
                JSONObject paramObj = new JSONObject(param);

                // The shop version chooses the key type: an int id below version 6, a string uuid
                // from version 6 on. A parse failure leaves the default value in place.
                if (myApplication.shop.version<6){
                    mCategory.id = paramObj.getInt("category");
                }else{
                    mCategory.uuid = paramObj.getString("category");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else
            setTitleApplication(mCategory.name);


        // Creates the adapter; getData must follow, not precede, this call.
        _outletObject();

        getData();

        // The cart overlay exists only when the shop enables the cart, so cartView may be null for
        // the screen's whole life.
        if (myApplication.shop.enable_cart == 1) {
            cartView = new CartView(this);

            ViewGroup viewGroup = (ViewGroup)findViewById(R.id.rootLayout);

            viewGroup.addView(cartView);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Stops here when setup was skipped in onCreate.
        if (forceStartSplashscreen) return;

        if (cartView != null) {
            cartView.updateView();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter!=null)
            mAdapter.clearCache();

        super.onDestroy();
    }

    private void getData(){
        // Blocks onScroll from starting a parallel request. Only a successful response clears it,
        // so after an error paging waits for refresh.
        loadingMore = true;

        String uuid = mCategory.uuid;
        if (myApplication.shop.version<6){
            uuid = String.valueOf(mCategory.id);
        }

        Product.get(this, uuid, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error==null){
                    normalState();

                    // A response shorter than PER_PAGE marks the final page. A full page advances
                    // currentPage, so the next call asks for the following page.
                    if (aProduct.size() < MyApplication.PER_PAGE)
                        loadedAllData = true;
                    else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    mProducts.addAll(aProduct);

                    mAdapter.notifyDataSetChanged();

                    loadingMore = false;
                }else if(error.code.equals(myApplication.SHOP_CLOSE_CODE))
                    errorShopClose(error.detail);
                else
                    serverFailedState(error.detail);
            }
        });
    }

    /**
     * Sends the request for the current page again. The list is not cleared, so rows already shown
     * stay.
     */
    public void refresh(View v){
        getData();
    }

    /**
     * Puts a tinted search button at the right end of the header; a tap opens
     * ProductSearchActivity.
     */
    private void _installSearchButton(){
        RelativeLayout headerLayout = (RelativeLayout)findViewById(R.id.headerLayout);

        ImageButton imgSearch = new ImageButton(this);

        imgSearch.setBackgroundResource(R.drawable.actionbar_btn);

        headerLayout.addView(imgSearch);

        imgSearch.setColorFilter(myApplication.navColor);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.actionbar_item_width),
                (int) getResources().getDimension(R.dimen.actionbar_height));

        layoutParams.setMargins(1,0,0,0);

        imgSearch.setPadding(5, 5, 5, 5);

        /* **********************************
        * CUSTOM SEARCH ICON HERE
        * ****************************** */
        imgSearch.setImageResource(R.drawable.action_search);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgSearch.setLayoutParams(layoutParams);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductFeed10Activity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs the base setup, adds the search button, then binds the grid to a new adapter and to
     * this activity as scroll listener.
     */
    @Override
    protected void _outletObject() {
        super._outletObject();

        /* **********************************
        * CUSTOM SEARCH BUTTON AT HERE
        * ****************************** */
        _installSearchButton();

        // Assigns the inherited network-failure layout from this screen's content view.
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        mGridView = (GridView)findViewById(R.id.gridView);

        // The adapter constructor replaces mProducts with a new empty list. Since this happens
        // before getData, no products are lost, but getData must not run before this line.
        mAdapter = new ProductFeed10Adapter(this);

        mGridView.setAdapter(mAdapter);

        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position is the only reliable key, because getItemId returns 0 for every cell.
                Product product = mAdapter.getItem(position);

                // Builds the detail class name from layout_code. X01 becomes
                // com.garronia.module.product_feed.X01Activity, which must exist or startActivity
                // throws.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layout_code +"Activity");

                // The detail screen receives the product under the extra key "product".
                i.putExtra("product", product);

                startActivity(i);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index just past the last visible cell. With first 6 and visible 6 it is 12, which equals
        // totalItemCount 12 and triggers the next page.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // Loads only when cells exist, the end has not been reached, no request is pending, and
        // the inherited networkFailed flag is clear.
        if((lastInScreen != 0) && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
            getData();
        }
    }

    /**
     * Backs the grid with the activity's mProducts list and builds one cell per product with a
     * picture and a name.
     */
    private class ProductFeed10Adapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;

        public ProductFeed10Adapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);

            mProducts = new ArrayList<Product>();
            // Only one font is loaded, taken from the app assets; a missing file makes
            // createFromAsset throw.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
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
            // Every cell reports id 0; callers use the position instead.
            return 0;
        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new cell is inflated and configured once; recycled cells keep their holder, font
            // and image size.
            if (convertView ==null){
                convertView = mInflater.inflate(R.layout.element_item_grid, parent, false);

                holder = new ViewHolder();

                holder.imgItem = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                holder.lblItem = (TextView)convertView.findViewById(R.id.lblItem);

                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
                // The cell's progress bar is hidden once at creation and never shown again.
                holder.progressBar.setVisibility(View.GONE);

                holder.lblItem.setTypeface(tfBold);    // THAI TEXT

                // Sizes each image from half the screen width minus 20 pixels, at a 3:2 ratio. A
                // screen 1080 pixels wide gives 520, so the height becomes 346.
                float halfWidth = (ScreenDeviceHelper.width(ProductFeed10Activity.this) / 2.0f) - 20.0f;

                ViewGroup.LayoutParams params = holder.imgItem.getLayoutParams();

                params.height = (int) (halfWidth / 1.5f);

                holder.imgItem.setLayoutParams(params);

                // The tag is set only here; recycled cells already carry their holder.
                convertView.setTag(holder);

            }else
                holder = (ViewHolder) convertView.getTag();

            Product product = getItem(position);

            // Products with fit_image 1 are shown whole; others are centre-cropped to fill the
            // cell.
            if (product.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.lblItem.setText(product.name);
            holder.lblItem.setTextColor(myApplication.contentTopicColor);

            // The URL is set on every bind, so a recycled cell shows the current product and not
            // the one it showed before.
            if (product.image!=null)
                holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            else {
                // Clearing the URL stops a pending load from a recycled cell before the
                // placeholder image is shown.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            return convertView;
        }

        /**
         * Called from onDestroy; has an empty body.
         */
        public void clearCache() {}
    }
}
