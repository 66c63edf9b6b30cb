/*
 * Binds FuJianItem rows that show a file-type icon, the name, and either a formatted size or a
 * progress bar. Items with isIsupload set show size text from getSizeText; the rest show progress
 * as a share of their size. Rows are recycled through a ViewHolder, and both widgets' visibility
 * is set on every bind, so a recycled row shows only one of them.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.FuJianItem;
import com.bribevan.utils.AppUtils;

import java.util.List;

public class FuJianlItemAdapter extends BaseAdapter {
	private Context				mContext;
	private LayoutInflater		mInflater;
	private List<FuJianItem>	mFuJianItems;
	private Handler				mHandler;

	public FuJianlItemAdapter(Context context, List<FuJianItem> items, Handler handler) {
		mContext = context;
		mFuJianItems = items;
		mHandler = handler;
		mInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getCount() {
		return mFuJianItems.size();
	}

	@Override
	public FuJianItem getItem(int position) {
		return mFuJianItems.get( position );
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FuJianItem mFuJianItem = getItem( position );
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate( R.layout.fujian_item, null );
			holder.micon = (ImageView) convertView.findViewById( R.id.fujian_img_big );
			holder.name = (TextView) convertView.findViewById( R.id.fujian_title );
			holder.size = (TextView) convertView.findViewById( R.id.fujian_size );
			holder.mProgressBar = (ProgressBar) convertView.findViewById( R.id.fujian_progress );
			// Progress is counted in tenths of a percent, on a scale of 0 to 1000.
			holder.mProgressBar.setMax( 1000 );
			holder.mProgressBar.setProgress( 0 );
			convertView.setTag( holder );
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText( mFuJianItem.getmName() );
		if(mFuJianItem.isIsupload()) {
			holder.mProgressBar.setVisibility( View.INVISIBLE );
			holder.size.setVisibility( View.VISIBLE );
			holder.size.setText( getSizeText( mFuJianItem.getmSize() ) );
		}else {
			holder.mProgressBar.setVisibility( View.VISIBLE );
			holder.size.setVisibility( View.INVISIBLE );
			// The math is done in long, so 1000 times the finished size cannot overflow int.
			// Example: 512 of 1024 bytes gives 500, half the bar.
			holder.mProgressBar.setProgress( (int) (1000L * mFuJianItem.getmFinishSize() / mFuJianItem.getmSize()) );
		}
		AppUtils.setfileimg( holder.micon, mFuJianItem.getmName() );
		return convertView;
	}

	/**
	 * Picks MB, KB or B by dividing by 1024 and adds two decimals by truncating the remainder to
	 * hundredths, padding a single digit with a zero. Examples: 1572864 is 1 MB plus 512 KB, and
	 * 512*100/1024 = 50 gives "1.50MB"; 1049600 gives a remainder of 1 KB, which becomes 0, so
	 * "1.00MB"; 1536 gives "1.50KB"; 500 gives "500B"; 0 or a negative size gives "0B".
	 */
	public static String getSizeText(long size) {
		String sizestring = "0B";
		if(size / 1024 / 1024 > 0) {
			if((size / 1024 % 1024) * 100 / 1024 > 9) {
				sizestring = String.valueOf( size / 1024 / 1024 ) + "." + String.valueOf( (size / 1024 % 1024) * 100 / 1024 ) + "MB";
			}else {
				sizestring = String.valueOf( size / 1024 / 1024 ) + "." + "0" + String.valueOf( (size / 1024 % 1024) * 100 / 1024 ) + "MB";
			}
		}else if(size / 1024 > 0) {
			if((size % 1024) * 100 / 1024 > 9) {
				sizestring = String.valueOf( size / 1024 ) + "." + String.valueOf( (size % 1024) * 100 / 1024 ) + "KB";
			}else {
				sizestring = String.valueOf( size / 1024 ) + "." + "0" + String.valueOf( (size % 1024) * 100 / 1024 ) + "KB";
			}
		}else if(size > 0) {
			sizestring = String.valueOf( size ) + "B";
		}
		return sizestring;
	}

	private static class ViewHolder {
		private ImageView		micon;
		private TextView		name;
		private TextView		size;
		private ProgressBar		mProgressBar;
	}
}
