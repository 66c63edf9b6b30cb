package com.bribevan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.bribevan.R;

/**
 * A dialog with a date picker and a time picker (each shown on request). "确定" hands the picked
 * date (month 0-based, as Calendar.MONTH) and time to the listener; "取消" just closes.
 */
public class DoubleDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * Gets the picked values. startMonthOfYear is 0-based, like Calendar.MONTH.
	 */
	public interface OnDateSetListener {
		void onDateSet(DatePicker startDatePicker, int startYear, int startMonthOfYear,
				int startDayOfMonth, int hour, int minute);
	}

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final OnDateSetListener mCallBack;

	/**
	 * @param theme 0 for the default dialog theme
	 * @param monthOfYear 0-based, like Calendar.MONTH
	 * @param showDate whether the date picker is shown
	 * @param showTime whether the (24-hour) time picker is shown
	 */
	public DoubleDatePickerDialog(Context context, String title, int theme, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute,
			boolean showDate, boolean showTime) {
		super(context, theme);
		mCallBack = callBack;
		setTitle(title);
		setButton(BUTTON_POSITIVE, "确定", this);
		setButton(BUTTON_NEGATIVE, "取消", this);

		View view = LayoutInflater.from(context).inflate(R.layout.double_date_picker_dialog, null);
		setView(view);
		mDatePicker = (DatePicker) view.findViewById(R.id.datePicker);
		mDatePicker.init(year, monthOfYear, dayOfMonth, null);
		mDatePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
		mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		mTimePicker.setVisibility(showTime ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && mCallBack != null) {
			mDatePicker.clearFocus();
			mTimePicker.clearFocus();
			mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
					mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
		}
	}
}
