/*
 * Opens a screen whose action-bar title comes from the launching intent's "name" extra and whose
 * back button finishes it. It registers a NormalMsgReceiver on its first onResume and unregisters
 * it in onDestroy. MobclickAgent and JPushInterface are told of each pause and resume.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

public class PcitureViewActivity extends Activity {
    private ImageView mimageView;
    private ActionBar mActionBar;
    /**
     * Stays true from the first onResume until onDestroy, so the receiver is registered once per
     * instance.
     */
    private boolean isRegister=false;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pciture_view);
        Intent mIntant = getIntent();
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, mIntant.getStringExtra("name")
        );
        AppUtils.setBackListenr(mActionBar, mBackListener);
        initView();
        initData();
    }

    private void initView(){
        mimageView = (ImageView)findViewById(R.id.show_image_view);
    }

    private void initData(){

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    public void onResume() {

        // The receiver is not unregistered in onPause, so it stays registered while the activity
        // is paused or stopped.
        if(!isRegister){
            isRegister=true;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            registerReceiver(mMsgReceiver, filter);
        }
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }
    @Override
    protected void onDestroy() {
        AppUtils.removeActivity(this);
        // Guarded so that onDestroy without an earlier onResume does not unregister a receiver
        // that was never registered, which would throw.
        if(isRegister) {
            isRegister=false;
            unregisterReceiver(mMsgReceiver);
        }
        super.onDestroy();
    }
}
