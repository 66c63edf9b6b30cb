/*
 * Binds Function entries into square grid cells of a caller-given width, each holding an icon
 * sized to two-thirds of that width. The bitmap is loaded on each bind from
 * FileOperation.readBitmap using the function's name, with a bundled default drawable used when
 * nothing is read. Rows are recycled through a ViewHolder, and sizes are set only when a cell is
 * first inflated, so recycled cells keep them.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bribevan.R;
import com.bribevan.entity.Function;
import com.bribevan.fileoperation.FileOperation;

import java.util.ArrayList;

public class FunDocAdapter extends BaseAdapter {
	private Context						mContext;
	private LayoutInflater				mInflater;
	private ArrayList<Function>		mFunctions;
	private boolean						isEdit = false;
	private Handler mHandler;
	/**
	 * Edge length, in the same units as layout params, used for both the cell's width and its
	 * height.
	 */
	private int size;

	public FunDocAdapter(Context context, ArrayList<Function> items, Handler handler, int width) {
		mContext = context;
		mFunctions = items;
		mHandler=handler;
		this.size=width;
		mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getCount() {
		return mFunctions.size();
	}

	@Override
	public Function getItem(int position) {
		return mFunctions.get( position );
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Function mFunction = getItem( position );
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.grid_view2_adapter, null );
			holder.mIcon = (ImageView) convertView.findViewById(R.id.view);
			// This is integer math: width 90 gives a 60×60 icon, and 100 gives 66 because 200/3
			// truncates.
			holder.mIcon.getLayoutParams().height = (size*2/3);
			holder.mIcon.getLayoutParams().width = (size*2/3);
			holder.mLinearLayout = (RelativeLayout) convertView.findViewById(R.id.layer);
			holder.mLinearLayout.getLayoutParams().width = size;
			holder.mLinearLayout.getLayoutParams().height = size;
			convertView.setTag( holder );
		}else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// The bitmap is only set when an icon name is present; otherwise the image is cleared so a
		// recycled view does not keep its earlier image.
		if(mFunction.getIconName().length()!=0) {
			holder.mIcon.setImageBitmap( getBitmap( mFunction ) );
		} else {
			holder.mIcon.setImageDrawable( null );
		}
		return convertView;
	}

	private static class ViewHolder {
		private RelativeLayout mLinearLayout;
		private ImageView mIcon;
	}

	/**
	 * Reads the bitmap on every call, with no caching in this class; a null result falls back to
	 * decoding R.drawable.default_ico.
	 */
	private Bitmap getBitmap (Function func) {
		Bitmap bmap = FileOperation.readBitmap( func.getName() );
		if(bmap==null) {
			bmap = BitmapFactory.decodeResource( mContext.getResources(), R.drawable.default_ico );
		}
		return bmap;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

}
