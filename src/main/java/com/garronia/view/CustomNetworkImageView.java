/*
 * Keeps a bitmap passed to setLocalImageBitmap and puts it back after every layout pass, because
 * NetworkImageView's own layout step can replace the image. A call to setImageUrl drops the kept
 * bitmap, so from then on the network image alone decides what is shown.
 */
package com.garronia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a local bitmap, which stays until an address is set.
 */
public class CustomNetworkImageView extends NetworkImageView {
    private Bitmap mLocalBitmap;

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalImageBitmap(Bitmap bitmap) {
        mLocalBitmap = bitmap;
        setImageBitmap(bitmap);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Cleared first, so later onLayout calls no longer paint the local image over the loaded
        // one.
        mLocalBitmap = null;
        super.setImageUrl(url, imageLoader);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Without an address the network view clears its image on layout; the local one comes back.
        if (mLocalBitmap != null) {
            setImageBitmap(mLocalBitmap);
        }
    }
}
