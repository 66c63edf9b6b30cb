/*
 * A task-management screen: a header whose two title areas both toggle one dropdown popup that
 * holds a category row and a list of status rows with count badges. The chosen category
 * (popLTitlecount 0..2) and status (popRTitlecount 0..3) combine into a code 200 + 4*category +
 * status, the same numbers as the EVENT_ constants. When the update broadcast delivers
 * EVENT_UPADTA_COUNT, the handler runs initCount, which asks NetUtil for one count per status on a
 * worker thread. Responses come back as handler messages that fill the badges. A right swipe
 * closes the screen, and onDestroy pauses attachment downloads and empties their folder.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own gesture and touch listener, so swipe detection needs no extra objects.
 */
public class TaskListManagementActivity extends Activity implements OnGestureListener, OnTouchListener{

	/**
	 * 任务管理界面
	 */
	private LinearLayout mHeadLayer;
	private RelativeLayout mMyTaskLayer;
	private RelativeLayout mSearchLayer;
	private TextView mMtaskText;
	private TextView mSearchText;
	private TextView mMtaskTextImg;
	private TextView mSearchTextImg;
	
	/**
	 * Inflated again on every category switch, so views found in it are only valid until the next
	 * initPopupWindow call.
	 */
	private View mPopupWindowView;
	private PopupWindow popupWindow;
	//the popupwindow menu view and her view only in TaskListManagementActivity
	private ActionBar mActionBar;
	
	
	/**
	 * Count badges inside the popup; initPopupWindowView reassigns them, so handler updates always
	 * reach the popup that is current.
	 */
	private TextView mWaitCount;
	private TextView mIngCount;
	private TextView mLayCount;
	//count view ,count in this
	
	private boolean isRegister = false;
	/**
	 * Registered in onResume and unregistered only in onDestroy; isRegister keeps a second
	 * onResume from registering it twice.
	 */
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private UpDataMsgReceiver mUpDataMsgReceiver = null;
	/**
	 * Created while the activity is constructed on the main thread, so its handleMessage runs on
	 * the UI thread even when NetUtil is called from a worker thread.
	 */
	private TaskListManagementHandler mTaskListManagementHandler = new TaskListManagementHandler(this);
	private Dialog waitDialog;
	/**
	 * Selected category in the popup: 0, 1 or 2, matching the three switch cases in
	 * initPopupWindowView.
	 */
	private int popLTitlecount = 0;
	/**
	 * Selected status row, 0 to 3, set by the four status listeners.
	 */
	private int popRTitlecount = 0;
	/**
	 * Combined code, e.g. category 1 with status 1 gives 200 + 4 + 1 = 205.
	 */
	private int selectTitlecount =0;
	// instance the receiver and her handler
	
	
    public static final int EVENT_JION_WAIT = 200;
	/**
	 * Each category owns a block of four codes: category 0 uses 200..203, category 1 uses
	 * 204..207, and category 2 uses 208..211, of which only 208 and 209 are named.
	 */
	public static final int EVENT_JION_ING = 201;
	public static final int EVENT_JION_FINISH = 202;
	public static final int EVENT_JION_LAY = 203;
	
	public static final int EVENT_CREAT_WAIT = 204;
	public static final int EVENT_CREAT_ING = 205;
	public static final int EVENT_CREAT_FINISH = 206;
	public static final int EVENT_CREAT_LAY = 207;
	
	public static final int EVENT_OTHER_FOCUS = 208;
	public static final int EVENT_OTHER_VISIABLE = 209;
	
