/*
 * onCreate reads the task, child table name, record id and column info from the intent. initHead
 * builds the list of shown columns, then getRows queues one NetTask whose reply comes back through
 * TaskGridListHandler. On success the handler builds one row of cells per JSON row, in the same
 * column order as the header, and on failure it shows a message. Every touch also passes through a
 * GestureDetector, so a rightward fling anywhere closes the screen.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.CustomersTableColumnInfo;
import com.bribevan.entity.TaskInfo;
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

/**
 * The rows of one detail table of an approval record, as a grid whose columns are the table's
 * visible columns. Rows come from GET Data/Module/SubQuery.html?Module_Flag=&lt;module&gt;
 * &amp;Child_Flag=&lt;table&gt;&amp;RecordID=&lt;main record&gt;, reply {"success":true,"Data":[{row},...]},
 * each row holding "RecordID", one key per FieldName and optionally "Children".
 * A row tap opens TaskSubDetailActivity on that row.
 */
public class TaskGridListActivity extends Activity implements GestureDetector.OnGestureListener,View.OnTouchListener {

	/**
	 * The path is joined with the query string by createURLString.
	 */
	public final static String PATH_SUBDETIAL = "Data/Module/SubQuery.html";
	/**
	 * These codes are given to the NetTask and tell the handler whether the request succeeded or
	 * failed.
	 */
	public final static int EVENT_ININT_DATA = 100;
	public final static int EVENT_FAIL = 101;

