/*
 * Shows system messages as cells with the sender text beside the message content. Each bind
 * overwrites both texts of the reused or newly inflated cell, and the views are looked up by id
 * every time.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.SystemMessage;

import java.util.List;

public class SysMsgAdapter extends BaseAdapter {
	private static final String TAG = "WarnDetailAdapter";
	
	private List<SystemMessage> mData;
	private LayoutInflater mInflater;
	
	public SysMsgAdapter(Context context, List<SystemMessage> data) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell = null;
		if (convertView == null) {
			cell = (LinearLayout)mInflater.inflate(R.layout.sys_tem_msg_cell, null);
		} else {
			cell = (LinearLayout)convertView;
		}
		
		SystemMessage item = (SystemMessage)getItem(position);
		TextView name = (TextView) cell.findViewById(R.id.name);
		TextView value = (TextView) cell.findViewById(R.id.value);

		// Every space in the sender text becomes a line break, so "a b c" shows as three stacked
		// lines; a null sender throws here.
		String n = item.getSend().replace(" ", "\n");
		name.setText(n);
		value.setText(item.getContent());
		return cell;
	}
}
