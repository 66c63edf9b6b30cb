/*
 * Extends the mail viewer with a contact-state action. initButtons keeps reply and forward, hides
 * reply all and delete, and shows the state button, whose dialog passes the chosen row index
 * straight to the server. The request goes through the base addTask with EVENT_ACTION, so the base
 * handler hides the wait dialog and then calls onActionFinish here.
 */
package com.bribevan.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Shows one mail of the distribution box (kind 7). Besides reply and forward, "处理" sets the
 * mail's ProcessState (0 未联系, 1 联系中, 2 联系无效, 3 联系有效), which moves it to that sub-box.
 */
public class MailFenFaShowActivity extends MailShowActivity {

    public static final String SET_PROCESS_STATE = "Mail/SetProcessState.html";
    /**
     * The array order is the value sent: row 0 sends ProcessState 0 and row 3 sends ProcessState
     * 3.
     */
    private static final String[] STATES = {"未联系", "联系中", "联系无效", "联系有效"};

    private View.OnClickListener mStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(MailFenFaShowActivity.this).setTitle("设置联系状态")
                    .setItems(STATES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setProcessState(which);
                        }
                    }).create().show();
        }
    };

    @Override
    protected String getShowTitle() {
        return "分发邮件";
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        mRepeatAll.setVisibility(View.GONE);
        mDelete.setVisibility(View.GONE);
        mState.setVisibility(View.VISIBLE);
        mState.setOnClickListener(mStateListener);
    }

    private void setProcessState(int state) {
        if (InternetOperations.checkNetWorkState(this)) {
            waitDialog.show();
            // Starts from the base's one-pair list holding RecordID and appends ProcessState, so
            // the query carries both.
            List<NameValuePair> nvps = getRecordParams("RecordID");
            nvps.add(new BasicNameValuePair("ProcessState", state + ""));
            addTask(getUrl(SET_PROCESS_STATE, nvps), EVENT_ACTION, EVENT_ACTION_FAIL);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    @Override
    protected void onActionFinish() {
        AppUtils.showMessage(this, "设置成功");
        // Broadcasts with isdelete so an open box list drops the mail, then closes this screen.
        sendUpdata(true);
        finish();
    }
}
