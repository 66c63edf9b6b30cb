/*
 * Composes a mail from an earlier message and saves it on the server, either as a sent mail or as
 * a draft. onCreate picks the sender account in the shared MailPersonManageer, may put a quote
 * header in front of the stored body, builds the views and recipient rows, and then asks
 * Mail/GetMailID for a RecordID. The handler's 1001 case stores that RecordID, prefills recipient
 * chips from the intent extras and loads the attachment list. Each recipient field keeps a list
 * and a chip row in step, and the on* flags plus isFujian decide which field gets the keyboard or
 * whether the attachment panel shows. Picker screens hand results back through the static
 * mAddPersons and mAddFuJianItems, which onResume drains, and dosend2 validates and posts the
 * mail, with the outcome returning through MailEditHandler.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.bribevan.adapter.FuJianlItemAdapter;
import com.bribevan.adapter.MailSelectAdapter;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.upload.FujianUploader;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.widget.HorizontalListView;
import com.bribevan.widget.MyLinearLayout;
import java.util.ArrayList;
import org.xml.sax.XMLReader;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import cn.jpush.android.api.JPushInterface;
import com.bribevan.R;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.CustomMultipartEntity;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.PostNetTask;
import com.bribevan.utils.URLImageParser;
import com.umeng.analytics.MobclickAgent;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Mail compose screen: lifecycle setup, recipient and focus handling, and the toolbar and button listeners.
/**
 * Mail composing screen. It has four recipient fields that show each person as a chip, a subject,
 * a body and a horizontal attachment list.
 *
 * Compose screen with four recipient fields (mShoujian, mCc, mBcc, mLcc). Each has an EditText for
 * typing, a MyLinearLayout that holds the entered MailPersonItem views, and a list of those items.
 * Moving between fields hides mButtomLayer, shows mfujianLayer and clears isFujian.
 *
 * Mail compose screen. Each focus handler below sets its own on* flag, clears the other flags it
 * touches, and shows only its own add button. The bottom layer is hidden and the attachment layer
 * shown on every focus gain.
 *
 * Mail compose screen. Recipients, attachments and the sender are filled in from the static
 * hand-off lists and the shared MailPersonManageer.
 *
 * Compose screen that prefills recipient chips. It keeps one list and one chip layout per field
 * (to, cc, bcc, lcc), and each list must stay in step with the chips shown in its layout.
 *
 * Edit screen for mail that is prefilled from an earlier message. Recipients are kept in four
 * lists, To, CC, BCC and LCC, each mirrored by a row of person views. Each view is tagged with its
 * MailPersonItem so the click listeners can find the item.
 */
