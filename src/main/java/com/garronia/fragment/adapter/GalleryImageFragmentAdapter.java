/*
 * Feeds a ViewPager one GalleryImageFragment per gallery entry, building each page fresh from the
 * list position. FragmentStatePagerAdapter lets pages far from the current one be destroyed and
 * rebuilt. clearCache empties the pager by dropping the list.
 */
package com.garronia.fragment.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.fragment.GalleryImageFragment;
import com.garronia.model.GalleryImage;

import java.util.List;

/**
 * Pages a gallery: one image page per GalleryImage.
 */
public class GalleryImageFragmentAdapter extends FragmentStatePagerAdapter {
    private final Context mContext;
    /**
     * Null after clearCache(); getCount() then reports 0 pages, so getItem is not asked for any.
     */
    private List<GalleryImage> mGalleries;

    public GalleryImageFragmentAdapter(FragmentManager fm, Context context, List<GalleryImage> galleries) {
        super(fm);
        mContext = context;
        mGalleries = galleries;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment for each request, carrying that entry by parcel.
        return GalleryImageFragment.newInstance(mGalleries.get(position));
    }

    @Override
    public int getCount() {
        return mGalleries == null ? 0 : mGalleries.size();
    }

    /** Drops the gallery so its pages and images can be freed. */
    public void clearCache() {
        mGalleries = null;
        // Tells the pager the count is now 0 so it removes its pages.
        notifyDataSetChanged();
    }
}
