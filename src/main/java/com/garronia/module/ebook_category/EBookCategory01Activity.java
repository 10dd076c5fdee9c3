/*
 * Shows a list of e-book categories and opens the next screen for the one tapped. The category IDs
 * come from the "category" field of the JSON in the "layout_param" extra, are loaded through
 * EBookCategory.getByIDs, and are shown in a ListView by the inner adapter, which reads the shared
 * mCategories list directly. A tap starts the activity named by the first entry of the
 * comma-separated layout_code and passes the remaining entries on as that activity's layout_code.
 * _outletObject must run before refresh, because the response callback uses mAdapter; onCreate
 * does both only when forceStartSplashscreen is false.
 */
package com.garronia.module.ebook_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.EBookCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookCategory01Activity extends AbstractActivity {
    /***** PRIVATE VARIABLES ******/
    private List<EBookCategory> mCategories = new ArrayList<>();

    /***** LAYOUT'S VARIABLES ******/
    private ListView mListView;

    /***** ADAPTER ******/
    private EBookCategoryAdapter mAdapter;

    /***** OTHER VARIABLES *******/
    private String layout_param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        // getExtras() is used without a null check, so this screen must be started with all three
        // extras; layout_code is kept for the row-tap handler.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");
        layout_param = getIntent().getExtras().getString("layout_param");

        if (!forceStartSplashscreen) {
            _outletObject();
            refresh(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void refresh(View v) {
        String[] ids;
        try {
            // For example, layout_param {"category":"3,7"} gives ids ["3","7"]; if the JSON or its
            // "category" key is missing, ids is empty and the request is still sent.
            JSONObject object = new JSONObject(layout_param);
            ids = object.getString("category").split(",");
        } catch (JSONException e) {
            ids = new String[0];
            e.printStackTrace();
        }

        EBookCategory.getByIDs(this, ids, new EBookCategory.OnResponseListener() {
            @Override
            public void onGetListener(List<EBookCategory> aCategories, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // Results are appended to mCategories, which is not cleared here, and the
                    // adapter is then told to redraw from that list.
                    mCategories.addAll(aCategories);
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    // The shop-closed code gets its own handler; any other error puts the screen
                    // into the server-failed state with the error detail.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mListView = (ListView)findViewById(R.id.listView);
        mAdapter = new EBookCategoryAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Example: layout_code "A,B,C" starts AActivity with layout_code "B,C"; with a
                // single entry "A" the passed code is "". The loop starts at index 1 and puts a
                // comma only between entries.
                String[] splitCodes = layout_code.split(",");
                String nextLayoutCode = "";
                for (int i=1, max = splitCodes.length; i<max; i++) {
                    if (!nextLayoutCode.equals("")) {
                        nextLayoutCode += ",";
                    }
                    nextLayoutCode += splitCodes[i];
                }
                Intent i = new Intent().setClassName(
                        view.getContext(), ApplicationInstance.getClassPackage(splitCodes[0] + "Activity"));
                i.putExtra("layout_code", nextLayoutCode);
                // The row's category goes to the next screen under the "category" key.
                i.putExtra("category", (EBookCategory)mAdapter.getItem(position));
                startActivity(i);
            }
        });

        setTitleApplication(layout_name);
    }

    /**
     * Backed directly by the activity's mCategories, so notifyDataSetChanged must be called after
     * that list changes.
     */
    private class EBookCategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        /***** APPEARANCE ******/
        private Typeface tfBold;

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public EBookCategory getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Each row reports id 0; the click handler works from position instead.
            return 0;
        }

        private Context mContext;

        public EBookCategoryAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

            // The bold font is loaded from assets once per adapter and is applied only when a row
            // view is first inflated.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A recycled view already carries its ViewHolder and typeface; only new rows are
            // inflated and given a holder.
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_list_layout_textonly, parent, false);
                holder = new ViewHolder();
                holder.lblName = (TextView)view.findViewById(R.id.lblName);

                holder.lblName.setTypeface(tfBold);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            EBookCategory category = mCategories.get(position);
            holder.lblName.setText(category.name);

            /***** APPLY THEME ******/
            holder.lblName.setTextColor(myApplication.contentTopicColor);

            // The tag is set again on every bind, which is harmless for recycled views and
            // required for new ones.
            view.setTag(holder);

            return view;
        }

        private class ViewHolder {
            public TextView lblName;
        }
    }
}
