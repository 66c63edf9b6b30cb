/*
 * Binds a list of TaskItem objects to rows of the task_item layout, each showing a state icon, a
 * name, a round progress value and three counters. getView reuses recycled rows through a
 * ViewHolder kept in the row's tag. Rows whose item id is empty keep their place in the list but
 * are made invisible. Tapping a row's next area does nothing locally: a nextlistener posts a
 * message carrying that row's item to the Handler given at construction, so the owner of that
 * handler decides what happens.
 */
package com.bribevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.entity.TaskItem;
import com.bribevan.widget.RoundProgressBar;

import java.util.ArrayList;

public class TaskItemAdapter extends BaseAdapter {
	/**
	 * Backing list held by reference, so the adapter and its caller see the same items.
	 */
	private ArrayList<TaskItem> mTaskItems;
	private Context mContext;
	private LayoutInflater mInflater;
	private Handler mHandler;

	private boolean isEdit = false;
	private EditText mSearchEdit;

	public TaskItemAdapter(Context context, ArrayList<TaskItem> taskItems,
			Handler handler) {

		mContext = context;
		mTaskItems = taskItems;
		mHandler = handler;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mTaskItems.size();
	}

	@Override
	public TaskItem getItem(int position) {
		return mTaskItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TaskItem mTaskItem = mTaskItems.get(position);

		ViewHolder mViewHolder;
		// On a row's first use, inflate it and look up each child once, caching the views in a
		// ViewHolder stored as the tag; recycled rows skip these lookups.
		if (convertView == null) {
			mViewHolder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.task_item, null);
			mViewHolder.mRoundProgressBar = (RoundProgressBar) convertView
					.findViewById(R.id.roundProgressBar);
			mViewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.state_img);
			mViewHolder.mNext = (RelativeLayout) convertView
					.findViewById(R.id.next_imgLayer);
			mViewHolder.mName = (TextView) convertView
					.findViewById(R.id.task_name);
			mViewHolder.mCount1 = (TextView) convertView
					.findViewById(R.id.fujian_count);
			mViewHolder.mCount2 = (TextView) convertView
					.findViewById(R.id.dongtai_count);
			mViewHolder.mCount3 = (TextView) convertView
					.findViewById(R.id.messge_count);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// An empty id marks a placeholder row: it keeps its space but is hidden, and its views are
		// not rebound.
		if (mTaskItem.getmId().length() == 0) {
			convertView.setVisibility(View.INVISIBLE);
		} else {
			convertView.setVisibility(View.VISIBLE);
			setStateImg(mTaskItem.getmState(), mViewHolder.mImageView);
			mViewHolder.mName.setText(mTaskItem.getmName());
			mViewHolder.mRoundProgressBar.setProgress(mTaskItem.getmProgress());
			// A new listener is set on every bind, so a recycled row reports its current item
			// rather than the one it showed before.
			mViewHolder.mNext.setOnClickListener(new nextlistener(mTaskItem));
			measureCount(mViewHolder.mCount1,mTaskItem.getmAttachmentCount());
			measureCount(mViewHolder.mCount2,mTaskItem.getmDynamiCount());
			measureCount(mViewHolder.mCount3,mTaskItem.getmMessageCount());
		}
		return convertView;
	}

	/**
	 * Maps state codes 0, 1, 2 and 9 to icons; any other code leaves the image view as it was.
	 */
	private void setStateImg(int id, ImageView mImageView) {
		switch (id) {
		case 0:
			mImageView.setImageResource(R.drawable.taskwait);
			break;
		case 1:
			mImageView.setImageResource(R.drawable.tasking);
			break;
		case 2:
			mImageView.setImageResource(R.drawable.taskpause);
			break;
		case 9:
			mImageView.setImageResource(R.drawable.taskfinish);
			break;
			
		}
		
	}

	private static class ViewHolder {

		RoundProgressBar mRoundProgressBar;
		ImageView mImageView;
		RelativeLayout mNext;
		TextView mName;
		TextView mCount1;
		TextView mCount2;
		TextView mCount3;

	}
	/**
	 * Caps the shown count at two digits: 99 shows as "99" and 150 shows as "99+".
	 */
	private void measureCount(TextView mTextView,int count) {
		if(count > 99){
			mTextView.setText("99+");
		}else{
			mTextView.setText(String.valueOf(count));
		}
	}

	/**
	 * Holds the item bound when the row was drawn and forwards it to the adapter's handler on
	 * click.
	 */
	class nextlistener implements View.OnClickListener {

		private TaskItem mTaskItem;

		public nextlistener(TaskItem taskItem) {

			mTaskItem = taskItem;

		}

		@Override
		public void onClick(View v) {
			// The receiving handler tells this message apart by what = 200 and gets the TaskItem
			// as obj.
			Message msg = new Message();
			msg.what = 200;
			msg.obj = mTaskItem;
			mHandler.sendMessage(msg);
		}

	}
}
