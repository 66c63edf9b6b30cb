/*
 * Adapts a list of ImageBucket albums to list rows. Each row is inflated once, its three views are
 * cached in a ViewHolder kept in the view's tag, and later binds refill them from the bucket at
 * that position. The cover is the path of the bucket's first image, passed to ThumbnailLoader
 * together with a placeholder drawable.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.utils.ImageBucket;

import java.util.List;

/**
 * List of the device's photo albums: the first image as cover, the album name and its count.
 */
public class AlbumItemAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's own list is held, not a copy, so getCount and getItem read it directly and its
	 * changes show after notifyDataSetChanged.
	 */
	private List<ImageBucket> mImageBuckets;
	private Handler mHandler;

	public AlbumItemAdapter(Context context, List<ImageBucket> buckets, Handler handler) {
		mContext = context;
		mImageBuckets = buckets;
		mHandler = handler;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mImageBuckets.size();
	}

	@Override
	public ImageBucket getItem(int position) {
		return mImageBuckets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageBucket mImageBucket = getItem(position);
		ViewHolder holder;
		// Recycled rows reuse the holder from their tag, so findViewById runs only when a row is
		// first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.album_item, null);
			holder.cover = (ImageView) convertView.findViewById(R.id.album_item_img);
			holder.name = (TextView) convertView.findViewById(R.id.album_item_name);
			holder.count = (TextView) convertView.findViewById(R.id.album_item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(mImageBucket.bucketName);
		// A bucket whose count is 12 shows as "(12)".
		holder.count.setText("(" + mImageBucket.count + ")");
		// For an album with no images, get(0) would throw, so a null path is passed instead.
		String cover = mImageBucket.imageList.isEmpty() ? null : mImageBucket.imageList.get(0).getImagePath();
		ThumbnailLoader.load(holder.cover, cover, false, R.drawable.photo_placeholder);
		return convertView;
	}

	private static class ViewHolder {
		ImageView cover;
		TextView name;
		TextView count;
	}
}