	/**
	 * Outside every category block; the handler treats it as a request to reload counts, not as a
	 * count result.
	 */
	public static final int EVENT_UPADTA_COUNT = 210;
	// the event this activity will be process
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		        setContentView(R.layout.activity_task_list_management);
		        // Gives the root a touch listener that returns false, so touches still reach
		        // dispatchTouchEvent and the gesture detector.
		        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_task_mangement);
		        mLinearLayout.setOnTouchListener(this);
		        mGestureDetector = new GestureDetector(this);
		        // a support finsh model
			
		        mActionBar = getActionBar();
		        AppUtils.setDefaultActionBar(TaskListManagementActivity.this, mActionBar);
		        AppUtils.setTitle(mActionBar, "任务管理");
		        AppUtils.setBackListenr(mActionBar, mBackListener);
			
			
		        // The receiver is handed the handler so that an update broadcast can reach
		        // initCount through a message.
		        mUpDataMsgReceiver = new UpDataMsgReceiver(mTaskListManagementHandler);//去更新数据广播接收者
			    IntentFilter filter = new IntentFilter();
			    filter.addAction("task_upadat_main");
				registerReceiver(mUpDataMsgReceiver, filter);
				waitDialog = AppUtils.createLoadingDialog(this);
			    // On this first call popupWindow is still null, so mHeadLayer, which initView sets
			    // later, is not touched yet.
			    initPopupWindow();// 初始化popupwindow
			    initView();// 初始化view
			    registerCallback();// 注册回调
		
	}

	

	/**
	 * Pairs with the analytics and push hooks in onResume.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	    JPushInterface.onPause(TaskListManagementActivity.this);
	}
	
	
	
	private void initView() {
		mHeadLayer = (LinearLayout) findViewById(R.id.headlayer);
		mMyTaskLayer = (RelativeLayout) findViewById(R.id.title_mytask_layer);
	    mSearchLayer = (RelativeLayout) findViewById(R.id.title_search_layer);
		mMtaskText = (TextView) findViewById(R.id.title_mytask);
		mSearchText = (TextView) findViewById(R.id.title_search);
		
		mMtaskTextImg = (TextView) findViewById(R.id.title_mytask_arraw);
		mSearchTextImg = (TextView) findViewById(R.id.title_search_arraw);

	}

	
	
	/**
	 * Both header areas run the same toggle, so either one opens or closes the same popup.
	 */
	private void registerCallback() {
		mMyTaskLayer.setOnClickListener(mLPopListener);
		mSearchLayer.setOnClickListener(mRPopListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
		if(isRegister) {
			isRegister = false;
		unregisterReceiver(mMsgReceiver);
		}
		// Runs before the update receiver is unregistered; it pauses every attachment downloader
		// and wipes the attachment folder.
		deleteTFujianFile();
		// Unconditional because this receiver is registered once in onCreate, unlike mMsgReceiver.
		unregisterReceiver(mUpDataMsgReceiver);
		waitDialog.dismiss();
	}

	public void onResume() {
		if(!isRegister) {
			isRegister = true;
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		 MobclickAgent.onResume(this);
		 JPushInterface.onResume(TaskListManagementActivity.this);
	}
	
	/**
	 * Does nothing but show a message when there is no network; otherwise it shows the loading
	 * dialog and queries counts for the current category.
	 */
	private void initCount() {
		if(InternetOperations.checkNetWorkState(TaskListManagementActivity.this)){
		waitDialog.show();
		// The network calls run off the UI thread; each one is passed the handler and its own code
		// i, and handleMessage has cases that read msg.obj for those codes.
		new Thread() {
			
			public void run() {
				// For popLTitlecount 0, i runs over 200..203 and 202 is skipped, so three queries
				// are made.
				for(int i = (200+popLTitlecount*4); i<(200+popLTitlecount*4)+4;i++)
				{
					// Finished tasks get no count query, and codes from 210 up are not count events. For
					// popLTitlecount 2 the loop reaches 210 and 211, which are skipped.
					if(i == 202||i==206||i>=210){
						//已完成的任务与超出范围的事件不查询数量
					}
					else{
					NetUtil.getInstance().getNetDataAll(mTaskListManagementHandler, NetUtil
							.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getNumber(i)), i);
					}
				}

			}
		}.start();
		}
		else {
			AppUtils.showMessage(TaskListManagementActivity.this, "请检查网络连接");
			
		}	
	}
	
	/**
	 * Reads Data[0].COLUMN1; only JSONException is caught, and it leaves the count at 0.
	 */
	private int updatacount( JSONObject jObject ) {
		int count = 0;
		try {
			JSONArray jary  = jObject.getJSONArray("Data");
			JSONObject ja = (JSONObject) jary.get(0);	
			count = ja.getInt("COLUMN1");	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	
	/**
	 * A count of 150 shows "99+", 42 shows "42", and 0 or a parse error hides the badge while
	 * keeping its space.
	 */
	private void setcount(TextView mTextView , JSONObject jObject) {
		int count = updatacount(jObject);
		if(count>0){
			mTextView.setVisibility(View.VISIBLE);
			if(count>99)
			{
				mTextView.setText("99+");
			}
			else{
				mTextView.setText(String.valueOf(count));
			}
		}
		else{
			mTextView.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Shows the popup under the header, or closes it if it is already open.
	 */
	private void showPopupWindow() {

		if (!popupWindow.isShowing()) {
			popupWindow.showAsDropDown(mHeadLayer, 0, 0);
		} else {
			popupWindow.dismiss();
		}
	}
     
	private OnClickListener mRPopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

				showPopupWindow();
			}
		
	};


	private OnClickListener mLPopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
				showPopupWindow();
		}
		
	};
	
	/**
	 * Stores the status index and combined code, then closes the popup; for category 2 this gives
	 * code 208.
	 */
	private OnClickListener mWaitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popRTitlecount = 0;
	        selectTitlecount = (200+popLTitlecount*4)+popRTitlecount;
			popupWindow.dismiss();
		}
		
	};
	
	private OnClickListener mIngListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popRTitlecount = 1;
		    selectTitlecount = (200+popLTitlecount*4)+popRTitlecount;
			popupWindow.dismiss();
		}
		
	};


	private OnClickListener mFinishListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popRTitlecount = 2;
		   selectTitlecount = (200+popLTitlecount*4)+popRTitlecount;
			popupWindow.dismiss();	
		}
		
	};
	
	

	private OnClickListener mLayListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			popRTitlecount = 3;
		selectTitlecount = (200+popLTitlecount*4)+popRTitlecount;
			popupWindow.dismiss();	
		}
		
	};
	
	private OnClickListener mBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	

	/**
	 * Builds a fresh PopupWindow around a newly inflated view, because the category decides the
	 * labels, which rows are visible and which listeners are set.
	 */
	private void initPopupWindow() {
		// Records whether the old popup was open so that switching category inside it keeps it on
		// screen.
		boolean wasShowing = popupWindow != null && popupWindow.isShowing();
		if (wasShowing) popupWindow.dismiss();
		initPopupWindowView();
		popupWindow = new PopupWindow(mPopupWindowView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.navBarBkColor));
		popupWindow.update();
		popupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				popupWindow.dismiss();
			}
		});
		// Reopens the rebuilt popup in the same place, so the user sees the category change in
		// place.
		if (wasShowing) popupWindow.showAsDropDown(mHeadLayer, 0, 0);
	}

	/**
	 * Category rows always get listeners; the status rows get theirs inside the switch, so
	 * category 2 leaves finish and lay hidden and without click handlers.
	 */
	private void initPopupWindowView() {
		mPopupWindowView = LayoutInflater.from(this).inflate(
				R.layout.taskmanagewindowmenu, null);
		RelativeLayout mMyCreatLayer = (RelativeLayout) mPopupWindowView.findViewById(R.id.title_mycreat_layer);
		mMyCreatLayer.setOnClickListener(mMyCreatListener);
		RelativeLayout  mMyCreatLayerLineR = (RelativeLayout) mPopupWindowView.findViewById(R.id.mycreat_line_r);
		TextView mMyCreatText = (TextView) mPopupWindowView.findViewById(R.id.title_mycreat);
		
		RelativeLayout mMyJoinLayer = (RelativeLayout) mPopupWindowView.findViewById(R.id.title_myjoin_layer);
		mMyJoinLayer.setOnClickListener(mMyJoinListener);
		RelativeLayout  mMyJoinLayerLineR = (RelativeLayout) mPopupWindowView.findViewById(R.id.mymyjoin_line_r);
		TextView mMyJoinText = (TextView) mPopupWindowView.findViewById(R.id.title_mymyjoin);
		
		RelativeLayout mOthrerLayer = (RelativeLayout) mPopupWindowView.findViewById(R.id.title_other_layer);
		mOthrerLayer.setOnClickListener(mOtherListener);
		RelativeLayout  mOthrertLayerLineR = (RelativeLayout) mPopupWindowView.findViewById(R.id.other_line_r);
		TextView	mOtherText = (TextView) mPopupWindowView.findViewById(R.id.title_other);
		

		RelativeLayout mWaitLayer = (RelativeLayout) mPopupWindowView
				.findViewById(R.id.title_wait_layer);
		TextView	mWaitText = (TextView) mPopupWindowView.findViewById(R.id.title_wait);
		RelativeLayout mIngLayer = (RelativeLayout) mPopupWindowView
				.findViewById(R.id.title_ing_layer);
		TextView	mIngText = (TextView) mPopupWindowView.findViewById(R.id.title_ing);
		
		RelativeLayout mFinishLayer = (RelativeLayout) mPopupWindowView
				.findViewById(R.id.title_finish_layer);
		RelativeLayout mLayLayer = (RelativeLayout) mPopupWindowView
				.findViewById(R.id.title_lay_layer);
		
		mWaitCount =(TextView) mPopupWindowView.findViewById(R.id.count_wait_text);
	    mIngCount =(TextView) mPopupWindowView.findViewById(R.id.count_ing_text);
	    mLayCount = (TextView) mPopupWindowView.findViewById(R.id.count_lay_text);
		
		// The chosen category gets a light grey background and its right divider is hidden.
		switch (popLTitlecount) {
		case 0: {
			mMyCreatLayer.setBackgroundColor(Color.rgb(242, 242, 242));
			mMyCreatLayerLineR.setVisibility(View.INVISIBLE);
			mWaitText.setText("待处理的任务");
			mIngText.setText("处理中的任务");
			mFinishLayer.setVisibility(View.VISIBLE);
			mLayLayer.setVisibility(View.VISIBLE);
			mWaitLayer.setOnClickListener(mWaitListener);
			mIngLayer.setOnClickListener(mIngListener);		
			mFinishLayer.setOnClickListener(mFinishListener);
			mLayLayer.setOnClickListener(mLayListener);
			break;
		}
		case 1: {
			mMyJoinLayer.setBackgroundColor(Color.rgb(242, 242, 242));
			mMyJoinLayerLineR.setVisibility(View.INVISIBLE);
			mWaitText.setText("待处理的任务");
			mIngText.setText("处理中的任务");
			mFinishLayer.setVisibility(View.VISIBLE);
			mLayLayer.setVisibility(View.VISIBLE);
			mWaitLayer.setOnClickListener(mWaitListener);
			mIngLayer.setOnClickListener(mIngListener);		
			mFinishLayer.setOnClickListener(mFinishListener);
			mLayLayer.setOnClickListener(mLayListener);
			// this is my JoinView 
			
			break;
		}
		// This category reuses the first two status rows with other labels; their counts arrive as
		// codes 208 and 209.
		case 2: {
			mOthrerLayer.setBackgroundColor(Color.rgb(242, 242, 242));
			mOthrertLayerLineR.setVisibility(View.INVISIBLE);
			mWaitText.setText("我关注的任务");
			mIngText.setText("我可见的任务");
			mFinishLayer.setVisibility(View.INVISIBLE);
			mLayLayer.setVisibility(View.INVISIBLE);
			mWaitLayer.setOnClickListener(mWaitListener);
			mIngLayer.setOnClickListener(mIngListener);		
			// other view 
			break;
		}
		}
	}
	
	/**
	 * Each category listener only changes popLTitlecount and rebuilds the popup; counts are not
	 * requested here.
	 */
	private OnClickListener mMyCreatListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			popLTitlecount = 0;
			initPopupWindow();
		}
	};
	
	private OnClickListener mMyJoinListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			popLTitlecount = 1;
			initPopupWindow();
		}
	};
	
	private OnClickListener mOtherListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			popLTitlecount = 2;
			initPopupWindow();
		}
	};
	
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	//这里需要返回false不消耗掉TOUCH事件，直至直接到dispatchTouchEvent（）有触摸情况发生
	//若为false直接下发到发生的事件类型
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event goes to the detector first and then is dispatched as usual, so a swipe is
		// seen even over child views that consume touches.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}


	private GestureDetector mGestureDetector;
	/**
	 * Minimum horizontal travel for a swipe, taken from AppUtils.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	/**
	 * Only a right swipe acts: dx must pass verticalMinDistance and also beat |dy|. For dx = 300
	 * and dy = -50, both 300 > -50 and 300 > 50 hold, so the screen finishes.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean isHandled = false;
		// A left swipe matches this branch, does nothing and returns false.
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {

		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			//右滑关闭界面
			if ((e2.getX() - e1.getX() > (e2.getY() - e1.getY()))
					&& (e2.getX() - e1.getX() > (e1.getY() - e2.getY()))) {

				this.finish();
				isHandled = true;
			}

		}
		return isHandled;

	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	/**
	 * Keeps only a weak reference, so a message that arrives after the activity is gone cannot
	 * keep it in memory.
	 */
	static class TaskListManagementHandler extends Handler {
		WeakReference<TaskListManagementActivity> mActivity;

		TaskListManagementHandler(TaskListManagementActivity activity) {
			mActivity = new WeakReference<TaskListManagementActivity>(activity);
		}

		public void handleMessage(Message msg) {
			TaskListManagementActivity theActivity = mActivity.get();
			// A collected activity means the message is dropped.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 5003: {
				AppUtils.showMessage(theActivity, "请求超时");
				break;
			}
			case TaskListManagementActivity.EVENT_JION_WAIT: {
				theActivity.setcount(theActivity.mWaitCount, (JSONObject)msg.obj);
					
					break;
			}
			
			case TaskListManagementActivity.EVENT_JION_ING: {
				theActivity.setcount(theActivity.mIngCount, (JSONObject)msg.obj);
				break;
			}
			
			case TaskListManagementActivity.EVENT_JION_LAY: {
				theActivity.setcount(theActivity.mLayCount, (JSONObject)msg.obj);
					
					break;
			}
			
			// The codes for category 1 fill the same three badges as those for category 0.
			case TaskListManagementActivity.EVENT_CREAT_WAIT: {
				theActivity.setcount(theActivity.mWaitCount, (JSONObject)msg.obj);
                
				break;
			 }
			case TaskListManagementActivity.EVENT_CREAT_ING: {
				theActivity.setcount(theActivity.mIngCount, (JSONObject)msg.obj);
				
				break;
			}
			case TaskListManagementActivity.EVENT_CREAT_LAY:{
				theActivity.setcount(theActivity.mLayCount, (JSONObject)msg.obj);
				
				break;
			}
			// Only the category 2 results and codes 2001 and 2003 hide the loading dialog.
			case TaskListManagementActivity.EVENT_OTHER_FOCUS:{
				 theActivity.waitDialog.hide();
				theActivity.setcount(theActivity.mWaitCount, (JSONObject)msg.obj);
			     break;
			}
			case TaskListManagementActivity.EVENT_OTHER_VISIABLE:{
				 theActivity.waitDialog.hide();
				 theActivity.setcount(theActivity.mIngCount, (JSONObject)msg.obj);
				 break;
			}
			// Sent by way of the update receiver; the counts are fetched again for the current
			// popLTitlecount.
			case TaskListManagementActivity.EVENT_UPADTA_COUNT:{
				theActivity.initCount();
				break;
			}	
			case 2001:{
				 theActivity.waitDialog.hide();
				break;
			}
			case 2003:{
				 theActivity.waitDialog.hide();
				 break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	/**
	 * Each registered downloader is paused before the list is cleared, and only then are their
	 * files deleted.
	 */
	public void deleteTFujianFile( ){
		for(int i =0;i<TaskSqlUtil.
				getInstance().
				getmTaskFuJianDownloaders().size();i++){
		         TaskSqlUtil.
		         getInstance().
		           getmTaskFuJianDownloaders().get(i).setPause();
		}
		TaskSqlUtil.getInstance().getmTaskFuJianDownloaders().clear();
		File mfile = new File(getTaskFujianPath());	
		if (mfile.exists()) {
			Cache.recursionDeleteFile(mfile);
			// The folder is emptied recursively first, then removed, then recreated empty by
			// mkdirs.
			mfile.delete();
		}
		mfile.mkdirs();
	}
		
		

	 /**
	  * Returns null when external storage is not mounted.
	  */
	 public String getSDPath() {
		 File sdDir = null;
		 boolean sdCardExist = Environment.getExternalStorageState().equals(
		 Environment.MEDIA_MOUNTED);
		 if (sdCardExist) {
		 sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		
		 }
		 if(sdDir!=null){
		 return sdDir.toString();
		}
		 else{
			 return null;
			 }
		 }
		
	 /**
	  * Uses external storage when it is mounted and the app's internal files directory otherwise,
	  * and creates the folder when it is missing.
	  */
	 private String getTaskFujianPath(){
		String path = getSDPath();
		if (path == null) {
		path = this.getApplicationContext().getFilesDir()
				+ "/Bribevan/Task/Fujian";
		} else {
			path = getSDPath() + "/" + "Bribevan" + "/"
					+ "Task/Fujian";
		}			
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	 }
}
