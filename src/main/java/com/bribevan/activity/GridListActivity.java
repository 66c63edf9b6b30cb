/*
 * Shows one board as a scrollable table that is fetched page by page from App/GetBoardData.html.
 * getData builds the Keyword/Name/PageIndex query, records the requested page in pageIndex and
 * queues a NetTask whose reply comes back to GridHandler. The handler hides the loading dialog and
 * hands the JSON to parse, or steps pageIndex back on a failure code. parse rebuilds the columns
 * and header on page 0, appends one row view per item, then shows the more button while pages
 * remain. The header and body horizontal scrolls mirror each other, and reaching the bottom of the
 * vertical scroll requests the next page.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.CustomerTableInfo;
import com.bribevan.entity.Function;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.ScrollHViewListener;
import com.bribevan.utils.ScrollViewListener;
import com.bribevan.widget.ObservableHScrollView;
import com.bribevan.widget.ObservableScrollView;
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

/**
 * Grid board (function type "grid"): the board's rows as a table whose header scrolls sideways
 * with the body, searched by keyword and loaded a page at a time ("更多", or scrolling the rows to
 * their end). A row opens GridDetailActivity.
 * The reply's Data holds "Module" (module of the rows), "PageCount", "Columns"
 * ([{Caption, FieldName, Width, Visible, DataType}]) and "Items" (rows, each with RecordID).
 */
public class GridListActivity extends Activity implements ScrollViewListener, ScrollHViewListener {

	private static final String TAG = "GridListActivity";
	public static final String PATH = "App/GetBoardData.html";
	private static final int EVENT_INIT_DATA = 100;
	/**
	 * Column width in dp used when the reply gives none or a non-positive one; widthPx scales it
	 * by screen density.
	 */
	private static final int DEFAULT_WIDTH = 100;

	private ActionBar mActionBar;
	private Function mFuncInfo;
	private Dialog waitDialog;
	private EditText msearchView;
	private LinearLayout mHead;
	private LinearLayout mRowsView;
	private ObservableHScrollView mHeadScroll;
	private ObservableHScrollView mRowsScroll;
	private ObservableScrollView mBodyScroll;
	private Button mMore;
	/**
	 * The handler keeps only a weak reference, so a reply that arrives after the activity is gone
	 * is dropped.
	 */
	private GridHandler mhandle = new GridHandler(this);
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

