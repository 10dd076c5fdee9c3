/*
 * Shows the products of one category in a two-column staggered grid whose first cell spans both
 * columns, loading them page by page from the server as the user scrolls. onCreate resolves the
 * category from the launching intent, builds the views in _outletObject and then calls refresh for
 * the first page. refresh appends each page to mProducts, which SGVAdapter reads directly, and the
 * grid's scroll listener calls refresh again when the last cell comes into view. The flags
 * loadingMore and loadedAllData are shared by refresh and the scroll listener; they stop scrolling
 * from starting a request while one is pending, and stop it altogether after a short page. Tapping
 * a cell opens a detail activity chosen by layout_code, and a header button opens
 * ProductSearchActivity.
 */
package com.garronia.module.product_feed;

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

public class ProductFeed11Activity extends AbstractActivity {

    private StaggeredGridView mSGV;
    private SGVAdapter mAdapter;
    /**
     * Index of the next page to request, starting at 0; it advances only after a full page
     * arrives, so a failed request asks for the same page again.
     */
    private int currentPage = 0;
    private List<Product> mProducts = new ArrayList<Product>();
    /**
     * loadingMore starts true, so the scroll listener cannot request a page before the first
     * response clears it; only a successful response clears it, so after an error scrolling does
     * not load again. loadedAllData turns true when a page returns fewer than PER_PAGE products.
     */
    private boolean loadingMore = true, loadedAllData = false;
    private ProductCategory mCategory;
    /**
     * Created only when the shop enables the cart, so it stays null otherwise, and onResume checks
     * for that.
     */
    private CartView cartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        if (!forceStartSplashscreen) {
            // The launching intent must carry extras, since data is used without a null check.
            Bundle data = getIntent().getExtras();
            // Kept for the cell click handler, which turns it into the class name of the activity
            // to open.
            layout_code = data.getString("layout_code");

            // use the category passed in the extras, if any
            mCategory = data.getParcelable("category");
            if (mCategory == null) {
                // otherwise build a category object from the layout param
                setTitleApplication(data.getString("layout_name"));
                String param = data.getString("layout_param");

                // The new category keeps its default id and uuid if layout_param is not valid JSON
                // or lacks the key, because the exception is only printed.
                mCategory = new ProductCategory();
                try {
                    JSONObject paramObj = new JSONObject(param);

                    // shops before version 6 identify categories by numeric id instead of uuid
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

            // Views and mAdapter must exist before the first request, because refresh's callback
            // notifies mAdapter and the grid's scroll listener is installed here.
            _outletObject();
            refresh(null);

            // ========================= cart ===========================//
            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ViewGroup viewGroup = (ViewGroup)findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Calls updateView each time the activity returns to the foreground; skipped when no cart
        // view was added or the splash screen was forced.
        if (!forceStartSplashscreen && cartView != null) {
            cartView.updateView();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null)
            mAdapter.clearCache();

        super.onDestroy();
    }

    /**
     * Requests page currentPage of the category and, on success, appends it to mProducts and
     * redraws the grid; on error neither currentPage nor mProducts changes and loadingMore stays
     * true.
     */
    public void refresh(View v) {
        // load products in category by page
        loadingMore = true;

        // Shops before version 6 are queried by the numeric id as text, later ones by uuid,
        // matching the field onCreate reads from layout_param.
        String category_id = mCategory.uuid;
        if (myApplication.shop.version < 6)
            category_id = String.valueOf(mCategory.id);

        Product.get(this, category_id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // A full page of exactly PER_PAGE products advances currentPage and leaves
                    // more to load; a shorter page, including an empty one, sets loadedAllData, so
                    // the scroll listener stops calling.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    mProducts.addAll(aProduct);

                    mAdapter.notifyDataSetChanged();  // Notify UI.
                    loadingMore = false;    // done loading more.
                } else {
                    // A shop-closed code gets its own handler; any other error goes to
                    // serverFailedState.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE))
                        errorShopClose(error.detail);
                    else
                        serverFailedState(error.detail);
                }
            }
        });
    }

    /**
     * Adds a search ImageButton at the header's right edge, sized from the action-bar dimensions
     * and tinted with the shop's navigation colour; a tap opens ProductSearchActivity.
     */
    private void _installSearchButton() {
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        ImageButton imgSearch = new ImageButton(this);
        imgSearch.setBackgroundResource(R.drawable.actionbar_btn);
        headerLayout.addView(imgSearch);
        imgSearch.setColorFilter(myApplication.navColor);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.actionbar_item_width), (int) getResources().getDimension(R.dimen.actionbar_height));
        layoutParams.setMargins(1, 0, 0, 0);
        imgSearch.setPadding(5, 5, 5, 5);
        imgSearch.setImageResource(R.drawable.action_search);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgSearch.setLayoutParams(layoutParams);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductFeed11Activity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        _installSearchButton();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with cells 10 to 15 visible, firstVisibleItem 10 and visibleItemCount 6
                // give 16; if totalItemCount is also 16, the last cell is on screen and the next
                // page is requested. The lastInScreen != 0 test keeps an empty grid, where 0
                // equals a total of 0, from triggering a load.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // load the next page once the last item is on screen
                if (lastInScreen != 0 && !loadedAllData) {
                    if (lastInScreen == totalItemCount) {
                        if (!loadingMore && !networkFailed)
                            refresh(null);
                    }
                }
            }
        });
    }

    /**
     * Binds mProducts to the grid. Cell 0 is a two-column highlight with the HD image, and later
     * cells alternate between left and right one-column layouts with the medium image. It reads
     * the activity's list directly, so changes to that list reach the grid only after
     * notifyDataSetChanged.
     */
    private final class SGVAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Typeface tfBold;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // The bold face is loaded from assets once per adapter and shared by every label.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        }

        public int getCount() {
            return mProducts.size();
        }

        public Product getItem(int position) {
            return mProducts.get(position);
        }

        public long getItemId(int position) {
            // Every item reports id 0; the click handler looks products up by position instead.
            return 0;
        }

        /**
         * Example: position 0 gives 0, position 3 gives 1 + 1 = 2, and position 4 gives 1 + 0 = 1,
         * so the values stay within the three that getViewTypeCount declares.
         */
        @Override
        public int getItemViewType(int position) {
            // Position 0 gets its own view type, so the spanning highlight view is never recycled
            // into a one-column cell; right and left cells get one each.
            return position == 0 ? 0 : 1 + position % 2;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        public void clearCache() {
        }

        public View getView(final int position, View v, ViewGroup parent){
            ViewHolder holder;
            // The layout is chosen by position only at inflation; this works because
            // getItemViewType hands a recycled view only to a position of the same kind.
            if (v == null) {

                StaggeredGridView.LayoutParams lp;
                switch (position) {
                    case 0:
                        v = mInflater.inflate(R.layout.cell_product_feed11_highlight, parent, false);
                        // The highlight is screen-wide and its height is the width divided by 1.1;
                        // a 1080-pixel screen gives 981 after truncation, and span 2 makes it
                        // cross both columns.
                        v.getLayoutParams().height = (int) (ScreenDeviceHelper.width(ProductFeed11Activity.this)/(1.1f));
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 2;
                        break;
                    default:
                        if (position%2 == 0)
                             v = mInflater.inflate(R.layout.cell_product_feed11_item_right, parent, false);
                        else v = mInflater.inflate(R.layout.cell_product_feed11_item_left, parent, false);

                        // A regular cell is half the screen wide and its height is that half
                        // divided by 1.1: on a 1080-pixel screen, 540 / 1.1 = 490.9, truncated to
                        // 490.
                        float f = (ScreenDeviceHelper.width(ProductFeed11Activity.this)/(2f)) / (1.1f);
                        v.getLayoutParams().height = (int) f;
                        Log.i("TAG", "WIDTH: " + ScreenDeviceHelper.width(ProductFeed11Activity.this)/(2f) + ", HEIGHT: " + v.getLayoutParams().height);
                        // The grid needs its own LayoutParams type to hold span, so the inflated
                        // params are copied into one.
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 1;
                        break;
                }

                v.setLayoutParams(lp);

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView)v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView)v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
                // The progress bar is hidden once at inflation and never shown by this adapter.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);

                v.setLayoutParams(lp);
                v.setTag(holder);

            } else {
                holder = (ViewHolder)v.getTag();
            }

            // Padding is reapplied on every bind because a recycled view keeps what was set
            // before; even cells after the first get no left padding.
            if (position == 0) {
                v.setPadding(1, 1, 1, 0);
            } else if (position%2 == 1) {
                v.setPadding(1, 1, 1, 0);
            } else if (position%2 == 0) {
                v.setPadding(0, 1, 1, 0);
            }

            final Product product = getItem(position);
            // A fit_image of 1 shows the whole image inside the cell; any other value crops it to
            // fill the cell.
            if (product.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblItem.setText(product.name);

            if (product.image != null) {

                // Cell 0 loads the HD URL because it is drawn at full screen width; the other
                // cells use the medium URL.
                if (position == 0) {
                    holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
                } else {
                    holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
                }

            } else {
                // Passing null clears the URL a recycled view may still hold before the
                // placeholder is shown.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product is read again at click time using the captured position.
                    Product product = mAdapter.getItem(position);
                    // The target class name is built from layout_code, so a code "X" opens
                    // com.garronia.module.product_feed.XActivity. That class must exist and be
                    // declared, or startActivity throws.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
                    i.putExtra("product", product);
                    startActivity(i);
                }
            });

            return v;
        }
    }
}
