/*
 * Lets the user pick a folder and save a copy of a file there under a given name, with the source
 * path and name taken from the launching intent. initData restores the last chosen folder from
 * shared preferences, or the storage root if none is stored, and lists its subfolders into
 * mDocumentItems. The handler then attaches the adapter built over that list. Tapping a folder row
 * or the back row clears and refills the same list, stores the new folder and posts a refresh. The
 * save button copies the source into nowPath after checking that the target stays inside it. The
 * broadcast receiver is registered in onResume and unregistered in onDestroy or before the path
 * setter opens, with isRegister keeping the calls paired.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import com.bribevan.adapter.LocalSelectFoladerListAdapter;
import com.bribevan.adapter.SaveFoladerListAdapter;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPath;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MailSaveFujianActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private ListView mListView;
    private LocalSelectFoladerListAdapter mSelectFoladerListAdapter;
    private SaveFoladerListAdapter mDocumentAdapter;
    /**
     * Registered and unregistered only through the isRegister flag, so it is never registered
     * twice or unregistered while not registered.
     */
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    public static final int EVENT_SHOW_LAYER = 301;
    public static final int EVENT_HIDE_LAYER = 302;
    public static final int EVENT_UPDATA_DATA = 303;
    public static final int EVENT_UPLOAD_START = 304;
    public static final int EVENT_FINISH = 305;
    public static final int ITEM_TYPE_BACK_BEFORE = 401;
    public static String filepath;
    public static String lastguid;
    private TextView mFilePath;
    /**
     * Source file path, file name for the copy and a size value, all read from the launching
     * intent's extras in onCreate.
     */
    private String name,path, maxsize;
    public static final String PATH_INFO = "path_info";
    /**
     * Folder currently listed and the destination of a save; each navigation step updates it
     * together with the stored "path" preference.
     */
    public String nowPath;
    private AllFileHandler mHandler = new AllFileHandler(this);
    /**
     * The adapter is built once over this list, so navigation clears and refills it in place
     * instead of replacing it; a new list would leave the adapter showing stale rows.
     */
    private ArrayList<LocalDocumentItem> mDocumentItems = new ArrayList<LocalDocumentItem>();
    private boolean isRegister = false;
    private GestureDetector mGestureDetector;
    private ActionBar mActionBar;
    public static final String HTTP_DOWNLOAD_FUJIAN = "Mail/DownloadAttachment.html";


    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            dofinish();
        }
    };

    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            dosave();
        }
    };

    /**
     * Returns null when external storage is not mounted; callers compare folder paths to this
     * string to detect the root and treat null as no storage.
     */
    private static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        if (sdDir != null)
            return sdDir.toString();
        else
            return null;
    }

    private void dofinish() {
        this.finish();
    }

    /**
     * A null intent means no viewer intent could be built for the file, so a message is shown
     * instead of starting an activity.
     */
    private void openfile(Intent mintent) {
        if (mintent != null) {
            startActivity(mintent);
        } else
            AppUtils.showMessage(this, "无法识别该文件");
    }

    /**
     * The target is nowPath + "/" + name; for example nowPath "/sdcard/Docs" and name "a.pdf" give
     * "/sdcard/Docs/a.pdf". A missing source closes the screen without a message.
     */
    private void dosave() {
        File oldPath = new File(path);
        File newPath = new File(nowPath + "/" + name);

        // This check must stay before the copy below, which replaces any file of that name, so that
        // a name pointing out of the chosen folder can never replace a file elsewhere. When the check fails, the screen just closes.
        if (!isInsideFolder(new File(nowPath), newPath)) {
            dofinish();
            return;
        }

        if (oldPath.exists()) { //文件存在时
            // The boolean result only chooses which message is shown after the screen closes.
            boolean saved = FileOperation.copyReplacing(oldPath, newPath);
            dofinish();

            if (saved) {
                AppUtils.showMessage(this, "已保存到" + nowPath);
            } else {
                AppUtils.showMessage(this, "保存失败");
            }
        } else {
            dofinish();
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With folder
     * "/sdcard/Docs", name "../x" resolves to "/sdcard/x" and fails the prefix "/sdcard/Docs/".
     * The added separator keeps "/sdcard/Docs2/x" from matching "/sdcard/Docs". A resolution error
     * also returns false, so the save is refused.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The receiver is released before the path-setting screen opens; onResume registers it again
     * when this screen comes back.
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

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.file_List);
        mFilePath = (TextView) findViewById(R.id.path_title);

    }

    /**
     * Needs mListView, so it must run after initView.
     */
    private void registerCallback() {
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {

        AppUtils.removeActivity(this);
        // The flag check avoids unregistering a receiver that startSelectPath already released.
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        // onResume runs after every onPause, so the flag stops a second registration while the
        // receiver is still registered.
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
     * A stored path wins over the storage root. Only when no path is stored and storage is
     * unmounted does nowPath become null and the screen close.
     */
    private void initData() {
        mDocumentItems.clear();
        SharedPreferences sharedPre = getSharedPreferences(PATH_INFO, 0);
        nowPath = sharedPre.getString("path", getSDPath());
        if (nowPath == null) {
            AppUtils.showMessage(this, "存储卡不可用");
            dofinish();
            return;
        }
        File mfile = new File(nowPath);
        // The back row is left out only when the folder's path string equals the storage root.
        if (!nowPath.equals(getSDPath())) {
            mDocumentItems.add(new LocalDocumentItem(ITEM_TYPE_BACK_BEFORE, nowPath, mfile.getName(), mfile.getParent(), false));

        }
        getFileList(mfile, mDocumentItems);

        mDocumentAdapter = new SaveFoladerListAdapter(this, mDocumentItems, mHandler);
        // setAdapter runs later on the handler's looper through message 1001, not inside initData.
        if (mHandler != null)
            mHandler.sendEmptyMessage(1001);
    }

    /**
     * Both overloads write the same "path" key that initData reads; commit writes synchronously
     * before returning.
     */
    private void savePath(LocalDocumentItem mLocalDocumentItem) {
        SharedPreferences sharedPre = getSharedPreferences(PATH_INFO, 0);
        SharedPreferences.Editor editor = sharedPre.edit();
        editor.putString("path", mLocalDocumentItem.getmPath());
        editor.commit();
    }

    private void savePath(File mFile) {
        SharedPreferences sharedPre = getSharedPreferences(PATH_INFO, 0);
        SharedPreferences.Editor editor = sharedPre.edit();
        editor.putString("path", mFile.getPath());
        editor.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back press closes the screen directly rather than moving up a folder.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dofinish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        this.setContentView(R.layout.activity_mail_fujian_save);
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_mail_fujian_save);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        // This activity is its own gesture listener; events reach the detector from
        // dispatchTouchEvent and from onTouch on the root layout.
        mGestureDetector = new GestureDetector(this);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "选择文件");
        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtnText(mActionBar, mSaveListener, "保存 ");

        SelectPath.getInstance().resetselectPath();

        path = getIntent().getStringExtra("path");
        maxsize = getIntent().getStringExtra("maxsize");
        name = getIntent().getStringExtra("name");


        // initView must come first because registerCallback and initData both use mListView.
        initView();
        registerCallback();
        initData();
    }


    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The position is used as an index into mDocumentItems, the list the adapter was built
            // over.
            LocalDocumentItem mDocumentItem = mDocumentItems.get(position);
            File mFile = new File(mDocumentItem.getmPath());
            switch (mDocumentItem.getmType()) {
                // folder
                case 200:
                    mDocumentItems.clear();
                    File mfila = new File(mDocumentItem.getmPath());
                    mDocumentItems.add(new LocalDocumentItem(ITEM_TYPE_BACK_BEFORE, nowPath, mfila.getName(), mfila.getParent(), false));
                    nowPath = mfila.getPath();
                    getFileList(mFile, mDocumentItems);
                    savePath(mDocumentItem);
                    mHandler.sendEmptyMessage(1002);
                    break;
                // file
                case 202:
                    // Rows of type 202 are handed to AppUtils to build a viewer intent.
                    openfile(AppUtils.openLocalfile(mDocumentItem));
                    break;
                // Going back lists the stored parent. A fresh back row is added unless that parent
                // is the storage root; from "/sdcard/A" the new back row leads to "/sdcard".
                case ITEM_TYPE_BACK_BEFORE:

                    mDocumentItems.clear();
                    File mfila2 = new File(mDocumentItem.getmParentPath());

                    if (!mfila2.getPath().equals(getSDPath())) {
                        mDocumentItems.add(new LocalDocumentItem(ITEM_TYPE_BACK_BEFORE, mfila2.getPath(), mfila2.getName(), mfila2.getParent(), false));
                    }

                    getFileList(mfila2, mDocumentItems);
                    savePath(mfila2);
                    nowPath = mfila2.getPath();
                    mHandler.sendEmptyMessage(1002);


                    break;
            }
        }
    };

    /**
     * Only subdirectories are added, in listFiles order and unsorted. If listFiles returns null,
     * as for an unreadable folder, nothing is added and the list may hold only the back row.
     */
    private void getFileList(File path, ArrayList<LocalDocumentItem> mDocumentItems) {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {

                        mDocumentItems.add(new LocalDocumentItem(200, files[i].getPath(), files[i].getName(), files[i].getParent(), false));
                    }
                }
            }
        }
    }

    /**
     * Holds the activity weakly so pending messages do not keep a closed screen in memory. If it
     * has been collected, the message is dropped. 1001 attaches the adapter, 1002 refreshes it,
     * and EVENT_FINISH closes the screen.
     */
    static class AllFileHandler extends Handler {
        WeakReference<MailSaveFujianActivity> mActivity;

        AllFileHandler(MailSaveFujianActivity activity) {
            mActivity = new WeakReference<MailSaveFujianActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MailSaveFujianActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case EVENT_FINISH:
                        theActivity.finish();
                        break;
                    case 1001:
                        theActivity.mListView.setAdapter(theActivity.mDocumentAdapter);
                        break;
                    case 1002:
                        theActivity.mDocumentAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through the detector first. Its result is ignored, so the list still
        // receives all events and a swipe over it can still close the screen.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A left swipe matches the first branch, which does nothing. A right swipe closes only
        // when it is faster than minVelocity, longer than verticalMinDistance, and wider than its
        // vertical travel in either direction. For example, from (100,200) to (400,260) gives dx
        // 300 and dy 60, so it closes if the threshold is below 300.
        boolean ret = false;
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {

        } else if (e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {

            // mostly horizontal swipe to the right closes the screen
            if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
                    && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
                ret = true;
                dofinish();
            }
        }
        return ret;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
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
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The swipe distance threshold is read from AppUtils when the activity is constructed. A
     * minimum velocity of 0 lets any swipe with nonzero horizontal speed pass.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;


}
