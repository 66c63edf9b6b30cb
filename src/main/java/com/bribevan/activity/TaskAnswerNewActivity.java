/*
 * Lets the user write a reply to a task and submit it. The finish button rejects empty text and
 * hands off to newAnswer, which stamps the current time into cdete, queues a NetTask and shows the
 * wait dialog. The static handler then gets either the success code, where it rebuilds the same
 * answer as an AnswerItem, broadcasts it and closes the screen, or the fail code, where it closes
 * the dialog and shows a message. cdete and the EditText are shared between the request and the
 * handler, so the broadcast item matches what was sent. A rightward horizontal fling anywhere on
 * the screen also closes it.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.AnswerItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.NetUtil;
import com.bribevan.utils.TaskSqlUtil;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Also acts as its own gesture listener: every touch goes through mGestureDetector, and only
 * onFling does anything.
 */
public class TaskAnswerNewActivity extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener {

	private ActionBar mActionBar;
	private EditText mContent;
	/**
	 * Pairs registerReceiver in onResume with unregisterReceiver in onDestroy, so the receiver is
	 * never unregistered without having been registered.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private Dialog waitDialog;
	private TaskAnswerNewHandler mTaskAnswerNewHandler = new TaskAnswerNewHandler(this);

	/**
	 * Passed to the NetTask as its event code and matched in handleMessage as the success case.
	 */
	public static final int EVENT_NEW_ANSWER = 203;
	private boolean isReconnectOpered = true;
	private String dynamicId;
	private String taskId;
	private String username;
	/**
	 * Set in newAnswer and read again by the handler, so the broadcast AnswerItem has the same
	 * timestamp as the request.
	 */
	private String cdete;
	/**
	 * Fetched once in onCreate, so every submit from this screen instance sends the same guid.
	 */
	private String guid;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		// 进行Activity的排版
		setContentView(R.layout.activity_task_answer_newex);
		mActionBar = getActionBar();
		RelativeLayout mLinearLayout  = (RelativeLayout) findViewById(R.id.activity_task_answer_new);
		// onTouch returns false, so this listener never consumes events; flings reach the detector
		// through dispatchTouchEvent.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		dynamicId = getIntent().getStringExtra("parentid");
		taskId = getIntent().getStringExtra("taskid");
		username = getIntent().getStringExtra("username");
		mGestureDetector = new GestureDetector(this);
		guid = AppUtils.getguid();
		AppUtils.setDefaultActionBar(this,mActionBar);
		AppUtils.setTitle(mActionBar,"添加留言");
		AppUtils.setBackListenr(mActionBar,mBackListener);
		AppUtils.setRightBtnText(mActionBar,mFinishListener,"  完成  ");
		waitDialog = AppUtils.createLoadingDialog(this);
		// 初始化界面控件
		mContent = (EditText) findViewById(R.id.answer_text);

	}

	private android.view.View.OnClickListener mFinishListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only zero length is rejected, so text made only of spaces is still submitted.
			if(mContent.getText().length() == 0){
				AppUtils.showMessage(TaskAnswerNewActivity.this, "留言不能为空");
			}else{
				newAnswer();
			}
		}
	};

	private android.view.View.OnClickListener mBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// The dialog may still be showing if the screen closes while a request is pending, so it
		// is dismissed here.
		waitDialog.dismiss();
	}

	public void onResume() {
		// Registration happens on the first resume only; later resumes skip it until onDestroy
		// clears the flag.
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	private void newAnswer() {
		if (InternetOperations.checkNetWorkState(this)) {
			Calendar c = Calendar.getInstance();
			// Calendar months start at 0, hence the +1; every field is zero-padded, so a month
			// index of 2 prints as 03 and minute 7 as 07.
			cdete = String.format("%04d-%02d-%02d %02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			// The request string comes from TaskSqlUtil.addAnswer over the same six values the
			// handler later puts into AnswerItem, wrapped by NetUtil.setSqlNetNvs.
			String urlString = NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().addAnswer(taskId, dynamicId, guid, AppUtils.usernRecordid, mContent.getText().toString(), cdete));
			NetTask mNetTask = new NetTask(urlString, mTaskAnswerNewHandler,
					this, EVENT_NEW_ANSWER);
			// 2001 is the code the handler matches as the failure case.
			mNetTask.setmEvenFailCode(2001);
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * Holds the activity only weakly, so a pending task does not keep a closed screen alive;
	 * messages that arrive after it is collected are ignored.
	 */
	static class TaskAnswerNewHandler extends Handler {

		WeakReference<TaskAnswerNewActivity> mActivity;

		TaskAnswerNewHandler(TaskAnswerNewActivity activity) {
			mActivity = new WeakReference<TaskAnswerNewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskAnswerNewActivity theActivity = mActivity.get();
			if(theActivity!= null){
				switch (msg.what) {
					case EVENT_NEW_ANSWER:
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// The text is read from mContent when the response arrives, not when the
						// request was sent.
						AnswerItem mAnswerItem = new AnswerItem(theActivity.taskId, theActivity.dynamicId, theActivity.guid, AppUtils.usernRecordid, theActivity.mContent.getText().toString(), theActivity.cdete);
						mAnswerItem.setmUserName(AppUtils.usernName);
						mAnswerItem.setmRUserName(AppUtils.usernRName);
						bundle.putSerializable("answeritem", mAnswerItem);
						intent.putExtras(bundle);
						intent.putExtra("isaddanswer", true);
						intent.setAction("task_upadat_detial");
						// The first broadcast carries the new item and the isaddanswer flag; the
						// second, sent after finish is requested, has no extras.
						theActivity.sendBroadcast(intent);
						// finish only schedules the teardown, so theActivity can still send the
						// second broadcast.
						theActivity.finish();
						Intent intent2 = new Intent();
						intent2.setAction("task_upadat_list");
						theActivity.sendBroadcast(intent2);
						break;
					case 2001:
						// Only the failure path closes the dialog here; on success it goes away
						// with the activity in onDestroy.
						theActivity.waitDialog.dismiss();
						AppUtils.showMessage(theActivity, "留言提交失败，请重试");
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every touch before normal dispatch, so a fling over the EditText still
		// counts; its return value is ignored.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * The fling must cover more than AppUtils.mRightOutX pixels horizontally; with minVelocity at
	 * 0, any nonzero horizontal speed passes.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity         = 0;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		// A leftward fling past the threshold is not consumed and does nothing.
		if ((e1.getX() - e2.getX() > verticalMinDistance) && Math.abs(velocityX) > minVelocity) {
			result = false;
		} else if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity)) {
			// The horizontal distance must exceed the vertical change in both directions. For
			// dx=200: dy=-150 passes because 200>-150 and 200>150, so the screen closes; dy=250
			// fails.
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()) && (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				result = true;
				finish();
			}
		}
		return result;
	}
}
