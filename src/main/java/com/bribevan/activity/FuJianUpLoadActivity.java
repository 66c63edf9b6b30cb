/*
 * Lets the user pick a remote folder as the upload target for one local file, whose path arrives
 * in the "path" intent extra. The breadcrumb list mNetPathItems starts as a copy of the SelectPath
 * singleton's list, and its last entry is always the folder on screen. setGetDocument stores that
 * folder's query values in the get* fields and queues a catalogue request; the response comes back
 * on SetPositionHandler, which parses it with addData and rebinds both lists. The upload button
 * queues a LoadItem in DowanloadManager, starts DownloadService, and dofinish returns to one of
 * two download screens chosen by returnid.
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.SampleDocumentAdapter;
import com.bribevan.adapter.SelectFoladerListAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.DocumentItem;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.entity.NetPathItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.SelectPath;
import com.bribevan.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for gestures so that a rightward swipe anywhere on the screen leaves it through
 * dofinish.
 */
public class FuJianUpLoadActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener{

	private HorizontalListView mPathList;
	private ListView mFloadListView;
	
	/**
	 * Listing of the folder on screen, shared with SampleDocumentAdapter; addData empties and
	 * refills it on every response, type 200 entries are folders and type 202 entries are files.
	 */
	private ArrayList<DocumentItem> mDocumentItems = new ArrayList<DocumentItem>();

	/**
	 * Created at field initialisation, so the adapters built in initDtata can be handed this
	 * handler.
	 */
	private SetPositionHandler mSetPositionHandler = new SetPositionHandler(this);
	public static final int EVENT_FAIL = 102;
	public static final int EVENT_UPLOAD_START = 304;
	public static final int EVENT_FINISH = 305;
	public static final int PATH_ITEM_NOMAL = 100;
	public static final int PATH_ITEM_END = 101;
	/**
	 * Breadcrumb stack shown by SelectFoladerListAdapter: index 0 is the root and the last element
	 * is the current folder; navigation pops it or, through EVENT_INIT_DATA, pushes to it.
	 */
	private ArrayList<NetPathItem> mNetPathItems = new ArrayList<NetPathItem>();

	/**
	 * The get* fields hold the folder last passed to setGetDocument; the fetch methods, addData's
	 * defaults, addUpload's checks and the EVENT_INIT_DATA push all read them.
	 */
	private String getOwnerType = "";
	private String getParentID = "";
	private String getOwnerID = "";
	private String getName = "文档";
	private boolean getShared = false;
	/**
	 * Read from the "returnid" extra; 0 sends dofinish to FuJianDowanloadActivity and any other
	 * value to TaskFuJianDowanloadActivity.
	 */
	private int returnid  = 0;
	
	private GestureDetector mGestureDetector;
	private ActionBar mActionBar;
	private SampleDocumentAdapter mSampleDocumentAdapter;
	private SelectFoladerListAdapter mSelectFoladerListAdapter;
	
