/*
 * Adapts a list of IMkxCard entries that mixes card rows with letter-header rows; getView picks
 * the layout from each entry's type field and binds it. Card rows fill in the name, a phone number
 * and the company, and draw the select icon and background from isselect. Header rows show the
 * entry's name as the letter.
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

import cn.maketion.uploadSdk.MkxServer;

import com.bribevan.R;
import com.bribevan.entity.IMkxCard;

import java.util.ArrayList;

/**
 * Rows are cards (type 0: name, mobile and company, with the selected state) or letter headers
 * (any other type). Cards show no picture: the scanner server that serves card images may be
 * null, and contacts have none.
 */
public class BusinesAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's list is held by reference, so its edits, including changes to a card's
	 * isselect, appear once the list is redrawn.
	 */
	private ArrayList<IMkxCard> mBusinesItems;
	private Handler mHandler;
	private MkxServer mServer;

	public BusinesAdapter(Context mContext, ArrayList<IMkxCard> mBusinesItems, Handler mHandler, MkxServer server) {
		this.mContext = mContext;
		this.mBusinesItems = mBusinesItems;
		this.mHandler = mHandler;
		this.mServer = server;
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated every time, since the two row kinds use different layouts.
		IMkxCard card = mBusinesItems.get(position);
		// Only type 0 is a card; every other type value falls through to the letter-header layout.
		if (card.type == 0) {
			convertView = mInflater.inflate(R.layout.busines_item, null);
			RelativeLayout mRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.busines_item);
			ImageView mIcon = (ImageView) convertView.findViewById(R.id.busines_icon);
			TextView mName = (TextView) convertView.findViewById(R.id.busines_name);
			TextView mMobile = (TextView) convertView.findViewById(R.id.busines_mobile);
			TextView mCompany = (TextView) convertView.findViewById(R.id.busines_company);
			mName.setText(card.name);
			// The mobile number is preferred. When mobile1 is null or empty, tel1 is shown
			// instead, so a card with an empty mobile1 and a set tel1 shows tel1.
			mMobile.setText(card.mobile1 != null && card.mobile1.length() != 0 ? card.mobile1 : card.tel1);
			mCompany.setText(card.cname);
			// Both branches set the icon and the background, so a row's look depends only on the
			// card's current isselect.
			if (card.isselect) {
				mIcon.setImageResource(R.drawable.busines_select);
				mRelativeLayout.setBackgroundColor(Color.rgb(236, 246, 255));
			} else {
				mIcon.setImageResource(R.drawable.busines_unselect);
				mRelativeLayout.setBackgroundColor(Color.rgb(255, 255, 255));
			}
		} else {
			convertView = mInflater.inflate(R.layout.busines_letter_item, null);
			TextView mLetter = (TextView) convertView.findViewById(R.id.busines_letter);
			mLetter.setText(card.name);
		}
		return convertView;
	}
}
