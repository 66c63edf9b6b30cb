/*
 * Lists the attachments of one record and opens a download screen when one is tapped. onCreate
 * reads Module_Flag and RecordID from the intent, and getAlist requests the list. The reply
 * reaches AttachmentHandler, which fills mFuJianItems through addFujianData and then inflates one
 * row per item into mFujianLayer. Each row carries its FuJianItem as a tag, so one shared click
 * listener can pass that item's name, size, local path and download URL to
 * FuJianDowanloadActivity. A rightward fling anywhere on the screen closes it.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.FuJianItem;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Relative path of the list request; createURLString joins it with the query that getAlist
     * builds.
     */
    private static final String ATTACHMENT_PATH = "Data/Module/Attachments.html";

    /**
     * Relative path for fetching one attachment; measureUrl adds its ID parameter.
     */
    private static final String ATTACHMENT_GET_PATH = "Data/Module/GetAttachment.html";
    /**
     * Message code that the NetTask built in getAlist carries, matched in AttachmentHandler to
     * mark a list reply.
     */
    private static final int EVENT_SET_ATTACHMENT = 100;

    private ActionBar mActionBar;
    private LinearLayout mFujianLayer;
    private Dialog waitDialog;
    private String Module_Flag = "";
    private String RecordID = "";
    /**
     * Holds the activity only weakly, so a reply that arrives after the screen is gone is dropped.
     */
    private AttachmentHandler mAttachmentHandler = new AttachmentHandler(this);

    /**
     * Rebuilt from scratch on each list reply; its order is the order in which rows are added to
     * the layout.
     */
    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();

    private GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_attachment);
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.attachment);
        mRelativeLayout.setOnTouchListener(this);
        mRelativeLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        mActionBar = getActionBar();
        mFujianLayer = (LinearLayout) findViewById(R.id.mail_fujian_lyaer);
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "附件列表");
        // Both extras are sent unchanged as request parameters, and RecordID also names the local
        // subfolder for this record's files.
        Module_Flag = getIntent().getStringExtra("Module_Flag");
        RecordID = getIntent().getStringExtra("RecordID");
        // Created before getAlist runs, because getAlist shows it.
        waitDialog = AppUtils.createLoadingDialog(this);
        getAlist();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        AppUtils.removeActivity(this);
        super.onDestroy();
    }

    private void getAlist() {
        // Without a connection only a message appears; no request is queued and the dialog is
        // never shown.
        if (InternetOperations.checkNetWorkState(this)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("Module_Flag", Module_Flag));
            nvps.add(new BasicNameValuePair("Parentid", RecordID));
            // The query holds Module_Flag and Parentid (the record ID), form-encoded as UTF-8.
            String urlString = InternetOperations.getInstance().createURLString(ATTACHMENT_PATH,
                    URLEncodedUtils.format(nvps, "UTF-8"));
            // Shown before the task is queued, so the dialog is up before any reply can hide it.
            waitDialog.show();
            NetTask mNetTask = new NetTask(urlString, mAttachmentHandler, this, EVENT_SET_ATTACHMENT);
            NetTaskManager.getInstance().addDownloadTask(mNetTask);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    private void addFujianViewItem(FuJianItem mFuJianItem) {
        LayoutInflater mInlater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its layout params are set when addView puts it into
        // mFujianLayer.
        View mView = mInlater.inflate(R.layout.fujian_item_view2, null);
        if (mView != null) {
            TextView mTextView = (TextView) mView.findViewById(R.id.fujian_name);
            mTextView.setText(mFuJianItem.getmName());
            TextView mTextView1 = (TextView) mView.findViewById(R.id.fujian_size);
            mTextView1.setText(FuJianItem.getSizeText(Long.valueOf(mFuJianItem
                    .getmSize())));
            ImageView mImageView = (ImageView) mView.findViewById(R.id.fujian_img);
            // The unknown-file icon is set first; AppUtils.setfileimg is then given the file name
            // and may replace it.
            mImageView.setImageResource(R.drawable.icon_list_unknown);
            AppUtils.setfileimg(mImageView, mFuJianItem.getmName());
            mView.setOnClickListener(mFujianOperListener);
            // The tag is the only link from a row back to its item; mFujianOperListener reads it
            // on click.
            mView.setTag(mFuJianItem);
            mFujianLayer.addView(mView);
        }
    }

    /**
     * One listener is shared by all rows; the tapped row's tag decides which item is downloaded.
     */
    private View.OnClickListener mFujianOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FuJianItem mFuJianItem = (FuJianItem) v.getTag();
            dodownload(mFuJianItem);
        }

    };

    /**
     * Builds the GetAttachment URL with the item's guid as the ID parameter; for a guid of 42 the
     * encoded query is ID=42.
     */
    private String measureUrl(FuJianItem mFuJianItem) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("ID", String.valueOf(mFuJianItem.getmGuid())));
        String urlString = InternetOperations.getInstance().createURLString(ATTACHMENT_GET_PATH,
                URLEncodedUtils.format(nvps, "UTF-8"));
        return urlString;
    }

    /**
     * Starts FuJianDowanloadActivity with the item's size, local path, download URL and name as
     * extras.
     */
    private void dodownload(FuJianItem mFuJianItem) {
        Intent mIntent = new Intent();
        mIntent.setClass(this, FuJianDowanloadActivity.class);
        mIntent.putExtra("maxsize", mFuJianItem.getmSize());
        mIntent.putExtra("path", mFuJianItem.getmFuJianPath());
        mIntent.putExtra("url", measureUrl(mFuJianItem));
        mIntent.putExtra("name", mFuJianItem.getmName());
        this.startActivity(mIntent);
    }

    private void addFujianData(JSONObject jObject) {
        // Cleared first so a later reply replaces the list rather than extending it; a reply
        // without Data leaves it empty.
        mFuJianItems.clear();
        if (jObject.has("Data")) {
            JSONArray data;
            try {
                data = jObject.getJSONArray("Data");

                for (int i = 0; i < data.length(); i++) {
                    JSONObject fujianObject = data.getJSONObject(i);
                    // getWarmFujianPath creates the base folder if it is missing, so the base
                    // exists before the record subfolder is made below.
                    String basePath = getWarmFujianPath(this);
                    // The local file is base/RecordID/Name; for record 77 and name report.pdf it
                    // is base/77/report.pdf.
                    String filePath = basePath + "/" + RecordID + "/" + fujianObject.getString("Name");
                    // Entries whose name resolves outside the base folder, such as a name
                    // beginning with ../../, are skipped and never listed.
                    if (!isInsideFolder(new File(basePath), new File(filePath))) {
                        continue;
                    }
                    // Position i is the index in the server array, so skipped entries leave gaps
                    // in the positions.
                    FuJianItem mFuJianItem = new FuJianItem(fujianObject.getString("Name"), fujianObject.getLong("Size"),
                            fujianObject.getString("SerialID"), filePath,
                            i, true, true);
                    File mfile = new File(basePath + "/" + RecordID);
                    // mkdir creates only the RecordID level, which works because the base folder
                    // was just ensured.
                    if (!mfile.exists()) {
                        mfile.mkdir();
                    }
                    mFuJianItems.add(mFuJianItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links; the added separator
     * keeps a sibling such as Fujian2 from matching a base of Fujian. Any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the external storage root only when its state is MEDIA_MOUNTED, otherwise null.
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        if (sdDir != null)
            return sdDir.toString();
        else
            return null;
    }

    /**
     * Uses external storage when it is mounted, else the app's internal files directory, and
     * creates the folder chain if absent; the path is returned even if mkdirs fails.
     */
    public static String getWarmFujianPath(Context mContext) {
        String dir = "";
        if (getSDPath() == null) {
            dir = mContext.getApplicationContext().getFilesDir() + "/Bribevan/Warm/Fujian";
        } else {
            dir = getSDPath() + "/" + "Bribevan" + "/" + "Warm/Fujian";
        }
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    private void addFujian() {
        for (int i = 0; i < mFuJianItems.size(); i++) {
            addFujianViewItem(mFuJianItems.get(i));
        }
    }

    static class AttachmentHandler extends Handler {
        WeakReference<AttachmentActivity> mActivity;

        AttachmentHandler(AttachmentActivity attachmentActivity) {
            mActivity = new WeakReference<AttachmentActivity>(attachmentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may already have been collected; the message is then ignored.
            AttachmentActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case EVENT_SET_ATTACHMENT:
                    // The reply is parsed before the dialog hides and the rows are built, so
                    // addFujian sees the fresh list.
                    theActivity.addFujianData((JSONObject) msg.obj);
                    theActivity.waitDialog.hide();
                    theActivity.addFujian();
                    break;
                // NetTask's failure replies: the wait dialog must not stay up.
                case 2001:
                case 5003:
                    theActivity.waitDialog.hide();
                    AppUtils.showMessage(theActivity, "获取附件失败");
                    break;
            }
        }
    }

    /**
     * Minimum horizontal travel, in pixels, for a fling to count; the value comes from AppUtils.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    /**
     * With zero, any fling with nonzero horizontal speed passes the speed test.
     */
    private int minVelocity = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to the detector before normal dispatch, so flings are seen even when a
        // child row handles the touch.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * A leftward fling is ignored. A rightward fling that passes the distance test closes the
     * screen only if its horizontal travel exceeds its vertical travel in either direction: right
     * 200 and down 250 returns false, while right 200 and down 50 finishes.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            result = false;
        }
        else if (e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            // 右滑
            if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
                    && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
                finish();
                result = true;
            } else {
                return false;
            }

        }

        return result;
    }
}
