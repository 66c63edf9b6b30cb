/*
 * Displays one mail from its intent extras and up to three server requests, all queued by addTask
 * and answered on one MailShowHandler. onCreate reads the extras and lets a subclass pick its
 * title and buttons. It then draws the header, and initData asks for the body, the attachment list
 * when hsfujian is set, and a mark-read when readed is false. The body fills the WebView and the
 * attachments fill a row list. A delete or a subclass action ends in an "updata_mail" broadcast
 * and finish. Reply, forward and edit hand the body and the attachment reply to the editor.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one mail of a box opened from MailDetialActivity: header, attachments and body. An unread
 * mail is marked read on the server; the box list hears of it through the "updata_mail"
 * broadcast. Reply, reply all and forward open MailEditExActivity; delete removes the mail.
 * The draft, approval and distribution viewers extend this screen and change its buttons.
 */
public class MailShowActivity extends Activity {

    /**
     * Paths relative to the server; getUrl joins each one with its encoded query.
     */
    public static final String GET_CONTENT = "Mail/GetMailContent.html";
    public static final String SET_READED = "Mail/SetReaded.html";
    public static final String DELETE_MIAL = "Mail/DeleteMail.html";
    public static final String GET_FUJIAN = "Mail/GetAttachments.html";
    public static final String DOWNLOAD_FUJIAN = "Mail/DownloadAttachment.html";

    /**
     * Each request pairs a 10xx success code with an 11xx failure code, both handed to NetTask in
     * addTask; mMailShowHandler switches on these values.
     */
    public static final int EVENT_GET_CONTENT = 1001;
    public static final int EVENT_SET_READED = 1002;
    public static final int EVENT_DELETE = 1003;
    public static final int EVENT_GET_FUJIAN = 1004;
    public static final int EVENT_ACTION = 1005;
    public static final int EVENT_GET_CONTENT_FAIL = 1101;
    public static final int EVENT_SET_READED_FAIL = 1102;
    public static final int EVENT_DELETE_FAIL = 1103;
    public static final int EVENT_GET_FUJIAN_FAIL = 1104;
    public static final int EVENT_ACTION_FAIL = 1105;

    protected String mMailRecordID;
    protected String mSubject;
    protected String mFrom;
    protected String mTo;
    protected String mDate;
    protected String mCc;
    protected String mBcc;
    protected String mLocalCC;
    protected String mMailBoxID;
    protected String mFromId;
    /**
     * Filled in initExtras. hasfujian comes from the extra named hsfujian. readed defaults to true
     * when absent, so the mark-read request is sent only when the caller passes false.
     */
    protected boolean hasfujian;
    protected boolean readed;
    protected boolean islocal;
    /** the body as the server gave it; handed to the editor */
    protected String mContentHtml = "";
    /** the GetAttachments reply, handed to the editor */
    protected String fujianjson = "";

    protected ActionBar mActionBar;
    protected Dialog waitDialog;
    /**
     * Created with the field and holding only a weak reference, so queued replies do not keep a
     * closed screen alive.
     */
    protected MailShowHandler mMailShowHandler = new MailShowHandler(this);
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    /**
     * Tracks registration of mMsgReceiver, so onResume never registers it twice and unregister
     * never unregisters a receiver that is not registered.
     */
    private boolean isRegister = false;