	private Dialog waitDialog;
	/**
	 * Tracks whether mMsgReceiver is registered so every unregister has a matching register;
	 * startNewFload and onDestroy clear it, and onResume registers again.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * Shared-list flag copied into each NetPathItem this screen builds; it comes from the second
	 * breadcrumb or from the folder tapped while at the root.
	 */
	private boolean issharelist = false;
	/**
	 * The file to upload, built as a type 202 item, the same code addData gives files.
	 */
	private LocalDocumentItem mLocalDocumentItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(FuJianUpLoadActivity.this);
		mActionBar = getActionBar();
		setContentView(R.layout.activity_up_fujian);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_set_position);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		AppUtils.setDefaultActionBar(FuJianUpLoadActivity.this,mActionBar);
		AppUtils.setTitle(mActionBar, "选择上传位置");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar, mHeadRightListener, "上传");
		returnid = getIntent().getIntExtra("returnid", 0);
		waitDialog = AppUtils.createLoadingDialog(FuJianUpLoadActivity.this);
		// initView must run before registerCallback, which sets listeners on those views, and
		// initDtata runs last because it starts a fetch and posts the message that binds the
		// adapters.
		initView();
		registerCallback();
		initDtata();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(FuJianUpLoadActivity.this);
		
	}
	@Override
	protected void onResume() {
		// Reloads the current folder each time the screen comes to the front, for example after
		// CreatFloadActivity, so new folders show up; isback is true so the reload does not push a
		// breadcrumb. This needs at least one breadcrumb.
		setGetDocument(new NetPathItem(mNetPathItems.get(mNetPathItems.size()-1).getOwnerType()
				, mNetPathItems.get(mNetPathItems.size()-1).getParentID(),
				mNetPathItems.get(mNetPathItems.size()-1).getmName(),
				mNetPathItems.get(mNetPathItems.size()-1).getOwnerId(),
				mNetPathItems.get(mNetPathItems.size()-1).getShared(),mNetPathItems.get(mNetPathItems.size()-1).isSharedlist()),true);
		// Registration happens here rather than in onCreate because startNewFload unregisters
		// before opening another screen.
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(FuJianUpLoadActivity.this);

	}

	private void initView() {
		
		mPathList = (HorizontalListView)findViewById(R.id.horizon_listview);
		mFloadListView = (ListView)findViewById(R.id.select_List);
	}
	
	private void registerCallback(){

		mPathList.setOnItemClickListener(mPathItemClick);
		mFloadListView.setOnItemClickListener(mFolderItemClick);
	}
	private void initDtata(){

		// The "path" extra is required; without it the File constructor throws.
		File mfile = new File(getIntent().getStringExtra("path"));
		mLocalDocumentItem = new LocalDocumentItem(202,mfile.getPath(),mfile.getName(),mfile.getParent(),false);
		mNetPathItems.clear();
		// Elements are copied into the local list so that popping breadcrumbs here leaves the
		// singleton's list unchanged.
		for (int i = 0 ; i<SelectPath.getInstance().mPathItems.size();i++){
			mNetPathItems.add(SelectPath.getInstance().mPathItems.get(i));
		}
		if (mNetPathItems.size()>1){
			issharelist = mNetPathItems.get(1).isSharedlist();
		}
		if (mNetPathItems.size()>0){
			// Loads the last breadcrumb as a back load, so it is not pushed a second time.
			setGetDocument(mNetPathItems.get(mNetPathItems.size()-1), true);
		}
		mSelectFoladerListAdapter = new SelectFoladerListAdapter(this, mNetPathItems,mSetPositionHandler);
		mSampleDocumentAdapter = new SampleDocumentAdapter(this, mDocumentItems,mSetPositionHandler);
		// Message 1001 binds the adapters, so both must be built before it is sent.
		if (mSetPositionHandler!=null) {
			mSetPositionHandler.sendEmptyMessage(1001);
		}
	}
	
	private View.OnClickListener mBackListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// At the root the screen is left; deeper, the last breadcrumb is popped and the parent
			// is reloaded with isback set so it is not pushed again. An empty stack does nothing.
			if (mNetPathItems.size()==1) {
				dofinish();
			}else if (mNetPathItems.size()>1) {
				mDocumentItems.clear();
				mNetPathItems.remove(mNetPathItems.size()-1);
				NetPathItem mPathItem = mNetPathItems.get(mNetPathItems.size()-1);
				setGetDocument(mPathItem,true);
			}

		}
	};
	
	private View.OnClickListener mHeadRightListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			addUpload();
		}
	};
	
	private View.OnClickListener mButtomRight = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			SelectPath.getInstance().mPathItems.clear();
			for (int i = 0;i<mNetPathItems.size();i++){
				SelectPath.getInstance().mPathItems.add(mNetPathItems.get(i));

			}
			dofinish();
		
		}
	};
	
	private View.OnClickListener mButtomLeft = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			dofinish();

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		// Same rule as mBackListener; returning true consumes the key so the default back handling
		// does not finish the activity.
		if (keyCode==KeyEvent.KEYCODE_BACK&&keyevent.getAction()==KeyEvent.ACTION_DOWN) {
			if (mNetPathItems.size()==1) {
				dofinish();
			}else if (mNetPathItems.size()>1) {
				mDocumentItems.clear();
				mNetPathItems.remove(mNetPathItems.size()-1);
				NetPathItem mPathItem = mNetPathItems.get(mNetPathItems.size()-1);
				setGetDocument(mPathItem,true);
			}
			return true;
		}
		return super.onKeyDown(keyCode, keyevent);
	}
	
	
	private AdapterView.OnItemClickListener mPathItemClick = new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item is read before any removal. Tapping the current folder does nothing;
			// otherwise entries are popped until the tapped one is last: with four entries,
			// tapping position 1 removes indexes 3 and 2, and then index 1 is reloaded.
			NetPathItem mPathItem = mNetPathItems.get(position);
			if (position==mNetPathItems.size()-1){
					return;
			}
			mDocumentItems.clear();
			while (position<mNetPathItems.size()-1){
				mNetPathItems.remove(mNetPathItems.size()-1);
			}
			setGetDocument(mPathItem,true);
		
		}
	};
	
	private AdapterView.OnItemClickListener mFolderItemClick = new AdapterView.OnItemClickListener(){
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only folders (type 200) open; tapping a file does nothing. isback is false, so the
			// new NetPathItem is pushed only once its contents have loaded.
			DocumentItem mDocumentItem = mDocumentItems.get(position);
			if (mDocumentItem.getmType()==200) {
				if (mNetPathItems.size()==1){
					issharelist = mDocumentItem.isShared();
				}

				setGetDocument(new NetPathItem(mDocumentItem.getOwnerType()
						,mDocumentItem.getRecordID()
						,mDocumentItem.getmName()
						,mDocumentItem.getOwnerId()
						,mDocumentItem.isShared(),issharelist),false);
			}

		}
	};
	
	/**
	 * CLEAR_TOP with SINGLE_TOP brings an existing instance of the target screen forward and
	 * closes the activities above it, including this one.
	 */
	private void dofinish(){
		Intent mIntent = null;
		if (returnid==0) {
			mIntent = new Intent(FuJianUpLoadActivity.this, FuJianDowanloadActivity.class);
		}else{
			mIntent = new Intent(FuJianUpLoadActivity.this, TaskFuJianDowanloadActivity.class);
		}
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mIntent); 
	}
	private void newfload(){
		if (getOwnerType.length()==0 ||
				(getOwnerType.equals("(User)")&&getShared)) {
			AppUtils.showMessage(FuJianUpLoadActivity.this,"此处不可新建文件夹");
		}else{
			startNewFload();
		}
	}
	
	/**
	 * Creating a folder is refused where the current owner type is empty or the folder is a shared
	 * "(User)" one. Otherwise the current folder's identifiers go to CreatFloadActivity, and the
	 * receiver is released until onResume registers it again.
	 */
	private void startNewFload(){
		if (mNetPathItems.get(mNetPathItems.size()-1).getOwnerType().length()==0 ||
				(mNetPathItems.get(mNetPathItems.size()-1).getOwnerType().equals("(User)")&&mNetPathItems.get(mNetPathItems.size()-1).getShared())) {
			AppUtils.showMessage(FuJianUpLoadActivity.this,"此处不可新建文件夹");
		}else{
			Intent mIntent = new Intent();
			mIntent.putExtra("OwnerType", mNetPathItems.get(mNetPathItems.size()-1).getOwnerType());
			mIntent.putExtra("ParentID", mNetPathItems.get(mNetPathItems.size()-1).getParentID());
			mIntent.putExtra("getOwnerID", mNetPathItems.get(mNetPathItems.size()-1).getOwnerId());
			mIntent.setClass(FuJianUpLoadActivity.this, CreatFloadActivity.class);
			startActivity(mIntent);
			if (isRegister) {
				isRegister = false;
				unregisterReceiver(mMsgReceiver);
			}
		}

	}

	
	
	/**
	 * Queues the catalogue request for the folder held in the get* fields; it matches
	 * getBackNetDocument except for the result code, EVENT_INIT_DATA, which makes the handler push
	 * the folder after parsing.
	 */
	public void getNetDocument(){
		InternetOperations.getInstance();
		if(InternetOperations.checkNetWorkState(FuJianUpLoadActivity.this)){
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("OwnerType",getOwnerType));
			nvps.add(new BasicNameValuePair("ParentID",getParentID));
			nvps.add(new BasicNameValuePair("OwnerID",getOwnerID));
			nvps.add(new BasicNameValuePair("Shared",String.valueOf(getShared)));
			// The four values are URL-encoded as UTF-8 into the query string of the catalogue
			// address.
			String urlString = InternetOperations.getInstance().createURLString("App/Document/Catalogue.html", URLEncodedUtils.format(nvps, "UTF-8"));
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString,mSetPositionHandler,FuJianUpLoadActivity.this,EVENT_INIT_DATA));
		}else{
			AppUtils.showMessage(FuJianUpLoadActivity.this,"请检查网络连接");
		}
		
	}
	/**
	 * Uses EVENT_INIT_BACK_DATA, so the result only refreshes the lists and leaves the breadcrumbs
	 * as they are.
	 */
	public void getBackNetDocument(){
		InternetOperations.getInstance();
		if(InternetOperations.checkNetWorkState(FuJianUpLoadActivity.this)){
			waitDialog.show();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("OwnerType",getOwnerType));
			nvps.add(new BasicNameValuePair("ParentID",getParentID));
			nvps.add(new BasicNameValuePair("OwnerID",getOwnerID));
			nvps.add(new BasicNameValuePair("Shared",String.valueOf(getShared)));
			String urlString = InternetOperations.getInstance().createURLString("App/Document/Catalogue.html", URLEncodedUtils.format(nvps, "UTF-8"));
			NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString,mSetPositionHandler,FuJianUpLoadActivity.this,EVENT_INIT_BACK_DATA));
		}else{
			AppUtils.showMessage(FuJianUpLoadActivity.this,"请检查网络连接");
		}
		
	}
	
	public static final int EVENT_INIT_DATA = 429;
	public static final int EVENT_INIT_BACK_DATA = 430;
	/**
	 * A response is read either as folders under "Data" or, when "Data" is absent, as files under
	 * "Files". Missing optional fields fall back to empty strings or to the current folder's owner
	 * type and shared flag, and "?" is removed from names. A JSONException stops parsing and keeps
	 * the items added so far.
	 */
	private void addData(final JSONObject jObject) {
		mDocumentItems.clear();
		try {
			if (jObject.has("Data")) {
				JSONArray data = jObject.getJSONArray("Data");
				if (data!=null) {
					for(int i = 0;i<data.length();i++){
						JSONObject mdocument = data.getJSONObject(i);
						String mSerialID = "";
						if (mdocument.has("SerialID")){
							mSerialID = mdocument.getString("SerialID");
						}
						String mOwnerType = getOwnerType;
						if (mdocument.has("OwnerType")){
							mOwnerType = mdocument.getString("OwnerType");
						}

						String mOwnerID = "";
						if (mdocument.has("OwnerID")){
							mOwnerID = mdocument.getString("OwnerID");
						}
						String mRecordID = mdocument.getString("RecordID");
						String mName = mdocument.getString("Name");
						mName = mName.replace("?","");
						boolean isShare = getShared;
						if (mdocument.has("Shared")) {
							isShare = mdocument.getBoolean("Shared");
						}
						String mDete ="";
						if (mdocument.has("Created")){
							mDete = mdocument.getString("Created");
						}
						DocumentItem mDocumentItem = new DocumentItem(200,mSerialID,mName,mRecordID,mOwnerType,isShare);
						mDocumentItem.setmDate(mDete);
						mDocumentItem.setOwnerId(mOwnerID);

						// Unnamed root entries get fixed labels: "(Company)" becomes company
						// documents, "(User)" becomes my documents when not shared and shared
						// documents when shared.
						if (mDocumentItem.getOwnerType().equals("(Company)")&&mDocumentItem.getmName().length()==0) {
							mDocumentItem.setmName("公司文档");
						}else if (mDocumentItem.getOwnerType().equals("(User)")&&mDocumentItem.getmName().length()==0&&!mDocumentItem.isShared()) {
							mDocumentItem.setmName("我的文档");
						}else if (mDocumentItem.getOwnerType().equals("(User)")&&mDocumentItem.getmName().length()==0&&mDocumentItem.isShared()) {
							mDocumentItem.setmName("共享文档");
						}
						mDocumentItems.add(mDocumentItem);
					}
				}
			}else {
				// For files, SerialID, RecordID, FileName, Size and LastWrite are required; owner
				// type and shared flag always come from the current folder.
				if (jObject.has("Files")) {
					JSONArray file = jObject.getJSONArray("Files");
					if (file!=null) {
						for(int i = 0;i<file.length();i++){
							JSONObject mfile = file.getJSONObject(i);
							String mSerialID = mfile.getString("SerialID");
							String mOwnerID = "";
							if (mfile.has("OwnerID")){
								mOwnerID = mfile.getString("OwnerID");
							}
							String mOwnerType = getOwnerType;
							String mRecordID = mfile.getString("RecordID");
							String mName = mfile.getString("FileName");
							mName = mName.replace("?", "");
							String size = mfile.getString("Size");
							boolean isShare = getShared;
							String mDete = mfile.getString("LastWrite");
							DocumentItem mDocumentItem = new DocumentItem(202,mSerialID,mName,mRecordID, mOwnerType,isShare);
							mDocumentItem.setmDate(mDete);
							mDocumentItem.setmSize(size);
							mDocumentItem.setOwnerId(mOwnerID);
							mDocumentItems.add(mDocumentItem);
						}
					}
				}
			}
						
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * isback true only refreshes the listing; false also lets EVENT_INIT_DATA push this folder,
	 * using getName as its label.
	 */
	private void setGetDocument(NetPathItem mNetPathItem,boolean isback){

		getOwnerType = mNetPathItem.getOwnerType();
		getParentID = mNetPathItem.getParentID();
		getShared = mNetPathItem.getShared();
		getOwnerID = mNetPathItem.getOwnerId();
		getName = mNetPathItem.getmName();
		if (isback) {
			getBackNetDocument();
		}else {
			getNetDocument();
		}
	}
	

	/**
	 * Uploading is refused when the owner type is empty, the folder is shared, or it is the
	 * company root (empty ParentID). mAddItems is cleared first so only this file is queued.
	 */
	private void addUpload(){
		if (InternetOperations.checkNetWorkState(this)) {
			DowanloadManager.getInstance().mAddItems.clear();
			NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1);
			if (getOwnerType.length()==0 ||getShared ||
					(getOwnerType.equals("(Company)") &&
					getParentID.length()==0)) {
				AppUtils.showMessage(FuJianUpLoadActivity.this,"此处不能上传文件，请重新选定上传位置");
			}else{
				boolean has = false;
				String guid = "";
				// reuse the record id of a finished upload of the same file to the same folder
				for (int j = 0;j<DowanloadManager.getInstance().mUpDocumentItems.size();j++){
					// Type 1 entries with the same file path and with the owner type and parent id
					// of the last item in SelectPath's list count as matches; an unfinished match
					// sets has and blocks queuing, and a finished one gives its RecordID.
					if (DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType()==1
							&&DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(mLocalDocumentItem.getmPath())
							&&mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType())
							&&mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID())){
						if (DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished()) {
							guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
						}else{
							has = true;
						}
					}
				}

				if (!has){
					if (guid.length() ==0){
						guid = getguid();
					}
					// Type 1 is the code the duplicate check above looks for; the current
					// breadcrumb supplies the owner type and the parent id, which is passed twice.
					LoadItem mLoadItem = new LoadItem(mNetPathItems.get(mNetPathItems.size()-1).getOwnerType(),
							mNetPathItems.get(mNetPathItems.size()-1).getParentID(),"",
							mNetPathItems.get(mNetPathItems.size()-1).getParentID(),mLocalDocumentItem.getmPath(),guid,1);
					File file = new File(mLoadItem.getmFilePath());
					if(file.exists()){
						// The limit is 10 * 1024 * 1024 = 10,485,760 bytes, computed as a long; a
						// file of exactly that size is accepted and one byte more is refused.
						if(file.length()>10*1024*1024L){
							AppUtils.showMessage(FuJianUpLoadActivity.this,mLoadItem.getmName()+"大于10m无法上传");
						}else{
							DowanloadManager.getInstance().mAddItems.add(mLoadItem);
						}
					}else{
						AppUtils.showMessage(FuJianUpLoadActivity.this,"文件不存在");
					}
				}else{
					AppUtils.showMessage(FuJianUpLoadActivity.this,mLocalDocumentItem.getmName()+"已在上传列表");
				}
				// The service is started only when an item was queued, but dofinish runs either
				// way, so a refused upload also leaves the screen after its message.
				if (DowanloadManager.getInstance().mAddItems.size()>0&&mSetPositionHandler!=null) {
					mSetPositionHandler.sendEmptyMessage(EVENT_UPLOAD_START);
				}
				dofinish();
			}
		}else {
			AppUtils.showMessage(FuJianUpLoadActivity.this, "请检查网络连接");
		}

	}
	
	public static String lastguid;
	/**
	 * Both returns come from the same UUID, so the returned id always equals the upper-case value
	 * stored in the static lastguid.
	 */
	private String getguid(){
		UUID uuid = UUID.randomUUID();
		lastguid = uuid.toString().toUpperCase();
		return uuid.toString().toUpperCase();
	}
	
	/**
	 * Static, holding the activity through a WeakReference so pending network replies do not keep
	 * it alive; messages that arrive after it has been collected are ignored.
	 */
	static class SetPositionHandler extends Handler {
		WeakReference<FuJianUpLoadActivity> mActivity;

		SetPositionHandler(FuJianUpLoadActivity activity) {
			mActivity = new WeakReference<FuJianUpLoadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			FuJianUpLoadActivity theActivity = mActivity.get();
			if(theActivity!=null) {
			switch (msg.what) {
			// Setting the adapters again, rather than notifying them, makes both lists show the
			// lists as they were just changed.
			case 1001:
				theActivity.waitDialog.hide();
				theActivity.mPathList.setAdapter(theActivity.mSelectFoladerListAdapter);
				theActivity.mFloadListView.setAdapter(theActivity.mSampleDocumentAdapter);
				break;
			case EVENT_FAIL:
				AppUtils.showMessage(theActivity,"文件夹获取内容失败");
				theActivity.waitDialog.hide();
				break;
				case EVENT_INIT_DATA:
					theActivity.addData((JSONObject)msg.obj);
					// A folder with an empty owner type is never pushed onto the breadcrumbs.
					if (theActivity.getOwnerType.length()!=0) {
						theActivity.mNetPathItems.add(new NetPathItem(theActivity.getOwnerType, theActivity.getParentID,theActivity.getName,theActivity.getOwnerID,theActivity.getShared,theActivity.issharelist));
					}

					theActivity.mSetPositionHandler.sendEmptyMessage(1001);
					break;
				case EVENT_INIT_BACK_DATA:
					theActivity.addData((JSONObject)msg.obj);
					theActivity.mSetPositionHandler.sendEmptyMessage(1001);
					break;

			case EVENT_UPLOAD_START:
				// The network is checked again; if it is down, the queued item is dropped so it is
				// not sent by a later start of the service.
				if (InternetOperations.checkNetWorkState(theActivity)) {
					Intent mIntent = new Intent(theActivity,DownloadService.class);
					// Type 1 is the same code given to the queued LoadItem.
					mIntent.putExtra("type", 1);
					theActivity.startService(mIntent);
					if (theActivity. mSetPositionHandler!=null) {
						theActivity.mSetPositionHandler.sendEmptyMessage(EVENT_FINISH);
					}
					AppUtils.showMessage(theActivity,"已经添加到上传列表，请进入文档管理查看");
					
				}else {
					DowanloadManager.getInstance().mAddItems.clear();
					AppUtils.showMessage(theActivity,"请检查网络连接");
				}
				
				break;
			}
			super.handleMessage(msg);
			}
		}
	}
	

	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(FuJianUpLoadActivity.this);
		// Dismissing the dialog avoids leaking its window, and the receiver is released only if it
		// is still registered.
		waitDialog.dismiss();
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		super.onDestroy();
	}
	/**
	 * Horizontal distance a swipe must exceed, taken from AppUtils; with minVelocity at 0, any
	 * nonzero horizontal speed counts.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity         = 0;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event goes to the detector before the child views, so a swipe over either list is
		// still seen.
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
	// a mostly horizontal swipe to the right leaves the screen
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		
		// Leftward flings are ignored. A rightward one must move further right than the threshold
		// and further than its vertical movement either way: dx 200 with dy -150 passes if the
		// threshold is below 200, while dx 100 with dy 120 fails.
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			return false;
		} else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity&&(e2.getX()-e1.getX())>(e2.getY()-e1.getY())&&(e2.getX()-e1.getX())>(e1.getY()-e2.getY())) {
			dofinish();
			return true;
		}
		return false;
	}
}
