/*
 * Lists the products of one category in a scrolling list backed by ProductFeed2Adapter, loading
 * further pages from the server as the user reaches the bottom. onCreate finds the category in the
 * extras or builds it from a JSON parameter, then sets up the header, list and adapter through
 * _outletObject before the first getData call. getData's response handler and onScroll share
 * currentPage, loadingMore and loadedAllData, which gate every further request. Selecting a row
 * opens the activity named by layout_code.
 */
package com.garronia.module.product_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garronia.adapter.ProductFeed2Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;
    private CartView cartView;

    /**
     * Category whose products are fetched. Its id is sent for shops below version 6 and its uuid
     * for later ones.
     */
    private ProductCategory mCategory;

    /**
     * Next page to request, counted from zero. Only a full successful page moves it forward.
     */
    private int currentPage = 0;
    /**
     * True while a request is outstanding and initially, so scrolling cannot start a load during
     * setup.
     */
    private boolean loadingMore = true;
    /**
     * Set when a page comes back short, after which onScroll never fetches again.
     */
    private boolean loadedAllData = false;

    private ProductFeed2Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        // Nothing is read or built when the base class forces a splash-screen restart, so cartView
        // and mAdapter stay null.
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            mCategory = data.getParcelable("category");
            layout_code = data.getString("layout_code");

            // Without a parcelled category, layout_param supplies the category key as an int id
            // below shop version 6 or as a string uuid otherwise. A parse failure is only logged.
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
            // _outletObject creates mAdapter, which getData's response handler writes into, so it
            // must come first.
            _outletObject();
            getData();

            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ((ViewGroup)findViewById(R.id.rootLayout)).addView(cartView);
            }
        }

    }


    @Override
    public void onResume(){
        super.onResume();
        // Refreshes the cart overlay whenever the screen comes back, so it shows changes made
        // while it was hidden.
        if (!forceStartSplashscreen && cartView != null) {
            cartView.updateView();
        }
    }

    @Override
    public void onDestroy() {
        // Null when setup was skipped in onCreate.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Click-handler signature. It repeats the request for currentPage, which stays put after a
     * failure.
     */
    public void refresh(View v) {
        getData();
    }

    /**
     * On error loadingMore is left true, so onScroll starts nothing more until refresh runs again.
     */
    private void getData() {
        loadingMore = true;

        String uuid = mCategory.uuid;
        if (myApplication.shop.version < 6) {
            uuid = String.valueOf(mCategory.id);
        }

        Product.get(ProductFeed02Activity.this, uuid, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // A reply of exactly PER_PAGE items advances currentPage, for example from 2
                    // to 3, so the next fetch asks for the following page. Any shorter reply,
                    // including zero items, ends paging.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    mAdapter.addAllItems(aProduct);

                    loadingMore = false;
                } else {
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
     * Places a tinted search icon at the right of the header using the action-bar dimensions;
     * tapping it opens ProductSearchActivity.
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
                Intent intent = new Intent(ProductFeed02Activity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Must run after setContentView, since it finds the list and failure layout there. This
     * activity is the list's scroll listener.
     */
    @Override
    protected void _outletObject() {
        super._outletObject();

        _installSearchButton();

        mListView = (ListView) findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new ProductFeed2Adapter(this,mCategory);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Product product = mAdapter.getItem(position);

                // The detail screen class is built from layout_code: a code of X opens
                // com.garronia.module.product_feed.XActivity. That class must exist and be declared
                // in the manifest, or startActivity throws.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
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
        // For example, 10 first plus 6 visible equals a total of 16, so the next page loads. The
        // lastInScreen != 0 test keeps an empty list from matching a total of 0.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen != 0 && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
            getData();
        }
    }
}
