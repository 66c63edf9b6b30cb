/*
 * Shows the images of one album bucket in a grid and lets the user pick some, either as mail
 * attachments or as files to upload. The bucket is chosen by the "selectid" extra indexing
 * AlbumExActivity.contentList, and the "type" extra picks MailEditActivity or MailEditExActivity
 * as the attachment target. Grid clicks toggle the selection flag on the shared ImageItem objects
 * and post message 1002 to redraw, so onDestroy must clear those flags. The upload path runs
 * addUpload, then EVENT_UPLOAD_START starts DownloadService, then EVENT_FINISH opens
 * MainDocumentActivity. A rightward horizontal fling anywhere closes the screen.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import com.bribevan.entity.FuJianItem;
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

public class MailPhotoDetialActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Directory of the bucket's first image, derived once in onCreate; getOutputMediaFileUri
	 * places new photo files in it.
	 */
	private String BucketPath;
    /**
     * Index into AlbumExActivity.contentList taken from the intent, 0 when the extra is absent.
     */
    private int selectid = 0;
    private Uri fileUri=null;
    private String mfilepath=null;
    private PhotoDetialGrideAdapter mPhotoDetialGrideAdapter;
    private GridView mPhotoGridView;
    private PhotoDetialHandler mHandler = new PhotoDetialHandler(this);
    public static final int EVENT_UPLOAD_START = 304;
    public static final int EVENT_FINISH = 305;
    /**
     * Keeps the receiver registered at most once; onResume sets it, and onDestroy and
     * startSelectPath clear it after unregistering.
     */
    private boolean isRegister = false;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    /**
     * 0 sends results to MailEditActivity; any other value sends them to MailEditExActivity.
     */
    private int type = 0;
    private ActionBar mActionBar;
    private GestureDetector mGestureDetector;
    /**
     * A new list, but it holds the same ImageItem references as the bucket's imageList, so
     * selection flags set here are also seen through AlbumExActivity.contentList.
     */
    private ArrayList<ImageItem> dataList;

    /**
     * Holds the activity only weakly, so queued messages do not keep it alive; a message that
     * arrives after the activity is gone is dropped.
     */
    public static class PhotoDetialHandler extends Handler {

        WeakReference<MailPhotoDetialActivity> mActivity;

        PhotoDetialHandler(MailPhotoDetialActivity activity) {
            mActivity = new WeakReference<MailPhotoDetialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MailPhotoDetialActivity theActivity = mActivity.get();
            if(theActivity != null) {
                switch (msg.what) {
                    // Posted once by initData after the adapter exists, so the grid gets its
                    // adapter on a later pass of the message loop.
                    case 1001 :
                        theActivity.mPhotoGridView.setAdapter(theActivity.mPhotoDetialGrideAdapter);
                        break;
                    case 1002:
                        theActivity.mPhotoDetialGrideAdapter.notifyDataSetChanged();
                        break;
                    // Starts DownloadService with extra type=1 and queues EVENT_FINISH, which runs
                    // after this case returns, so the user is sent to the main screen without
                    // waiting on the service.
                    case EVENT_UPLOAD_START:
                        Intent mIntent = new Intent(theActivity,DownloadService.class);
                        mIntent.putExtra("type",1);
                        theActivity.startService(mIntent);
                        if(theActivity.mHandler!=null)
                        {
                            theActivity.mHandler.sendEmptyMessage(EVENT_FINISH);
                        }
                        break;
                    case EVENT_FINISH:
                        theActivity.gotomain();
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Toggles selection. A file over 10485760 bytes (10 × 1024 × 1024) is refused with a message
     * and stays unselected, but deselecting never checks size. Every click, refused or not, posts
     * 1002 to redraw. File.length gives 0 for a missing file, so a missing file passes this check.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageItem mImageItem = mPhotoDetialGrideAdapter.getItem(position);
            if (!mImageItem.isSelected())
            {
                File mFile = new File(mImageItem.getImagePath());
                if(mFile.length()>10485760L) {
                    AppUtils.showMessage(MailPhotoDetialActivity.this, "不能上传大于10m的附件");
                }
                else {
                    mImageItem.setSelected(true);
                }
            }
            else
            {
                mImageItem.setSelected(false);
            }
            if(mHandler!=null)
            {
                mHandler.sendEmptyMessage(1002);
            }
        }
    };
    /**
     * Appends each selected path as a FuJianItem to the static mAddFuJianItems list of the target
     * edit screen, then returns to that screen.
     */
    public View.OnClickListener mFinishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            for (int i = 0; i <dataList.size(); i++)
            {
                if(dataList.get(i).isSelected) {
                    if (type == 0)
                        MailEditActivity.mAddFuJianItems.add(new FuJianItem(dataList.get(i).getImagePath(),false,false));
                    else
                        MailEditExActivity.mAddFuJianItems.add(new FuJianItem(dataList.get(i).getImagePath(),false,false));
                }
            }
            gotoedit();
        }
    };
    /**
     * Opens SetPositionActivity, where the upload destination read by addUpload is chosen.
     */
    public View.OnClickListener mLeftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startSelectPath();
        }
    };
    /**
     * Queues the selected images for upload to the chosen destination.
     */
    public View.OnClickListener mRightListener = new View.OnClickListener() {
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
    /**
     * The extras must be read before BucketPath and initData, because both index contentList with
     * selectid; that bucket must hold at least one image or get(0) throws. initView runs before
     * registerCallback because the latter needs mPhotoGridView. resetselectPath clears any
     * previously picked destination.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_mail_photo_detial);
        RelativeLayout mLinearLayout = (RelativeLayout) this.findViewById(R.id.activity_mail_photo_detial);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this,mActionBar);
        AppUtils.setTitle(mActionBar,"选择照片");
        AppUtils.setBackListenr(mActionBar, mbackListener);
        AppUtils.setRightBtnText(mActionBar,mFinishListener,"完成");
        selectid = getIntent().getIntExtra("selectid",0);
        type = getIntent().getIntExtra("type",0);
        // For example, "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera".
        BucketPath = getBucketPath(AlbumExActivity.contentList.get(selectid).imageList.get(0).imagePath);
        SelectPath.getInstance().resetselectPath();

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

    private void initView() {
        mPhotoGridView = (GridView) findViewById(R.id.photo_grid);

    }

    private void registerCallback() {

        mPhotoGridView.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * The adapter is built here, but it is attached later through message 1001 rather than
     * directly.
     */
    private void initData() {
        dataList = new ArrayList<ImageItem>();
        dataList.addAll(AlbumExActivity.contentList.get(selectid).imageList);
        mPhotoDetialGrideAdapter = new PhotoDetialGrideAdapter(MailPhotoDetialActivity.this, dataList, null);
        if(mHandler!=null)
        {
            mHandler.sendEmptyMessage(1001);
        }
    }

    /**
     * Cuts at the last "/"; a path without one makes lastIndexOf return -1, and substring then
     * throws.
     */
    private String getBucketPath(String path)
    {
        return path.substring(0,path.lastIndexOf("/"));
    }
    @Override
    public void onResume() {
        // After startSelectPath unregisters, coming back here registers the receiver again because
        // isRegister is false.
        if (!isRegister)
        {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            registerReceiver(mMsgReceiver,filter);
        }

        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    /**
     * Names the file "PHOTO_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg" inside BucketPath, so
     * two calls within the same second give the same name.
     */
    private Uri getOutputMediaFileUri(){
        File mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File mediaFile;
        mediaFile = new File(BucketPath+"/" , "PHOTO_" + timeStamp + ".jpg");

        return Uri.fromFile(mediaFile);
    }


    /**
     * CLEAR_TOP with SINGLE_TOP brings back the existing edit screen if it is in the back stack
     * and closes the activities above it, this one included, so attachments are added to that open
     * screen.
     */
    private void  gotoedit(){
        if(type==0) {
            Intent mIntent = new Intent(this, MailEditActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        }
        else
        {
            Intent mIntent = new Intent(this, MailEditExActivity.class);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mIntent);
        }
    }

    private void dofinish()
    {
        finish();
    }
    /**
     * cleanselect runs first so the album screen does not show this screen's selections next time.
     */
    @Override
    public void onDestroy() {
        cleanselect();
        AppUtils.removeActivity(this);
        if(isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        super.onDestroy();

    }

    private void cleanselect()
    {
        for (int i = 0; i < dataList.size(); i++)
        {
            dataList.get(i).setSelected(false);
        }
    }
    /**
     * Unregisters the receiver before leaving, so onResume will register it again on return.
     */
    private void startSelectPath()
    {
        if(isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mainIntent = new Intent();
        mainIntent.setClass(this,SetPositionActivity.class);
        startActivity(mainIntent);
    }
    private void gotomain(){
        Intent mIntent = new Intent(this, MainDocumentActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(mIntent);
    }

    /**
     * Does nothing but show a message when the network check fails.
     */
    private void addUpload()
    {
        if(InternetOperations.checkNetWorkState(this))
        {
            // Cleared first so only items queued in this pass are started by EVENT_UPLOAD_START.
            DowanloadManager.getInstance().mAddItems.clear();
            // The destination is the last entry of SelectPath.mPathItems; an empty list throws
            // here.
            NetPathItem mNetPathItem = SelectPath.getInstance().mPathItems.get(SelectPath.getInstance().mPathItems.size()-1);
            // Refused destinations are an empty owner type, a shared "(User)" folder, or a
            // "(Company)" entry with an empty parent ID.
            if(mNetPathItem.getOwnerType().toString().length()==0||(mNetPathItem.getOwnerType().equals("(User)")&&mNetPathItem.getShared())||(mNetPathItem.getOwnerType().equals("(Company)")&&mNetPathItem.getParentID().length()==0)) AppUtils.showMessage(this,"此处不能上传文件，请重新选定上传位置");
            else {
                for (int i = 0; i < dataList.size(); i++)
                {
                    if(dataList.get(i).isSelected)
                    {
                        boolean has = false;
                        String guid = "";
                        // Compares with type-1 entries that have the same file path, owner type
                        // and parent ID. Any unfinished match sets has; if several finished
                        // matches exist, the last one's record ID is kept.
                        for (int j = 0; j < DowanloadManager.getInstance().mUpDocumentItems.size(); j++)
                        {
                            if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmType()==1)
                            {
                                if(DowanloadManager.getInstance().mUpDocumentItems.get(j).getmFilePath().equals(dataList.get(i).getImagePath()))
                                {
                                    if(mNetPathItem.getOwnerType().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getOwnerType()))
                                    {
                                        if(mNetPathItem.getParentID().equals(DowanloadManager.getInstance().mUpDocumentItems.get(j).getParentID()))
                                        {
                                            // a finished upload of the same file reuses its record id
                                            if(DowanloadManager.getInstance().mUpDocumentItems.get(j).isFinished())
                                            {
                                                guid = DowanloadManager.getInstance().mUpDocumentItems.get(j).getRecordID();
                                            }else{
                                                has = true;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                        if(!has) {
                            if(guid.length()==0)
                            {
                                guid = getguid();
                            }
                            // Type 1 here matches the getmType()==1 test above, so a later pass
                            // detects this item as a duplicate.
                            LoadItem mLoadItem = new LoadItem(mNetPathItem.getOwnerType(),mNetPathItem.getParentID(), "", mNetPathItem.getParentID(), dataList.get(i).getImagePath(), guid, 1);
                            File file = new File(mLoadItem.getmFilePath());
                            // Existence and size are checked again because the file may have
                            // changed or gone since it was selected.
                            if (file.exists())
                            {
                                if(file.length()>10485760L)
                                {
                                    AppUtils.showMessage(this, mLoadItem.getmName() + "大于10m无法上传");
                                }else
                                {
                                    DowanloadManager.getInstance().mAddItems.add(mLoadItem);
                                }
                            } else
                            {
                                AppUtils.showMessage(this, "文件不存在");
                            }
                        }else
                        {
                            AppUtils.showMessage(this, dataList.get(i).getImagePath() + "已在上传列表");
                        }
                    }
                }
                // EVENT_UPLOAD_START is posted only if at least one item passed every check, so a
                // fully refused selection stays on this screen.
                if(DowanloadManager.getInstance().mAddItems.size()>0) {
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(EVENT_UPLOAD_START);
                }
            }
        }else
        {
            AppUtils.showMessage(this,"请检查网络连接");
        }

    }
    /**
     * Gives an upper-case random UUID string of 36 characters, used as the record ID of a new
     * upload.
     */
    private String getguid()
    {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().toUpperCase();
    }
    /**
     * Passes every event to the detector before the children get it, so a fling over the grid is
     * also seen. The detector's result is ignored, so grid scrolling and clicks still work.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Covers touches on the layout outside the grid.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Of the gesture callbacks, only onFling acts; the rest return false or do nothing.
     */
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
     * Minimum horizontal travel for a fling, taken from AppUtils.mRightOutX. With minVelocity at
     * 0, any non-zero horizontal velocity counts.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;
    /**
     * A leftward fling is ignored and returns false. For a rightward one, take e1 at (100, 100)
     * and e2 at (400, 150) with a threshold below 300: dx=300 is greater than both 50 and -50, so
     * the screen closes. If e2 were at (400, 450), then 300 > 350 fails and nothing happens.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean out = false;
        if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
            out = false;
        } else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
            // a mostly horizontal swipe to the right closes the screen
            if (e2.getX() - e1.getX() > e2.getY() - e1.getY() && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
                dofinish();
                out = true;
            }
        }
        return out;
    }
}
