/*
 * Binds a list of NetPathItem to two row layouts: one for the last entry and one for every entry
 * before it. The list's recycler keeps the two kinds apart by view type, and each row shows only
 * the item's name.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.NetPathItem;

import java.util.ArrayList;

/**
 * Breadcrumb of cloud folders for the folder pickers. It holds the caller's own path list; the
 * last entry (the folder being listed) uses the "end" look.
 */
public class SelectFoladerListAdapter extends BaseAdapter {
    private static final int PATH_ITEM_NOMAL = 0;
    private static final int PATH_ITEM_END = 1;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<NetPathItem> mPathItems;
    private Handler mHandler;

    public SelectFoladerListAdapter(Context mContext, ArrayList<NetPathItem> mPathItems, Handler mHandler) {
        this.mContext = mContext;
        this.mPathItems = mPathItems;
        this.mHandler = mHandler;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPathItems.size();
    }

    @Override
    public NetPathItem getItem(int position) {
        return mPathItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the position, so when the path grows or shrinks the former last row
        // changes type and needs notifyDataSetChanged. For a path of 3 items, positions 0 and 1
        // are normal and 2 is the end.
        return position == mPathItems.size() - 1 ? PATH_ITEM_END : PATH_ITEM_NOMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The layout is chosen only when a row is inflated. A recycled view is handed back only
        // for the same view type, so its layout already matches.
        if (convertView == null) {
            holder = new ViewHolder();
            if (getItemViewType(position) == PATH_ITEM_END) {
                convertView = mInflater.inflate(R.layout.path_item_end, null);
            } else {
                convertView = mInflater.inflate(R.layout.path_item, null);
            }
            holder.mName = (TextView) convertView.findViewById(R.id.path_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mName.setText(getItem(position).getmName());
        return convertView;
    }

    private static class ViewHolder {
        private TextView mName;
    }
}