    private WebView mWebView;
    private LinearLayout mFujianLayer;
    protected TextView mRepeat;
    protected TextView mRepeatAll;
    protected TextView mForward;
    protected TextView mDelete;
    protected TextView mEdit;
    protected TextView mPass;
    protected TextView mBack;
    protected TextView mState;

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener mRepeatListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startEdit(2, false);
        }
    };
    private View.OnClickListener mRepeatAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startEdit(2, true);
        }
    };
    private View.OnClickListener mForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startEdit(4, false);
        }
    };
    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            deleteMail();
        }
    };

    /**
     * Maps each reply code to screen work; the branches that showed the wait dialog are the ones
     * that hide it.
     */
    public static class MailShowHandler extends Handler {
        WeakReference<MailShowActivity> mActivity;

        MailShowHandler(MailShowActivity activity) {
            mActivity = new WeakReference<MailShowActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the message is ignored completely.
            MailShowActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case EVENT_GET_CONTENT:
                        theActivity.waitDialog.hide();
                        // optString yields "" when Content is missing, and the WebView then shows
                        // an empty page.
                        theActivity.mContentHtml = ((JSONObject) msg.obj).optString("Content");
                        theActivity.showContent();
                        break;
                    case EVENT_SET_READED:
                        // Changes only the local flag and sends a broadcast without isdelete;
                        // nothing on screen changes.
                        theActivity.readed = true;
                        theActivity.sendUpdata(false);
                        break;
                    case EVENT_DELETE:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "删除成功");
                        theActivity.sendUpdata(true);
                        theActivity.finish();
                        break;
                    case EVENT_GET_FUJIAN:
                        // The JSON text is kept for startEdit before the rows are built from the
                        // same object.
                        theActivity.fujianjson = msg.obj.toString();
                        theActivity.showFujian((JSONObject) msg.obj);
                        break;
                    case EVENT_ACTION:
                        theActivity.waitDialog.hide();
                        // Hook for subclasses; the base onActionFinish does nothing.
                        theActivity.onActionFinish();
                        break;
                    case EVENT_GET_CONTENT_FAIL:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "获取邮件内容失败");
                        break;
                    case EVENT_DELETE_FAIL:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "删除邮件失败");
                        break;
                    case EVENT_ACTION_FAIL:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "操作失败");
                        break;
                    // Two further codes also end the wait and show the network message. Failures
                    // of the attachment and mark-read requests have no branch, so they reach
                    // default and show nothing.
                    case 5003:
                    case 10006:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "请检查网络连接");
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_mail_show);
        waitDialog = AppUtils.createLoadingDialog(this);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setBackListenr(mActionBar, mBackListener);
        // The extras are read before initButtons because the draft subclass copies mMailRecordID
        // there, and initView must come before initButtons, which uses the views it finds.
        // showHead needs the extras, and initData starts the requests last.
        initExtras();
        AppUtils.setTitle(mActionBar, getShowTitle());
        initView();
        initButtons();
        showHead();
        initData();
    }

    private void initExtras() {
        mMailRecordID = getExtra("RecordID");
        mSubject = getExtra("MailName");
        mFrom = getExtra("from");
        mTo = getExtra("to");
        mDate = getExtra("date");
        mCc = getExtra("cc");
        mBcc = getExtra("BCC");
        mLocalCC = getExtra("LocalCC");
        mMailBoxID = getExtra("MailBoxID");
        mFromId = getExtra("fromid");
        hasfujian = getIntent().getBooleanExtra("hsfujian", false);
        readed = getIntent().getBooleanExtra("readed", true);
        islocal = getIntent().getBooleanExtra("islocal", false);
    }

    /**
     * An absent extra becomes "", so showHead, showPersons and the editor extras never see null.
     */
    private String getExtra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    protected String getShowTitle() {
        return "查看邮件";
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.mail_show_webview);
        mFujianLayer = (LinearLayout) findViewById(R.id.mail_show_fujian_layer);
        mRepeat = (TextView) findViewById(R.id.mail_show_repeat);
        mRepeatAll = (TextView) findViewById(R.id.mail_show_repeatall);
        mForward = (TextView) findViewById(R.id.mail_show_forward);
        mDelete = (TextView) findViewById(R.id.mail_show_delete);
        mEdit = (TextView) findViewById(R.id.mail_show_edit);
        mPass = (TextView) findViewById(R.id.mail_show_pass);
        mBack = (TextView) findViewById(R.id.mail_show_back);
        mState = (TextView) findViewById(R.id.mail_show_state);
    }

    /**
     * Reply, reply all, forward and delete; the subclasses choose their own set.
     */
    protected void initButtons() {
        mRepeat.setOnClickListener(mRepeatListener);
        mRepeatAll.setOnClickListener(mRepeatAllListener);
        mForward.setOnClickListener(mForwardListener);
        mDelete.setOnClickListener(mDeleteListener);
        mEdit.setVisibility(View.GONE);
        mPass.setVisibility(View.GONE);
        mBack.setVisibility(View.GONE);
        mState.setVisibility(View.GONE);
    }

    private void showHead() {
        ((TextView) findViewById(R.id.mail_show_subject)).setText(mSubject);
        ((TextView) findViewById(R.id.mail_show_from)).setText(showPersons(mFrom));
        ((TextView) findViewById(R.id.mail_show_to)).setText(showPersons(mTo));
        ((TextView) findViewById(R.id.mail_show_date)).setText(mDate);
        // For cc, bcc and local cc, an empty value hides the whole row rather than showing a blank
        // line.
        setHeadLine(R.id.mail_show_cc_layer, R.id.mail_show_cc, showPersons(mCc));
        setHeadLine(R.id.mail_show_bcc_layer, R.id.mail_show_bcc, showPersons(mBcc));
        // LocalCC only gets a space after each semicolon; its quotes and angle brackets are kept.
        setHeadLine(R.id.mail_show_lcc_layer, R.id.mail_show_lcc, mLocalCC.replace(";", "; ").trim());
    }

    private void setHeadLine(int layer, int text, String value) {
        if (value.length() == 0) {
            findViewById(layer).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(text)).setText(value);
        }
    }

    /**
     * "a"&lt;a@x.com&gt;;"b"&lt;b@y.com&gt; shows as a &lt;a@x.com&gt;; b &lt;b@y.com&gt;.
     */
    private String showPersons(String persons) {
        return persons.replace("\"", "").replace("<", " <").replace(";", "; ").replace("  ", " ").trim();
    }

    /**
     * Protected so a subclass can change which requests run. Only the body request shows the wait
     * dialog; the other two run without it and show no network message.
     */
    protected void initData() {
        getContent();
        if (hasfujian) {
            getFujian();
        }
        if (!readed) {
            setReaded();
        }
    }

    protected String getUrl(String path, List<NameValuePair> nvps) {
        // Encodes the pairs as a UTF-8 form query, so RecordID 12 becomes "RecordID=12", and
        // passes it with the path to createURLString.
        return InternetOperations.getInstance().createURLString(path, URLEncodedUtils.format(nvps, HTTP.UTF_8));
    }

    /**
     * Returns a new mutable list so callers can append pairs. The name varies because
     * GetAttachments takes the record id as ID, while the other calls use RecordID.
     */
    protected List<NameValuePair> getRecordParams(String name) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair(name, mMailRecordID));
        return nvps;
    }

    protected void addTask(String url, int event, int failEvent) {
        // The success code goes to the constructor and the failure code to setmEvenFailCode;
        // MailShowHandler later matches both.
        NetTask mNetTask = new NetTask(url, mMailShowHandler, this, event);
        mNetTask.setmEvenFailCode(failEvent);
        NetTaskManager.getInstance().addDownloadTask(mNetTask);
    }

    protected void getContent() {
        if (InternetOperations.checkNetWorkState(this)) {
            // The dialog stays up until the content branch, the failure branch or one of the
            // network codes hides it.
            waitDialog.show();
            addTask(getUrl(GET_CONTENT, getRecordParams("RecordID")), EVENT_GET_CONTENT, EVENT_GET_CONTENT_FAIL);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    private void getFujian() {
        if (InternetOperations.checkNetWorkState(this)) {
            addTask(getUrl(GET_FUJIAN, getRecordParams("ID")), EVENT_GET_FUJIAN, EVENT_GET_FUJIAN_FAIL);
        }
    }

    private void setReaded() {
        if (InternetOperations.checkNetWorkState(this)) {
            addTask(getUrl(SET_READED, getRecordParams("RecordID")), EVENT_SET_READED, EVENT_SET_READED_FAIL);
        }
    }

    protected void deleteMail() {
        if (InternetOperations.checkNetWorkState(this)) {
            waitDialog.show();
            addTask(getUrl(DELETE_MIAL, getRecordParams("RecordID")), EVENT_DELETE, EVENT_DELETE_FAIL);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    /**
     * Runs after an approval or distribution call succeeded.
     */
    protected void onActionFinish() {
    }

    /**
     * Tells an open box list that this mail was read (isdelete false) or left the box.
     */
    protected void sendUpdata(boolean isdelete) {
        // The action string must match what the box list listens for; RecordID identifies the row.
        Intent intent = new Intent("updata_mail");
        intent.putExtra("RecordID", mMailRecordID);
        if (isdelete) {
            // The extra is added only when true, so a read notice carries no isdelete at all.
            intent.putExtra("isdelete", true);
        }
        sendBroadcast(intent);
    }

    private void showContent() {
        String base = "http://" + InternetOperations.getInstance().getmHost().getHostName() + ":"
                + InternetOperations.getInstance().getmHost().getPort();
        MailDetialActivity.synCookies(this, base);
        mWebView.loadDataWithBaseURL(base, mContentHtml, "text/html", "utf-8", null);
    }

    private void showFujian(JSONObject jObject) {
        // Clears earlier rows so a second reply does not duplicate the list.
        mFujianLayer.removeAllViews();
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                // Declared final so each row's click listener keeps its own attachment object.
                final JSONObject fujian = data.getJSONObject(i);
                View mView = mInflater.inflate(R.layout.mail_show_fujian_item, null);
                ((TextView) mView.findViewById(R.id.fujian_item_name)).setText(fujian.getString("Name"));
                ((TextView) mView.findViewById(R.id.fujian_item_size)).setText(getSizeText(fujian.getLong("Size")));
                AppUtils.setfileimg((ImageView) mView.findViewById(R.id.fujian_item_img), fujian.getString("Name"));
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFujian(fujian);
                    }
                });
                mFujianLayer.addView(mView);
            }
        } catch (JSONException e) {
            // A missing Data, Name or Size key stops the loop; rows built before it stay, and the
            // rest are skipped.
            e.printStackTrace();
        }
        // The section is shown only when at least one row was added, so an empty Data array hides
        // it.
        mFujianLayer.setVisibility(mFujianLayer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private String getSizeText(long size) {
        // Binary units with one decimal: 500 gives "500B", 1536 gives "1.5KB" and 3145728 gives
        // "3.0MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1fKB", size / 1024.0);
        }
        return String.format("%.1fMB", size / 1024.0 / 1024.0);
    }

    /**
     * Downloads one attachment into Bribevan/Mail/Fujian/&lt;RecordID&gt;/ and offers it there.
     */
    private void openFujian(JSONObject fujian) {
        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("GUID", fujian.getString("GUID")));
            Intent mIntent = new Intent();
            mIntent.setClass(this, FuJianDowanloadActivity.class);
            mIntent.putExtra("maxsize", fujian.getLong("Size"));
            // The file lands in one folder per mail record, for example .../Fujian/42/report.pdf,
            // with the name reduced to a single path segment.
            mIntent.putExtra("path", getMailFujianPath() + "/" + mMailRecordID + "/" + safeFileName(fujian.getString("Name")));
            mIntent.putExtra("url", getUrl(DOWNLOAD_FUJIAN, nvps));
            mIntent.putExtra("name", fujian.getString("Name"));
            // The receiver is dropped while the download screen is on top; onResume registers it
            // again on return.
            unregister();
            startActivity(mIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String safeFileName(String name) {
        // Slashes and backslashes become underscores, and "." or ".." gets a leading underscore.
        // So "a/b.txt" becomes "a_b.txt" and ".." becomes "_..", and the result stays one file
        // name inside the mail folder.
        String safe = name.replace('/', '_').replace('\\', '_');
        if (safe.equals(".") || safe.equals("..")) {
            safe = "_" + safe;
        }
        return safe;
    }

    private String getMailFujianPath() {
        // External storage is used only when it is mounted; otherwise the app's internal files
        // directory holds the same subfolders.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString() + "/Bribevan/Mail/Fujian";
        }
        return getApplicationContext().getFilesDir() + "/Bribevan/Mail/Fujian";
    }

    /**
     * Opens the editor on this mail: type 1 edits a draft, 2 replies (to all with isallrepeat),
     * 4 forwards. The editor takes the body from MailPersonManageer.
     */
    protected void startEdit(int type, boolean isallrepeat) {
        // The body travels through the MailPersonManageer singleton rather than the intent, so it
        // must be set before the editor starts.
        MailPersonManageer.getInstance().setmContentHtml(mContentHtml);
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailEditExActivity.class);
        mIntent.putExtra("RecordID", mMailRecordID);
        mIntent.putExtra("type", type);
        mIntent.putExtra("isallrepeat", isallrepeat);
        mIntent.putExtra("oldfrom", mFrom);
        mIntent.putExtra("oldto", mTo);
        mIntent.putExtra("oldcc", mCc);
        mIntent.putExtra("olddete", mDate);
        mIntent.putExtra("oldsubject", mSubject);
        mIntent.putExtra("oldlcc", mLocalCC);
        mIntent.putExtra("fromid", mFromId);
        mIntent.putExtra("islocal", islocal);
        // islocal is sent under two keys, islocal and islocalbox.
        mIntent.putExtra("islocalbox", islocal);
        mIntent.putExtra("MailBoxID", mMailBoxID);
        mIntent.putExtra("bcc", mBcc);
        mIntent.putExtra("lcc", mLocalCC);
        mIntent.putExtra("hasfujian", hasfujian);
        mIntent.putExtra("fujianjson", fujianjson);
        // As in openFujian, the receiver is released before leaving and registered again in
        // onResume.
        unregister();
        startActivity(mIntent);
    }

    private void unregister() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
    }

    @Override
    public void onResume() {
        // Registers on each resume when not already registered. onPause leaves it registered, so
        // it stays active until this screen opens the editor or a download, or is destroyed.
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
        // Releases the receiver if it is still registered; dismiss, unlike hide, removes the wait
        // dialog itself.
        unregister();
        waitDialog.dismiss();
        AppUtils.dissMissDialog();
    }
}
