/*
 * Binds an album's ImageItem list to grid cells, caching each cell's two image views in a holder
 * kept in the tag. Every bind passes the item's path to ThumbnailLoader and sets the mark from
 * isSelected.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bribevan.R;
import com.bribevan.utils.ImageItem;

import java.util.ArrayList;

/**
 * Grid of the images of one album. Each cell shows the thumbnail and, when the image is picked,
 * a mark over it. Selection is changed by the screens; they call notifyDataSetChanged after it.
 */
public class PhotoDetialGrideAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<ImageItem> mImageItems;
	private Handler mHandler;

	public PhotoDetialGrideAdapter(Context context, ArrayList<ImageItem> items, Handler handler) {
		mContext = context;
		mImageItems = items;
		mHandler = handler;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mImageItems.size();
	}

	@Override
	public ImageItem getItem(int position) {
		return mImageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageItem mImageItem = getItem(position);
		ViewHolder holder;
		// Cells are inflated and their views found only once; later binds reuse the holder.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.photo_grid_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.photo_grid_img);
			holder.selected = (ImageView) convertView.findViewById(R.id.photo_grid_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The thumbnail is requested on every bind, recycled cells included, so a reused cell is
		// pointed at its new item's path.
		ThumbnailLoader.load(holder.image, mImageItem.getImagePath(), false, R.drawable.photo_placeholder);
		// Visibility is set in both directions on every bind, since a recycled cell may still
		// carry the previous item's mark.
		holder.selected.setVisibility(mImageItem.isSelected() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		ImageView selected;
	}
}
