/*
 * Lists videos from VideoProvider, or records a new one with the camera, and queues the selected
 * ones for upload to the last entry of SelectPath's path list. onCreate builds the views, loads
 * listVideos and wires the bottom buttons. Item taps and camera results change listVideos, then
 * post EVENT_UPDATA_VIDEO so VideoHandler refreshes the adapter. The right button runs addUpload,
 * which checks the destination, skips duplicates and large files, and fills DowanloadManager's
 * mAddItems. It then posts EVENT_UPLOAD_START, which starts DownloadService and finishes the
 * activity through EVENT_FINISH. isRegister tracks the message receiver across onResume,
 * startSelectPath and onDestroy, and a rightward fling closes the screen.
 */
package com.bribevan.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.VideoAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.NetPathItem;
import com.bribevan.entity.VideoItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AbstructProvider;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPath;
import com.bribevan.utils.VideoProvider;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class VideoActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
	/**
	 * Request code for the camera intent; onActivityResult acts only on this value.
	 */
	private final int EVENT_VIDEO = 200;
	private static final int EVENT_INIT_VIDEO = 201;
	private static final int EVENT_UPDATA_VIDEO = 202;
	public static final int EVENT_UPLOAD_START = 304;
	public static final int EVENT_FINISH = 305;

	private ActionBar mActionBar;
	private ArrayList<VideoItem> listVideos = new ArrayList<VideoItem>();
	private ListView mListView;
	private VideoAdapter mVideoAdapter;

	private String mVideoPath = null;

	/**
	 * Capture target kept between launching the camera and its result; saved and restored through
	 * the bundle so it survives the activity being recreated while the camera is in front.
	 */
	private Uri fileUri = null;

	/**
	 * Handler holding only a weak reference to this activity; all list refreshes, reloads and
	 * upload starts go through it.
	 */
	private VideoHandler mVideoHandler = new VideoHandler(this);
	
	/**
	 * True while mMsgReceiver is registered, so register and unregister calls stay paired.
	 */
	private boolean isRegister = false;
	//定义手势检测器实例
	private GestureDetector mGestureDetector;
	private AbstructProvider provider;
	private TextView mbtnleft;
	private TextView mbtnright;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

	@SuppressLint({ "NewApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			fileUri = savedInstanceState.getParcelable("fileUri");
		}
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_video);
		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_video);
		//设置手势检测
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// The single-argument constructor uses this activity as the listener; it is deprecated,
		// hence the class-level warning suppression.
		mGestureDetector = new GestureDetector(this);
		// Reset before the views are set up, because onResume reads the last path item right
		// after.
		SelectPath.getInstance().resetselectPath();
		initView();
		initData();
		registerCallback();
	}

	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	    JPushInterface.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("fileUri", fileUri);
	}

	private void initView() {
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "选择视频");
		AppUtils.setRightBtnText(mActionBar, mTakePhotoListener, "   拍摄   ");
		mListView = (ListView) findViewById(R.id.Video_grid);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mbtnleft = (TextView) findViewById(R.id.btnleft);
		mbtnright = (TextView) findViewById(R.id.btnright);
	}

	private void initData() {
		provider = new VideoProvider(this);
		listVideos.clear();
		provider.getList(listVideos, null);
		mVideoAdapter = new VideoAdapter(this, listVideos);
		mListView.setAdapter(mVideoAdapter);
	}
	
	private void registerCallback() {
		mbtnleft.setOnClickListener(mLeftListener);
		mbtnright.setOnClickListener(mRightListener);
	}

	@Override
	public void onResume() {
		// Shows the current destination, the last path item; mPathItems must hold at least one
		// entry. Running on each resume makes a choice from SetPositionActivity show up on return.
		mbtnleft.setText(SelectPath.getInstance().mPathItems.get(
				SelectPath.getInstance().mPathItems.size() - 1).getmName());
		// Registers only when not yet registered; startSelectPath unregisters, so coming back from
		// path selection registers again here.
		if (!isRegister)
		{
			isRegister = true;
			final IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			this.registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
	    MobclickAgent.onResume(this);
	    JPushInterface.onResume(this);
	}
	
	@Override
	protected void onDestroy()
	{
		AppUtils.removeActivity(this);
		if(isRegister)
		{
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		super.onDestroy();
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position indexes listVideos, the list handed to the adapter, and each tap flips that
			// item's selection flag.
			VideoItem mVideoItem = listVideos.get(position);
			if (!mVideoItem.isIsselect()) {
				mVideoItem.setIsselect(true);
			} else {
				mVideoItem.setIsselect(false);
			}
			if (mVideoHandler != null) {
				mVideoHandler.sendEmptyMessage(EVENT_UPDATA_VIDEO);
			}
		}
	};



	public View.OnClickListener mLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startSelectPath();
		}
	};

	public View.OnClickListener mRightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addUpload();
		}
	};

	public View.OnClickListener mTakePhotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// create new Intent
			Intent openCameraIntent = new Intent(
					MediaStore.ACTION_VIDEO_CAPTURE);

			// Each press makes a fresh timestamped target and overwrites fileUri, so only the
			// latest capture is read back.
			fileUri = getOutputMediaFileUri();
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			// Quality 1 asks the camera for high quality; 0 would mean low.
			openCameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			startActivityForResult(openCameraIntent, EVENT_VIDEO);
		}
	};

	/**
	 * Static so that queued messages do not keep a finished activity alive.
	 */
	static class VideoHandler extends Handler {
		WeakReference<VideoActivity> mActivity;

		VideoHandler(VideoActivity activity) {
			mActivity = new WeakReference<VideoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has been collected, the message is dropped.
			VideoActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case EVENT_UPDATA_VIDEO:
					theActivity.mVideoAdapter.notifyDataSetChanged();
					break;
				case EVENT_INIT_VIDEO:
					theActivity.initData();
					break;
				case EVENT_UPLOAD_START:
					// Network is checked again, since the state may change between addUpload and
					// this message.
					if (InternetOperations.checkNetWorkState(theActivity)) {
						Intent mIntent = new Intent(theActivity,
								DownloadService.class);
						// Type 1 matches the type given to each LoadItem in addUpload.
						mIntent.putExtra("type", 1);
						theActivity.startService(mIntent);
						MainDocumentActivity.mnew.setVisibility(View.VISIBLE);
						if (theActivity.mVideoHandler != null) {
							theActivity.mVideoHandler.sendEmptyMessage(EVENT_FINISH);
						}
					} else {
						// Items queued by addUpload are discarded when offline, so they are not
						// sent later by mistake.
						DowanloadManager.getInstance().mAddItems.clear();
						AppUtils.showMessage(theActivity, "请检查网络连接");
					}
					break;
				case EVENT_FINISH:
					theActivity.finish();
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * 选择上传位置
	 */
	private void startSelectPath() {
		// Unregisters before leaving for SetPositionActivity; onResume registers again on return.
		if (isRegister)
		{
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mainIntent = new Intent();
		mainIntent.setClass(this, SetPositionActivity.class);
		startActivity(mainIntent);
	}

	@SuppressLint("NewApi")
	public static Bitmap getVideoThumbnail(String videoPath, int width,
			int height, int kind) {
		Bitmap bitmap = null;
		// 获取视频的缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		// Crops the frame to width by height; OPTIONS_RECYCLE_INPUT recycles the full-size frame,
		// and a null frame gives a null result.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EVENT_VIDEO:
			if (resultCode == RESULT_OK) {

				// The file is checked before use, since a successful result does not prove the
				// camera wrote it.
				mVideoPath = fileUri.getPath();
				File mFile = new File(fileUri.getPath());
				if (mFile.exists()) {
					mVideoPath = fileUri.getPath();
					VideoItem mVideoItem = new VideoItem();
					mVideoItem.setTitle(mFile.getName());
					mVideoItem.setPath(mFile.getPath());
					mVideoItem.setIsselect(true);
					// The new video goes first and is preselected, so it can be uploaded at once.
					listVideos.add(0, mVideoItem);
				} else {
					mVideoPath = null;
				}
				if (mVideoHandler != null) {
					mVideoHandler.sendEmptyMessage(EVENT_UPDATA_VIDEO);
				}
			}
			break;

		default:
			break;
		}
	}

	/** Create a file Uri for saving a video */
	private static Uri getOutputMediaFileUri() {
		// Files go under the public Pictures folder as VIDEO_ plus yyyyMMdd_HHmmss plus .mp4; two
		// presses in the same second yield the same name.
		File picDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timeStamp = sdf.format(new Date());

		File videoFile = new File(picDir.getPath() + File.separator + "VIDEO_"
				+ timeStamp + ".mp4");
		return Uri.fromFile(videoFile);
	}

	private void addUpload() {

		if (InternetOperations.checkNetWorkState(this)) {
			// Cleared first so that only this pass's items get queued.
			DowanloadManager.getInstance().mAddItems.clear();
			NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems
					.get(SelectPath.getInstance().mPathItems.size() - 1);

			// Rejects a destination whose owner type is empty, a shared list, or a "(Company)"
			// owner with an empty parent ID.
			if (mNetPathItem.getOwnerType().toString().length() == 0
					|| mNetPathItem.isSharedlist()
					|| (mNetPathItem.getOwnerType().equals("(Company)") && mNetPathItem
							.getParentID().length() == 0)) {
				AppUtils.showMessage(this,"此处不能上传文件，请重新选定上传位置");
				return;
			}
			
			for (int i = 0; i < listVideos.size(); i++) {
				if (listVideos.get(i).isIsselect()) {
					boolean has = false;
					String guid = "";
					// Looks for type-1 upload records with the same file path, owner type and
					// parent ID. An unfinished match sets has and blocks the file; a finished
					// match gives its record ID for reuse, and when there are several, the last
					// finished one wins.
					for (int j= 0;j<DowanloadManager.getInstance().mUpDocumentItems.size();j++) {
						if (DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType() == 1) {
							if (DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(listVideos.get(i).getPath())
									&&mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType())
									&&mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID())) {
								if (DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished())
									guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
								else
									has = true;
							}
						}
					}
					if (!has) {
						
						// A new ID is made only when no finished record gave one to reuse.
						if(guid.length()==0)
							guid =getguid();
						LoadItem mLoadItem = new LoadItem(mNetPathItem
								.getOwnerType(),  mNetPathItem.getParentID() ,"",mNetPathItem.getParentID(), listVideos.get(i)
								.getPath(), guid,
								1);
						File file = new File(mLoadItem.getmFilePath());
						if (file.exists()) {
							// The limit is 10*1024*1024 = 10485760 bytes; a larger file is
							// reported and skipped while the loop goes on with the rest.
							if (file.length()>10*1024*1024)
							{
								AppUtils.showMessage(this,mLoadItem.getmName()+"大于10m无法上传");
								continue;
							}
							DowanloadManager.getInstance().mAddItems.add(mLoadItem);
						}
						else
						{
							AppUtils.showMessage(this,"文件不存在");
						}
					}
					else
					{
						AppUtils.showMessage(this,listVideos.get(i).getTitle()+"已在上传列表");
					}
				}
			}
			// Upload starts only if at least one item passed all checks.
			if (DowanloadManager.getInstance().mAddItems.size() > 0) {

				if (mVideoHandler != null) {
					mVideoHandler.sendEmptyMessage(EVENT_UPLOAD_START);
				}
			}
		}else {
			AppUtils.showMessage(this,"请检查网络连接");
		}
	}

	private String getguid() {
		UUID uuid = UUID.randomUUID();
		// Gives a 36-character ID with hyphens, in upper case.
		return uuid.toString().toUpperCase();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Each touch reaches the detector before the child views, so a fling over the list still
		// counts.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false does not consume the press, so list taps still work.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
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
	public void onLongPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only a rightward fling closes the screen. The x gain must exceed verticalMinDistance and
		// also the y change in both directions. For e1 at (100, 200) and e2 at (400, 250), dx is
		// 300 and dy is 50, so the screen finishes if 300 is above verticalMinDistance. Leftward
		// flings are ignored.
		boolean result;
		 /**控制手势区域*/
		if (e1.getX()-e2.getX() > verticalMinDistance  
                && Math.abs(velocityX) > minVelocity) {  
			result = false;

        }else if (e2.getX()-e1.getX() > verticalMinDistance  
                && Math.abs(velocityX) > minVelocity && e2.getX()-e1.getX() > e2.getY()-e1.getY() && e2.getX()-e1.getX() > e1.getY()-e2.getY()) {
			this.finish();
			result = true;

		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Read once from AppUtils.mRightOutX when the activity is built; a later change to that value
	 * is not picked up.
	 */
	private  int verticalMinDistance =  AppUtils.mRightOutX;
	/**
	 * Zero means any nonzero horizontal velocity passes the check.
	 */
	private  int minVelocity         = 0;
}
