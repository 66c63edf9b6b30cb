/*
 * Turns the mail viewer into an approve-or-return screen. initButtons hides reply, reply all,
 * forward and delete, and shows the pass and back buttons, each sending one fixed ApprovalStatus.
 * Success reaches onActionFinish through the base handler's EVENT_ACTION branch, which has already
 * hidden the wait dialog.
 */
package com.bribevan.activity;

import android.view.View;

import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.List;

/**
 * Shows one mail of the approval box (kind 8). "通过" approves it and "退回" returns it: the
 * mail's ApprovalStatus becomes 2 (已批箱) or 3 (退回箱) in the sender's outbox, and it leaves
 * this box.
 */
public class MailShowShenpiActivity extends MailShowActivity {

    public static final String APPROVE_MAIL = "Mail/Approve.html";

    private View.OnClickListener mPassListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            approve(2);
        }
    };
    private View.OnClickListener mReturnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            approve(3);
        }
    };

    @Override
    protected String getShowTitle() {
        return "审批邮件";
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        mRepeat.setVisibility(View.GONE);
        mRepeatAll.setVisibility(View.GONE);
        mForward.setVisibility(View.GONE);
        mDelete.setVisibility(View.GONE);
        mPass.setVisibility(View.VISIBLE);
        mPass.setOnClickListener(mPassListener);
        mBack.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(mReturnListener);
    }

    private void approve(int status) {
        // Without a network only a message shows and nothing is queued.
        if (InternetOperations.checkNetWorkState(this)) {
            waitDialog.show();
            List<NameValuePair> nvps = getRecordParams("RecordID");
            // The base list already holds RecordID, so the query carries both the record and the
            // status.
            nvps.add(new BasicNameValuePair("ApprovalStatus", status + ""));
            addTask(getUrl(APPROVE_MAIL, nvps), EVENT_ACTION, EVENT_ACTION_FAIL);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    @Override
    protected void onActionFinish() {
        AppUtils.showMessage(this, "审批成功");
        // The isdelete broadcast lets an open box list remove the mail before this screen closes.
        sendUpdata(true);
        finish();
    }
}
