/*
 * Shows an about screen with the installed version name and a logo scaled to a fifth of the screen
 * width, and closes itself on a rightward horizontal fling. The root layout forwards its touches
 * to a GestureDetector. Its onFling makes the close decision, while the other gesture callbacks
 * decline every event. A NormalMsgReceiver is registered with AppUtils' filter in onStart and
 * removed in onStop, and AppUtils tracks the activity from onCreate to onDestroy.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    private static final String TAG = "AbountActivity";
    private static final int TIMES = 5;
    private ActionBar mActionBar;
    private GestureDetector mGestureDetector;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    /**
     * Minimum rightward travel in pixels a fling needs before onFling closes the screen, read from
     * AppUtils when the activity is constructed.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    /**
     * With zero, any fling with a nonzero horizontal velocity passes the speed check.
     */
    private int minVelocity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.about_activity);
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.activity_about);
        mLinearLayout.setOnTouchListener(this);
        // onDown returns false, so the detector declines the down event; being long-clickable lets
        // the layout consume it instead, which keeps the later move and up events coming to
        // onTouch so a fling can be recognised.
        mLinearLayout.setLongClickable(true);
        this.mGestureDetector = new GestureDetector(this);
        PackageManager packageManager = getPackageManager();
        try {
            // Looks up this app's own package; if the lookup throws, the stack trace is printed
            // and the version label keeps its layout text.
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            TextView version = (TextView) findViewById(R.id.version_name);
            version.setText("应用版本:　" + packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, this.mActionBar);
        AppUtils.setTitle(this.mActionBar, getResources().getString(R.string.aboutBribevan));
        TextView logo = (TextView) findViewById(R.id.logo);
        Bitmap bmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        logo.setBackgroundDrawable(createBitmapDrawable(bmap));
    }

    /**
     * Scales the bitmap so its width equals one fifth of the screen width, with the same factor on
     * height to keep the aspect ratio. A 1080-pixel-wide screen gives btnSize 216, so a
     * 144-pixel-wide icon gets factor 1.5 and ends 216 pixels wide. Below five pixels of screen
     * width, btnSize and the factor are 0 and the bitmap is wrapped unscaled.
     */
    private BitmapDrawable createBitmapDrawable(Bitmap bMap) {
        DisplayMetrics metric = AppUtils.getWindowInfo(this);
        int btnSize = metric.widthPixels / 5;
        Matrix mat = new Matrix();
        mat.reset();
        int h = bMap.getHeight();
        int w = bMap.getWidth();
        float times = ((float) btnSize) / ((float) w);
        if (times > 0.0f) {
            mat.postScale(times, times);
            bMap = Bitmap.createBitmap(bMap, 0, 0, w, h, mat, true);
        }
        return new BitmapDrawable(getResources(), bMap);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
        AppUtils.dissMissDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with unregisterReceiver in onStop, so the receiver is registered
        // only between start and stop; the login flag check runs each time the screen starts.
        IntentFilter filter = new IntentFilter();
        AppUtils.setupFilter(filter);
        registerReceiver(this.mMsgReceiver, filter);
        AppUtils.checkLoginFlag(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart registers the receiver again.
        unregisterReceiver(this.mMsgReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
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
        // Any failed check leaves the screen open: the finger must move right by more than
        // verticalMinDistance, the horizontal speed must exceed minVelocity, and the rightward
        // travel must exceed the vertical travel in either direction. If verticalMinDistance were
        // 200, a fling from x=100 to x=400 drifting 50 pixels down gives 300 > 200 and 300 > 50,
        // so finish() runs.
        if (e2.getX() - e1.getX() <= ((float) this.verticalMinDistance) || Math.abs(velocityX) <= ((float) this.minVelocity) || e2.getX() - e1.getX() <= e2.getY() - e1.getY() || e2.getX() - e1.getX() <= e1.getY() - e2.getY()) {
            return false;
        }
        finish();
        return true;
    }
}
