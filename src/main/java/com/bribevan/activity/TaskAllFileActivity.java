/*
 * Lets the user browse local storage and pick files to add as attachments. It starts at the
 * external storage root when that is mounted and otherwise at "/". mDocumentItems holds the
 * entries of the directory being shown, and mPathItems is a breadcrumb trail whose last entry has
 * type 101 (current) while earlier entries have type 100. Tapping a folder moves down one level,
 * tapping a crumb jumps back to it, and the back key, the action-bar back button or a right swipe
 * moves up one level, finishing at the top. The right button queues the selected files for the
 * calling task screen, and list refreshes go through AllFileHandler messages 1001 and 1002.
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
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.entity.LocalPathItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.service.DownloadService;
import com.bribevan.utils.AppUtils;
import com.bribevan.widget.HorizontalListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class TaskAllFileActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Holds the value most recently produced by getguid, shared statically across instances.
     */
    public static String lastguid;
    public static String filepath;
    public static final int EVENT_SHOW_LAYER = 301;
    public static final int EVENT_HIDE_LAYER = 302;
    public static final int EVENT_UPDATA_DATA = 303;
    public static final int EVENT_UPLOAD_START = 304;
    public static final int EVENT_FINISH = 305;
    private GestureDetector mGestureDetector;
    private TextView mBtnRight;
    private ListView mListView;
    private FoladerListAdapter mDocumentAdapter;
    private ArrayList<LocalDocumentItem> mDocumentItems = new ArrayList<LocalDocumentItem>();
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    public static final String HTTP_UPLOAD_PATH = "App/Document/Upload.html";
    /**
     * Tracks whether mMsgReceiver is currently registered, so onResume, onDestroy and
     * startSelectPath register or unregister it at most once.
     */
    private boolean isRegister = false;
    private ArrayList<LocalPathItem> mPathItems = new ArrayList<LocalPathItem>();
    private HorizontalListView mPathList;
    private LocalSelectFoladerListAdapter mSelectFoladerListAdapter;
    private ActionBar mActionBar;
    /**
     * Handler messages reach the activity only through a weak reference, so a queued message does
     * not keep a destroyed activity alive.
     */
    private AllFileHandler mHandler = new AllFileHandler(this);
    /**
     * Picks which screen's static attachment list addUpload fills; it defaults to true
     * (TaskNewActivity) when the intent has no "istask" extra.
     */
    private boolean istask;
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_task_all_file);
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_all_file);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "选择文件");
        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtnText(mActionBar, mSelectAllListener, "全选");
        istask = this.getIntent().getBooleanExtra("istask", true);
        initView();
        registerCallback();
        // initView must run before initData, because the 1001 message that initData sends attaches
        // adapters to the views that initView looks up.
        initData();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        //极光推送
        JPushInterface.onPause(this);
    }

    private void initView() {
        mPathList = (HorizontalListView) findViewById(R.id.horizon_listview);
        mListView = (ListView) findViewById(R.id.file_List);
        mBtnRight = (TextView) findViewById(R.id.btnright);
    }

    private void registerCallback() {
        mListView.setOnItemClickListener(mOnItemClickListener);
        mPathList.setOnItemClickListener(mPathItemClick);
        mBtnRight.setOnClickListener(mRightListener);
    }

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
        // The receiver is registered here rather than in onStart so that it is registered again on
        // return from SetPositionActivity, which startSelectPath unregistered.
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            registerReceiver(mMsgReceiver, filter);
        }
        super.onResume();
        MobclickAgent.onResume(this);
        //极光推送
        JPushInterface.onResume(this);
    }


    /**
     * With storage mounted, the trail becomes [phone "/" (100), sdcard (101)] and the storage root
     * is listed; otherwise the trail is only [phone "/" (101)] and "/" is listed. Adapters are
     * attached through message 1001 rather than directly.
     */
    private void initData() {
        mDocumentItems.clear();
        if (getSDPath() != null) {
            this.addtag(getSDPath());
            getFileList(new File(getSDPath()), mDocumentItems);
        } else {
            mPathItems.add(new LocalPathItem("手机", 101, "/", ""));
            getFileList(new File("/"), mDocumentItems);
        }
        mDocumentAdapter = new FoladerListAdapter(this, mDocumentItems, mHandler);
        mSelectFoladerListAdapter = new LocalSelectFoladerListAdapter(this, mPathItems, mHandler);
        if (mHandler != null) {
            mHandler.sendEmptyMessage(1001);
        }
    }

    private void addtag(String path) {
        if (path != null) {
            File mfile = new File(path);
            mPathItems.add(new LocalPathItem("sdcard", 101, mfile.getPath(), mfile.getParent()));
            // The sdcard crumb is appended first as the current level, and the phone root is then
            // inserted in front of it as a non-current ancestor.
            mPathItems.add(0, new LocalPathItem("手机", 100, "/", ""));
        }
    }

    private void dofinish() {
        finish();
    }

    /**
     * The receiver is unregistered before SetPositionActivity opens, and onResume registers it
     * again when this screen comes back.
     */
    private void startSelectPath() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, SetPositionActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Back pops one breadcrumb level. If the first crumb is already current (type 101), the
     * browser is at the top and the activity finishes. Otherwise the second-to-last crumb is
     * listed, marked current, and the last crumb is removed. For example, from [phone, sdcard] the
     * first back lists "/", leaving [phone(101)], and the next back finishes. Returning true stops
     * the default back handling from closing the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mPathItems.get(0).getmType() == 101) {
                dofinish();
            } else {
                mDocumentItems.clear();
                LocalPathItem mPathItem = mPathItems.get(mPathItems.size() - 2);
                getFileList(new File(mPathItem.getmPath()), mDocumentItems);
                mPathItem.setmType(101);
                mPathItems.remove(mPathItems.size() - 1);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1002);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lists only the immediate children of a directory, marking subdirectories as type 200 and
     * everything else as type 202, with every entry unselected. Nothing is added when the path is
     * not a directory or listFiles returns null, for example when it cannot be read.
     */
    private void getFileList(File path, ArrayList<LocalDocumentItem> mDocumentItems) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();// 读取
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        mDocumentItems.add(new LocalDocumentItem(200, files[i].getPath(), files[i].getName(), files[i].getParent(), false));
                    } else {
                        mDocumentItems.add(new LocalDocumentItem(202, files[i].getPath(), files[i].getName(), files[i].getParent(), false));
                    }

                }
            }
        }
    }

    /**
     * Returns the external storage root only when its state is MEDIA_MOUNTED, and null otherwise;
     * initData uses the null result to fall back to "/".
     */
    private static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        return sdDir != null ? sdDir.toString() : null;
    }

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mPathItems.get(0).getmType() == 101) {
                dofinish();
            } else {
                mDocumentItems.clear();
                LocalPathItem mPathItem = mPathItems.get(mPathItems.size() - 2);
                getFileList(new File(mPathItem.getmPath()), mDocumentItems);
                mPathItem.setmType(101);
                mPathItems.remove(mPathItems.size() - 1);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }
    };


    /**
     * Marks every listed entry as selected, including folders, but addUpload later takes only type
     * 202 files.
     */
    private View.OnClickListener mSelectAllListener = new View.OnClickListener() {
        public void onClick(View v) {
            for (int i = 0; i < mDocumentItems.size(); i++) {
                mDocumentItems.get(i).setSelect(true);
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessage(1002);
            }
        }
    };

    private View.OnClickListener mLeftListener = new View.OnClickListener() {
        public void onClick(View v) {
            startSelectPath();
        }
    };

    private View.OnClickListener mRightListener = new View.OnClickListener() {
        public void onClick(View v) {
            addUpload();
        }
    };

    /**
     * Only folder rows (type 200) react to a tap. The current crumb is demoted to 100, and a new
     * current crumb is appended for the folder whose contents are now listed. Taps on file rows do
     * nothing here.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocalDocumentItem mDocumentItem = mDocumentItems.get(position);
            if (mDocumentItem.getmType() == 200) {
                mDocumentItems.clear();
                getFileList(new File(mDocumentItem.getmPath()), mDocumentItems);
                mPathItems.get(mPathItems.size() - 1).setmType(100);
                mPathItems.add(new LocalPathItem(mDocumentItem.getmName(), 101, mDocumentItem.getmPath(), mDocumentItem.getmParentPath()));
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }
    };

    /**
     * Tapping the current crumb does nothing. Tapping an earlier crumb lists its directory, makes
     * it current, and removes every crumb after it, working from the end so that removing items
     * does not shift the indexes still to be visited.
     */
    private AdapterView.OnItemClickListener mPathItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LocalPathItem mPathItem = mPathItems.get(position);
            if (mPathItem.getmType() != 101) {
                mDocumentItems.clear();
                getFileList(new File(mPathItem.getmPath()), mDocumentItems);
                mPathItem.setmType(101);
                int size = mPathItems.size();
                for (int i = size - 1; i > position; i--) {
                    mPathItems.remove(i);
                }

                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1002);
                }
            }
        }
    };

    /**
     * Each selected plain file (type 202) in the directory being shown becomes an attachment in
     * TaskNewActivity's or TaskDynamicNewActivity's static list, depending on istask. Selections
     * made in other directories are not kept, because navigating clears mDocumentItems.
     */
    private void addUpload() {
        for (int i = 0; i < mDocumentItems.size(); i++) {
            if (mDocumentItems.get(i).getmType() == 202) {
                if (mDocumentItems.get(i).isSelect()) {
                    FuJianItem mFuJianItem = new FuJianItem(mDocumentItems.get(i).getmPath(), false, false);
                    if (istask) {
                        TaskNewActivity.mAddFuJianItems.add(mFuJianItem);
                    } else {
                        TaskDynamicNewActivity.mAddFuJianItems.add(mFuJianItem);
                    }
                }
            }
        }
        finish();
    }

    /**
     * Generates a random UUID in upper case, records it in lastguid, and returns the same string.
     */
    private String getguid() {
        UUID uuid = UUID.randomUUID();
        lastguid = uuid.toString().toUpperCase();
        return uuid.toString().toUpperCase();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the detector before normal dispatch, so flings over the list rows
        // are seen even though the rows handle the events themselves.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);

    }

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
        // A right swipe uses the same test as the system-message screen, namely more than
        // verticalMinDistance to the right with dx > |dy|, and then pops one breadcrumb level
        // exactly as the back key does.
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity
                ) {//左滑
        } else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity
                && e2.getX() - e1.getX() > e2.getY() - e1.getY() && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {//右滑
            if (mPathItems.get(0).getmType() == 101) {
                dofinish();
            } else {
                mDocumentItems.clear();
                LocalPathItem mPathItem = mPathItems.get(mPathItems.size() - 2);
                getFileList(new File(mPathItem.getmPath()), mDocumentItems);
                mPathItem.setmType(101);
                mPathItems.remove(mPathItems.size() - 1);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1002);
                }

            }
            return true;
        }
        return false;
    }

    static class AllFileHandler extends Handler {
        WeakReference<TaskAllFileActivity> mActivity;

        AllFileHandler(TaskAllFileActivity activity) {
            mActivity = new WeakReference<TaskAllFileActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskAllFileActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                // When the network is available, this starts DownloadService with type 1, shows
                // MainDocumentActivity.mnew and queues EVENT_FINISH to close this screen. Without
                // a network, it clears the download manager's pending mAddItems and shows a
                // message instead.
                case EVENT_UPLOAD_START:
                    if (InternetOperations.checkNetWorkState(theActivity)) {
                        Intent mIntent = new Intent(theActivity, DownloadService.class);
                        mIntent.putExtra("type", 1);
                        theActivity.startService(mIntent);
                        MainDocumentActivity.mnew.setVisibility(View.VISIBLE);
                        if (theActivity.mHandler != null) {
                            theActivity.mHandler.sendEmptyMessage(EVENT_FINISH);
                        }
                    } else {
                        DowanloadManager.getInstance().mAddItems.clear();
                        AppUtils.showMessage(theActivity, "请检查网络连接");
                    }
                    break;
                case EVENT_FINISH:
                    theActivity.finish();
                    break;
                // Message 1001 attaches both adapters once after initData. Message 1002 refreshes
                // both lists after mDocumentItems or mPathItems has changed.
                case 1001:
                    theActivity.mPathList.setAdapter(theActivity.mSelectFoladerListAdapter);
                    theActivity.mListView.setAdapter(theActivity.mDocumentAdapter);
                    break;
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
