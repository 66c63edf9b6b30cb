/*
 * Shows one label board fetched once from App/GetBoardData.html, narrowed to a single cell of
 * another board when started with isSecond and the RowName, ColName and CellValue extras. The
 * reply reaches LabelHandler, which parses it with SalesOrderJSONParser into mOrderInfo.
 * initClassesManager then adds one button per series key to the bar and selects the first, and
 * loadLabels fills the shared list data from that series. Tapping a button moves the enlarged text
 * size to it and reloads the list. All touches go to a GestureDetector, and a mostly rightward
 * fling closes the screen.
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.LabelListAdapter;
import com.bribevan.dataparser.SalesOrderJSONParser;
import com.bribevan.entity.BussinessWarnDetailItem;
import com.bribevan.entity.Function;
import com.bribevan.entity.SalesOrderInfo;
import com.bribevan.entity.SalesOrderItem;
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
import org.json.JSONObject;

/**
 * Label board (function type "label"): one button per series of the board data, and the
 * selected series listed as caption / value-with-unit pairs.
 */
public class LabelActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private static final String TAG = "LabelActivity";

	/**
	 * Text sizes of an unselected and a selected series button; setTextSize(float) reads them as
	 * sp.
	 */
	public static final float TEXT_SIZE_NORMAL = 15.0f;
	public static final float TEXT_SIZE_LARGE = 25.0f;
	private static final int EVENT_INIT_DATA = 100;

	private ActionBar mActionBar;
	private Function mFuncInfo;
	private Intent mIntent;
	/**
	 * Set when opened from another board's cell: it adds the cell's parameters to the query and
	 * stops onDestroy from notifying the main page.
	 */
	private boolean isSecond;
	private SalesOrderInfo mOrderInfo;
	private LinearLayout mClassManager;
	/**
	 * The currently enlarged button; initClassesManager assigns it once the buttons are added,
	 * before any click can reach it.
	 */
	private Button prev;
	private ListView mLabelList;
	private LabelListAdapter adapter;
	/**
	 * Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged.
	 */
	private List<BussinessWarnDetailItem> mListData = new ArrayList<BussinessWarnDetailItem>();
	private Dialog waitDialog;
	private LabelHandler mhandle = new LabelHandler(this);
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private GestureDetector mGestureDetector;
	/**
	 * The minimum rightward distance in px for the closing fling; minVelocity 0 lets a fling of
	 * any speed count.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.label_activity);
		LinearLayout mLayout = (LinearLayout) findViewById(R.id.label_activity);
		mLayout.setOnTouchListener(this);
		mLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		mIntent = getIntent();
		mFuncInfo = mIntent.getParcelableExtra("func_info");
		isSecond = mIntent.getBooleanExtra("isSecond", false);
		AppUtils.setTitle(mActionBar, mFuncInfo.getName());
		mClassManager = (LinearLayout) findViewById(R.id.classesBar);
		mLabelList = (ListView) findViewById(R.id.labelList);
		adapter = new LabelListAdapter(this, mListData);
		mLabelList.setAdapter(adapter);
		waitDialog = AppUtils.createLoadingDialog(this);
		getData();
	}

	private void getData() {
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Keyword", ""));
			nvps.add(new BasicNameValuePair("Name", mFuncInfo.geteName()));
			// Always the first page with an empty keyword; this screen does no paging.
			nvps.add(new BasicNameValuePair("PageIndex", "0"));
			if (isSecond) {
				nvps.add(new BasicNameValuePair("RowName", mIntent.getStringExtra("RowName")));
				nvps.add(new BasicNameValuePair("ColName", mIntent.getStringExtra("ColName")));
				nvps.add(new BasicNameValuePair("CellValue", mIntent.getStringExtra("CellValue")));
			}
			String urlString = InternetOperations.getInstance().createURLString("App/GetBoardData.html",
					URLEncodedUtils.format(nvps, "UTF-8"));
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mhandle, this, EVENT_INIT_DATA));
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/** Lists the items of one series. */
	private void loadLabels(String className) {
		mListData.clear();
		// className always comes from a button tag, and every tag is a key of this same map.
		for (SalesOrderItem item : mOrderInfo.getOrderInfos().get(className)) {
			double money = item.getMoney();
			// Whole numbers drop the ".0", so 12.0 becomes "12" while 12.5 stays "12.5";
			// magnitudes of 1e15 or more keep the double form, e.g. "1.0E16".
			String value = money == Math.rint(money) && Math.abs(money) < 1e15 ? String.valueOf((long) money) : String.valueOf(money);
			// The unit is appended without a space, and a null unit adds nothing.
			if (item.getUnit() != null) {
				value += item.getUnit();
			}
			mListData.add(new BussinessWarnDetailItem(item.getName(), value));
		}
		adapter.notifyDataSetChanged();
		if (mListData.size() == 0) {
			AppUtils.showMessage(this, "没有相关信息");
		}
	}

	private void initClassesManager() {
		mClassManager.removeAllViews();
		// The buttons follow the map's key iteration order.
		for (String name : mOrderInfo.getOrderInfos().keySet()) {
			Button tmp = new Button(this);
			tmp.setText(name);
			// The tag holds the series key that loadLabels looks up.
			tmp.setTag(name);
			tmp.setBackgroundColor(Color.TRANSPARENT);
			tmp.setTextSize(TEXT_SIZE_NORMAL);
			tmp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button selected = (Button) v;
					loadLabels(selected.getTag().toString());
					// Shrinks the old selection and enlarges the new one; tapping the selected
					// button again only reloads its list.
					prev.setTextSize(TEXT_SIZE_NORMAL);
					selected.setTextSize(TEXT_SIZE_LARGE);
					prev = selected;
				}
			});
			mClassManager.addView(tmp);
		}
		if (mClassManager.getChildCount() == 0) {
			AppUtils.showMessage(this, "没有相关信息");
		} else {
			// The first button is selected by default, so the list is filled as soon as the data
			// arrives.
			prev = (Button) mClassManager.getChildAt(0);
			prev.setTextSize(TEXT_SIZE_LARGE);
			loadLabels(prev.getTag().toString());
		}
	}

	static class LabelHandler extends Handler {
		WeakReference<LabelActivity> mActivity;

		LabelHandler(LabelActivity activity) {
			mActivity = new WeakReference<LabelActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LabelActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.waitDialog.hide();
			if (msg.what == EVENT_INIT_DATA) {
				theActivity.mOrderInfo = new SalesOrderJSONParser().parse(((JSONObject) msg.obj).toString());
				// A null parse result leaves the bar and the list unchanged.
				if (theActivity.mOrderInfo != null) {
					theActivity.initClassesManager();
				}
			} else if (msg.what == 2001 || msg.what == 2003 || msg.what == 5003) {
				AppUtils.showMessage(theActivity, "获取数据失败");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		registerReceiver(mMsgReceiver, filter);
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(mMsgReceiver);
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		waitDialog.dismiss();
		AppUtils.dissMissDialog();
		// a top-level board asks the main page to refresh its hint count
		if (!isSecond && MainFuncsActivity.getInstance() != null
				&& ((MainFuncsActivity) MainFuncsActivity.getInstance()).getMhandle() != null) {
			Message msg = new Message();
			msg.what = MainFuncsActivity.EVENT_SET_UNFUN;
			msg.obj = mFuncInfo;
			((MainFuncsActivity) MainFuncsActivity.getInstance()).getMhandle().sendMessage(msg);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event reaches the detector before the child views see it, so a fling over the list
		// is caught too; super still delivers the event so the list keeps scrolling.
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

	/** A mostly horizontal swipe to the right closes the screen. */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// All three conditions must hold: a rightward move beyond the threshold, a nonzero
		// horizontal speed and more horizontal than vertical travel; with a threshold of 100, dx
		// 150 and dy 40 closes the screen, while dx 150 and dy 200 does not.
		if (dx > verticalMinDistance && Math.abs(velocityX) > minVelocity && dx > Math.abs(dy)) {
			finish();
			return true;
		}
		return false;
	}
}
