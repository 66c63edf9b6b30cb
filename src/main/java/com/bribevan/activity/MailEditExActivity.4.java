package com.bribevan.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.bribevan.R;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.upload.CustomMultipartEntity;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;

import java.util.regex.Matcher;

// Mail compose screen: lifecycle setup, recipient and focus handling, and the toolbar and button listeners.
public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private MailEditHandler mMailEditHandler = new MailEditHandler(this);
    private Dialog waitDialog;
    private RelativeLayout mButtomLayer;
    private EditText mShoujian;
    private ActionBar mActionBar;
    private String mSRecordID;
    private String mMailBoxID;
    private int mType;
    private EditText mZhuti;
    private EditText mContent;

    private GestureDetector mGestureDetector;

    private boolean isFujian = false;
    private boolean onShoujian = false;
    private EditText mCc;
    private EditText mBcc;
    private boolean onCc = false;
    private boolean onBcc = false;
    private boolean onZhuti = false;
    private boolean onContent = false;
    private RelativeLayout mfujianLayer;
    private RelativeLayout picture;
    private String to;
    private boolean islocalbox;
    private String cc = "";
    private String bcc = "";
    private String lcc = "";
    private EditText mLcc;
    private boolean onLcc = false;
    private String contente;
    private String htmlf;
    private String oldhtml;
    private String BucketPath;
    private boolean hasfujian;
    private String fujianjson;
    private View.OnClickListener onEditclicklisten4 = new View.OnClickListener() {


        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // The first tap focuses bcc and forces the keyboard up. A second tap clears the flag
            // and hides the keyboard, but bcc keeps focus. Both taps show the attachment bar and
            // leave the panel closed.
            if (!onBcc) {
                onShoujian = false;
                onLcc = false;
                onCc = false;
                onBcc = true;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.requestFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
            } else {
                onShoujian = false;
                onLcc = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.requestFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            }
        }
    };
    private View.OnClickListener onEditclicklisten3 = new View.OnClickListener() {


        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Same toggle as for bcc, applied to the subject field.
            if (!onZhuti) {
                onShoujian = false;
                onLcc = true;
                onCc = false;
                onBcc = false;
                onZhuti = true;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.requestFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
            } else {
                onShoujian = false;
                onLcc = true;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.requestFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            }
        }
    };
    private View.OnClickListener montouchlistener = new View.OnClickListener() {


        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Same toggle as for bcc, applied to the body.
            if (!onContent) {
                onShoujian = false;
                onLcc = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = true;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.requestFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mContent, InputMethodManager.SHOW_FORCED);
            } else {
                onShoujian = false;
                onLcc = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.requestFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            }
        }
    };

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The keyboard is hidden for every field before the dialog, so it does not stay over
            // the dialog.
            InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(MailEditExActivity.this);
            builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");
            builder.setTitle("离开写邮件");
            // Cancel only dismisses the dialog and leaves the mail as it is.
            builder.setNegativeButton("取消", null);
            builder.setNeutralButton("保存草稿",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Saves as a draft rather than sending; dosend2(true) is the send
                            // path.
                            dosend2(false);
                        }
                    });
            builder.setPositiveButton("离开",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Leaves without saving anything.
                            finish();
                        }
                    });
            builder.create().show();
        }
    };
    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            // The keyboard is hidden first so it is not left open over whatever the send step
            // shows.
            dosend2(true);
        }
    };

    private View.OnClickListener mFujianListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // isFujian is true while the attachment panel is open. Tapping again swaps the panel
            // back for the keyboard of the last focused field.
            if (isFujian) {
                isFujian = false;
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                // Only the first set flag in this order gets the keyboard back. If no field flag
                // is set, the panel simply closes with no keyboard.
                if (onShoujian) {
                    imm.showSoftInput(mShoujian, InputMethodManager.SHOW_FORCED);
                } else if (onZhuti) {
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                } else if (onCc) {
                    imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);
                } else if (onBcc) {
                    imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
                } else if (onContent) {
                    imm.showSoftInput(mContent, InputMethodManager.SHOW_FORCED);
                } else if (onLcc) {
                    imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
                }
            } else {
                // Every field's keyboard is hidden, because the focus flags may not match the view
                // that actually has the keyboard.
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
                // Show the attachment panel once the keyboard has gone
                mMailEditHandler.sendEmptyMessageDelayed(201, 100L);
            }
        }
    };

    private View.OnClickListener mtekePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            photo();
        }
    };

    private View.OnClickListener mPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            picture();
        }
    };

    private View.OnClickListener mVideoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Video();
        }
    };

    // Upload progress is not shown
    private CustomMultipartEntity.ProgressListener mProgressListener = new CustomMultipartEntity.ProgressListener() {
        @Override
        public void transferred(long num) {
        }
    };

    /**
     * Swipe thresholds for the gesture callbacks. A minimum velocity of 0 accepts a fling of any
     * speed.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_edit_ex);
        // The root layout must be long-clickable so it keeps receiving the whole touch sequence
        // the gesture detector needs.
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_mail_edit);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        AppUtils.addActivity(this);
        mSRecordID = getIntent().getStringExtra("RecordID");
        // Titles below map 1 to edit, 2 to reply and 4 to forward. A missing extra falls back to
        // reply; any other value keeps the default title.
        mType = getIntent().getIntExtra("type", 2);
        // With more than one account entry, the second entry (index 1) becomes the sender;
        // otherwise the first. The list must hold at least one entry or get(0) throws.
        if (MailPersonManageer.getInstance().getmUserMailItems().size() > 1) {
            MailPersonManageer.getInstance().clearUserMailSelect();
            ((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(1)).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(1));
        } else {
            MailPersonManageer.getInstance().clearUserMailSelect();
            ((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0));
        }
        // Read before initrepeat rewrites the stored html, so oldhtml keeps the original body
        // without the quote header.
        oldhtml = MailPersonManageer.getInstance().getmContentHtml();
        // Type 1 edits an existing mail and keeps its html as is. Every other type gets the quoted
        // header and body.
        if (mType != 1) {
            initrepeat();
        }

        cc = getIntent().getStringExtra("oldcc");
        if (cc == null) {
            cc = "";
        }

        to = getIntent().getStringExtra("oldfrom");
        islocalbox = getIntent().getBooleanExtra("islocal", false);
        // Bcc and lcc are only taken over when editing. For reply and forward they stay "".
        if (mType == 1) {

            bcc = getIntent().getStringExtra("bcc");
            lcc = getIntent().getStringExtra("lcc");
        }
        mMailBoxID = getIntent().getStringExtra("MailBoxID");
        // Never null afterwards: a missing mailbox id becomes "".
        if (mMailBoxID == null) {
            mMailBoxID = "";
        }
        hasfujian = getIntent().getBooleanExtra("hasfujian",false);
        // The attachment json is only read when the flag says there are attachments; otherwise it
        // is "", never null.
        if(hasfujian)
        {
            fujianjson = getIntent().getStringExtra("fujianjson");
        }
        else
        {
            fujianjson = "";
        }
        waitDialog = AppUtils.createLoadingDialog(this);
        mActionBar = this.getActionBar();
        BucketPath = getMailPhotoPath();
        AppUtils.setDefaultActionBar(this, mActionBar);
        switch (mType) {
            case 1:
                AppUtils.setTitle(mActionBar, "编辑邮件");
                break;
            case 2:

                AppUtils.setTitle(mActionBar, "回复邮件");
                break;
            case 4:
                AppUtils.setTitle(mActionBar, "转发邮件");
                break;
        }


        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtnText(mActionBar, mSendListener, "   发送");
        initView();
        registerCallback();
        initMailPerosnView();
        initData();
    }

    private void initrepeat() {
        // All five extras must be present for reply and forward, because quoteReplacement throws
        // on null.
        String head = MailPersonManageer.getInstance().getheadrepead(this);
        // The five placeholders are filled strictly in order: from, to, cc, date, subject.
        // quoteReplacement keeps any "$" or "\" in an address or subject literal instead of
        // reading it as a group reference.
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldfrom")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldto")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldcc")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("olddete")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldsubject")));
        // Closes the quote block after the original body, so the stored html now holds header,
        // original body and closing tag.
        String temp = head + MailPersonManageer.getInstance().getmContentHtml() + "</BLOCKQUOTE>";
        MailPersonManageer.getInstance().setmContentHtml(temp);
        Log.d("htmlsssssssss", temp);
    }

    private void initedit()  {
        // Runs only when the stored html carries a quoted "Original Message" part.
        if (MailPersonManageer.getInstance().getmContentHtml().contains("Original Message")) {
            // Takes the text typed above the quote: from index 6 up to the first "<BLOCKQUOTE".
            // For "<html>Hi<BLOCKQUOTE>..." this skips the six characters of "<html>" and yields
            // "Hi". The html must contain "<BLOCKQUOTE" at index 6 or later, otherwise substring
            // throws.
            contente = MailPersonManageer.getInstance().getmContentHtml().substring(6, MailPersonManageer.getInstance().getmContentHtml().indexOf("<BLOCKQUOTE"));
            // String.replace removes every occurrence of that text, not only the one above the
            // quote.
            htmlf = MailPersonManageer.getInstance().getmContentHtml().replace(contente, "");
            Log.d("htmlsssssssss", htmlf);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }
}
