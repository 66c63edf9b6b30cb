/*
 * Lists the device's image buckets from AlbumHelper and opens one of three photo screens for the
 * tapped bucket, passing its list position and the caller's type extra. The bucket list lives in
 * static fields, so reflashImageBucket can reload it from elsewhere and flag onResume to rebuild
 * the adapter, which AlbumExHandler then attaches on the main thread. isRegister tracks the
 * NormalMsgReceiver, which is registered in onResume and dropped before a photo screen starts or
 * in onDestroy. Touches reach a GestureDetector through dispatchTouchEvent, and a rightward
 * horizontal fling finishes the activity.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.bribevan.adapter.AlbumItemAdapter;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AlbumHelper;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.ImageBucket;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Shared by every instance and replaced by reflashImageBucket; the adapter is built over this
     * list.
     */
    public static List<ImageBucket> contentList;
    private static AlbumHelper helper;
    /**
     * Set by reflashImageBucket and cleared by the next onResume, which rebuilds the adapter over
     * the reloaded contentList.
     */
    private static boolean isupdata = false;
    private ActionBar mActionBar;
    private AlbumItemAdapter mAlbumItemAdapter;
    private ListView mAlbumList;
    private GestureDetector mGestureDetector;
    private AlbumExHandler mHandler = new AlbumExHandler(this);
    /**
     * True while mMsgReceiver is registered; every register and unregister checks it, so the
     * receiver is not unregistered twice, which Android rejects with an IllegalArgumentException.
     */
    private boolean isRegister = false;
    private boolean ismail = false;
    private int type = 0;
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            AlbumExActivity.this.dofinish();
        }
    };
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override // android.widget.AdapterView.OnItemClickListener
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ismail wins over type: a mail selection opens MailPhotoDetialActivity, otherwise
            // type 0 opens PhotoDetialActivity and any other type opens GridPhotoDetialActivity,
            // each given the tapped position.
            if (AlbumExActivity.this.ismail) {
                AlbumExActivity.this.startMailPhotoDetial(position);
            } else if (AlbumExActivity.this.type == 0) {
                AlbumExActivity.this.startPhotoDetial(position);
            } else {
                AlbumExActivity.this.startGridPhotoDetial(position);
            }
        }
    };
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_album_ex);
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_album_ex);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        this.mGestureDetector = new GestureDetector(this);
        this.mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, this.mActionBar);
        AppUtils.setTitle(this.mActionBar, "选择相册");
        this.ismail = getIntent().getBooleanExtra("ismail", false);
        this.type = getIntent().getIntExtra("type", 0);
        AppUtils.setBackListenr(this.mActionBar, this.mBackListener);
        // initView must run before registerCallback, which attaches the click listener to the
        // ListView that initView finds, and initData comes last so the list exists when the
        // adapter is posted.
        initView();
        registerCallback();
        initData();
    }

    @Override // android.app.Activity
    protected void onDestroy() {
        AppUtils.removeActivity(this);
        // Unregisters only if still registered, because leaving through a photo screen has already
        // removed the receiver.
        if (this.isRegister) {
            this.isRegister = false;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            unregisterReceiver(this.mMsgReceiver);
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    private void initView() {
        this.mAlbumList = (ListView) findViewById(R.id.album_List);
    }

    private void registerCallback() {
        this.mAlbumList.setOnItemClickListener(this.mOnItemClickListener);
    }

    private void initData() {
        helper = AlbumHelper.getHelper();
        helper.init(getApplicationContext());
        contentList = helper.getImagesBucketList(false);
        this.mAlbumItemAdapter = new AlbumItemAdapter(this, contentList, null);
        // The adapter is attached through the handler with message 1001, so setAdapter runs on a
        // later pass of the main thread's message loop rather than inside onCreate.
        if (this.mHandler != null) {
            this.mHandler.sendEmptyMessage(1001);
        }
    }

    /**
     * Must be called after some AlbumExActivity has run initData, since helper is null until then.
     * It reloads contentList with true and sets isupdata, leaving the rebuild of the visible list
     * to the next onResume.
     */
    public static void reflashImageBucket() {
        isupdata = true;
        contentList = helper.getImagesBucketList(true);
    }

    private void dofinish() {
        finish();
    }

    private void startPhotoDetial(int id) {
        // The receiver is removed before the photo screen starts, and onResume registers it again
        // when the user returns.
        if (this.isRegister) {
            this.isRegister = false;
            unregisterReceiver(this.mMsgReceiver);
        }
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, PhotoDetialActivity.class);
        mainIntent.putExtra("type", getIntent().getIntExtra("type", 0));
        // selectid carries the tapped list position; type is re-read from the intent and is the
        // same value stored in the type field.
        mainIntent.putExtra("selectid", id);
        startActivity(mainIntent);
    }

    private void startGridPhotoDetial(int id) {
        if (this.isRegister) {
            this.isRegister = false;
            unregisterReceiver(this.mMsgReceiver);
        }
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, GridPhotoDetialActivity.class);
        mainIntent.putExtra("type", getIntent().getIntExtra("type", 0));
        mainIntent.putExtra("selectid", id);
        startActivity(mainIntent);
    }

    private void startMailPhotoDetial(int id) {
        if (this.isRegister) {
            this.isRegister = false;
            unregisterReceiver(this.mMsgReceiver);
        }
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MailPhotoDetialActivity.class);
        mainIntent.putExtra("type", getIntent().getIntExtra("type", 0));
        mainIntent.putExtra("selectid", id);
        startActivity(mainIntent);
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // After a reload, a fresh adapter is built over the new contentList and sent with message
        // 1001; otherwise the adapter from initData stays in place.
        if (isupdata) {
            isupdata = false;
            this.mAlbumItemAdapter = null;
            this.mAlbumItemAdapter = new AlbumItemAdapter(this, contentList, null);
            if (this.mHandler != null) {
                this.mHandler.sendEmptyMessage(1001);
            }
        }
        if (!this.isRegister) {
            this.isRegister = true;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            registerReceiver(this.mMsgReceiver, filter);
        }
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override // android.app.Activity
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch in the window goes to the detector before normal dispatch, so a fling over
        // the ListView can still close the screen while the list keeps its own scrolling and
        // clicks.
        this.mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View v, MotionEvent event) {
        return this.mGestureDetector.onTouchEvent(event);
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public void onShowPress(MotionEvent e) {
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public void onLongPress(MotionEvent e) {
    }

    @Override // android.view.GestureDetector.OnGestureListener
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1.getX() - e2.getX() > ((float) this.verticalMinDistance) && Math.abs(velocityX) > ((float) this.minVelocity) && e2.getX() - e1.getX() > e2.getY() - e1.getY() && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
            return false;
        }
        // The screen closes only when the finger moves right by more than verticalMinDistance, the
        // horizontal speed is above minVelocity (zero), and the rightward travel exceeds the
        // vertical drift up or down. With a distance limit of 200, x going from 50 to 300 with 40
        // pixels of upward drift gives 250 > 200 and 250 > 40, so finish() runs.
        if (e2.getX() - e1.getX() <= ((float) this.verticalMinDistance) || Math.abs(velocityX) <= ((float) this.minVelocity) || e2.getX() - e1.getX() <= e2.getY() - e1.getY() || e2.getX() - e1.getX() <= e1.getY() - e2.getY()) {
            return false;
        }
        finish();
        return true;
    }

    /**
     * Holds the activity through a WeakReference so queued messages don't keep a destroyed
     * activity reachable; messages that arrive after it is collected are dropped.
     */
    public static class AlbumExHandler extends Handler {
        WeakReference<AlbumExActivity> mActivity;

        AlbumExHandler(AlbumExActivity activity) {
            this.mActivity = new WeakReference<>(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            AlbumExActivity theActivity = this.mActivity.get();
            if (theActivity != null) {
                // Reads mAlbumItemAdapter when the message is handled, so if onResume has built a
                // newer adapter before then, the newer one is attached.
                switch (msg.what) {
                    case 1001:
                        theActivity.mAlbumList.setAdapter(theActivity.mAlbumItemAdapter);
                        break;
                    case 1002:
                        theActivity.mAlbumItemAdapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }
}
