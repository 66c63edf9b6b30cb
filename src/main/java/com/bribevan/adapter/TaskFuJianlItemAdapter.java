/*
 * Shows task attachments as rows with a file name and an icon that AppUtils.setfileimg chooses
 * from that name, using a ViewHolder cached on each row. The static getSizeText does not depend on
 * the adapter and turns a byte count into display text.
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
import com.bribevan.entity.FuJianItem;
import com.bribevan.utils.AppUtils;

import java.util.List;

public class TaskFuJianlItemAdapter extends BaseAdapter{
    private Context mContext;
    private LayoutInflater mInflater;
    private Handler mHandler;
	private List<FuJianItem> mFuJianItems;
	
	public TaskFuJianlItemAdapter(Context context,List<FuJianItem> inImages,Handler inHandler)
	{
	    	mContext = context;
	    	mFuJianItems = inImages;
	    	mHandler = inHandler;
	    	mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mFuJianItems.size();
	}

	@Override
	public FuJianItem getItem(int position) {
		return mFuJianItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		FuJianItem mFuJianItem = getItem(position);
		if (convertView == null) {
	        	
	        	holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.task_fujian_item, null);
				holder.micon = (ImageView)convertView.findViewById(R.id.fujian_img_big);
			    holder.name = (TextView)convertView.findViewById(R.id.fujian_title);
	        	convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
		    }
		holder.name.setText(mFuJianItem.getmName());
		// The icon is reassigned on every bind, so a recycled row always matches the name it now
		// shows.
		AppUtils.setfileimg(holder.micon,mFuJianItem.getmName());
		return convertView;
	}
	
	// Formats a byte count as MB/KB with two decimals, or as plain bytes
	public static String getSizeText(long inSize) {
		String sSize;

		// Fractions are truncated hundredths of the unit, padded with a zero when below 10. For
		// example, 1572864 bytes is 1536 KB, whose remainder of 512 gives 51200/1024 = 50, so the
		// result is "1.50MB"; 1075 bytes leaves a remainder of 51, and 5100/1024 = 4 gives
		// "1.04KB".
		if (((inSize / 1024) / 1024) > 0) {
			// The hundredths value lies between 0 and 99, since 1023*100/1024 = 99, so at most one
			// padding zero is ever needed.
			if ((((inSize / 1024) % 1024) * 100 / 1024) > 9) {
				sSize = String.valueOf(inSize / 1024 / 1024) + "."
						+ String.valueOf((inSize / 1024 % 1024 * 100 / 1024))
						+ "MB";
			} else {
				sSize = String.valueOf(inSize / 1024 / 1024) + "." + "0"
						+ String.valueOf((inSize / 1024 % 1024 * 100 / 1024))
						+ "MB";
			}
		}else if((inSize / 1024) > 0){
			if (((inSize % 1024) * 100 / 1024) > 9) {
				sSize = String.valueOf(inSize / 1024) + "."
						+ String.valueOf((inSize% 1024)* 100/ 1024)
						+ "KB";
			} else {
				sSize = String.valueOf(inSize / 1024) + "." + "0"
						+ String.valueOf(inSize% 1024 * 100/ 1024)
						+ "KB";
			}
		}else if (inSize > 0 ) {
			sSize = String.valueOf(inSize)+ "B";
		}
		else {
			sSize = "0B";
		}
		return sSize;

	}
	
	private static class ViewHolder {
    	private ImageView micon;
        private TextView name;
      
    }                             
}
