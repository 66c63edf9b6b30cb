/*
 * Supplies square cells for a list of Function entries, each showing the entry's name under an
 * icon. getView inflates a cell, scales every part of it from the single size value given to the
 * constructor, and stores the looked-up views in a ViewHolder tag so that recycled cells skip the
 * lookups and the resizing. On each bind, getBitmap loads the icon from the file store by the
 * entry's name and falls back to a bundled drawable. The edit flag is only stored and read back
 * through isEdit and setEdit.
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
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.Function;
import com.bribevan.fileoperation.FileOperation;

import java.util.ArrayList;

public class MainPageFunAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mInflater;
	private boolean isEdit = false;
	private Handler mHandler;
	private ArrayList<Function> mFunctions;
	/**
	 * Side length in pixels of each cell; every child dimension below is an integer fraction of
	 * it.
	 */
	private int size;

	public MainPageFunAdapter(Context context, ArrayList<Function> inImages,Handler inHandler, int inSize)
	{
    	mContext = context;
    	mFunctions = inImages;
		mHandler = inHandler;
		size = inSize;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mFunctions.size();
	}

	@Override
	public Function getItem(int position) {
		return mFunctions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Function mFunction = getItem(position);
		if (convertView == null) {
        	
        	holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.main_page_fun_item, null);
			
        	holder.mLyaer = (RelativeLayout)convertView.findViewById(R.id.vlayer1);
        	holder.mName = (TextView)convertView.findViewById(R.id.tview1);
        	holder.mIcon = (ImageView)convertView.findViewById(R.id.view1);
        	
        	// Sizing happens only here, at inflation, because a recycled view already carries
        	// these dimensions. With size 240 the cell is 240 by 240, the icon 120 by 120 with a
        	// 30 top margin, and the label is 240 wide and 90 high with text size 10.
        	holder.mLyaer.getLayoutParams().height = size;
        	holder.mLyaer.getLayoutParams().width = size;
        	holder.mIcon.getLayoutParams().height = size/2;
        	holder.mIcon.getLayoutParams().width = size/2;
        	// The cast requires the icon's parent in main_page_fun_item to be a RelativeLayout;
        	// setLayoutParams reapplies the changed top margin.
        	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mIcon.getLayoutParams();
        	params.topMargin = size/8;
        	holder.mIcon.setLayoutParams(params);
        	holder.mName.setWidth(size);
        	holder.mName.setHeight(size*3/8);
        	holder.mName.setTextSize(size/24);
			convertView.setTag(holder);
        } else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The bitmap is read again on every bind, recycled cells included, so each scroll repeats
		// the file read.
		holder.mIcon.setImageBitmap(getBitmap(mFunction));
		holder.mName.setText(mFunction.getName());
		return convertView;
	}
	private static class ViewHolder {
    	private RelativeLayout mLyaer;
        private TextView mName;
        private ImageView mIcon;
    }

	// Falls back to the default icon when no stored bitmap exists for the function
	private Bitmap getBitmap(Function inFunction) {
	      Bitmap bmap = FileOperation.readBitmap(inFunction.getName());
	      if (bmap == null) {
			bmap = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.default_ico);
		}
		
	    return bmap;        
    }
	
	public boolean isEdit() {
	
		return isEdit;
	}
	
	public void setEdit(boolean inEdit) {
	
		 isEdit = inEdit;
	}

}
