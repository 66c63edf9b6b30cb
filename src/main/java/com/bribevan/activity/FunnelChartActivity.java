/*
 * Shows a funnel chart inside a WebView that loads a local ECharts page; once the page first
 * finishes loading, getData queues a network request whose reply reaches PieCharttHandler as a
 * JSONObject. The handler parses the reply into a map from series name to items, and
 * showDefaultPie builds one button per series and draws the default series. loadChart turns a
 * series into a javascript:createChart call and posts it back through the same handler, which runs
 * it in the WebView. Rotation, swipe-to-close, and the analytics, push and broadcast receiver
 * lifecycle hooks are handled around that flow.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.Function;
import com.bribevan.entity.PieDataItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.ScreenSwitchUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FunnelChartActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{

	private static final String TAG = "PieChartActivity";

	// webview
	private WebView chartshow_wb;
	// 属于这个漏斗图的数据
	private Map<String, List<PieDataItem>> data;
	// title栏
	private ActionBar mActionBar;
	// 处理网络数据与图表加载的Handler
	private PieCharttHandler mPieCharttHandler = new PieCharttHandler(this);

	/**
	 * Message codes 110 and 111 stay apart from EVENT_INIT_DATA (100), so handleMessage can tell
	 * chart scripts and redraw requests from network replies.
	 */
	private static int LOAD_DATA = 110;
	private static int CHANAGE_SCREEN = 111;

	public static final String SERIES = "Series";
	public static final String DATA = "Data";
	public static final String VALUE = "Value";
	public static final String ITEMS = "Items";
	public static final String CAPTION = "Caption";
	public static final String UNIT = "Unit";
	public static final int EVENT_INIT_DATA = 100;
	public static final int DATA_GET_END = 10001;

	// 各个类别按钮显示布局
	private LinearLayout mClassManager;
	/**  网络等待对话框 */
	private Dialog waitDialog;
	// 启动本Activity的intent
	private Intent mIntent;
	// 传递过来的图表功能信息
	private Function mFuncInfo;
	// 记录用户选中的类别Button
	private Button prev;
	// 屏幕方向切换
	 private ScreenSwitchUtils instance;

	/**
	 * Stays true until the page has finished loading once, so getData runs a single time; category
	 * buttons ignore clicks while it is still true.
	 */
	protected boolean firsturl = true;
	// listener
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String url = "javascript:createChart('line',[89,78,77],['xxx','yyy','zzz']);";
			chartshow_wb.loadUrl(url);
		}
	};

	/** 是否为二级页面（带行列参数查询） */
	private boolean isSecond;
	private ListAdapter adapter;
	private GestureDetector mGestureDetector;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

	/**
	 * A right swipe must cover more than this many pixels horizontally before onFling closes the
	 * page; minVelocity of 0 accepts any non-zero horizontal speed.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity         = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		setContentView(R.layout.funnel_chart_activity);

		mActionBar = this.getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);

		mIntent = this.getIntent();
		mFuncInfo = (Function) mIntent.getParcelableExtra("func_info");
		isSecond  = mIntent.getBooleanExtra("isSecond", false);

		AppUtils.setTitle(mActionBar, mFuncInfo.getName());
		instance = ScreenSwitchUtils.init(getApplicationContext());

		initViews();
		waitDialog = AppUtils.createLoadingDialog(this);

		chartshow_wb = (WebView) findViewById(R.id.funnelChart);

		// 允许webview访问文件并执行JavaScript
		chartshow_wb.getSettings().setAllowFileAccess(true);
		chartshow_wb.getSettings().setJavaScriptEnabled(true);
		// 使用软件渲染
		chartshow_wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Every link is loaded in this same WebView. The view is hidden while a page loads and
		// shown again when it finishes, and the first finish starts the data request.
		chartshow_wb.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				view.setVisibility(View.INVISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				view.setVisibility(View.VISIBLE);
				if (firsturl) {

					getData();
					firsturl = false;
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view,
					int errorCode, String description,
					String failingUrl) {
				Log.d(TAG, "error=" + description);
			}
		});

		// 加载网页文件
		chartshow_wb.loadUrl("file:///android_asset/echart/myechart.html");
	}

	/** 当屏幕切换的时候，重新布局该Activity */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The 100 ms delay posts the redraw after the rotation's layout change; the handler then
		// reloads the chart for the selected category, if there is one.
		mPieCharttHandler.sendEmptyMessageDelayed(CHANAGE_SCREEN, 100);
	}

	@SuppressWarnings("deprecation")
	private void initViews() {

		mClassManager = (LinearLayout) findViewById(R.id.classesBar);

	}

	/**
	 * 获取网站数据
	 */
	private void getData() {
		if (InternetOperations.checkNetWorkState(this)) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			// Both branches send the same Keyword, Name and PageIndex; a second-level page also
			// sends the row, column and cell it was opened for, taken from the intent extras.
			if (!isSecond) {
				nvps.add(new BasicNameValuePair("Keyword", ""));
				nvps.add(new BasicNameValuePair("Name", mFuncInfo
						.geteName()));
				nvps.add(new BasicNameValuePair("PageIndex", "0"));
			} else {
				nvps.add(new BasicNameValuePair("Keyword", ""));
				nvps.add(new BasicNameValuePair("Name", mFuncInfo
						.geteName()));
				nvps.add(new BasicNameValuePair("PageIndex", "0"));
				nvps.add(new BasicNameValuePair("RowName", this
						.getIntent().getStringExtra("RowName")));
				nvps.add(new BasicNameValuePair("ColName",
						this.getIntent().getStringExtra(
								"ColName")));
				nvps.add(new BasicNameValuePair("CellValue", this
						.getIntent().getStringExtra("CellValue")));
			}

			// The dialog is hidden in handleMessage. The last NetTask argument, 100, equals
			// EVENT_INIT_DATA, the code that handleMessage parses as a JSONObject reply.
			waitDialog.show();
			String urlString = InternetOperations.getInstance()
					.createURLString("App/GetBoardData.html",
							URLEncodedUtils.format(nvps, "UTF-8"));
			NetTaskManager.getInstance().addDownloadTask(
					new NetTask(urlString, mPieCharttHandler,
							FunnelChartActivity.this, 100));
		} else {
			// 网络异常
			AppUtils.showMessage(this, "请检查网络连接");
		}

	}

	/**
	 * 显示默认的数据
	 */
	@SuppressWarnings("deprecation")
	private void showDefaultPie() {

		// Clears the buttons from any earlier reply before building one transparent button per
		// series key; each button's tag holds its key, which loadChart uses for the lookup.
		mClassManager.removeAllViews();
		// show classes
		// 得到所有的数据键值
		String[] classNames = data.keySet().toArray(new String[0]);
		// 动态建立button
		for (String name : classNames) {
			Button tmp = new Button(this);
			tmp.setText(name);
			tmp.setTag(name);
			tmp.setBackgroundColor(Color.TRANSPARENT);
			tmp.setTextSize(15f);
			// 给类别加入事件
			tmp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!firsturl) {
						Button selected = (Button) v;
						String errInfo = null;
						loadChart(selected.getTag().toString(), errInfo);
						prev.setTextSize(15f);
						selected.setTextSize(25f);
						prev = selected;
					}
				}
			});

			// Inserting at index 0 puts each new button in front, so the row shows the keys in
			// reverse HashMap iteration order and child 0 is the last key visited.
			mClassManager.addView(tmp, 0);
		}

		// show default chart
		if (mClassManager.getChildCount() == 0) {// 不存在类别
			AppUtils.showMessage(FunnelChartActivity.this, "没有相关信息");
		} else {
			// The front button becomes the default selection and is enlarged to 25sp, the same
			// size a click gives; prev is what the click handler shrinks and what a rotation
			// redraws.
			prev = (Button) mClassManager.getChildAt(0);
			prev.setTextSize(25f);
			// 准备更新图表
			String errInfo = null;
			loadChart(prev.getTag().toString(), errInfo);
		}
	}

	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.create().show();
	}

	/**
	 * 解析数据
	 * 
	 * @param jString
	 */
	private Map<String, List<PieDataItem>> parseJsonString(String jString) {
		// Expects {"Data":{"Items":[{"Series":..,"Data":[{"Caption","Value","Unit"},..]},..]}}. A
		// repeated Series name replaces the earlier list, and any missing key or bad type makes
		// the method return null, which the handler reports as an unknown error.
		data = new HashMap<String, List<PieDataItem>>();
		JSONObject jo;// 某个子json的实体
		JSONArray ja;// jsonarray
		JSONObject mJsonDataObject;
		try {
			mJsonDataObject = new JSONObject(jString).getJSONObject(DATA);
			ja = mJsonDataObject.getJSONArray(ITEMS);
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				// 得到class
				String series = jo.getString(SERIES);
				// 得到这个类别的所有数据
				List<PieDataItem> tmpd = new ArrayList<PieDataItem>();
				JSONArray ja2 = jo.getJSONArray(DATA);
				for (int j = 0; j < ja2.length(); j++) {
					PieDataItem item = new PieDataItem();
					jo = ja2.getJSONObject(j);
					item.setCaption(jo.getString(CAPTION));
					item.setMoney(jo.getDouble(VALUE));
					item.setUnit(jo.getString(UNIT));
					tmpd.add(item);
				}
				data.put(series, tmpd);
			}
		} catch (Exception e) {
			return null;
		}
		return data;
	}

	/** 转义放入JavaScript单引号字符串中的文本 */
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * 加载漏斗图
	 * 
	 * @param className
	 * @param errorInfo
	 * @return
	 */
	public int loadChart(String className, String errorInfo) {
		// 取得当前应该显示的class的数据
		String lend;// 当前类别标签
		String value;
		// An empty item list shows a message and draws nothing.
		List<PieDataItem> ld = data.get(className);
		if (ld.size() == 0) {
			AppUtils.showMessage(FunnelChartActivity.this, "没有相关信息");
			return 0;
		}
		List<String> stuffz = new ArrayList<String>();
		lend = "";
		value = "";

		// max is an int, so each += truncates the running sum. For non-negative values it ends as
		// the total of all values; for example 50, 30 and 40 give 120.
		int max = 0;
		for (PieDataItem item : ld) {
			max += item.getMoney();
			if( max < item.getMoney())
			{
				max = (int) item.getMoney();
			}
		}

		// Above 100 each value is shown as a whole percent of that total, so 50, 30, 40 become 41,
		// 25, 33. A share that truncates to 0 is raised to 1. Totals of 100 or less are passed
		// through unchanged.
		if( max > 100)
		{
			for (int i = 0; i < ld.size(); i++) {
				// 计算标签
				if (lend.length() > 0) {
					lend += ",";
				}
				lend += "'" + escapeJs(ld.get(i).getCaption()) + "'";

				if (value.length() > 0) {
					value += ",";
				}

				int money = (int) (ld.get(i).getMoney()*100/max);
				if( money == 0)
				{
					money = 1;
				}
				value += "{value:" + money + ",name:'"
						+ escapeJs(ld.get(i).getCaption()) + "'}";
			}
		}
		else
		{
			for (int i = 0; i < ld.size(); i++) {
				// 计算标签
				if (lend.length() > 0) {
					lend += ",";
				}
				lend += "'" + escapeJs(ld.get(i).getCaption()) + "'";

				if (value.length() > 0) {
					value += ",";
				}
				value += "{value:" + ld.get(i).getMoney() + ",name:'"
						+ escapeJs(ld.get(i).getCaption()) + "'}";
			}
		}


		stuffz.add(lend);
		stuffz.add(value);

		// Builds createChart('funnel', [captions], [{value,name}..], [{value,name}..]), passing
		// the value array twice. The script goes through the handler so the WebView call runs on
		// the handler's thread.
		String data1 = "[" + stuffz.get(0) + "]";
		String data2 = "[" + stuffz.get(1) + "]";
		String url = "javascript:createChart('funnel'," + data1 + "," + data2
				+ "," + data2 + ");";
		Message msg = new Message();
		msg.what = LOAD_DATA;
		msg.obj = url;
		mPieCharttHandler.sendMessage(msg);
		return 0;
	}

	/**
	 * 添加handler
	 * 
	 */
	static class PieCharttHandler extends Handler {
		/**
		 * Holding the activity weakly lets it be collected while messages are pending; messages
		 * that arrive after that are dropped.
		 */
		WeakReference<FunnelChartActivity> mActivity;

		PieCharttHandler(FunnelChartActivity barChartActivity) {
			mActivity = new WeakReference<FunnelChartActivity>(
					barChartActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			FunnelChartActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The wait dialog is hidden for every message code, including chart scripts and
			// redraws.
			theActivity.waitDialog.hide(); // 去除网络等待对话框
			if (msg.what == EVENT_INIT_DATA) {
				if (theActivity.data != null) {
					theActivity.data.clear();
				}
				// parseJsonString also assigns data itself; a null result here sends control to
				// the error dialog instead of building buttons.
				theActivity.data = theActivity.parseJsonString(((JSONObject) msg.obj).toString());
				if (theActivity.data != null) {
					theActivity.showDefaultPie();
				} else {
					theActivity.showMessage(theActivity.getResources()
							.getString(R.string.unknowError));
				}
			} else if (msg.what == LOAD_DATA) {
				theActivity.chartshow_wb.loadUrl((String) msg.obj);
			} else if (msg.what == CHANAGE_SCREEN && theActivity.prev != null) {
				// redraw the selected category after a rotation
				theActivity.loadChart(theActivity.prev.getTag().toString(), null);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		instance.start(this);
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);
		// Registered here and unregistered in onStop, so the receiver is only active while the
		// activity is visible.
		this.registerReceiver(mMsgReceiver, filter);
		Log.i(TAG, "On Start");
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		instance.stop();
		unregisterReceiver(mMsgReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			dofinish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void dofinish() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(this);
		super.onDestroy();
		AppUtils.dissMissDialog();
		// A top-level page reports its Function back to MainFuncsActivity with EVENT_SET_UNFUN,
		// but only when that activity exposes a handler.
		if( !isSecond)
		{
			Message msg = new Message();
			msg.what = MainFuncsActivity.EVENT_SET_UNFUN;
			msg.obj = mFuncInfo;
			if(((MainFuncsActivity) MainFuncsActivity.getInstance()).getMhandle() != null){
			((MainFuncsActivity) MainFuncsActivity.getInstance()).getMhandle().sendMessage(msg);
			}
		}
	}

	/** 统计与推送的生命周期回调 */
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
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public void onLongPress(MotionEvent e) {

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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A left swipe longer than the threshold is ignored. A right swipe closes the page only if
		// its horizontal distance beats the vertical distance in both directions; for example from
		// (100,200) to (400,250), dx 300 beats dy 50.
		if(e1.getX()- e2.getX()>verticalMinDistance&&Math.abs(velocityX)>minVelocity)
		{
			return false;
		
		}
		if(e2.getX()- e1.getX()>verticalMinDistance&&Math.abs(velocityX)>minVelocity)
		{
			if(e2.getX()- e1.getX()>e2.getY()- e1.getY() &&  e2.getX()- e1.getX()>e1.getY()- e2.getY())
			{
				dofinish();
				 return true;
			}
			else
			{
				return false;
			}
			
		}
		return false;
	}
}
