/*
 * Shows one board's data as a line chart inside a WebView that loads a local HTML asset. Once the
 * page first finishes loading, getData queues a NetTask, and its JSONObject reply reaches
 * LineChartHandler. The handler parses it into mOrderInfo, and initClassesManager adds one button
 * per series key and draws one series. loadChart turns the chosen series into a javascript: URL
 * calling createChart, and the handler loads that URL into the WebView. A configuration change
 * redraws the selected series after 100 ms, and a mostly horizontal right fling finishes the
 * activity.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.dataparser.SalesOrderJSONParser;
import com.bribevan.entity.Function;
import com.bribevan.entity.ListSalesOrderInfo;
import com.bribevan.entity.ListSalesOrderItem;
import com.bribevan.entity.SalesOrderItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.ScreenSwitchUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Line chart (function type "linechart") of one board: one button per series; the selected
 * series holds groups, and each group is drawn as one line over the captions of its points.
 */
public class LineChartActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * What codes for LineChartHandler: LOAD_DATA carries a javascript: URL to load into the
     * WebView, and CHANAGE_SCREEN redraws the selected series after a configuration change.
     */
    private static int LOAD_DATA = 110;
    private static int CHANAGE_SCREEN = 111;

    private static final String TAG = "LineChartActivity";

    public static final float TEXT_SIZE_NORMAL = 15.0f;
    public static final float TEXT_SIZE_LARGE = 25.0f;

    /**
     * What code the NetTask reply carries; its obj is the server's JSONObject.
     */
    private static int EVENT_INIT_DATA = 100;
    private ActionBar mActionBar;

    private Function mFuncInfo;
    private Intent mIntent;
    private Button prev;
    private ListSalesOrderInfo mOrderInfo;
    private LinearLayout mClassManager;
    /**
     * The handler keeps only a weak reference, so a message still queued does not keep a finished
     * activity reachable.
     */
    private LineChartHandler mhandle = new LineChartHandler(this);
    /**
     * True until the chart page first finishes loading. It makes getData run once, and series
     * clicks are ignored while it is still true.
     */
    private boolean firsturl = true;
    /**
     * Read from the intent. It adds the RowName, ColName and CellValue query parameters, and it
     * stops onDestroy from notifying MainFuncsActivity.
     */
    private boolean isSecond;
    /**
     * 加载进度条
     */
    private Dialog waitDialog;
    private WebView chartshow_wb;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

    private GestureDetector mGestureDetector;

    private ScreenSwitchUtils instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.bar_chart_activity);
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.bar_chart_activity);
        mRelativeLayout.setOnTouchListener(this);
        mRelativeLayout.setLongClickable(true);
        // The activity is its own listener. Events reach the detector from both dispatchTouchEvent
        // and onTouch.
        mGestureDetector = new GestureDetector(this);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this,mActionBar);
        mIntent = getIntent();
        // The extra must be present, because its name is used as the title straight away and its
        // eName is used in every request.
        mFuncInfo = mIntent.getParcelableExtra("func_info");
        isSecond = mIntent.getBooleanExtra("isSecond", false);
        AppUtils.setTitle(mActionBar, mFuncInfo.getName());
        initViews();
        // 获取到当前Activity页面的旋转 触发器
        instance = ScreenSwitchUtils.init(getApplicationContext());

        waitDialog = AppUtils.createLoadingDialog(this);
        chartshow_wb = (WebView) findViewById(R.id.funnelChart);
        chartshow_wb.getSettings().setAllowFileAccess(true);
        // JavaScript must be on for the javascript: URLs built by loadChart to call createChart in
        // the loaded page.
        chartshow_wb.getSettings().setJavaScriptEnabled(true);

        chartshow_wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        chartshow_wb.setWebViewClient(new WebViewClient() {
            // Returning true after loading the URL here keeps every navigation inside this
            // WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                // The view stays hidden while a page loads and is shown again in onPageFinished.
                view.setVisibility(View.INVISIBLE);
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(View.VISIBLE);
                // Data is requested only after the chart page has loaded, so createChart exists in
                // the page when the first chart URL arrives.
                if (firsturl) {
                    getData();
                    firsturl = false;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.d(TAG, "error=" + description);
            }
        });
        chartshow_wb.loadUrl("file:///android_asset/echart/myechart.html");
        Log.d(TAG, "oncreat");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The redraw is posted 100 ms later instead of done here; the CHANAGE_SCREEN branch of the
        // handler draws the button in prev again.
        mhandle.sendEmptyMessageDelayed(CHANAGE_SCREEN, 100);

    }

    /**
     * Requests App/GetBoardData.html with Keyword empty, Name set to the function's eName and
     * PageIndex 0. When isSecond is set, it also passes RowName, ColName and CellValue from the
     * intent. The reply comes back as EVENT_INIT_DATA, and the wait dialog stays up until the
     * handler hides it. Without a network, only a message is shown and nothing is requested.
     */
    private void getData() {
        if (InternetOperations.checkNetWorkState(this)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            if (isSecond == false) {
                nvps.add(new BasicNameValuePair("Keyword", ""));
                nvps.add(new BasicNameValuePair("Name", mFuncInfo.geteName()));
                nvps.add(new BasicNameValuePair("PageIndex", "0"));
            }else {
                nvps.add(new BasicNameValuePair("Keyword", ""));
                nvps.add(new BasicNameValuePair("Name", mFuncInfo.geteName()));
                nvps.add(new BasicNameValuePair("PageIndex", "0"));
                nvps.add(new BasicNameValuePair("RowName", getIntent().getStringExtra("RowName")));
                nvps.add(new BasicNameValuePair("ColName", getIntent().getStringExtra("ColName")));
                nvps.add(new BasicNameValuePair("CellValue", getIntent().getStringExtra("CellValue")));
            }

            // The parameters are URL-encoded as UTF-8 before they are joined to the path.
            String urlString = InternetOperations.getInstance().createURLString("App/GetBoardData.html",
                    URLEncodedUtils.format(nvps, "UTF-8"));
            NetTask mNetTask = new NetTask(urlString, mhandle, this, EVENT_INIT_DATA);
            waitDialog.show();
            NetTaskManager.getInstance().addDownloadTask(mNetTask);
        }else {
            AppUtils.showMessage(this,"请检查网络连接");
        }
    }

    private void initViews() {
        mClassManager = (LinearLayout) findViewById(R.id.classesBar);
    }

    /**
     * Builds createChart('line', rows, captions, names) for one series key and always returns 0.
     * For example, group A has points Jan=m1 and Feb=m2, and group B has Feb=m3 and Mar=m4. The
     * captions become 'Jan','Feb','Mar', the rows become [m1,m2,'-'],['-',m3,m4], and the names
     * become 'A','B'.
     */
    public int loadChart(String className,String errorInfo) {
        if(mOrderInfo != null){
            // className must be a key of getOrderInfos; callers pass button tags, which are those
            // keys.
            List<ListSalesOrderItem> groups = mOrderInfo.getOrderInfos().get(className);
            if (groups.size() != 0) {
                // The x axis holds every caption in the order first met; a group without a
                // point for a caption gets '-', which the chart leaves empty.
                List<String> labels = new LinkedList<>();
                for (ListSalesOrderItem group : groups) {
                    for (SalesOrderItem item : group.getmSalesOrderItems()) {
                        if (!labels.contains(item.getName())) {
                            labels.add(item.getName());
                        }
                    }
                }
                String data1 = "";
                String names = "";
                for (ListSalesOrderItem group : groups) {
                    String line = "";
                    for (String label : labels) {
                        String value = "'-'";
                        // Only the first point whose caption matches is used; a later point with
                        // the same caption is skipped.
                        for (SalesOrderItem item : group.getmSalesOrderItems()) {
                            if (label.equals(item.getName())) {
                                // Money values go into the array unquoted, as String.valueOf
                                // writes them, while captions and names are quoted strings.
                                value = String.valueOf(item.getMoney());
                                break;
                            }
                        }
                        if (line.length() != 0) {
                            line += ",";
                        }
                        line += value;
                    }
                    if (data1.length() != 0) {
                        data1 += ",";
                        names += ",";
                    }
                    data1 += "[" + line + "]";
                    names += "'" + escapeJs(group.getName()) + "'";
                }
                String data2 = "";
                for (String label : labels) {
                    if (data2.length() != 0) {
                        data2 += ",";
                    }
                    data2 += "'" + escapeJs(label) + "'";
                }
                String url = "javascript:createChart('line',[" + data1 + "],[" + data2
                        + "],[" + names + "]);";
                // The URL is not loaded here; it is posted as LOAD_DATA, and handleMessage loads
                // it into the WebView.
                Message msg = new Message();
                msg.what = LOAD_DATA;
                msg.obj = url;
                mhandle.sendMessage(msg);
            } else {
                // A series key that has no groups shows a message instead of a chart.
                AppUtils.showMessage(this, "没有相关信息");
            }
        }
        return 0;
    }

    /** Escapes text placed inside a single-quoted JavaScript string. */
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Each button is inserted at index 0, so the buttons run in reverse key order. Child 0 holds
     * the last key, and that key is highlighted and drawn first.
     */
    private void initClassesManager() {
        String[] classNames = mOrderInfo.getOrderInfos().keySet().toArray(new String[0]);
        for (String name : classNames) {
            Button tmp = new Button(this);
            tmp.setText(name);
            tmp.setTag(name);
            tmp.setBackgroundColor(Color.TRANSPARENT);
            tmp.setTextSize(TEXT_SIZE_NORMAL);
            tmp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Until the page has finished its first load, clicks do nothing, so prev and
                    // the chart stay unchanged.
                    if(firsturl){
                        return;
                    }
                    Button selected = (Button) v;
                    String errInfo = null;
                    loadChart(selected.getTag().toString(), errInfo);
                    // prev always holds the highlighted button; it was set in the else branch
                    // below before any click can get past firsturl.
                    prev.setTextSize(TEXT_SIZE_NORMAL);
                    selected.setTextSize(TEXT_SIZE_LARGE);
                    prev = selected;

                }
            });
            mClassManager.addView(tmp, 0);

        }
        // An empty map leaves the bar with no buttons; a message is shown and nothing is drawn.
        if (mClassManager.getChildCount() == 0) {
            AppUtils.showMessage(this, "没有相关信息");
        } else {
            prev = (Button) mClassManager.getChildAt(0);
            prev.setTextSize(TEXT_SIZE_LARGE);
            String errInfo = null;
            loadChart(prev.getTag().toString(), errInfo);
            waitDialog.hide();
        }
    }

    /**
     * Called from the handler with the parsed reply; it stores the data and builds the series
     * buttons at once.
     */
    public void setmOrderInfo(ListSalesOrderInfo mOrderInfo) {

        this.mOrderInfo = mOrderInfo;
        initClassesManager();
    }

    static class LineChartHandler extends Handler {
        WeakReference<LineChartActivity> mActivity;

        LineChartHandler(LineChartActivity barChartActivity) {
            mActivity = new WeakReference<LineChartActivity>(barChartActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            LineChartActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            // Every message hides the wait dialog, including chart loads and redraws.
            theActivity.waitDialog.hide();
            if (msg.what == EVENT_INIT_DATA) {
                SalesOrderJSONParser jParser = new SalesOrderJSONParser();
                // The JSONObject is turned back into a string because parse2 takes text.
                theActivity.setmOrderInfo(jParser.parse2(((JSONObject) msg.obj)
                        .toString()));
            } else if (msg.what == LOAD_DATA) {
                theActivity.chartshow_wb.loadUrl(((String) msg.obj));
            }else if(msg.what == CHANAGE_SCREEN){
                // no category is selected before the data has loaded
                if (theActivity.prev != null) {
                    theActivity.loadChart(theActivity.prev.getTag().toString(), null);
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // start and registerReceiver here are paired with stop and unregisterReceiver in onStop.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        instance.start(this);
        IntentFilter filter = new IntentFilter();
        AppUtils.setupFilter(filter);
        registerReceiver(mMsgReceiver, filter);
        AppUtils.checkLoginFlag(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        instance.stop();
        unregisterReceiver(mMsgReceiver);
        Log.d(TAG, "onstop");
    }

    private void dofinish() {
        LineChartActivity.this.finish();
    }

    @Override
    protected void onDestroy() {
        // When the activity was not opened with isSecond, MainFuncsActivity's handler gets
        // EVENT_SET_UNFUN with this function. This happens only if that activity and its handler
        // exist.
        AppUtils.removeActivity(this);
        super.onDestroy();
        waitDialog.dismiss();
        AppUtils.dissMissDialog();
        Log.d(TAG, "ondestory");
        Message msg = new Message();
        if (!isSecond) {
            msg.what = MainFuncsActivity.EVENT_SET_UNFUN;
            msg.obj = mFuncInfo;
            if (MainFuncsActivity.getInstance() != null && ((MainFuncsActivity) MainFuncsActivity.getInstance()).getMhandle() != null) {
                ((MainFuncsActivity) MainFuncsActivity.getInstance()).getMhandle().sendMessage(
                        msg);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            dofinish();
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
        Log.d(TAG, "onresume");
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch reaches the gesture detector before normal dispatch, so flings over the
        // WebView are also seen. Views still receive the event as usual.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * A fling must cover more than 40 px horizontally, and any nonzero horizontal velocity passes
     * the velocity check.
     */
    private int verticalMinDistance = 40;
    private int minVelocity = 0;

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
     * A left fling returns false. A right fling finishes the activity only when its horizontal
     * distance is larger than the vertical distance in either direction. For example, a fling from
     * (100,200) to (260,230) gives dx=160, which is more than 30 and more than -30, so the
     * activity finishes. A fling from (100,200) to (150,300) gives dx=50, which is less than 100,
     * so it returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            result = false;
        }
        else if (e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            // 右滑
            if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
                    && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
                dofinish();
                result = true;
            } else {
                return false;
            }

        }

        return result;
    }
}
