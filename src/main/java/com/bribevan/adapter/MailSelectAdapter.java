/*
 * Binds a list of MailPersonItem to recycled rows showing each address and whether it is the
 * chosen one; the mark and the background come from the item's isItemselect flag on every bind. No
 * holder is kept, so the two views are looked up again on each bind.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.MailPersonItem;

import java.util.ArrayList;

/**
 * Rows of the sender dialog: the mailbox address and a mark on the chosen one. The editors
 * handle the clicks.
 */
public class MailSelectAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so isItemselect changes made on these items show after
     * notifyDataSetChanged.
     */
    private ArrayList<MailPersonItem> mUserMailItems;
    private Handler mHandler;

    public MailSelectAdapter(Context mContext, ArrayList<MailPersonItem> mUserMailItems, Handler mHandler) {
        this.mContext = mContext;
        this.mUserMailItems = mUserMailItems;
        this.mHandler = mHandler;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mUserMailItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserMailItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.mail_select_item, null);
        }
        MailPersonItem mMailPersonItem = mUserMailItems.get(position);
        TextView mName = (TextView) convertView.findViewById(R.id.select_item_name);
        ImageView mIcon = (ImageView) convertView.findViewById(R.id.select_item_icon);
        // The row shows only the mail address; no other field of the item is read.
        mName.setText(mMailPersonItem.getMailAddress());
        // Both branches set the icon and the background, which matters here because recycled rows
        // would otherwise keep the previous row's selected look.
        if (mMailPersonItem.isItemselect()) {
            mIcon.setImageResource(R.drawable.mailpersonselect);
            convertView.setBackgroundColor(Color.rgb(236, 246, 255));
        } else {
            mIcon.setImageResource(R.drawable.bunselect);
            convertView.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        return convertView;
    }
}
