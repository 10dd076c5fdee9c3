/*
 * Binds a list of Product objects to reusable feed rows inflated from cell_feed1. Each row shows
 * the product's name, a shortened plain-text description and an image, plus a promotional price
 * beside the struck-through normal price when the promotion parses to a positive number. getView
 * inflates a row once and keeps its child views in a ViewHolder stored as the row's tag. On every
 * call it then rewrites each per-product property, so recycled rows keep nothing from the previous
 * product. setItems, addItem and addAllItems change the backing list and call
 * notifyDataSetChanged, so the attached list view asks getView again.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;
import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ProductFeed1Adapter extends BaseAdapter {

    /**
     * Volley loader taken from the application singleton when the adapter is built; every row's
     * NetworkImageView loads through it.
     */
    private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

    private Context mContext;
    private MyApplication myApplication;
    /**
     * setItems stores the caller's list by reference, so later addItem or addAllItems calls change
     * that same list.
     */
    private List<Product> mProducts;
    private ProductCategory mCategory;
    private LayoutInflater mInflater;

    private Typeface tfBold;
    private Typeface tfNormal;

    public ProductFeed1Adapter(Context context, ProductCategory category) {
        // Initialize items
        mContext = context;
        myApplication = (MyApplication) context.getApplicationContext();
        mProducts = new ArrayList<>();
        mCategory = category;
        mInflater = LayoutInflater.from(mContext);

        // The Black weight goes to tfBold and the Bold weight to tfNormal; both are loaded once
        // here and reused for every inflated row.
        tfBold = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Black.ttf");
        tfNormal = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Bold.ttf");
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
        // Every position reports id 0, so item ids cannot tell products apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Inflate cell
        if(row == null) {
            // Runs only for a new row, so the fonts, the hidden progress bar and the image height,
            // none of which depend on the product, are set once per row.
            row = mInflater.inflate(R.layout.cell_feed1, parent, false);
            holder = new ViewHolder();
            holder.lblName = (TextView) row.findViewById(R.id.lblName);
            holder.imgProduct = (NetworkImageView) row.findViewById(R.id.imgView);
            holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
            holder.lblPrice = (TextView) row.findViewById(R.id.lblPrice);
            holder.lblNormalPrice = (TextView) row.findViewById(R.id.lblNormalPrice);
            holder.priceLayout = row.findViewById(R.id.priceLayout);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
            holder.progressBar.setVisibility(View.GONE);

            // Font
            holder.lblName.setTypeface(tfBold);
            holder.lblDetail.setTypeface(tfNormal);
            holder.lblPrice.setTypeface(tfNormal);
            holder.lblNormalPrice.setTypeface(tfNormal);

            View viewImageLayout = row.findViewById(R.id.viewImageLayout);
            float feedPadding = mContext.getResources().getDimension(R.dimen.feed1_padding);
            int screenWidth = ScreenDeviceHelper.width(mContext);
            ViewGroup.LayoutParams imageLayoutParam = viewImageLayout.getLayoutParams();
            // Image box height is the screen width minus padding on both sides, divided by 1.5; a
            // width of 1080 and padding of 16 give (1080 - 32) / 1.5 = 698.67, cut to 698.
            imageLayoutParam.height = (int) ((screenWidth - (2 * feedPadding)) / 1.5f);
            viewImageLayout.setLayoutParams(imageLayoutParam);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Get object
        Product product = mProducts.get(position);

        // Set on every bind, not just at inflation, because a recycled row may still carry the
        // previous product's scale type.
        if(product.fit_image == 1){
            holder.imgProduct.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            holder.imgProduct.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // The price block is hidden when the promotion is null, does not parse, or parses to zero
        // or less; "0" and "abc" hide it, while "250" shows it.
        boolean hiddenPriceLayout = false;
        if(product.price_promotion == null){
            hiddenPriceLayout = true;
        } else {
            try {
                if(Double.parseDouble(product.price_promotion) <= 0){
                    hiddenPriceLayout = true;
                }
            } catch (NumberFormatException e){
                e.printStackTrace();

                hiddenPriceLayout = true;
            }
        }

        if(hiddenPriceLayout){
            holder.priceLayout.setVisibility(View.GONE);
        } else {
            holder.priceLayout.setVisibility(View.VISIBLE);
        }

        holder.lblName.setText(product.name);

        // Describe
        String detail = StringHelper.stripHTML(product.detail);
        int maxText = 150;
        detail = detail.replace("\n", " ");
        // Newlines have already become spaces; text of 150 characters or more is cut to its first
        // 150 and gets "...", so a 150-character text ends up 153 long.
        if (detail.length() >= maxText) {
            detail = detail.substring(0, maxText);
            detail = String.format("%s...", detail);
        }
        holder.lblDetail.setText(detail);

        // The pattern keeps no fraction digits and groups by thousands, so 1234567.0 formats as
        // "1,234,567".
        NumberFormat formatter = new DecimalFormat("###,###,###");
        holder.lblName.setTextColor(myApplication.contentTopicColor);
        holder.lblDetail.setTextColor(myApplication.contentDetailColor);

        // Price
        if (hiddenPriceLayout || Double.parseDouble(product.price_promotion) == 0) {
            String text = String.format("%s: -", mContext.getString(R.string.price));
            holder.lblPrice.setText(text);
            holder.lblNormalPrice.setVisibility(View.INVISIBLE);
        } else {
            String text = String.format("%s: %s%s", mContext.getString(R.string.price), myApplication.shop.currency, formatter.format(Double.parseDouble(product.price_promotion)));
            String normalText = String.format("(%s%s)", myApplication.shop.currency, formatter.format(Double.parseDouble(product.price)));
            holder.lblPrice.setText(text);

            // This is string equality: "500" and "500" hide the normal price, while "500" and
            // "500.00" show it struck through.
            if(product.price_promotion.equals(product.price)){
                holder.lblNormalPrice.setVisibility(View.INVISIBLE);
            } else {
                holder.lblNormalPrice.setVisibility(View.VISIBLE);
            }
            holder.lblNormalPrice.setText(normalText);
            // ORing the flag keeps the existing paint flags and changes nothing when an earlier
            // bind already set strike-through.
            holder.lblNormalPrice.setPaintFlags(holder.lblNormalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Image
        if(product.image != null){
            holder.imgProduct.setImageUrl(product.image.hdURL, mImageLoader);
        } else {
            // Clearing the URL drops the one left by the previous product on a recycled row before
            // the placeholder is drawn.
            holder.imgProduct.setImageUrl(null, mImageLoader);
            holder.imgProduct.setImageResource(R.drawable.noimage_3column);
        }

        return row;
    }

    /*****************
     *
     *      SET ITEMS
     *
     ******************/

    public void setItems(List<Product> items) {
        mProducts = items;
        notifyDataSetChanged();
    }

    public void addItem(Product item) {
        // The list can only be null after setItems was given null, since the constructor starts
        // with an empty list; a fresh list is then created.
        if (mProducts == null) {
            mProducts = new ArrayList<>();
        }
        mProducts.add(item);
        notifyDataSetChanged();
    }

    public void addAllItems(List<Product> items) {
        if(mProducts == null){
            // A null list is replaced by the given list itself, not by a copy.
            mProducts = items;
        } else {
            mProducts.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void clearCache() {
    }

    /*****************
     *
     *    VIEW HOLDER
     *
     *******************/

    public class ViewHolder {

        public TextView lblName;
        public NetworkImageView imgProduct;
        public TextView lblDetail;
        public TextView lblPrice;
        public TextView lblNormalPrice;
        public ProgressBar progressBar;
        public View priceLayout;
    }

}
