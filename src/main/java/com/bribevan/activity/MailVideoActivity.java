/*
 * Shows the device's videos in a selectable list and passes the chosen paths on in one of two
 * ways. The finish button adds them as attachments to one of two mail edit screens, picked by the
 * "type" extra. The upload path instead queues them on the shared download manager, aimed at the
 * last entry in SelectPath, then starts DownloadService and closes. Screen updates go through a
 * static handler as integer event codes, and the isRegister flag pairs each receiver registration
 * with exactly one unregistration. A rightward horizontal fling closes the screen.
 */
package com.bribevan.activity;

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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.VideoAdapter;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.FuJianItem;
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

public class MailVideoActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	public static final int EVENT_FINISH = 305;
	private static final int EVENT_INIT_VIDEO = 201;
	private static final int EVENT_UPDATA_VIDEO = 202;
	public static final int EVENT_UPLOAD_START = 304;
	private ActionBar mActionBar;

	private final int EVENT_VIDEO = 200;

	/**
	 * Backing list shared with the adapter; after changing it, send EVENT_UPDATA_VIDEO so the list
	 * redraws.
	 */
	private ArrayList<VideoItem> listVideos = new ArrayList<>();
	private VideoAdapter mVideoAdapter;
	private ListView mListView;
	private String mVideoPath = null;
	private Uri fileUri = null;
	/**
	 * The handler keeps the activity only weakly, so messages that arrive after the activity is
	 * collected are dropped.
	 */
	private VideoHandler mVideoHandler = new VideoHandler(this);	
	private GestureDetector mGestureDetector;
	private AbstructProvider provider;
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	/**
	 * Selects which mail edit screen gets the attachments: 0 sends them to MailEditActivity, and
	 * any other value sends them to MailEditExActivity.
	 */
	private int mtype = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.addActivity(MailVideoActivity.this);
		setContentView(R.layout.activity_mail_video);

		RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_mail_video);
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		// The detector receives events from both dispatchTouchEvent and the layout's onTouch.
		mGestureDetector = new GestureDetector(this);
		mtype = this.getIntent().getIntExtra("type", 0);
		// Clears the shared upload-location selection so this screen begins with no chosen target.
		SelectPath.getInstance().resetselectPath();
		initView();
		initData();
		registerCallback();
	}


	/**
	 * 暂停友盟统计和推送
	 */
	@Override
	protected void onPause() {
		super.onPause();
			MobclickAgent.onPause(this);
		JPushInterface.onPause(MailVideoActivity.this);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(MailVideoActivity.this, mActionBar);
		AppUtils.setTitle(mActionBar, "选择视频");
		AppUtils.setRightBtnText(mActionBar, mFinishListener, "   完成   ");
		mListView = (ListView) findViewById(R.id.Video_grid);
		mListView.setOnItemClickListener(mOnItemClickListener);
	}

	/**
	 * The list is cleared before refilling, so calling this again (EVENT_INIT_VIDEO) does not
	 * duplicate entries.
	 */
	private void initData() {
		provider = new VideoProvider(MailVideoActivity.this);
		listVideos.clear();
		provider.getList(listVideos,null);
		mVideoAdapter = new VideoAdapter(this, listVideos);
		mListView.setAdapter(mVideoAdapter);

	}
	private void registerCallback() {

	}
	/* 注册消息接收器 */
	@Override
	public void onResume() {
		// onResume runs on every return to the screen; the flag keeps the receiver from being
		// registered twice without a matching unregister.
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(MailVideoActivity.this);
	}

	/* 销毁消息接收器 */
	@Override
	protected void onDestroy() {
		AppUtils.removeActivity(MailVideoActivity.this);
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		super.onDestroy();
	}


	/**
	 * The receiver is dropped before the path screen opens and the flag is cleared, so onResume
	 * registers it again on return.
	 */
	private void startSelectPath() {
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mainIntent = new Intent();
		mainIntent.setClass(MailVideoActivity.this, SetPositionActivity.class);
		MailVideoActivity.this.startActivity(mainIntent);

	}
	/**
	 * Grabs a frame at the given kind's size, then scales it to width by height;
	 * OPTIONS_RECYCLE_INPUT frees the intermediate bitmap.
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height,
											int kind) {
		Bitmap bitmap = null;
		// 创建一个视频缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
				kind);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}
	/*调用拍摄拍摄视频回传消息*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only EVENT_VIDEO is handled; a successful capture is inserted at the top of the list,
		// already selected.
		switch (requestCode) {
		case EVENT_VIDEO:
			if (resultCode == RESULT_OK) {
				mVideoPath  =fileUri.getPath();
				File mFile = new File(fileUri.getPath());
				// If the captured file is missing, no item is added and mVideoPath is cleared,
				// though the list is still refreshed.
				if (mFile.exists()) {
					mVideoPath = fileUri.getPath();
					VideoItem mVideoItem = new VideoItem();
					mVideoItem.setTitle(mFile.getName());
					mVideoItem.setPath(mFile.getPath());
					mVideoItem.setIsselect(true);
					listVideos.add(0,mVideoItem);
				}
				else
				{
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
	/*生成拍摄视频路径*/
	private static Uri getOutputMediaFileUri() {
		File mediaStorageDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// The name follows VIDEO_yyyyMMdd_HHmmss.mp4 at one-second resolution, so two captures in
		// the same second get the same path.
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "VIDEO_" + timeStamp + ".mp4");
		return Uri.fromFile(mediaFile);
	}
	/*列表条目点击事件*/
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Clicking toggles the item. Deselecting always succeeds, but selecting is refused
			// above 10*1024*1024 = 10,485,760 bytes: a file of exactly that size passes and one
			// byte more is rejected.
			VideoItem mVideoItem = listVideos.get(position);
			if (!mVideoItem.isIsselect()) {
				File mFile = new File(mVideoItem.getPath());
				if (mFile.length() > 10*1024*1024) {
					AppUtils.showMessage(MailVideoActivity.this, "不能上传大于10m的附件");
				}
				else
				{
					mVideoItem.setIsselect(true);
				}
			}
			else{
				mVideoItem.setIsselect(false);
			}

			if (mVideoHandler != null) {
				mVideoHandler.sendEmptyMessage(EVENT_UPDATA_VIDEO);
			}
		}
	};
	private void addUpload() {
		if(InternetOperations.checkNetWorkState(this))
		{
			// Emptied first so the batch handed over holds only this call's selections.
			DowanloadManager.getInstance().mAddItems.clear();
			// The upload target is the last entry in the shared path list, which must be non-empty
			// here.
			NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1);
			// Uploads are refused when the owner type is empty, when the target is a shared user
			// folder, and at a company root (empty parent ID).
			if(mNetPathItem.getOwnerType().toString().length() == 0||(mNetPathItem.getOwnerType().equals("(User)")&&mNetPathItem.getShared())||(mNetPathItem.getOwnerType().equals("(Company)")&&mNetPathItem.getParentID().length()==0))
			{
				AppUtils.showMessage(this, "此处不能上传文件，请重新选定上传位置");
			}
			else
			{

				for (int i=0;i<listVideos.size();i++)
				{
					if (listVideos.get(i).isIsselect()) {
						boolean has = false;
						String guid = "";
						// Looks for an existing type-1 upload of the same file to the same owner
						// type and parent. A finished match lends its record ID for reuse, and an
						// unfinished one sets has so the file is skipped.
						for(int j=0;j<DowanloadManager.getInstance().mUpDocumentItems.size();j++)
						{
							if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType() == 1&&DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(listVideos.get(i).getPath())&&mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType())&&mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID())){
								if( DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished())
								{
									guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
								}
								else
								{
									has = true;
								}
							}
						}

						if (!has) {
							// A fresh GUID is made only when no finished earlier upload supplied
							// one.
							if(guid.length() == 0)
							{
								guid = getguid();
							}
							LoadItem mLoadItem = new LoadItem(mNetPathItem.getOwnerType(),mNetPathItem.getParentID(),"",mNetPathItem.getParentID(),listVideos.get(i).getPath(),guid,1);
							File file = new File(mLoadItem.getmFilePath());
							// The size is checked again because the file may have changed since it
							// was selected.
							if(file.exists()) {
								if (file.length() > 10*1024*1024) {
									AppUtils.showMessage(MailVideoActivity.this, mLoadItem.getmName()+"大于10m无法上传");
								}
								else
								{
									DowanloadManager.getInstance().mAddItems.add(mLoadItem);}
								}
								else
								{
									AppUtils.showMessage(MailVideoActivity.this, "文件不存在");
								}
						} else {
							AppUtils.showMessage(MailVideoActivity.this, listVideos.get(i).getTitle() + "已在上传列表");
						}
					}
				}
				// The service is started only if at least one file was queued; otherwise the
				// screen stays open.
				if(DowanloadManager.getInstance().mAddItems.size()>0) {
					if (mVideoHandler != null) {
						mVideoHandler.sendEmptyMessage(EVENT_UPLOAD_START);
					}
				}
			}
		}
		else
		{
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}
	/**
	 * Returns a random UUID in upper case, 36 characters with hyphens.
	 */
	private String getguid(){
		UUID uuid = UUID.randomUUID();
		return uuid.toString().toUpperCase();
	}

	public View.OnClickListener mLeftListener  = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			startSelectPath();
		}

	};
	public View.OnClickListener mRightListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
		addUpload();
		}

	};
	public View.OnClickListener mFinishListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			// Each selected path becomes a FuJianItem on the static list of the target screen, and
			// then this screen closes.
			if(mtype ==0)
			{
			for(int i=0;i<listVideos.size();i++)
			{
				if(listVideos.get(i).isIsselect())
				{
					MailEditActivity.mAddFuJianItems.add(new FuJianItem(listVideos.get(i).getPath(), false, false));
				}
			}}
			else
			{
				for(int i=0;i<listVideos.size();i++)
				{
					if(listVideos.get(i).isIsselect())
					{
						MailEditExActivity.mAddFuJianItems.add(new FuJianItem(listVideos.get(i).getPath(), false, false));
					}
				}
			}
			finish();
		}

	};

	static class VideoHandler extends Handler
	{
		WeakReference<MailVideoActivity> mActivity;
		VideoHandler(MailVideoActivity activity)
		{
			mActivity = new WeakReference<MailVideoActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MailVideoActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what)
				{
				case EVENT_INIT_VIDEO:
					theActivity.initData();
					break;
				case EVENT_UPDATA_VIDEO:
					theActivity.mVideoAdapter.notifyDataSetChanged();
					break;
				// Starts the service with type 1, then posts EVENT_FINISH so the activity closes
				// after the start request.
				case EVENT_UPLOAD_START:
					Intent mIntent = new Intent(theActivity,DownloadService.class);
					mIntent.putExtra("type", 1);
					theActivity.startService(mIntent);
					if (theActivity.mVideoHandler != null) {
						theActivity.mVideoHandler.sendEmptyMessage(EVENT_FINISH);
					}
					break;
				case EVENT_FINISH:
					theActivity.finish();
					break;
					default:
						break;
				}
				super.handleMessage(msg);
			}
		}

	}


	/**
	 * A fling must cover more than this horizontal distance; with minVelocity at 0, any speed
	 * counts.
	 */
	private int verticalMinDistance = AppUtils.mRightOutX;
	private int minVelocity = 0;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeding the detector before children handle the event lets flings over the list be seen
		// too.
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

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		boolean result = false;

		// A leftward fling beyond the threshold is ignored.
		if (e1.getX() - e2.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			result = false;

		} else if (e2.getX() - e1.getX() > verticalMinDistance
				&& Math.abs(velocityX) > minVelocity) {
			// 如果x轴的距离大于设置的距离值，并且横向的速度大于设置的速度值
			// 并且横向的距离要大于纵向的距离，那么即认为是向右滑动
			if( e2.getX() - e1.getX() > e2.getY() - e1.getY() &&e2.getX() - e1.getX() > e1.getY() - e2.getY())
			{
				finish();
				result = true;
			}
		}
		return result;
	}
}
