/*
 * Shows one level of a task tree as a list, letting the user drill into subtasks, step back up,
 * open a task's details or create a task at the current level. mDirTaskItems is the navigation
 * path: its last element is the task whose children are shown, and an empty path means the root
 * list for the "type" extra. Every load asks NetUtil for the task list with reply code 1001, and
 * TaskListHandler turns that reply into mTaskItems through initItemData before refreshing the
 * adapter. Adapter events (EVENT_GET_NEXT), update broadcasts, pull-to-refresh, the back key and
 * the action-bar back button all funnel into the same set of loaders.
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
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.TaskItemAdapter;
import com.bribevan.entity.SampleTaskItem;
import com.bribevan.entity.TaskItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.msgreciever.UpDataMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetUtil;
import com.bribevan.utils.TaskSqlUtil;
import com.bribevan.widget.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskListActivity extends Activity  implements PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener,GestureDetector.OnGestureListener,View.OnTouchListener{

	private ActionBar mActionBar;
	/**
	 * Backing list of the adapter; it is cleared and refilled in place by initItemData, then
	 * notifyDataSetChanged makes the list redraw.
	 */
	private ArrayList<TaskItem> mTaskItems = new ArrayList<TaskItem>();
	/**
	 * Path of opened parent tasks, root first; only initData pushes onto it, while the back
	 * handlers pop it.
	 */
	private ArrayList<TaskItem> mDirTaskItems = new ArrayList<TaskItem>();
	private PullToRefreshView mPullToRefreshView;
	private ListView mListView;
	private TaskItemAdapter mTaskItemAdapter;
	public static final int EVENT_GET_NEXT = 200;
	public static final int EVENT_UPDATA_LIST = 201;
	/**
	 * Task list kind from the "type" intent extra, passed to every TaskSqlUtil.getTaskList call.
	 */
	private int type;
	private String mTitle1;
	private String mTitle2;
	/**
	 * Built at field initialisation so the adapter and receivers can be given it during onCreate.
	 */
	private TaskListHandler mTaskListHandler = new TaskListHandler(this);
	private Dialog waitDialog;
	/**
	 * Tracks whether mMsgReceiver is registered, so it is registered and unregistered at most once
	 * each way.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private UpDataMsgReceiver mUpDataMsgReceiver = null;
	/**
	 * True only when the current parent task has state 2; forwarded to the detail screen as
	 * "parentlay".
	 */
	private boolean isparentlay = false;
	/**
	 * Set to true whenever the handler receives message 2004.
	 */
	private boolean isReconnectOpered = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", 0);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_task_list);
		// Receives the "task_upadat_list" broadcast for the whole life of the activity and is
		// unregistered only in onDestroy.
		mUpDataMsgReceiver = new UpDataMsgReceiver(mTaskListHandler);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("task_upadat_list");
		registerReceiver(mUpDataMsgReceiver, mIntentFilter);
		mActionBar = getActionBar();
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_task_list);
		// Long-clickable so the layout keeps getting the touch stream; swipes themselves are
		// detected in dispatchTouchEvent.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(this, mActionBar);
		mTitle1 = getIntent().getStringExtra("title1");
		mTitle2 = getIntent().getStringExtra("title2");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtn(mActionBar, mCreatListener, R.drawable.headcreat);
		waitDialog = AppUtils.createLoadingDialog(this);
		initView();
		registerCallback();
		// Initial load goes through the handler, so it runs after onCreate returns; with an empty
		// path it loads the root list.
		mTaskListHandler.sendEmptyMessage(EVENT_UPDATA_LIST);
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
		if (isRegister == true) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// Unconditional, matching the registration in onCreate.
		unregisterReceiver(mUpDataMsgReceiver);
		waitDialog.dismiss();
	}

	@Override
	public void onResume() {
		// The receiver is dropped when leaving for another screen, so returning here registers it
		// again.
		if (isRegister == false) {
			isRegister = true;
			IntentFilter mIntentFilter = new IntentFilter();
			AppUtils.setupFilter(mIntentFilter);
			registerReceiver(mMsgReceiver, mIntentFilter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	/**
	 * Reloads the current level without changing the path: the last path entry, or the root when
	 * the path is empty.
	 */
	private void updataList() {
		if (mDirTaskItems.size() > 0) {
			initDataOnle(mDirTaskItems.get(mDirTaskItems.size() - 1));
		} else {
			initDataOnle(null);
		}
	}

	/**
	 * Opens a child level: sets the create button and title from the task, pushes it onto the
	 * path, then requests its children. With state 0, the create button shows when the current
	 * user is holder or creator; with state 1 it also needs a subtask count above 0; any other
	 * state hides it. A null task loads the root list with the create button and the title1 extra.
	 */
	private void initData(TaskItem mTaskItem) {
		if (mTaskItem != null) {
			if (mTaskItem.getmState() == 2) {
				isparentlay = true;
			} else {
				isparentlay = false;
			}
			if (mTaskItem.getmState() == 0) {
				if ((mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
						|| (mTaskItem.getmCreator().equals(AppUtils.usernRecordid))) {
					AppUtils.setRightBtn(mActionBar, mCreatListener,
							R.drawable.headcreat);
				} else {
					AppUtils.hidRight(mActionBar);
				}
			} else if (mTaskItem.getmState() == 1) {
				if ((mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
						|| (mTaskItem.getmCreator().equals(AppUtils.usernRecordid))) {
					if (mTaskItem.getmSubTask() <= 0) {
						AppUtils.hidRight(mActionBar);
					} else {
						AppUtils.setRightBtn(mActionBar, mCreatListener,
								R.drawable.headcreat);
					}
				} else {
					AppUtils.hidRight(mActionBar);
				}
			} else {
				AppUtils.hidRight(mActionBar);
			}
			AppUtils.setTitle(mActionBar, "子任务");
			mDirTaskItems.add(mTaskItem);
			NetUtil.getInstance().getNetData(mTaskListHandler, this,
					NetUtil.getInstance().setSqlNetNvs(
							TaskSqlUtil.getInstance().getTaskList(type,
									mTaskItem.getmId())), 1001,
					waitDialog);
		} else {
			isparentlay = false;
			AppUtils.setRightBtn(mActionBar, mCreatListener, R.drawable.headcreat);
			AppUtils.setTitle(mActionBar, mTitle1);
			NetUtil.getInstance().getNetData(mTaskListHandler, this,
					NetUtil.getInstance().setSqlNetNvs(
							TaskSqlUtil.getInstance().getTaskList(type, "")),
					1001, waitDialog);
		}
	}

	/**
	 * Same button rules and request as initData, but the task is not pushed, so it reloads the
	 * level already on the path.
	 */
	private void initDataOnle(TaskItem mTaskItem) {
		if (mTaskItem != null) {
			if (mTaskItem.getmState() == 2) {
				isparentlay = true;
			} else {
				isparentlay = false;
			}
			if (mTaskItem.getmState() == 0 || mTaskItem.getmState() == 1) {
				if ((mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
						|| (mTaskItem.getmCreator().equals(AppUtils.usernRecordid))) {
					if (mTaskItem.getmState() == 1) {
						if ((mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
								|| (mTaskItem.getmCreator().equals(AppUtils.usernRecordid))) {
							if (mTaskItem.getmSubTask() <= 0) {
								AppUtils.hidRight(mActionBar);
							} else {
								AppUtils.setRightBtn(mActionBar, mCreatListener,
										R.drawable.headcreat);
							}
						} else {
							AppUtils.hidRight(mActionBar);
						}
					} else {
						AppUtils.setRightBtn(mActionBar, mCreatListener,
								R.drawable.headcreat);
					}
				} else {
					AppUtils.hidRight(mActionBar);
				}
			} else {
				AppUtils.hidRight(mActionBar);
			}
			AppUtils.setTitle(mActionBar, "子任务");
			NetUtil.getInstance().getNetData(mTaskListHandler, this,
					NetUtil.getInstance().setSqlNetNvs(
							TaskSqlUtil.getInstance().getTaskList(type,
									mTaskItem.getmId())), 1001,
					waitDialog);
		} else {
			isparentlay = false;
			AppUtils.setRightBtn(mActionBar, mCreatListener, R.drawable.headcreat);
			AppUtils.setTitle(mActionBar, mTitle1);
			NetUtil.getInstance().getNetData(mTaskListHandler, this,
					NetUtil.getInstance().setSqlNetNvs(
							TaskSqlUtil.getInstance().getTaskList(type, "")),
					1001, waitDialog);
		}
	}

	/**
	 * Matches initDataOnle; called after the back handlers have already popped the path, so the
	 * argument is the new top or null for the root.
	 */
	private void initBackData(TaskItem mTaskItem) {
		if (mTaskItem != null) {
			if (mTaskItem.getmState() == 2) {
				isparentlay = true;
			} else {
				isparentlay = false;
			}
			if (mTaskItem.getmState() == 0 || mTaskItem.getmState() == 1) {
				if ((mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
						|| (mTaskItem.getmCreator().equals(AppUtils.usernRecordid))) {
					if (mTaskItem.getmState() == 1) {
						if ((mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
								|| (mTaskItem.getmCreator().equals(AppUtils.usernRecordid))) {
							if (mTaskItem.getmSubTask() <= 0) {
								AppUtils.hidRight(mActionBar);
							} else {
								AppUtils.setRightBtn(mActionBar, mCreatListener,
										R.drawable.headcreat);
							}
						} else {
							AppUtils.hidRight(mActionBar);
						}
					} else {
						AppUtils.setRightBtn(mActionBar, mCreatListener,
								R.drawable.headcreat);
					}
				} else {
					AppUtils.hidRight(mActionBar);
				}
			} else {
				AppUtils.hidRight(mActionBar);
			}
			AppUtils.setTitle(mActionBar, "子任务");
			NetUtil.getInstance().getNetData(mTaskListHandler, this,
					NetUtil.getInstance().setSqlNetNvs(
							TaskSqlUtil.getInstance().getTaskList(type,
									mTaskItem.getmId())), 1001,
					waitDialog);
		} else {
			isparentlay = false;
			AppUtils.setRightBtn(mActionBar, mCreatListener, R.drawable.headcreat);
			AppUtils.setTitle(mActionBar, mTitle1);
			NetUtil.getInstance().getNetData(mTaskListHandler, this,
					NetUtil.getInstance().setSqlNetNvs(
							TaskSqlUtil.getInstance().getTaskList(type, "")),
					1001, waitDialog);
		}
	}

	private void initView() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.task_pull_refresh_view);
		mPullToRefreshView.getmFooterView().setBackgroundColor(
				Color.rgb(255, 255, 255));
		mPullToRefreshView.getmHeaderView().setBackgroundColor(
				Color.rgb(255, 255, 255));
		mListView = (ListView) findViewById(R.id.task_List);
		// The handler is passed in so the adapter can post EVENT_GET_NEXT with a TaskItem to drill
		// into it.
		mTaskItemAdapter = new TaskItemAdapter(this, mTaskItems, mTaskListHandler);
		mListView.setAdapter(mTaskItemAdapter);
	}

	private void registerCallback() {
		mListView.setOnItemClickListener(mTaskItemClick);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	private AdapterView.OnItemClickListener mTaskItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The invisible placeholder row of an empty list (id "") is no task to open.
			if (mTaskItems.get(position).getmId().length() != 0)
				startDetialActivity(mTaskItems.get(position));
		}
	};

	/**
	 * Unregisters the general receiver before leaving; onResume registers it again on return. The
	 * task goes out as a SampleTaskItem built from the TaskItem.
	 */
	private void startDetialActivity(TaskItem mTaskItem) {
		if (isRegister == true) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// 初始化并跳转
		Intent mIntent = new Intent();
		Bundle bundle = new Bundle();
		SampleTaskItem mSampleTaskItem = new SampleTaskItem(mTaskItem);
		bundle.putSerializable("taskitem", mSampleTaskItem);
		mIntent.putExtras(bundle);
		mIntent.putExtra("parentlay", isparentlay);
		mIntent.setClass(this, TaskItemDetialActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Pops one level and reloads the new top, or the root once the path is empty; on an empty path
	 * it closes the screen.
	 */
	private View.OnClickListener mBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (mDirTaskItems.size() > 0) {
				mDirTaskItems.remove(mDirTaskItems.get(mDirTaskItems.size() - 1));
				if (mDirTaskItems.size() > 0) {
					initBackData(mDirTaskItems.get(mDirTaskItems.size() - 1));
				} else {
					initBackData(null);
				}
			} else {
				finish();
			}
		}
	};

	private View.OnClickListener mCreatListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			creatTask();
		}
	};

	/**
	 * Inside a task the new task is attached to the path's top: its id, parent id and progress are
	 * passed with isroot false. At the root only isroot true is sent.
	 */
	private void creatTask() {
		if (isRegister == true) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// 初始化并跳转
		Intent mIntent = new Intent();
		if (mDirTaskItems.size() > 0) {
			mIntent.putExtra("isroot", false);
			mIntent.putExtra("taskid",
					mDirTaskItems.get(mDirTaskItems.size() - 1).getmId());
			mIntent.putExtra("ptaskid", mDirTaskItems.get(mDirTaskItems.size() - 1).getmParentId());
			mIntent.putExtra("progress", mDirTaskItems.get(mDirTaskItems.size() - 1).getmProgress());
		} else {
			mIntent.putExtra("isroot", true);
		}
		mIntent.setClass(this, TaskNewActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Holds the activity weakly, so messages arriving after it has been collected are dropped.
	 */
	static class TaskListHandler extends Handler {

		WeakReference<TaskListActivity> mActivity;

		TaskListHandler(TaskListActivity activity) {
			mActivity = new WeakReference<TaskListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskListActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				// 2001 and 2003 only hide the loading dialog; 1001 also rebuilds the rows from the
				// reply.
				case 2004:
					theActivity.isReconnectOpered = true;
					break;
				case 1001:
					theActivity.waitDialog.hide();
					theActivity.initItemData((JSONObject) msg.obj);
					theActivity.mTaskItemAdapter.notifyDataSetChanged();
					break;
				case 2001:
					theActivity.waitDialog.hide();
					break;
				case 2003:
					theActivity.waitDialog.hide();
					break;
				// Sent with the tapped TaskItem as obj; opens its children one level down.
				case EVENT_GET_NEXT:
					TaskItem mTaskItem = (TaskItem) msg.obj;
					theActivity.initData(mTaskItem);
					break;
				// Sent at startup and with the update receiver's handler; reloads the current
				// level.
				case EVENT_UPDATA_LIST:
					theActivity.updataList();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Rebuilds mTaskItems from the reply's "Data" array. An empty array yields a single
	 * placeholder row with id "", which the item click skips. If a JSONException occurs, rows
	 * parsed before the failing field stay in the list.
	 */
	private void initItemData(JSONObject jObject) {
		mTaskItems.clear();
		try {
			JSONArray data = jObject.getJSONArray("Data");
			if (data.length() == 0) {
				TaskItem mTaskItem = new TaskItem("", "", 0, 0, 0, 0, 0, "");
				mTaskItems.add(mTaskItem);
			} else {
				for (int i = 0; i < data.length(); i++) {
					JSONObject mobj = (JSONObject) data.get(i);
					TaskItem mTaskItem = new TaskItem(mobj.getString("TaskID"),
							mobj.getString("Subject"), mobj.getInt("Status"),
							mobj.getInt("Progress"),
							mobj.getInt("AttachmentCount"),
							mobj.getInt("ProcessCount"),
							mobj.getInt("MessageCount"),
							mobj.getString("ParentID"));
					mTaskItem.setmCreator(mobj.getString("Creator"));
					mTaskItem.setmHolder(mobj.getString("Holder"));
					mTaskItem.setmActualFinishTime(mobj.getString("ActualFinishTime"));
					mTaskItem.setmActualStartTime(mobj.getString("ActualStartTime"));
					mTaskItem.setmActualWorkingDays(mobj.getString("ActualWorkingDays"));
					// Costs are shown with two decimals, so "12.5" becomes "12.50".
					mTaskItem.setmActualCost(String.format("%.2f",Float.valueOf(mobj.getString("ActualCost"))));
					mTaskItem.setmPlanFinishTime(mobj.getString("PlanFinishTime"));
					mTaskItem.setmPlanStartTime(mobj.getString("PlanStartTime"));
					mTaskItem.setmPlanWorkingDays(mobj.getString("PlanWorkingDays"));
					mTaskItem.setmPlanCost(String.format("%.2f",Float.valueOf(mobj.getString("PlanCost"))));
					mTaskItem.setmDescription(mobj.getString("Description"));
					mTaskItem.setmCreatorRUserName(mobj.getString("CreatorRealName"));
					mTaskItem.setmCreatorUserName(mobj.getString("CreatorUserName"));
					mTaskItem.setmHolderRUserName(mobj.getString("HolderRealName"));
					mTaskItem.setmHolderUserName(mobj.getString("HolderUserName"));
					mTaskItem.setPublic(mobj.getBoolean("IsPublic"));
					mTaskItem.setmSubTask(mobj.getInt("SubTaskCount"));
					mTaskItems.add(mTaskItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back key works like the action-bar back button: it pops one level, and it closes the screen
	 * only at the root. It is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			handled = true;
			if (mDirTaskItems.size() > 0) {
				mDirTaskItems.remove(mDirTaskItems.size() - 1);
				if (mDirTaskItems.size() > 0) {
					initBackData(mDirTaskItems.get(mDirTaskItems.size() - 1));
				} else {
					initBackData(null);
				}
			} else {
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel in pixels for a right swipe; minVelocity 0 lets any nonzero speed
	 * count.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	/**
	 * Every touch reaches the gesture detector before normal dispatch, so swipes over the list are
	 * seen too.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) { // 左滑
		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) { // 右滑

			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY())
					&& (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				result = true;
				finish();
			}
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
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
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The refresh indicator is closed at once; the reload then arrives later as a 1001
		// message.
		mPullToRefreshView.onFooterRefreshComplete();
		updataList();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.onHeaderRefreshComplete();
		updataList();
	}
}
