/*
 * Shows BussinessWarnDetailItem entries as name/value rows inflated from label_list_cell. A
 * recycled cell is reused as it is, both text views are looked up again on each bind, and item ids
 * equal their positions.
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

public class LabelListAdapter extends BaseAdapter {
	private static final String TAG = "WarnDetailAdapter";
	private LayoutInflater mInflater;
	private List<BussinessWarnDetailItem> mData;

	public LabelListAdapter(Context context, List<BussinessWarnDetailItem> data) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell;
		if (convertView == null) {
			cell = (LinearLayout) mInflater.inflate(R.layout.label_list_cell, null);
		} else {
			cell = (LinearLayout) convertView;
		}
		// getItem returns Object, so this cast restores the element type held in mData.
		BussinessWarnDetailItem item = (BussinessWarnDetailItem) this.getItem(position);
		TextView name = (TextView) cell.findViewById(R.id.name);
		TextView value = (TextView) cell.findViewById(R.id.value);
		name.setText(item.getName());
		value.setText(item.getValue());
		return cell;
	}


}
