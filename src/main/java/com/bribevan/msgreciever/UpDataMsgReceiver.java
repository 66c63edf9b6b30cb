/*
 * Translates task broadcasts into Handler messages, rebuilding task, answer and attachment objects
 * from serialized extras so the Handler receives them ready to use. Plain refresh actions send
 * only a code, detail updates send 129 or 118, and attachment-only changes send 125 or 126. The
 * Handler comes from the constructor and is used without a null check.
 */
package com.bribevan.msgreciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.bribevan.entity.AnswerItem;
import com.bribevan.entity.DynamicItem;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.SampleDynamicItem;
import com.bribevan.entity.SampleTaskItem;
import com.bribevan.entity.TaskItem;

import java.util.ArrayList;

public class UpDataMsgReceiver extends BroadcastReceiver {

	private Handler mHandler;

	public UpDataMsgReceiver(Handler h) {
		mHandler = h;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("task_upadat_main")) {
			mHandler.sendEmptyMessage(210);
		} else if (intent.getAction().equals("task_upadat_list")) {
			mHandler.sendEmptyMessage(201);
		} else if (intent.getAction().equals("task_upadat_detial")) {
			// When ispc is set no objects are rebuilt; message 129 carries the csMsgType extra in
			// arg1 (0 when absent) and the taskid string in obj.
			if (intent.getBooleanExtra("ispc", false)) {
				int type = intent.getIntExtra("csMsgType", 0);
				Message msg = new Message();
				msg.what = 129;
				msg.arg1 = type;
				msg.obj = intent.getStringExtra("taskid");
				mHandler.sendMessage(msg);
			} else {
				// For code 118, arg1 tells the Handler what obj holds: 0 an AnswerItem, 1 a
				// TaskItem with one new DynamicItem appended, 2 a TaskItem with attachments added.
				if (intent.getBooleanExtra("isaddanswer", false)) {
					AnswerItem mAnswerItem = (AnswerItem) intent
							.getSerializableExtra("answeritem");
					Message msg = new Message();
					msg.what = 118;
					msg.obj = mAnswerItem;
					msg.arg1 = 0;
					mHandler.sendMessage(msg);
				} else if (intent.getBooleanExtra("dynamicup", false)) {
					SampleDynamicItem mSampleDynamicItem = (SampleDynamicItem) intent
							.getSerializableExtra("dynamicItem");
					TaskItem mTaskItem = new TaskItem(
							(SampleTaskItem) intent.getSerializableExtra("taskitem"));
					DynamicItem mDynamicItem = new DynamicItem(
							mSampleDynamicItem);
					ArrayList<FuJianItem> mFuJianItems = (ArrayList<FuJianItem>) intent
							.getSerializableExtra("fujianItems");
					// Attachments go on the new dynamic item, not on the task; a missing list
					// leaves it with none.
					if (mFuJianItems != null) {
						mDynamicItem.getmFuJianItems().addAll(mFuJianItems);
					}
					String acost = intent
							.getStringExtra("acost");
					String atime = intent
							.getStringExtra("atime");

					mTaskItem.getmDynamicItems().add(mDynamicItem);
					// Totals are kept as strings: cost is parsed as a float, added and formatted
					// to two decimals, e.g. "10.5" plus "2.25" gives "12.75"; days are added as
					// integers, e.g. "3" plus "2" gives "5". A missing or non-numeric value throws
					// out of onReceive.
					mTaskItem.setmActualCost(String.format(
							"%.2f",
							Float.valueOf(Float.valueOf(mTaskItem.getmActualCost()).floatValue()
									+ Float.valueOf(acost).floatValue())));
					mTaskItem
							.setmActualWorkingDays(String
									.valueOf(Integer.valueOf(
											mTaskItem.getmActualWorkingDays())
											.intValue()
											+ Integer.valueOf(atime)
													.intValue()));
					Message msg = new Message();
					msg.what = 118;
					msg.obj = mTaskItem;
					msg.arg1 = 1;
					mHandler.sendMessage(msg);
					// Message 122 is queued after the 118 message, so the Handler gets the updated
					// task first.
					if (intent.getBooleanExtra("uppopwindow", false))
						mHandler.sendEmptyMessage(122);
				} else {
					ArrayList<FuJianItem> mFuJianItems = (ArrayList<FuJianItem>) intent
							.getSerializableExtra("fujianItems");
					TaskItem mTaskItem = new TaskItem(
							(SampleTaskItem) intent.getSerializableExtra("taskitem"));
					// Here the attachments are added to the task itself, unlike in the dynamicup
					// branch.
					if (mFuJianItems != null) {
						mTaskItem.getmFuJianItems().addAll(mFuJianItems);
					}
					Message msg = new Message();
					msg.what = 118;
					msg.obj = mTaskItem;
					msg.arg1 = 2;
					mHandler.sendMessage(msg);
				}
			}
		} else if (intent.getAction().equals("task_fujian_only")) {
			FuJianItem mFuJianItem = (FuJianItem) intent
					.getSerializableExtra("fujianitem");
			// An isadd of true sends 125; false or absent sends 126; both carry the FuJianItem in
			// obj.
			if (intent.getBooleanExtra("isadd", false)) {
				Message msg = new Message();
				msg.what = 125;
				msg.obj = mFuJianItem;
				mHandler.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = 126;
				msg.obj = mFuJianItem;
				mHandler.sendMessage(msg);
			}
		}
	}

}