	private List<CustomerTableInfo> mColumns = new ArrayList<CustomerTableInfo>();
	/**
	 * Indexes in mRows match the rows' positions in mRowsView, because each row view is added
	 * right after its record; row click listeners look records up by that index.
	 */
	private List<JSONObject> mRows = new ArrayList<JSONObject>();
	private String module = "";
	private String keyword = "";
	/**
	 * The page last requested, set before its reply arrives and stepped back on failure, so the
	 * next "more" asks for the same page again.
	 */
	private int pageIndex = 0;
	private int pageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.grid_list_activity);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		mFuncInfo = getIntent().getParcelableExtra("func_info");
		AppUtils.setTitle(mActionBar, mFuncInfo.getName());
		waitDialog = AppUtils.createLoadingDialog(this);
		msearchView = (EditText) findViewById(R.id.sText);
		mHead = (LinearLayout) findViewById(R.id.gridHead);
		mRowsView = (LinearLayout) findViewById(R.id.gridRows);
		mHeadScroll = (ObservableHScrollView) findViewById(R.id.gridHeadScroll);
		mRowsScroll = (ObservableHScrollView) findViewById(R.id.gridRowsScroll);
		mBodyScroll = (ObservableScrollView) findViewById(R.id.gridBodyScroll);
		mHeadScroll.setScrollViewListener(this);
		mRowsScroll.setScrollViewListener(this);
		mBodyScroll.setScrollViewListener(this);
		mMore = (Button) findViewById(R.id.gridMore);
		mMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData(pageIndex + 1);
			}
		});
		msearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles both the soft keyboard's search action and a hardware Enter key; event
				// can be null for keyboard actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					keyword = msearchView.getText().toString().trim();
					// A new keyword restarts at page 0, which makes parse replace the whole table.
					getData(0);
					return true;
				}
				return false;
			}
		});
		getData(0);
	}

	private void getData(int page) {
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("Keyword", keyword));
			nvps.add(new BasicNameValuePair("Name", mFuncInfo.geteName()));
			nvps.add(new BasicNameValuePair("PageIndex", String.valueOf(page)));
			// The query is percent-encoded as UTF-8, e.g. Keyword=...&Name=...&PageIndex=2.
			String urlString = InternetOperations.getInstance().createURLString(PATH, URLEncodedUtils.format(nvps, "UTF-8"));
			NetTask mNetTask = new NetTask(urlString, mhandle, this, EVENT_INIT_DATA);
			// parse reads pageIndex to tell the first page from later ones
			pageIndex = page;
			// The dialog stays up until GridHandler hides it; the vertical-scroll trigger checks
			// it so no second request starts while one is pending.
			waitDialog.show();
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/** The header and the rows follow each other sideways. */
	@Override
	public void onScrollChanged(ObservableHScrollView scrollView, int x, int y, int oldx, int oldy) {
		ObservableHScrollView other = scrollView == mHeadScroll ? mRowsScroll : mHeadScroll;
		// Scrolling the other view fires this callback again with an equal x, and this check makes
		// that echo do nothing instead of bouncing back and forth.
		if (other.getScrollX() != x) {
			other.scrollTo(x, 0);
		}
	}

	/** Scrolling the rows down to their end loads the next page, as "更多" does. */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Loads only when moving down, when the viewport's bottom edge reaches the content's
		// height, when more pages remain and no request is pending; e.g. with content 2000 px high
		// and a viewport of 800, it fires once y reaches 1200.
		if (y > oldy && y + scrollView.getHeight() >= scrollView.getChildAt(0).getHeight()
				&& mMore.getVisibility() == View.VISIBLE && !waitDialog.isShowing()) {
			getData(pageIndex + 1);
		}
	}

	/** Page 0 replaces the table (columns and rows); later pages add rows. */
	private void parse(JSONObject reply) {
		try {
			JSONObject data = reply.getJSONObject("Data");
			if (pageIndex == 0) {
				mRows.clear();
				mRowsView.removeAllViews();
				mColumns.clear();
				// Without a Module in the reply, the function's eName is passed on to the detail
				// screen instead.
				module = data.optString("Module", mFuncInfo.geteName());
				JSONArray columns = data.getJSONArray("Columns");
				for (int i = 0; i < columns.length(); i++) {
					JSONObject jo = columns.getJSONObject(i);
					// Caption and FieldName are required, and a missing one throws the
					// JSONException caught below; Width falls back to DEFAULT_WIDTH.
					CustomerTableInfo column = new CustomerTableInfo(jo.getString("Caption"), jo.optInt("Width", DEFAULT_WIDTH), jo.getString("FieldName"));
					column.setmType(jo.optString("DataType", ""));
					// A column without Visible is shown; a hidden column gets neither a header
					// cell nor row cells.
					column.setVisiable(jo.optBoolean("Visible", true));
					column.setReadonly(true);
					// numbers are right aligned
					column.setAlignment(column.getmType().equals("dtInteger") || column.getmType().equals("dtFloat"));
					mColumns.add(column);
				}
				initHead();
			}
			// A missing PageCount treats the current page as the last one: pageIndex 2 gives
			// pageCount 3, so the button is hidden.
			pageCount = data.optInt("PageCount", pageIndex + 1);
			JSONArray items = data.getJSONArray("Items");
			for (int i = 0; i < items.length(); i++) {
				mRows.add(items.getJSONObject(i));
				mRowsView.addView(newRow(mRows.size() - 1));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Parse grid Error:" + e.toString());
			// A failed later page steps pageIndex back so the next request retries that same page.
			if (pageIndex > 0) {
				pageIndex--;
			}
		}
		// Runs even after a parse error; e.g. pageIndex 1 with pageCount 3 shows the button, while
		// pageIndex 2 hides it.
		mMore.setVisibility(pageIndex + 1 < pageCount ? View.VISIBLE : View.GONE);
		if (mRows.size() == 0) {
			AppUtils.showMessage(this, getResources().getString(R.string.noInfoFind));
		}
	}

	private int widthPx(CustomerTableInfo column) {
		// E.g. a width of 0 becomes 100 dp, which is 200 px at density 2.0; the cast truncates any
		// fraction.
		int width = column.gettWidth() > 0 ? column.gettWidth() : DEFAULT_WIDTH;
		return (int) (width * getResources().getDisplayMetrics().density);
	}

	/** The header cells, as wide as the row cells below them. */
	private void initHead() {
		mHead.removeAllViews();
		for (CustomerTableInfo column : mColumns) {
			if (column.isVisiable()) {
				TextView cell = newCell(this, column, widthPx(column));
				cell.setText(column.gettCatpion());
				cell.setTextColor(Color.WHITE);
				mHead.addView(cell);
			}
		}
	}

	/**
	 * Shared by the header and the rows so that both get the same width and gravity and the
	 * columns stay lined up.
	 */
	private static TextView newCell(Context context, CustomerTableInfo column, int width) {
		TextView cell = new TextView(context);
		cell.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		cell.setPadding(8, 16, 8, 16);
		cell.setSingleLine(true);
		cell.setGravity(column.isAlignment() ? Gravity.RIGHT : Gravity.LEFT);
		return cell;
	}

	/** One row of the record at this position: a cell of the header's width per visible column. */
	private View newRow(final int position) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		JSONObject item = mRows.get(position);
		for (CustomerTableInfo column : mColumns) {
			if (column.isVisiable()) {
				TextView cell = newCell(this, column, widthPx(column));
				// optString gives an empty string for a field the record lacks.
				String value = item.optString(column.gettField());
				if (column.getmType().equals("dtBoolean")) {
					// Anything other than a case-insensitive "true", including an empty value,
					// shows as 否.
					value = "true".equalsIgnoreCase(value) ? "是" : "否";
				}
				cell.setText(value);
				cell.setTextColor(Color.BLACK);
				row.addView(cell);
			}
		}
		// Alternates the background by position, so the stripes continue across appended pages.
		row.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.rgb(242, 246, 250));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GridListActivity.this, GridDetailActivity.class);
				intent.putExtra("func_info", mFuncInfo);
				intent.putExtra("Module", module);
				// The record is read from mRows at click time through the captured position.
				intent.putExtra("RecordID", mRows.get(position).optString("RecordID"));
				startActivity(intent);
			}
		});
		return row;
	}

	static class GridHandler extends Handler {
		WeakReference<GridListActivity> mActivity;

		GridHandler(GridListActivity activity) {
			mActivity = new WeakReference<GridListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GridListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The dialog is hidden for every message, including codes not handled below.
			theActivity.waitDialog.hide();
			if (msg.what == EVENT_INIT_DATA) {
				theActivity.parse((JSONObject) msg.obj);
			} else if (msg.what == 2001 || msg.what == 2003 || msg.what == 5003) {
				if (theActivity.pageIndex > 0) {
					theActivity.pageIndex--;
				}
				AppUtils.showMessage(theActivity, "获取数据失败");
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		// Registered in onStart and unregistered in onStop, so the two calls stay paired across
		// visibility changes.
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
		// the main page refreshes this board's hint count
		if (MainFuncsActivity.getInstance() != null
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
}