	private ActionBar mActionBar;
	private TaskInfo tInfo;
	private String subName = "";
	private String recordID = "";
	private String mtableinfo = "";
	private ArrayList<CustomersTableColumnInfo> tableInfo;
	/**
	 * The header and each row are both built from this list, which keeps header and cells aligned
	 * column for column.
	 */
	private List<CustomersTableColumnInfo> mShowColumns = new ArrayList<CustomersTableColumnInfo>();
	private LinearLayout mHeadLayout;
	private LinearLayout mRowsLayout;
	private TextView mEmptyText;
	private Dialog waitDialog;
	private GestureDetector mGestureDetector;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * The handler holds the activity only weakly, so a reply that arrives after the activity is
	 * gone is dropped.
	 */
	private TaskGridListHandler mHandle = new TaskGridListHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.task_grid_list_activity);
		// The root layout is made touchable and long-clickable, but its onTouch returns false, so
		// the flings are caught in dispatchTouchEvent instead.
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.task_grid_list_activity);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		Intent mIntent = getIntent();
		tInfo = (TaskInfo) mIntent.getParcelableExtra("Task_Info");
		subName = mIntent.getStringExtra("Child_Flag");
		recordID = mIntent.getStringExtra("recordid");
		mtableinfo = mIntent.getStringExtra("mtableinfo");
		// This may be null, and then no columns are shown and every row has no cells.
		tableInfo = mIntent.getParcelableArrayListExtra("tableinfo");
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, subName);
		waitDialog = AppUtils.createLoadingDialog(this);
		mHeadLayout = (LinearLayout) findViewById(R.id.grid_head);
		mRowsLayout = (LinearLayout) findViewById(R.id.grid_rows);
		mEmptyText = (TextView) findViewById(R.id.grid_empty);
		// initHead must run before any reply arrives, because showRows reads mShowColumns.
		initHead();
		getRows();
	}

	/** One header cell per visible column (the same columns TaskSubDetailActivity shows). */
	private void initHead() {
		mShowColumns.clear();
		mHeadLayout.removeAllViews();
		if (tableInfo == null) {
			return;
		}
		for (CustomersTableColumnInfo item : tableInfo) {
			// A column whose caption equals its field name is left out, for example caption "ID"
			// with field name "ID".
			if (item.isVisiable() && !item.getCaption().equals(item.getFieldName())) {
				mShowColumns.add(item);
				mHeadLayout.addView(makeCell(item, item.getCaption(), true));
			}
		}
	}

	private TextView makeCell(CustomersTableColumnInfo item, String text, boolean head) {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		TextView cell = (TextView) mInflater.inflate(head ? R.layout.task_grid_head_cell : R.layout.task_grid_cell, null);
		// Width is in dp and defaults to 100 when not positive. At density 1.5, a width of 0 gives
		// 150 px.
		int width = item.getWidth() > 0 ? item.getWidth() : 100;
		float density = getResources().getDisplayMetrics().density;
		cell.setLayoutParams(new LinearLayout.LayoutParams((int) (width * density), LinearLayout.LayoutParams.WRAP_CONTENT));
		cell.setText(text);
		return cell;
	}

	private void getRows() {
		// With no network, nothing is queued and the wait dialog is never shown.
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Module_Flag", tInfo.getModule()));
			nvps.add(new BasicNameValuePair("Child_Flag", subName));
			nvps.add(new BasicNameValuePair("RecordID", recordID));
			// The three parameters are URL-encoded as UTF-8 into the query string.
			String urlString = InternetOperations.getInstance().createURLString(PATH_SUBDETIAL, URLEncodedUtils.format(nvps, HTTP.UTF_8));
			NetTask mNetTask = new NetTask(urlString, mHandle, this, EVENT_ININT_DATA);
			mNetTask.setmEvenFailCode(EVENT_FAIL);
			// The dialog is shown before queueing, and the handler hides it on success or on any
			// of the failure codes.
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	private void showRows(JSONObject jo) {
		mRowsLayout.removeAllViews();
		JSONArray rows = jo.optJSONArray("Data");
		// A missing or non-array "Data" gives a count of 0, which shows the empty text.
		int count = rows == null ? 0 : rows.length();
		for (int i = 0; i < count; i++) {
			try {
				// The row is final so that the click listener can capture it.
				final JSONObject row = rows.getJSONObject(i);
				LinearLayout mRow = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.task_grid_row, null);
				for (CustomersTableColumnInfo item : mShowColumns) {
					// A missing field gives an empty string. Other values are converted with
					// toString, so 12.5 becomes "12.5" and a JSON null becomes "null".
					String value = row.has(item.getFieldName()) ? row.get(item.getFieldName()).toString() : "";
					// The type match ignores case. Only the exact string "true" maps to the yes
					// text, and anything else, even an empty string, maps to no.
					if (item.getFildtype() != null && item.getFildtype().toLowerCase().equals("dtboolean")) {
						value = value.equals("true") ? "是" : "否";
					}
					mRow.addView(makeCell(item, value, false));
				}
				mRow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startSubDetail(row);
					}
				});
				mRowsLayout.addView(mRow);
				// A divider line is added after each row.
				mRowsLayout.addView(LayoutInflater.from(this).inflate(R.layout.bussiness_warn_cell_line, null));
			} catch (JSONException e) {
			}
		}
		mEmptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
	}

	private void startSubDetail(JSONObject row) {
		Intent intent = new Intent(TaskGridListActivity.this, TaskSubDetailActivity.class);
		intent.putExtra("Task_Info", tInfo);
		intent.putExtra("Child_Flag", subName);
		// The row is passed on as its JSON string, so TaskSubDetailActivity receives every key,
		// including "Children".
		intent.putExtra("detial", row.toString());
		intent.putExtra("mtableinfo", mtableinfo);
		Bundle bundle = new Bundle();
		// The column info goes through a Bundle because it is a parcelable list.
		bundle.putParcelableArrayList("tableinfo", tableInfo);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	static class TaskGridListHandler extends Handler {

		WeakReference<TaskGridListActivity> mActivity;

		TaskGridListHandler(TaskGridListActivity activity) {
			mActivity = new WeakReference<TaskGridListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskGridListActivity theActivity = mActivity.get();
			// When the activity has already been collected, the message is ignored.
			if (theActivity != null) {
				switch (msg.what) {
					case EVENT_ININT_DATA:
						theActivity.waitDialog.hide();
						theActivity.showRows((JSONObject) msg.obj);
						break;
					case EVENT_FAIL:
					// Codes 2003 and 5003 are handled the same as EVENT_FAIL.
					case 2003:
					case 5003:
						theActivity.waitDialog.hide();
						AppUtils.showMessage(theActivity, "获取明细失败");
						break;
					default:
						break;
				}
				super.handleMessage(msg);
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

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	};

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		// dismiss, unlike the hide used in the handler, removes the dialog's window together with
		// the activity.
		waitDialog.dismiss();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees each event before the child views do. Its result is ignored, so row
		// taps still reach their listeners.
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
	 * The minimum rightward travel, taken from AppUtils. A minVelocity of 0 accepts any fling with
	 * nonzero horizontal speed.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity         = 0;
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity)) {
			// Horizontal travel must beat vertical travel in both directions. For example, dx 200
			// with dy -50 passes, because 200 > -50 and 200 > 50, provided the threshold is below
			// 200.
			if ((e2.getX() - e1.getX()) > (e2.getY() - e1.getY()) && (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) {
				result = true;
				finish();
			}
		}
		return result;
	}
}
