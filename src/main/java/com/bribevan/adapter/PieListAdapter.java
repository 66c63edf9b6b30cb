/*
 * Binds a list of BussinessWarnDetailItem entries to cells showing each item's name and value. A
 * recycled cell is reused as it is and only its two texts are overwritten, so the
 * pie_chart_list_cell layout needs a LinearLayout root holding name and value TextViews.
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
import com.bribevan.entity.BussinessWarnDetailItem;

import java.util.List;

public class PieListAdapter extends BaseAdapter {

	private static final String TAG = "PieListAdapter";

	private List<BussinessWarnDetailItem> mData;
	private LayoutInflater mInflater;
	
	public PieListAdapter(Context context, List<BussinessWarnDetailItem> data) {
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
			cell = (LinearLayout)mInflater.inflate(R.layout.pie_chart_list_cell, null);
		} else {
			cell = (LinearLayout)convertView;
		}
		
		// The views are looked up by id on every bind because no holder is cached on the cell.
		BussinessWarnDetailItem item = (BussinessWarnDetailItem)getItem(position);
		TextView name = (TextView) cell.findViewById(R.id.name);
		TextView value = (TextView) cell.findViewById(R.id.value);

		name.setText(item.getName());
		value.setText(item.getValue());
		return cell;
	}
}
