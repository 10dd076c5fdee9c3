/*
 * Shows one product category as an endless list, fetching products from the server page by page
 * and appending each page to a ProductFeed1Adapter. onCreate resolves the category from a parcel
 * or a JSON parameter, builds the views in _outletObject, then calls getData for the first page.
 * After that, onScroll asks for each later page. currentPage, loadingMore and loadedAllData are
 * shared by getData's response handler and onScroll, and together they decide whether another
 * request may start.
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

import com.garronia.adapter.ProductFeed1Adapter;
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

public class ProductFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;
    private CartView cartView;


    /**
     * Category being listed. Shops below version 6 identify it by id and later shops by uuid, a
     * rule that both onCreate and getData follow.
     */
    private ProductCategory mCategory;

    /**
     * Zero-based page requested next. It advances only after a full page arrives, so a failed or
     * short request leaves it unchanged.
     */
    private int currentPage = 0;
    /**
     * Starts true so no scroll callback can request a page before the first response. Only a
     * successful response clears it.
     */
    private boolean loadingMore = true;
    /**
     * Becomes true once a page returns fewer than PER_PAGE items, which stops onScroll from
     * fetching again.
     */
    private boolean loadedAllData = false;

    private ProductFeed1Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        // On a splash-screen restart flagged by the base class, no extras are read and no views
        // are built, which is why onResume and onDestroy check for null.
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            layout_code = data.getString("layout_code");
            mCategory = data.getParcelable("category");
            // With no parcelled category, one is built from layout_param, whose category key holds
            // an int id below shop version 6 and a string uuid from version 6 on. A JSON error is
            // only logged, and the category's fields keep their defaults.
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
            // The adapter must exist before getData, since the response handler appends to
            // mAdapter.
            _outletObject();
            getData();

            // The cart overlay is added only when the shop enables it; otherwise cartView stays
            // null.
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
    public void onDestroy() {
        // mAdapter is still null if onCreate skipped setup.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Takes a View so it can act as a click handler. It requests currentPage again, which a failed
     * request did not advance.
     */
    public void refresh(View v) {
        getData();
    }

    /**
     * On failure loadingMore stays true, so scrolling cannot start another load until refresh
     * runs.
     */
    private void getData() {
        loadingMore = true;
        String uuid = mCategory.uuid;
        if (myApplication.shop.version < 6) {
            uuid = String.valueOf(mCategory.id);
        }
        Product.get(ProductFeed01Activity.this, uuid, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // A full reply of PER_PAGE items moves currentPage, for example from 0 to 1,
                    // and allows another fetch. A shorter reply, even an empty one, marks the end.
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
     * Adds a search icon at the right of the header, sized from the action-bar dimensions and
     * tinted with the navigation color, which opens ProductSearchActivity.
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
                Intent intent = new Intent(ProductFeed01Activity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Looks up views in the layout set in onCreate, so it must run after setContentView. The
     * adapter receives the category, and this activity listens to the list's scroll.
     */
    @Override
    protected void _outletObject() {
        super._outletObject();

        _installSearchButton();

        mListView = (ListView) findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new ProductFeed1Adapter(this,mCategory);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Product product = mAdapter.getItem(position);

                // The target screen is chosen by name: a layout_code of X opens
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
        // Loads the next page when the last visible row is the last row. For example, first 15
        // with 5 visible and 20 in total gives 20 == 20. The non-zero check skips an empty list,
        // where 0 would equal a total of 0.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen != 0 && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
            getData();
        }
    }
}
