/*
 * Lists BussinessWarnItem rows that show a caption, a subject and a label for the start time.
 * getView parses the item's start time, truncates it to midnight and compares it with the start of
 * today and of yesterday. A start on the current day shows a today label with hours and minutes,
 * the day before shows a yesterday label, and older entries show just the date. remove deletes
 * from the shared list and refreshes the view.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.BussinessWarnItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WarnListAdapter extends BaseAdapter {
	private final static String TAG = "WarnListAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private List<BussinessWarnItem> mData;

	public WarnListAdapter(Context context, List<BussinessWarnItem> data) {
		this.mContext = context;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = data;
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
		LinearLayout warnCell;
		BussinessWarnItem item = (BussinessWarnItem) getItem(position);

		if (convertView == null) {
			warnCell = (LinearLayout) mInflater.inflate(
					R.layout.bussiness_warn_cell, null);
		} else {
			warnCell = (LinearLayout) convertView;
		}

		TextView caption = (TextView) warnCell.findViewById(R.id.caption);
		TextView detailInfo = (TextView) warnCell.findViewById(R.id.detailInfo);
		TextView date = (TextView) warnCell.findViewById(R.id.date);

		String ds = item.getStartTime();
		// Reads only the leading date part; DateFormat.parse stops once the pattern is matched, so
		// any trailing time is ignored here.
		SimpleDateFormat formater = new SimpleDateFormat("yyy-MM-dd",
				Locale.CHINA);
		try {
			Date d = formater.parse(ds);
			Calendar cCur = Calendar.getInstance();
			cCur.setTime(d);
			cCur.set(Calendar.HOUR_OF_DAY, 0);
			cCur.set(Calendar.MINUTE, 0);
			cCur.set(Calendar.MILLISECOND, 0);
			cCur.set(Calendar.SECOND, 0);

			// Start of the current day, truncated the same way as cCur, so compareTo returns 0
			// only for the same calendar day.
			Calendar cPrev = Calendar.getInstance();
			cPrev.set(Calendar.HOUR_OF_DAY, 0);
			cPrev.set(Calendar.MINUTE, 0);
			cPrev.set(Calendar.MILLISECOND, 0);
			cPrev.set(Calendar.SECOND, 0);

			// start of yesterday
			Calendar cYesterday = (Calendar) cPrev.clone();
			cYesterday.add(Calendar.DAY_OF_MONTH, -1);

			if (cCur.compareTo(cPrev) == 0) {
				// 今天
				SimpleDateFormat formater1 = new SimpleDateFormat(
						"今天 HH:mm", Locale.CHINA);
				// Parsed again with hours and minutes to keep the time of day: a start at 14:30 on
				// the current day shows as 今天 14:30.
				SimpleDateFormat tmp = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm", Locale.CHINA);
				ds = formater1.format(tmp.parse(ds));
			} else {
				if (cCur.compareTo(cYesterday) == 0) {
					SimpleDateFormat formater1 = new SimpleDateFormat(
							"昨天 HH:mm", Locale.CHINA);
					SimpleDateFormat tmp = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm", Locale.CHINA);
					ds = formater1.format(tmp.parse(ds));
				} else {
					// Older days are reduced to the date alone.
					ds = formater.format(formater.parse(ds));
				}
			}
		} catch (ParseException e) {
			// On any parse failure ds still holds the raw start time, which is shown unchanged;
			// this also happens when a today or yesterday entry has no HH:mm part.
			Log.e(TAG, "Date Parse Error :" + e.toString());
		}

		caption.setText(item.getCaption());
		detailInfo.setText(item.getSubject());
		date.setText(ds);

		return warnCell;
	}
	
	/**
	 * Removes the entry from the list passed to the constructor, which the caller shares, then
	 * redraws the list.
	 */
	public void remove(int position){
		mData.remove(position);
		notifyDataSetChanged();
	}
}
