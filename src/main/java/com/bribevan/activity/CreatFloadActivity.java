/*
 * Lets the user name a new folder and asks the server to create it. The launching intent supplies
 * OwnerType, OwnerID and ParentID. The action bar's right button runs creatfload, which queues a
 * NetTask whose outcome reaches CreatFloadHandler, and either outcome closes the page. The back
 * button and a rightward swipe close it without sending anything. A broadcast receiver is
 * registered on the first onResume and released in onDestroy.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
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
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class CreatFloadActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{
	
	private ActionBar mActionBar;
	private String OwnerType;
	private String OwnerID;
	private String ParentID;
	private EditText mName;
	
	/**
	 * Codes the NetTask posts to CreatFloadHandler for success and for failure.
	 */
	public static final int EVENT_SUCCESS = 100;
	public static final int EVENT_FALSE = 101;
	public static final String HTTP_CREAT_PATH = "App/Document/CreateDirectory.html";
	private Dialog waitDialog;
	
	private CreatFloadHandler mHandle = new CreatFloadHandler(this);
	
	/**
	 * Prevents registering the receiver again on later onResume calls and unregistering one that
	 * never was.
	 */
	private boolean isRegister = false;

	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();


	private GestureDetector mGestureDetector;
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_creat_fload);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_creat_fload);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		waitDialog = AppUtils.createLoadingDialog(this);
		mActionBar = getActionBar();
		OwnerType = getIntent().getStringExtra("OwnerType");
		// The owner id is read from the extra named getOwnerID, so callers must store it under
		// that key.
		OwnerID = getIntent().getStringExtra("getOwnerID");
		ParentID = getIntent().getStringExtra("ParentID");
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "新建文件夹");
		AppUtils.setBackListenr(mActionBar, mCancelListener);
		AppUtils.setRightBtnText(mActionBar, mFinishListener,"完成 ");
		mName = (EditText) findViewById(R.id.new_name_edit);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	/**
	 * Offline, it only shows a network message and sends nothing.
	 */
	private void creatfload(){

		if (InternetOperations.checkNetWorkState(this)) {
			String name;
			// An empty field falls back to the hint text, so the folder gets the suggested name.
			if(mName.getText().toString().length() == 0){
				name = mName.getHint().toString();
			}
			else{
				name = mName.getText().toString();
			}
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Name", name));
			nvps.add(new BasicNameValuePair("OwnerType",
					OwnerType));
			nvps.add(new BasicNameValuePair("ParentID",
					ParentID));
			nvps.add(new BasicNameValuePair("OwnerID", OwnerID));
			// Each request carries a freshly generated RecordID from getguid.
			nvps.add(new BasicNameValuePair("RecordID",
					getguid()));
			String urlString = InternetOperations.getInstance().createURLString(HTTP_CREAT_PATH, URLEncodedUtils.format(nvps, "UTF-8"));

			NetTask mNetTask = new NetTask(urlString, mHandle,this,EVENT_SUCCESS);
			mNetTask.setmEvenFailCode(EVENT_FALSE);
			
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}
	
	/**
	 * Keeps the activity weakly so a late server reply does not hold a closed page; replies after
	 * the activity is gone are dropped.
	 */
	public static class CreatFloadHandler extends Handler{

		WeakReference<CreatFloadActivity> mActivity;
		
		CreatFloadHandler(CreatFloadActivity activity){
			this.mActivity = new WeakReference<CreatFloadActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CreatFloadActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case EVENT_SUCCESS:
				theActivity.waitDialog.hide();
				theActivity.dofinish();
				break;
			case EVENT_FALSE:
				theActivity.waitDialog.hide();
				AppUtils.showMessage(theActivity, "创建失败");
				// The page closes on failure too, after the message, so retrying means opening it
				// again.
				theActivity.dofinish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	
	private View.OnClickListener mFinishListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			creatfload();

		}
	};

	private View.OnClickListener mCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dofinish();
		}
	};
	
	private void dofinish(){
		this.finish();
	}
	
	@Override
	protected void onResume() {
		// The flag makes registration happen once per activity instance even though onResume runs
		// many times; onDestroy undoes it.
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
	
	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		waitDialog.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Returns a random UUID as a 36-character hyphenated string with its hex letters in uppercase.
	 */
	private String getguid() { 
		UUID uuid = UUID.randomUUID(); 
		return uuid.toString().toUpperCase();
	}



	/**
	 * Feeds every touch to the gesture detector before normal dispatch, so a swipe over the text
	 * field is still seen.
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
			// Example: from (50, 300) to (350, 340) gives dx 300 and dy 40; dx beats both 40 and
			// -40, so the page closes if 300 exceeds verticalMinDistance.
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
