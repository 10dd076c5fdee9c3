/*
 * Shows a paged list of information items for one category and opens a detail screen when a row is
 * tapped. The category arrives as a parcelable or is built from the "category" key of
 * layout_param; then _outletObject sets up the adapter and getData loads page 0. Each successful
 * load appends to the adapter and advances currentPage, and onScroll asks for the next page when
 * the last row comes into view. loadingMore and loadedAllData gate those requests, so only one
 * runs at a time and none runs after a short page.
 */
package com.garronia.module.information_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.InformationFeed1Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;
    private InformationFeed1Adapter mAdapter;

    /**
     * True while a request is in flight; it is reset only on success, so after a failure scrolling
     * loads nothing more until refresh calls getData directly.
     */
    private boolean loadingMore = true;
    private boolean loadedAllData = false;

    private InformationCategory mCategory;
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        Bundle data = getIntent().getExtras();

        layout_code = data.getString("layout_code");
        if (!forceStartSplashscreen) {
            mCategory = data.getParcelable("category");
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));
                String param = data.getString("layout_param");
                mCategory = new InformationCategory();
                try {
                    JSONObject paramObj = new JSONObject(param);
                    // Shops before version 6 identify categories by an integer id, later ones by a
                    // uuid string; only the matching field is filled, and a parse failure leaves
                    // both unset.
                    if (myApplication.shop.version < 6)
                        mCategory.id = paramObj.getInt("category");
                    else
                        mCategory.uuid = paramObj.getString("category");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else setTitleApplication(mCategory.name);
            _outletObject();
            getData();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null)
            mAdapter.clearCache();
        super.onDestroy();
    }

    public void refresh(View v) {
        getData();
    }

    private void getData() {
        loadingMore = true;
        String category = mCategory.uuid;
        // The request always takes a string, so an old-style id of 7 is sent as "7".
        if (myApplication.shop.version < 6) category = String.valueOf(mCategory.id);
        Information.get(this, category, currentPage, new Information.OnResponseListener() {
            @Override
            public void onGetListener(List<Information> aProduct, ServerResponse serverResponse) {
                if (serverResponse == null) {
                    normalState();
                    // A page shorter than PER_PAGE counts as the last one; a full page moves
                    // currentPage on, so the next call fetches the following page, for example
                    // page 0 full sets currentPage to 1.
                    if (aProduct.size() < MyApplication.PER_PAGE)
                        loadedAllData = true;
                    else {
                        loadedAllData = false;
                        currentPage += 1;
                    }
                    // Items are appended, never replaced, so the list grows page by page.
                    mAdapter.addAllItems(aProduct);
                    loadingMore = false;
                } else if (serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE))
                    errorShopClose(serverResponse.detail);
                else serverFailedState(serverResponse.detail);
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mListView = (ListView) findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mAdapter = new InformationFeed1Adapter(this, mCategory);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Information information = mAdapter.getItem(position);
                // The detail screen class comes from layout_code, so code "X" opens
                // com.garronia.module.information_feed.XActivity.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.information_feed." + layout_code + "Activity");
                // The item goes under "information", the key InformationDetail01Activity checks
                // first.
                i.putExtra("information", information);
                startActivity(i);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // Loads only when the last visible row is the last row: with first 10, visible 5 and total
        // 15, lastInScreen is 15 and matches. A lastInScreen of 0 means the list is empty or not
        // yet laid out.
        if (lastInScreen != 0 && !loadedAllData && lastInScreen == totalItemCount && !loadingMore && !networkFailed) {
            getData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
