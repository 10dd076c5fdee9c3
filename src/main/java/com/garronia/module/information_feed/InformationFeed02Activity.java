/*
 * Lists the information items of one category page by page using InformationFeed2Adapter, and
 * opens the detail screen named by layout_code when a row is tapped. onCreate takes the category
 * from the intent or builds it from layout_param, wires the list in _outletObject and starts the
 * first load with getData. Each successful response appends its items and moves currentPage
 * forward. onScroll requests the next page when the bottom row is reached, unless a load is
 * running, everything has arrived or the network has failed.
 */
package com.garronia.module.information_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.InformationFeed2Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;
    private InformationFeed2Adapter mAdapter;
    /**
     * Set at the start of every request and cleared only on success, so a failed load blocks
     * scroll-triggered loads until refresh runs getData again.
     */
    private boolean loadingMore = true;
    private boolean loadedAllData = false;

    private InformationCategory mCategory;
    private int currentPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            mCategory = data.getParcelable("category");
            // layout_code is read only when setup runs, and the click handler later builds the
            // detail class name from it.
            layout_code = data.getString("layout_code");
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));
                String param = data.getString("layout_param");
                mCategory = new InformationCategory();
                try {
                    JSONObject paramObj = new JSONObject(param);
                    // Before version 6 the category key is an integer id, from 6 on a uuid string;
                    // a JSON failure leaves the category with neither set.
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
        // Old-style integer ids are sent as their decimal string, so 7 becomes "7".
        if (myApplication.shop.version < 6)
            category = String.valueOf(mCategory.id);
        Information.get(this, category, currentPage, new Information.OnResponseListener() {
            @Override
            public void onGetListener(List<Information> aInformations, ServerResponse serverResponse) {
                if (serverResponse == null) {
                    normalState();
                    // Fewer than PER_PAGE items marks the end of the data; a full page advances
                    // currentPage so the next request asks for the page after it.
                    if (aInformations.size() < MyApplication.PER_PAGE)
                        loadedAllData = true;
                    else {
                        loadedAllData = false;
                        currentPage += 1;
                    }
                    // The new page is added after the rows already shown.
                    mAdapter.addAllItems(aInformations);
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
        mAdapter = new InformationFeed2Adapter(this, mCategory);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Information information = mAdapter.getItem(position);
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.information_feed." + layout_code + "Activity");
                // The detail screen reads the item from the "information" extra.
                i.putExtra("information", information);
                startActivity(i);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // lastInScreen equals totalItemCount once the bottom row is on screen, for example 12 + 8
        // = 20 of 20 rows; the non-zero check skips the empty list.
        if (lastInScreen != 0 && !loadedAllData && lastInScreen == totalItemCount && !loadingMore && !networkFailed) {
            getData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
