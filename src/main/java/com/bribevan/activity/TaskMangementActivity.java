/*
 * Shows a screen of task-count badges grouped by the user's relation to each task, loaded over the
 * network and refreshed on demand. initData runs eight count requests on a worker thread, and each
 * reply reaches the static TaskMangementHandler with its EVENT code as `what`; the handler writes
 * the count into the matching TextView through setcount. Tapping a tile opens TaskListActivity
 * with that same EVENT code as "type", so one code keys the request, the reply and the list
 * screen. The isRegister flag is shared by onResume, onDestroy, startListActivity and creatTask so
 * mMsgReceiver is registered at most once. A rightward fling anywhere finishes the activity.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.cache.Cache;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.msgreciever.UpDataMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetUtil;
import com.bribevan.utils.TaskSqlUtil;
import com.bribevan.widget.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class TaskMangementActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * True only while mMsgReceiver is registered; every unregister path clears it first, so that
	 * receiver is never unregistered twice.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * Created in onCreate with the handler and registered there for the whole activity life. By
	 * contrast, mMsgReceiver is registered only from onResume until the screen is left or
	 * destroyed.
	 */
	private UpDataMsgReceiver mUpDataMsgReceiver = null;
	public static final String TASK_MESSAGE_TYPE = "mtTask";

	public static final int TASK_MESSAGE_CREAT_TASK = 4001;
	public static final int TASK_MESSAGE_LAY_TASK = 4002;
	public static final int TASK_MESSAGE_RESTART_TASK = 4003;
	public static final int TASK_MESSAGE_DELETE_TASK = 4004;
	public static final int TASK_MESSAGE_FINISH_TASK = 4005;
	public static final int TASK_MESSAGE_START_TASK = 4006;

	/**
	 * Built at field initialisation, before onCreate, so the receiver and worker thread can be
	 * handed this handler.
	 */
	private TaskMangementHandler mTaskMangementHandler = new TaskMangementHandler(this);
	private boolean isReconnectOpered = false;
	private PullToRefreshView mPullToRefreshView;
	private RelativeLayout mMycreatTaskWait;
	private RelativeLayout mMycreatTaskIng;
	private RelativeLayout mMycreatTaskFinish;
	private RelativeLayout mMycreatTaskLaye;
	private TextView mMycreatTaskWaitCount;
	private TextView mMycreatTaskIngCount;
	private TextView mMycreatTaskLayeCount;
	private RelativeLayout mMypartakeTaskWait;
	private RelativeLayout mMypartakeTaskIng;
	private RelativeLayout mMypartakeTaskFinish;
	private RelativeLayout mMypartakeTaskLaye;
	private RelativeLayout mOtherTaskWait;
	private RelativeLayout mOtherTaskIng;
	private TextView mMypartakeTaskWaitCount;
	private TextView mMypartakeTaskIngtCount;
	private TextView mMypartakeTaskLayeCount;
	private TextView mOtherTaskWaitCount;
	private TextView mOtherTaskIngCount;
	/**
	 * Each EVENT code 200 to 209 serves three roles: the argument to TaskSqlUtil.getNumber, the
	 * `what` of the reply message, and the "type" extra passed to TaskListActivity.
	 */
	public static final int EVENT_JION_WAIT = 200;//参与的我任务查询符号
	public static final int EVENT_JION_ING = 201;
	public static final int EVENT_JION_FINISH = 202;
	public static final int EVENT_JION_LAY = 203;
	public static final int EVENT_CREAT_WAIT = 204;//创建任务查询符号
	public static final int EVENT_CREAT_ING = 205;
	public static final int EVENT_CREAT_FINISH = 206;
	public static final int EVENT_CREAT_LAY = 207;
	public static final int EVENT_OTHER_FOCUS = 208;//其他相关任务查询符号
	public static final int EVENT_OTHER_VISIABLE = 209;
	/**
	 * EVENT_UPADTA_COUNT makes the handler call initData. EVENT_FINISH_ALL is posted by the worker
	 * after its loop.
	 */
	public static final int EVENT_UPADTA_COUNT = 210;//更新默认任务个数查询符号
	public static final int EVENT_FINISH_ALL = 211;//全部查询完成
	private ActionBar mActionBar;
	private Dialog waitDialog;//创建等待弹框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_task_mangement);
		// The receiver holds the handler, so a "task_upadat_main" broadcast can post messages into
		// the same switch as the network replies.
		mUpDataMsgReceiver = new UpDataMsgReceiver(mTaskMangementHandler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("task_upadat_main");
		registerReceiver(mUpDataMsgReceiver, intentFilter);
		mActionBar = getActionBar();
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_task_mangement);
		// The root layout must take touches and be long-clickable so its events reach onTouch and
		// the gesture detector.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "任务管理");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtn(mActionBar, mCreatListener,R.drawable.headcreat);
		// Created before initData can run, because initData shows it and several handler cases
		// hide it.
		waitDialog = AppUtils.createLoadingDialog(TaskMangementActivity.this);
		initView();
		registerCallback();
		// Queued rather than a direct initData call, so the first load starts after onCreate
		// returns, on the main thread's message loop.
		mTaskMangementHandler.sendEmptyMessage(EVENT_UPADTA_COUNT);
		// Logs, under tag "tasksql", the string getNumber returns for 0.
		Log.d("tasksql",TaskSqlUtil.getInstance().getNumber(0));
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// No flag is needed here: this receiver is registered exactly once, in onCreate.
		unregisterReceiver(mUpDataMsgReceiver);
		waitDialog.dismiss();
	}

	@Override
	public void onResume() {
		// Registers mMsgReceiver again when returning from TaskListActivity or TaskNewActivity,
		// which unregistered it.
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
	private void initData(){
		// When offline, no thread starts, the wait dialog is never shown and only a toast-style
		// message appears.
		if(InternetOperations.checkNetWorkState(this)){
			waitDialog.show();
			Thread mThread = new Thread() {
				@Override
				public void run() {
					// Requests run for codes 200 to 209 but skip 202 and 206, the two finished
					// states, which have no count view here. Each reply comes back to the handler
					// with its own code as `what`, so the code, the SQL chosen by `getNumber` and
					// the handler case must stay in step.
					for (int i = 200; i <= 209; i++) {
						if ((i != 202)&&(i != 206)) {
							NetUtil.getInstance().getNetDataAll(mTaskMangementHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getNumber(i)), i);
						}

					}
					// Posted after the loop has issued all eight requests; its handler case hides
					// the wait dialog.
					mTaskMangementHandler.sendEmptyMessage(EVENT_FINISH_ALL);
				}
			};mThread.start();
		}else {
			AppUtils.showMessage(this,"请检查网络连接");
		}
	}
	private void initView(){
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.task_pull_refresh_view);
		// Both pull areas are set to plain white (255,255,255).
		mPullToRefreshView.getmFooterView().setBackgroundColor(Color.rgb(255,255,255));
		mPullToRefreshView.getmHeaderView().setBackgroundColor(Color.rgb(255,255,255));
		mMypartakeTaskWait = (RelativeLayout)findViewById(R.id.MypartakeTask_wait_laye);
		mMypartakeTaskIng = (RelativeLayout)findViewById(R.id.MypartakeTask_ing_laye);
		mMypartakeTaskFinish = (RelativeLayout)findViewById(R.id.MypartakeTask_finish_laye);
		mMypartakeTaskLaye = (RelativeLayout)findViewById(R.id.MypartakeTask_laye_laye);
		mMycreatTaskWait = (RelativeLayout)findViewById(R.id.MycreatTask_wait_laye);
		mMycreatTaskIng = (RelativeLayout)findViewById(R.id.MycreatTask_ing_laye);
		mMycreatTaskFinish = (RelativeLayout)findViewById(R.id.MycreatTask_finish_laye);
		mMycreatTaskLaye = (RelativeLayout)findViewById(R.id.MycreatTask_laye_laye);
		mOtherTaskWait = (RelativeLayout)findViewById(R.id.OtherTask_wait_laye);
		mOtherTaskIng = (RelativeLayout)findViewById(R.id.OtherTask_ing_laye);
		mMypartakeTaskWaitCount = (TextView) findViewById(R.id.MypartakeTask_count_wait_text);
		mMypartakeTaskIngtCount = (TextView) findViewById(R.id.MypartakeTask_count_ing_text);
		mMypartakeTaskLayeCount = (TextView) findViewById(R.id.MypartakeTask_count_laye_text);
		mMycreatTaskWaitCount = (TextView) findViewById(R.id.MycreatTask_count_wait_text);
		mMycreatTaskIngCount = (TextView) findViewById(R.id.MycreatTask_count_ing_text);
		mMycreatTaskLayeCount = (TextView) findViewById(R.id.MycreatTask_count_laye_text);
		mOtherTaskWaitCount = (TextView) findViewById(R.id.OtherTask_count_wait_text);
		mOtherTaskIngCount = (TextView) findViewById(R.id.OtherTask_count_ing_text);
	}
	/**
	 * Must run after initView, since every listener is attached to a view found there.
	 */
	private void registerCallback(){
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mMypartakeTaskWait.setOnClickListener(mMypartakeTaskWaitListener);
		mMypartakeTaskIng.setOnClickListener(mMypartakeTaskIngListener);
		mMypartakeTaskFinish.setOnClickListener(mMypartakeTaskFinishListener);
		mMypartakeTaskLaye.setOnClickListener(mMypartakeTaskLayeListener);
		mMycreatTaskWait.setOnClickListener(mMycreatTaskWaitListener);
		mMycreatTaskIng.setOnClickListener(mMycreatTaskIngListener);
		mMycreatTaskFinish.setOnClickListener(mMycreatTaskFinishListener);
		mMycreatTaskLaye.setOnClickListener(mMycreatTaskLayeListener);
		mOtherTaskWait.setOnClickListener(mOtherTaskWaitListener);
		mOtherTaskIng.setOnClickListener(mOtherTaskIngListener);
	}
	/**
	 * Each tile listener passes a group title, a state title and the EVENT code for that list. The
	 * finished-state tiles open a list even though no count is loaded for them.
	 */
	private View.OnClickListener mMypartakeTaskWaitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我参与的任务", "待处理的任务", EVENT_JION_WAIT);
		}
	};
	private View.OnClickListener mMypartakeTaskIngListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我参与的任务", "处理中的任务", EVENT_JION_ING);
		}
	};
	private View.OnClickListener mMypartakeTaskFinishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我参与的任务", "已完成的任务", EVENT_JION_FINISH);
		}
	};
	private View.OnClickListener mMypartakeTaskLayeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我参与的任务", "已搁置的任务", EVENT_JION_LAY);
		}
	};
	private View.OnClickListener mMycreatTaskWaitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我创建的任务", "待处理的任务", EVENT_CREAT_WAIT);
		}
	};
	private View.OnClickListener mMycreatTaskIngListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我创建的任务", "处理中的任务", EVENT_CREAT_ING);
		}
	};
	private View.OnClickListener mMycreatTaskFinishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我创建的任务", "已完成的任务", EVENT_CREAT_FINISH);
		}
	};

	private View.OnClickListener mMycreatTaskLayeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("我创建的任务", "已搁置的任务", EVENT_CREAT_LAY);
		}
	};
	private View.OnClickListener mOtherTaskWaitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("其他相关任务", "我关注的任务", EVENT_OTHER_FOCUS);
		}
	};
	private View.OnClickListener mOtherTaskIngListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startListActivity("其他相关任务", "我可见的任务", EVENT_OTHER_VISIABLE);
		}
	};
	/**
	 * Unregisters mMsgReceiver before leaving; onResume registers it again when this screen
	 * returns. TaskListActivity reads extras "title1", "title2" and "type".
	 */
	private void startListActivity(String title1,String title2,int id){
		if(isRegister){
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mIntent = new Intent();
		mIntent.setClass(TaskMangementActivity.this,TaskListActivity.class);
		mIntent.putExtra("title1",title1);
		mIntent.putExtra("title2",title2);
		mIntent.putExtra("type",id);
		startActivity(mIntent);
	}
	/**
	 * Same receiver handling as startListActivity; TaskNewActivity gets "isroot" set to true.
	 */
	private void creatTask(){
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mIntent = new Intent();
		mIntent.putExtra("isroot",true);
		mIntent.setClass(TaskMangementActivity.this,TaskNewActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Reads the first row's COLUMN1. For {"Data":[{"COLUMN1":7}]} it returns 7. If Data is missing
	 * or empty, or COLUMN1 is missing or not a number, the JSONException is caught and 0 is
	 * returned.
	 */
	private int updatacount(JSONObject jObject){
		try {
			JSONArray mJSONArray = jObject.getJSONArray("Data");
			JSONObject mJSONObject = (JSONObject) mJSONArray.get(0);
			return mJSONObject.getInt("COLUMN1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * A count of 0 or below hides the badge but keeps its space (INVISIBLE). From 1 to 99 it shows
	 * the number, and anything larger shows "99+", e.g. 150 gives "99+".
	 */
	private void setcount(TextView mTextView,JSONObject jObject){
		int count = updatacount(jObject);
		if (count > 0) {
			mTextView.setVisibility(View.VISIBLE);
			if (count > 99) {
				mTextView.setText("99+");
			} else {
				mTextView.setText(String.valueOf(count));
			}
		} else {
			mTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Static, and holding the activity only weakly, so queued messages do not keep a destroyed
	 * activity alive. A message arriving after collection is dropped.
	 */
	static class TaskMangementHandler extends Handler {
		WeakReference<TaskMangementActivity> mActivity;

		TaskMangementHandler(TaskMangementActivity activity) {
			mActivity = new WeakReference<TaskMangementActivity>(activity);
		}
		public void handleMessage(Message msg) {
			TaskMangementActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				// Codes 2001 and 2003 only hide the wait dialog; 2004 only sets isReconnectOpered.
				case 2001:
					theActivity.waitDialog.hide();
					break;
				case 2003:
					theActivity.waitDialog.hide();
					break;
				case 2004:
					theActivity.isReconnectOpered = true;
					break;
				case EVENT_JION_WAIT:
					theActivity.setcount(theActivity.mMypartakeTaskWaitCount,(JSONObject) msg.obj);
					break;
				case EVENT_JION_ING:
					theActivity.setcount(theActivity.mMypartakeTaskIngtCount,(JSONObject) msg.obj);
					break;
				case EVENT_JION_LAY:
					theActivity.setcount(theActivity.mMypartakeTaskLayeCount,(JSONObject) msg.obj);
					break;
				case EVENT_CREAT_WAIT:
					theActivity.setcount(theActivity.mMycreatTaskWaitCount,(JSONObject) msg.obj);
					break;
				case EVENT_CREAT_ING:
					theActivity.setcount(theActivity.mMycreatTaskIngCount,(JSONObject) msg.obj);
					break;
				case EVENT_CREAT_LAY:
					theActivity.setcount(theActivity.mMycreatTaskLayeCount,(JSONObject) msg.obj);
					break;
				// The two "other" replies also hide the wait dialog, as EVENT_FINISH_ALL does, so
				// whichever comes first closes it.
				case EVENT_OTHER_FOCUS:
					theActivity.waitDialog.hide();
					theActivity.setcount(theActivity.mOtherTaskWaitCount,(JSONObject) msg.obj);
					break;
				case EVENT_OTHER_VISIABLE:
					theActivity.waitDialog.hide();
					theActivity.setcount(theActivity.mOtherTaskIngCount,(JSONObject) msg.obj);
					break;
				// Re-runs the full count load, whether queued by onCreate or by any other holder
				// of this handler.
				case EVENT_UPADTA_COUNT:
					theActivity.initData();
					break;
				case EVENT_FINISH_ALL:
					theActivity.waitDialog.hide();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}
	private View.OnClickListener mBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	private View.OnClickListener mCreatListener = new View.OnClickListener() {
		public void onClick(View v) {
			creatTask();
		}
	};
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		initData();
		mPullToRefreshView.onFooterRefreshComplete();
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		initData();
		mPullToRefreshView.onHeaderRefreshComplete();
	}
	private GestureDetector mGestureDetector;
	/**
	 * Compared against horizontal travel in onFling. With minVelocity 0, any fling with nonzero
	 * horizontal speed passes the speed test.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return mGestureDetector.onTouchEvent(motionEvent);
	}
	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}
	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent motionEvent) {
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A leftward fling matches the first branch and does nothing. A rightward one finishes
		// only if its horizontal travel beats its vertical travel in both directions, i.e. |dx| >
		// |dy|.
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) { // 左滑
		} else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) { // 右滑
			// With a threshold of 100, a fling from (50,300) to (250,340) gives dx 200 and dy 40,
			// so it finishes. Ending at (250,600) gives dy 300, so it does not.
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY())
					&& (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				finish();
				return true;
			}
		}
		return false;
	}
	/**
	 * Pauses every downloader in the shared TaskSqlUtil list, then clears the list. The attachment
	 * folder is then deleted with its contents and recreated empty.
	 */
	public void deleteTFujianFile() {
		for (int i = 0; i < TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().size(); i++) {
			TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().get(i).setPause();
		}
		TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().clear();
		File mfile = new File(getTaskFujianPath());
		// Usually true, because getTaskFujianPath creates the folder when it is missing.
		if (mfile.exists())
		{
			Cache.recursionDeleteFile(mfile);
			mfile.delete();
		}
		mfile.mkdirs();
	}
	/**
	 * Returns the external storage root only when its state is MEDIA_MOUNTED; in any other state
	 * it returns null.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		if (sdDir != null) {
			return sdDir.toString();
		} else {
			return null;
		}
	}
	/**
	 * Falls back to the app's internal files directory when there is no mounted SD card. Otherwise
	 * the result is "<sd root>/Bribevan/Task/Fujian". The directory is created as a side effect.
	 */
	private String getTaskFujianPath() {
		String mPath = "";
		if (getSDPath() == null) {
			mPath = getApplicationContext().getFilesDir()
					+ "/Bribevan/Task/Fujian";
		} else {
			mPath = getSDPath() + "/" + "Bribevan" + "/" + "Task/Fujian";
		}
		File f = new File(mPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		return mPath;
	}
}
