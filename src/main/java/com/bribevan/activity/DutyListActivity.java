/*
 * Loads the user list from the shared TaskPartenter cache or, when that is empty, from the server
 * through NetTaskManager, and lists each user by real name or id. The reply reaches
 * DutyListHandler either as a JSONObject or as raw array text; it is parsed with AppUtils.parse,
 * cached and shown. Tapping a row writes the chosen Partner into TaskNewActivity's static field
 * and closes the screen. A right swipe closes it without a choice. The broadcast receiver is
 * registered once in onResume and released in onDestroy.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.Partner;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.TaskPartenter;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Picks the holder of a task from the company's user list (Message/GetNameList.html). The pick is
 * handed back through TaskNewActivity.mDutyPartner, which TaskNewActivity.onResume shows.
 * The list is kept in TaskPartenter, so it is loaded once per run.
 */
public class DutyListActivity extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener {

	/**
	 * Requested with the query Simple=on&Full=true built in getPartnerList.
	 */
	public static final String PARTNER_LIST_PATH = "Message/GetNameList.html";
	public static final int EVENT_INIT_DATA = 100;
	public static final int EVENT_INIT_DATA_ARRAY = 101;

	private ActionBar mActionBar;
	private ListView mDutyListView;
	/**
	 * showList replaces this with the list it displays, so list positions index straight into it.
	 */
	private List<Partner> mPartnerList = new ArrayList<Partner>();
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private Dialog waitDialog;
	private GestureDetector mGestureDetector;
	private DutyListHandler mDutyListHandler = new DutyListHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.duty_list_activity);
		mActionBar = getActionBar();
		RelativeLayout mLinearLayout  = (RelativeLayout) findViewById(R.id.duty_list_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// The activity itself is the gesture listener, and of its callbacks only onFling acts.
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(this,mActionBar);
		AppUtils.setTitle(mActionBar,"选择负责人");
		AppUtils.setBackListenr(mActionBar,mBackListener);
		waitDialog = AppUtils.createLoadingDialog(this);
		mDutyListView = (ListView) findViewById(R.id.duty_List);
		mDutyListView.setOnItemClickListener(mOnItemClickListener);
		getPartnerList();
	}

	private View.OnClickListener mBackListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position maps directly to this list because showList built the adapter from the
			// same list in the same order.
			Partner mPartner = mPartnerList.get(position);
			// TaskNewActivity shows the real name when it is not empty, else the user name.
			if (mPartner.getRealName() == null) {
				// This edits the Partner object held in the TaskPartenter cache as well, because
				// showList keeps the cached list itself.
				mPartner.setRealName("");
			}
			TaskNewActivity.mDutyPartner = mPartner;
			finish();
		}
	};

	private void getPartnerList() {
		List<Partner> mList = TaskPartenter.getInstance().getmPartnerList();
		// An empty cached list counts as not loaded, so a reply with no users is requested again
		// on the next visit.
		if (mList != null && mList.size() != 0) {
			showList(mList);
		} else if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Simple", "on"));
			nvps.add(new BasicNameValuePair("Full", "true"));
			String urlString = InternetOperations.getInstance().createURLString(PARTNER_LIST_PATH, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTask mNetTask = new NetTask(urlString, mDutyListHandler, this, EVENT_INIT_DATA);
			// A reply that is a bare JSON array comes back as text under this code.
			mNetTask.setmArrayCode(EVENT_INIT_DATA_ARRAY);
			// The handler hides this on success and on codes 2001, 2003 and 5003; any other code
			// leaves it showing.
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			// With no cache and no network the list stays empty.
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	private void showList(List<Partner> list) {
		mPartnerList = list;
		List<String> names = new ArrayList<String>();
		for (Partner mPartner : mPartnerList) {
			// A null or empty real name falls back to the id; for example, real name "" with id
			// "u7" is listed as "u7".
			if (mPartner.getRealName() == null || mPartner.getRealName().length() == 0)
				names.add(mPartner.getId());
			else
				names.add(mPartner.getRealName());
		}
		// A new adapter is built on each call; the rows are not updated in place.
		mDutyListView.setAdapter(new ArrayAdapter<String>(this, R.layout.duty_list_item, R.id.duty_name, names));
	}

	static class DutyListHandler extends Handler {

		WeakReference<DutyListActivity> mActivity;

		DutyListHandler(DutyListActivity activity) {
			mActivity = new WeakReference<DutyListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DutyListActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
					case EVENT_INIT_DATA:
					case EVENT_INIT_DATA_ARRAY:
						theActivity.waitDialog.hide();
						// Both reply shapes are turned into one string so a single parser handles
						// them.
						String json = msg.obj instanceof JSONObject ? ((JSONObject) msg.obj).toString() : (String) msg.obj;
						List<Partner> list = AppUtils.parse(json);
						// Caching here lets later visits skip the request (see getPartnerList).
						TaskPartenter.getInstance().setmPartnerList(list);
						theActivity.showList(list);
						break;
					// Failure codes leave the cache untouched, so the next visit tries the request
					// again.
					case 2001:
					case 2003:
					case 5003:
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "获取人员列表失败");
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	};

	public void onResume() {
		// Registers only on the first resume because onPause does not unregister.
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
	public void onDestroy() {
		super.onDestroy();
		AppUtils.removeActivity(this);
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		// dismiss, not hide, so the dialog window is released with the activity.
		waitDialog.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector first, so a fling is seen even over the list, which
		// would otherwise consume it; the event still reaches the views.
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
	 * Minimum rightward travel in pixels for a fling that closes the screen; minVelocity 0 lets
	 * any nonzero speed pass.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity         = 0;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity)) {
			// The rightward travel must exceed the vertical travel in either direction: dx 300
			// with dy -120 closes, dx 300 with dy 350 does not.
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()) && (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				result = true;
				finish();
			}
		}
		return result;
	}
}
