/*
 * Binds each VideoItem of the list to a recycled video_item row. The row's three child views are
 * looked up once and kept in a ViewHolder stored as the row's tag. The frame goes through
 * ThumbnailLoader, which tags the image view with the item's path, so a frame that arrives late
 * lands only on the row that still shows that path. Item ids are plain positions.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.VideoItem;

import java.util.ArrayList;

/**
 * List of device videos: a frame of the video (a plain placeholder when none can be taken), the
 * title, and a mark when the video is picked.
 */
public class VideoAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<VideoItem> mVideoItems;

	/**
	 * The list is kept by reference, not copied, so later changes by the caller show up the next
	 * time the list view asks the adapter again.
	 */
	public VideoAdapter(Context context, ArrayList<VideoItem> items) {
		mContext = context;
		mVideoItems = items;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mVideoItems.size();
	}

	@Override
	public VideoItem getItem(int position) {
		return mVideoItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever items before it are added or
		// removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoItem mVideoItem = getItem(position);
		ViewHolder holder;
		// Only a new row is inflated and searched; a recycled row gets its holder back from the
		// tag and skips both steps.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.video_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.video_item_img);
			holder.title = (TextView) convertView.findViewById(R.id.video_item_title);
			holder.selected = (ImageView) convertView.findViewById(R.id.video_item_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(mVideoItem.getTitle());
		// The loader shows the placeholder at once for an uncached path, so a recycled row never
		// keeps the previous video's frame while the new one loads.
		ThumbnailLoader.load(holder.image, mVideoItem.getPath(), true, R.drawable.video_placeholder);
		// INVISIBLE rather than GONE keeps the mark's space, so the row's layout does not shift
		// when an item is picked or unpicked.
		holder.selected.setVisibility(mVideoItem.isIsselect() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		TextView title;
		ImageView selected;
	}
}