public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {


    /**
     * Adapter over mFuJianItems for the horizontal attachment list. It is built in initView, and
     * every change to mFuJianItems is followed by notifyDataSetChanged, either directly or through
     * a handler message.
     */
    private FuJianlItemAdapter mFuJianlItemAdapter;
    /**
     * Set by startUploadfujian while one item is being uploaded, and reset to null when no item is
     * left waiting. dosend and dosend2 refuse to send while it is not null, and the upload handler
     * cases read the current item through it.
     */
    private FujianUploader mFujianUploader;
    /**
     * Built in initView over the account list of MailPersonManageer and shown by showSelectDialog.
     * EVENT_USER_MIAL_UPDATE refreshes it after a new sender is picked.
     */
    private MailSelectAdapter mMailSelectAdapter;

    /**
     * Relative request paths that are handed to InternetOperations.createURLString. The request
     * methods below pass the same paths written out as literals, so a path change has to be made
     * in both places.
     */
    public static final  String NEW_MAIL_PATH = "Mail/GetMailID.html";
    public static final  String SEND_MAIL_PATH = "Mail/SaveMail.html";
    public static final String  DELETE_FUJIAN = "Mail/DeleteAttachment.html";
    private static final String MAIL_FUJIAN = "Mail/GetAttachments.html";


    /**
     * Registered once in onResume, guarded by isRegister. It is unregistered before this screen
     * starts a picker or the address screen, and again in onDestroy.
     */
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

    /**
     * Attachments shown in the list. addFujianData replaces the whole list with the server's copy,
     * upLoadFujian appends picker results, and dosend2 sends each item whose isIsold is false as a
     * file part.
     */
    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
    /**
     * This list is static, so it is shared by every instance and kept after the activity finishes.
     * Static, so its contents persist across instances of this activity until removed elsewhere.
     * Static, so it is shared by every instance and outlives this screen. upLoadFujian drains it
     * into mFuJianItems.
     * These static lists are the hand-off from the picker screens. They are shared by every
     * instance and outlive this activity, so onResume must consume them and then clear them.
     */
    public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();
    /**
     * Recipients for each field. Each list mirrors the chip views of its MyLinearLayout, whose
     * children are the title view first, then one chip per list entry in list order, then the edit
     * layer last, so the chip for list index i sits at child i + 1. Every add and every delete has
     * to change both the list and the layout to keep this true.
     */
    private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();
    /**
     * Filled by the person picker that startAdd opens. onResume copies it into the field named by
     * addType and then clears it; it is left untouched while addType is 0.
     */
    public static ArrayList<MailPersonItem> mAddPersons = new ArrayList<MailPersonItem>();

    private ScrollView mScrollView;
    /**
     * mShoujian, mCc, mBcc and mLcc are not found in the layout. initMailPerosnView inflates them
     * inside the chip rows, so they are null until it has run, and any code that touches them must
     * come after it in onCreate.
     */
    private EditText mShoujian;
    private ImageView mShoujianAdd;
    private ImageView mCcAdd;
    private ImageView mBccAdd;
    private ImageView mLccAdd;
    private MyLinearLayout mShoujianContentLayer;
    private MyLinearLayout mCcLayerContentLayer;
    private MyLinearLayout mBccLayerContentLayer;
    private MyLinearLayout mLccLayerContentLayer;
    private View mShoujianEditLayer;
    private RelativeLayout mLccLayer;
    private View mLccEditLayer;
    private EditText mCc;
    private RelativeLayout mCcLayer;
    private RelativeLayout mBccLayer;
    private View mCcEditLayer;
    private EditText mBcc;
    private View mBccEditLayer;
    private EditText mZhuti;
    private RelativeLayout mLinearLayout;
    private EditText mLcc;
    private RelativeLayout mShoujianLayer;
    private RelativeLayout mZhutiLayer;
    private EditText mContent;
    private RelativeLayout mContentLayer;
    private RelativeLayout mFajianLayer;
    /**
     * mButtomLayer and mfujianLayer are shown one at a time. EVENT_SHOW_BUTTOM_LAYER hides
     * mfujianLayer, shows mButtomLayer and sets isFujian to true; every focus or field handler
     * does the reverse and sets isFujian to false.
     */
    private RelativeLayout mButtomLayer;
    private HorizontalListView mFujianList;
    private RelativeLayout mfujianLayer;
    private ActionBar mActionBar;
    private ImageView mFujian;
    private ImageView mFujian2;
    private TextView mFajian;
    private TextView mFajianTitle;

    /**
     * Receives every touch through dispatchTouchEvent; of its callbacks, only onFling does
     * anything.
     */
    private GestureDetector	mGestureDetector;	// 用于滑屏检测的GestureDetector类

    /**
     * These hold the last tapped chip of each field (To, Cc, Bcc, Lcc). Null means no chip is
     * selected, and delete falls back to the last chip.
     * Last selected item per field. Each click listener deselects its previous item first, so at
     * most one item per field shows as selected.
     * These hold previously selected recipient items. A handler unselects them with
     * setIsselect(false), then calls reSetmTextView so the item redraws as unselected. The Cc
     * handler leaves lastselect2 alone, and the Bcc handler leaves lastselect3 alone.
     */
    private MailPersonItem lastselect1;
    private MailPersonItem lastselect2;
    private MailPersonItem lastselect3;
    private MailPersonItem lastselect12;

    /**
     * Filled from the "ID" of the GetMailID reply in the handler's 1001 case. It stays null when
     * that request fails or the device is offline, and dosend2 then refuses to save. getFujian,
     * deleteThread, startUploadfujian and the send requests all send it.
     */
    private String RecordID;
    /**
     * RecordID of the mail this screen was opened from, taken from the intent. It is sent as
     * SourceMailID to GetMailID and as SourceID to SaveMail.
     */
    private String mSRecordID;

    private Dialog waitDialog;
    /**
     * Created together with the activity, so it is bound to the main thread's looper. Worker
     * threads and net tasks post their results here, so every UI change they cause runs on that
     * thread.
     */
    private MailEditHandler mMailEditHandler = new MailEditHandler(this);
    private WebView mWebView;
    /**
     * True while the bottom layer is showing instead of the keyboard. onResume and mFujianListener
     * read it to choose between hiding all keyboards and reopening the keyboard for the current
     * field.
     */
    private boolean isFujian = false;
    private boolean isinput = false;
    private String mMailBoxID;
    /**
     * Comes from the "type" extra and defaults to 2. Type 1 skips initrepeat, reads bcc and lcc
     * from the intent, renders the body into mContent and is sent with Action 1. Every other type
     * shows the body in the WebView and is sent with Action 0. Only types 1, 2 and 4 set a title.
     */
    private int mType;
    /**
     * Which field a handler last made current. Several flags may be true at once; onResume and
     * mFujianListener test them in the order onShoujian, onZhuti, onCc, onBcc, onContent, onLcc
     * and reopen the keyboard for the first one that is true.
     */
    private boolean onShoujian = false;
    private boolean onCc = false;
    private boolean onBcc = false;
    private boolean onZhuti = false;
    private boolean onContent = false;
    private boolean onLcc = false;
    /**
     * Field codes shared by addType, the add listeners, onResume and both onViewMeasure overloads.
     * In addType, 0 means no picker result is awaited.
     */
    private static final int CONTENT_TYPE_SHOUJIAN = 1;
    private static final int CONTENT_TYPE_CC = 2;
    private static final int CONTENT_TYPE_BCC = 3;
    private static final int CONTENT_TYPE_LCC = 4;
    /**
     * Request code for the camera intent started by photo; onActivityResult matches it.
     */
    private static final int TAKE_PICTURE = 1;
    /**
     * The what codes of MailEditHandler. The handler also switches on the bare numbers 1001, 1002,
     * 1999, 2001 and 5003. Of these, 1001 is the code initData gives its NetTask and 1002 is the
     * one onActivityResult sends.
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
    public static final int EVENT_SCOLLTO_HEAD = 214;
    public static final int EVENT_UPDATA_FUJIAN = 215;
    /**
     * Result codes of getFujian. The success code carries the reply JSON in msg.obj.
     */
    public static final int EVENT_FUJIAN_FAIL = 103;
    public static final int EVENT_FUJIAN_SUCCESS = 104;
    /**
     * Where the camera writes the photo. It is saved in onSaveInstanceState and restored in
     * onCreate, so onActivityResult can still find the file if the activity was recreated while
     * the camera was open.
     */
    private Uri fileUri = null;

    /**
     * Keeps register and unregister paired: the receiver is registered only while this is false
     * and unregistered only while it is true.
     */
    private boolean isRegister;
    private Dialog selectDialog;
    private RelativeLayout takePhoto;   //相机拍照按钮
    private RelativeLayout picture;    //相册浏览图片按钮
    private RelativeLayout video;      //相册浏览视频按钮

    /**
     * Filled from "oldfrom". initMaildataEx uses it as the To source and localboxtoperson as the
     * name to look up.
     */
    private String to;
    private String subject;
    private String contente;
    /**
     * cc defaults to "", and onCreate overwrites it with "oldcc" or with "" again. bcc and lcc are
     * read from the intent only for type 1, and the handler's 1001 case replaces lcc with the
     * server's LocalCc before initMaildata reads it.
     */
    private String cc = "";
    private String bcc = "";
    private String lcc = "";
    /**
     * htmlf and contente are set only by initedit. oldhtml keeps the stored body as it was before
     * initrepeat put the header in front.
     */
    private String htmlf;
    private String oldhtml;
    /**
     * Directory for camera photos, computed once in onCreate by getMailPhotoPath.
     */
    private String BucketPath;
    private int addType = 0;
    /**
     * One-shot flag. The first time mShoujian or mLcc gains focus, mCcLayer and mBccLayer are
     * hidden. It is set before the null check, so if those layers are still null at that moment
     * the collapse is never tried again.
     *
     * True means the Cc and Bcc rows are hidden and the sender row is anchored under lcc_layer.
     * False means the rows are shown and the sender row sits under bcc_layer. The subject and
     * content handlers set it; the Cc and Bcc handlers clear it. The layout is only rebuilt when
     * the flag actually changes.
     */
    private boolean unshowall = false;
    /**
     * Lets initMailPerosnView move the first focus into mContent only once, and only for type 2.
     */
    private boolean isfirst = true;

    /**
     * Attachment JSON. It starts as the intent's "fujianjson" when "hasfujian" is set and as ""
     * otherwise, and addFujianData replaces it with the server reply as a string.
     */
    private String fujianjson;
    private boolean hasfujian;
    private boolean islocalbox;

    /**
     * Passed to Html.fromHtml in initView for type 1. contentIndex is shared across calls and set
     * only by an opening mytag, so a style tag measures from 0 or from the start of the last
     * mytag.
     */
    final Html.TagHandler tagHandler = new Html.TagHandler() {
        int contentIndex = 0;
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

            // For mytag, the opening tag only records where its text starts, because the text is
            // only known once the closing tag arrives.
            if ("mytag".equals(tag)) {
                if (opening) {
                    // 记录前标签内容起始位置
                    contentIndex = output.length();
                    try {
                        String color = (String) xmlReader.getProperty("color");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // 记录后标签内容起始位置
                    int length = output.length();

                    // At the closing tag, the text written since the opening tag is replaced by a
                    // copy carrying a green span, so the colour covers exactly that text. Example:
                    // output "ab" at the opening tag and "abcd" at the closing tag gives
                    // contentIndex 2 and colours "cd".
                    String content = output.subSequence(contentIndex, length).toString();
                    SpannableString spanStr = new SpannableString(content);
                    spanStr.setSpan(new ForegroundColorSpan(Color.GREEN), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    // 替换前标签到后标签内容
                    output.replace(contentIndex, length, spanStr);
                }
            }

            // Runs on both the opening and the closing style tag. The text from contentIndex on is
            // scanned, everything from the first "{" to the last "}" is cut, and the word
            // BLOCKQUOTE is removed. Example: "p{color:red}Hi" loses "{color:red}" and becomes
            // "pHi".
            if("style".equals(tag) && output != null)
            {
                int length = output.length();
                String content = output.subSequence(contentIndex, length).toString();

                if(content.indexOf("{") != -1)
                {
                    String source = content.substring(content.indexOf("{"),content.lastIndexOf("}")+1);
                    content = content.replace(source,"");
                    content = content.replace("BLOCKQUOTE","");
                    output.replace(contentIndex,length, content);

                }
            }
            System.out.println("opening:" + opening + ",tag:" + tag + ",output:" + output);
        }
    };
    /**
     * A long press on an attachment asks for confirmation before deleting it. The position indexes
     * mFuJianItems directly because the adapter was built on that list, and returning true
     * consumes the press so no click follows.
     */
    private OnItemLongClickListener mFujianItemClick = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            final FuJianItem mFuJianItem = mFuJianItems.get(position);
            showDeletedialog(mFuJianItem);
            return true;
        }
    };
    private android.widget.AdapterView.OnItemClickListener mUserMailItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The selection flag is cleared on all accounts first so only the tapped one stays
            // marked. The tapped account is then stored as the selected sender in the shared
            // MailPersonManageer, which the send code and the adapter read.
            MailPersonManageer.getInstance().clearUserMailSelect();
            MailPersonManageer.getInstance().getmUserMailItems().get(position).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().
                    get(position));
            mFajian.setText(MailPersonManageer.getInstance().getmUserMailItems().get(position).getMailAddress());
            mMailEditHandler.sendEmptyMessage(MailEditExActivity.EVENT_USER_MIAL_UPDATE);
            selectDialog.dismiss();
        }
    };
    /**
     * Handles the delete key in the To field. Only ACTION_DOWN acts. If lastselect1 holds a
     * selected chip, that chip is removed; otherwise, when no text is typed, the last chip goes.
     * Returning false lets the EditText still handle the key, so with text present it only erases
     * a character.
     */
    private OnKeyListener mOnKeyListener1 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    if (mToPesrons.size() > 0) {
                        if(lastselect1 != null && lastselect1.isIsselect()) {
                            // The +1 skips the title view at child 0. Example: with children
                            // title, A, B, edit and A selected, indexOf(A) is 0, so child 1 is
                            // removed.
                            mShoujianContentLayer.removeViewAt(mToPesrons.indexOf(lastselect1) + 1);
                            mToPesrons.remove(lastselect1);
                            lastselect1 = null;
                        }
                        else
                        {
                            if(mShoujian.getText().toString().length() == 0)
                            {
                                // With children title, A, B, edit, getChildCount() is 4, so child
                                // 2 (B) is removed, matching the last list entry.
                                mShoujianContentLayer.removeViewAt(mShoujianContentLayer.getChildCount() - 2);
                                mToPesrons.remove(mToPesrons.size() - 1);
                            }
                        }
                    }
                }
            }
            return false;
        }
    };
    /**
     * Same delete handling for the mLcc row, tracked by lastselect12.
     */
    private OnKeyListener mOnKeyListener12 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    if (mLccPesrons.size() > 0) {
                        if(lastselect12 != null && lastselect12.isIsselect()) {
                            mLccLayerContentLayer.removeViewAt(mLccPesrons.indexOf(lastselect12) + 1);
                            mLccPesrons.remove(lastselect12);
                            lastselect12 = null;
                        }
                        else
                        {
                            if(mLcc.getText().toString().length() == 0)
                            {
                                mLccLayerContentLayer.removeViewAt(mLccLayerContentLayer.getChildCount() - 2);
                                mLccPesrons.remove(mLccPesrons.size() - 1);
                            }
                        }
                    }
                }
            }
            return false;
        }
    };
    /**
     * Same delete handling for the mCc row, tracked by lastselect2.
     */
    private OnKeyListener mOnKeyListener2 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    if (mCcPesrons.size() > 0) {
                        if(lastselect2 != null && lastselect2.isIsselect()) {
                            mCcLayerContentLayer.removeViewAt(mCcPesrons.indexOf(lastselect2) + 1);
                            mCcPesrons.remove(lastselect2);
                            lastselect2 = null;
                        }
                        else
                        {
                            if(mCc.getText().toString().length() == 0)
                            {
                                mCcLayerContentLayer.removeViewAt(mCcLayerContentLayer.getChildCount() - 2);
                                mCcPesrons.remove(mCcPesrons.size() - 1);
                            }
                        }
                    }
                }
            }
            return false;
        }
    };
    /**
     * Same delete handling for the mBcc row, tracked by lastselect3.
     */
    private OnKeyListener mOnKeyListener3 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    if (mBccPesrons.size() > 0) {
                        if(lastselect3 != null && lastselect3.isIsselect()) {
                            mBccLayerContentLayer.removeViewAt(mBccPesrons.indexOf(lastselect3) + 1);
                            mBccPesrons.remove(lastselect3);
                            lastselect3 = null;
                        }
                        else
                        {
                            if(mBcc.getText().toString().length() == 0)
                            {
                                mBccLayerContentLayer.removeViewAt(mBccLayerContentLayer.getChildCount() - 2);
                                mBccPesrons.remove(mBccPesrons.size() - 1);
                            }
                        }
                    }
                }
            }
            return false;
        }
    };
    private OnClickListener mFajianlistener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // unshowall true means the Cc and Bcc rows are hidden. Tapping the sender then moves
            // focus to mCc, whose focus listener shows those rows again, instead of opening the
            // sender picker.
            if(unshowall)
            {
                onShoujian =false;
                onCc=true;
                onBcc=false;
                onZhuti=false;
                onContent=false;
                mShoujian.clearFocus();
                mBcc.clearFocus();
                mCc.requestFocus();
                mZhuti.clearFocus();
                mContent.clearFocus();
                mLcc.clearFocus();
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                isFujian = false;
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService("input_method");
                imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);
            }
            else
            {
                // The picker lists the accounts through mMailSelectAdapter, and mUserMailItemClick
                // applies the choice.
                showSelectDialog();
            }

        }
    };
    private View.OnClickListener mAddClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The addType values 1 to 4 equal CONTENT_TYPE_SHOUJIAN, CONTENT_TYPE_CC,
            // CONTENT_TYPE_BCC and CONTENT_TYPE_LCC.
            // startAdd(0) is used for To, Cc and Bcc, and only Lcc uses startAdd(1). addType is
            // read back in onResume when the picker returns.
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
    private OnClickListener mPersonTextClickListener1 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect1 != null)
            {
                lastselect1.setIsselect(false);
                lastselect1.reSetmTextView();
            }
            if(isselect)
            {
               // A second tap on an already selected chip goes to showMailAddress instead of selecting it
               // again.
               showMailAddress(mMailPersonItem,false);
            }
            else
            {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            // Stored even after showMailAddress. Trace: a first tap on A selects it and stores it
            // here. A second tap finds A selected, deselects it through lastselect1, opens the
            // address screen and stores A again, now unselected. A third tap therefore selects A
            // anew.
            lastselect1= mMailPersonItem;
            onShoujian =true;
            onLcc=false;
            onCc=false;
            onBcc=false;
            onZhuti=false;
            onContent=false;
            // Requesting focus fires mOnFocusChangeListener1, which clears the chip selection in
            // the other fields and shows only this field's add button.
            mShoujian.requestFocus();
            mBcc.clearFocus();
            mCc.clearFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService("input_method");
            imm.showSoftInput(mShoujian, InputMethodManager.SHOW_FORCED);

        }
    };
    /**
     * Same flow as mPersonTextClickListener1 but for the Cc row: it uses lastselect2, puts focus
     * on mCc and calls showMailAddress with false.
     */
    private OnClickListener mPersonTextClickListener2 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect2 != null)
            {
                lastselect2.setIsselect(false);
                lastselect2.reSetmTextView();
            }
            if(isselect)
            {
                showMailAddress(mMailPersonItem,false);
            }
            else
            {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            lastselect2 = mMailPersonItem;
            onShoujian =false;
            onLcc=false;
            onCc=true;
            onBcc=false;
            onZhuti=false;
            onContent=false;
            mShoujian.clearFocus();
            mBcc.clearFocus();
            mCc.requestFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService("input_method");
            imm.showSoftInput(mCc, InputMethodManager.SHOW_FORCED);

        }
    };
    /**
     * Tap on an item whose tag is a MailPersonItem. A first tap selects it; a tap on an already
     * selected item passes it to showMailAddress with false. Either way focus and the keyboard move to
     * mBcc.
     */
    private View.OnClickListener mPersonTextClickListener3 = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param (android.view.View) v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            // Read before lastselect3 is reset. When the tapped item is lastselect3, resetting
            // first would make every second tap look like a first one, and showMailAddress would never
            // run.
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect3!=null)
            {
                lastselect3.setIsselect(false);
                lastselect3.reSetmTextView();
            }
            if(isselect)
            {
              showMailAddress(mMailPersonItem ,false) ;
            }
            else
            {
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
            //得到InputMethodManager的实例
            imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * Same flow as mPersonTextClickListener3, but for mLcc, tracked in lastselect12, with showMailAddress
     * called with true.
     */
    private View.OnClickListener mPersonTextClickListener4 = new View.OnClickListener() {
        /**
         * Called when a view has been clicked.
         *
         * @param (android.view.View) v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect12!=null)
            {
                lastselect12.setIsselect(false);
                lastselect12.reSetmTextView();
            }
            if(isselect)
            {
                showMailAddress(mMailPersonItem,true) ;
            }
            else
            {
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
            //得到InputMethodManager的实例
            imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
        }
    };
    /**
     * 键盘下一项按钮的监听事件
     */
    private TextView.OnEditorActionListener mOnEditorActionListener1 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME Next action acts, but the listener returns true for every action, so
            // the IME never moves focus on its own. With text present, Next turns the text into a
            // To chip; with an empty field, it moves to mLcc.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mShoujian.getText().toString().length() > 0) {
                    // The raw text becomes a person without any lookup. It is added to mToPesrons
                    // before the chip is made, and the single-item onViewMeasure never rejects
                    // type 1, so the list and the chips stay in step.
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
                    mZhuti.clearFocus();
                    mLcc.requestFocus();
                    mContent.clearFocus();
                    mButtomLayer.setVisibility(View.INVISIBLE);
                    mfujianLayer.setVisibility(View.VISIBLE);
                    isFujian = false;
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //得到InputMethodManager的实例
                        imm.showSoftInput(mLcc, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    private TextView.OnEditorActionListener mOnEditorActionListener12 = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (mLcc.getText().toString().length() > 0) {
                    // matchLocal reuses the contact with exactly that name; otherwise the text
                    // becomes a new person. The list add waits for onViewMeasure's result because
                    // type 4 checks mLccPesrons for the same name, so adding first would make it
                    // reject every entry.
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
                } else {
                    // When mLcc is empty, Next moves on to the subject field.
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
                    //得到InputMethodManager的实例
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * Cc version of mOnEditorActionListener1; an empty field moves focus to mBcc.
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
                    //得到InputMethodManager的实例
                        imm.showSoftInput(mBcc, InputMethodManager.SHOW_FORCED);
                }
            }

            return true;
        }
    };
    /**
     * Bcc version of the same listener; an empty field moves focus to the subject.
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
                    //得到InputMethodManager的实例
                    imm.showSoftInput(mZhuti, InputMethodManager.SHOW_FORCED);
                }
            }
            return true;
        }
    };
    /**
     * Attached to the subject field. Next always moves to mContent and opens its keyboard.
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
                //得到InputMethodManager的实例
                imm.showSoftInput(mContent, InputMethodManager.SHOW_FORCED);
            }
            return true;
        }
    };

    /**
     * 焦点监听
     */
    private View.OnFocusChangeListener mOnFocusChangeListener1 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus marks this field as current, clears the chip selection of the Cc, Bcc
            // and Lcc rows and shows only the To add button. Losing focus turns any typed text
            // into a chip, so a half-entered address is kept when the user moves on.
            if (hasFocus == true) {
                isFujian = false;
                onShoujian = true;
                onCc = false;
                onBcc = false;
                onZhuti = false;
                onContent = false;
                if(lastselect3!=null)
                {
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect2!=null)
                {
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect12!=null)
                {
                    lastselect12.setIsselect(false);
                    lastselect12.reSetmTextView();
                }
                mLccAdd.setVisibility(View.INVISIBLE);
                mShoujianAdd.setVisibility(View.VISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall)
                {
                    unshowall = true;
                    if(mCcLayer!=null&&mBccLayer!=null&&mFajianLayer!=null)
                    {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW,R.id.lcc_layer);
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
    private View.OnFocusChangeListener mOnFocusChangeListener12 = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Lcc version of the focus handling. On focus loss, the text goes through matchLocal
            // and the name check of onViewMeasure, as in mOnEditorActionListener12.
            if (hasFocus == true) {
                isFujian = false;
                onLcc = true;
                onShoujian = false;
                onCc = false;
                onBcc = false;
onZhuti = false;
                onContent = false;
                if(lastselect3!=null)
                {
                    lastselect3.setIsselect(false);
                    lastselect3.reSetmTextView();
                }
                if(lastselect2!=null)
                {
                    lastselect2.setIsselect(false);
                    lastselect2.reSetmTextView();
                }
                if(lastselect1!=null)
                {
                    lastselect1.setIsselect(false);
                    lastselect1.reSetmTextView();
                }
                mLccAdd.setVisibility(View.VISIBLE);
                mShoujianAdd.setVisibility(View.INVISIBLE);
                mCcAdd.setVisibility(View.INVISIBLE);
                mBccAdd.setVisibility(View.INVISIBLE);
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                if(!unshowall)
                {
                    unshowall = true;
                    if(mCcLayer!=null&&mBccLayer!=null&&mFajianLayer!=null)
                    {
                        mCcLayer.setVisibility(View.INVISIBLE);
                        mBccLayer.setVisibility(View.INVISIBLE);
                        mFajianTitle.setText("抄送/密送,发件人：");
                        RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
                        mFajianLayerParams.addRule(RelativeLayout.BELOW,R.id.lcc_layer);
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
	private View.OnFocusChangeListener mOnFocusChangeListener2 = new View.OnFocusChangeListener()//抄送内容改
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// Gaining focus on mCc expands the header: the Cc and Bcc rows are shown again and the
			// sender row is re-anchored below bcc_layer. addRule replaces the layer's earlier
			// BELOW rule, so the row never keeps both anchors.
			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = true;
				onBcc = false;
				onZhuti = false;
				onContent = false;
				if (lastselect3 != null) {
					lastselect3.setIsselect(false);
					lastselect3.reSetmTextView();
				}

				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}
				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.VISIBLE);
				mBccAdd.setVisibility(View.INVISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				if (unshowall == true) {
					unshowall = false;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.VISIBLE);
					mBccLayer.setVisibility(View.VISIBLE);
					mFajianTitle.setText("发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.bcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			} else {

				// Losing focus with text present commits it as a Cc chip, the same as the editor's
				// Next action.
				if (mCc.getText().toString().length() > 0) {

					MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
					mCc.setText("");
					mCcPesrons.add(mPesrons);
					onViewMeasure(mCcLayerContentLayer, mPesrons, 2);
				}
			}
		}

	};
	private View.OnFocusChangeListener mOnFocusChangeListener5 = new View.OnFocusChangeListener()//密送
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// Bcc twin of mOnFocusChangeListener2. It does the same expansion, shows mBccAdd, and
			// commits text to mBccPesrons on focus loss.
			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = false;
				onBcc = true;
				onZhuti = false;
				onContent = false;
				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect2 != null) {
					lastselect2.setIsselect(false);
					lastselect2.reSetmTextView();
				}

				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}
				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.INVISIBLE);
				mBccAdd.setVisibility(View.VISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				if (unshowall == true) {
					unshowall = false;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.VISIBLE);
					mBccLayer.setVisibility(View.VISIBLE);
					mFajianTitle.setText("发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.bcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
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
	private View.OnFocusChangeListener mOnFocusChangeListener3 = new View.OnFocusChangeListener()//主题内容改
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// The subject field collapses the header like the To and Lcc fields do, hiding the Cc
			// and Bcc rows. It commits nothing on focus loss because it holds no chips.
			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = false;
				onBcc = false;
				onZhuti = true;
				onContent = false;
				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect2 != null) {
					lastselect2.setIsselect(false);
					lastselect2.reSetmTextView();
				}

				if (lastselect3 != null) {
					lastselect3.setIsselect(false);
					lastselect3.reSetmTextView();
				}

				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}

				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.INVISIBLE);
				mBccAdd.setVisibility(View.INVISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);
				if (unshowall == false) {
					unshowall = true;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.INVISIBLE);
					mBccLayer.setVisibility(View.INVISIBLE);
					mFajianTitle.setText("抄送/密送,发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			}
		}
	};
	private View.OnFocusChangeListener mOnFocusChangeListener4 = new View.OnFocusChangeListener()//内容改
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Same as mOnFocusChangeListener3, but for mContent.
			if (hasFocus) {
				isFujian = false;
				onShoujian = false;
				onCc = false;
				onBcc = false;
				onZhuti = false;
				onContent = true;
				if (lastselect1 != null) {
					lastselect1.setIsselect(false);
					lastselect1.reSetmTextView();
				}

				if (lastselect2 != null) {
					lastselect2.setIsselect(false);
					lastselect2.reSetmTextView();
				}

				if (lastselect3 != null) {
					lastselect3.setIsselect(false);
					lastselect3.reSetmTextView();
				}
				if (lastselect12 != null) {
					lastselect12.setIsselect(false);
					lastselect12.reSetmTextView();
				}

				mLccAdd.setVisibility(View.INVISIBLE);
				mShoujianAdd.setVisibility(View.INVISIBLE);
				mCcAdd.setVisibility(View.INVISIBLE);
				mBccAdd.setVisibility(View.INVISIBLE);
				mButtomLayer.setVisibility(View.INVISIBLE);
				mfujianLayer.setVisibility(View.VISIBLE);

				if (unshowall == false) {
					unshowall = true;
					if (mCcLayer == null || mBccLayer == null || mFajianLayer == null) {
						return;
					}
					mCcLayer.setVisibility(View.INVISIBLE);
					mBccLayer.setVisibility(View.INVISIBLE);
					mFajianTitle.setText("抄送/密送,发件人：");
					RelativeLayout.LayoutParams mFajianLayerParams = (RelativeLayout.LayoutParams) mFajianLayer.getLayoutParams();
					mFajianLayerParams.addRule(RelativeLayout.BELOW, R.id.lcc_layer);
					mFajianLayer.setLayoutParams(mFajianLayerParams);
				}
			}
		}
	};
	private View.OnClickListener onEditclicklisten1 = new View.OnClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {

			// A tap toggles the field. The first tap marks the To field as current and opens the
			// keyboard; the next one clears all on* flags and hides the keyboard while focus stays
			// on mShoujian. It is attached to both the To row and mShoujian.
			if (onShoujian == false) {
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

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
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

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
			}
		}
	};
	private View.OnClickListener onEditclicklisten12 = new View.OnClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			// Lcc toggle, attached to the Lcc row and to mLcc.
			if (onLcc == false) {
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

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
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

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
			}
		}
	};
	private View.OnClickListener onEditclicklisten2 = new View.OnClickListener() {

		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			// Cc toggle, attached to the Cc chip layout and to mCc.
			if (onCc == false) {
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

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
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

				InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(MailEditExActivity.this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
			}
		}
	};
    private View.OnClickListener onEditclicklisten4 = new View.OnClickListener() {


        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // Bcc toggle, attached to the Bcc chip layout and to mBcc.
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
            // Subject toggle: the first tap focuses the subject and opens the keyboard, the next
            // one hides it.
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
            // Body toggle with the same show-and-hide pattern.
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
            // Any field can hold the keyboard, so it is hidden for every one of them before the
            // dialog opens. Save draft calls dosend2(false), leave finishes without saving, and
            // cancel keeps the screen.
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
            builder.setNegativeButton("取消", null);
            builder.setNeutralButton("保存草稿",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            dosend2(false);
                        }
                    });
            builder.setPositiveButton("离开",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
            builder.create().show();
        }
    };
    private View.OnClickListener mSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the keyboard for every field, then sends with dosend2(true).
            InputMethodManager imm2 = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
            imm2.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
            imm2.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            dosend2(true);
        }
    };

    private View.OnClickListener mFujianListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            // isFujian true means the bottom layer is showing. Tapping again hides it and reopens
            // the keyboard for the first current field, in the order onShoujian, onZhuti, onCc,
            // onBcc, onContent, onLcc.
            if (isFujian) {
                isFujian = false;
                mButtomLayer.setVisibility(View.INVISIBLE);
                mfujianLayer.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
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
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
                // Show the attachment panel once the keyboard has gone
                mMailEditHandler.sendEmptyMessageDelayed(EVENT_SHOW_BUTTOM_LAYER, 100L);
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
     * Minimum horizontal travel in pixels for a right swipe to count in onFling. minVelocity 0
     * lets a fling of any speed pass.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;  //最小滑屏x轴距离（像素）
    private int minVelocity = 0;        // 滑行最小速度

    /**
     * Sets up the screen in an order the later steps rely on: intent extras first, then views,
     * listeners and chip rows, and last the GetMailID request whose reply fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_edit_ex);
        // Restores the camera target so a photo taken before recreation is still found.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
        // The local variable shadows the field of the same name, which stays null. Touches on the
        // root reach onTouch, which returns false.
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_mail_edit);
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        AppUtils.addActivity(this);
        mSRecordID = getIntent().getStringExtra("RecordID");
        mType = getIntent().getIntExtra("type", 2);
        // Default sender: the second account when there are several, otherwise the first. At least
        // one account must exist, since get(0) is called. initView may still pick another account
        // from the MailBoxID extra.
        if (MailPersonManageer.getInstance().getmUserMailItems().size() > 1) {
            MailPersonManageer.getInstance().clearUserMailSelect();
            ((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(1)).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(1));
        } else {
            MailPersonManageer.getInstance().clearUserMailSelect();
            ((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0));
        }
        // Kept before initrepeat rewrites the stored body.
        oldhtml = MailPersonManageer.getInstance().getmContentHtml();
        // Every type except 1 gets the quote header placed in front of the stored body.
        if (mType != 1) {
            initrepeat();
        }

        // cc falls back to "" so later code can treat a missing extra as an empty list.
        cc = getIntent().getStringExtra("oldcc");
        if (cc == null) {
            cc = "";
        }

        to = getIntent().getStringExtra("oldfrom");
        islocalbox = getIntent().getBooleanExtra("islocal", false);
        if (mType == 1) {

            bcc = getIntent().getStringExtra("bcc");
            lcc = getIntent().getStringExtra("lcc");
        }
        // Defaults to "" so initView's length check can tell whether a mailbox was named.
        mMailBoxID = getIntent().getStringExtra("MailBoxID");
        if (mMailBoxID == null) {
            mMailBoxID = "";
        }
        hasfujian = getIntent().getBooleanExtra("hasfujian",false);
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
        // Types other than 1, 2 and 4 keep the default action bar title.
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
        // initView must run first because initMailPerosnView touches mButtomLayer and mZhuti, and
        // registerCallback needs the views it finds. initMailPerosnView creates the recipient
        // EditTexts. initData comes last because its reply fills the rows built before it.
        initView();
        registerCallback();
        initMailPerosnView();
        initData();
    }

    private void initrepeat() {
        String head = MailPersonManageer.getInstance().getheadrepead(this);
        // Fills the %s slots of the header template in order with the old sender, To, Cc, date and
        // subject. quoteReplacement keeps a "$" or "\" in a value literal instead of reading it as
        // a group reference. Example: a template "From: %s To: %s" with oldfrom "a@x" and oldto
        // "b@x" becomes "From: a@x To: b@x".
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldfrom")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldto")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldcc")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("olddete")));
        head = head.replaceFirst("%s", Matcher.quoteReplacement(getIntent().getStringExtra("oldsubject")));
        // The header, the old body and a closing BLOCKQUOTE are stored back in the manager, so the
        // WebView and the send code both see the quoted form.
        String temp = head + MailPersonManageer.getInstance().getmContentHtml() + "</BLOCKQUOTE>";
        MailPersonManageer.getInstance().setmContentHtml(temp);
        Log.d("MailEditExActivity", temp);
    }

    private void initedit()  {
        // Only bodies containing "Original Message" are split. contente is the part from index 6
        // up to the first "<BLOCKQUOTE", and htmlf is the body with that part removed. Example:
        // "012345Hi<BLOCKQUOTE>..." gives contente "Hi".
        if (MailPersonManageer.getInstance().getmContentHtml().contains("Original Message")) {
            contente = MailPersonManageer.getInstance().getmContentHtml().substring(6, MailPersonManageer.getInstance().getmContentHtml().indexOf("<BLOCKQUOTE"));
            htmlf = MailPersonManageer.getInstance().getmContentHtml().replace(contente, "");
            Log.d("MailEditExActivity", htmlf);
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the camera target alongside the state the framework saves.
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The merge is posted as a message, so it runs after onResume has returned and the views
        // are ready.
        if(mAddFuJianItems.size() > 0) {
           mMailEditHandler.sendEmptyMessage(EVENT_ADD_UPLOAD_FUJIAN);
        }
        // Picker results go to the field recorded by the add button, and the list overload skips
        // addresses already in that field. Example: mAddPersons holds A and B, addType is 1 and B
        // is already in mToPesrons, so only A gets a chip. addType is then reset so a later resume
        // does not apply the same picks again.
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
            addType = 0;
            mAddPersons.clear();
        }
        // Restores the keyboard for the current field. While the bottom layer is up, it instead
        // hides every keyboard and shows the layer again after 100 ms.
        if(!isFujian) {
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
        }else {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0); //强制隐藏键盘
            mMailEditHandler.sendEmptyMessageDelayed(EVENT_SHOW_BUTTOM_LAYER,100);
        }

        // Registers only when not registered. Pickers and the address screen unregister before
        // leaving, so this re-registers on return.
        if(!isRegister) {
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
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
        // The guard matters because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        if(isRegister) {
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

    private void addFujianData(JSONObject jObject) {
        // Rebuilds the list from the server reply. Each Data entry becomes an item with its name,
        // size, GUID and a local path under the attachment directory. It is marked uploaded, with
        // its finished size equal to its size, so the adapter shows it as complete. A
        // JSONException stops at that entry and keeps the items made before it.
        mFuJianItems.clear();
        fujianjson = jObject.toString();
        boolean has = jObject.has("Data");
        try {
            if (has) {
                JSONArray data = jObject.getJSONArray("Data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject maildata = data.getJSONObject(i);
                    FuJianItem mFuJianItem = new FuJianItem(maildata.getString("Name"), maildata.getLong("Size"), maildata.getString("GUID"),
                            getMailFujianPath() + "/" + maildata.getString("Name"), i, true, true);
                    mFuJianItem.setIsupload(true);
                    mFuJianItem.setmFinishSize(mFuJianItem.getmSize());
                    mFuJianItems.add(mFuJianItem);
                }
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * 获取当前邮件附件目录
     */
    private String getMailFujianPath() {
        // Uses the external storage root plus Bribevan/Mail/Fujian when storage is mounted, and
        // the same path under the app's files directory otherwise. The directory is created if
        // missing.
        String filePath = null;
        if (getSDPath() == null) {
            filePath = getApplicationContext().getFilesDir() + "/Bribevan/Mail/Fujian";
        } else {
            filePath = getSDPath() + "/" + "Bribevan" + "/" + "Mail/" + "Fujian";
        }
        File f = new File(filePath);
        // 如果不存在则创建
        if (!f.exists()) {
            f.mkdirs();
        }

        return filePath;
    }

    //解析 "名称" <地址> 格式的联系人
    private MailPersonItem gethtmMialPerson(String from) {
        String name = from.substring(from.indexOf("\"") + 1, from.indexOf("\"", 1));
        String mail = from.substring(from.indexOf("<") + 1, from.length() - 1);
        MailPersonItem mMailPersonItem = new MailPersonItem(name, mail, true);
        return mMailPersonItem;
    }

    //解析以分号分隔的联系人列表
    private void gethtmMialPersons(ArrayList<MailPersonItem> mMailPersonItems, String from) {
        // Walks the ";"-separated list. Each piece is cut from its first quote, so a space after
        // ";" is skipped. Example: for "\"A\"<a@x>;\"B\"<b@x>", end is 8, the piece is 0..8 and
        // start becomes 9; the last piece has no ";", so end becomes -1 and the loop stops. An
        // empty string adds nothing.
        if (from.length() != 0) {
            int start = 0;
            int end = 0;
            // A trailing ";" (as SaveMail stores the lists) ends the list instead of parsing an empty entry.
            while (end != -1 && start < from.length()) {
                end = from.indexOf(";", start);
                if (end != -1) {
                    mMailPersonItems.add(gethtmMialPerson(from.substring(from.indexOf("\"", start), end)));
                    start = end + 1;
                } else {
                    mMailPersonItems.add(gethtmMialPerson(from.substring(from.indexOf("\"", start), from.length())));
                    start = end;
                }
            }
        }
    }

    //按名称匹配以分号分隔的联系人
    private void gethtmLMialPersonsex(ArrayList<MailPersonItem> mMailPersonItems, String from) {
        // Splits on ";" and adds every known contact whose real name or name equals the piece, so
        // one piece can add several contacts. Example: "a;b" yields "a" with start 2, then "b"
        // with end -1, which ends the loop.
        if (from.length() > 0) {
            int start = 0;
            int end = 0;
            while (end != -1) {
                end = from.indexOf(";", start);
                String temp;
                if (end != -1) {
                    temp = from.substring(start, end);
                    start = end + 1;
                } else {
                    temp = from.substring(start, from.length());
                    start = end;
                }
                for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
                    MailPersonItem mMailPersonItem = MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
                    if (temp.equals(mMailPersonItem.getmRName()) || temp.equals(mMailPersonItem.getmName())) {
                        mMailPersonItems.add(mMailPersonItem);
                    }
                }
            }
        }
    }

    //按邮件地址匹配以分号分隔的联系人
    private void gethtmLMialPersons(ArrayList<MailPersonItem> mMailPersonItems, String from) {
        // Splits on ";" like gethtmLMialPersonsex, but matches contacts by address and adds only
        // the first match for each piece. Callers strip spaces first, so "a@x; b@x" is read as
        // "a@x;b@x".
        if (from.length() > 0) {
            int start = 0;
            int end = 0;
            while (end != -1) {
                end = from.indexOf(";", start);
                String temp;
                if (end != -1) {
                    temp = from.substring(start, end);
                    start = end + 1;
                } else {
                    temp = from.substring(start, from.length());
                    start = end;
                }
                for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
                    MailPersonItem mMailPersonItem = MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
                    if (temp.equals(mMailPersonItem.getMailAddress())) {
                        mMailPersonItems.add(mMailPersonItem);
                        break;
                    }
                }
            }
        }
    }

    private void showSelectDialog() {
        // A new dialog is built on each call, and the item listener dismisses it through
        // selectDialog.
        selectDialog = AppUtils.createSelectDialog(this, "选择发件人");
        ListView mListView = (ListView) selectDialog.findViewById(R.id.user_mail_List);
        mListView.setAdapter(mMailSelectAdapter);
        mListView.setOnItemClickListener(mUserMailItemClick);
        selectDialog.show();
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.mail_webview);
        mScrollView = (ScrollView) findViewById(R.id.mail_pull_refresh_view);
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
        // Local copy of the flag; the field of the same name was already set in onCreate.
        boolean islocalbox = getIntent().getBooleanExtra("islocal", false);
        String oldfrom = getIntent().getStringExtra("oldfrom");
        // A named mailbox decides the sender. "(Local)" picks the first account, but only when the
        // old sender contains "@local"; any other ID picks the account with that record ID, and
        // with no match the pick from onCreate stays. Without a mailbox, a non-local mail keeps
        // the current pick and a local one takes the first account.
        if (mMailBoxID.length() > 0) {
            if (mMailBoxID.equals("(Local)")) {
                if (oldfrom.contains("@local")) {
                    MailPersonManageer.getInstance().clearUserMailSelect();
                    MailPersonManageer.getInstance().getmUserMailItems().get(0).setItemselect(true);
                    MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().get(0));
                }
            } else {
                for (int i = 0; i < MailPersonManageer.getInstance().getmUserMailItems().size(); i++) {
                    MailPersonItem mMailPersonItem = MailPersonManageer.getInstance().getmUserMailItems().get(i);
                    if (mMailBoxID.equals(mMailPersonItem.getMailRecordID())) {
                        MailPersonManageer.getInstance().clearUserMailSelect();
                        mMailPersonItem.setItemselect(true);
                        MailPersonManageer.getInstance().setmSelectMailPersonItem(mMailPersonItem);
                    }
                }
            }
            mMailSelectAdapter = new MailSelectAdapter(this, MailPersonManageer.getInstance().getmUserMailItems(), mMailEditHandler);
            mFajian.setText(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress());
        } else {
            if (!islocalbox) {
                MailPersonManageer.getInstance().clearUserMailSelect();
                MailPersonManageer.getInstance().getmSelectMailPersonItem().setItemselect(true);
                mMailSelectAdapter = new MailSelectAdapter(this, MailPersonManageer.getInstance().getmUserMailItems(), mMailEditHandler);
                mFajian.setText(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress());
            } else {
                MailPersonManageer.getInstance().clearUserMailSelect();
                MailPersonManageer.getInstance().getmUserMailItems().get(0).setItemselect(true);
                MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().get(0));
                mMailSelectAdapter = new MailSelectAdapter(this, MailPersonManageer.getInstance().getmUserMailItems(), mMailEditHandler);
                mFajian.setText(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress());
            }
        }
        mFuJianlItemAdapter = new FuJianlItemAdapter(this, mFuJianItems, mMailEditHandler);
        mFujianList.setAdapter(mFuJianlItemAdapter);
        Log.d("mytag",MailPersonManageer.getInstance().getmContentHtml());
        // Type 1 edits the body itself, so the body is rendered into mContent, with images through
        // URLImageParser and the custom tags through tagHandler. Other types show the quoted body
        // read-only in the WebView, with a base URL built from the server host and port so
        // relative links resolve against the server.
        if (mType == 1) {
                mContent.setText(Html.fromHtml(MailPersonManageer.getInstance().getmContentHtml(), new URLImageParser(mContent, this), tagHandler));
        }else {
            mWebView.loadDataWithBaseURL("http://"+InternetOperations.getInstance().getmHost().getHostName()+":"+InternetOperations.getInstance().getmHost().getPort(), MailPersonManageer.getInstance().getmContentHtml(), "text/html", "utf-8", null);
            mWebView.setVisibility(View.VISIBLE);
        }
        mFajianTitle = (TextView) findViewById(R.id.from_title);
    }


    //注册按钮监听
    private void registerCallback() {
        // mShoujian, mCc, mBcc and mLcc get their listeners in initMailPerosnView instead, because
        // they do not exist yet at this point. The Cc and Bcc click listeners sit on the chip
        // layouts, while the To and Lcc ones sit on the outer rows.
        this.mFujian.setOnClickListener(mFujianListener);
        this.mFujian2.setOnClickListener(mFujianListener);
        this.mShoujianLayer.setOnClickListener(onEditclicklisten1);
        this.mLccLayer.setOnClickListener(onEditclicklisten12);
        this.mCcLayerContentLayer.setOnClickListener(onEditclicklisten2);
        this.mBccLayerContentLayer.setOnClickListener(onEditclicklisten4);
        this.mZhuti.setOnClickListener(onEditclicklisten3);
        this.mZhuti.setOnFocusChangeListener(mOnFocusChangeListener3);
        this.mZhuti.setOnEditorActionListener(mOnEditorActionListener4);
        this.mContent.setOnClickListener(montouchlistener);
        this.mContent.setOnFocusChangeListener(mOnFocusChangeListener4);
        this.takePhoto.setOnClickListener(mtekePhotoListener);
        this.picture.setOnClickListener(mPictureListener);
        this.video.setOnClickListener(mVideoListener);
        this.mShoujianAdd.setOnClickListener(mAddClickListener1);
        this.mCcAdd.setOnClickListener(mAddClickListener2);
        this.mBccAdd.setOnClickListener(mAddClickListener3);
        this.mLccAdd.setOnClickListener(mAddClickListener4);
        this.mFajian.setOnClickListener(mFajianlistener);
        this.mFujianList.setOnItemLongClickListener(mFujianItemClick);
    }
    //初始化数据
    private void initData() {
        // Asks the server for a RecordID for this mail, passing the source mail and mType as
        // Action. The reply arrives as code 1001. When offline, only a message is shown and
        // RecordID stays null, so dosend2 later refuses to save.
        if (InternetOperations.checkNetWorkState(this)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("SourceMailID", mSRecordID));
            nvps.add(new BasicNameValuePair("Action", String.valueOf(mType)));
            String urlString = InternetOperations.getInstance().createURLString("Mail/GetMailID.html", URLEncodedUtils.format(nvps, "UTF-8"));
            waitDialog.show();
            NetTask mNetTask = new NetTask(urlString, mMailEditHandler, this, 1001);
            NetTaskManager.getInstance().addDownloadTask(mNetTask);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }


    /**
     * Adds every known contact whose name equals the given name. It is used for mails from the
     * local box, where senders are stored by name.
     */
    private void localboxtoperson(ArrayList<MailPersonItem> maddMailPersonItems, String loaclname) {
        for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
            MailPersonItem mMailPersonItem = MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
            if (mMailPersonItem.getmName().equals(loaclname)) {
                maddMailPersonItems.add(mMailPersonItem);
            }
        }
    }
    /**
     * Prefills the chip rows from the intent once RecordID is known. It chooses the fields by
     * mType, the "isallrepeat" extra, and whether the sender is local or only one account exists.
     * Chips are inserted at getChildCount() - 1, just before the edit layer, and keep the contact
     * objects themselves rather than copies. Type 4 prefills nothing here.
     */
    private void initMaildata()
    {
        LayoutInflater mInflater = (LayoutInflater) MailEditExActivity.this
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        ArrayList<MailPersonItem> maddMailPersonItems = new ArrayList<MailPersonItem>();
        String soldfrom = getIntent().getStringExtra("oldfrom");
        getIntent().getBooleanExtra("islocal", false);

        if(mType==2)
        {
            if(getIntent().getBooleanExtra("isallrepeat",false))
            {
                // A local sender, or a user with at most one account, gets the reply-all
                // recipients through the Lcc row only.
                if(soldfrom.contains("@local")||MailPersonManageer.getInstance().getmUserMailItems().size()<=1)
                {
                    maddMailPersonItems.clear();

                    String soldlcc = getIntent().getStringExtra("oldlcc");
                    // Spaces are removed so that address pieces compare exactly in
                    // gethtmLMialPersons.
                    soldlcc = soldlcc.replaceAll(" ","");
                    gethtmLMialPersons(maddMailPersonItems,soldlcc);
                    for(int i =0 ;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        // Skips the user himself: the first account, his internal box, is named by
                        // his login name, the token internal persons carry.
                        if(mMailPersonItem.getMailAddress().equals(((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).getmName()))
                        {
                            continue;
                        }
                        mLccPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                    maddMailPersonItems.clear();
                    // The original sender is looked up by address and added to Lcc, unless the Lcc
                    // row already holds that address.
                    String fromid= getIntent().getStringExtra("fromid");
                    for(int i =0;i< MailPersonManageer.getInstance().getmSampleMailPersonItems().size();i++)
                    {
                        MailPersonItem mMailPersonItem = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
                        if(mMailPersonItem.getMailAddress().equals(fromid))
                        {
                            boolean isexist =false;
                            for(int j =0;j<mLccPesrons.size();j++)
                            {
                                if(mLccPesrons.get(j).getMailAddress().equals(fromid))
                                {
                                    isexist = true;
                                }
                            }
                            if(!isexist)
                            {
                                maddMailPersonItems.add(mMailPersonItem);
                            }
                        }
                    }
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        if(mMailPersonItem.getMailAddress().equals(((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).getmName()))
                        {
                            continue;
                        }
                        mLccPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }

                }
                else
                {
                    // Otherwise reply-all rebuilds To from the old To plus the old sender, Cc from
                    // the old Cc and Lcc from the old Lcc, skipping the user's own addresses in
                    // each.
                    maddMailPersonItems.clear();
                    String scc = getIntent().getStringExtra("oldto");
                    if(scc!=null)
                    {
                        gethtmMialPersons(maddMailPersonItems, scc);
                    }

                    scc = getIntent().getStringExtra("oldfrom");
                    if(scc!=null)
                    {
                        boolean chong = false;
                        gethtmMialPersons(maddMailPersonItems,scc);
                        // drop the sender again if it is already among the recipients
                        for(int i =0;i<maddMailPersonItems.size()-1;i++)
                        {
                            // The sender was appended last, so only that entry is compared with
                            // the earlier ones, ignoring case. Example: an old To of "\"A\"<a@x>"
                            // and an old sender of "\"A\"<A@X>" drop the sender.
                            if(maddMailPersonItems.get(maddMailPersonItems.size()-1).getMailAddress().toLowerCase().equals(maddMailPersonItems.get(i).getMailAddress().toLowerCase()))
                            {
                                chong = true;
                                break;
                            }
                        }
                        if(chong)
                        {
                            maddMailPersonItems.remove(maddMailPersonItems.size()-1);
                        }
                    }

                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        // The selected sender's own address is skipped, ignoring case, so the
                        // reply does not go back to the user.
                        if(mMailPersonItem.getMailAddress().toLowerCase().equals(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress().toLowerCase()))
                        {
                            continue;
                        }
                        mToPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                    maddMailPersonItems.clear();

                   scc = getIntent().getStringExtra("oldcc");

                    gethtmMialPersons(maddMailPersonItems,scc);
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        if(mMailPersonItem.getMailAddress().toLowerCase().equals(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailAddress().toLowerCase()))
                        {
                            continue;
                        }
                        mCcPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mCcLayerContentLayer.addView(mView, mCcLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener2);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                    maddMailPersonItems.clear();

                    String  scc1 = getIntent().getStringExtra("oldlcc");
                    scc1 = scc1.replaceAll(" ","");
                    gethtmLMialPersons(maddMailPersonItems,scc1);
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);
                        if(mMailPersonItem.getMailAddress().equals(((MailPersonItem) MailPersonManageer.getInstance().getmUserMailItems().get(0)).getmName()))
                        {
                            continue;
                        }
                        mLccPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                }

            }
            else if(soldfrom.contains("@local")||MailPersonManageer.getInstance().getmUserMailItems().size()<=1)
            {
                // A plain reply to a local sender, or with at most one account, puts the contact
                // whose address equals "fromid" into Lcc. The value read from "oldfrom" is
                // overwritten at once.
                maddMailPersonItems.clear();
                String soldfrom2 = getIntent().getStringExtra("oldfrom");
                soldfrom2 = getIntent().getStringExtra("fromid");
                for(int i =0;i< MailPersonManageer.getInstance().getmSampleMailPersonItems().size();i++)
                {
                    MailPersonItem mMailPersonItem = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
                    if(mMailPersonItem.getMailAddress().equals(soldfrom2))
                    {
                        maddMailPersonItems.add(mMailPersonItem);
                    }
                }
                for(int i =0;i<maddMailPersonItems.size();i++)
                {
                    MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                    mLccPesrons.add(mMailPersonItem);
                    View mView = mInflater.inflate(R.layout.mailperson, null);
                    mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                    mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                    mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                    mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                }

            }
            else if(MailPersonManageer.getInstance().getmUserMailItems().size()>1)
            {
                // A plain reply with several accounts puts the parsed old sender into To.
                maddMailPersonItems.clear();
                String soldfrom2 = getIntent().getStringExtra("oldfrom");
                if(soldfrom2!=null)
                {
                    gethtmMialPersons(maddMailPersonItems,soldfrom2);
                    for(int i =0;i<maddMailPersonItems.size();i++)
                    {
                        MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                        mToPesrons.add(mMailPersonItem);
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                        mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount()-1);
                        mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
                        mMailPersonItem.getmTextView().setTag(mMailPersonItem);
                    }
                }

            }
        }
        else if(mType==1)
        {
            // Type 1 restores every field as it was saved: To and Cc from the extras, Bcc from the
            // bcc field, and Lcc from the server's LocalCc, matched by address after spaces are
            // removed.
            maddMailPersonItems.clear();
            String scc1 = getIntent().getStringExtra("oldto");
            gethtmMialPersons(maddMailPersonItems,scc1);
            for(int i =0;i<maddMailPersonItems.size();i++)
            {
                MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                mToPesrons.add(mMailPersonItem);
                View mView = mInflater.inflate(R.layout.mailperson, null);
                mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                mShoujianContentLayer.addView(mView, mShoujianContentLayer.getChildCount()-1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener1);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);
            }
            maddMailPersonItems.clear();
            scc1 = getIntent().getStringExtra("oldcc");
            gethtmMialPersons(maddMailPersonItems,scc1);
            for(int i =0;i<maddMailPersonItems.size();i++)
            {
                MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                mCcPesrons.add(mMailPersonItem);
                View mView = mInflater.inflate(R.layout.mailperson, null);
                mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                mCcLayerContentLayer.addView(mView, mCcLayerContentLayer.getChildCount()-1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener2);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);
            }
            maddMailPersonItems.clear();
            gethtmMialPersons(maddMailPersonItems, bcc);
            for (int i = 0; i < maddMailPersonItems.size(); i++) {
                MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                mBccPesrons.add(mMailPersonItem);
                View mView = mInflater.inflate(R.layout.mailperson, null);
                mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                mBccLayerContentLayer.addView(mView, mBccLayerContentLayer.getChildCount() - 1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener3);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);
            }
            String scc = lcc.replaceAll(" ","");
            maddMailPersonItems.clear();
                gethtmLMialPersons(maddMailPersonItems,scc);
                for(int i =0;i<maddMailPersonItems.size();i++)
                {
                    MailPersonItem mMailPersonItem = maddMailPersonItems.get(i);

                    mLccPesrons.add(mMailPersonItem);
                    View mView = mInflater.inflate(R.layout.mailperson, null);
                    mMailPersonItem.setmTextView((TextView) mView.findViewById(R.id.person_text));

                    mLccLayerContentLayer.addView(mView, mLccLayerContentLayer.getChildCount()-1);
                mMailPersonItem.getmTextView().setOnClickListener(mPersonTextClickListener4);
                mMailPersonItem.getmTextView().setTag(mMailPersonItem);

            }

        }
    }
	/**
	 * Fills the To, CC and LCC layouts with the persons taken from the
	 * original mail, depending on the edit type (2 or 1) and on whether
	 * the mail comes from the local box.
	 */
	private void initMaildataEx() {
		LayoutInflater mInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<MailPersonItem> maddMailPersonItems = new ArrayList<MailPersonItem>();
		MailPersonItem mMailPersonItem;
		
		int i;
		
		// Mails that are not from the local box take To from the quoted lists. Local-box mails put
		// the named persons into the Lcc row through localboxtoperson.
		if(!islocalbox){
			if (this.mType == 2) {
				
				if (this.getIntent().getBooleanExtra("isallrepeat", false)) {
					maddMailPersonItems.clear();

					String oldto = this.getIntent().getStringExtra("oldto");
					gethtmMialPersons(maddMailPersonItems, oldto);
					String oldfrom = this.getIntent().getStringExtra("oldfrom");
					if(oldfrom!=null){
						gethtmMialPersons(maddMailPersonItems, oldfrom);
						
						// drop the sender again if it is already among the recipients
						boolean has = false;
						// Same sender check as in initMaildata, but here the addresses are
						// compared with case.
						for (i = 0; i < maddMailPersonItems.size() - 1; i++) {
							if (maddMailPersonItems
									.get(maddMailPersonItems.size() - 1)
									.getMailAddress()
									.equals(maddMailPersonItems.get(i)
											.getMailAddress())) {
								has = true;
								break;
							}
						}
						if (has) {
							maddMailPersonItems
									.remove(maddMailPersonItems.size() - 1);
						}
					}
		
					
					// skip the currently selected own mail account
					for (i = 0; i < maddMailPersonItems.size(); i++) {
						mMailPersonItem = maddMailPersonItems.get(i);
						if (!mMailPersonItem
								.getMailAddress()
								.equals(MailPersonManageer.getInstance()
										.getmSelectMailPersonItem()
										.getMailAddress())) {
							mToPesrons.add(mMailPersonItem);
							View mView = mInflater.inflate(R.layout.mailperson,
									null);
							mMailPersonItem.setmTextView((TextView) mView
									.findViewById(R.id.person_text));
							mShoujianContentLayer.addView(mView,
									mShoujianContentLayer.getChildCount() - 1);
							mMailPersonItem.getmTextView().setOnClickListener(
									mPersonTextClickListener1);
							mMailPersonItem.getmTextView().setTag(
									mMailPersonItem);
						}
					}
				} else {
					gethtmMialPersons(maddMailPersonItems, to);
					for (i = 0; i < maddMailPersonItems.size(); i++) {
						mMailPersonItem = maddMailPersonItems.get(i);
						mToPesrons.add(mMailPersonItem);
						View mView = mInflater.inflate(R.layout.mailperson, null);
						mMailPersonItem.setmTextView((TextView) mView
								.findViewById(R.id.person_text));
						mShoujianContentLayer.addView(mView,
								mShoujianContentLayer.getChildCount() - 1);
						mMailPersonItem.getmTextView().setOnClickListener(
								mPersonTextClickListener1);
						mMailPersonItem.getmTextView().setTag(mMailPersonItem);
					}
				}
			} else if (this.mType == 1) {
				String oldto = this.getIntent().getStringExtra("oldto");
				gethtmMialPersons(maddMailPersonItems, oldto);
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mToPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mShoujianContentLayer.addView(mView,
							mShoujianContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener1);
					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}
			}
			
		}else{
			if (this.mType == 2) {
				
					localboxtoperson(maddMailPersonItems, to);
					for (i = 0; i < maddMailPersonItems.size(); i++) {
						mMailPersonItem = maddMailPersonItems.get(i);
						mLccPesrons.add(mMailPersonItem);
						View mView = mInflater.inflate(R.layout.mailperson, null);
						mMailPersonItem.setmTextView((TextView) mView
								.findViewById(R.id.person_text));
						mLccLayerContentLayer.addView(mView,
								mLccLayerContentLayer.getChildCount() - 1);
						mMailPersonItem.getmTextView().setOnClickListener(
								mPersonTextClickListener4);
						mMailPersonItem.getmTextView().setTag(mMailPersonItem);
					}

				
			} else if (this.mType == 1) {
				String oldto = this.getIntent().getStringExtra("oldto");
				localboxtoperson(maddMailPersonItems, oldto);
				
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mLccPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mLccLayerContentLayer.addView(mView,
							mLccLayerContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener4);
					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}

			}
		}
		// Cc is refilled for reply-all, skipping the selected sender's address, and for type 1
		// without that skip.
		if (this.getIntent().getBooleanExtra("isallrepeat", false)||this.mType == 1) {
			maddMailPersonItems.clear();
			String oldcc = this.getIntent().getStringExtra("oldcc");
			gethtmMialPersons(maddMailPersonItems, oldcc);

			if (this.getIntent().getBooleanExtra("isallrepeat", false)) {
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					if (!mMailPersonItem
							.getMailAddress()
							.equals(MailPersonManageer.getInstance()
									.getmSelectMailPersonItem()
									.getMailAddress())) {
						mCcPesrons.add(mMailPersonItem);
						View mView = mInflater.inflate(R.layout.mailperson,
								null);
						mMailPersonItem.setmTextView((TextView) mView
								.findViewById(R.id.person_text));
						mCcLayerContentLayer.addView(mView,
								mCcLayerContentLayer.getChildCount() - 1);
						mMailPersonItem.getmTextView().setOnClickListener(
								mPersonTextClickListener2);
						mMailPersonItem.getmTextView().setTag(
								mMailPersonItem);
					}
				}
			} else {
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mCcPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mCcLayerContentLayer.addView(mView,
							mCcLayerContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener2);
					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}

			}
		}
		 if (this.getIntent().getBooleanExtra("isallrepeat", false)||this.mType == 2) {
			 maddMailPersonItems.clear();
			String oldlcc = this.getIntent().getStringExtra("oldlcc");
			// Here the Lcc pieces are matched by name, not by address.
			gethtmLMialPersonsex(maddMailPersonItems, oldlcc);
			String oldfrom = this.getIntent().getStringExtra("oldfrom");
			// a sender without an address part is looked up among the known persons by name
			if(!oldfrom.contains("<")||!oldfrom.contains(">")){
				for(int j = 0;j<MailPersonManageer.getInstance().getmSampleMailPersonItems().size();j++){
					MailPersonItem mMailPersonItemss = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(j);
					if(mMailPersonItemss.getmName().equals(oldfrom)||mMailPersonItemss.getmRName().equals(oldfrom)){
						boolean has =true;
						for(int k = 0;k<maddMailPersonItems.size();k++){
							if(maddMailPersonItems.get(k).getmName().equals(oldfrom)||maddMailPersonItems.get(k).getmRName().equals(oldfrom)){
								has = false;
							}
						}
						if(!has){
							maddMailPersonItems.add(mMailPersonItemss);
						}
					}
				}
				
			}
			for (i = 0; i < maddMailPersonItems.size(); i++) {
				mMailPersonItem = maddMailPersonItems.get(i);
				mLccPesrons.add(mMailPersonItem);
				View mView = mInflater.inflate(R.layout.mailperson, null);
				mMailPersonItem.setmTextView((TextView) mView
						.findViewById(R.id.person_text));
				mLccLayerContentLayer.addView(mView,
						mLccLayerContentLayer.getChildCount() - 1);

					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener4);
				
				mMailPersonItem.getmTextView().setTag(mMailPersonItem);
			}
		} else {
			if (this.mType == 1) {
				maddMailPersonItems.clear();
				gethtmLMialPersons(maddMailPersonItems,lcc);
				for (i = 0; i < maddMailPersonItems.size(); i++) {
					mMailPersonItem = maddMailPersonItems.get(i);
					mLccPesrons.add(mMailPersonItem);
					View mView = mInflater.inflate(R.layout.mailperson, null);
					mMailPersonItem.setmTextView((TextView) mView
							.findViewById(R.id.person_text));
					mLccLayerContentLayer.addView(mView,
							mLccLayerContentLayer.getChildCount() - 1);
					mMailPersonItem.getmTextView().setOnClickListener(
							mPersonTextClickListener4);

					mMailPersonItem.getmTextView().setTag(mMailPersonItem);
				}
			}
		}
	}

	
	private void deleteFujian(final FuJianItem mFuJianItem) {

		// The delete runs on deleteThread. The dialog shown here is hidden by the handler's
		// success or failure case.
		if (InternetOperations.checkNetWorkState(this)) {
			this.waitDialog.show();
			new deleteThread(mFuJianItem).start();

		} else {
			AppUtils.showMessage(this, "请检查网络连接");
		}

	}

	private void showDeletedialog(final FuJianItem mFuJianItem) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage("是否删除附件？");
		builder.setTitle("删除附件");

		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// already uploaded attachments are deleted on the server
						if (mFuJianItem.isIsolduped()) {
							deleteFujian(mFuJianItem);
						} else {
							// An item that was never on the server is only dropped from the list,
							// and the message refreshes the adapter.
							mFuJianItems.remove(mFuJianItem);
							mMailEditHandler.sendEmptyMessage(EVENT_UPDATA_FUJIAN);
						}

					}

				});
		builder.create().show();
	}

	private void showMailAddress(MailPersonItem mMailPersonItem, boolean islocal) {

		// The receiver is released before leaving this screen; onResume registers it again on
		// return.
		if (isRegister) {
			isRegister = false;
			unregisterReceiver(mMsgReceiver);
		}
		Intent mIntent = new Intent();
		mIntent.setClass(this, ShowMailAddressActivity.class);
		mIntent.putExtra("name", mMailPersonItem.getmName());
		mIntent.putExtra("mail", mMailPersonItem.getMailAddress());
		mIntent.putExtra("islocal", islocal);
		this.startActivity(mIntent);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// The camera's result code is not read. The photo counts only if the file at fileUri
		// exists, which holds only when the camera wrote it. onResume, which follows this
		// callback, then merges mAddFuJianItems into the list.
		case TAKE_PICTURE:

			File mFile = new File(this.fileUri.getPath());
			if (mFile.exists()) {
				mAddFuJianItems.add(new FuJianItem(mFile.getPath(), false,
						false));
				mMailEditHandler.sendEmptyMessage(1002);
			}

			break;
		default:
			break;

		}

	}

	

	private String measureMialPersonWord(ArrayList<MailPersonItem> mPesrons,
			boolean locol) {
		// Builds a ";"-terminated list. Example: one person Ann with a@x gives "\"Ann\"<a@x>;",
		// and with locol set it gives "a@x;". An empty list gives "", which the send checks use to
		// detect an empty field.
		String mail = "";
		for (int i = 0; i < mPesrons.size(); i++) {
			if (locol) {
				mail += mPesrons.get(i).getMailAddress().toString() + ";";
			} else {
				mail += "\"" + mPesrons.get(i).getmName() + "\"" + "<"
						+ mPesrons.get(i).getMailAddress().toString() + ">" + ";";
			}
		}
		return mail;
	}

	private boolean checkMailAddress() {
		// Checks all four fields without stopping at the first bad address; empty fields count as
		// valid.
		boolean iscurrect = true;
		int i;
		for (i = 0; i < this.mToPesrons.size(); i++) {
			if (!this.mToPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		for (i = 0; i < this.mCcPesrons.size(); i++) {
			if (!this.mCcPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		for (i = 0; i < this.mBccPesrons.size(); i++) {
			if (!this.mBccPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		for (i = 0; i < this.mLccPesrons.size(); i++) {
			if (!this.mLccPesrons.get(i).isAddressCurrect()) {
				iscurrect = false;
			}
		}
		return iscurrect;
	}

/**
 * Alternative send path. It flushes typed text like dosend2 but sends SaveMail as a GET with query
 * parameters on its own thread, without the RecordID check and without file parts. A draft here
 * skips the local-sender rule.
 */
private void dosend(boolean issend)
{
	// Text still typed in a field is turned into chips first, so it is part of both the check and
	// the request. Each field applies the same rule as its focus-loss handler.
	if(mShoujian.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
		mShoujian.setText("");
		mToPesrons.add(mPesrons);
		onViewMeasure(mShoujianContentLayer,mPesrons,1);
	}
	if(mLcc.getText().toString().length()>0)
	{
		MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
		if(mMailPersonItem!=null)
		{
			if(onViewMeasure(mLccLayerContentLayer,mMailPersonItem,4))
			{
				mLccPesrons.add(mMailPersonItem);
			}
		}
		else
		{
			MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
			if(onViewMeasure(mLccLayerContentLayer,mPesrons,4))
			{
				mLccPesrons.add(mPesrons);
			}
		}
		mLcc.setText("");

	}
	if(mCc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
		mCc.setText("");
		mCcPesrons.add(mPesrons);
		onViewMeasure(mCcLayerContentLayer,mPesrons,2);
	}
	if(mBcc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
		mBcc.setText("");
		mBccPesrons.add(mPesrons);
		onViewMeasure(mBccLayerContentLayer,mPesrons,3);
	}
	// Sending waits until no attachment upload is running.
	if(mFujianUploader!=null)
	{
		AppUtils.showMessage(this, "正在上传附件");
	}
	else
	{
		if(!checkMailAddress())
		{
			AppUtils.showMessage(this, "存在格式不正确的邮箱地址");
		}
		else
		{
			// Sending needs at least one To or Lcc person, while a draft may be empty.
			if(measureMialPersonWord(mToPesrons,false).length()==0 && measureMialPersonWord(mLccPesrons,false).length()==0 && issend)
			{
				AppUtils.showMessage(this, "收件人不能为空");
			}
			// a local sender may only save drafts or send to local recipients
			else if((measureMialPersonWord(mToPesrons,false).length()<=0 && measureMialPersonWord(mCcPesrons,false).length()<=0 && measureMialPersonWord(mBccPesrons,false).length()<=0)
					|| !mFajian.getText().toString().contains("@local.com") || !issend)
			{
				if(InternetOperations.checkNetWorkState(this))
				{
					waitDialog.show();
					new Thread() {
						public void run() {
							HttpClient mClient = InternetOperations.getInstance().getClient();

							List<NameValuePair> nvps = new ArrayList<NameValuePair>();
							nvps.add(new BasicNameValuePair("Send", String.valueOf(issend)));
							nvps.add(new BasicNameValuePair("SourceID", mSRecordID));
							if(mType==1)
							{
								nvps.add(new BasicNameValuePair("Action", "1"));
							}
							else
							{
								nvps.add(new BasicNameValuePair("Action", "0"));
							}

							nvps.add(new BasicNameValuePair("RecordID", RecordID));
							MailPersonManageer.getInstance().getmContentHtml();
							String content = mContent.getText().toString();

							// For type 1, the text before the first "-----" is the user's part; it
							// is converted and followed by the stored HTML. Without that marker,
							// the converted text is sent alone. Other types always send the
							// converted text followed by the stored quoted HTML.
							if(mType==1)
							{
								if(content.indexOf("-----")!=-1)
								{
									content = content.substring(0, content.indexOf("-----"));
									// Line breaks become <br> and spaces become &nbsp;, so "a
									// b\r\nc" is sent as "a&nbsp;b<br>c". A CRLF pair yields a
									// single <br>.
									content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
									content = content.replace(" ", "&nbsp;");
									nvps.add(new BasicNameValuePair("Content", content+MailPersonManageer.getInstance().getmContentHtml()));
								}
								else
								{
									String newString  = mContent.getText().toString().replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
									newString = newString.replace(" ", "&nbsp;");
									nvps.add(new BasicNameValuePair("Content", newString));
								}
							}
							else
							{
								content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
								content = content.replace(" ", "&nbsp;");
								nvps.add(new BasicNameValuePair("Content", content+MailPersonManageer.getInstance().getmContentHtml()));
							}
							nvps.add(new BasicNameValuePair("SendTime", ""));
							nvps.add(new BasicNameValuePair("Subject", mZhuti.getText().toString()));
							nvps.add(new BasicNameValuePair("From", mFajian.getText().toString()));
							nvps.add(new BasicNameValuePair("To", measureMialPersonWord(mToPesrons,false)));
							nvps.add(new BasicNameValuePair("Cc", measureMialPersonWord(mCcPesrons,false)));
							nvps.add(new BasicNameValuePair("Bcc", measureMialPersonWord(mBccPesrons,false)));
							nvps.add(new BasicNameValuePair("LocalCC", measureMialPersonWord(mLccPesrons,true)));
							nvps.add(new BasicNameValuePair("Charset", "UTF-8"));
							nvps.add(new BasicNameValuePair("Priority", "0"));
							nvps.add(new BasicNameValuePair("UserID", MailPersonManageer.getInstance().getmUserid()));

							String urlString = InternetOperations.getInstance().createURLString("Mail/SaveMail.html",
									URLEncodedUtils.format(nvps, "UTF-8"));
							HttpGet get = new HttpGet(urlString);
							Log.d("urlstring", urlString);
							try {
								HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,InternetOperations.getInstance().getMhttpcontext());
								// A reply with success true posts EVENT_SEND_SUCCESS, with arg1 0
								// for a send and 1 for a draft. The server message "not
								// logined!!!" posts 1999, and any other reply, or one without
								// "success", posts EVENT_SEND_FAIL. A status other than 200 posts
								// 1999.
								if (response.getStatusLine().getStatusCode() == 200) {
									String ms = EntityUtils.toString(response.getEntity());
									JSONObject jObject = new JSONObject(ms);
									if(jObject.has("success"))
									{
										if(jObject.getBoolean("success"))
										{
											Message msg = new Message();
											msg.what = EVENT_SEND_SUCCESS;
											if(issend)
											{
												msg.arg1 = 0;
											}
											else
											{
												msg.arg1 = 1;
											}
											mMailEditHandler.sendMessage(msg);
										}
										else
										{
											if(jObject.get("message").equals("not logined!!!"))
											{
												mMailEditHandler.sendEmptyMessage(1999);
											}
											else
											{
												mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
											}
										}
									}
									else
									{
										mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
									}
								}
								else
								{
									mMailEditHandler.sendEmptyMessage(1999);
								}
								// Consuming the entity releases the connection for the shared
								// client.
								response.getEntity().consumeContent();
							} catch (IOException e) {
								mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
							} catch (ParseException e) {
								e.printStackTrace();
								mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
							} catch (JSONException e) {
								e.printStackTrace();
								mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
							}
						}
					}.start();
				}
				else
				{
					AppUtils.showMessage(this, "请检查网络连接");
				}
			}
			else
			{
				AppUtils.showMessage(this, "无法发送外部邮件");
			}
		}
	}
}
/**
 * Main save path, used by the send button, the back dialog and the swipe dialog. It commits typed
 * text, checks uploads, RecordID and addresses, then posts a multipart SaveMail request through
 * NetTaskManager with the new attachments as file parts.
 */
private void dosend2(boolean issend)
{
	if(mShoujian.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mShoujian.getText().toString());
		mShoujian.setText("");
		mToPesrons.add(mPesrons);
		onViewMeasure(mShoujianContentLayer,mPesrons,1);
	}
	if(mLcc.getText().toString().length()>0)
	{
		MailPersonItem mMailPersonItem = matchLocal(mLcc.getText().toString());
		if(mMailPersonItem!=null)
		{
			if(onViewMeasure(mLccLayerContentLayer,mMailPersonItem,4))
			{
				mLccPesrons.add(mMailPersonItem);
			}
		}
		else
		{
			MailPersonItem mPesrons = new MailPersonItem(mLcc.getText().toString());
			if(onViewMeasure(mLccLayerContentLayer,mPesrons,4))
			{
				mLccPesrons.add(mPesrons);
			}
		}
		mLcc.setText("");

	}
	if(mCc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mCc.getText().toString());
		mCc.setText("");
		mCcPesrons.add(mPesrons);
		onViewMeasure(mCcLayerContentLayer,mPesrons,2);
	}
	if(mBcc.getText().toString().length()>0)
	{
		MailPersonItem mPesrons = new MailPersonItem(mBcc.getText().toString());
		mBcc.setText("");
		mBccPesrons.add(mPesrons);
		onViewMeasure(mBccLayerContentLayer,mPesrons,3);
	}
	// Refuses while an upload runs or before GetMailID has produced a RecordID.
	if(mFujianUploader!=null)
	{
		AppUtils.showMessage(this, "正在上传附件");
	}
	else if(RecordID==null)
	{
		AppUtils.showMessage(this, "新建邮件失败，请检查网络连接");
	}
	else
	{
		if(!checkMailAddress())
		{
			AppUtils.showMessage(this, "存在格式不正确的邮箱地址或不存在的内部收件人");
		}
		else
		{
			// Only whether the Lcc string is empty matters here, so the locol flag changes nothing
			// in this check.
			if(measureMialPersonWord(mToPesrons,false).length()==0 && measureMialPersonWord(mLccPesrons,true).length()==0 && issend)
			{
				AppUtils.showMessage(this, "收件人不能为空");
			}
			// a local sender may only send to local recipients
			else if((measureMialPersonWord(mToPesrons,false).length()<=0 && measureMialPersonWord(mCcPesrons,false).length()<=0 && measureMialPersonWord(mBccPesrons,false).length()<=0)
					|| !mFajian.getText().toString().contains("@local.com"))
			{
				if(InternetOperations.checkNetWorkState(this))
				{

					// A multipart POST lets attachment files travel in the same request as the
					// fields, with each text part encoded as UTF-8.
					String urlString = InternetOperations.getInstance().createURLString("Mail/SaveMail.html");
					CustomMultipartEntity multipartContent = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE ,mProgressListener);
					try {
						multipartContent.addPart("Send", new StringBody(String.valueOf(issend), Charset.forName("UTF-8")));
						multipartContent.addPart("SourceID", new StringBody(mSRecordID, Charset.forName("UTF-8")));
						if(mType==1)
						{
							multipartContent.addPart("Action", new StringBody("1", Charset.forName("UTF-8")));
						}
						else
						{
							multipartContent.addPart("Action", new StringBody("0", Charset.forName("UTF-8")));
						}

						multipartContent.addPart("RecordID", new StringBody(RecordID, Charset.forName("UTF-8")));
						MailPersonManageer.getInstance().getmContentHtml();
						String content = mContent.getText().toString();

						if(mType==1)
						{
							if(content.indexOf("-----")!=-1)
							{
								content = content.substring(0, content.indexOf("-----"));
								content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
								content = content.replace(" ", "&nbsp;");
								multipartContent.addPart("Content", new StringBody(content+MailPersonManageer.getInstance().getmContentHtml(), Charset.forName("UTF-8")));
							}
							else
							{
								String newString  = mContent.getText().toString().replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
								newString = newString.replace(" ", "&nbsp;");
								multipartContent.addPart("Content", new StringBody(newString, Charset.forName("UTF-8")));
							}
						}
						else
						{
							content = content.replaceAll("(\r\n|\r|\n|\n\r)", "<br>");
							content = content.replace(" ", "&nbsp;");
							multipartContent.addPart("Content", new StringBody(content+MailPersonManageer.getInstance().getmContentHtml(), Charset.forName("UTF-8")));
						}
						multipartContent.addPart("SendTime", new StringBody("", Charset.forName("UTF-8")));
						multipartContent.addPart("Subject", new StringBody(mZhuti.getText().toString(), Charset.forName("UTF-8")));
						if(mFajian.getText().toString().contains("内部箱"))
						{
							String addres = "";
							if(MailPersonManageer.getInstance().getmSelectMailPersonItem().getMailRecordID().equals(AppUtils.usernRecordid))
							{
								if(AppUtils.usernRName.length()!=0)
								{
									addres = "\""+AppUtils.usernRName+"\"<"+AppUtils.usernName+"@local.com>";
								}
								else
								{
									addres = "\""+AppUtils.usernName+"\"<"+AppUtils.usernName+"@local.com>";
								}
							}
							else
							{
								if(MailPersonManageer.getInstance().getmName().length()!=0)
								{
									addres = "\""+MailPersonManageer.getInstance().getmName()+"\" <"+MailPersonManageer.getInstance().geteName()+"@local.com>";
								}
								else
								{
									addres = "\""+MailPersonManageer.getInstance().geteName()+"\" <"+MailPersonManageer.getInstance().geteName()+"@local.com>";
								}
							}
							multipartContent.addPart("From", new StringBody(addres, Charset.forName("UTF-8")));
						}
						else
						{
							multipartContent.addPart("From", new StringBody(mFajian.getText().toString(), Charset.forName("UTF-8")));
						}

						multipartContent.addPart("To", new StringBody(measureMialPersonWord(mToPesrons,false), Charset.forName("UTF-8")));
						multipartContent.addPart("Cc", new StringBody(measureMialPersonWord(mCcPesrons,false), Charset.forName("UTF-8")));
						multipartContent.addPart("Bcc", new StringBody(measureMialPersonWord(mBccPesrons,false), Charset.forName("UTF-8")));
						multipartContent.addPart("LocalCC", new StringBody(measureMialPersonWord(mLccPesrons,true), Charset.forName("UTF-8")));
						multipartContent.addPart("Charset", new StringBody("UTF-8", Charset.forName("UTF-8")));
						multipartContent.addPart("Priority", new StringBody("0", Charset.forName("UTF-8")));
						multipartContent.addPart("UserID", new StringBody(MailPersonManageer.getInstance().getmUserid(), Charset.forName("UTF-8")));
						// Items whose isIsold is false go as parts named after their index in
						// mFuJianItems, so the names may skip numbers: items old, new, new give
						// file1 and file2. URLEncoder turns "a b.jpg" into "a+b.jpg".
						for(int i = 0 ; i <mFuJianItems.size();i++)

						{
							if(!mFuJianItems.get(i).isIsold())
							{
								File mfile = new File(mFuJianItems.get(i).getmFuJianPath());
								multipartContent.addPart("file" + String.valueOf(i), new FileBody(mfile, URLEncoder.encode(mfile.getName(), "UTF-8"), "application/octet-stream", "UTF-8"));
							}
						}

						// The task reports through the handler with EVENT_SEND_SUCCESS or
						// EVENT_SEND_FAIL. issend is passed along, and the success case tells a
						// send from a draft by msg.arg1.
						PostNetTask mPostNetTask = new PostNetTask(urlString,multipartContent,mMailEditHandler,this,EVENT_SEND_SUCCESS);
						mPostNetTask.setIssend(issend);
						mPostNetTask.setmEvenFailCode(EVENT_SEND_FAIL);
						NetTaskManager.getInstance().addDownloadTask(mPostNetTask);
						waitDialog.show();
					} catch (IOException e) {
						if(mMailEditHandler!=null)
						{
							mMailEditHandler.sendEmptyMessage(EVENT_SEND_FAIL);
						}

					}
					waitDialog.show();


				}
				else
				{
					AppUtils.showMessage(this, "请检查网络连接");
				}
			}
			else
			{
				AppUtils.showMessage(this, "无法发送外部邮件");
			}
		}
	}
}

/**
 * Builds a target file in BucketPath named PHOTO_ plus the current time as yyyyMMdd_HHmmss plus
 * .jpg. The file itself is not created here.
 */
private Uri getOutputMediaFileUri() {

	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
 
	// Create a media file name
	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
	.format(new Date());
	File videoFile = new File(BucketPath + "/",
	"PHOTO_" + timeStamp + ".jpg");
	
	Uri mUri = Uri.fromFile(videoFile);
 
	return mUri;
}

/**
 * Opens the video picker. Its picks come back through mAddFuJianItems, and the receiver is
 * released until onResume.
 */
private void Video()  {
		
	Intent mainIntent = new Intent();
	mainIntent.putExtra("type", 1);
	mainIntent.setClass(this, MailVideoActivity.class);
	startActivity(mainIntent);
	unregister();
}

/**
 * Opens the album picker in mail mode, with the same hand-back and receiver release as Video.
 */
private void picture()  {
	
	
	Intent mainIntent = new Intent();
	mainIntent.putExtra("ismail", true);
	mainIntent.putExtra("type", 1);
	mainIntent.setClass(this, AlbumExActivity.class);
	startActivity(mainIntent);
	unregister();

}

/**
 * Public, so callers outside this class can release the receiver; guarded by isRegister.
 */
public void unregister()
{
	if(isRegister)
	{
		isRegister = false;
		unregisterReceiver(mMsgReceiver);
	}


}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. When the window's soft input mode is unspecified, the leave
        // dialog opens; otherwise back only hides the keyboards.
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {//返回键按下
            if (getWindow().getAttributes().softInputMode==WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);//创建一个创建警告Dialog的构造器
                builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");//设置警告Dialog的提示信息
                builder.setTitle("离开写邮件");//设置警告Dialog的标题
                builder.setNegativeButton("取消",null);
                builder.setNeutralButton("保存草稿",new DialogInterface.OnClickListener (){
                    public void onClick( DialogInterface arg0,int arg1){
                        dosend2(false);//点击“保存草稿”按钮，保存至草稿
                    }
                });
                builder.setPositiveButton("离开", new android.content.DialogInterface.OnClickListener(){
                    public void onClick( DialogInterface arg0,int arg1) {
                        finish();//点击“离开”按钮，关闭页面
                    }});
                builder.create().show();
            } else {
                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0);
            }
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
    public void photo() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // fileUri is stored before the camera starts, so onActivityResult, or a restored instance,
        // knows where the photo went.
        fileUri = getOutputMediaFileUri();
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }
    public String getSDPath() {
        File sdDir = null;
        // Returns the external storage root only when it is mounted, and null otherwise, which
        // sends the callers to internal storage.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();//获取跟目录
        }
        if (sdDir != null)
            return sdDir.toString();
        else
            return null;
    }

    private String getMailPhotoPath() {
        // Uses Bribevan/Mail under external storage when mounted, and under the app's files
        // directory otherwise; the directory is created if missing.
        String path = "";
        if (getSDPath() == null) {
            path = this.getApplicationContext().getFilesDir() + "/Bribevan/Mail";
        } else {
            path = getSDPath() + "/" + "Bribevan" + "/" + "Mail";
        }
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    private void upLoadFujian() {
        // Creates the adapter only if none exists yet and the list is empty.
        if (mFuJianItems.size() == 0 && mFuJianlItemAdapter == null) {
            mFuJianlItemAdapter = new FuJianlItemAdapter(this, mFuJianItems, mMailEditHandler);
            mFujianList.setAdapter(mFuJianlItemAdapter);
        }
        // Picker items are merged by path, so picking the same file twice adds it once. Added
        // items are marked uploaded, so startUploadfujian skips them and dosend2 sends them as
        // file parts. Example: the list has /a.jpg and the picks are /a.jpg and /b.jpg, so only
        // /b.jpg is added. The static list is then cleared.
        for (int i = 0; i < mAddFuJianItems.size(); i++) {
            boolean has = false;
            for (int j = 0; j < mFuJianItems.size(); j++) {
                if (mFuJianItems.get(j).getmFuJianPath().equals(mAddFuJianItems.get(i).getmFuJianPath())) {
                    has = true;
                }
            }
            if (!has) {
                mAddFuJianItems.get(i).setIsupload(true);
                mFuJianItems.add(mAddFuJianItems.get(i));
            }
        }
        mAddFuJianItems.clear();
        mFuJianlItemAdapter.notifyDataSetChanged();
    }

    private void startUploadfujian() {
        // Uploads one item at a time: the first item not yet uploaded gets a FujianUploader bound
        // to RecordID, and the method returns. EVENT_UPDATE_UPLOAD_FINISH and
        // EVENT_UPDATE_UPLOAD_FAIL post EVENT_UPLOAD_FUJIAN, which calls this again for the next
        // item. When none is left, mFujianUploader becomes null and sending is allowed again.
        for (int i = 0; i < mFuJianItems.size(); i++) {
            if (!mFuJianItems.get(i).isIsupload()) {
                mFujianUploader = new FujianUploader(MailEditExActivity.this, RecordID, mMailEditHandler, mFuJianItems.get(i));
                mFujianUploader.doUpload();
                return;
            }
        }
        mFujianUploader = null;
    }

    private boolean matchMail(String mail) {
        Pattern pattern = Pattern
                .compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    private MailPersonItem matchLocal(String mName) {
        MailPersonItem mMailPersonItem;
        // Returns the first contact whose name equals the text exactly, or null.
        for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
            mMailPersonItem = (MailPersonItem) MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
            if (mName.equals(mMailPersonItem.getmName())) {
                return mMailPersonItem;
            }
        }
        return null;
    }

    /**
     * 初始化view
     */
    private void initMailPerosnView() {

        // Builds each chip row with the title first and the edit layer last; chips later go
        // between them. mToPesrons is empty when onCreate calls this, so the To loop adds no chips
        // at that point.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mView = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText = mView.findViewById(R.id.title_text);
        mTitleText.setText("收件人：");
        mShoujianContentLayer.addView(mView);
        for (int i = 0; i < mToPesrons.size(); i++) {
            View mtView = mInflater.inflate(R.layout.mailperson, null);
            mToPesrons.get(i).setmTextView((TextView) mtView.findViewById(R.id.person_text));
            mToPesrons.get(i).getmTextView().setOnClickListener(mPersonTextClickListener1);
            mToPesrons.get(i).getmTextView().setTag(mToPesrons.get(i));
            mShoujianContentLayer.addView(mtView);
        }

        mShoujianEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mShoujian = mShoujianEditLayer.findViewById(R.id.content_edit);

        mShoujianContentLayer.addView(mShoujianEditLayer);

        View mView1 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText1 = mView1.findViewById(R.id.title_text);
        mTitleText1.setText("内部抄送：");
        mLccLayerContentLayer.addView(mView1);
        mLccEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mLcc = mLccEditLayer.findViewById(R.id.content_edit);
        mLccLayerContentLayer.addView(mLccEditLayer);

        View mView2 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText2 = mView2.findViewById(R.id.title_text);
        mTitleText2.setText("抄送：");
        mCcLayerContentLayer.addView(mView2);
        mCcEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mCc = mCcEditLayer.findViewById(R.id.content_edit);
        mCcLayerContentLayer.addView(mCcEditLayer);

        View mView3 = mInflater.inflate(R.layout.mailtitle, null);
        TextView mTitleText3 = mView3.findViewById(R.id.title_text);
        mTitleText3.setText("密送：");
        mBccLayerContentLayer.addView(mView3);
        mBccEditLayer = mInflater.inflate(R.layout.mailedit, null);
        mBcc = mBccEditLayer.findViewById(R.id.content_edit);
        mBccLayerContentLayer.addView(mBccEditLayer);

        // A reply starts with focus in the body and the caret at position 0.
        if (isfirst == true && mType == 2) {
            isfirst = false;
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
            Selection.setSelection(mContent.getText(), 0);
        }

        // The listeners are attached here because the EditTexts are created here.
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
     * 创建view
     *
     * @param mMyLinearLayout
     * @param mPesrons
     * @param type
     */
    private void onViewMeasure(MyLinearLayout mMyLinearLayout, ArrayList<MailPersonItem> mPesrons, int type) {
        // Adds picked persons to the field named by type. Each person is checked by address
        // against that field's list and skipped if already present. Otherwise a copy is made
        // (name, address, false; for Lcc, true plus mRName) and bound to a new chip, so the
        // picker's objects are never tied to chip views. The list entry is added before the chip.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mToPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener1);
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
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mCcPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener2);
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
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), false);
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mBccPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener3);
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
                        View mView = mInflater.inflate(R.layout.mailperson, null);
                        MailPersonItem tperson = new MailPersonItem(mPesrons.get(i).getmName(), mPesrons.get(i).getMailAddress(), true);
                        tperson.setmRName(mPesrons.get(i).getmRName());
                        tperson.setmTextView((TextView) mView.findViewById(R.id.person_text));
                        mLccPesrons.add(tperson);
                        tperson.getmTextView().setOnClickListener(mPersonTextClickListener4);
                        tperson.getmTextView().setTag(tperson);
                        mMyLinearLayout.addView(mView, mMyLinearLayout.getChildCount() - 1);
                    }
                    break;
            }
        }
    }


    /**
     * @param mMyLinearLayout 父控件
     * @param mPesron         对应数据
     * @param type            类型，人名位置
     * @return 是否建立成功
     */

    private boolean onViewMeasure(MyLinearLayout mMyLinearLayout, MailPersonItem mPesron, int type) {
        // Binds one person to a new chip. Only type 4 can refuse: a person whose name already
        // stands in mLccPesrons gets a toast and false, and no view is added. Types 1 to 3 always
        // return true, so their callers add the person to the list first, while Lcc callers add it
        // only after a true result.
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.mailperson, null);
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
                for (int i = 0; i < mLccPesrons.size(); i++) {
                    if (mLccPesrons.get(i).getmName().equals(mPesron.getmName())) {
                        AppUtils.showMessage(this,mPesron.getmName() + "已在内部收件人中");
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


    private void startAdd(int ltype) {
        // The picker returns its choice through mAddPersons, which onResume reads together with
        // addType, not through onActivityResult. Only the Lcc add button passes ltype 1.
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, PersonMailActivity.class);
        mIntent.putExtra("type", 1);
        mIntent.putExtra("ltype", ltype);
        startActivity(mIntent);
    }
	private void getFujian()
	{
	// Fetches the attachment list for RecordID on a worker thread. A success posts
	// EVENT_FUJIAN_SUCCESS with the JSON, which addFujianData turns into the list. "not
	// logined!!!" or a status other than 200 posts 1999, and other failures post
	// EVENT_FUJIAN_FAIL; those cases hide the wait dialog.
	if(InternetOperations.checkNetWorkState(this) == true)
	{
		waitDialog.show();

		new Thread()
		{
			@Override
			public void run()
			{
			HttpClient mClient = InternetOperations.getInstance().getClient();
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("ID", RecordID));
			String paramString = URLEncodedUtils.format(nvps, "UTF-8");
			String urlString = InternetOperations.getInstance().createURLString("Mail/GetAttachments.html", paramString);

			HttpGet get = new HttpGet(urlString);
			try {
			HttpResponse resp = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext()); 
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{
				JSONObject jObject = new JSONObject(EntityUtils.toString(resp.getEntity()));
				if(jObject.has("success"))
				{
					if (jObject.getBoolean("success") == true) 
					{
						Message msg = new Message();
						msg.what = EVENT_FUJIAN_SUCCESS;
						msg.obj = jObject;
						if(mMailEditHandler != null)
						{
							mMailEditHandler.sendMessage(msg);
						}
					}
					else
					{
						if(jObject.get("message").equals("not logined!!!"))
						{
							if(mMailEditHandler != null)
							{
								mMailEditHandler.sendEmptyMessage(1999);
							}
						}
						else
						{
							if(mMailEditHandler != null)
							{
								mMailEditHandler.sendEmptyMessage(EVENT_FUJIAN_FAIL);
							}
						}
					}
				}
				else
				{
					if(mMailEditHandler != null)
					{
						mMailEditHandler.sendEmptyMessage(EVENT_FUJIAN_FAIL);
					}
				}
				resp.getEntity().consumeContent();
			} else
			{
				resp.getEntity().consumeContent();
				if(mMailEditHandler != null)
				{
					mMailEditHandler.sendEmptyMessage(1999);
				}
			}
			} catch (ClientProtocolException e) {
			e.printStackTrace();
			mMailEditHandler.sendEmptyMessage(EVENT_FUJIAN_FAIL);
			} catch (IOException e) {
			e.printStackTrace();
			mMailEditHandler.sendEmptyMessage(EVENT_FUJIAN_FAIL);
			} catch (ParseException e) {
			e.printStackTrace();
			mMailEditHandler.sendEmptyMessage(EVENT_FUJIAN_FAIL);
			} catch (JSONException e) {
			e.printStackTrace();
			mMailEditHandler.sendEmptyMessage(EVENT_FUJIAN_FAIL);
			}	
			}
		}.start();
	}
	else
	{
		AppUtils.showMessage(this, "请检查网络连接");
	}

	}




	/**
	 * Deletes one server attachment by its GUID and the RecordID, then posts the outcome with the
	 * item in msg.obj so the handler can remove it or name it.
	 */
	class deleteThread extends Thread
	{
	private FuJianItem mFuJianItem;
	public  deleteThread (FuJianItem iFuJianItem)
	{
		this.mFuJianItem = iFuJianItem;
	}
	@Override
	public void run() {
	HttpClient mClient = InternetOperations.getInstance().getClient();
	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	if(mType == 1)
	{
		nvps.add(new BasicNameValuePair("RecordID",RecordID));
	}
	else
	{
		nvps.add(new BasicNameValuePair("RecordID",RecordID));
	}
	nvps.add(new BasicNameValuePair("GUID", mFuJianItem.getmGuid()));
	String paramString = URLEncodedUtils.format(nvps, "UTF-8");
	String urlString = InternetOperations.getInstance().createURLString("Mail/DeleteAttachment.html", paramString);
	HttpGet get = new HttpGet(urlString);
	try {
	HttpResponse resp = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext()); 
	if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		JSONObject jObject = new JSONObject(EntityUtils.toString(resp.getEntity()));
		if(jObject.has("success"))
		{
			if (jObject.getBoolean("success") == true) {
				Message msg = new Message();
				msg.what = EVENT_DELETE_FUJIAN_SUCCESS;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}
			else
			{
				Message msg = new Message();
				msg.what = EVENT_DELETE_FUJIAN_FAIL;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}
		}
		else
		{
			// A reply without "success" is judged by "message". If that key is missing too,
			// JSONObject.get throws, and the catch posts EVENT_DELETE_FUJIAN_FAIL.
			Message msg = new Message();
			if(jObject.get("message").equals("not logined!!!"))
			{
				msg.what = 1999;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}
			else
			{	
				msg.what = EVENT_DELETE_FUJIAN_FAIL;
				msg.obj = mFuJianItem;
				mMailEditHandler.sendMessage(msg);
			}

		}
	} else
	{
		Message msg = new Message();
		msg.what = 1999;
		msg.obj = mFuJianItem;
		mMailEditHandler.sendMessage(msg);
	}

	// The entity is consumed after every status branch, which releases the connection.
	resp.getEntity().consumeContent();
	} catch (IOException e) {
		Message msg = new Message();
		msg.what = EVENT_DELETE_FUJIAN_FAIL;
		msg.obj = mFuJianItem;
		mMailEditHandler.sendMessage(msg);
	} catch (ParseException e) {
	e.printStackTrace();
	Message msg = new Message();
	msg.what = EVENT_DELETE_FUJIAN_FAIL;
	msg.obj = mFuJianItem;
	mMailEditHandler.sendMessage(msg);
	} catch (JSONException e) {
	e.printStackTrace();

		Message msg = new Message();
		msg.what = EVENT_DELETE_FUJIAN_FAIL;
		msg.obj = mFuJianItem;
		mMailEditHandler.sendMessage(msg);
	}

	}


	}
	/**
	 * Holds the activity weakly so queued messages do not keep a finished screen alive; a message
	 * that arrives after the activity is gone is dropped. Every UI update from worker threads and
	 * net tasks passes through here.
	 */
	static class MailEditHandler extends Handler {
		WeakReference<MailEditExActivity> mActivity;

		MailEditHandler(MailEditExActivity activity) {
			mActivity = new WeakReference<MailEditExActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final MailEditExActivity theActivity = mActivity.get();
			if (theActivity != null) {
				switch (msg.what) {
				case EVENT_SCOLLTO_HEAD:
					
					theActivity.mScrollView.smoothScrollTo(0, 0);
					break;
				case EVENT_DELETE_FUJIAN_FAIL:
					theActivity.waitDialog.hide();
					FuJianItem tFuJianItem = (FuJianItem) msg.obj;
					AppUtils.showMessage(theActivity, "删除" + tFuJianItem.getmName() + "失败");
					break;
				case EVENT_DELETE_FUJIAN_SUCCESS:
					theActivity.waitDialog.hide();
					// Removes the item that deleteThread sent in msg.obj, matched by equals.
					theActivity.mFuJianItems.remove(msg.obj);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case EVENT_SHOW_BUTTOM_LAYER:
					// Runs 100 ms after the keyboards were hidden, so the layer appears once the
					// keyboard is gone.
					theActivity.isFujian = true;
					theActivity.mfujianLayer.setVisibility(View.INVISIBLE);
					theActivity.mButtomLayer.setVisibility(View.VISIBLE);
					break;
				case EVENT_SHOW_FIRST_INPUT:
					// Toggles like onEditclicklisten1: the first message focuses mShoujian and
					// opens its keyboard, and the next one hides it.
					if(theActivity.onShoujian == false)
					{
					theActivity.onShoujian = true;
					theActivity.onCc = false;;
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
					theActivity.isFujian= false;
					InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(theActivity.mShoujian, InputMethodManager.SHOW_FORCED);
					
					}
					else
					{
					theActivity.onShoujian = false;
					theActivity.onCc = false;;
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
					theActivity.isFujian= false;
					InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(theActivity.mShoujian.getWindowToken(), 0);
					
					}
					break;
				case EVENT_UPDATE_UPLOAD_FINISH:
					// The finished item is marked uploaded and gets the GUID from msg.obj, then
					// EVENT_UPLOAD_FUJIAN starts the next waiting item.
					theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
					theActivity.mFujianUploader.getmUpDocumentItems().setmGuid((String) msg.obj);
					theActivity.mMailEditHandler.sendEmptyMessage(EVENT_UPLOAD_FUJIAN);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case EVENT_UPLOAD_FUJIAN:
					theActivity.startUploadfujian();
					break;
				case EVENT_UPDATE_UPLOAD_IMF:
					theActivity.mFujianUploader.getmUpDocumentItems().setmFinishSize(theActivity.mFujianUploader.getmFinishsize());
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case EVENT_UPDATE_UPLOAD_FAIL:
					// A failed item is marked uploaded and then removed, and the chain goes on
					// with the next item.
					theActivity.mFujianUploader.getmUpDocumentItems().setIsupload(true);
					theActivity.mFuJianItems.remove(theActivity.mFujianUploader.getmUpDocumentItems());
					theActivity.mMailEditHandler.sendEmptyMessage(EVENT_UPLOAD_FUJIAN);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				
				case EVENT_ADD_UPLOAD_FUJIAN:
					theActivity.upLoadFujian();
					break;
				case EVENT_SEND_SUCCESS:
					theActivity.waitDialog.hide();
					// arg1 0 is a send, so the screen closes. A draft of type 1 calls
					// AppUtils.backtwo and leaves the RecordID and an update flag in the static
					// fields of MailCaoGaoShowActivity and MailDetialActivity; drafts of other
					// types just close.
					if(msg.arg1 == 0)
					{
						theActivity.finish();
						AppUtils.showMessage(theActivity, "发送成功");
					}
					else
					{
						if(theActivity.mType == 1)
						{
							AppUtils.backtwo();
							MailCaoGaoShowActivity.mRecordID = theActivity.RecordID;
							MailDetialActivity.updata = true;
						}
						else
						theActivity.finish();
						AppUtils.showMessage(theActivity, "保存成功");
					}
					
					break;
				case EVENT_SEND_FAIL:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "发送失败");
					break;
				case EVENT_UPDATA_FUJIAN:
					if(theActivity.mFuJianlItemAdapter!=null)
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case EVENT_FUJIAN_SUCCESS:
					
					theActivity.addFujianData((JSONObject) msg.obj);
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					theActivity.waitDialog.hide();
					break;
				case EVENT_FUJIAN_FAIL:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "获取附件失败");
					break;
				// 2001: GetMailID failed; 1999: attachment list or delete refused (not logged in or a
				// non-200 status). Neither may leave the wait dialog up.
				case 2001:
				case 1999:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, msg.what == 2001 ? "新建邮件失败" : "请求失败，请重新登录");
					break;
				case 1002:
					
					theActivity.mFuJianlItemAdapter.notifyDataSetChanged();
					break;
				case 1001:
					theActivity.waitDialog.hide();
					// Reads ID, Subject and LocalCc. A missing key throws JSONException and skips
					// the prefill, the subject and the attachment fetch, though the dialog is
					// already hidden.
					try {
						theActivity.RecordID = ((JSONObject) msg.obj).getString("ID");
						
						theActivity.subject = ((JSONObject) msg.obj).getString("Subject");
						theActivity.lcc = ((JSONObject) msg.obj).getString("LocalCc");
						theActivity.initMaildata();
						theActivity.mZhuti.setText(theActivity.subject);
						theActivity.getFujian();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case EVENT_USER_MIAL_UPDATE:
					theActivity.mMailSelectAdapter.notifyDataSetChanged();
					break;
					
				// Hides the keyboards and closes the screen.
				case 5003:
					theActivity.waitDialog.hide();
					AppUtils.showMessage(theActivity, "新建邮件失败，请检查网络连接");
					
					
					InputMethodManager imm = (InputMethodManager) theActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(theActivity.mShoujian.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mZhuti.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mCc.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mBcc.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(theActivity.mContent.getWindowToken(), 0);
					
					theActivity.finish();
					
					break;
				default:
					break;
			}
			super.handleMessage(msg);
			}

		}
		
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector before normal dispatch, so a fling is seen even when a
		// child view such as an EditText or the ScrollView consumes the events.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so the root view's own handling continues.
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
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Left swipes are matched but do nothing. A right swipe longer than verticalMinDistance
		// that is more horizontal than vertical opens the leave dialog and returns true. Example:
		// a swipe from (100, 500) to (400, 560) moves 300 across and 60 down, so it qualifies when
		// 300 exceeds verticalMinDistance.
		if (e1.getX() - e2.getX() > verticalMinDistance && Math.abs(velocityX) > minVelocity) {
			
			}
		else if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity) )
		{

			// only a mostly horizontal swipe to the right asks to leave
			if(e2.getX()-e1.getX() > e2.getY()-e1.getY()
					&&   e2.getX()-e1.getX() > e1.getY()-e2.getY() ){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage("已填写的邮件内容将丢失，或保存至草稿");
		    builder.setTitle("离开写邮件");
		    
		    builder.setNegativeButton("取消", null);
		    builder.setNeutralButton("保存草稿",new  DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			dosend2(false);
		    		}
		        });
		     builder.setPositiveButton("离开", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface arg0, int arg1) {
		                	finish();
		                }
		            });
		    
		     builder.create().show();
			return true;
			
			}
		}
				
		return false;
	}
}
