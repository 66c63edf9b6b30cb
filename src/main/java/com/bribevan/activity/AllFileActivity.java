/*
 * Lets the user browse local storage, pick files and queue them for upload into the remote folder
 * last chosen in SelectPath. mPathItems acts as a breadcrumb stack whose current entry has type
 * 101 and earlier entries type 100, while mDocumentItems holds the listing of that current
 * directory. Every navigation (folder tap, breadcrumb tap, back button, back key, right fling)
 * refills mDocumentItems through getFileList, edits the stack, then posts 1002 so the handler
 * refreshes both adapters on the main thread. Upload hands the accepted items to
 * DowanloadManager.mAddItems and posts EVENT_UPLOAD_START, which starts DownloadService and closes
 * the screen.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.FoladerListAdapter;
import com.bribevan.adapter.LocalSelectFoladerListAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.entity.LocalPathItem;
import com.bribevan.entity.NetPathItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPath;
import com.bribevan.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class AllFileActivity extends Activity implements GestureDetector.OnGestureListener,

View.OnTouchListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with AppUtils' activity list; onDestroy removes it again.
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_all_file);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_all_file);

		mLinearLayout.setOnTouchListener(this);//创建监听
		mLinearLayout.setLongClickable(true);//将该类设置成可以长按的模式
		// The activity is its own gesture listener, so swipes reach onFling below.
		mGestureDetector = new GestureDetector(this);//创建一个手势控制

		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "选择文件");
		AppUtils.setBackListenr(mActionBar, mBackListener);
		AppUtils.setRightBtnText(mActionBar, mSelectAllListener, "全选");

		// Clears the local selection state before initView reads SelectPath's remote path list.
		SelectPath.getInstance().resetselectPath();
		// The order matters: initView finds the views, registerCallback attaches listeners to
		// them, and initData builds the adapters that message 1001 later attaches.
		initView();
		registerCallback();
		initData();
	}
	/**
	 * Holds the activity only weakly, so queued messages neither keep a finished activity alive
	 * nor act on it once it has been collected.
	 */
	static class AllFileHandler extends Handler {
		WeakReference<AllFileActivity> mActivity;

		AllFileHandler(AllFileActivity activity) {
			mActivity = new WeakReference<AllFileActivity>(activity);
		}

		public void handleMessage(Message msg) {

			final AllFileActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case EVENT_UPLOAD_START:
					// Network is checked again when the message runs, because it may have dropped
					// since addUpload queued the items.
					if (InternetOperations.checkNetWorkState(theActivity)) {
						Intent mIntent = new Intent(theActivity,
								DownloadService.class);
						// Extra "type" 1 is the same value the queued LoadItems carry as their
						// type and that addUpload matches in mUpDocumentItems.
						mIntent.putExtra("type", 1);
						theActivity.startService(mIntent);
						MainDocumentActivity.mnew.setVisibility(View.VISIBLE);
						if (theActivity.mHandler != null) {
							theActivity.mHandler
									.sendEmptyMessage(EVENT_FINISH);
						}
					} else {
						// Drops the items addUpload queued so they are not sent later.
						DowanloadManager.getInstance().mAddItems.clear();
						AppUtils.showMessage(theActivity, "请检查网络连接");
					}
					break;
				case EVENT_FINISH:
					theActivity.finish();
					break;
				// Sent once by initData after both adapters exist.
				case 1001:
					theActivity.mPathList
							.setAdapter(theActivity.mSelectFoladerListAdapter);
					theActivity.mListView.setAdapter(theActivity.mDocumentAdapter);
					break;
				// Posted after every change to mDocumentItems or mPathItems so both lists redraw.
				case 1002:
					theActivity.mSelectFoladerListAdapter.notifyDataSetChanged();
					theActivity.mDocumentAdapter.notifyDataSetChanged();

					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}

		}
	}

	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	public static final int EVENT_SHOW_LAYER = 301;
	public static final int EVENT_HIDE_LAYER = 302;
	public static final int EVENT_UPDATA_DATA = 303;
	public static final int EVENT_UPLOAD_START = 304;
	public static final int EVENT_FINISH = 305;
	public static final String HTTP_UPLOAD_PATH = "App/Document/Upload.html";
	/**
	 * Only lastguid is written in this class (by getguid); filepath is not used here.
	 */
	public static String  filepath;
	public static String  lastguid;
	private ActionBar mActionBar;

	private HorizontalListView mPathList;
	private ListView mListView;
	private TextView mFilePath;

	private FoladerListAdapter mDocumentAdapter;
	private LocalSelectFoladerListAdapter mSelectFoladerListAdapter;
	private AllFileHandler mHandler = new AllFileHandler(this);
	private ArrayList<LocalDocumentItem> mDocumentItems = new ArrayList<LocalDocumentItem>();
	private ArrayList<LocalPathItem> mPathItems = new ArrayList<LocalPathItem>();
	private TextView mBtnleft;
	private TextView mBtnRight;
	private boolean isRegister = false;
	private GestureDetector mGestureDetector;
	/**
	 * Goes up one level, or closes the screen when the first breadcrumb is current. With an SD
	 * card the stack starts as [手机(100,"/"), sdcard(101)], so back from sdcard lists "/" and
	 * leaves [手机(101)]; a further back then finishes.
	 */
	private View.OnClickListener mBackListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// 路径类型101表示当前所在目录
			if(mPathItems.get(0).getmType() ==101)
			{
				dofinish();
			}
			else
			{
				mDocumentItems.clear();
				// Needs at least two entries, which holds whenever the first entry is not 101,
				// since only the last entry is current.
				LocalPathItem mPathItem = mPathItems.get(mPathItems.size()-2);
				getFileList(new File(mPathItem.getmPath()),mDocumentItems);
				mPathItem.setmType(101);
				mPathItems.remove(mPathItems.size()-1);
				if(mHandler!=null)
				{
					mHandler.sendEmptyMessage(1002);
				}
			}
		}};
		
		/**
		 * Marks every entry in the current listing, folders included; addUpload skips folders
		 * anyway.
		 */
		private View.OnClickListener mSelectAllListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				for(int i =0;i<mDocumentItems.size();i++ )
				{
					mDocumentItems.get(i).setSelect(true);
				}
				
				if(mHandler!=null)
				{
					mHandler.sendEmptyMessage(1002);
				}

		}};
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
			JPushInterface.onPause(this);
		}

		private void initView()
		{
			mPathList = (HorizontalListView) findViewById(R.id.horizon_listview);
			mListView = (ListView) findViewById(R.id.file_List);
			mFilePath = (TextView) findViewById(R.id.path_title);
			mBtnleft  = (TextView) findViewById(R.id.btnleft);
			mBtnRight  = (TextView) findViewById(R.id.btnright);
			// Shows the name of the last remote folder in SelectPath as the upload destination;
			// this expects that list to have at least one entry.
			mBtnleft.setText(SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1).getmName());
		}

		private void registerCallback()
		{
			mListView.setOnItemClickListener(mOnItemClickListener);
			mPathList.setOnItemClickListener(mPathItemClick);
			mBtnleft.setOnClickListener(mLeftListener);
			mBtnRight.setOnClickListener(mRightListener);
		}
		//存储位置选择
		private View.OnClickListener mLeftListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startSelectPath();
			}};
			//上传选中的文件
			private View.OnClickListener mRightListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					addUpload();
				}};
				
				@Override
				protected void onStart() {
					super.onStart();
				}

				@Override
				protected void onDestroy() {
					AppUtils.removeActivity(this);
					if (isRegister) {
						isRegister = false;
						unregisterReceiver(mMsgReceiver);
					}
					super.onDestroy();
				}

				@Override
				protected void onResume() {
					// Refreshes the destination label on every resume so a folder picked in
					// SetPositionActivity shows up on return.
					mBtnleft.setText(SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1).getmName());
					// isRegister keeps the receiver from being registered twice; it is cleared by
					// startSelectPath and onDestroy.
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

				/**
				 * Starts at the external storage root when it is mounted, otherwise at "/" with a
				 * single current breadcrumb.
				 */
				private void initData()
				{
					mDocumentItems.clear();
					if(getSDPath()!=null)
					{
						addtag(getSDPath());
						getFileList(new File(getSDPath()),mDocumentItems);
					}
					else
					{
						mPathItems.add(new LocalPathItem("手机", 101,"/", ""));
						getFileList(new File("/"),mDocumentItems);
					}
					mDocumentAdapter = new FoladerListAdapter(this, mDocumentItems,mHandler);
					mSelectFoladerListAdapter = new LocalSelectFoladerListAdapter(this, mPathItems, mHandler);

					if(mHandler!=null)
					{
						mHandler.sendEmptyMessage(1001);
					}
				}
				/**
				 * Builds the two-entry start stack: "手机" at index 0 as a non-current root and
				 * "sdcard" appended as the current entry.
				 */
				private void addtag(String path)
				{
					if(path != null)
					{
						File mfile = new File(path);
						mPathItems.add(new LocalPathItem("sdcard", 101,mfile.getPath(), mfile.getParent()));
						mPathItems.add(0,new LocalPathItem("手机", 100,"/", ""));
					}

				}

				private void dofinish()
				{
					finish();
				}
				private void startSelectPath() {
					// Unregisters the receiver while the picker is in front; onResume registers it
					// again on return.
					if(isRegister)
					{
						isRegister = false;
						unregisterReceiver(mMsgReceiver);
					}
					Intent mainIntent = new Intent();
						mainIntent.setClass(this, SetPositionActivity.class);
						startActivity(mainIntent);
				}

				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					// The back key does the same as the action bar back button and always consumes
					// the event.
					if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
						if(mPathItems.get(0).getmType() ==101)
						{
							dofinish();
						}
						else
						{
							mDocumentItems.clear();
							LocalPathItem mPathItem = mPathItems.get(mPathItems.size()-2);
							getFileList(new File(mPathItem.getmPath()),mDocumentItems);
							mPathItem.setmType(101);
							mPathItems.remove(mPathItems.size()-1);
							if(mHandler!=null)
							{
								mHandler.sendEmptyMessage(1002);
							}
						}
						return true;
					} 
					return super.onKeyDown(keyCode, event);
				}
				private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {



					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						LocalDocumentItem mDocumentItem = mDocumentItems.get(position);
						// 文件类型200表示文件夹
						if(mDocumentItem.getmType() == 200)
						{
							mDocumentItems.clear();
							getFileList(new File(mDocumentItem.getmPath()),mDocumentItems);
							// Demotes the old current entry to 100 before pushing the folder as
							// the new current entry, so exactly one entry stays 101.
							mPathItems.get(mPathItems.size()-1).setmType(100);
							mPathItems.add(new LocalPathItem(mDocumentItem.getmName(), 101,mDocumentItem.getmPath(), mDocumentItem.getmParentPath()));
							if(mHandler!=null)
							{
								mHandler.sendEmptyMessage(1002);
							}
						}
					}};
					private AdapterView.OnItemClickListener mPathItemClick = new AdapterView.OnItemClickListener() {



						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
							LocalPathItem mPathItem = mPathItems.get(position);
							// Tapping the current entry does nothing. Otherwise the tapped entry
							// becomes current and everything after it is dropped: in [手机, sdcard,
							// DCIM, Camera], tapping index 1 removes indexes 3 and 2 and leaves
							// [手机, sdcard].
							if(mPathItem.getmType() != 101)
							{
								mDocumentItems.clear();
								getFileList(new File(mPathItem.getmPath()),mDocumentItems);
								mPathItem.setmType(101);
								int size = mPathItems.size();
								// Removes from the end downward so the indexes still to remove do
								// not shift.
								for(int i = size-1;i>position;i--)
								{
									mPathItems.remove(i);
								}
								if(mHandler!=null)
								{
									mHandler.sendEmptyMessage(1002);
								}
							}
						}};



						/**
						 * Appends one entry per child, 200 for folders and 202 for anything else,
						 * in the order listFiles returns them. A path that is not a directory, or
						 * whose listFiles returns null, adds nothing; callers clear the list
						 * first.
						 */
						private void getFileList(File path,ArrayList<LocalDocumentItem> mDocumentItems) {
							if (path.isDirectory()) {
								File[] files = path.listFiles();
								if (files != null) {
									for (int i = 0; i < files.length; i++) {
										if(files[i].isDirectory())
										{
											mDocumentItems.add(new LocalDocumentItem(200, files[i].getPath(), files[i].getName(), files[i].getParent(), false));
										}
										else
										{
											mDocumentItems.add(new LocalDocumentItem(202, files[i].getPath(), files[i].getName(), files[i].getParent(), false));
										}
									}
								}
							}
						}


						/**
						 * Returns null unless external storage is reported as mounted.
						 */
						private static String getSDPath() {
							File sdDir = null;
							boolean sdCardExist = Environment.getExternalStorageState().equals(
									android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
							if (sdCardExist) {
								sdDir = Environment.getExternalStorageDirectory(); // 获取跟目录
							}
							return sdDir != null?sdDir.toString():null;
						}


						private void addUpload()
						{
							if(InternetOperations.checkNetWorkState(this))
							{

								boolean has = false;

								DowanloadManager.getInstance().mAddItems.clear();
								NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1);
								// Uploads are refused when the target has an empty owner type, is
								// a shared list, or is a "(Company)" folder with an empty parent
								// ID.
								if(mNetPathItem.getOwnerType().toString().length() == 0||mNetPathItem.isSharedlist() ||(mNetPathItem.getOwnerType().equals("(Company)")&&((mNetPathItem.getParentID().length() == 0))))
								{
									AppUtils.showMessage(this, "此处不能上传文件，请重新选定上传位置");
								}
								else
								{

									// Only selected entries that are not folders are considered.
									for(int i = 0;i<mDocumentItems.size();i++)
									{
										if(mDocumentItems.get(i).isSelect()&&mDocumentItems.get(i).getmType() !=200)
										{
											// has is reset for every file; a match with an
											// unfinished upload sets it and skips the file with a
											// message.
											has = false;
											String guid = "";
											// Looks for an earlier type 1 upload of the same local
											// path to the same owner type and parent ID. A
											// finished match gives its record ID, so the upload
											// reuses it; with several finished matches the last
											// one wins.
											for(int j = 0;j<DowanloadManager.getInstance().mUpDocumentItems.size();j++)
											{
												if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType() == 1	&&DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(mDocumentItems.get(i).getmPath())&& mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType())&& mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID()))
												{

												if(!DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished())
												{
													has = true;
												}
												else
												{
													guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
												}
											}
										}
										if(!has)
										{
											if(guid.length() ==0)
											{
												// No earlier record was found, so a new uppercase
												// UUID becomes the record ID.
												guid =getguid();
											}
											LoadItem mLoadItem = new LoadItem(mNetPathItem.getOwnerType(), mNetPathItem.getParentID(), "", mNetPathItem.getParentID(), mDocumentItems.get(i).getmPath(),guid, 1);
											File  file = new File(mLoadItem.getmFilePath());
											if(file.exists())
											{
												// The limit is 10*1024*1024 = 10485760 bytes; a file
												// of exactly that size is still accepted.
												if(file.length()>10*1024*1024)
												{
													AppUtils.showMessage(this, mLoadItem.getmName()+"大于10m无法上传");
												}
												else
												{
													DowanloadManager.getInstance().mAddItems.add(mLoadItem);
												}
											}	
											else
											{
												AppUtils.showMessage(this, "文件不存在");
											}
										}
										else
										{
											AppUtils.showMessage(this, mDocumentItems.get(i).getmName()+"已在上传列表");
										}
									}
								}
								// EVENT_UPLOAD_START is posted only if at least one file was
								// queued, so the screen stays open when every file was rejected.
								if(DowanloadManager.getInstance().mAddItems.size()>0)
								{
									if(mHandler!=null)
									{
										mHandler.sendEmptyMessage(EVENT_UPLOAD_START);
									}
								}
							}
						}
						else
						{
							// Shown when the network check at the start of addUpload fails.
							AppUtils.showMessage(this, "请检查网络连接");
						}

					}
					private String getguid()
					{
						// Both the static lastguid and the returned value come from the same UUID,
						// so they are equal.
						UUID uuid = UUID.randomUUID();
						lastguid = uuid.toString().toUpperCase();
						return uuid.toString().toUpperCase();
					}
					/**手势相关**/
					@Override
					public boolean dispatchTouchEvent(MotionEvent ev) {//该函数来自Activity，是android中所有的TouchEven的入口
						// Every touch on the screen, including over the list, is fed to the
						// detector, so flings are caught even where child views handle the touch.
						mGestureDetector.onTouchEvent(ev);//这里是关键，使用手势捕获TouchEvent,具体参考GestureDetector
						return super.dispatchTouchEvent(ev);
					}

					@Override
					public boolean onTouch(View v, MotionEvent event) {//为该View加上TouchListion
						// Used for the root layout, which was made long-clickable in onCreate.
						return mGestureDetector.onTouchEvent(event);//这里是关键，使用手势捕获TouchEvent,具体参考GestureDetector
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
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}
					/**
					 * The minimum horizontal travel for a back swipe comes from
					 * AppUtils.mRightOutX; with minVelocity 0 any nonzero horizontal speed passes.
					 */
					private int verticalMinDistance =  AppUtils.mRightOutX;  //最小移动距离
					private int minVelocity         = 

					0;      // 最小移动速度

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {//向右滑动时返回上一级目录

						// Leftward flings are ignored.
						if (e1.getX() - e2.getX() > verticalMinDistance   && Math.abs(velocityX) > minVelocity) {

							return false;

						} else if (e2.getX()  - e1.getX() > verticalMinDistance  && Math.abs(velocityX) > minVelocity) {

							// Together with the next test this requires the horizontal travel to
							// exceed the vertical travel in either direction. For dx 200 and dy
							// -50, 200 > -50 and 200 > 50, so it counts as a back swipe; for dx
							// 200 and dy 300 it does not.
							if( (e2.getX()  - e1.getX()) > (e2.getY()  - e1.getY()) )

							{
								if( (e2.getX()  - e1.getX()) > (e1.getY()  - e2.getY()) )
								{

									// The same go-up-one-level step as the back button and back
									// key.
									if(mPathItems.get(0).getmType() ==101)
									{
										dofinish();
									}
									else
									{
										mDocumentItems.clear();
										LocalPathItem mPathItem = mPathItems.get(mPathItems.size()-2);
										getFileList(new File(mPathItem.getmPath()),mDocumentItems);
										mPathItem.setmType(101);
										mPathItems.remove(mPathItems.size()-1);
										if(mHandler!=null)
										{
											mHandler.sendEmptyMessage(1002);
										}
									}
									return true;
								}
								else
								{
									return false;
								} 
							}
							else
							{
								return false;
							}

						}
						return false;
					}
				}
