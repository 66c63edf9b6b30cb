/*
 * Shows editable name/value rows for BussinessWarnDetailItem objects while leaving the list passed
 * in unchanged. The constructor copies each item's name and value into mData2, and each row's text
 * watcher writes edits only into the mData2 entry at the same position. Rows are drawn from mData,
 * and an item's type may change the field's input type or attach a focus listener that reformats
 * the number to two decimals. Callers read the edited values through getmData2.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.utils.DoubleDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WarnDetailEditAdapter extends BaseAdapter {
	private final static String TAG = "WarnDetailAdapter";
	private List<BussinessWarnDetailItem> mData;
	/**
	 * Edited copies, kept in the same order as mData; getView expects an entry here for every
	 * position of mData.
	 */
	private ArrayList<BussinessWarnDetailItem> mData2 = new ArrayList<BussinessWarnDetailItem>();
	private LayoutInflater mInflater;
	private Context mContext;

	public WarnDetailEditAdapter(Context context,
			List<BussinessWarnDetailItem> mData) {
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = mData;
		this.mContext = context;
		for (int i = 0; i < mData.size(); i++) {
			mData2.add(new BussinessWarnDetailItem(mData.get(i).getName(),
					mData.get(i).getValue()));
		}
	}

	public List<BussinessWarnDetailItem> getmData() {
		return mData;
	}

	public void setmData(List<BussinessWarnDetailItem> mData) {
		this.mData = mData;
	}

	public ArrayList<BussinessWarnDetailItem> getmData2() {
		return mData2;
	}

	public void setmData2(ArrayList<BussinessWarnDetailItem> mData2) {
		this.mData2 = mData2;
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
					R.layout.bussiness_warn_edit_detail_cell, null);
		} else {
			cell = (LinearLayout) convertView;
		}

		BussinessWarnDetailItem item = (BussinessWarnDetailItem) getItem(position);

		TextView name = (TextView) cell.findViewById(R.id.name);
		final EditText value = (EditText) cell.findViewById(R.id.value);
		// The layout's own input type is saved in the view's tag on first bind and restored on
		// every bind, so a type set for a previous item does not stick to a recycled cell.
		if (value.getTag(R.id.name) == null) {
			value.setTag(R.id.name, value.getInputType());
		}
		value.setInputType((Integer) value.getTag(R.id.name));
		value.setOnFocusChangeListener(null);
		// The watcher left from the previous bind is detached first; otherwise typing here would
		// also write into the mData2 entry of the row this cell showed before.
		Object oldWatcher = value.getTag(R.id.value);
		if (oldWatcher != null) {
			value.removeTextChangedListener((TextWatcher) oldWatcher);
		}

		MyTextWatcher watcher = new MyTextWatcher(value, mData2.get(position));
		value.addTextChangedListener(watcher);
		value.setTag(R.id.value, watcher);

		// Types not listed here keep the layout's input type.
		switch (item.getType()) {
		case 1100:
			value.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case 1101:
			value.setInputType(InputType.TYPE_CLASS_NUMBER);
			value.setOnFocusChangeListener(mOnAcostFocusChangeListener);
			
			
			break;

		case 1102:
			// Raw input type 16 is set as given.
			value.setInputType(16);
			break;

		}

		name.setText(item.getName() + ":");
		// The watcher is already attached at this point, so setting the text also copies the
		// item's current value into the matching mData2 entry.
		value.setText(item.getValue());

		return cell;
	}
	/**
	 * Opens a DoubleDatePickerDialog seeded with the current date and time and writes the chosen
	 * date back as yyyy-MM-dd. The month gets 1 added because Calendar months start at 0, so
	 * January arrives as 0 and is shown as 01.
	 */
	private void showTimeDialog(final EditText value){
		Calendar c = Calendar.getInstance();
		DoubleDatePickerDialog startDatePickerDialog = new DoubleDatePickerDialog(
				mContext, "时间",0,
				new DoubleDatePickerDialog.OnDateSetListener() 
				{
					@Override
					public void onDateSet(DatePicker startDatePicker,
							int startYear, int startMonthOfYear,
							int startDayOfMonth, int hour, int mimiute) {
						String textString = String.format("%04d-%02d-%02d",
								startYear, startMonthOfYear + 1, startDayOfMonth);
						value.setText(textString);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE), true, true);
		startDatePickerDialog.show();
	}

	private class MyTextWatcher implements TextWatcher {
		private EditText mEditView;
		private BussinessWarnDetailItem mBussinessWarnDetailItem;

		private MyTextWatcher(EditText editView,
				BussinessWarnDetailItem bussinessWarnDetailItem) {
			this.mEditView = editView;
			mBussinessWarnDetailItem = bussinessWarnDetailItem;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Stores the field's full current text in the copied item after every change.
			mBussinessWarnDetailItem.setValue(mEditView.getText().toString());
		}
	}
	/**
	 * Used for type 1101: when the field loses focus, non-empty text is reformatted to two
	 * decimals, so in a locale using a dot "7" becomes "7.00" and "3.456" becomes "3.46". That
	 * setText also fires the row's watcher, which updates mData2.
	 */
	private View.OnFocusChangeListener mOnAcostFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			EditText mAcost = (EditText) v;
			if (hasFocus == false) {

				if (mAcost.getText().toString().length() > 0) {
					String data1 = mAcost.getText().toString();
					String data = String.format("%.2f", Float.valueOf(data1));
					mAcost.setText(data);
				}
			}
		}

	};

}
