/*
 * Shows one GalleryImage as a full page. newInstance stores it in the arguments bundle as a
 * Parcelable. onCreateView reads it back and loads its hd URL into a NetworkImageView built in
 * code, through the app's shared ImageLoader and its memory cache.
 */
package com.garronia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.application.MyApplication;
import com.garronia.model.GalleryImage;

/**
 * One gallery page: the image in hd size.
 */
public class GalleryImageFragment extends Fragment {

    public static GalleryImageFragment newInstance(GalleryImage gallery) {
        GalleryImageFragment fragment = new GalleryImageFragment();
        Bundle args = new Bundle();
        // Passing the image in the arguments lets it come back when the system recreates the
        // fragment.
        args.putParcelable("gallery", gallery);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkImageView imageView = new NetworkImageView(getActivity());
        GalleryImage gallery = getArguments().getParcelable("gallery");
        // A missing entry or image leaves the view blank instead of failing.
        if (gallery != null && gallery.image != null) {
            imageView.setImageUrl(gallery.image.hdURL, MyApplication.getInstance().getImageLoader());
        }
        return imageView;
    }
}
