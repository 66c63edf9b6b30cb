/*
 * Lists tasks with module caption, subject, sender and a readable receive time. getView parses the
 * receive-time text and compares its calendar day with today and with yesterday. It then relabels
 * the time as 今天 or 昨天 plus the clock time, and otherwise shows the date alone. Text that cannot
 * be parsed is shown as it is. remove deletes from the caller's list and refreshes the view.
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
import com.bribevan.entity.TaskInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskExamineListAdapter extends BaseAdapter {
	private static final String TAG = "WarnListAdapter";
	
	private LayoutInflater mInflater;
	private Context mContext;
	private List<TaskInfo> mData;
	
	public TaskExamineListAdapter(Context context, List<TaskInfo> data) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mData = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskInfo item = (TaskInfo)getItem(position);
		LinearLayout cell = null;

		if (convertView == null) {
			cell = (LinearLayout)mInflater.inflate(R.layout.task_cell, null);
		} else {
			cell = (LinearLayout)convertView;
		}
		TextView caption = (TextView) cell.findViewById(R.id.caption);
		LinearLayout detailInfo = (LinearLayout) cell.findViewById(R.id.detailInfo);
		TextView title = (TextView) detailInfo.findViewById(R.id.title);
		TextView detail = (TextView) detailInfo.findViewById(R.id.detail);
		title.setText(item.getSubject());
		detail.setText("发送人:"+item.getUserName());

		TextView date = (TextView) cell.findViewById(R.id.date);
		String ds = item.getReceiveTime();
		// DateFormat.parse(String) stops after the date part and ignores any trailing text, so a
		// full date-and-time string parses here to its day alone.
		SimpleDateFormat formater = new SimpleDateFormat("yyy-MM-dd", Locale.CHINA);
		
		try {
			Date d = formater.parse(ds);
			Calendar cCur = Calendar.getInstance();
			cCur.setTime(d);
			// Zeroing every time field lets compareTo test for the same calendar day by exact
			// equality.
			cCur.set(Calendar.HOUR_OF_DAY, 0);
			cCur.set(Calendar.MINUTE, 0);
			cCur.set(Calendar.MILLISECOND, 0);
			cCur.set(Calendar.SECOND, 0);
			
			// Start of today, used to label today's and yesterday's entries
			Calendar cPrev = Calendar.getInstance();
			cPrev.set(Calendar.HOUR_OF_DAY, 0);
			cPrev.set(Calendar.MINUTE, 0);
			cPrev.set(Calendar.MILLISECOND, 0);
			cPrev.set(Calendar.SECOND, 0);
			Calendar cYesterday = (Calendar) cPrev.clone();
			cYesterday.add(Calendar.DAY_OF_MONTH, -1);
			// For today's entries the string is parsed again with the full pattern to recover the
			// hour and minute, so an entry at 09:30 today shows as 今天 09:30; this parse throws if
			// the text lacks the HH:mm part.
			if (cCur.compareTo(cPrev) == 0) {
				formater = new SimpleDateFormat("今天 HH:mm", Locale.CHINA);
				SimpleDateFormat tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
				d = tmp.parse(ds);
				ds = formater.format(d);
			} else if(cCur.compareTo(cYesterday) == 0){
				formater = new SimpleDateFormat("昨天 HH:mm", Locale.CHINA);
				SimpleDateFormat tmp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
				d = tmp.parse(ds);
				ds = formater.format(d);
			} else {
				// Older entries are reduced to the date part by formatting the date-only parse
				// result.
				ds = formater.format(formater.parse(ds));
			}
		} catch (ParseException e) {
			// On failure ds keeps the original text, which is shown unchanged below.
			Log.e(TAG, "Date Parse Error :" + e.toString());
		}
		caption.setText(item.getModule());
		date.setText(ds);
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
	 * Removes from the list supplied to the constructor, which is held directly, then refreshes
	 * the view.
	 */
	public void remove(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}
}
