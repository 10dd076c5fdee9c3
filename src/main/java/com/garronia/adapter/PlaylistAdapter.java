/*
 * Shows Playlist entries as rows with a title and a network image. The list passed to the
 * constructor is held by reference: addItem and addItems append to it, setItems replaces it, and
 * each then calls notifyDataSetChanged. getView reuses a recycled row through the ViewHolder kept
 * in its tag and binds the playlist at that position.
 */
package com.garronia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Playlist;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {
	
	/**
	 * Holds a row's views so rebinding avoids findViewById; the progress bar is only hidden, never
	 * shown.
	 */
	private static class ViewHolder {
		TextView txtView;
		NetworkImageView imgView;
		ProgressBar progressBar;
	}

	private Context mContext;
	private List<Playlist> playlists;
	private LayoutInflater mInflater;
	
	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	
	public PlaylistAdapter(Context context, List<Playlist> playlists) {
		mContext = context;
		// Stored as given. getCount and the add methods need it to be non-null, and the add
		// methods change the caller's list.
		this.playlists = playlists;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return playlists.size();
	}

	@Override
	public Playlist getItem(int position) {
		return playlists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder;
		
		if (row == null) {
			row = mInflater.inflate(R.layout.cell_list_playlist, parent, false);

			holder = new ViewHolder();
			holder.imgView = (NetworkImageView) row.findViewById(R.id.imgView);
			holder.txtView = (TextView) row.findViewById(R.id.txtView);
			holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
			// Hidden only on inflation; a recycled row keeps it hidden.
			holder.progressBar.setVisibility(View.GONE);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Runs on both paths, storing again the holder that a recycled row already carries.
		row.setTag(holder);
		
		Playlist playlist = playlists.get(position);
		
		holder.txtView.setText(playlist.title);
		
		if (playlist.image != null) {
			holder.imgView.setImageUrl(playlist.image.hdURL, mImageLoader);
		} else {
			// Null clears any URL left from the recycled row so the placeholder set next is not
			// replaced by an earlier load.
			holder.imgView.setImageUrl(null, mImageLoader);
			holder.imgView.setImageResource(R.drawable.noimage_3column);
		}

		return row;
	}
	
	public void addItem(Playlist playlist) {
		this.playlists.add(playlist);
		notifyDataSetChanged();
	}
	
	public void addItems(List<Playlist> playlists) {
		// Appends into whatever list is currently held, which may be the caller's own list from
		// the constructor or setItems.
		this.playlists.addAll(playlists);
		notifyDataSetChanged();
	}
	
	public void setItems(List<Playlist> playlists) {
		this.playlists = playlists;
		notifyDataSetChanged();
	}
	
	public void clearCache() {
	}
}
