/*
 * Shows the products of one category as a vertical list that loads more pages as the user scrolls,
 * and opens a detail screen when a row is tapped. The category comes either from a parcelable
 * extra or from a JSON layout parameter. getData asks Product.get for the page in currentPage and
 * appends the results to mProducts, which ProductAdapter reads. onScroll calls getData again when
 * the last row is visible. The flags loadingMore and loadedAllData stop duplicate or useless
 * requests. _outletObject must build mAdapter before getData runs, because the response callback
 * calls mAdapter.notifyDataSetChanged.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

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

public class ProductFeed09Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;

    /**
     * Zero-based index of the next page to request; it goes up by one only after a full page
     * arrives.
     */
    private int currentPage = 0;
    private List<Product> mProducts = new ArrayList<Product>();
    /**
     * Starts true so that scroll events before the first response cannot start a second request;
     * it is cleared only on a successful response.
     */
    private boolean loadingMore = true;
    /**
     * Set once a page comes back shorter than MyApplication.PER_PAGE, after which onScroll stops
     * asking for pages.
     */
    private boolean loadedAllData = false;
    private CartView cartView;

    private ProductCategory mCategory;
    private ProductAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);

        // When the base-class flag is set, the rest of the setup is skipped, so the views, adapter
        // and category stay null; onResume checks the same flag.
        if (forceStartSplashscreen) return;

        Bundle data = getIntent().getExtras();

        // A parcelable "category" extra takes precedence; only when it is absent is the category
        // rebuilt from "layout_param".
        mCategory = data.getParcelable("category");
        layout_code = data.getString("layout_code");

        if (mCategory == null){
            setTitleApplication(data.getString("layout_name"));

            String param = data.getString("layout_param");

            mCategory = new ProductCategory();

            try {
                JSONObject paramObj = new JSONObject(param);

                // Shops below version 6 identify categories by an int id, later ones by a string
                // uuid. For example, {"category": 12} on a version 5 shop sets id to 12, and
                // getData then sends "12".
                if (myApplication.shop.version<6){
                    mCategory.id = paramObj.getInt("category");
                }else{
                    mCategory.uuid = paramObj.getString("category");
                }
            } catch (JSONException e) {
                // A malformed or missing parameter is only logged, so the category keeps its
                // default id or uuid and the request still goes out.
                e.printStackTrace();
            }

        }else
            setTitleApplication(mCategory.name);

        // Must run before getData, since the response callback uses the adapter created here.
        _outletObject();

        getData();

        // The cart view is added as the last child of rootLayout only when the shop enables the
        // cart; otherwise cartView stays null, which onResume checks.
        if (myApplication.shop.enable_cart == 1) {
            cartView = new CartView(this);

            ViewGroup viewGroup = (ViewGroup)findViewById(R.id.rootLayout);

            viewGroup.addView(cartView);

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (forceStartSplashscreen) return;

        // Refreshes the cart each time the screen comes back, for example after returning from a
        // detail screen.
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

    /**
     * Public with a View parameter so it can serve as a click handler. It requests the current
     * page again and does not clear the list.
     */
    public void refresh(View v){
        getData();
    }

    private void getData(){
        // Set before the request goes out, so onScroll cannot queue another request while this one
        // is pending.
        loadingMore = true;

        String uuid = mCategory.uuid;
        // The request key is the category uuid, or the numeric id turned into a string on shops
        // below version 6.
        if (myApplication.shop.version<6){
            uuid = String.valueOf(mCategory.id);
        }

        Product.get(this, uuid, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error==null){
                    normalState();

                    // A short page marks the end of the data. For example, with PER_PAGE at 20, a
                    // page of 20 moves currentPage from 0 to 1, while a page of 7 sets
                    // loadedAllData and leaves currentPage alone.
                    if (aProduct.size() < MyApplication.PER_PAGE)
                        loadedAllData = true;
                    else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    // Pages are appended in arrival order, so the adapter positions match the
                    // server order across pages.
                    mProducts.addAll(aProduct);

                    mAdapter.notifyDataSetChanged();

                    // Cleared only on success; after either error branch loadingMore stays true,
                    // and scrolling does not retry until refresh is called.
                    loadingMore = false;
                }else if(error.code.equals(myApplication.SHOP_CLOSE_CODE))
                    errorShopClose(error.detail);
                else
                    serverFailedState(error.detail);
            }
        });

    }

    /**
     * Adds a search icon to the right end of the header, sized from the action bar dimensions and
     * tinted with the navigation colour; tapping it opens ProductSearchActivity with no extras.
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

        // Right alignment and vertical centring keep the button on the trailing edge of the
        // header, whatever else the base class placed there.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imgSearch.setLayoutParams(layoutParams);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductFeed09Activity.this, ProductSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void _outletObject() {
        // Calls the base setup first; mNetworkFailedLayout is a field inherited from the base
        // class and is assigned here.
        super._outletObject();

        /* **********************************
        * CUSTOM SEARCH BUTTON AT HERE
        * ****************************** */
        _installSearchButton();

        mListView = (ListView)findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        mAdapter = new ProductAdapter(this);

        mListView.setAdapter(mAdapter);
        // The activity itself is the scroll listener that drives paging.
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Looks the product up by position, because getItemId returns 0 for every row and
                // the id argument tells rows apart in no way.
                Product product = mAdapter.getItem(position);

                // The detail screen class is built from layout_code. For a layout_code of X01 it
                // is com.garronia.module.product_feed.X01Activity. A name with no matching activity
                // makes startActivity throw.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layout_code +"Activity");

                // The product travels as an extra under the key "product", so the detail activity
                // must read that key.
                i.putExtra("product", product);

                startActivity(i);
            }
        });

    }

    /**
     * Required by OnScrollListener; paging is driven only from onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible position. For example, with first 12 and visible 8 it is 20,
        // which triggers a load when totalItemCount is also 20.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // The non-zero test stops a request when the list is empty and all three counts are 0. The
        // other checks skip loading when all data has arrived, a request is pending, or the
        // inherited networkFailed flag is set.
        if((lastInScreen != 0) && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed ) {
            getData();
        }
    }

    /**
     * Reads the activity's mProducts directly, so the list and the adapter stay in sync only
     * through notifyDataSetChanged calls in getData.
     */
    private class ProductAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Context mContext;
        private Typeface tfBold, tfNormal;

        public ProductAdapter(Context context) {
            mContext = context;

            mInflater = LayoutInflater.from(mContext);

            // Both fonts are loaded once per adapter from the app's assets; createFromAsset throws
            // if a file is missing. The fields are named tfBold and tfNormal although they load
            // the Black and Bold weights.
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

        /**
         * Every row reports id 0, so callers identify rows by position.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            public TextView lblName, lblDetail;
            public NetworkImageView imgItem;
            public ProgressBar progressBar;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

            // Recycled rows reuse their holder; a new row is inflated and its views are looked up
            // only once.
            if (view ==null){
                view = mInflater.inflate(R.layout.cell_list_layout, parent, false);

                holder = new ViewHolder();

                holder.lblName = (TextView)view.findViewById(R.id.lblName);
                holder.imgItem = (NetworkImageView)view.findViewById(R.id.imgItem);
                holder.lblDetail = (TextView)view.findViewById(R.id.lblDetail);

                holder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);

                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();

                // Sets the image height to two thirds of its layout width, giving a 3:2 frame; a
                // width of 300 gives a height of 200.
                imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);

                holder.imgItem.setLayoutParams(imageLayoutParam);

            }else{
                // The tag is set at the end of every getView call, so a recycled view always
                // carries its holder.
                holder = (ViewHolder)view.getTag();
            }

            Product product = mProducts.get(position);

            // Products flagged with fit_image 1 show the whole picture with letterboxing; all
            // others are cropped to fill the frame.
            if (product.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.lblName.setText(product.name);

            int MAX_LENGTH = 150;

            // Removes HTML and turns line breaks into spaces so the detail reads as one line of
            // plain text.
            String sSpecialDetail = StringHelper.stripHTML(product.detail).replace("\n" , " ");

            // Text of 150 characters or more is cut to its first 150 characters and "..." is
            // added. A 200-character detail shows 153 characters, and a text of exactly 150 also
            // gets the dots.
            if (sSpecialDetail.length()>=MAX_LENGTH){
                sSpecialDetail = String.format("%s...", sSpecialDetail.substring(0, MAX_LENGTH));
            }

            holder.lblDetail.setText(sSpecialDetail);

            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            /* **********************************
            * CUSTOM PROGRESSBAR AT HERE
            * ****************************** */
            holder.progressBar.setVisibility(View.GONE);
            // A recycled row is given the new product's URL, so it does not keep showing the
            // previous picture.
            if (product.image!=null)
                holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            else {
                // A null URL cancels any load left over from the row's last product before the
                // placeholder is set; without it, a late response could overwrite the placeholder.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            view.setTag(holder);

            return  view;
        }

        /**
         * Called from onDestroy; currently has no body.
         */
        public void clearCache(){
        }
    }
}
