/*
 * Shows the server's list of business reminders and lets the user open one or dismiss it. Every
 * onResume calls getData, which queues a NetTask whose reply reaches BussinessWarnHandler. The
 * handler hides the loading dialog, runs parse to fill mData, then calls showData, which fills the
 * ListView and sets up the tap and long-press handlers. A broadcast receiver is registered in
 * onStart and unregistered before a detail page opens or on destroy, with isRegister keeping
 * either step from running twice. Every touch also goes to a GestureDetector, so a rightward swipe
 * can finish the page.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.WarnListAdapter;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.Function;
import com.bribevan.layoutmanager.MainFuncsPage;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.net.SendDataToSvr;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BussinessWarnActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{

	/**
	 * Extra key under which a tapped BussinessWarnItem is handed to WarnDetailActivity.
	 */
	public static final String WARN_INFO = "WarnInfo";
	private static final String TAG = "BussinessWarnActivity";

	private ActionBar mActionBar;
	private Function mFunc;
	private Intent mIntent;

	/**
	 * Set to null when parsing fails; showData treats null and empty alike and reports that
	 * nothing was found.
	 */
	private List<BussinessWarnItem> mData;
	private ListView mWarnListView;
	private Dialog waitDialog;

	public static final int EVENT_INIT_DATA = 100;
	public static final String BUSSINESS_WARN_PATH = "Data/Reminders.html";
	public static final String DELETE_WARN_PATH = "Data/ReminderDismiss.html";
	/**
	 * Tracks whether mMsgReceiver is currently registered, because it is dropped and re-added in
	 * several places and unregisterReceiver throws IllegalArgumentException for a receiver that is
	 * not registered.
	 */
	private boolean isRegister = false;

	private BussinessWarnHandler mBussinessWarnHandler = new BussinessWarnHandler(this);
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

	private GestureDetector mGestureDetector;
	/**
	 * Minimum rightward travel in pixels for onFling to close the page; minVelocity of 0 lets any
	 * nonzero horizontal speed pass.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.bussiness_warn_activity);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.bussiness_warn_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);

		mIntent = getIntent();
		// The launching intent must carry a Function under func_info, since its name becomes the
		// title and a missing extra fails here.
		mFunc = mIntent.getParcelableExtra("func_info");
		AppUtils.setTitle(mActionBar, mFunc.getName().toString());

		mWarnListView = (ListView) findViewById(R.id.warnList);


		waitDialog = AppUtils.createLoadingDialog(this, new String());
	}
	
	/**
	 * Sends start=1 and limit=100. A reply arrives in handleMessage as EVENT_INIT_DATA, and a
	 * failure arrives as 2001 because that code is set as the task's fail event.
	 */
	private void getData() {

		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("start", "1"));
			nvps.add(new BasicNameValuePair("limit", "100"));
			String urlString = InternetOperations.getInstance().createURLString(BUSSINESS_WARN_PATH, URLEncodedUtils.format(nvps, "UTF-8"));

			NetTask mNetTask = new NetTask(urlString, mBussinessWarnHandler, this, EVENT_INIT_DATA);
			mNetTask.setmEvenFailCode(2001);
			// Shown before the task is queued, so the dialog is already up when a reply hides it.
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}
	
	private void showData() {

		if (mData == null || mData.size() == 0) {
			AppUtils.showMessage(this, getResources().getString(R.string.noInfoFind));
		} else {
			// Puts the number of loaded reminders on the shared count badge of the main functions
			// page.
			MainFuncsPage.wHint.setText(String.valueOf(mData.size()));
			mWarnListView.setAdapter(new WarnListAdapter(this, mData));
			mWarnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

					BussinessWarnItem item = (BussinessWarnItem) mWarnListView.getItemAtPosition(position);
					Intent intent = new Intent(BussinessWarnActivity.this, WarnDetailActivity.class);
					intent.putExtra(WARN_INFO, item);
					// Releases the receiver before leaving for the detail page; onStart registers
					// it again when this page returns.
					if (isRegister) {
						isRegister = false;
						unregisterReceiver(mMsgReceiver);
					}
					startActivity(intent);
				}
			});
			mWarnListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
					// The position is captured as final so the server callback removes that same
					// row from the adapter.
					final BussinessWarnItem item = (BussinessWarnItem) mWarnListView.getAdapter().getItem(arg2);
					// Ask before dismissing the reminder on the server
					AlertDialog.Builder builder = new AlertDialog.Builder(BussinessWarnActivity.this);
					builder.setMessage(R.string.deleteWarnMsg);
					builder.setTitle("提示");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (InternetOperations.checkNetWorkState(BussinessWarnActivity.this)) {
								List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								nvps.add(new BasicNameValuePair("SerialID", item.getSerialID()));
								new SendDataToSvr(new SendDataToSvr.OnMsgSend() {
									@Override
									public void onMsgSend(boolean flag) {
										// Only a true flag removes the row, so a failed dismissal
										// leaves the list unchanged.
										if (flag) {
											((WarnListAdapter) mWarnListView.getAdapter()).remove(arg2);
										}
									}
								}).execute(new String[]{InternetOperations.getInstance().createURLString(DELETE_WARN_PATH, URLEncodedUtils.format(nvps, "UTF-8"))});
							} else {
								AppUtils.showMessage(BussinessWarnActivity.this, "请检查网络连接");
							}
						}
					});
					builder.create().show();
					// consumed, so the release does not also open the row
					return true;
				}
			});
		}
	}

	/**
	 * Rebuilds mData from the reply's Data array, one item per element, reading seven string
	 * fields by name. A missing field or malformed JSON throws JSONException, and the whole list
	 * is then discarded by setting mData to null rather than keeping the items parsed so far.
	 */
	private void parse(String jString) {
		mData = new ArrayList<BussinessWarnItem>();
		JSONObject item;
		try {
			JSONArray ja = (new JSONObject(jString)).getJSONArray("Data");
			for(int i=0;i<ja.length();++i){
				item = ja.getJSONObject(i);
				String SerialID = item.getString("SerialID");
				String Caption = item.getString("Caption"); 
				String Module = item.getString("Module");
				String ParentID = item.getString("ParentID");
				String Subject = item.getString("Subject");
				String Memo = item.getString("Memo");
				String StartTime = item.getString("StartTime"); 
				mData.add(new BussinessWarnItem(SerialID, Caption, Module, ParentID, Subject, Memo, StartTime));
			}
		} catch (JSONException e) {
			mData = null;
			Log.e(TAG, "JSON Error:" + e.toString());
		}
	}
	
	/**
	 * Holds the activity weakly so a pending network reply does not keep a closed page alive; once
	 * the activity is gone, messages are ignored.
	 */
	static class BussinessWarnHandler extends Handler{
		
		WeakReference<BussinessWarnActivity> mActivity;
		
		BussinessWarnHandler(BussinessWarnActivity barChartActivity){
			mActivity = new WeakReference<BussinessWarnActivity>(barChartActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BussinessWarnActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if (msg.what == EVENT_INIT_DATA) {
				theActivity.waitDialog.hide();
				if(theActivity.mData != null){
					theActivity.mData.clear();
				}
				// The reply object is turned back into text and parsed again by parse.
				theActivity.parse(((JSONObject)msg.obj).toString());
				theActivity.showData();
			} else if (msg.what == 2001) {
				theActivity.waitDialog.hide();
				AppUtils.showMessage(theActivity, "获取数据失败");
			}
		}
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		waitDialog.dismiss();
		// Clears the shared MainFuncsActivity.upFunction whenever this page is destroyed.
		MainFuncsActivity.upFunction = null;
		// Any exception from closing dialogs or unregistering is swallowed so teardown finishes.
		try {
			AppUtils.dissMissDialog();
			if (isRegister) {
				isRegister = false;
				unregisterReceiver(mMsgReceiver);
			}
		} catch (Exception ex) {

		}
	}

	private void dofinish(){
		this.finish();
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The home button closes the page, and the call still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			dofinish();
		}
		return super.onMenuItemSelected(featureId, item);


	}
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		// onStart runs again on return from the detail page, so registration lives here rather
		// than in onCreate.
		if (!isRegister) {
			isRegister = true;
			registerReceiver(mMsgReceiver, filter);
		}
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the list is fetched again after returning from a detail page.
		getData();
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}



	/**
	 * Each event goes to the gesture detector first and is then dispatched normally, so a swipe is
	 * seen even when it starts over list rows that handle their own touches.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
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
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A mostly horizontal swipe to the right closes the page
		if (!(e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity)
				&& e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			// Example: from (100, 200) to (400, 260) gives dx 300 and dy 60; dx beats both 60 and
			// -60, so the page finishes if 300 exceeds verticalMinDistance. A drag to (150, 500)
			// fails, since 50 is below 300.
			if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
					&& e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
				dofinish();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
