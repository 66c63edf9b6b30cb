/*
 * Binds server entries to rows showing name, address and port, with the first row highlighted in
 * gray. remove deletes from the list passed to the constructor, which the adapter holds directly,
 * and refreshes the view.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.ServerInfo;

import java.util.List;

public class ServerListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;

	private List<ServerInfo> mData;

	public ServerListAdapter(Context context, List<ServerInfo> data) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ServerInfo item = (ServerInfo) getItem(position);
		LinearLayout cell = null;

		if (convertView == null) {
			cell = (LinearLayout) mInflater.inflate(R.layout.server_list_cell, null);
		} else {
			cell = (LinearLayout) convertView;
		}
		// Both branches set a color because a recycled cell would otherwise carry the gray
		// highlight to other positions.
		if (position == 0) {
			cell.setBackgroundColor(Color.GRAY);
		} else {
			cell.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
		TextView name = (TextView) cell.findViewById(R.id.name);
		TextView ipAddress = (TextView) cell.findViewById(R.id.ipAddress);
		TextView port = (TextView) cell.findViewById(R.id.port);
		name.setText(item.getName());
		// Pattern entries show their address; the others show their identifier in the same field.
		if(item.isPattern()){
			ipAddress.setText(item.getAddress());
		}else{
			ipAddress.setText(item.getEdentifiere());
		}
		port.setText(item.getPort());
		return cell;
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

	/**
	 * Later items shift down one position; an out-of-range index throws from List.remove before
	 * notifyDataSetChanged runs.
	 */
	public void remove(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}
}
