/*
 * Shows read-only name/value pairs, one bussiness_warn_detail_cell for each
 * BussinessWarnDetailItem, with the name followed by a colon. The item's stype chooses how the
 * value is drawn: plain text when stype is empty, underlined blue text for "Email" and "address",
 * and auto-linked phone numbers for "phone". Each of those three kinds also puts a numeric tag on
 * the value view.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.BussinessWarnDetailItem;

import java.util.List;

public class WarnDetailAdapter extends BaseAdapter {
	private final static String TAG = "WarnDetailAdapter";
	private List<BussinessWarnDetailItem> mData;
	private LayoutInflater mInflater;
	/**
	 * Default text colors of the value view, taken from the first inflated cell and reapplied on
	 * every bind.
	 */
	private ColorStateList mValueColors;

	public WarnDetailAdapter(Context context,
			List<BussinessWarnDetailItem> mData) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = mData;
	}
	
	public List<BussinessWarnDetailItem> getmData() {
		return mData;
	}

	public void setmData(List<BussinessWarnDetailItem> mData) {
		this.mData = mData;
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
		LinearLayout cell;
		if (convertView == null) {
			cell = (LinearLayout) mInflater.inflate(
					R.layout.bussiness_warn_detail_cell, null);
			// Captured before any styling is applied, so the layout's own colors can be restored
			// on recycled cells.
			mValueColors = ((TextView) cell.findViewById(R.id.value)).getTextColors();
		} else {
			cell = (LinearLayout) convertView;
		}

		BussinessWarnDetailItem item = (BussinessWarnDetailItem) getItem(position);
		TextView name = (TextView) cell.findViewById(R.id.name);
		TextView value = (TextView) cell.findViewById(R.id.value);

		name.setText(item.getName() + ":");
		// Color, auto-link mask and tag are reset first, because a recycled cell may still carry
		// blue text, phone linking or a tag from its previous item.
		value.setTextColor(mValueColors);
		value.setAutoLinkMask(0);
		value.setTag(null);

		if (item.getStype().length() == 0) {
			value.setText(item.getValue());
		} else {
			if(item.getStype().equals("Email")){
				value.setText(Html.fromHtml("<u>" + item.getValue() + "</u>"));
				value.setTextColor(Color.BLUE);
				// The tag values 201, 202 and 203 mark email, phone and address values for
				// whatever code reads the view's tag.
				value.setTag(Integer.valueOf(201));
			}else if(item.getStype().equals("phone")){
				value.setAutoLinkMask(Linkify.PHONE_NUMBERS);
				value.setText(item.getValue());
				value.setTag(Integer.valueOf(202));
			}else if(item.getStype().equals("address")){
				value.setText(Html.fromHtml("<u>" + item.getValue() + "</u>"));
				value.setTextColor(Color.BLUE);
				value.setTag(Integer.valueOf(203));
			}
		}

		return cell;
	}

}
