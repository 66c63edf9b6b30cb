/*
 * Supplies list rows for a sequence of path items. Each row uses one of two layouts, chosen by the
 * item's type code, and shows the item's path name. Inflated rows keep a ViewHolder in their tag
 * so that recycled rows skip the view lookup.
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
import com.bribevan.entity.LocalPathItem;

import java.util.ArrayList;

public class LocalSelectFoladerListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<LocalPathItem> mPathItems;
    private boolean isEdit = false;
    private Handler mHandler;


    public LocalSelectFoladerListAdapter(Context mContext, ArrayList<LocalPathItem> mPathItems,Handler mHandler) {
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
    public LocalPathItem getItem(int position) {
        return mPathItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return (int) 0;
    }

    @Override
    public int getViewTypeCount() {
        // This must match the range of getItemViewType, which returns only 0 or 1; the list keeps
        // a separate recycling pool for each value.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 101 maps to view type 1 and every other code to 0. Because of this, a recycled
        // convertView handed to getView already has the layout the item needs.
        return getItem(position).getmType() == 101 ? 1 : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final LocalPathItem mDocumentItem = getItem(position);
        // A non-null convertView comes from the pool of the same view type, so its tag is a
        // ViewHolder set below.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (mDocumentItem.getmType()) {
                case 100:
                    convertView = mInflater.inflate(R.layout.path_item, null);
                    break;
                case 101:
                    convertView = mInflater.inflate(R.layout.path_item_end, null);
                    break;
                default:
                    break;
            }


            holder.mName = (TextView) convertView.findViewById(R.id.path_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The text is set on every call, including for recycled rows, because a recycled row still
        // shows the previous item's name.
        holder.mName.setText(mDocumentItem.getPathName());
        return convertView;
    }

    private static class ViewHolder {
        private TextView mName;

    }

}
