/*
 * Reads the extras "name", "mail" and "islocal" and fills three text views from them. The
 * "islocal" flag decides whether the write link is hidden or wired to mWriteListener. That
 * listener opens MailEditActivity with "web" set to true and the address in "mail", then closes
 * this screen.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.utils.AppUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Shows a recipient tapped twice in a mail editor: the name and the address ("islocal" marks an
 * internal user, whose address is the login name). An external address offers "写邮件", which
 * opens a new mail to it.
 */
public class ShowMailAddressActivity extends Activity {

    private ActionBar mActionBar;
    /**
     * Kept from the "mail" extra so the write listener can pass it on.
     */
    private String mMail;

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener mWriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent();
            mIntent.setClass(ShowMailAddressActivity.this, MailEditActivity.class);
            // The "web" flag and the address are the two extras the editor receives from here.
            mIntent.putExtra("web", true);
            mIntent.putExtra("mail", mMail);
            startActivity(mIntent);
            // Closing here keeps this contact screen from staying behind the new mail editor.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_show_mail_address);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "联系人");
        // The action bar back button only closes this screen.
        AppUtils.setBackListenr(mActionBar, mBackListener);
        String name = getIntent().getStringExtra("name");
        mMail = getIntent().getStringExtra("mail");
        // The extra defaults to false, so a caller that omits it gets the external view, with the
        // write link shown.
        boolean islocal = getIntent().getBooleanExtra("islocal", false);
        ((TextView) findViewById(R.id.address_name)).setText(name);
        ((TextView) findViewById(R.id.address_mail)).setText(mMail);
        ((TextView) findViewById(R.id.address_type)).setText(islocal ? "内部联系人" : "外部联系人");
        TextView mWrite = (TextView) findViewById(R.id.address_write);
        if (islocal) {
            mWrite.setVisibility(View.GONE);
        } else {
            mWrite.setOnClickListener(mWriteListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
    }
}
