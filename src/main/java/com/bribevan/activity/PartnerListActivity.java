/*
 * Shows a list of chat partners fetched from the server, lets the user filter it by typed text,
 * and opens ChatActivity for the tapped partner. getPartnerList queues a NetTask that reports back
 * through PartnerListHandler. The handler parses the reply, moves partners with unread messages to
 * the top via sortList, stores the result in the TaskPartenter singleton and installs a fresh
 * PartnerListAdapter. A NormalMsgReceiver registered in onResume is handed the same handler, whose
 * EVENT_UPDATA_DATA and EVENT_UPDATA_DATA_COUNT codes trigger a reload or an adapter refresh. A
 * mostly rightward fling anywhere on the screen closes the activity.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.PartnerListAdapter;
import com.bribevan.db.DBHelper;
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
 * The activity is its own gesture listener, so onFling is driven both from dispatchTouchEvent and
 * from the root layout's touch listener.
 */
public class PartnerListActivity extends Activity implements SearchView.OnQueryTextListener,
		GestureDetector.OnGestureListener,View.OnTouchListener
{
	/**
	 * Intent extra key under which the tapped partner's id, not a display name, is passed to
	 * ChatActivity.
	 */
	public static final String PARTNER_NAME = "Partner Name";
	// Define a type for partner list key: key for asking partner name list
	public static final String PARTNER_LIST_PARAMS = "Simple=on";
	// Define a type for partner list path
	public static final String PARTNER_LIST_PATH = "Message/GetNameList.html";


	
	private String TAG = "PartnerListActivity";
	private ActionBar mActionBar;
	private Dialog waitDialog;
	
	private GestureDetector mGestureDetector;
	/**
	 * Minimum rightward travel, in MotionEvent.getX units, that onFling requires; it is compared
	 * only with x differences.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	/**
	 * Zero, so any fling with non-zero horizontal velocity passes the speed test.
	 */
	private int minVelocity = 0;

	
	private EditText mSearchView;
	private ListView mPartnerListView;
	/**
	 * Replaced, not mutated, on each load, together with the adapter built from it.
	 */
	private List<Partner> mPartnerList;
	private PartnerListAdapter adapter;
	/**
	 * True while mMsgReceiver is registered; guards every register and unregister call, since
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean isRegister;
	
	// Message codes for the partner list handler
    public static final int EVENT_INIT_DATA             = 100;
    public static final int EVENT_INIT_SELF_DATA        = 101;
	public static final int EVENT_INIT_DATA_ARRAY = 102;
	/**
	 * Carries no payload; asks the handler to run getPartnerList again.
	 */
	public static final int EVENT_UPDATA_DATA = 1201;
	/**
	 * Carries no payload; only redraws the current adapter without fetching the list again.
	 */
	public static final int EVENT_UPDATA_DATA_COUNT = 2201;
	/**
	 * Built during construction on the main thread, so its messages run there and may touch views.
	 */
	private PartnerListHandler mPartnerListHandler = new PartnerListHandler(this);

	/**
	 * Static and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity reachable; messages that arrive after it is collected are dropped.
	 */
	static class PartnerListHandler extends Handler {
		WeakReference<PartnerListActivity> mActivity;

		PartnerListHandler(PartnerListActivity barChartActivity) {
			mActivity = new WeakReference<PartnerListActivity>(
					barChartActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			PartnerListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The payload is already a List<Partner>; it is re-sorted but not written back to
			// TaskPartenter.
			if (msg.what == EVENT_INIT_SELF_DATA) {
				// hide() keeps the dialog for the next load; it is only dismissed in onDestroy.
				theActivity.waitDialog.hide();
				if (theActivity.mPartnerList != null){
					theActivity.mPartnerList.clear();
				}
				theActivity.mPartnerList =  theActivity.sortList((List<Partner>)msg.obj);
				theActivity.adapter = new PartnerListAdapter(theActivity.getApplicationContext(), theActivity.mPartnerList);
				if (theActivity.adapter!=null) {
					theActivity.mPartnerListView.setAdapter(theActivity.adapter);
				}
			}

			// This if is separate from the else-if chain below, so an EVENT_INIT_SELF_DATA message
			// is also tested against the later codes and matches none of them.
			if (msg.what == EVENT_INIT_DATA) {
				theActivity.waitDialog.hide();
				if (theActivity.mPartnerList != null){
					theActivity.mPartnerList.clear();
				}
				// The payload is a JSONObject; it is turned back into text because AppUtils.parse
				// takes a String.
				String json = ((JSONObject) msg.obj).toString();
				theActivity.mPartnerList = theActivity.sortList(AppUtils.parse(json));
				if(TaskPartenter.getInstance().getmImPartnerList()!=null){
					TaskPartenter.getInstance().getmImPartnerList().clear();
				}
				TaskPartenter.getInstance().setmImPartnerList(theActivity.mPartnerList);
				theActivity.adapter = new PartnerListAdapter(theActivity.getApplicationContext(), theActivity.mPartnerList);
				if (theActivity.adapter!=null) {
					theActivity.mPartnerListView.setAdapter(theActivity.adapter);
				}
			} else if(msg.what == EVENT_INIT_DATA_ARRAY){
				theActivity.waitDialog.hide();
				if (theActivity.mPartnerList != null){
					theActivity.mPartnerList.clear();
				}
				// Same steps as EVENT_INIT_DATA, except that the payload is already the raw
				// response string.
				theActivity.mPartnerList = theActivity.sortList(AppUtils.parse((String) msg.obj));
				if(TaskPartenter.getInstance().getmImPartnerList()!=null){
					TaskPartenter.getInstance().getmImPartnerList().clear();
				}
				TaskPartenter.getInstance().setmImPartnerList(theActivity.mPartnerList);
				theActivity.adapter = new PartnerListAdapter(theActivity.getApplicationContext(), theActivity.mPartnerList);
				if (theActivity.adapter!=null) {
					theActivity.mPartnerListView.setAdapter(theActivity.adapter);
				}
			} else if(msg.what == EVENT_UPDATA_DATA){
				// Dropping any other queued EVENT_UPDATA_DATA collapses a burst of notifications
				// into one reload.
				theActivity.mPartnerListHandler.removeMessages(EVENT_UPDATA_DATA);
				theActivity.getPartnerList();
			} else if(msg.what == EVENT_UPDATA_DATA_COUNT){
				// The adapter is null until the first load completes, so an early count update is
				// ignored.
				if (theActivity.adapter!=null) {
					theActivity.adapter.notifyDataSetChanged();
				}
				Log.d("EVENT_UPDATA_DATA_COUNT","updata");
			}
		}
	}

	/**
	 * Given mPartnerListHandler in onCreate, so the broadcasts it receives can post update codes
	 * here.
	 */
	private NormalMsgReceiver mMsgReceiver = new NormalMsgReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with AppUtils.removeActivity in onDestroy.
		AppUtils.addActivity(this);
		setContentView(R.layout.partner_list_activity);
		LinearLayout mLinearLayout = (LinearLayout)findViewById(R.id.partner_list_activity);
		// Being long-clickable makes the layout claim the down event, so it keeps receiving the
		// rest of the gesture for the detector.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		
		mGestureDetector = new GestureDetector(this);
		
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, getResources().getString(R.string.partnerList));


		mMsgReceiver.setmHandler(mPartnerListHandler);


		// initViews must run first: it creates waitDialog, which getPartnerList shows.
		initViews();
		getPartnerList();

	}
	/**
	 * Builds a new alert on each call with a fixed title; used here to report that there is no
	 * network.
	 */
	public void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PartnerListActivity.this);
		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.create().show();
	}
	// Shows the cached partner list, or requests it from the server
	private void getPartnerList()
	{
        if(TaskPartenter.getInstance().getmImPartnerList()!= null){
            TaskPartenter.getInstance().setmImPartnerList(null);
        }
        if(TaskPartenter.getInstance().getmImPartnerList() != null){
            if(TaskPartenter.getInstance().getmImPartnerList().size() !=0){
                Message msg=new Message();
                msg.what= EVENT_INIT_SELF_DATA;
                msg.obj = TaskPartenter.getInstance().getmImPartnerList();
                if (mPartnerListHandler!=null)
                {
                    mPartnerListHandler.sendMessage(msg);
                }
            }else {
                if(!InternetOperations.checkNetWorkState(PartnerListActivity.this))
                {
                    showMessage(getResources().getString(R.string.checkNetworkState));
                }
                else {
                    //当集合不存在和集合没有数据并连接了网络的时候，就创建一个对象，传入Handler对象，并执行线程方法
                    //先判断有没有网络，避免资源浪费
                    waitDialog.show();

                    String PATH =PARTNER_LIST_PATH;

                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("Simple", "on"));
                    URLEncodedUtils.format(nvps, "UTF-8");
                    String urlString = InternetOperations.getInstance().createURLString(PATH , URLEncodedUtils.format(nvps, "UTF-8"));

                    NetTask mNetTask = new NetTask(urlString, mPartnerListHandler, PartnerListActivity.this,EVENT_INIT_DATA);

                    mNetTask.setmArrayCode(EVENT_INIT_DATA_ARRAY);
                    NetTaskManager.getInstance().addDownloadTask(mNetTask);
                }
            }
        }else {
            // With no network, only an alert is shown and no task is queued, so the list stays
            // empty until getPartnerList runs again, for example on EVENT_UPDATA_DATA.
            if(!InternetOperations.checkNetWorkState(PartnerListActivity.this))
            {
                showMessage(getResources().getString(R.string.checkNetworkState));
            }
            else {
                //当集合不存在和集合没有数据并连接了网络的时候，就创建一个对象，传入Handler对象，并执行线程方法
                //先判断有没有网络，避免资源浪费
                waitDialog.show();

                String PATH = PARTNER_LIST_PATH;

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("Simple", "on"));
                URLEncodedUtils.format(nvps, "UTF-8");
                // URLEncodedUtils.format turns the single pair into "Simple=on", the same text as
                // PARTNER_LIST_PARAMS, and createURLString combines it with PARTNER_LIST_PATH.
                String urlString = InternetOperations.getInstance().createURLString(PATH, URLEncodedUtils.format(nvps, "UTF-8"));

                // The handler expects EVENT_INIT_DATA with a JSONObject payload and
                // EVENT_INIT_DATA_ARRAY with a String payload, so the task is given both codes.
                NetTask mNetTask = new NetTask(urlString, mPartnerListHandler, PartnerListActivity.this, EVENT_INIT_DATA);

                mNetTask.setmArrayCode(EVENT_INIT_DATA_ARRAY);
                NetTaskManager.getInstance().addDownloadTask(mNetTask);
            }
        }
	}
	// Partners with unread messages are moved to the top
	private List<Partner> sortList(List<Partner> list) {
		// Each unread partner is inserted at index 0, so unread ones end up in reverse input
		// order: input A (unread), B, C (unread) gives C, A, B. A new list is returned; an empty
		// input gives an empty list, and a null input throws NullPointerException.
		List<Partner> tmpl = new ArrayList<Partner>();
		DBHelper dbh = DBHelper.getInstance(this);
		for (Partner p : list) {
			// One database count query runs per partner.
			if (dbh.noReadMsgCount(p.getId()) > 0) {
				tmpl.add(0, p);
			} else {
				tmpl.add(p);
			}
		}

		return tmpl;
	}

	private void showWaitDialog()
	{
		waitDialog.show();
	}

	private void disMissWaitDialog()
	{
		waitDialog.dismiss();
	}

	private void initViews()
	{
		mPartnerListView = (ListView) findViewById(R.id.partnerList);
		mSearchView = (EditText)findViewById(R.id.searchView);
		setupSearchView();
		// Lets setFilterText in the search listener filter through the adapter's Filter;
		// clearTextFilter restores the full list.
		mPartnerListView.setTextFilterEnabled(true);
		mPartnerListView.setOnItemClickListener(getOnItemClickListener());
		waitDialog = AppUtils.createLoadingDialog(this);
	}

	private AdapterView.OnItemClickListener getOnItemClickListener()
	{
		return new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) 
			{
				// Reads the item from the adapter currently attached to the list, which is what
				// position arg2 indexes.
				Partner p = (Partner) mPartnerListView.getAdapter().getItem(arg2);
				RelativeLayout partnerCell = (RelativeLayout) arg1;
				Log.d(TAG, "Selected partner name = " + p.getId());
				Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
				intent.putExtra(PARTNER_NAME, p.getId());
				// Hides the unread badge at once; the stored state is updated afterwards through
				// updateMsgState.
				partnerCell.findViewById(R.id.msgNum).setVisibility(View.GONE);
				// The receiver is unregistered before ChatActivity starts and is registered again
				// by onResume when the user returns.
				if(isRegister){
					isRegister = false;
					unregisterReceiver(mMsgReceiver);
				}
				startActivity(intent);
				// onResume does not reload, so the list order reflects this change only on the
				// next load.
				updateMsgState(p.getId());
			}
		};
	}

	
	private void updateMsgState(String fromName)
	{
		DBHelper.getInstance(getApplicationContext()).updateMsgState(fromName);
	}
	
	
	// Filters the partner list by the text typed in the search field
	private void setupSearchView()
	{
		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field clears the filter instead of filtering by an empty string.
				String keyWord = mSearchView.getText().toString();
				if (TextUtils.isEmpty(keyWord)) {
					mPartnerListView.clearTextFilter();
				} else {
					mPartnerListView.setFilterText(keyWord);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		AppUtils.removeActivity(this);
		super.onDestroy();
		// dismiss(), unlike the handler's hide(), releases the dialog window so it is not leaked
		// when the activity goes away.
		disMissWaitDialog();
		if(isRegister){
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		AppUtils.dissMissDialog();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		AppUtils.checkLoginFlag(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	
	//退出activity
	private void dofinish(){
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button finishes the activity, and the superclass result is still returned.
		if (item.getItemId() == android.R.id.home )
		{
			dofinish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onQueryTextChange(String arg0) {
		if (TextUtils.isEmpty(arg0)) {
			mPartnerListView.clearTextFilter();
			} else {
			mPartnerListView.setFilterText(arg0.toString());
			}
			return true;
	}

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		// Returning false leaves submit handling to the SearchView default.
		return false;
	}



	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {

		// A new filter is built on every resume but is used only when the receiver is not already
		// registered.
		IntentFilter filter = new IntentFilter();
		AppUtils.setupFilter(filter);

		if(!this.isRegister){
			isRegister = true;
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeds every touch to the detector before normal dispatch, so a fling over the list,
		// which consumes its own touches, still reaches onFling; the detector's result is ignored
		// so the list keeps working.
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	// A mostly horizontal fling to the right closes the activity
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean flag = false;
		// A leftward fling matches this first branch and does nothing, so false is returned.
		if ((e1.getX() - e2.getX() > verticalMinDistance)
				&& Math.abs(velocityX) > minVelocity) 
		{
			
		}
		else  if((e2.getX() - e1.getX() > verticalMinDistance)
				&& Math.abs(velocityX) > minVelocity)
		{    
           // Together the two tests require the rightward travel dx to exceed |dy|: from (100,200)
           // to (400,260) gives dx 300 and dy 60 and finishes, while ending at (400,550) gives dy
           // 350 and is ignored.
           if ( (e2.getX() - e1.getX()) > (e2.getY() - e1.getY())
            		&&( (e2.getX() - e1.getX()) > (e1.getY() - e2.getY())) )
           {   
              dofinish();
              flag = true;
           }
		}
		
		// True only when the activity was finished.
		return flag;
	}
	
}
