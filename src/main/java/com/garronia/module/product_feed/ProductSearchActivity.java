/*
 * Lets the user search products by text and shows the results in a list that loads further pages
 * as it scrolls. searchAction starts a new search by resetting the page and replacing mProducts;
 * getData requests the current page and appends it; onScroll calls getData again when the last row
 * becomes visible. getData remembers which list it was started for and drops a response that
 * arrives after a newer search has replaced that list. Tapping a row opens Detail01Activity with
 * the chosen product.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchActivity extends AbstractActivity implements AbsListView.OnScrollListener {
    private EditText mTxtSearch;
    private ListView mListView;
    private ProductAdapter mAdapter;
    /**
     * Page to request next; each new search resets it to 0, and it advances only after a full
     * page.
     */
    private int currentPage = 0;
    /**
     * loadingMore starts true and only a successful response clears it, so scrolling cannot call
     * getData before a search has a query.
     */
    private boolean loadingMore = true, loadedAllData = false;
    /**
     * Query of the current search; it stays null until searchAction accepts text, and refresh and
     * scroll loads reuse it.
     */
    private String searchMessage;
    private List<Product> mProducts = new ArrayList<Product>();
    private CartView cartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        if (!forceStartSplashscreen) {
            setTitleApplication(getString(R.string.product_search));

            // No search runs here; the list stays empty until searchAction is called.
            _outletObject();

            // ========================= cart ===========================//
            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ViewGroup viewGroup = (ViewGroup)findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mTxtSearch = (EditText)findViewById(R.id.txtSearch);
        mListView = (ListView)findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new ProductAdapter(ProductSearchActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked product is looked up by position, since every id in this adapter is
                // 0.
                Product product = mAdapter.getItem(position);
                Intent i = new Intent(ProductSearchActivity.this, Detail01Activity.class);
                i.putExtra("product", product);
                startActivity(i);
            }
        });
    }

    public void searchAction(View v) {
        // Empty input shows an alert and leaves the previous query and results as they were.
        if (TextUtils.isEmpty(mTxtSearch.getText())) {
            simpleAlert(getString(R.string.error_search_text_required_title),
                        getString(R.string.error_search_text_required_desc));
        } else {
            searchMessage = mTxtSearch.getText().toString();
            currentPage = 0;

            // A new list object, rather than clear(), lets a pending getData callback from the
            // earlier search see that it is stale.
            mProducts = new ArrayList<Product>();
            mAdapter.notifyDataSetChanged();

            getData();
        }
    }

    /**
     * Asks again for the current page of the current query, without resetting the results.
     */
    public void refresh(View v) {
        getData();
    }

    private void getData() {
        loadingMore = true;
        // Example: a request for query A is pending when the user searches B; searchAction
        // replaces mProducts, so when A's answer returns, products no longer equals mProducts and
        // the answer is dropped instead of being added to B's results.
        final List<Product> products = mProducts;
        Product.search(this, searchMessage, currentPage,  new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (products != mProducts) {
                    // a new search started meanwhile
                    return;
                }
                if (error != null) {
                    // On error loadingMore stays true, so scrolling starts no new request; a
                    // shop-closed code gets its own handler.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE))
                        errorShopClose(error.detail);
                    else
                        serverFailedState(error.detail);
                } else {
                    normalState();

                    // A full page advances currentPage; fewer than PER_PAGE items, including none,
                    // set loadedAllData and stop scroll loads until a later full page clears it.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();  // Notify UI.
                    loadingMore = false;    // done loading more.
                }
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last row is on screen when the first visible index plus the visible count equals the
        // total, e.g. 14 + 6 = 20 of 20; an empty list gives 0 and is skipped.
        int lastInScreen = firstVisibleItem + visibleItemCount;

        // load the next page once the last item is on screen
        if (lastInScreen != 0 && !loadedAllData) {
            if (lastInScreen == totalItemCount) {
                if (!loadingMore && !networkFailed)
                    getData();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // do nothing
    }

    /**
     * Builds rows from mProducts, reading the field on every call so it follows the list that
     * searchAction swaps in.
     */
    private class ProductAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private Typeface tfBold;
        private Typeface tfNormal;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        private class ViewHolder {
            public TextView lblName;
            public TextView lblDetail;
            public ProgressBar progressBar;
            public NetworkImageView imgItem;
        }

        public ProductAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            // Both faces are loaded from assets once per adapter: the black weight for names, the
            // bold weight for details.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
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
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder holder;
            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.cell_list_layout, parent, false);

                holder = new ViewHolder();
                holder.lblName = (TextView)row.findViewById(R.id.lblName);
                holder.imgItem = (NetworkImageView)row.findViewById(R.id.imgItem);
                holder.lblDetail = (TextView)row.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);

                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);

                // The image height is set to two thirds of the width from the layout, e.g. 150
                // becomes 100; this runs only at inflation, so recycled rows keep it.
                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
                imageLayoutParam.height = (int) (imageLayoutParam.width/1.5f);
                holder.imgItem.setLayoutParams(imageLayoutParam);

            } else {
                holder = (ViewHolder)row.getTag();
            }

            final Product product = mProducts.get(position);

            if (product.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblName.setText(product.name);

            int max = 150;
            // Detail text has HTML stripped and newlines turned into spaces, then is cut to max
            // characters: a 200-character text becomes its first 150 plus "...", and one of
            // exactly 150 also gets the ellipsis because the test is >=.
            String text = StringHelper.stripHTML(product.detail).replace("\n"," ");
            if (text.length() >= max) {
                text = String.format("%s...", text.substring(0, max));
            }
            holder.lblDetail.setText(text);

            // -------- setColorScheme ----------
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            holder.progressBar.setVisibility(View.GONE);

            // Rows without an image clear any URL left from a recycled row, then show the
            // placeholder.
            if (product.image != null)
                holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            else {
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // The holder is stored on every bind, so the recycled branch can read it back from the
            // row's tag.
            row.setTag(holder);

            return row;
        }

        public void clearCache() {
        }
    }
}
