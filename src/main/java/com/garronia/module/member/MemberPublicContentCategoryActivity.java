/*
 * Shows a list of member public content categories loaded from the server, and opens the content
 * list of whichever category is tapped. onCreate sets up the views through _outletObject before
 * calling refresh. That order is required because refresh's callback fills mCategories and
 * notifies mAdapter, and the adapter is created in _outletObject. The inner adapter reads the
 * activity's mCategories directly, so the list and the adapter share one backing store. Tapping a
 * row hands the category at that position to MemberPublicContentActivity.
 */
package com.garronia.module.member;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.MemberPublicContentCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class MemberPublicContentCategoryActivity extends AbstractActivity  {
    private String layout_param;

    private ListView mListView;
    private MemberPublicContentCategoryAdapter mAdapter;

    private List<MemberPublicContentCategory> mCategories = new ArrayList<MemberPublicContentCategory>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        if (!forceStartSplashscreen) {
            _outletObject();
            // This runs after _outletObject has set the title to layout_name, so this string is
            // the title that stays on screen.
            setTitleApplication(getString(R.string.member_public_content));
            refresh(null);
        }
    }

    public void onResume() {
        super.onResume();
        if (forceStartSplashscreen == true) {
        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
           mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Asks MemberPublicContentCategory for the list and reacts in the callback. The view argument
     * is never read, so null is a valid value, as onCreate shows.
     */
    public void refresh(View v) {
        MemberPublicContentCategory.get(MemberPublicContentCategoryActivity.this, new MemberPublicContentCategory.OnResponseListener() {
            @Override
            public void onGetListener(List<MemberPublicContentCategory> aCategories, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // New results are added after any rows already in mCategories.
                    // notifyDataSetChanged must follow, or the ListView keeps showing its old row
                    // count.
                    mCategories.addAll(aCategories);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // A shop-closed code gets its own screen. Any other error falls back to the
                    // generic server-failure state with the server's detail text.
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

        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        mListView = (ListView)findViewById(R.id.listView);
        mAdapter = new MemberPublicContentCategoryAdapter(MemberPublicContentCategoryActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MemberPublicContentCategoryActivity.this, MemberPublicContentActivity.class);
                // Rows all report id 0, so the clicked row is found by position i, which indexes
                // mCategories through getItem.
                intent.putExtra("category", mAdapter.getItem(i));
                startActivity(intent);
            }
        });

        // This title is replaced by the setTitleApplication call in onCreate, which runs
        // afterwards.
        setTitleApplication(layout_name);
    }

    private class MemberPublicContentCategoryAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * The application-wide Volley image loader is shared by all rows, so rows that load the
         * same URL can reuse its cache.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;
        private Typeface tfNormal;


        public MemberPublicContentCategoryAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

            // Both typefaces are loaded from assets once per adapter instead of once per row.
            // Names use the Black font file and details use the Bold font file.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public MemberPublicContentCategory getItem(int i) {
            return mCategories.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            View v = view;

            // A fresh row is inflated and set up only when the ListView has no view to recycle.
            // Recycled views already carry their ViewHolder in the tag.
            if (v == null) {
                v = mInflater.inflate(R.layout.cell_list_layout, viewGroup, false);
                holder = new ViewHolder();
                holder.lblName = (TextView)v.findViewById(R.id.lblName);
                holder.lblDetail = (TextView)v.findViewById(R.id.lblDetail);
                holder.imgItem = (NetworkImageView)v.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);

                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
                // The image height is fixed at two thirds of the layout width, giving a 3:2 box.
                // For example, a width of 300 gives a height of 200.
                imageLayoutParam.height = (int)(imageLayoutParam.width / 1.5f);
                holder.imgItem.setLayoutParams(imageLayoutParam);
            } else {
                    // The tag holds a ViewHolder because every row, new or recycled, is tagged
                    // with its holder before getView returns.
                    holder = (ViewHolder)v.getTag();
            }

            MemberPublicContentCategory category = mCategories.get(i);
            // Only a fit_image value of exactly 1 shows the whole image letterboxed. Any other
            // value crops the image to fill the box.
            if (category.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblName.setText(category.name);

            if (category.image != null) {
                holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
            } else {
                // The URL is cleared before the placeholder is set, so that a recycled row drops
                // its previous category's image request and shows the no-image drawable.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            int maxLength = 150;
            String detail = category.detail;
            // Details of 150 characters or more are cut to their first 150 characters with "..."
            // appended. For example, a 200-character detail shows as 150 characters plus the
            // ellipsis. A detail of exactly 150 characters also gets the ellipsis.
            if (category.detail.length() >= maxLength) {
                detail = String.format("%s...", category.detail.substring(0, maxLength));
            }

            holder.lblDetail.setText(detail);
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            v.setTag(holder);
            return v;
        }

        public void clearCache() {
        }

        private class ViewHolder {
            public NetworkImageView imgItem;
            public TextView lblName;
            public TextView lblDetail;
            public ProgressBar progressBar;
        }
    }
}
