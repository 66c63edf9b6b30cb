/*
 * Shows the images of one album bucket in a grid, lets the user toggle which are selected, take a
 * new photo into the same folder, and queue the selected photos for upload. Grid updates go
 * through PhotoDetialHandler: message 1001 attaches the adapter and 1002 redraws after a selection
 * change. Uploading runs addUpload, which fills the download manager's pending list, then
 * EVENT_UPLOAD_START starts DownloadService and EVENT_FINISH returns to MainDocumentActivity. A
 * camera shot is saved beside the bucket's images, scanned into the media store, then put at the
 * head of the grid already selected, while the back button or a rightward fling clears selection
 * and closes the screen.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.PhotoDetialGrideAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.NetPathItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.ImageItem;
import com.bribevan.utils.SelectPath;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class GridPhotoDetialActivity extends Activity implements
		GestureDetector.OnGestureListener,View.OnTouchListener
{
	/** 投递动作 */
	public static final int EVENT_UPLOAD_START = 304;
	/**
	 * Sent after the upload service has been started, to bring the user back to the main document
	 * screen.
	 */
	public static final int EVENT_FINISH = 305;
	/**
	 * Index into AlbumExActivity.contentList of the bucket shown here, read from the "selectid"
	 * extra with 0 as default.
	 */
	private int selectid = 0;
	private GridView mPhotoGridView;
	private PhotoDetialGrideAdapter mPhotoDetialGrideAdapter;
	/**
	 * A new list, but the ImageItem objects are the ones held in contentList, so selection set
	 * here is visible there too; cleanselect resets them before leaving.
	 */
	private ArrayList<ImageItem> dataList;
	private static final int TAKE_PICTURE = 1;
	/**
	 * Where the camera is told to write; saved in onSaveInstanceState and restored in onCreate so
	 * onActivityResult can still find the file if the activity is recreated while the camera is
	 * open.
	 */
	private Uri fileUri = null;
	private String mfilepath = null;
	/**
	 * Folder of the bucket's first image, e.g. "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"; new
	 * photos are written into it.
	 */
	private String BucketPath;

	private GestureDetector mGestureDetector;
	private ActionBar mActionBar;
	/**
	 * Handler：跟新UI
	 */
	private PhotoDetialHandler mHandler = new PhotoDetialHandler(this);

	/**
	 * Keeps registerReceiver and unregisterReceiver paired: set in onResume, cleared in onDestroy
	 * and startSelectPath, so the receiver is never registered or unregistered twice.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			fileUri = savedInstanceState.getParcelable("fileUri");
		}
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_grid_photo_detial);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_photo_detial);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "选择照片");
		AppUtils.setBackListenr(mActionBar, mbackListener);
		AppUtils.setRightBtnText(mActionBar, mTakePhotoListener,"    拍照   ");
		selectid = getIntent().getIntExtra("selectid", 0);
		// The bucket at selectid must hold at least one image, since its first path gives the
		// folder for new photos.
		BucketPath = getBucketPath(AlbumExActivity.contentList.get(selectid).imageList.get(0).imagePath);
		SelectPath.getInstance().resetselectPath();
		// Order matters: initView finds the grid that registerCallback and the 1001 message from
		// initData both use.
		initView();
		registerCallback();
		initData();
	}

	protected void onPause() {// 统计时长
		super.onPause();
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUri", fileUri);
	}

	/**
	 * After startSelectPath has unregistered the receiver, returning to this screen registers it
	 * again here.
	 */
	public void onResume() {
		if(!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}


	private void initView()
	{

		mPhotoGridView = (GridView) findViewById(R.id.photo_grid);

	}

	private void registerCallback()
	{
		mPhotoGridView.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * 初始化数据，填充至GridView
	 */
	private void initData()
	{
		dataList = new ArrayList<ImageItem>();
		dataList.addAll(AlbumExActivity.contentList.get(selectid).imageList);
		mPhotoDetialGrideAdapter = new PhotoDetialGrideAdapter(this, dataList,
				null);
		if (mHandler != null)
		{
			// The adapter is attached through the handler, so setAdapter runs on a later
			// message-loop pass after onCreate returns.
			mHandler.sendEmptyMessage(1001);
		}
	}

	private String getBucketPath(String path)
	{
		// The path must contain "/"; everything from the last slash on is dropped.
		return path.substring(0,path.lastIndexOf("/"));
	}


	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id)
		{
			ImageItem mImageItem = mPhotoDetialGrideAdapter.getItem(position);
			// Each tap flips the item's selected flag, and message 1002 then redraws the grid so
			// the change shows.
			if (!mImageItem.isSelected())
			{
				mImageItem.setSelected(true);
			} else
			{
				mImageItem.setSelected(false);
			}
			if (mHandler != null)
			{
				mHandler.sendEmptyMessage(1002);
			}
		}
	};

	public View.OnClickListener mTakePhotoListener= new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					photo();
				}
			};


	private void dofinish()
	{
		cleanselect();
		finish();
	}

	public void onDestroy()
	{
		AppUtils.removeActivity(this);
		cleanselect();
		if(isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Resets the flag on every item in dataList, which are shared with contentList, so a later
	 * visit does not start with stale selections.
	 */
	private void cleanselect(){
		for (int i = 0; i < dataList.size(); i++)
		{
			dataList.get(i).setSelected(false);
		}
	}


	public View.OnClickListener mLeftListener = new View.OnClickListener() {
		public void onClick(View v) {
			startSelectPath();

		}
	};

	/**
	 * The receiver is dropped before opening SetPositionActivity; onResume registers it again when
	 * this screen returns.
	 */
	private void startSelectPath(){
		if(isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mainIntent = new Intent();
			mainIntent.setClass(this, SetPositionActivity.class);
			startActivity(mainIntent);
	}


	public View.OnClickListener mRightListener = new View.OnClickListener() {
		public void onClick(View v) {
			addUpload();
		}
	};

	public View.OnClickListener mbackListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dofinish();
		}
	};

	private void gotomain(){
		Intent mIntent = new Intent(this,MainDocumentActivity.class);
		// CLEAR_TOP closes activities stacked above an existing MainDocumentActivity, and
		// SINGLE_TOP reuses that instance instead of creating another.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mIntent);
	}
	private void addUpload(){
		if(InternetOperations.checkNetWorkState(this)) {
			// Cleared first so only items chosen in this call are handed to the upload service.
			DowanloadManager.getInstance().mAddItems.clear();
			// The upload destination is the last entry of SelectPath's path list, which must not
			// be empty.
			NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size() - 1);
			// Uploading is refused when the owner type is empty, when it is "(Company)" with no
			// parent ID, or when the destination is a shared list.
			if (mNetPathItem.getOwnerType().toString().length() == 0 || (mNetPathItem.getOwnerType().equals("(Company)") && mNetPathItem.getParentID().length() == 0) ||mNetPathItem.isSharedlist()) {
				AppUtils.showMessage(this, "此处不能上传文件，请重新选定上传位置");
			} else {
				for (int i = 0; i < dataList.size(); i++) {
					if(dataList.get(i).isSelected)
					{
						boolean has =false;
						String guid = "";
						// Looks for an existing type-1 upload of the same file to the same owner
						// type and parent ID: a finished match lends its record ID so the new item
						// reuses it, while an unfinished match sets has and the photo is skipped
						// with a message.
						for(int j = 0;j<DowanloadManager.getInstance().mUpDocumentItems.size();j++) {
							if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType() ==1&&DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(dataList.get(i).getImagePath())&&mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType())&&mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID()))
							{
								if(DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished())
								{
									guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
								}else {
									has = true;
								}
							}
						}
						if(!has) {
							// A fresh ID is made only when no finished upload of this file to this
							// place was found.
							if (guid.length() == 0) {
								guid = getguid();
							}

							LoadItem mLoadItem = new LoadItem(mNetPathItem.getOwnerType(), mNetPathItem.getParentID(), "", mNetPathItem.getParentID(), dataList.get(i).getImagePath(), guid, 1);
							File file = new File(mLoadItem.getmFilePath());
							if (file.exists()) {
								// 10*1024*1024 is 10,485,760 bytes; a 12 MB photo is reported by
								// name and left out, the rest still go through.
								if(file.length()>10*1024*1024){
									AppUtils.showMessage(this, mLoadItem.getmName()+ "大于10m无法上传");
								}else {
									DowanloadManager.getInstance().mAddItems.add(mLoadItem);
								}
							} else {
								AppUtils.showMessage(this, "文件不存在");
							}
						} else {
							AppUtils.showMessage(this, dataList.get(i).getImagePath() + "已在上传列表");
						}
					}
				}
				// The service is started only if at least one photo passed every check.
				if(DowanloadManager.getInstance().mAddItems.size()>0) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(EVENT_UPLOAD_START);
					}
				}
			}
		}else
		{
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	/**
	 * Returns a random UUID in its 36-character hyphenated form, upper-cased.
	 */
	private String getguid(){
		UUID uuid = UUID.randomUUID();
		String tmp = uuid.toString();
		String str = tmp;
		str = str.toUpperCase();
		return str;
	}


	/**
	 * Static and holding only a WeakReference, so queued messages do not keep a destroyed activity
	 * alive; messages for a collected activity are ignored.
	 */
	public static class PhotoDetialHandler extends Handler
	{
		WeakReference<GridPhotoDetialActivity> mActivity;

		PhotoDetialHandler(GridPhotoDetialActivity activity)
		{
			mActivity = new WeakReference<GridPhotoDetialActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final GridPhotoDetialActivity theActivity = mActivity.get();
			if (theActivity != null)
			{
				switch (msg.what)
				{
					case EVENT_UPLOAD_START:
						// Network is checked again because the message is handled after addUpload;
						// on failure the pending list is emptied so those items are not sent by a
						// later start.
						if(InternetOperations.checkNetWorkState(theActivity)) {
							Intent mIntent = new Intent(theActivity, DownloadService.class);
							mIntent.putExtra("type", 1);
							theActivity.startService(mIntent);
							MainDocumentActivity.mnew.setVisibility(View.VISIBLE);
							if (theActivity.mHandler != null) {
								theActivity.mHandler.sendEmptyMessage(EVENT_FINISH);
							}
						}else
						{
							DowanloadManager.getInstance().mAddItems.clear();
							AppUtils.showMessage(theActivity, "请检查网络连接");
						}
						break;
					case EVENT_FINISH:
						theActivity.gotomain();
						break;
					case 1001:
						theActivity.mPhotoGridView.setAdapter(theActivity.mPhotoDetialGrideAdapter);
						break;
					case 1002:
						theActivity.mPhotoDetialGrideAdapter.notifyDataSetChanged();
						break;
				}
				// Called only while the activity is still alive.
				super.handleMessage(msg);
			}
		}
	}

	public void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fileUri = getOutputMediaFileUri();
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		// fileUri is set before the camera opens, because onActivityResult reads it to find the
		// picture.
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	/** Create a file Uri for saving an image or video */
	private Uri getOutputMediaFileUri() {
		File mediaFile;

		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
			// The name is "PHOTO_" plus a yyyyMMdd_HHmmss timestamp, so two shots in the same
			// second get the same file name.
			mediaFile = new File(BucketPath+"/",
					"PHOTO_" + timeStamp + ".jpg");

		return Uri.fromFile(mediaFile);
	}

	/**
	 * 拍照返回后将照片加入图库
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case TAKE_PICTURE:
				// resultCode is not checked; whether the file exists decides if the photo is
				// added.
				File mFile = new File(fileUri.getPath());
				if (mFile.exists()) {
					mfilepath = mFile.getPath();
					updateGallery(mFile.getPath());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 更新图库，扫描完成后刷新列表
	 */
	private void updateGallery(String filename) {
		// The file is scanned into the media store so the refreshed album listing can include it;
		// the grid is updated only after the scan completes.
		MediaScannerConnection.scanFile(this, new String[] { filename }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					public void onScanCompleted(String path, Uri uri) {
						// The scanner calls back on a binder thread; the grid's list is changed on
						// the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								reflashdata();
							}
						});
					}
				});
	}

	/**
	 * Reloads the buckets and takes the first image of the bucket at selectid as the new photo,
	 * inserting it at the top of the grid already selected.
	 */
	private void reflashdata(){
		AlbumExActivity.reflashImageBucket();
		dataList.add(0,AlbumExActivity.contentList.get(selectid).imageList.get(0));
		dataList.get(0).setSelected(true);
		if(mHandler!=null) {
			mHandler.sendEmptyMessage(1002);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch reaches the gesture detector before the views, so a fling that starts over
		// the grid can still close the page.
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

	/**
	 * Minimum horizontal travel in pixels for a fling to count; minVelocity of 0 accepts a fling
	 * of any speed.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	/**
	 * 向右滑动时关闭页面
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		// A left fling does nothing; a right fling closes only if its horizontal travel exceeds
		// the threshold and also exceeds the vertical travel in either direction, e.g. with a
		// threshold of 200, dx=300 and dy=-120 closes, but dx=300 and dy=350 does not.
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			// Fling left

		}else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			// Fling right
			if((e2.getX() - e1.getX() > e2.getY() - e1.getY())&&(e2.getX() - e1.getX() >e1.getY() - e2.getY())) {
				dofinish();
				return true;
			}
		}

		return false;
	}

}
