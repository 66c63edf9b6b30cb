/*
 * Shows the stored system announcements in a list and closes on a rightward swipe. onCreate reads
 * the messages from DBHelper for the adapter and then clears them from the database. onStart
 * registers a NormalMsgReceiver with a filter that AppUtils fills in, and onDestroy unregisters
 * it. Touches on the root layout go to a GestureDetector, and onFling is the only one of its
 * callbacks that acts.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.SysMsgAdapter;
import com.bribevan.db.DBHelper;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class SystemMsgListActivity   extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    private static final String TAG = "SystemMsgListActivity";

    private GestureDetector mGestureDetector;
    private BroadcastReceiver mMsgReceiver= new NormalMsgReceiver();
    private ActionBar mActionBar;

    /**
     * Minimum horizontal travel a fling must cover to count as a swipe, taken from
     * AppUtils.mRightOutX; with minVelocity at 0, any nonzero horizontal speed passes the speed
     * test.
     */
    private int verticalMinDistance =  AppUtils.mRightOutX;
    private int minVelocity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.system_msg_activity);
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.system_msg_activity);
        // onTouch returns whatever the detector returns, which is false for ACTION_DOWN here
        // because onDown returns false; the layout is made long-clickable so that its own touch
        // handling then consumes the down event and the later move and up events still arrive for
        // fling detection.
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        mActionBar=getActionBar();
        AppUtils.setDefaultActionBar(this,mActionBar);
        AppUtils.setTitle(mActionBar,"系统公告");
        ListView list = (ListView) this.findViewById(R.id.list);
        // The messages are read into the adapter before clearSysMsg runs, so this screen shows the
        // current announcements and the store is emptied afterwards.
        SysMsgAdapter adapter = new SysMsgAdapter(this, DBHelper.getInstance(this).getSMsg());
        list.setAdapter(adapter);
        DBHelper.getInstance(this).clearSysMsg();
    }
    @Override
    protected void onDestroy() {
        AppUtils.removeActivity(this);
        super.onDestroy();
        unregisterReceiver(mMsgReceiver);
    }
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        AppUtils.setupFilter(filter);
        // Registered on every start and paired with the single unregister in onDestroy.
        registerReceiver(mMsgReceiver, filter);
        AppUtils.checkLoginFlag(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The Umeng analytics and JPush pause calls here are matched by the resume calls in
        // onResume.
        MobclickAgent.onPause(this);
    	/*极光推送*/
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    	/*极光推送*/
        JPushInterface.onResume(this);
    }

    public boolean onTouch(View v ,MotionEvent event) {
        return  mGestureDetector.onTouchEvent(event);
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
        // A swipe to the right closes the screen only if it travels more than verticalMinDistance
        // to the right and more horizontally than vertically, because the two Y comparisons
        // together mean dx > |dy|; with a threshold of 100, dx=200 and dy=-50 finishes the
        // activity, but dx=200 and dy=250 does not.
        if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity
                ) {//左滑

        } else if (e2.getX() - e1.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity
                && e2.getX()-e1.getX()>e2.getY()-e1.getY()&& e2.getX()-e1.getX()>e1.getY()-e2.getY()) {//右滑
            finish();
            return true;
        }
        return false;
    }
}
