package com.bribevan.activity;

import android.view.View;

/**
 * Shows one draft (box kind 6). "编辑" opens MailEditExActivity in draft mode (type 1); "删除"
 * deletes the draft. After the editor saves the draft again it stores the new record id in
 * mRecordID and closes this screen with itself (AppUtils.backtwo).
 */
public class MailCaoGaoShowActivity extends MailShowActivity {

    /**
     * The record id of the draft shown. The editor writes the id of the re-saved draft here, and
     * a screen that is still open then shows that record.
     */
    public static String mRecordID;

    private View.OnClickListener mEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startEdit(1, false);
        }
    };

    @Override
    protected String getShowTitle() {
        return "草稿";
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        mRecordID = mMailRecordID;
        mRepeat.setVisibility(View.GONE);
        mRepeatAll.setVisibility(View.GONE);
        mForward.setVisibility(View.GONE);
        mEdit.setVisibility(View.VISIBLE);
        mEdit.setOnClickListener(mEditListener);
    }

    @Override
    public void onResume() {
        if (mRecordID != null && !mRecordID.equals(mMailRecordID)) {
            mMailRecordID = mRecordID;
            getContent();
        }
        super.onResume();
    }
}
