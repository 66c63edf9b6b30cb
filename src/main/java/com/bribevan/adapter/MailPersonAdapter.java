/*
 * Builds list rows for mail contacts, mixing person rows (type 0) with letter header rows (any
 * other type). The isNeibu flag, fixed at construction, picks the person layout. When it is true,
 * a row shows the name with an optional parenthesized second name. When it is false, a row shows
 * the name plus the mail address. Selected persons get the selected icon on a light blue
 * background, and others get the unselected icon on white. Each getView call inflates a fresh view
 * and ignores convertView.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.MailPersonItem;

import java.util.ArrayList;

public class MailPersonAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<MailPersonItem> mBusinesItems;
    private Handler mHandler;

    /**
     * Set once in the constructor, this decides which person layout and which text getView uses
     * for every row.
     */
    private boolean isNeibu;


    public MailPersonAdapter(Context mContext, ArrayList<MailPersonItem> mBusinesItems, boolean isNeibu, Handler mHandler) {
        this.mContext = mContext;
        this.mHandler = mHandler;
        this.mBusinesItems = mBusinesItems;
        this.isNeibu = isNeibu;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mBusinesItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mBusinesItems.get(position);
    }

    @Override
    public long getItemId(final int positions) {
        // Every row reports id 0.
        return (int) 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The position must be within the list's bounds, since it indexes the list directly.
        final MailPersonItem mMailPersonItem = mBusinesItems.get(position);
        TextView mName;
        TextView mMail;
        TextView mLetter;
        ImageView mIcon;
        RelativeLayout mRelativeLayout;

        // convertView is always replaced by a newly inflated view. The adapter keeps the default
        // single view type while its rows use different layouts, so a recycled view could have the
        // wrong layout.
        if (isNeibu) {
            if (mMailPersonItem.getType() == 0) {
                convertView = mInflater.inflate(R.layout.mail_person_item_n, null);
                mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.mail_person_item);
                mName = (TextView) convertView.findViewById(R.id.item_mial_name);
                mIcon = (ImageView) convertView.findViewById(R.id.item_mial_icon);
                // With name "A" and second name "B", the row reads "A(B)". An empty second name
                // shows "A" alone.
                if(mMailPersonItem.getmRName().length()>0)
                {
                    mName.setText(mMailPersonItem.getmName()+"("+mMailPersonItem.getmRName()+")");
                }
                else
                {
                    mName.setText(mMailPersonItem.getmName());
                }

                // Selection is reapplied on each call, so a row always reflects the item's current
                // isItemselect flag.
                if (mMailPersonItem.isItemselect()) {
                    mIcon.setImageResource(R.drawable.mailpersonselect);
                    mRelativeLayout.setBackgroundColor(Color.rgb(236,246,255));
                } else {
                    mIcon.setImageResource(R.drawable.bunselect);
                    mRelativeLayout.setBackgroundColor(Color.rgb(255,255,255));
                }
            } else {
                // Any type other than 0 is treated as a letter header, which shows the item's name
                // as the header text.
                convertView = mInflater.inflate(R.layout.mail_person_letter_item, null);
                mLetter = (TextView) convertView.findViewById(R.id.item_letter_name);
                mLetter.setText(mMailPersonItem.getmName());
            }
        } else {
            if (mMailPersonItem.getType() == 0) {
                // Rows of this layout add the mail address under the name and never show the
                // second name.
                convertView = mInflater.inflate(R.layout.mail_person_item, null);
                mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.mail_person_item);
                mName = (TextView) convertView.findViewById(R.id.item_mial_name);
                mMail = (TextView) convertView.findViewById(R.id.item_mial_mial);
                mIcon = (ImageView) convertView.findViewById(R.id.item_mial_icon);
                mName.setText(mMailPersonItem.getmName());
                mMail.setText(mMailPersonItem.getMailAddress());
                if (mMailPersonItem.isItemselect()) {
                    mIcon.setImageResource(R.drawable.mailpersonselect);
                    mRelativeLayout.setBackgroundColor(Color.rgb(236,246,255));
                } else {
                    mIcon.setImageResource(R.drawable.bunselect);
                    mRelativeLayout.setBackgroundColor(Color.rgb(255,255,255));
                }
            } else {
                convertView = mInflater.inflate(R.layout.mail_person_letter_item, null);
                mLetter = (TextView) convertView.findViewById(R.id.item_letter_name);
                mLetter.setText(mMailPersonItem.getmName());
            }
        }


        return convertView;
    }

}
