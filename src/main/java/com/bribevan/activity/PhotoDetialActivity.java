/*
 * Shows the images of one album bucket in a grid, picked by the index "selectid" into
 * AlbumExActivity.contentList, and lets the user toggle selections and queue them for upload. The
 * selected images become LoadItems in DowanloadManager.mAddItems, aimed at the last entry of
 * SelectPath.mPathItems. Then DownloadService is started and MainDocumentActivity is brought back.
 * A static handler that holds the activity weakly carries the UI steps: 1001 attaches the adapter,
 * 1002 redraws it, EVENT_UPLOAD_START starts the service and EVENT_FINISH navigates. A camera shot
 * is saved into the bucket's folder, scanned, and then inserted pre-selected at the head of the
 * grid. A right fling closes the screen.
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
import android.widget.TextView;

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

public class PhotoDetialActivity extends Activity implements  GestureDetector.OnGestureListener,View.OnTouchListener{

	private GridView mPhotoGridView;

	private ArrayList<ImageItem> dataList;
	private PhotoDetialGrideAdapter mPhotoDetialGrideAdapter;
	private ActionBar mActionBar;

	/**
	 * Index into AlbumExActivity.contentList, taken from the "selectid" intent extra with 0 as the
	 * default.
	 */
	private int selectid = 0;
	private TextView mbtnleft,mbtnright;

	/**
	 * Sent by addUpload only after at least one item has been queued; PhotoDetialHandler then
	 * starts the upload service.
	 */
	public static final int EVENT_UPLOAD_START = 304;//上传开始
	public static final int EVENT_FINISH = 305;
	/**
	 * The handler holds the activity only through a WeakReference, so queued messages do not keep
	 * a destroyed activity alive.
	 */
	private PhotoDetialHandler mHandler = new PhotoDetialHandler(this);
	/**
	 * Folder of the bucket's first image; photos taken from this screen are written into it.
	 */
	private String BucketPath;
	/**
	 * Tracks whether mMsgReceiver is registered, so each register is matched by exactly one
	 * unregister across onResume, startSelectPath and onDestroy.
	 */
	private boolean isRegister = false;
	private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
	private static final int TAKE_PICTURE = 1;
	/**
	 * Target of the pending camera shot. It is saved in onSaveInstanceState and restored here, so
	 * onActivityResult can still find the file if the activity was recreated while the camera was
	 * open.
	 */
	private Uri fileUri = null;
	private String mfilepath = null;
	private GestureDetector mGestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			fileUri = savedInstanceState.getParcelable("fileUri");
		}
		AppUtils.addActivity(this);
		setContentView(R.layout.activity_photo_detial);
		RelativeLayout mLinearLayout = (RelativeLayout)findViewById(R.id.activity_photo_detial);
		// The layout is made long-clickable so it accepts the whole touch stream and the gesture
		// detector sees complete swipes.
		mLinearLayout.setOnTouchListener(this);
		mLinearLayout.setLongClickable(true);
		mGestureDetector = new GestureDetector(this);
		mActionBar = getActionBar();
		AppUtils.setDefaultActionBar(this, mActionBar);
		AppUtils.setTitle(mActionBar, "选择照片");
		AppUtils.setBackListenr(mActionBar, mbackListener);
		AppUtils.setRightBtnText(mActionBar, mTakePhotoListener,"    拍照   ");

		selectid = this.getIntent().getIntExtra("selectid", 0);
		// Takes the folder of the bucket's first image, e.g. "/sdcard/DCIM/Camera/a.jpg" gives
		// "/sdcard/DCIM/Camera"; the bucket must hold at least one image.
		BucketPath = getBucketPath(AlbumExActivity.contentList.get(selectid).imageList.get(0).imagePath);
		
		SelectPath.getInstance().resetselectPath();
		// Order matters: the views must exist before listeners are attached, and initData posts
		// 1001, which needs mPhotoGridView.
		initView();
		registerCallback();
		initData();
	}

	@Override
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
		mbtnleft = (TextView)findViewById(R.id.btnleft);
		mbtnright = (TextView)findViewById(R.id.btnright);
		mPhotoGridView = (GridView) this.findViewById(R.id.photo_grid);


		// The left button shows the name of the current upload destination, the last entry of
		// mPathItems, so that list must not be empty.
		mbtnleft.setText(SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1).getmName());
	}

	private void registerCallback() {
		mbtnleft.setOnClickListener(mLeftListener);
		mbtnright.setOnClickListener(mRightListener);
		mPhotoGridView.setOnItemClickListener(mOnItemClickListener);
	}

	private void initData() {
		dataList = new ArrayList<ImageItem>();
		// dataList is a new list, so head insertions in reflashdata leave the bucket's list alone.
		// The ImageItem objects are shared, though, which is why selections are cleared again in
		// cleanselect.
		dataList.addAll(AlbumExActivity.contentList.get(selectid).imageList);
		// The adapter is only attached to the grid when the handler processes message 1001.
		mPhotoDetialGrideAdapter = new PhotoDetialGrideAdapter(this,dataList,null);
		if(mHandler != null)
		mHandler.sendEmptyMessage(1001);//显示列表
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			ImageItem mImageItem = mPhotoDetialGrideAdapter.getItem(position);
			// Flips the item's selected flag on each tap; message 1002 then redraws the grid.
			if(!mImageItem.isSelected()){
				mImageItem.setSelected(true);
			}else{
				mImageItem.setSelected(false);
			}
			if(mHandler != null)
			mHandler.sendEmptyMessage(1002);//刷新选中状态
		}
	};
	
	public View.OnClickListener mTakePhotoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			photo();        
		}
	};
	
	 public View.OnClickListener mLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startSelectPath();
		}
	 };
	 
	 public View.OnClickListener mRightListener  = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			addUpload();
		}
	};

	public View.OnClickListener mbackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dofinish();
		}
	};

	public static class PhotoDetialHandler extends Handler{

		WeakReference<PhotoDetialActivity> mActivity;

		PhotoDetialHandler(PhotoDetialActivity activity) {
			mActivity = new WeakReference<PhotoDetialActivity>(activity);
		}
		@Override
	    public void handleMessage(Message msg) {
			PhotoDetialActivity theActivity = mActivity.get();
			// Messages that arrive after the activity has been collected are dropped, and
			// super.handleMessage is skipped too.
			if(theActivity !=null){
			    switch(msg.what){
			    	case EVENT_UPLOAD_START:
			    		// Network is checked again before the service starts; if it is down, the
			    		// queue built by addUpload is discarded.
			    		if(InternetOperations.checkNetWorkState(theActivity)){
			    			Intent mIntent = new Intent(theActivity,DownloadService.class);
			    			mIntent.putExtra("type", 1);
						    theActivity.startService(mIntent);
			    			// Makes MainDocumentActivity's static mnew view visible before
			    			// navigating back to that activity.
			    			MainDocumentActivity.mnew.setVisibility(View.VISIBLE);
			    			if(theActivity.mHandler != null)
			    			theActivity.mHandler.sendEmptyMessage(PhotoDetialActivity.EVENT_FINISH);
			    		}else{
			    			DowanloadManager.getInstance().mAddItems.clear();
			    			AppUtils.showMessage(theActivity, "请检查网络连接");
			    		}
			    		break;
			    	case PhotoDetialActivity.EVENT_FINISH:
			    		theActivity.gotomain();
			    		break;
			    	case 1001:
			    		theActivity.mPhotoGridView.setAdapter(theActivity.mPhotoDetialGrideAdapter);
			    		break;
			    	case 1002:
			    		  theActivity.mPhotoDetialGrideAdapter.notifyDataSetChanged();
			    		break;
			    	default:
			    		break;
			       }
	      
					super.handleMessage(msg);
			}
		  }
	}

	private String getBucketPath(String path){
		// Cuts at the last '/'; a path with no '/' makes lastIndexOf return -1 and substring throw
		// StringIndexOutOfBoundsException.
		return path.substring(0, path.lastIndexOf("/"));
	}
	
	@Override
	public void onResume() {
		// The label is re-read on each resume, so it matches mPathItems as it stands when the
		// screen returns from SetPositionActivity.
		mbtnleft.setText(SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1).getmName());
		// onCreate does not register the receiver, so the first registration happens here; the
		// flag stops a second one after later resumes.
		if(!isRegister){
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			AppUtils.setupFilter(filter);
			registerReceiver(mMsgReceiver, filter);
		}
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.onResume(this);
	}
	
	private Uri getOutputMediaFileUri() {
    	Environment.getExternalStoragePublicDirectory(
    			Environment.DIRECTORY_PICTURES);
    	// Names the file PHOTO_yyyyMMdd_HHmmss.jpg in the bucket folder, so two shots in the same
    	// second get the same name.
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    	File videoFile = new File(BucketPath+"/","PHOTO_"+timeStamp+".jpg");
    	return Uri.fromFile(videoFile);
	}
	
	private void dofinish(){
		// Clears the selection flags first, because the ImageItems are shared with
		// AlbumExActivity.contentList.
		cleanselect();
		this.finish();
	}
	
	@Override
	public void onDestroy()
	{

		AppUtils.removeActivity(this);
		// Done again here because the activity can be destroyed without going through dofinish.
		cleanselect();
		if(isRegister){
			isRegister = false;
			this.unregisterReceiver(mMsgReceiver);
		}
	    super.onDestroy();
	}
	

	private void cleanselect(){
		for(int i = 0;i<dataList.size();i++){
			dataList.get(i).setSelected(false);
		}
	}
	
	private void startSelectPath() {
		// The receiver is unregistered before leaving for SetPositionActivity; onResume registers
		// it again on return.
		if(isRegister){
			isRegister = false;
			this.unregisterReceiver(mMsgReceiver);
		}
		Intent mainIntent = new Intent();
		mainIntent.setClass(PhotoDetialActivity.this, SetPositionActivity.class);
		startActivity(mainIntent);
	}
	
	private void gotomain(){
	    Intent mIntent = new Intent(this,MainDocumentActivity.class);
	    // CLEAR_TOP with SINGLE_TOP reuses an existing MainDocumentActivity, finishing the
	    // activities above it (this one included), instead of creating a new instance.
	    mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    startActivity(mIntent);
	}
	
	private void addUpload(){
		if(InternetOperations.checkNetWorkState(this)){
				// The queue is emptied first, so it holds only the images selected in this round.
				DowanloadManager.getInstance().mAddItems.clear();
				NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1);
				// Refuses destinations with an empty owner type, "(Company)" destinations with no
				// parent ID, and shared lists.
				if((mNetPathItem.getOwnerType().toString().length()==0)||(mNetPathItem.getOwnerType().equals("(Company)")&&mNetPathItem.getParentID().length()==0)||(mNetPathItem.isSharedlist()==true)){
					AppUtils.showMessage(this, "此处不能上传文件，请重新选定上传位置");
				}else{
					for(int i = 0;i<dataList.size();i++){
						if(dataList.get(i).isSelected == true){
							boolean has = false;
							String guid = "";
							// Looks for an earlier type-1 upload of the same file to the same
							// owner type and parent ID. A finished match lends its record ID for
							// reuse, and the last finished match wins. Any unfinished match sets
							// has and skips the image.
							for(int j=0;j<DowanloadManager.getInstance().mUpDocumentItems.size();j++){
								if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType()==1){
									if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(dataList.get(i).getImagePath())){
										if(mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType())){
											if(mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID())){
												if(DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished()==true){
													guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
												}else{
													has = true;
												}
											}
										}
									}
								}
							}
							if(has == false){
								if(guid.length()==0){
									guid = getguid();
								}


								LoadItem mLoadItem = new LoadItem(mNetPathItem.getOwnerType(),mNetPathItem.getParentID(),"",mNetPathItem.getParentID(),dataList.get(i).getImagePath(),guid,1);
								File file = new File(mLoadItem.getmFilePath());
								if(file.exists() == true){
										// The limit is 10 * 1024 * 1024 = 10485760 bytes; a file
										// of exactly that size is still accepted.
										if(file.length()>(10) * 1024 * 1024){
											AppUtils.showMessage(PhotoDetialActivity.this, mLoadItem.getmName()+"大于10m无法上传");
										}else{
											DowanloadManager.getInstance().mAddItems.add(mLoadItem);
										}
								}else{
								AppUtils.showMessage(PhotoDetialActivity.this, "文件不存在");
								}
							}else{
								AppUtils.showMessage(this, dataList.get(i).getImagePath()+"已在上传列表");
							}
						}
					}
					// If every selected image was rejected or already queued, nothing is sent and
					// the screen stays open.
					if(DowanloadManager.getInstance().mAddItems.size()>0){
						if(mHandler != null)
						mHandler.sendEmptyMessage(EVENT_UPLOAD_START);
					}
				}
		}else{
			AppUtils.showMessage(this, "请检查网络连接");
		}
	}

	private String getguid(){
		UUID uuid=UUID.randomUUID();
		String str = uuid.toString();
		// Returns the random UUID in upper case: 36 characters, hyphens included.
		return str.toUpperCase();
	}
	
	public void photo(){
    	Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// Kept in a field because the camera app writes to this URI and onActivityResult reads it
    	// back.
    	fileUri = getOutputMediaFileUri();
    	openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
    	startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}
	
	@Override
	protected void  onActivityResult(int requestCode,int resultCode ,Intent data){
	    switch(requestCode){
	    	case TAKE_PICTURE:
	    		File mFile = new File(fileUri.getPath());
	    		// Success is decided by whether the output file exists, not by resultCode.
	    		if(mFile.exists()==true){
	    			mfilepath = mFile.getPath();
			    	updateGallery(mFile.getPath());
	    		}
	    		break;
	    }
	}
	
	private void updateGallery(String filename){
		// Adds the new file to the media store; only after the scan completes is the bucket list
		// reloaded.
		MediaScannerConnection.scanFile(this,
		        new String[] { filename }, null,
		        new MediaScannerConnection.OnScanCompletedListener() {
		        	@Override
		            public void onScanCompleted(String path, Uri uri) {
		        	    // Called on a binder thread; the grid's list is changed on the UI thread.
		        	    runOnUiThread(new Runnable() {
		        	        public void run() {
		        	            reflashdata();
		        	        }
		        	    });
		            }
		        });
	}
	
	private void reflashdata(){
		
		// After the buckets are reloaded, entry 0 of the selected bucket is inserted at the head
		// of the grid and marked selected.
		AlbumExActivity.reflashImageBucket();
	    dataList.add(0, AlbumExActivity.contentList.get(selectid).imageList.get(0));
	    dataList.get(0).setSelected(true);
	    if(mHandler != null)
	    mHandler.sendEmptyMessage(1002);
	}
	
	
	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev){ 
		// Every touch goes to the gesture detector before normal dispatch, so a swipe over the
		// grid also reaches onFling. Its return value is ignored, so the children still get the
		// event.
		mGestureDetector.onTouchEvent(ev); 
		return super.dispatchTouchEvent(ev); 
	} 

	@Override 
	public boolean onTouch(View v, MotionEvent event){
		return mGestureDetector.onTouchEvent(event); 
	}

	@Override 
	public boolean onDown(MotionEvent e){ 
		return false; 
	}

	@Override
	public void onShowPress(MotionEvent e){
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e){
		return false;
	}

	@Override 
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY){
		return false; 
	} 

	@Override 
	public void onLongPress(MotionEvent e){
		
	} 




	/**
	 * Swipe threshold in pixels comes from AppUtils.mRightOutX; with minVelocity 0, any non-zero
	 * horizontal speed counts.
	 */
	private int verticalMinDistance =  AppUtils.mRightOutX;
	private int minVelocity = 0 ; 
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		boolean result = false;
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
	       

	    }else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity)
		{
			// The swipe must be more horizontal than vertical, dx > |dy|: dx 200 with dy 50 closes
			// the screen, dx 200 with dy -250 does not.
			if(e2.getX()-e1.getX()>e2.getY()-e1.getY()&&e2.getX()-e1.getX()>e1.getY()-e2.getY()){
				result = true;
				dofinish();
			}

		}
		return result;
	}


}
