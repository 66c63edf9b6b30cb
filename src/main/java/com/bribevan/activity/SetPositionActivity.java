/*
 * Lets the user browse a server-side folder tree and pick an upload destination. The breadcrumb
 * stack mNetPathItems is copied from the SelectPath singleton at start. Navigation stores the
 * target folder in the get* fields through setGetDocument and queues a NetTask. SetPositionHandler
 * gets the JSON reply on the UI thread, fills mDocumentItems through addData, may push the folder
 * onto the stack, and rebinds both lists. Confirming copies the stack back into SelectPath before
 * finishing; the back key, the action-bar back button and a rightward fling either pop one level
 * or close the screen.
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
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.SampleDocumentAdapter;
import com.bribevan.adapter.SelectFoladerListAdapter;
import com.bribevan.entity.DocumentItem;
import com.bribevan.entity.NetPathItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.SelectPath;
import com.bribevan.widget.HorizontalListView;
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

public class SetPositionActivity extends Activity implements OnGestureListener, OnTouchListener{
	private ActionBar mActionBar;
	private TextView mBtnLeft;
	private TextView mBtnRight;
	private HorizontalListView mPathList;
	private ListView mFloadListView;
	/**
	 * Contents of the folder being shown in the lower list. addData refills it, and navigation
	 * clears it before a new request.
	 */
	private ArrayList<DocumentItem> mDocumentItems = new ArrayList<DocumentItem>();
	private SelectFoladerListAdapter mSelectFoladerListAdapter;
	private SampleDocumentAdapter mSampleDocumentAdapter;
	private GestureDetector mGestureDetector;
	private Dialog waitDialog;
	/**
	 * The handler is static and reaches the activity only through a weak reference, so queued
	 * network replies do not keep a finished activity in memory.
	 */
	private SetPositionHandler mSetPositionHandler =new SetPositionHandler(this);
	/**
	 * Breadcrumb stack: index 0 is the root and the last element is the current folder. Many
	 * methods read get(size()-1), so the stack must never be empty.
	 */
	private ArrayList<NetPathItem> mNetPathItems = new ArrayList<NetPathItem>();
	/**
	 * Tags a forward-navigation reply: the handler shows the contents and also pushes the
	 * requested folder. EVENT_BACK_DATA only shows the contents.
	 */
	public final static int EVENT_INIT_DATA = 429;
    public final static int EVENT_FAIL = 102;
    public final static int EVENT_BACK_DATA = 103;
    public final static int PATH_ITEM_NOMAL = 100;
    public final static int PATH_ITEM_END = 101;

	/**
	 * The folder being requested. These values become the query parameters, the fields of the
	 * entry pushed on an EVENT_INIT_DATA reply, and the fallback owner type and shared flag in
	 * addData.
	 */
	private String getOwnerType = "";
	private String getParentID = "";
	private String getOwnerID = "";
	private String getName = "文档";
	private boolean getShared = false;
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * Share-list flag of the top-level branch being browsed. It is copied into every NetPathItem
	 * pushed later, so folders deeper in the branch keep it.
	 */
	private boolean issharelist = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(this);
		mActionBar = getActionBar();
		setContentView(R.layout.activity_set_position);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_set_position);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "选择上传位置");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar, mHeadRightListener, "新建文件夹");
		waitDialog = AppUtils.createLoadingDialog(SetPositionActivity.this);
		// initDtata copies SelectPath.mPathItems after this reset. Whatever the reset leaves is
		// the starting stack, and it needs at least one entry.
		SelectPath.getInstance().resetselectPath();
		initView();
		registerCallback();
		initDtata();
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);	
		JPushInterface.onPause(this);
	}
	@Override
	protected void onResume() {
		// Reloads the current top folder as a back request, so returning from the new-folder
		// screen shows fresh contents without pushing a duplicate entry.
		setGetDocument(new NetPathItem(mNetPathItems.get(mNetPathItems.size() - 1).getOwnerType(),mNetPathItems.get(mNetPathItems.size() - 1).getParentID(),
				mNetPathItems.get(mNetPathItems.size() - 1).getmName(),mNetPathItems.get(mNetPathItems.size() - 1).getOwnerId(),mNetPathItems.get(mNetPathItems.size() - 1).getShared(),
				mNetPathItems.get(mNetPathItems.size() - 1).isSharedlist()), true);
		// startNewFload unregisters the receiver when it opens the new-folder screen. isRegister
		// keeps registration and unregistration paired so neither runs twice.
		if (!isRegister)
		{
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			this.registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
	private OnClickListener mBackListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the root on the stack means there is nowhere to go up, so the screen closes.
			// Otherwise the top is popped and the parent is reloaded; for example [root, A, B]
			// becomes [root, A] and A is requested.
			if(mNetPathItems.size()==1)
			{
				dofinish();
			}
			else if(mNetPathItems.size()>1)
			{
				NetPathItem mPathItem;
				mDocumentItems.clear();
				mNetPathItems.remove(mNetPathItems.size()-1);
				mPathItem = mNetPathItems.get(mNetPathItems.size()-1);
				mBtnRight.setText("选定："+mPathItem.getmName());
				setGetDocument(mPathItem, true);
			}
		}
	};
	private OnClickListener mHeadRightListener = new OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			newfload();
		}
	};
	private OnClickListener mButtomRight = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Copies the whole stack into SelectPath so the caller can read the chosen path. Its
			// last entry is the destination.
			SelectPath.getInstance().mPathItems.clear();
			for(int i=0;i<mNetPathItems.size();i++)
			{
				SelectPath.getInstance().mPathItems.add(mNetPathItems.get(i));
			}
			dofinish();
		}
	};
	/**
	 * Cancel closes without writing SelectPath, so the reset path from onCreate stays in place.
	 */
	private OnClickListener mButtomLeft = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dofinish();
		}
	};
	private void initView() {
		mPathList = (HorizontalListView) findViewById(R.id.horizon_listview);
		mFloadListView = (ListView) findViewById(R.id.select_List);
		mBtnLeft = (TextView) findViewById(R.id.btnleft);
		mBtnRight = (TextView) findViewById(R.id.btnright);
	}

	private void registerCallback() {
		mBtnLeft.setOnClickListener(mButtomLeft);
		mBtnRight.setOnClickListener(mButtomRight);
		mPathList.setOnItemClickListener(mPathItemClick);
		mFloadListView.setOnItemClickListener(mFolderItemClick);
	}
	
	private void initDtata() {
		mNetPathItems.clear();
		for(int i=0;i<SelectPath.getInstance().mPathItems.size();i++)
		{
			mNetPathItems.add(SelectPath.getInstance().mPathItems.get(i));
		}
		
		if(mNetPathItems.size()>1)
		{
			// Index 1 is the first folder below the root. Its flag restores issharelist for a path
			// that was restored rather than browsed.
			issharelist = mNetPathItems.get(1).isSharedlist();
		}
		mBtnRight.setText("选定："+mNetPathItems.get(mNetPathItems.size()-1).getmName());
		setGetDocument(mNetPathItems.get(mNetPathItems.size()-1),true);
		mSelectFoladerListAdapter = new SelectFoladerListAdapter(this,mNetPathItems,mSetPositionHandler);
		mSampleDocumentAdapter = new SampleDocumentAdapter(this,mDocumentItems,mSetPositionHandler);
		if (mSetPositionHandler != null) {
			// Message 1001 binds the adapters and hides the dialog, so the lists appear before any
			// reply arrives.
			mSetPositionHandler.sendEmptyMessage(1001);
		}
	}
	
	private void dofinish()
	{
		finish();
	}
	private void newfload()
	{
		// && binds tighter than ||, so creation is blocked when OwnerType is empty or when it is
		// "(User)" and shared. This test uses the last requested folder, and startNewFload checks
		// the same rule again against the stack top.
		if(getOwnerType.length()==0||getOwnerType.equals("(User)") && getShared)
		{
			AppUtils.showMessage(this, "此处不可新建文件夹");
		}
		else
		{
			startNewFload();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Same pop-or-close logic as mBackListener. Other keys, and back events that are not
		// ACTION_DOWN, go to the default handling.
		if ((keyCode == event.KEYCODE_BACK) && event.getAction() == event.ACTION_DOWN) {
			if(mNetPathItems.size()==1)
			{
				dofinish();
			}
			else if(mNetPathItems.size()>1)
			{
				NetPathItem mPathItem;
				mDocumentItems.clear();
				mNetPathItems.remove(mNetPathItems.size()-1);
				mPathItem = mNetPathItems.get(mNetPathItems.size()-1);
				mBtnRight.setText("选定："+mPathItem.getmName());
				setGetDocument(mPathItem, true);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private OnItemClickListener mPathItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			NetPathItem mPathItem = mNetPathItems.get(position);

			// Clicking the current crumb does nothing. Clicking an earlier one trims the stack
			// down to it: position 1 in [root, A, B, C] removes C and B, then reloads A as a back
			// request.
			if(position!=mNetPathItems.size()-1)
			{
				mDocumentItems.clear();
				while(position<mNetPathItems.size()-1)
				{
					mNetPathItems.remove(mNetPathItems.size()-1);
				}
				mBtnRight.setText("选定："+mPathItem.getmName());
				setGetDocument(mPathItem, true);

			}
		}
	};
	
	private OnItemClickListener mFolderItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			DocumentItem mDocumentItem = mDocumentItems.get(position);
			// Only type 200 entries, the folders parsed from "Data", can be opened. Type 202
			// entries are files.
			if(mDocumentItem.getmType()==200)
			{
				// At the root, the folder picked here starts a branch, and its shared flag becomes
				// the branch's share-list flag.
				if(mNetPathItems.size()==1)
				{
					issharelist = mDocumentItem.isShared();
				}
				// The entry is not pushed here. The handler pushes it from the get* fields only
				// when the reply arrives, so an offline or failed request leaves the stack
				// unchanged. The folder's RecordID becomes the ParentID of the request.
				setGetDocument(new NetPathItem(mDocumentItem.getOwnerType(),mDocumentItem.getRecordID(),mDocumentItem.getmName(),mDocumentItem.getOwnerId(),
						mDocumentItem.isShared(),issharelist),false);
				
			}
		}
	};
	private void startNewFload()
	{	
		if(mNetPathItems.get(mNetPathItems.size()-1).getOwnerType().length()==0||mNetPathItems.get(mNetPathItems.size()-1).getOwnerType().equals("(User)") && mNetPathItems.get(mNetPathItems.size()-1).getShared())
		{
			AppUtils.showMessage(this, "此处不可新建文件夹");
		}
		else
		{
			Intent mIntent = new Intent();
			mIntent.putExtra("OwnerType", mNetPathItems.get(mNetPathItems.size()-1).getOwnerType());
			mIntent.putExtra("ParentID", mNetPathItems.get(mNetPathItems.size()-1).getParentID());
			mIntent.putExtra("getOwnerID", mNetPathItems.get(mNetPathItems.size()-1).getOwnerId());
			mIntent.setClass(this, CreatFloadActivity.class);
			this.startActivity(mIntent);
			// onResume registers the receiver again when the user comes back.
			if(isRegister)
			{
				isRegister = false;
				this.unregisterReceiver(mMsgReceiver);
			}
		}
	}
	static class SetPositionHandler extends Handler {
		WeakReference<SetPositionActivity> mActivity;

		SetPositionHandler(SetPositionActivity activity) {
			mActivity = new WeakReference<SetPositionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been collected, the message is dropped.
			SetPositionActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case EVENT_INIT_DATA:
					theActivity.addData((JSONObject)msg.obj);
					// A successful forward reply pushes the requested folder unless its owner type
					// is empty.
					if(theActivity.getOwnerType.length()!=0)
					{
						theActivity.mNetPathItems.add(new NetPathItem(theActivity.getOwnerType,theActivity.getParentID,theActivity.getName,theActivity.getOwnerID,theActivity.getShared,theActivity.issharelist));
					}
					// Rebinding is queued as a separate message, so it runs after the stack and
					// contents have been updated.
					theActivity.mSetPositionHandler.sendEmptyMessage(1001);
					break;
				case EVENT_BACK_DATA:
					theActivity.addData((JSONObject)msg.obj);
					theActivity.mSetPositionHandler.sendEmptyMessage(1001);
					break;
				case EVENT_FAIL:
					AppUtils.showMessage(theActivity, "文件夹获取内容失败");
					// The dialog is hidden, not dismissed, so later requests can show it again.
					// onDestroy dismisses it.
					theActivity.waitDialog.hide();
					break;
				case 1001:
					theActivity.waitDialog.hide();
					// After an EVENT_INIT_DATA push, the stack top is the folder just opened.
					theActivity.mBtnRight.setText("选定："+theActivity.mNetPathItems.get(theActivity.mNetPathItems.size()-1).getmName());
					theActivity.mPathList.setAdapter(theActivity.mSelectFoladerListAdapter);
					theActivity.mFloadListView.setAdapter(theActivity.mSampleDocumentAdapter);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * Builds the query from the get* fields, URL-encoded as UTF-8, for example
	 * "OwnerType=%28User%29&ParentID=42&OwnerID=7&Shared=true". The reply is tagged
	 * EVENT_INIT_DATA, so the folder is pushed when it succeeds.
	 */
	public void getNetDocument()
	{
		if(InternetOperations.checkNetWorkState(this))
		{
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("OwnerType", getOwnerType));
			nvps.add(new BasicNameValuePair("ParentID", getParentID));
			nvps.add(new BasicNameValuePair("OwnerID", getOwnerID));
			nvps.add(new BasicNameValuePair("Shared",String.valueOf(getShared)));
			String urlString = InternetOperations.getInstance().createURLString("App/Document/Catalogue.html",URLEncodedUtils.format(nvps, HTTP.UTF_8));
			// The dialog stays up until message 1001 or EVENT_FAIL. When offline, only a message
			// is shown and nothing is queued.
			waitDialog.show();
			NetTask mNetTask = new NetTask(urlString,mSetPositionHandler,this,EVENT_INIT_DATA);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		}
		else
		{
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}
	/**
	 * Same request as getNetDocument, but the reply is tagged EVENT_BACK_DATA, so the stack is
	 * left as it is.
	 */
	public void getBackNetDocument()
	{
		if(InternetOperations.checkNetWorkState(this))
		{
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("OwnerType", getOwnerType));
			nvps.add(new BasicNameValuePair("ParentID", getParentID));
			nvps.add(new BasicNameValuePair("OwnerID", getOwnerID));
			nvps.add(new BasicNameValuePair("Shared",String.valueOf(getShared)));
			String urlString = InternetOperations.getInstance().createURLString("App/Document/Catalogue.html",URLEncodedUtils.format(nvps, HTTP.UTF_8));
			waitDialog.show();
			NetTask mNetTask = new NetTask(urlString,mSetPositionHandler,this,EVENT_BACK_DATA);
			NetTaskManager.getInstance().addDownloadTask(mNetTask);
		}
		else
		{
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}
	/**
	 * Replaces the contents with the parsed reply. "Data" (folders) is checked first, so "Files"
	 * is ignored when both are present. A JSONException stops parsing and keeps the entries read
	 * before it.
	 */
	private void addData(JSONObject jObject)
	{
		mDocumentItems.clear();
		try
		{
			if (jObject.has("Data"))
			{
				String mSerialID;
				String mOwnerType;
				String mOwnerID;
				String mRecordID;
				String mName;
				String mDete;
				boolean isShare;
				JSONArray data = jObject.getJSONArray("Data");
				
				if(data!=null)
				{
					for(int i=0;i<data.length();i++)
					{
						JSONObject mdocument = data.getJSONObject(i);
						if(mdocument.has("SerialID"))
						{
							mSerialID = mdocument.getString("SerialID");
						}
						else
						{
							mSerialID ="";
						}
						if(mdocument.has("OwnerType"))
						{
							mOwnerType = mdocument.getString("OwnerType");
						}
						else
						{
							// Entries without an owner type inherit the owner type of the folder
							// being listed.
							mOwnerType = getOwnerType;
						}
						if(mdocument.has("OwnerID"))
						{
							mOwnerID = mdocument.getString("OwnerID");
						}
						else
						{
							mOwnerID ="";
						}
						// RecordID and Name are required, and a missing one throws JSONException,
						// which ends the loop.
						mRecordID = mdocument.getString("RecordID");
						mName = mdocument.getString("Name");
						mName = mName.replace("?", "");
						if(mdocument.has("Shared"))
						{
							isShare = mdocument.getBoolean("Shared");
						}
						else
						{
							isShare = getShared;
						}
						if(mdocument.has("Created"))
						{
							mDete = mdocument.getString("Created");
						}
						else
						{
							mDete = "";
						}
						DocumentItem mDocumentItem = new DocumentItem(200,mSerialID,mName,mRecordID,mOwnerType,isShare);
						mDocumentItem.setmDate(mDete);
						mDocumentItem.setOwnerId(mOwnerID);
						
						// Top-level folders with empty names get display labels: company
						// documents, personal user documents, or shared user documents, chosen by
						// owner type and shared flag.
						if(mDocumentItem.getOwnerType().equals("(Company)") && mDocumentItem.getmName().length()==0)
						{
							mDocumentItem.setmName("公司文档");
						}
						else if(mDocumentItem.getOwnerType().equals("(User)") && mDocumentItem.getmName().length()==0&& !mDocumentItem.isShared())
						{
							mDocumentItem.setmName("我的文档");
						}
						else if(mDocumentItem.getOwnerType().equals("(User)") && mDocumentItem.getmName().length()==0&& mDocumentItem.isShared())
						{
							mDocumentItem.setmName("共享文档");
						}
						mDocumentItems.add(mDocumentItem);
					}
				}
			}
			else if(jObject.has("Files"))
			{
				String mSerialID;
				String mOwnerType;
				String mOwnerID;
				String mRecordID;
				String mName;
				String mDete;
				boolean isShare ;
				String size;
				// Every file field except OwnerID is required. Owner type and shared flag come
				// from the request, not from the file.
				JSONArray file = jObject.getJSONArray("Files");
				if(file!=null)
				{
					for(int i=0;i<file.length();i++)
					{
						JSONObject mfile = file.getJSONObject(i);
						mSerialID = mfile.getString("SerialID");
						if(mfile.has("OwnerID"))
						{
							mOwnerID = mfile.getString("OwnerID");
						}
						else
						{
							mOwnerID = "";
						}
						mOwnerType = getOwnerType;
						
						mRecordID = mfile.getString("RecordID");
						mName = mfile.getString("FileName");
						mName = mName.replace("?", "");
						size = mfile.getString("Size");
						isShare = getShared;
						mDete = mfile.getString("LastWrite");
						DocumentItem mDocumentItem = new DocumentItem(202,mSerialID,mName,mRecordID,mOwnerType,isShare);
						mDocumentItem.setmDate(mDete);
						mDocumentItem.setmSize(size);
						mDocumentItem.setOwnerId(mOwnerID);
						mDocumentItems.add(mDocumentItem);
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * isback true refreshes the folder without pushing it (pop, trim, resume). false pushes it on
	 * success.
	 */
	private void setGetDocument(NetPathItem mNetPathItem,boolean isback)
	{
		getOwnerType = mNetPathItem.getOwnerType();
		getParentID = mNetPathItem.getParentID();
		getShared = mNetPathItem.getShared();
		getOwnerID = mNetPathItem.getOwnerId();
		getName = mNetPathItem.getmName();
		if(isback)
		{
			getBackNetDocument();
		}
		else
		{
			getNetDocument();
		}
	}
	@Override
	protected void onDestroy()
	{
		AppUtils.removeActivity(this);
		// Dismissing the dialog before the window goes away avoids leaking it.
		waitDialog.dismiss();
		if (isRegister)
		{
			isRegister = false;
			this.unregisterReceiver(mMsgReceiver);
		}
		super.onDestroy();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{

		// Every event goes to the detector before normal dispatch, so a swipe is seen even when it
		// starts over a list child that consumes touches.
		mGestureDetector.onTouchEvent(ev);//让 GestureDetector 响应触碰事件
		return super.dispatchTouchEvent(ev);

	}
    /** 最小滑动的距离 */
    private int verticalMinDistance = AppUtils.mRightOutX;

    /** 滑动的最小速度 */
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
        // Leftward flings are ignored. Because minVelocity is 0, any rightward fling longer than
        // AppUtils.mRightOutX qualifies.
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
        } else if (e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {

            // The horizontal travel must exceed the vertical drift. For example, a fling from
            // (100,200) to (400,260) gives 300 > 60 and closes the screen if 300 exceeds
            // mRightOutX.
            if (e2.getX() - e1.getX() > Math.abs(e2.getY() - e1.getY())
                    && e2.getX() - e1.getX() > Math.abs(e1.getY() - e2.getY())) {
				// Closes like cancel, without writing the path to SelectPath.
				dofinish();
                result = true;
            }
        }		
		return result;
	}
}
