/*
 * Shows one product category as a three-column staggered grid whose first product fills a whole
 * row, loading more pages from the server as the user nears the end. onCreate resolves the
 * category from a parcel or a JSON parameter, builds the header button and grid in _outletObject,
 * then calls refresh for the first page. The grid's scroll listener calls refresh for each later
 * page. refresh appends to mProducts and notifies the inner SGVAdapter, which builds the cells
 * from that list, while currentPage, loadingMore and loadedAllData decide whether another request
 * may start.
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

public class ProductFeed04Activity extends AbstractActivity {

    /**
     * Zero-based page to request next. It moves only after a full page arrives.
     */
    private int currentPage = 0;
    private StaggeredGridView mSGV;
    private ProductCategory mCategory;
    /**
     * Every product fetched so far, in page order. refresh appends to it, and SGVAdapter reads it
     * for count, items and cell contents.
     */
    private List<Product> mProducts = new ArrayList<Product>();
    /**
     * Starts true so the grid cannot trigger a load during setup. Only a successful response
     * clears it.
     */
    private boolean loadingMore = true;
    /**
     * Set once a page is short, which stops the scroll listener from loading more.
     */
    private boolean loadedAllData = false;
    private SGVAdapter mAdapter;
    private CartView cartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // Nothing is read or built on a forced splash-screen restart, so cartView stays null, as
        // onResume checks.
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            layout_code = data.getString("layout_code");
            mCategory = data.getParcelable("category");
            // Without a parcelled category, layout_param's category key gives an int id below shop
            // version 6 and a string uuid from version 6 on. A JSON error is only logged.
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));

                String param = data.getString("layout_param");
                mCategory = new ProductCategory();
                JSONObject paramObj = null;
                try {
                    paramObj = new JSONObject(param);
                    if (myApplication.shop.version < 6) {
                        mCategory.id = paramObj.getInt("category");
                    } else {
                        mCategory.uuid = paramObj.getString("category");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setTitleApplication(mCategory.name);
            }

            _outletObject();
            // The first page goes through the same method the scroll listener uses for later
            // pages. It needs mAdapter, which _outletObject creates.
            refresh(null);

            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ((ViewGroup)findViewById(R.id.rootLayout)).addView(cartView);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (!forceStartSplashscreen && cartView != null) {
            cartView.updateView();
        }
    }

    @Override
    public void  onDestroy(){
        super.onDestroy();
    }

    /**
     * Fetches currentPage for the category, sending the id for shops below version 6 and the uuid
     * otherwise. On failure loadingMore stays true, so only another explicit refresh call retries,
     * and it asks for the same page.
     */
    public void refresh(View v) {
        loadingMore = true;

        String uuid = mCategory.uuid;
        if (myApplication.shop.version < 6) {
            uuid = String.valueOf(mCategory.id);
        }

        Product.get(ProductFeed04Activity.this, uuid, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // A full page of PER_PAGE items moves currentPage on, for example from 0 to 1.
                    // A shorter reply, even an empty one, means there is nothing left.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    // New items are appended, never replacing earlier pages, and the adapter is
                    // notified so the grid adds the cells.
                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();

                    loadingMore = false;
                } else{
                    // show error
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }


    /**
     * Adds a search icon, tinted with the navigation color, at the right of the header; it opens
     * ProductSearchActivity.
     */
    private void _installSearchButton(){

        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);

        //----------------------------------- search button -------------------------------
        ImageButton imgSearch = new ImageButton(this);
        imgSearch.setBackgroundResource(R.drawable.actionbar_btn);
        headerLayout.addView(imgSearch);
        imgSearch.setColorFilter(myApplication.navColor);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.actionbar_item_width), (int) getResources().getDimension(R.dimen.actionbar_height));
        layoutParams.setMargins(1, 0, 0, 0);
        imgSearch.setPadding(5, 5, 5, 5);
        imgSearch.setImageResource(R.drawable.action_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgSearch.setLayoutParams(layoutParams);

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductFeed04Activity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Must run after setContentView, because it looks up the header, grid and failure layout
     * there.
     */
    @Override
    protected void _outletObject() {
        super._outletObject();

        _installSearchButton();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Three columns, matching the span of 3 given to the first cell in getView so that cell
        // covers a full row.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {}

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, 12 first plus 6 visible equals a total of 18, so the next page
                // loads. lastInScreen != 0 keeps an empty grid, whose total is 0, from matching.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0 && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
                    // reached the end of the list, load the next page
                    ProductFeed04Activity.this.refresh(null);
                }

            }
        });

    }

    /**
     * Grid adapter over the activity's mProducts list. It inflates a large full-width cell for
     * position 0 and small one-column cells after it, and caches child views in a ViewHolder
     * stored as the view's tag.
     */
    private final class SGVAdapter extends BaseAdapter {
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater mInflater;
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);

            // The bold typeface is loaded once per adapter and applied when a cell is created;
            // recycled cells keep it.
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

        /**
         * Two view types keep the large first cell from being recycled as a small one, and the
         * reverse, so the span set at creation stays valid.
         */
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;

            // A cell is inflated only when there is none to recycle, and its span is fixed here.
            if (v == null) {

                StaggeredGridView.LayoutParams lp;

                // the first item spans all three columns
                switch (position) {
                    case 0:
                        v = mInflater.inflate(R.layout.element_item_large, parent, false);
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 3;
                        break;
                    default:
                        v = mInflater.inflate(R.layout.element_item_small, parent, false);
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 1;
                        break;

                }

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                // The progress bar is hidden at creation and never shown by this adapter.
                holder.progressBar.setVisibility(View.GONE);

                holder.lblItem.setTypeface(tfBold);

                v.setLayoutParams(lp);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Padding is picked from the position modulo 3. For example, position 4 gives 4 % 3 =
            // 1, so left and top are 1 and right is 0, while position 6 gives 0, so right and top
            // are 1 and left is 0.
            if (position == 0) {
                v.setPadding(1,1,1, 0);
            }else if (position % 3 == 1) {
                v.setPadding(1,1,0,0);
            } else if (position % 3 == 2) {
                v.setPadding(1,1,1,0);
            }else if(position % 3 == 0){
                v.setPadding(0,1,1, 0);
            }


            final Product product = getItem(position);

            // Set on every bind because a recycled cell keeps the scale type of the product it
            // showed before.
            if( product.fit_image == 1){
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            else{
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblItem.setText(product.name);

            // The full-row first cell uses the HD URL, and the small cells use the medium URL.
            if (product.image != null) {
                if (position == 0) {
                    holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
                } else {
                    holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
                }
            } else {
                // Setting a null URL clears the one a recycled cell still carries, so Volley's
                // NetworkImageView does not load it over the placeholder.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // Reattached on every bind so a recycled cell opens the product now at its position. A
            // layout_code of X opens com.garronia.module.product_feed.XActivity.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = mAdapter.getItem(position);
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
                    i.putExtra("product", product);
                    startActivity(i);
                }
            });


            return v;
        }

        /**
         * Caches the views found in a cell so recycling skips findViewById.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
