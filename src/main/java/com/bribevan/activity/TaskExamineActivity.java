/*
 * Shows tasks grouped by module, with one button per module in a bar above the list. On the first
 * resume it requests the module names (GET_CLASS_DATA). The handler builds the buttons and loads
 * the selected module through getData under code 1001, and the parsed tasks go into the shared
 * data list shown by a new adapter. When a module returns no tasks, its button is removed and the
 * next first button is loaded, which repeats until a module has tasks or none are left. Later
 * resumes reload the selected module, tapping a task opens its detail, and a rightward fling
 * closes the screen.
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
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.TaskExamineListAdapter;
import com.bribevan.entity.Function;
import com.bribevan.entity.TaskInfo;
import com.bribevan.layoutmanager.MainFuncsPage;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskExamineActivity extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener {

	private static final String TAG = "TaskExamineActivity";

	/**
	 * Path passed to createURLString for the module-name request.
	 */
	public final static String TASK_CLASS_PATH = "Data/Task/Modules.html";
	/**
	 * Path for the task query of one module.
	 */
	public final static String TASK_PATH = "Data/Task/Query.html";

	public final static String DATA = "Data";
	public final static String MODULE = "Module";
	public final static String TASK_INFO = "Task_Info";

	/**
	 * Currently selected module button, shown at text size 20 while the others stay at 15; its tag
	 * is the module name used by getData.
	 */
	private Button prev;
	
	private ListView taskList;
	private ListAdapter adapter;
	/**
	 * One list reused for every module: parse clears and refills it, and showData wraps it in a
	 * new adapter.
	 */
	private List<TaskInfo> data = new ArrayList<TaskInfo>();

	public final static int EVENT_NO_DATA = 103;
	public final static int GET_CLASS_DATA = 101;
	/**
	 * Its case refreshes the task-count badge on MainFuncsPage.tHint.
	 */
	public final static int GET_CLASS_GET_COUNT = 102;

	private GestureDetector mGestureDetector;


	private TaskExamineHandler mHandler = new TaskExamineHandler(this);
	private boolean isRegister = false;
	private Dialog waitDialog;
	private Function fInfo;
	
	private LinearLayout mClassManager;
	/**
	 * Module of the latest getData request; the handler uses it to find the button to remove when
	 * that module comes back empty.
	 */
	private String nodule;
	/**
	 * Makes onResume fetch the module list only once; later resumes refetch tasks instead.
	 */
	private boolean isfirst = true;
	private ActionBar mActionBar;

	private Intent mIntent;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.task_examine_activity);
		RelativeLayout mLinearLayout  = (RelativeLayout) findViewById(R.id.task_examine_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mIntent = getIntent();
		fInfo = mIntent.getParcelableExtra("func_info");
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this,mActionBar);
		AppUtils.setTitle(mActionBar,fInfo.getName());

		waitDialog = AppUtils.createLoadingDialog(this,new String());

		taskList = (ListView) findViewById(R.id.warnList);
		mClassManager = (LinearLayout) findViewById(R.id.classesBar);
		
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped position in the adapter.
				TaskInfo info = (TaskInfo) adapter.getItem(arg2);
				Intent intent = new Intent(TaskExamineActivity.this, TaskDetailActivity.class);
				intent.putExtra(TASK_INFO, info);
				// The receiver is dropped before the detail screen starts; onStart registers it
				// again on return.
				if (isRegister) {
					isRegister = false;
					unregisterReceiver(mMsgReceiver);
				}
				startActivity(intent);
			}
		});
		
	}


	private void getClassesData() {
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("kind", "0"));
			// The module list is requested with kind=0, URL-encoded as UTF-8.
			String urlString = InternetOperations.getInstance().createURLString(TASK_CLASS_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetTask mNetTask = new NetTask(urlString, mHandler,
					this, GET_CLASS_DATA);
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}
	
	/**
	 * Collects the Module field of each Data element. If the JSON fails partway, the names read so
	 * far are returned, which may be an empty array that initClassesManager treats as no data.
	 */
	private String[] parseClass(String jString){
		List<String> l = new ArrayList<String>();
		try {
			JSONObject jo = new JSONObject(jString);
			JSONArray ja = jo.getJSONArray(DATA);
			for (int i=0; i < ja.length(); i++){
				l.add(ja.getJSONObject(i).getString(MODULE));
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return l.toArray(new String[0]);
	}

	private void initClassesManager(String[] classNames) {

		mClassManager.setVisibility(View.VISIBLE);
		// Clearing first means a repeated call replaces the buttons instead of adding duplicates.
		mClassManager.removeAllViews();

		if (classNames.length > 0) {
			mClassManager.setVisibility(View.VISIBLE);
			for (String name : classNames) {
				Button tmp = new Button(this);
				tmp.setText(name);
				tmp.setTag(name);
				tmp.setBackgroundColor(Color.TRANSPARENT);
				tmp.setTextSize(15);
				// A tap shrinks the previous selection, enlarges this one and loads its module.
				tmp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button selected = (Button) v;
						waitDialog.show();
						prev.setTextSize(15);
						selected.setTextSize(20);
						prev = selected;
						getData(prev.getTag().toString());
					}
				});
				mClassManager.addView(tmp);
			}
			// The first button is chosen only when nothing was selected before; otherwise the
			// earlier selection's tag is reloaded.
			if (prev == null) {
				prev = (Button) mClassManager.getChildAt(0);
				prev.setTextSize(20);
			}
			prev.setTextSize(20);
			getData(prev.getTag().toString());
		}else{
			if(mHandler != null){
				// EVENT_NO_DATA clears the list and shows it empty.
				mHandler.sendEmptyMessage(EVENT_NO_DATA);
			}
			AppUtils.showMessage(this, "没有相关信息");
		}

	}
	
	private void getData(String module) {
		if (InternetOperations.checkNetWorkState(this)) {
			// nodule is updated only when the request is actually queued.
			nodule = module;
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair(MODULE, module));
			String urlString = InternetOperations.getInstance().createURLString(TASK_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
			// 1001 is the code the handler matches to parse one module's tasks.
			NetTask mNetTask = new NetTask(urlString, mHandler,
					this, 1001);
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}


	private void showData() {
		adapter = new TaskExamineListAdapter(this, data);
		taskList.setAdapter(adapter);
	}

	/**
	 * The loop runs to RecordCount, not to the array length. If RecordCount is 3 but Data holds 2
	 * entries, the third read throws, and the catch keeps the 2 tasks already added.
	 */
	private void parse(String jString) {
		data.clear();
		JSONObject jo;
		try {
			jo = new JSONObject(jString);
			int count = jo.getInt("RecordCount");
			JSONArray ja = jo.getJSONArray(DATA);
			for (int i = 0; i < count; i++) {
				JSONObject jo1 = ja.getJSONObject(i);
				String taskID = jo1.getString("TaskID");
				int priority = jo1.getInt("Priority");
				String userName = jo1.getString("UserName");
				String subject = jo1.getString("Subject");
				String receiveTime = jo1.getString("ReceiveTime");
				String limitTime = jo1.getString("LimitTime");
				String finishTime = jo1.getString("FinishTime");
				String content = jo1.getString("Content");
				String module = jo1.getString("Module");
				data.add(new TaskInfo(taskID, priority, userName, subject,
						receiveTime, limitTime, finishTime, content,module));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Weakly bound like the answer screen's handler; it runs every result on the main thread and
	 * ignores messages after the activity is gone.
	 */
	static class TaskExamineHandler extends Handler {

		WeakReference<TaskExamineActivity> mActivity;

		TaskExamineHandler(TaskExamineActivity activity) {
			mActivity = new WeakReference<TaskExamineActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskExamineActivity theActivity = mActivity.get();
			if(theActivity!=null){
				// Hidden before every case; getData shows it again when the handler moves on to
				// another module.
				theActivity.waitDialog.hide();
				switch (msg.what) {
					case GET_CLASS_DATA:
						// msg.obj arrives as a JSONObject and is turned back into text for
						// parseClass.
						String[] classes = theActivity.parseClass(((JSONObject) msg.obj).toString());
						theActivity.initClassesManager(classes);
						break;
					case GET_CLASS_GET_COUNT:
						if ((String) msg.obj != null
								&& ((String) msg.obj).length() > 0) {
							theActivity.parse(((JSONObject) msg.obj).toString());
							// The badge is hidden for zero tasks and otherwise shows the count.
							if (MainFuncsPage.tHint != null) {
								if (theActivity.data.size() == 0) {
									MainFuncsPage.tHint.hide();
								} else {
									MainFuncsPage.tHint.show();
									MainFuncsPage.tHint.setText(String
											.valueOf(theActivity.data.size()));
								}
							}
						}
						break;
					case EVENT_NO_DATA:
						theActivity.data.clear();
						theActivity.showData();
						break;
					 case 1001:
						 ArrayList<String> obj = new ArrayList<String>();
						 obj.add(theActivity.nodule);
						 obj.add(((JSONObject) msg.obj).toString());
							theActivity.parse(obj.get(1));
							if (theActivity.data.size() > 0) {
								// The empty list is shown first, so an empty module never leaves
								// the previous module's tasks on screen. With modules A, B and C
								// and A empty, A's button is removed, B becomes selected at size
								// 20 and B is requested; if every module is empty, a message is
								// shown and the list stays empty.
								theActivity.showData();
							} else {
								// drop the empty module's tab and move on to the next one
								theActivity.showData();
								theActivity.mClassManager.removeView(theActivity.mClassManager.findViewWithTag(obj.get(0)));
								if(theActivity.mClassManager.getChildCount()>0){
									theActivity.prev=(Button)theActivity.mClassManager.getChildAt(0);
									theActivity.prev.setTextSize(20);
									theActivity.getData(theActivity.prev.getTag().toString());
								}else{
									AppUtils.showMessage(theActivity, "没有信息");
								}
							}
						 break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// The dialog and receiver are released even though super.onDestroy has already run.
		waitDialog.dismiss();
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		// The filter is rebuilt on every start but only registered when the receiver is not
		// already registered.
		if (!isRegister) {
			isRegister = true;
			registerReceiver(mMsgReceiver, filter);
		}
		// Login is checked on every start, including returns from the detail screen.
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	};

	protected void onResume() {
		// The first resume builds the module bar; later ones reload the selected module, so the
		// list refreshes after a detail screen closes.
		if (isfirst) {
			isfirst = false;
			getClassesData();
		} else if (prev != null) {
			getData(prev.getTag().toString());
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the detector first, so flings over the list or buttons are seen
		// while taps still dispatch normally.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Unlike the answer screen, the root layout's own touches report the detector's result as
		// consumed or not.
		return mGestureDetector.onTouchEvent(event);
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
	 * Same rule as the answer screen: a rightward fling longer than AppUtils.mRightOutX and more
	 * horizontal than vertical closes the screen, and a leftward fling does nothing.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity         = 0;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		if ((e1.getX() - e2.getX() > verticalMinDistance) && Math.abs(velocityX) > minVelocity) {
			result = false;
		} else if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity)) {
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()) && (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				result = true;
				finish();
			}
		}
		return result;
	}
}
