/*
 * Drives the mail-compose screen: To, internal CC, CC and BCC rows hold address chips inside
 * MyLinearLayout rows, each row backed by its own MailPersonItem list, next to subject, body,
 * sender and an attachment strip. On creation it asks the server for a new mail record, and
 * dosend2 will not post until the returned RecordID has arrived. Focus, click, editor-action and
 * delete-key listeners share a set of onX flags naming the active field, commit typed text as
 * chips, and switch between the keyboard and a bottom attachment panel. Contact, album, video and
 * camera screens hand results back through the static mAddPersons and mAddFuJianItems lists, which
 * onResume drains. MailEditHandler receives every asynchronous result on the main thread, runs the
 * attachment upload chain one item at a time, and reports send or save results from the single
 * SaveMail multipart post that dosend2 builds.
 */
package com.bribevan.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.FuJianlItemAdapter;
import com.bribevan.adapter.MailSelectAdapter;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.CustomMultipartEntity;
import com.bribevan.upload.FujianUploader;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.PostNetTask;
import com.bribevan.widget.HorizontalListView;
import com.bribevan.widget.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class MailEditActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    /**
     * Message codes for MailEditHandler's switch. The handler is also given to the attachment
     * adapter, the sender adapter, FujianUploader, NetTask and PostNetTask, so a code that is
     * never posted in this class can still arrive from one of those objects.
     */
    public static final int EVENT_SHOW_BUTTOM_LAYER = 201;
    public static final int EVENT_HIDE_BUTTOM_LAYER = 202;
    public static final int EVENT_SHOW_FIRST_INPUT = 203;
    public static final int EVENT_UPDATE_UPLOAD_FINISH = 204;
    public static final int EVENT_UPDATE_UPLOAD_FAIL = 205;
    public static final int EVENT_UPDATE_UPLOAD_IMF = 206;
    public static final int EVENT_UPLOAD_FUJIAN = 207;
    public static final int EVENT_ADD_UPLOAD_FUJIAN = 208;
    public static final int EVENT_USER_MIAL_UPDATE = 209;
    public static final int EVENT_SEND_SUCCESS = 210;
    public static final int EVENT_SEND_FAIL = 211;
    public static final int EVENT_DELETE_FUJIAN_SUCCESS = 212;
    public static final int EVENT_DELETE_FUJIAN_FAIL = 213;
    public static final int EVENT_UPDATA_FUJIAN = 215;

    /**
     * Static hand-off list for attachments picked on other screens or produced by the camera.
     * Another activity can fill it while this one is paused; onResume then posts
     * EVENT_ADD_UPLOAD_FUJIAN, and upLoadFujian merges the entries into mFuJianItems and clears
     * this list. Because it is static, anything left in it outlives this activity instance.
     */
    public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();
    /**
     * Static hand-off list for contacts chosen in PersonMailActivity. onResume copies them into
     * the row named by addType and then clears both, so addType has to be set before the picker is
     * opened, as the add-icon listeners do.
     */
    public static ArrayList<MailPersonItem> mAddPersons = new ArrayList<MailPersonItem>();
    private ActionBar mActionBar;
    private RelativeLayout mLinearLayout;
    private RelativeLayout mShoujianLayer;
    private MyLinearLayout mShoujianContentLayer;
    private RelativeLayout mLccLayer;
    private MyLinearLayout mLccLayerContentLayer;
    private RelativeLayout mCcLayer;
    private MyLinearLayout mCcLayerContentLayer;
    private RelativeLayout mBccLayer;
    private MyLinearLayout mBccLayerContentLayer;
    private RelativeLayout mFajianLayer;
    private RelativeLayout mZhutiLayer;
    private RelativeLayout mContentLayer;
    private View mCcEditLayer;
    private View mBccEditLayer;
    private View mShoujianEditLayer;
    private View mLccEditLayer;
    private ImageView mShoujianAdd;
    private ImageView mCcAdd;
    private ImageView mBccAdd;
    private ImageView mLccAdd;
    private TextView mFajian;
    private TextView mFajianTitle;
    private RelativeLayout mfujianLayer;
    private EditText mShoujian;
    private EditText mLcc;
    private EditText mCc;
    private EditText mBcc;
    private EditText mZhuti;
    private EditText mContent;
    private ImageView mFujian;
    private ImageView mFujian2;
    private RelativeLayout mButtomLayer;
    private HorizontalListView mFujianList;
    private RelativeLayout takePhoto;
    private RelativeLayout picture;
    private RelativeLayout video;
    private FuJianlItemAdapter mFuJianlItemAdapter;
    /**
     * Attachments shown in the horizontal strip. The adapter is built directly on this list, so
     * changes appear after notifyDataSetChanged. dosend2 attaches every entry whose isIsold() is
     * false and whose file still exists.
     */
    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
    /**
     * Chip models for each recipient row. Each list's order matches the chip views in its
     * MyLinearLayout, which holds a title view at child 0 and the EditText as the last child, so
     * the chip at list index i is child i+1. The delete-key listeners depend on this alignment.
     */
    private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();
    private Dialog waitDialog;
    /**
     * Created with the activity and holding it only weakly, so messages still queued after
     * finish() do not keep the activity alive, and such messages are dropped.
     */
    private MailEditHandler mMailEditHandler = new MailEditHandler(this);
    /**
     * True while the bottom attachment panel is shown in place of the keyboard. Only
     * EVENT_SHOW_BUTTOM_LAYER sets it; focusing or clicking a field clears it, and onResume skips
     * restoring the keyboard while it is true.
     */
    private boolean isFujian = false;
    private boolean isinput = false;
    /**
     * Server ID of the mail being composed, taken from the 1001 reply to the new-mail request. It
     * stays null until that reply arrives; dosend2 refuses to post while it is null, and the
     * handler's failure case uses it to tell a failed creation from a failed send.
     */
    private String RecordID;
    /**
     * Directory for camera captures, resolved once in onCreate before photo() can build a file
     * path inside it.
     */
    private String BucketPath;
    /**
     * Flags naming the field the user is working in. Listeners set one true and the rest false;
     * onResume and mFujianListener give the keyboard back to the first true flag in their
     * if-chain. Clicking the field that is already active clears all of them and hides the
     * keyboard.
     */
    private boolean onShoujian = false;
    private boolean onCc = false;
    private boolean onBcc = false;
    private boolean onZhuti = false;
    private boolean onContent = false;
    private boolean onLcc = false;
    private FujianUploader mFujianUploader;
    private String from;
    /**
     * Whether mMsgReceiver is currently registered, so registering and unregistering each happen
     * at most once. It is unregistered before another screen is opened and registered again in
     * onResume.
     */
    private boolean isRegister;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    /**
     * Target file of the camera capture. It is saved in onSaveInstanceState and restored in
     * onCreate because the activity can be recreated while the camera app is open, and
     * onActivityResult reads it to find the photo.
     */
    private Uri fileUri = null;
    private static final int TAKE_PICTURE = 1;
    private String repaedhead;
    private MailSelectAdapter mMailSelectAdapter;
    private Dialog selectDialog;
    /**
     * Row (one of the CONTENT_TYPE_ values) that the contact picker result should fill; 0 means no
     * picker result is pending.
     */
    private int addType = 0;
    /**
     * True when the CC and BCC rows are hidden and the sender row sits below the internal CC row
     * under the combined label. Focusing To, internal CC, subject or body sets it; focusing CC or
     * BCC clears it and restores the separate rows.
     */
    private boolean unshowall = false;

    /**
     * Row identifiers shared by addType, the picker result in onResume and both onViewMeasure
     * overloads, which use them to choose the row list and chip click listener.
     */
    private static final int CONTENT_TYPE_SHOUJIAN = 1;
    private static final int CONTENT_TYPE_CC = 2;
    private static final int CONTENT_TYPE_BCC = 3;
    private static final int CONTENT_TYPE_LCC = 4;
    /**
     * Relative server endpoints passed to InternetOperations.createURLString: new mail record,
     * save or send, and attachment deletion.
     */
    public static final String NEW_MAIL_PATH = "Mail/GetMailID.html";
    public static final String SEND_MAIL_PATH = "Mail/SaveMail.html";
    public static final String DELETE_FUJIAN = "Mail/DeleteAttachment.html";

    private GestureDetector mGestureDetector;
    /**
     * Minimum horizontal travel in pixels for onFling to count a swipe; minVelocity of 0 lets a
     * swipe of any speed pass.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;


    /**
     * Long-pressing an attachment asks whether to delete it. The click position indexes
     * mFuJianItems directly because the adapter was built on that list.
     */
    private AdapterView.OnItemLongClickListener mFujianItemClick = new AdapterView.OnItemLongClickListener() {

        public boolean onItemLongClick(AdapterView<?> arg0, View tv, int group, long child) {

            final FuJianItem mFuJianItem = (FuJianItem) mFuJianItems.get(group);
            showDeletedialog(mFuJianItem);
            return true;
        }
    };

    /**
     * Picking an account in the sender dialog makes it the only selected account in
     * MailPersonManageer, shows its address as the sender and refreshes the dialog list through
     * EVENT_USER_MIAL_UPDATE. dosend2 later reads that sender text to decide how the From field is
     * built.
     */
    private AdapterView.OnItemClickListener mUserMailItemClick = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> arg0, View tv, int group, long child) {

            MailPersonManageer.getInstance().clearUserMailSelect();
            MailPersonManageer.getInstance().getmUserMailItems().get(group).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().get(group));
            mFajian.setText(MailPersonManageer.getInstance().getmUserMailItems().get(group).getMailAddress());
            if (mMailEditHandler != null)
                mMailEditHandler.sendEmptyMessage(EVENT_USER_MIAL_UPDATE);
            selectDialog.dismiss();
        }
    };
    /**
     * Delete key on the To field removes a chip: the highlighted chip if there is one, otherwise
     * the last chip, but only when the field has no text. Returning false lets the EditText still
     * process the key, so with text present the delete key just edits the text.
     */
    private View.OnKeyListener mOnKeyListener1 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mToPesrons.size() > 0) {
                    if(lastselect1 != null && lastselect1.isIsselect()){
                        // The +1 skips the title view at child 0. Example: chips [a, b] with b
                        // highlighted gives indexOf 1, so child 2 (b's view) is removed, then b
                        // from the list.
                        mShoujianContentLayer.removeViewAt(mToPesrons.indexOf(lastselect1)+1);
                        mToPesrons.remove(lastselect1);
                        lastselect1 = null;
                    } else if (mShoujian.getText().toString().length() == 0) {
                        // The last chip is at getChildCount() - 2 because the EditText is the
                        // final child. Example: title, a, b, edit gives 4 children, so child 2 (b)
                        // is removed, matching the removal of the list's last entry.
                        mShoujianContentLayer.removeViewAt(mShoujianContentLayer.getChildCount() - 2);
                        mToPesrons.remove(mToPesrons.size() - 1);
                    }
                }
            }
            return false;
        }
    };
    /**
     * Same delete-key rule as mOnKeyListener1, applied to the internal CC row, its list and its
     * highlighted chip lastselect12.
     */
    private View.OnKeyListener mOnKeyListener12 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mLccPesrons.size() > 0) {
                    if(lastselect12 != null && lastselect12.isIsselect()){
                        mLccLayerContentLayer.removeViewAt(mLccPesrons.indexOf(lastselect12)+1);
                        mLccPesrons.remove(lastselect12);
                        lastselect12 = null;
                    } else if (mLcc.getText().toString().length() == 0) {
                        mLccLayerContentLayer.removeViewAt(mLccLayerContentLayer.getChildCount() - 2);
                        mLccPesrons.remove(mLccPesrons.size() - 1);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Same delete-key rule as mOnKeyListener1, applied to the CC row, its list and its highlighted
     * chip lastselect2.
     */
    private View.OnKeyListener mOnKeyListener2 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mCcPesrons.size() > 0) {
                    if(lastselect2 != null && lastselect2.isIsselect()){
                        mCcLayerContentLayer.removeViewAt(mCcPesrons.indexOf(lastselect2)+1);
                        mCcPesrons.remove(lastselect2);
                        lastselect2 = null;
                    } else if (mCc.getText().toString().length() == 0) {
                        mCcLayerContentLayer.removeViewAt(mCcLayerContentLayer.getChildCount() - 2);
                        mCcPesrons.remove(mCcPesrons.size() - 1);
                    }
                }
            }
            return false;
        }
    };
    /**
     * Same delete-key rule as mOnKeyListener1, applied to the BCC row, its list and its
     * highlighted chip lastselect3.
     */
    private View.OnKeyListener mOnKeyListener3 = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                if (mBccPesrons.size() > 0) {
                    if(lastselect3 != null && lastselect3.isIsselect()){
                        mBccLayerContentLayer.removeViewAt(mBccPesrons.indexOf(lastselect3)+1);
                        mBccPesrons.remove(lastselect3);
                        lastselect3 = null;
                    } else if (mBcc.getText().toString().length() == 0) {
                        mBccLayerContentLayer.removeViewAt(mBccLayerContentLayer.getChildCount() - 2);
                        mBccPesrons.remove(mBccPesrons.size() - 1);
                    }
                }
            }
            return false;
        }
    };

    /**
     * While the CC and BCC rows are collapsed, tapping the sender row focuses CC instead of
     * opening the picker; CC's focus listener then expands those rows again. When they are already
     * shown, the tap opens the sender selection dialog.
     */
    private View.OnClickListener mFajianlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (unshowall) {
                onShoujian = false;
                onCc = true;
                onBcc = false;
                onZhuti = false;
                onContent = false;

                mShoujian.clearFocus();
                mBcc.clearFocus();
                mCc.requestFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mLcc.clearFocus();

                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);
            } else {
                showSelectDialog();
            }
        }
    };

    /**
     * Each add icon records its target row in addType and opens the contact picker; onResume later
     * moves the chosen contacts into that row. Only the internal CC icon passes ltype 1 to the
     * picker; the others pass 0.
     */
    private View.OnClickListener mAddClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addType = CONTENT_TYPE_SHOUJIAN;
            startAdd(0);
        }
    };
    private View.OnClickListener mAddClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addType = CONTENT_TYPE_CC;
            startAdd(0);
        }
    };
    private View.OnClickListener mAddClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            addType = CONTENT_TYPE_BCC;
            startAdd(0);
        }
    };
    private View.OnClickListener mAddClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            addType = CONTENT_TYPE_LCC;
            startAdd(1);
        }
    };
    /**
     * The highlighted chip of each row (1 To, 2 CC, 3 BCC, 12 internal CC). The delete-key
     * listeners remove it, and focusing another field clears its highlight.
     */
    private MailPersonItem lastselect1;
    private MailPersonItem lastselect2;
    private MailPersonItem lastselect3;
    private MailPersonItem lastselect12;
    /**
     * First tap on a To chip highlights it; tapping an already highlighted chip opens its address
     * details instead. isselect is read before the row's previous highlight is reset, because for
     * the same chip that reset would clear the flag and a second tap would never reach the details
     * screen. Afterwards the To field becomes active and gets the keyboard.
     */
    private View.OnClickListener mPersonTextClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect1!= null){
                lastselect1.setIsselect(false);
                lastselect1.reSetmTextView();
            }
            if(isselect){
                showMailAddress(mMailPersonItem,false);
            }
            else {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect1 = mMailPersonItem;
            onShoujian = true;
            onLcc = false;
            onCc = false;
            onBcc = false;
            onZhuti = false;
            onContent = false;

            mShoujian.requestFocus();
            mBcc.clearFocus();
            mCc.clearFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mShoujian, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * CC chip click, same highlight-then-details rule as mPersonTextClickListener1, then CC
     * becomes the active field and gets the keyboard.
     */
    private View.OnClickListener mPersonTextClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect2!= null){
                lastselect2.setIsselect(false);
                lastselect2.reSetmTextView();
            }
            if(isselect){
                showMailAddress(mMailPersonItem,false);
            }
            else {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect2 = mMailPersonItem;
            onShoujian = false;
            onLcc = false;
            onCc = true;
            onBcc = false;
            onZhuti = false;
            onContent = false;

            mShoujian.clearFocus();
            mBcc.clearFocus();
            mCc.requestFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * BCC chip click, same highlight-then-details rule as mPersonTextClickListener1, then BCC
     * becomes the active field and gets the keyboard.
     */
    private View.OnClickListener mPersonTextClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect3!= null){
                lastselect3.setIsselect(false);
                lastselect3.reSetmTextView();
            }
            if(isselect){
                showMailAddress(mMailPersonItem,false);
            }
            else {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect3 = mMailPersonItem;
            onShoujian = false;
            onCc = false;
            onBcc = true;
            onLcc = false;
            onZhuti = false;
            onContent = false;

            mShoujian.clearFocus();
            mBcc.requestFocus();
            mCc.clearFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * Internal CC chip click; same rule as the other rows, except the details screen is told the
     * address is local, and the internal CC field takes focus and the keyboard.
     */
    private View.OnClickListener mPersonTextClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect12!= null){
                lastselect12.setIsselect(false);
                lastselect12.reSetmTextView();
            }
            if(isselect){
                showMailAddress(mMailPersonItem,true);
            }
            else {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect12 = mMailPersonItem;
            onShoujian = false;
            onCc = false;
            onBcc = false;
            onLcc = true;
            onZhuti = false;
            onContent = false;

            mShoujian.clearFocus();
            mBcc.clearFocus();
            mCc.clearFocus();
            mLcc.requestFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * IME Next on the To field commits non-empty text as a chip and keeps the field; on an empty
     * field it moves on to internal CC. It returns true for every action, so the IME's own
     * next-focus handling never runs.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener1 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                if (mShoujian.getText().toString().length() > 0) {

                    // The raw text becomes the chip as typed; whether it is a valid address is
                    // judged later by checkMailAddress through isAddressCurrect.
                    MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
                    mShoujian.setText("");
                    mToPesrons.add(mPesrons);
                    onViewMeasure(mShoujianContentLayer, mPesrons, 1);
                } else {
                    onLcc = true;
                    onShoujian = false;
                    onCc = false;
                    onBcc = false;
                    onZhuti = false;
                    onContent = false;

                    mShoujian.clearFocus();
                    mBcc.clearFocus();
                    mCc.clearFocus();
                    mLcc.requestFocus();
                    mContent.clearFocus();

                    mButtomLayer.setVisibility(View.INVISIBLE);
                    mfujianLayer.setVisibility(View.VISIBLE);
                    isFujian = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };

    /**
     * IME Next on the internal CC field first looks the text up by name among the sample contacts,
     * using the matched contact if found and a raw entry otherwise. onViewMeasure rejects a name
     * already in the row, so the entry is added to mLccPesrons only after it returns true; adding
     * first would make the duplicate check always trip. An empty field moves on to the subject.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener12 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                if (mLcc.getText().toString().length() > 0) {

                    MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
                    if (mMailPersonItem != null) {
                        if (onViewMeasure(mLccLayerContentLayer, mMailPersonItem, 4)) {
                            mLccPesrons.add(mMailPersonItem);
                        }
                    } else {
                        MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
                        if (onViewMeasure(mLccLayerContentLayer, mPesrons, 4)) {
                            mLccPesrons.add(mPesrons);
                        }
                    }
                    // The text is cleared whether or not the entry was accepted, so a rejected
                    // duplicate disappears from the field as well.
                    mLcc.setText("");
                } else {
                    
                    onLcc = false;
                    onShoujian = false;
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
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * IME Next on CC commits non-empty text as a chip; on an empty field it moves to BCC. The
     * action is always consumed.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener2 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                if (mCc.getText().toString().length() > 0) {

                    MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
                    mCc.setText("");
                    mCcPesrons.add(mPesrons);
                    onViewMeasure(mCcLayerContentLayer, mPesrons, 2);
                } else {

                    onLcc = false;
                    onShoujian = false;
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
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * IME Next on BCC commits non-empty text as a chip; on an empty field it moves to the subject.
     * The action is always consumed.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener3 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                if (mBcc.getText().toString().length() > 0) {

                    MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
                    mBcc.setText("");
                    mBccPesrons.add(mPesrons);
                    onViewMeasure(mBccLayerContentLayer, mPesrons, 3);
                } else {

                    onLcc = false;
                    onShoujian = false;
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
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };

    /**
     * IME Next on the subject moves focus and the keyboard to the body; the subject text itself is
     * left as it is.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener4 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {

                onLcc = false;
                onShoujian = false;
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mContent, InputMethodManager.SHOW_FORCED);
            }
            return true;
        }
    };

    /**
     * To gaining focus makes it the active field, clears chip highlights in the other rows, shows
     * only the To add icon, hides the attachment panel and collapses CC and BCC. Losing focus
     * turns any leftover text into a chip, so an address typed and then tapped away from is kept.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener1 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                isFujian = false;
                onShoujian = true;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                if(lastselect3!=null){
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect2!=null){
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect12!=null){
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.VISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall) {
                    unshowall = true;
                    // The collapse only runs once the layers exist; the label changes to the
                    // combined CC/BCC-and-sender text and the sender row is moved below internal
                    // CC so it fills the space the hidden rows leave.
                    if (mCcLayer != null && mBccLayer != null && mFajianLayer != null) {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        // addRule overwrites the single BELOW rule in these params, so switching
                        // between the internal CC and BCC anchors works in both directions without
                        // removing the old rule first.
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            } else {
                if (mShoujian.getText().toString().length() > 0) {

                    MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
                    mShoujian.setText("");
                    mToPesrons.add(mPesrons);
                    onViewMeasure(mShoujianContentLayer, mPesrons, 1);
                }
            }
        }
    };
    /**
     * Internal CC gaining focus makes it active, clears other rows' highlights, shows only its add
     * icon and collapses CC and BCC. Losing focus commits leftover text with the same name lookup
     * and duplicate rule as mOnEditorActionListener12.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener12 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                isFujian = false;
                onLcc = true;
                onShoujian = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                if(lastselect3!=null){
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect2!=null){
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect1!=null){
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mLccAdd.setVisibility(View.VISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall) {
                    unshowall = true;
                    if (mCcLayer != null && mBccLayer != null && mFajianLayer != null) {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            } else {
                if (mLcc.getText().toString().length() > 0) {

                    MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
                    if (mMailPersonItem != null) {
                        if (onViewMeasure(mLccLayerContentLayer, mMailPersonItem, 4)) {
                            mLccPesrons.add(mMailPersonItem);
                        }
                    } else {
                        MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
                        if (onViewMeasure(mLccLayerContentLayer, mPesrons, 4)) {
                            mLccPesrons.add(mPesrons);
                        }
                    }
                    mLcc.setText("");
                }
            }
        }
    };
    /**
     * CC gaining focus makes it active, clears other rows' highlights, shows only the CC add icon
     * and expands the CC and BCC rows, putting the sender row back below BCC with the plain sender
     * label. Losing focus commits leftover text as a chip.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener2 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                isFujian = false;
                onShoujian = false;
                onCc = true;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                if(lastselect3!=null){
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect1!=null){
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                if(lastselect12!=null){
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mCcAdd.setVisibility(View.VISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(unshowall) {
                    unshowall = false;
                    if (mCcLayer != null && mBccLayer != null && mFajianLayer != null) {
                        mCcLayer.setVisibility(View.VISIBLE);
                        mBccLayer.setVisibility(View.VISIBLE);
                        mFajianTitle.setText("发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.bcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            } else {
                if (mCc.getText().toString().length() > 0) {

                    MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
                    mCc.setText("");
                    mCcPesrons.add(mPesrons);
                    onViewMeasure(mCcLayerContentLayer, mPesrons, 2);
                }
            }
        }
    };
    /**
     * BCC focus handling, mirroring mOnFocusChangeListener2: gaining focus expands CC and BCC and
     * shows only the BCC add icon; losing it commits leftover text.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener5 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                isFujian = false;
                onShoujian = false;
                onCc = false;
                onBcc = true;
                onZhuti = false;
                onContent = false;
                if(lastselect1!=null){
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                if(lastselect2!=null){
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect12!=null){
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.VISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(unshowall) {
                    unshowall = false;
                    if (mCcLayer != null && mBccLayer != null && mFajianLayer != null) {
                        mCcLayer.setVisibility(View.VISIBLE);
                        mBccLayer.setVisibility(View.VISIBLE);
                        mFajianTitle.setText("发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.bcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            } else {
                if (mBcc.getText().toString().length() > 0) {

                    MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
                    mBcc.setText("");
                    mBccPesrons.add(mPesrons);
                    onViewMeasure(mBccLayerContentLayer, mPesrons, 3);
                }
            }
        }
    };
    /**
     * Subject gaining focus clears every chip highlight, hides all add icons and collapses CC and
     * BCC. There is no loss-of-focus branch because the subject produces no chips.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener3 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                isFujian = false;
                onShoujian = false;
                onCc = false;
                onBcc = false;
                onZhuti = true;
                onContent = false;
                if(lastselect1!=null){
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                if(lastselect2!=null){
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect3!=null){
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect12!=null){
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);

                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall) {
                    unshowall = true;
                    if (mCcLayer != null && mBccLayer != null && mFajianLayer != null) {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            }
        }
    };
    /**
     * Body gaining focus does the same as the subject: clears highlights, hides add icons and
     * collapses CC and BCC.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener4 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            if (hasFocus) {
                isFujian = false;
                onShoujian = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = true;
                if(lastselect1!=null){
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                if(lastselect2!=null){
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect3!=null){
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect12!=null){
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);

                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall) {
                    unshowall = true;
                    if (mCcLayer != null && mBccLayer != null && mFajianLayer != null) {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
                        mFajianLayer.setLayoutParams(mFajianLayerParams);
                    }
                }
            }
        }
    };


    /**
     * Clicking the To row or field while it is not active makes it active and shows the keyboard.
     * Clicking again while active clears every flag and hides the keyboard, although focus is
     * still requested for the To field, so the next click counts as a first click.
     */
    private View.OnClickListener onEditclicklisten1 = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            if (!onShoujian) {
                onShoujian = true;
                onLcc = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.requestFocus();
                mLcc.clearFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mShoujian, InputMethodManager.SHOW_FORCED);
            } else {
                onShoujian = false;
                onLcc = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.requestFocus();
                mLcc.clearFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
            }
        }
    };

    /**
     * Same toggle as onEditclicklisten1 for the internal CC row.
     */
    private View.OnClickListener onEditclicklisten12 = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            if (!onLcc) {
                onLcc = true;
                onShoujian = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mLcc.requestFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
            } else {
                onLcc = false;
                onShoujian = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mLcc.requestFocus();
                mBcc.clearFocus();
                mCc.clearFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            }
        }
    };
    /**
     * Same toggle as onEditclicklisten1 for the CC row.
     */
    private View.OnClickListener onEditclicklisten2 = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (!onCc) {
                onShoujian = false;
                onLcc = false;
                onCc = true;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mLcc.clearFocus();
                mCc.requestFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);
            } else {
                onShoujian = false;
                onLcc = false;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mLcc.clearFocus();
                mCc.requestFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
            }
        }
    };
    /**
     * Same toggle as onEditclicklisten1 for the BCC row.
     */
    private View.OnClickListener onEditclicklisten4 = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            }
        }
    };
    /**
     * Same toggle as onEditclicklisten1 for the subject field.
     */
    private View.OnClickListener onEditclicklisten3 = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (!onZhuti) {
                onShoujian = false;
                onLcc = false;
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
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
                mZhuti.requestFocus();
                mContent.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            }
        }
    };

    /**
     * Same toggle as onEditclicklisten1 for the body field.
     */
    private View.OnClickListener montouchlistener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            }
        }
    };

    /**
     * Action-bar back hides the keyboard for every field, then asks the user to cancel, save a
     * draft through dosend2(false), or leave without saving.
     */
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
            imm2.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(MailEditActivity.this);
            builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");
            builder.setTitle("离开写邮件");
            builder.setNegativeButton("取消", null);
            builder.setNeutralButton("保存草稿", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    dosend2(false);
                }
            });
            builder.setPositiveButton("离开", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }
            });
            builder.create().show();
        }
    };
    /**
     * Action-bar send hides the keyboard for every field and then runs dosend2(true), which checks
     * the state and posts the mail.
     */
    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
            imm2.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);

            dosend2(true);
        }
    };

    /**
     * The attachment icons toggle between keyboard and panel. If the panel is showing, it is
     * hidden and the keyboard goes back to the active field named by the onX flags. Otherwise the
     * keyboard is hidden from every field and the panel is shown 100 ms later through
     * EVENT_SHOW_BUTTOM_LAYER, which also sets isFujian.
     */
    private View.OnClickListener mFujianListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {


            if (isFujian) {

                isFujian = false;
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
                if (mMailEditHandler != null)
                    mMailEditHandler.sendEmptyMessageDelayed(EVENT_SHOW_BUTTOM_LAYER, 100);
            }
        }
    };

    private View.OnClickListener mtekePhotoListener = new View.OnClickListener() {
        public void onClick(View v) {
            photo();
        }
    };
    private View.OnClickListener mPictureListener = new View.OnClickListener() {
        public void onClick(View v) {
            picture();
        }
    };
    private View.OnClickListener mVideoListener = new View.OnClickListener() {
        public void onClick(View v) {
            Video();
        }
    };

    private CustomMultipartEntity.ProgressListener mProgressListener = new CustomMultipartEntity.ProgressListener() {
        @Override
        public void transferred(long num) {
        }
    };

    /**
     * Runs every asynchronous result on the main thread: the new-mail reply, network failures,
     * attachment upload steps, send or save results and adapter refreshes. The activity reference
     * is read once per message, and nothing runs if it has been collected.
     */
    static class MailEditHandler extends Handler {
        WeakReference<MailEditActivity> mActivity;

        MailEditHandler(MailEditActivity activity) {
            mActivity = new WeakReference<MailEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MailEditActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    // Successful new-mail reply from the NetTask started in initData. The JSON
                    // object's ID becomes RecordID; if the key is missing the exception is printed
                    // and RecordID stays null, so a later send reports the new-mail failure.
                    case 1001:
                        theActivity.waitDialog.hide();
                        try {
                            theActivity.RecordID = ((JSONObject) msg.obj).getString("ID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // The new-mail request failed (2001: the server refused it); without a record
                    // the mail cannot be composed, so the screen closes. Once RecordID is known, a
                    // 5003 comes from a failed SaveMail post instead, and the editor stays open.
                    case 2001:
                    case 5003: {
                        theActivity.waitDialog.hide();
                        if (theActivity.RecordID != null) {
                            AppUtils.showMessage(theActivity, "发送失败，请检查网络连接");
                            break;
                        }
                        AppUtils.showMessage(theActivity, "新建邮件失败，请检查网络连接");
                        InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                        imm.hideSoftInputFromWindow(theActivity.mShoujian.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(theActivity.mZhuti.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(theActivity.mCc.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(theActivity.mBcc.getWindowToken(), 0);
                        imm.hideSoftInputFromWindow(theActivity.mContent.getWindowToken(), 0);
                        theActivity.finish();
                        break;
                    }
                    // Posted after a camera capture; it only refreshes the strip, while the photo
                    // itself waits in mAddFuJianItems until onResume merges it.
                    case 1002:
                        theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
                        break;
                    // Delayed show of the attachment panel posted by mFujianListener; sets
                    // isFujian so onResume will not bring the keyboard back.
                    case EVENT_SHOW_BUTTOM_LAYER:
                        theActivity.isFujian = true;
                        theActivity.mfujianLayer.setVisibility(View.INVISIBLE);
                        theActivity.mButtomLayer.setVisibility(View.VISIBLE);
                        break;

                    case EVENT_HIDE_BUTTOM_LAYER:

                        break;

                    // Same toggle as onEditclicklisten1 for the To field, run from a message
                    // instead of a click.
                    case EVENT_SHOW_FIRST_INPUT:
                        if (!theActivity.onShoujian) {
                            theActivity.onShoujian = true;
                            theActivity.onCc = false;
                            theActivity.onZhuti = false;
                            theActivity.onContent = false;
                            theActivity.mShoujian.requestFocus();
                            theActivity.mLcc.clearFocus();
                            theActivity.mCc.clearFocus();
                            theActivity.mBcc.clearFocus();
                            theActivity.mZhuti.clearFocus();
                            theActivity.mContent.clearFocus();
                            theActivity.mButtomLayer.setVisibility(View.INVISIBLE);
                            theActivity.mfujianLayer.setVisibility(View.VISIBLE);
                            theActivity.isFujian = false;
                            InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(theActivity.mShoujian, InputMethodManager.SHOW_FORCED);
                        } else {
                            theActivity.onShoujian = false;
                            theActivity.onCc = false;
                            theActivity.onZhuti = false;
                            theActivity.onContent = false;
                            theActivity.mShoujian.requestFocus();
                            theActivity.mLcc.clearFocus();
                            theActivity.mCc.clearFocus();
                            theActivity.mBcc.clearFocus();
                            theActivity.mZhuti.clearFocus();
                            theActivity.mContent.clearFocus();
                            theActivity.mButtomLayer.setVisibility(View.INVISIBLE);
                            theActivity.mfujianLayer.setVisibility(View.VISIBLE);
                            theActivity.isFujian = false;
                            InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                            imm.hideSoftInputFromWindow(theActivity.mShoujian.getWindowToken(), 0);
                        }
                        break;

                    // The current upload finished: its item is marked uploaded, the server GUID
                    // from msg.obj is stored on it, and EVENT_UPLOAD_FUJIAN starts the next
                    // pending item. When none are left, startUploadfujian sets mFujianUploader to
                    // null, which lets dosend2 post.
                    case EVENT_UPDATE_UPLOAD_FINISH:
                        theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
                        theActivity.mFujianUploader.getmUpDocumentItems().setmGuid((String) msg.obj);
                        theActivity.mMailEditHandler.sendEmptyMessage(EVENT_UPLOAD_FUJIAN);
                        theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
                        break;
                    // Result of the SaveMail post. arg1 of 0 shows the sent message and any other
                    // value the saved message; both close the editor.
                    case EVENT_SEND_SUCCESS:
                        theActivity.waitDialog.hide();
                        if (msg.arg1 == 0) {
                            theActivity.finish();
                            AppUtils.showMessage(theActivity, "发送成功");
                        } else {
                            theActivity.finish();
                            AppUtils.showMessage(theActivity, "保存成功");
                        }
                        break;
                    case EVENT_SEND_FAIL:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "发送失败");
                        break;
                    // msg.obj is the attachment that was deleted, removed here from the strip's
                    // list.
                    case EVENT_DELETE_FUJIAN_SUCCESS:
                        theActivity.waitDialog.hide();
                        theActivity.mFuJianItems.remove(msg.obj);
                        theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
                        break;
                    // msg.obj is the attachment whose deletion failed; its name goes into the
                    // error message.
                    case EVENT_DELETE_FUJIAN_FAIL:
                        theActivity.waitDialog.hide();
                        FuJianItem tFuJianItem = (FuJianItem) msg.obj;
                        AppUtils.showMessage(theActivity, "删除" + tFuJianItem.getmName() + "失败");
                        break;
                    // A failed upload marks its item as uploaded, so startUploadfujian does not
                    // pick it again, removes it from the strip and moves the chain on to the next
                    // item.
                    case EVENT_UPDATE_UPLOAD_FAIL:
                        theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
                        theActivity.mFuJianItems.remove(theActivity.mFujianUploader.getmUpDocumentItems());
                        theActivity.mMailEditHandler.sendEmptyMessage(EVENT_UPLOAD_FUJIAN);
                        theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
                        break;
                    // Copies the uploader's byte count onto the item being uploaded so the strip
                    // can show progress.
                    case EVENT_UPDATE_UPLOAD_IMF:
                        theActivity.mFujianUploader.getmUpDocumentItems().setmFinishSize(theActivity.mFujianUploader.getmFinishsize());
                        theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
                        break;
                    // Starts or continues the upload chain with the next item not yet uploaded.
                    case EVENT_UPLOAD_FUJIAN:
                        theActivity.startUploadfujian();
                        break;
                    // Merges attachments handed over from other screens into the strip.
                    case EVENT_ADD_UPLOAD_FUJIAN:
                        theActivity.upLoadFujian();
                        break;
                    case EVENT_UPDATA_FUJIAN:
                        if (theActivity.mFuJianlItemAdapter != null)
                            theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
                        break;
                    case EVENT_USER_MIAL_UPDATE:
                        theActivity.mMailSelectAdapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * 初始化界面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // fileUri is restored before anything else so a camera result delivered to a recreated
        // activity can still find the photo.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
        setContentView(R.layout.activity_mail_edit);
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_mail_edit);
        // The root layout is made long-clickable so it takes part in touch handling; onTouch
        // returns false, and swipes are detected in dispatchTouchEvent instead.
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        AppUtils.addActivity(this);
        waitDialog = AppUtils.createLoadingDialog(this);
        mActionBar = getActionBar();
        // Resolves and creates the photo directory once, before photo() can build a capture path
        // inside it.
        BucketPath = getMailPhotoPath();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "写邮件");
        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtnText(mActionBar, mSendListener, "   发送");

        // Preselects the sender: with more than one account the entry at index 1 is chosen,
        // otherwise index 0. At least one account must be loaded in MailPersonManageer before this
        // screen opens, and initView reads this selection to show the sender.
        if (MailPersonManageer.getInstance().getmUserMailItems().size() > 1) {
            MailPersonManageer.getInstance().clearUserMailSelect();
            MailPersonManageer.getInstance().getmUserMailItems().get(1).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().get(1));
        } else {
            MailPersonManageer.getInstance().clearUserMailSelect();
            MailPersonManageer.getInstance().getmUserMailItems().get(0).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().get(0));
        }
        // An attachment forwarded from another screen is marked uploaded with its full size, so
        // the upload chain skips it. It goes through mAddFuJianItems and is merged into the strip
        // in onResume.
        if (getIntent().getBooleanExtra("sendfujian", false)) {
            FuJianItem mFuJianItem = new FuJianItem(getIntent().getStringExtra("Name"), getIntent().getLongExtra("Size", 0), getIntent().getStringExtra("GUID"),
                    getMailFujianPath() + "/" + getIntent().getStringExtra("Path"), 0, false, false);
            mFuJianItem.setIsupload(true);
            mFuJianItem.setmFinishSize(mFuJianItem.getmSize());
            mFuJianItem.setmFuJianPath(getIntent().getStringExtra("Path"));
            mAddFuJianItems.add(mFuJianItem);

        }
        // Order matters: initView finds the views and builds the adapters, registerCallback wires
        // the fixed views, initData starts the new-mail request, and initMailPerosnView then
        // creates the recipient EditTexts, which initToPerson needs for its chip insertion.
        initView();
        registerCallback();
        initData();
        initMailPerosnView();
        // When opened with a mail address, it is added as a To chip after the rows exist.
        if (getIntent().getBooleanExtra("web", false)) {
            initToPerson(getIntent().getStringExtra("mail"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Attachments picked on other screens are merged through the handler after the activity is
        // visible again.
        if (mAddFuJianItems.size() > 0) {
            if (mMailEditHandler != null)
                mMailEditHandler.sendEmptyMessage(EVENT_ADD_UPLOAD_FUJIAN);

        }
        // Contacts picked in PersonMailActivity go into the row recorded in addType; the list
        // overload of onViewMeasure drops addresses already in that row, and both the hand-off
        // list and addType are reset so they are applied only once.
        if (addType != 0 && mAddPersons.size() > 0) {
            switch (addType) {
                case CONTENT_TYPE_SHOUJIAN:
                    onViewMeasure(mShoujianContentLayer, mAddPersons, addType);
                    break;
                case CONTENT_TYPE_CC:
                    onViewMeasure(mCcLayerContentLayer, mAddPersons, addType);
                    break;
                case CONTENT_TYPE_BCC:
                    onViewMeasure(mBccLayerContentLayer, mAddPersons, addType);
                    break;
                case CONTENT_TYPE_LCC:
                    onViewMeasure(mLccLayerContentLayer, mAddPersons, addType);
                    break;

            }
            mAddPersons.clear();
            addType = 0;
        }
        // Unless the attachment panel is showing, the keyboard returns to the first active field
        // in this order: To, subject, CC, BCC, body, internal CC.
        if (!isFujian) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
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
        }
        // Registers the receiver once; screens opened from here unregister it first, so it is
        // registered again each time this activity returns to the front.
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

    /**
     * Unregisters the receiver only if it is still registered, since a screen opened from here may
     * already have done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        waitDialog.dismiss();
        AppUtils.dissMissDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    /**
     * Keeps the camera target across recreation; see the restore at the start of onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    /**
     * Adds one To chip whose name and address are both the given string, inserted just before the
     * EditText so the title-first, edit-last child layout holds.
     */
    private void initToPerson(String mail) {
        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MailPersonItem mMailPersonItem = new MailPersonItem(mail, mail, false);
        mToPesrons.add(mMailPersonItem);
        View mView = mInflater.inflate(R.layout.mailperson, null);
        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));
        mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount() - 1);
        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
    }

    /**
     * Builds a new sender dialog each time; its list uses the shared mMailSelectAdapter, and
     * mUserMailItemClick closes it after a choice.
     */
    private void showSelectDialog() {
        selectDialog = AppUtils.createSelectDialog(this, "选择发件人");
        ListView mListView = (ListView) selectDialog.findViewById(R.id.user_mail_List);
        mListView.setAdapter(mMailSelectAdapter);
        mListView.setOnItemClickListener(mUserMailItemClick);
        selectDialog.show();
    }

    /**
     * Looks up the fixed views and builds the attachment and sender adapters. The recipient
     * EditTexts are not found here; initMailPerosnView inflates them.
     */
    private void initView() {
        mShoujianLayer = (RelativeLayout) findViewById(R.id.shoujianren_layer);
        mShoujianContentLayer = (MyLinearLayout) findViewById(R.id.shoujianren_content);
        mLccLayer = (RelativeLayout) findViewById(R.id.lcc_layer);
        mLccLayerContentLayer = (MyLinearLayout) findViewById(R.id.lcc_content);
        mCcLayer = (RelativeLayout) findViewById(R.id.cc_layer);
        mCcLayerContentLayer = (MyLinearLayout) findViewById(R.id.cc_content);
        mBccLayer = (RelativeLayout) findViewById(R.id.bcc_layer);
        mBccLayerContentLayer = (MyLinearLayout) findViewById(R.id.bcc_content);
        mFajianLayer = (RelativeLayout) findViewById(R.id.from_layer);
        mShoujianAdd = (ImageView) findViewById(R.id.shoujian_addimg);
        mLccAdd = (ImageView) findViewById(R.id.lcc_addimg);
        mCcAdd = (ImageView) findViewById(R.id.cc_addimg);
        // The CC and BCC add icons start hidden; their rows' focus listeners show them.
        mCcAdd.setVisibility(View.INVISIBLE);
        mBccAdd = (ImageView) findViewById(R.id.bcc_addimg);
        mBccAdd.setVisibility(View.INVISIBLE);
        mFajian = (TextView) findViewById(R.id.from_text);
        mFajianTitle = (TextView) findViewById(R.id.from_title);
        mZhuti = (EditText) findViewById(R.id.theme_text);
        mContent = (EditText) findViewById(R.id.content_text);
        mFujian = (ImageView) findViewById(R.id.fujian_img);
        mFujian2 = (ImageView) findViewById(R.id.fujian_img2);
        mButtomLayer = (RelativeLayout) findViewById(R.id.fujian_button_layer);
        mfujianLayer = (RelativeLayout) findViewById(R.id.fujian_img_layer);
        mFujianList = (HorizontalListView) findViewById(R.id.fujian_listview);
        takePhoto = (RelativeLayout) findViewById(R.id.buttom_takephoto);
        picture = (RelativeLayout) findViewById(R.id.buttom_picture);
        video = (RelativeLayout) findViewById(R.id.buttom_video);
        mFuJianlItemAdapter = new FuJianlItemAdapter(this, mFuJianItems, mMailEditHandler);
        mFujianList.setAdapter(mFuJianlItemAdapter);
        mMailSelectAdapter = new MailSelectAdapter(MailEditActivity.this, MailPersonManageer.getInstance().getmUserMailItems(), mMailEditHandler);
        // Shows the sender preselected in onCreate.
        mFajian.setText(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress());
    }

    /**
     * Wires the views that exist in the layout. The recipient EditTexts get their listeners in
     * initMailPerosnView, because they are still null when this runs.
     */
    private void registerCallback() {

        mFujian.setOnClickListener(mFujianListener);
        mFujian2.setOnClickListener(mFujianListener);
        mShoujianLayer.setOnClickListener(onEditclicklisten1);
        mLccLayer.setOnClickListener(onEditclicklisten12);
        mCcLayerContentLayer.setOnClickListener(onEditclicklisten2);
        mBccLayerContentLayer.setOnClickListener(onEditclicklisten4);
        mZhuti.setOnClickListener(onEditclicklisten3);
        mZhuti.setOnFocusChangeListener(mOnFocusChangeListener3);
        mZhuti.setOnEditorActionListener(mOnEditorActionListener4);
        mContent.setOnClickListener(montouchlistener);
        mContent.setOnFocusChangeListener(mOnFocusChangeListener4);

        takePhoto.setOnClickListener(mtekePhotoListener);
        picture.setOnClickListener(mPictureListener);
        video.setOnClickListener(mVideoListener);
        mShoujianAdd.setOnClickListener(mAddClickListener1);
        mCcAdd.setOnClickListener(mAddClickListener2);
        mBccAdd.setOnClickListener(mAddClickListener3);
        mLccAdd.setOnClickListener(mAddClickListener4);
        mFajian.setOnClickListener(mFajianlistener);
        mFujianList.setOnItemLongClickListener(mFujianItemClick);
    }

    /**
     * Asks the server for a new mail record with an empty source mail and Action 0. The JSON reply
     * arrives at the handler as message 1001 and sets RecordID; without a network only a message
     * is shown and RecordID stays null.
     */
    private void initData() {
        // 获取数据。
        if (InternetOperations.checkNetWorkState(this)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("SourceMailID", ""));
            nvps.add(new BasicNameValuePair("Action", "0"));

            String urlString = InternetOperations.getInstance()
                    .createURLString(NEW_MAIL_PATH, URLEncodedUtils.format(nvps, "UTF-8"));

            waitDialog.show();
            // The wait dialog stays up until the handler hides it on the reply or a failure.
            NetTaskManager.getInstance().addDownloadTask(new NetTask(urlString, mMailEditHandler, this, 1001));
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }


    }

    /**
     * Confirming removes the attachment from the local list and refreshes the strip through
     * EVENT_UPDATA_FUJIAN; the removed item is no longer sent as a file part.
     */
    private void showDeletedialog(final FuJianItem mFuJianItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("是否删除附件？");
        builder.setTitle("删除附件");
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // 删除。
                mFuJianItems.remove(mFuJianItem);
                mMailEditHandler.sendEmptyMessage(EVENT_UPDATA_FUJIAN);

            }
        });
        builder.create().show();
    }

    /**
     * Opens the address details for a chip; islocal tells that screen whether the entry came from
     * the internal CC row. The receiver is unregistered first, and onResume registers it again.
     */
    private void showMailAddress(MailPersonItem mMailPersonItem,boolean islocal) {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, ShowMailAddressActivity.class);
        mIntent.putExtra("name", mMailPersonItem.getmName());
        mIntent.putExtra("mail", mMailPersonItem.getMailAddress());
        mIntent.putExtra("islocal",islocal);
        startActivity(mIntent);
    }

    /**
     * Only the camera request is handled. The result code is not read; the existence of the file
     * at fileUri decides whether a photo is queued in mAddFuJianItems.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //可以根据多个请求代码来作相应的操作
        switch (requestCode) {
            case TAKE_PICTURE:
                File mFile = new File(fileUri.getPath());
                if (mFile.exists()) {
                    mAddFuJianItems.add(new FuJianItem(mFile.getPath(), false, false));
                    mMailEditHandler.sendEmptyMessage(1002);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Joins a row into one recipient string. Local form: two entries give "a;b;" from their
     * addresses only. Display form: each entry becomes a quoted name followed by the address in
     * angle brackets plus ";". An empty list gives "", which dosend2 uses as its emptiness test.
     */
    private String measureMialPersonWord(ArrayList<MailPersonItem> mPesrons, boolean locol) {

        String mail = "";
        for (int i = 0; i < mPesrons.size(); i++) {
            if (locol) {
                mail += mPesrons.get(i).getMailAddress().toString() + ";";
            } else {
                mail += "\"" + mPesrons.get(i).getmName() + "\"" + "<" + mPesrons.get(i).getMailAddress().toString() + ">;";
            }
        }
        return mail;
    }

    /**
     * Checks every entry of all four rows, not stopping at the first failure, and returns false if
     * any isAddressCurrect() is false; empty rows pass.
     */
    private boolean checkMailAddress() {
        boolean iscurrect = true;
        for (int i = 0; i < mToPesrons.size(); i++) {
            if (!mToPesrons.get(i).isAddressCurrect()) {
                iscurrect = false;
            }
        }
        for (int i = 0; i < mCcPesrons.size(); i++) {
            if (!mCcPesrons.get(i).isAddressCurrect()) {
                iscurrect = false;
            }
        }
        for (int i = 0; i < mBccPesrons.size(); i++) {
            if (!mBccPesrons.get(i).isAddressCurrect()) {
                iscurrect = false;
            }
        }
        for (int i = 0; i < mLccPesrons.size(); i++) {
            if (!mLccPesrons.get(i).isAddressCurrect()) {
                iscurrect = false;
            }
        }
        return iscurrect;
    }

    /**
     * Sends (issend true) or saves a draft (false). Text still sitting in the four recipient
     * fields is first committed as chips, using the same rules as the focus listeners, so
     * addresses typed but not yet confirmed are included in the post.
     */
    private void dosend2(boolean issend) {

        if (mShoujian.getText().toString().length() > 0) {
            MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
            mShoujian.setText("");
            mToPesrons.add(mPesrons);
            onViewMeasure(mShoujianContentLayer, mPesrons, 1);
        }
        if (mLcc.getText().toString().length() > 0) {
            MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
            if (mMailPersonItem != null) {
                if (onViewMeasure(mLccLayerContentLayer, mMailPersonItem, 4)) {
                    mLccPesrons.add(mMailPersonItem);
                }
            } else {
                MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
                if (onViewMeasure(mLccLayerContentLayer, mPesrons, 4)) {
                    mLccPesrons.add(mPesrons);
                }
            }
            mLcc.setText("");
        }
        if (mCc.getText().toString().length() > 0) {
            MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
            mCc.setText("");
            mCcPesrons.add(mPesrons);
            onViewMeasure(mCcLayerContentLayer, mPesrons, 2);
        }
        if (mBcc.getText().toString().length() > 0) {

            MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
            mBcc.setText("");
            mBccPesrons.add(mPesrons);
            onViewMeasure(mBccLayerContentLayer, mPesrons, 3);
        }


        // Checks run in this order. An upload still in progress blocks both sending and saving;
        // mFujianUploader stays non-null until the upload chain runs out of pending items. Next,
        // a mail without a RecordID cannot be posted; then comes the address format check. Last,
        // and only for a real send, To and internal CC may not both be empty.
        if (mFujianUploader != null) {
            AppUtils.showMessage(this, "正在上传附件");
        } else if (RecordID == null) {
            AppUtils.showMessage(this, "新建邮件失败，请检查网络连接");
        } else if (!checkMailAddress()) {
            AppUtils.showMessage(this, "存在格式不正确的邮箱地址或不存在的内部收件人");
        } else if (measureMialPersonWord(mToPesrons, false).length() == 0 && ((measureMialPersonWord(mLccPesrons, true).length() == 0)) && issend) {
            AppUtils.showMessage(this, "收件人不能为空");
        } else if ((measureMialPersonWord(mToPesrons, false).length() > 0) || measureMialPersonWord(mCcPesrons, false).length() > 0 || measureMialPersonWord(mBccPesrons, false).length() > 0) {
            // an internal sender box cannot deliver to external addresses
            if (mFajian.getText().toString().contains("@local.com")) {
                AppUtils.showMessage(this, "无法发送外部邮件");
            } else{
                if (InternetOperations.checkNetWorkState(this)) {
                    // Both branches post to the same SaveMail endpoint; the Send part tells the
                    // server whether to send or keep a draft.
                    String urlString = InternetOperations.getInstance().createURLString(SEND_MAIL_PATH);
                    CustomMultipartEntity multipartContent = null;
                    multipartContent = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, mProgressListener);
                    try {
                        // Send is the text "true" or "false" from issend.
                        multipartContent.addPart("Send",
                                new StringBody(String.valueOf(issend), Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("SourceMailID",
                                new StringBody("", Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("Action",
                                new StringBody("0", Charset.forName(HTTP.UTF_8)));
                        // RecordID ties this post to the record created by the initial new-mail
                        // request.
                        multipartContent.addPart("RecordID",
                                new StringBody(RecordID, Charset.forName(HTTP.UTF_8)));
                        // Line breaks become <br> and every space becomes &nbsp;, so the body
                        // keeps its layout as HTML. "\r\n" is listed first, so a CRLF pair yields
                        // a single <br>. Example: "Hi all\nBye" becomes "Hi&nbsp;all<br>Bye".
                        String newString = mContent.getText().toString().replaceAll("(\r\n|\r|\n|\n\r)", "<br>").replace(" ","&nbsp;"); 
                        multipartContent.addPart("Content",
                                new StringBody(newString, Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("SendTime",
                                new StringBody("", Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("Subject",
                                new StringBody(mZhuti.getText().toString(), Charset.forName(HTTP.UTF_8)));
                        // When the sender text contains the internal-box label, From is built from
                        // account data instead of the displayed text. For the logged-in user's own
                        // record the display name is the real name, falling back to the user name,
                        // followed by the user name and the internal domain in angle brackets; for
                        // another selected account the names come from MailPersonManageer.
                        if (mFajian.getText().toString().contains("内部箱")) {
                            String addres = "";
                            if (MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailRecordID().equals(AppUtils.usernRecordid)) {
                                if (AppUtils.usernRName.length() != 0) {
                                    addres = "\"" + AppUtils.usernRName + "\"" + "<" + AppUtils.usernName + "@local.com" + ">";
                                } else {
                                    addres = "\"" + AppUtils.usernName + "\"" + "<" + AppUtils.usernName + "@local.com" + ">";
                                }
                            } else {
                                if (MailPersonManageer.getInstance().getmName().length() != 0) {
                                    addres = "\"" + MailPersonManageer.getInstance().getmName() + "\" <" + MailPersonManageer.getInstance().geteName() + "@local.com>";
                                } else {
                                    addres = "\"" + MailPersonManageer.getInstance().geteName() + "\" <" + MailPersonManageer.getInstance().geteName() + "@local.com>";
                                }
                            }
                            multipartContent.addPart("From",
                                    new StringBody(addres, Charset.forName(HTTP.UTF_8)));
                        } else {
                            multipartContent.addPart("From",
                                    new StringBody(mFajian.getText().toString(), Charset.forName(HTTP.UTF_8)));
                        }
                        multipartContent.addPart("To",
                                new StringBody(measureMialPersonWord(mToPesrons, false), Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("Cc",
                                new StringBody(measureMialPersonWord(mCcPesrons, false), Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("Bcc",
                                new StringBody(measureMialPersonWord(mBccPesrons, false), Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("LocalCC",
                                new StringBody(measureMialPersonWord(mLccPesrons, true), Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("Charset",
                                new StringBody("UTF-8", Charset.forName(HTTP.UTF_8)));
                        multipartContent.addPart("Priority",
                                new StringBody("0", Charset.forName(HTTP.UTF_8)));
                        // UserID comes from MailPersonManageer when it holds one, otherwise from
                        // the logged-in user's record ID.
                        if (MailPersonManageer.getInstance().getmUserid().length() != 0) {
                            multipartContent.addPart("UserID",
                                    new StringBody(MailPersonManageer.getInstance().getmUserid(), Charset.forName(HTTP.UTF_8)));
                        } else {
                            multipartContent.addPart("UserID",
                                    new StringBody(AppUtils.usernRecordid, Charset.forName(HTTP.UTF_8)));
                        }
                        // Only attachments not flagged old and still on disk become file parts,
                        // named by their index in mFuJianItems. Example: three items with the
                        // second skipped give parts file0 and file2. File names are URL-encoded so
                        // non-ASCII names survive the multipart header.
                        for (int i = 0; i < mFuJianItems.size(); i++) {
                            if (!mFuJianItems.get(i).isIsold()) {
                                File mfile = new File(mFuJianItems.get(i).getmFuJianPath());
                                if (mfile.exists()) {
                                    FileBody bin = new FileBody(mfile, URLEncoder.encode(mfile.getName(), "UTF-8"), "application/octet-stream", "UTF-8");
                                    multipartContent.addPart("file" + String.valueOf(i), bin);
                                }
                            }
                        }
                        // The task reports EVENT_SEND_SUCCESS or EVENT_SEND_FAIL through the
                        // handler; issend goes along with it.
                        PostNetTask mPostNetTask = new PostNetTask(urlString, multipartContent, mMailEditHandler, this, EVENT_SEND_SUCCESS);
                        mPostNetTask.setIssend(issend);
                        mPostNetTask.setmEvenFailCode(EVENT_SEND_FAIL);
                        NetTaskManager.getInstance().addDownloadTask(mPostNetTask);
                        waitDialog.show();
                    } catch (IOException e) {
                        if (mMailEditHandler !=null ){
                            mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
                        }
                    }
                }else{
                    AppUtils.showMessage(this, "请检查网络连接");
                }
            }
        } else {
        	
        	// Same post as the branch above, used when To, CC and BCC are all empty, so the
        	// internal-domain sender check does not apply.
        	if (InternetOperations.checkNetWorkState(this)) {
                String urlString = InternetOperations.getInstance().createURLString(SEND_MAIL_PATH);
                CustomMultipartEntity multipartContent = null;
                multipartContent = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, mProgressListener);
                try {
                    multipartContent.addPart("Send",
                            new StringBody(String.valueOf(issend), Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("SourceMailID",
                            new StringBody("", Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("Action",
                            new StringBody("0", Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("RecordID",
                            new StringBody(RecordID, Charset.forName(HTTP.UTF_8)));
                    // Same conversion as the first branch: "Hi all\nBye" becomes
                    // "Hi&nbsp;all<br>Bye".
                    String newString = mContent.getText().toString().replaceAll("(\r\n|\r|\n|\n\r)", "<br>").replace(" ","&nbsp;"); 
                    // Content is the HTML-converted body, same as in the first branch.
                    multipartContent.addPart("Content",
                            new StringBody(newString, Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("SendTime",
                            new StringBody("", Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("Subject",
                            new StringBody(mZhuti.getText().toString(), Charset.forName(HTTP.UTF_8)));
                    if (mFajian.getText().toString().contains("内部箱")) {
                        String addres = "";
                        if (MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailRecordID().equals(AppUtils.usernRecordid)) {
                            if (AppUtils.usernRName.length() != 0) {
                                addres = "\"" + AppUtils.usernRName + "\"" + "<" + AppUtils.usernName + "@local.com" + ">";
                            } else {
                                addres = "\"" + AppUtils.usernName + "\"" + "<" + AppUtils.usernName + "@local.com" + ">";
                            }
                        } else {
                            if (MailPersonManageer.getInstance().getmName().length() != 0) {
                                addres = "\"" + MailPersonManageer.getInstance().getmName() + "\" <" + MailPersonManageer.getInstance().geteName() + "@local.com>";
                            } else {
                                addres = "\"" + MailPersonManageer.getInstance().geteName() + "\" <" + MailPersonManageer.getInstance().geteName() + "@local.com>";
                            }
                        }
                        multipartContent.addPart("From",
                                new StringBody(addres, Charset.forName(HTTP.UTF_8)));
                    } else {
                        multipartContent.addPart("From",
                                new StringBody(mFajian.getText().toString(), Charset.forName(HTTP.UTF_8)));
                    }
                    multipartContent.addPart("To",
                            new StringBody(measureMialPersonWord(mToPesrons, false), Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("Cc",
                            new StringBody(measureMialPersonWord(mCcPesrons, false), Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("Bcc",
                            new StringBody(measureMialPersonWord(mBccPesrons, false), Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("LocalCC",
                            new StringBody(measureMialPersonWord(mLccPesrons, true), Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("Charset",
                            new StringBody("UTF-8", Charset.forName(HTTP.UTF_8)));
                    multipartContent.addPart("Priority",
                            new StringBody("0", Charset.forName(HTTP.UTF_8)));
                    if (MailPersonManageer.getInstance().getmUserid().length() != 0) {
                        multipartContent.addPart("UserID",
                                new StringBody(MailPersonManageer.getInstance().getmUserid(), Charset.forName(HTTP.UTF_8)));
                    } else {
                        multipartContent.addPart("UserID",
                                new StringBody(AppUtils.usernRecordid, Charset.forName(HTTP.UTF_8)));
                    }
                    // Same file-part rule as in the first branch: index-based names, old or
                    // missing files skipped.
                    for (int i = 0; i < mFuJianItems.size(); i++) {
                        if (!mFuJianItems.get(i).isIsold()) {
                            File mfile = new File(mFuJianItems.get(i).getmFuJianPath());
                            if (mfile.exists()) {
                                FileBody bin = new FileBody(mfile, URLEncoder.encode(mfile.getName(), "UTF-8"), "application/octet-stream", "UTF-8");
                                multipartContent.addPart("file" + String.valueOf(i), bin);
                            }
                        }
                    }
                    PostNetTask mPostNetTask = new PostNetTask(urlString, multipartContent, mMailEditHandler, this, EVENT_SEND_SUCCESS);
                    mPostNetTask.setIssend(issend);
                    mPostNetTask.setmEvenFailCode(EVENT_SEND_FAIL);
                    NetTaskManager.getInstance().addDownloadTask(mPostNetTask);
                    waitDialog.show();
                } catch (IOException e) {
                    if (mMailEditHandler !=null ){
                        mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
                    }
                }
            }else{
                AppUtils.showMessage(this, "请检查网络连接");
            }
        }
    }

    /**
     * Opens the video picker and then unregisters the receiver; onResume registers it again, and
     * chosen files come back through mAddFuJianItems.
     */
    private void Video() {
        Intent mainIntent = new Intent();

        mainIntent.putExtra("type", 0);
        mainIntent.setClass(this, MailVideoActivity.class);
        startActivity(mainIntent);
        unregister();
    }

    /**
     * Opens the album picker in mail mode and then unregisters the receiver; chosen images come
     * back through mAddFuJianItems.
     */
    private void picture() {
        Intent mainIntent = new Intent();
        mainIntent.putExtra("ismail", true);
        mainIntent.putExtra("type", 0);
        mainIntent.setClass(this, AlbumExActivity.class);
        startActivity(mainIntent);
        unregister();
    }

    /**
     * Unregisters mMsgReceiver at most once, guarded by isRegister so a second call does nothing.
     */
    public void unregister() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
    }

	/*
     * 获取拍照照片存储地址
	 */
    @SuppressLint("SimpleDateFormat")
    private Uri getOutputMediaFileUri() {
        Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // File name is PHOTO_ followed by the yyyyMMdd_HHmmss timestamp, so two captures within
        // the same second get the same name and the later one overwrites the earlier.
        File videoFile = new File(BucketPath + "/", "PHOTO_" + timeStamp + ".jpg");

        return Uri.fromFile(videoFile);
    }

    /**
     * fileUri is stored before the camera starts, because the camera writes to that file and
     * onActivityResult reads it back.
     */
    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getOutputMediaFileUri(); // create a file to save the image
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    /**
     * Returns the external storage root when it is mounted, otherwise null; the path helpers fall
     * back to the app's internal files directory on null.
     */
    public String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        if (sdDir != null) {
            return sdDir.toString();
        } else {
            return null;
        }

    }

    /**
     * Photo directory under external storage, or under the app's files directory when none is
     * mounted; it is created if missing, so callers can write into it straight away.
     */
    private String getMailPhotoPath() {
        String dir;
        if (getSDPath() == null) {
            dir = getApplicationContext().getFilesDir() + "/Bribevan/Mail";
        } else {
            dir = getSDPath() + "/" + "Bribevan" + "/" + "Mail";
        }

        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    /**
     * Merges the hand-off list into the strip, skipping any item whose path is already present,
     * and marks the new items uploaded. The hand-off list is cleared afterwards, including its
     * duplicates.
     */
    private void upLoadFujian() {

        // Rebuilds the adapter only when both the list is empty and the adapter is null.
        if (mFuJianItems.size() == 0 && mFuJianlItemAdapter == null) {
            mFuJianlItemAdapter = new FuJianlItemAdapter(this, mFuJianItems, mMailEditHandler);
            mFujianList.setAdapter(mFuJianlItemAdapter);
        }
        for (int i = 0; i < mAddFuJianItems.size(); i++) {
            boolean has = false;
            for (int j = 0; j < mFuJianItems.size(); j++) {
                if (mFuJianItems.get(j).getmFuJianPath().equals(mAddFuJianItems.get(i).getmFuJianPath()))
                    has = true;
            }
            if (!has) {
                mAddFuJianItems.get(i).setIsupload(true);
                mFuJianItems.add(mAddFuJianItems.get(i));
            }
        }
        mAddFuJianItems.clear();
        mFuJianlItemAdapter.notifyDataSetChanged();
    }

    /**
     * Starts an upload for the first item not yet uploaded and returns; the handler calls this
     * again after each finish or failure. When no such item is left, mFujianUploader becomes null,
     * which dosend2 takes to mean that no upload is running.
     */
    private void startUploadfujian() {
        for (int i = 0; i < mFuJianItems.size(); i++) {
            if (!mFuJianItems.get(i).isIsupload()) {

                // The uploader gets RecordID, so the attachment belongs to the mail record created
                // in initData.
                mFujianUploader = new FujianUploader(this, RecordID, mMailEditHandler, mFuJianItems.get(i));
                mFujianUploader.doUpload();
                return;
            }
        }
        mFujianUploader = null;
    }

    private boolean matchMail(String mailAddress) {
        Pattern pattern = Pattern
                .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher matcher = pattern.matcher(mailAddress);
        return matcher.matches();
    }

    /**
     * Returns the first sample contact whose name equals the text exactly (case-sensitive), or
     * null when there is none, in which case callers create a raw entry from the text.
     */
    private MailPersonItem matchLocal(String name) {
        for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
            MailPersonItem mMailPersonItem = MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
            if (name.equals(mMailPersonItem.getmName())) {
                return mMailPersonItem;
            }
        }
        return null;
    }

    /**
     * Fills each recipient row with a title view at child 0 and an inflated EditText as the last
     * child, the layout the chip insertion and the delete-key index math rely on. All four
     * EditTexts get their click, focus, editor-action and delete-key listeners here.
     */
    private void initMailPerosnView() {
        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTextView = (TextView)  mView.findViewById(R.id.title_text);
        mTextView.setText("收件人：");
        mShoujianContentLayer.addView(mView);
        mShoujianEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mShoujian = (EditText) mShoujianEditLayer.findViewById(R.id.content_edit);
        mShoujianContentLayer.addView(mShoujianEditLayer);
        // When opened with a mail address, it becomes a To chip with that address as both name and
        // address, inserted before the EditText.
        if (getIntent().getBooleanExtra("maddresssend", false)) {
            View mtView = mInflater
                    .inflate(R.layout.mailperson, null);
            MailPersonItem tperson = new MailPersonItem(getIntent().getStringExtra("mailaddress"),getIntent().getStringExtra("mailaddress"), false);
            tperson.setmTextView((TextView) mtView
                    .findViewById(R.id.person_text));
            mToPesrons.add(tperson);
            tperson.getmTextView().setOnClickListener(
                    mPersonTextClickListener1);
            tperson.getmTextView().setTag(tperson);
            mShoujianContentLayer.addView(mtView, mShoujianContentLayer.getChildCount() - 1);


        }


        View mView1 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTextView1 = (TextView)  mView1.findViewById(R.id.title_text);
        mTextView1.setText("内部抄送：");
        mLccLayerContentLayer.addView(mView1);
        mLccEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mLcc = (EditText) mLccEditLayer.findViewById(R.id.content_edit);
        mLccLayerContentLayer.addView(mLccEditLayer);

        View mView2 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTextView2 = (TextView)  mView2.findViewById(R.id.title_text);
        mTextView2.setText("抄送：");
        mCcLayerContentLayer.addView(mView2);
        mCcEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mCc = (EditText) mCcEditLayer.findViewById(R.id.content_edit);
        mCcLayerContentLayer.addView(mCcEditLayer);

        View mView3 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTextView3 = (TextView)  mView3.findViewById(R.id.title_text);
        mTextView3.setText("密送：");
        mBccLayerContentLayer.addView(mView3);
        mBccEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mBcc = (EditText) mBccEditLayer.findViewById(R.id.content_edit);
        mBccLayerContentLayer.addView(mBccEditLayer);

        mShoujian.setOnClickListener(onEditclicklisten1);
        mShoujian.setOnFocusChangeListener(mOnFocusChangeListener1);
        mShoujian.setOnEditorActionListener(mOnEditorActionListener1);
        mShoujian.setOnKeyListener(mOnKeyListener1);
        mLcc.setOnClickListener(onEditclicklisten12);
        mLcc.setOnFocusChangeListener(mOnFocusChangeListener12);
        mLcc.setOnEditorActionListener(mOnEditorActionListener12);
        mLcc.setOnKeyListener(mOnKeyListener12);
        mCc.setOnClickListener(onEditclicklisten2);
        mCc.setOnFocusChangeListener(mOnFocusChangeListener2);
        mCc.setOnEditorActionListener(mOnEditorActionListener2);
        mCc.setOnKeyListener(mOnKeyListener2);
        mBcc.setOnClickListener(onEditclicklisten4);
        mBcc.setOnFocusChangeListener(mOnFocusChangeListener5);
        mBcc.setOnEditorActionListener(mOnEditorActionListener3);
        mBcc.setOnKeyListener(mOnKeyListener3);
    }

    /**
     * Adds picker results to a row, skipping any address already present in that row. New
     * MailPersonItem copies are made so the row does not share objects with the static hand-off
     * list, which onResume clears right after. Internal CC copies are flagged local and keep the
     * contact's real name.
     */
    private void onViewMeasure(MyLinearLayout mMyLinearLayout, ArrayList<MailPersonItem> mPesrons, int type) {
        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < mPesrons.size(); i++) {
            boolean has = false;
            switch (type) {
                case CONTENT_TYPE_SHOUJIAN:

                    for (int j = 0; j < mToPesrons.size(); j++) {
                        if (mToPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater
                                .inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView
                                .findViewById(R.id.person_text));
                        mToPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(
                                mPersonTextClickListener1);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }

                    break;
                case CONTENT_TYPE_CC:

                    for (int j = 0; j < mCcPesrons.size(); j++) {
                        if (mCcPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater
                                .inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView
                                .findViewById(R.id.person_text));
                        mCcPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(
                                mPersonTextClickListener2);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }

                    break;
                case CONTENT_TYPE_BCC:

                    for (int j = 0; j < mBccPesrons.size(); j++) {
                        if (mBccPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater
                                .inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView
                                .findViewById(R.id.person_text));
                        mBccPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(
                                mPersonTextClickListener3);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;

                case CONTENT_TYPE_LCC:

                    for (int j = 0; j < mLccPesrons.size(); j++) {
                        if (mLccPesrons.get(j).getMailAddress().equals(mPesrons.get(i).getMailAddress())) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        View mView = mInflater
                                .inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), true);
                        tperson.setmRName(mPesrons.get(i).getmRName());
                        tperson.setmTextView((TextView) mView
                                .findViewById(R.id.person_text));
                        mLccPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(
                                mPersonTextClickListener4);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;


            }
        }

    }

    /**
     * Binds one chip view to an item, sets the row's click listener and inserts it just before the
     * EditText. For internal CC only, a name already in the row is rejected with a message and
     * false is returned before the view is added; the other rows do no duplicate check here, and
     * their callers add the item to the list themselves.
     */
    private boolean onViewMeasure(MyLinearLayout mMyLinearLayout, MailPersonItem mPesron, int type) {


        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mView = mInflater
                .inflate(R.layout.mailperson, null);
        mPesron.setmTextView((TextView) mView.findViewById(R.id.person_text));
        switch (type) {
            case CONTENT_TYPE_SHOUJIAN:
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener1);
                break;
            case CONTENT_TYPE_CC:
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener2);
                break;
            case CONTENT_TYPE_BCC:
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener3);
                break;
            case CONTENT_TYPE_LCC:
                for (int j = 0; j < mLccPesrons.size(); j++) {
                    if (mLccPesrons.get(j).getmName().equals(mPesron.getmName())) {
                        AppUtils.showMessage(this, mPesron.getmName() + "已在内部收件人中");
                        return false;
                    }
                }
                mPesron.getmTextView().setOnClickListener(mPersonTextClickListener4);
                break;


        }
        mPesron.getmTextView().setTag(mPesron);
        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
        return true;

    }

    /**
     * Opens the contact picker; ltype is 1 only for internal CC. The receiver is unregistered
     * first and registered again in onResume, where the result is read from mAddPersons.
     */
    private void startAdd(int ltype) {

        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, PersonMailActivity.class);
        mIntent.putExtra("type", 0);
        mIntent.putExtra("ltype", ltype);
        startActivity(mIntent);
    }

    /**
     * Back is always consumed. When the window's soft-input state is unspecified, the leave or
     * save-draft dialog is shown; otherwise the keyboard is hidden from every field instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MailEditActivity.this);
                builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");
                builder.setTitle("离开写邮件");
                builder.setNegativeButton("取消", null);
                builder.setNeutralButton("保存草稿", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        dosend2(false);
                    }
                });
                builder.setPositiveButton("离开", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                });
                builder.create().show();
            } else {
                InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);// 隐藏输入键盘
                imm2.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
                imm2.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
                imm2.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
                imm2.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
                imm2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                imm2.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Attachment directory under the same root choice as getMailPhotoPath, created if missing;
     * forwarded attachments get their paths built from it in onCreate.
     */
    private String getMailFujianPath() {
        String dir;
        if (getSDPath() == null) {
            dir = getApplicationContext().getFilesDir() + "/Bribevan/Mail/Fujian";
        } else {
            dir = getSDPath() + "/" + "Bribevan" + "/" + "Mail/Fujian";
        }

        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    /**
     * Every touch goes through the gesture detector before normal dispatch, so a swipe is
     * recognised even when it starts over an EditText or list, and child views still receive the
     * event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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
        // a mostly horizontal swipe to the right asks whether to leave the editor
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {

        } else if (e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            // Together the two checks require the horizontal distance to exceed the vertical
            // distance in either direction. Example: dx 300 and dy -120 gives 300 > -120 and 300 >
            // 120, so the dialog opens; dx 300 and dy 350 fails the first check.
            if (e2.getX() - e1.getX() > e2.getY() - e1.getY()) {
                if (e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");
                    builder.setTitle("离开写邮件");
                    builder.setNegativeButton("取消", null);
                    builder.setNeutralButton("保存草稿", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            dosend2(false);
                        }
                    });
                    builder.setPositiveButton("离开", new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
                    builder.create().show();
                    return true;
                }
            }
        }
        return false;
    }

}
