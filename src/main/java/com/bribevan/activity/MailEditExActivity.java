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

/**
 * Mail composing screen. It has four recipient fields that show each person as a chip, a subject,
 * a body and a horizontal attachment list.
 */
public class MailEditExActivity extends Activity implements OnGestureListener,OnTouchListener {


    private FuJianlItemAdapter mFuJianlItemAdapter;
    private FujianUploader mFujianUploader;
    private MailSelectAdapter mMailSelectAdapter;

    public static final  String NEW_MAIL_PATH = "Mail/GetMailID.html";
    public static final  String SEND_MAIL_PATH = "Mail/SaveMail.html";
    public static final String  DELETE_FUJIAN = "Mail/DeleteAttachment.html";
    private static final String MAIL_FUJIAN = "Mail/GetAttachments.html";


    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();

    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
    /**
     * This list is static, so it is shared by every instance and kept after the activity finishes.
     */
    public static ArrayList<FuJianItem> mAddFuJianItems =  new ArrayList<FuJianItem>();
    private ArrayList<MailPersonItem> mLccPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mToPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mCcPesrons = new ArrayList<MailPersonItem>();
    private ArrayList<MailPersonItem> mBccPesrons = new ArrayList<MailPersonItem>();
    /**
     * This list is static, so it is shared by every instance and kept after the activity finishes.
     */
    public static ArrayList<MailPersonItem> mAddPersons= new ArrayList<MailPersonItem>();

    private ScrollView mScrollView;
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
    private RelativeLayout mButtomLayer;
    private HorizontalListView mFujianList;
    private RelativeLayout mfujianLayer;
    private ActionBar mActionBar;
    private ImageView mFujian;
    private ImageView mFujian2;
    private TextView mFajian;
    private TextView mFajianTitle;

    private GestureDetector mGestureDetector;

    /**
     * These hold the last tapped chip of each field (To, Cc, Bcc, Lcc). Null means no chip is
     * selected, and delete falls back to the last chip.
     */
    private MailPersonItem lastselect1;
    private MailPersonItem lastselect2;
    private MailPersonItem lastselect3;
    private MailPersonItem lastselect12;

    private String RecordID;
    private String mSRecordID;

    private Dialog waitDialog;
    private MailEditHandler mMailEditHandler = new MailEditHandler(this);
    private WebView mWebView;
    private boolean isFujian=false;
    private boolean isinput = false;
    private String mMailBoxID;
    private int mType;
    private boolean onShoujian =false;
    private boolean onCc=false;
    private boolean onBcc=false;
    private boolean onZhuti=false;
    private boolean onContent=false;
    private boolean onLcc=false;
    private static final int CONTENT_TYPE_SHOUJIAN = 1;
    private static final int CONTENT_TYPE_CC = 2;
    private static final int CONTENT_TYPE_BCC = 3;
    private static final int CONTENT_TYPE_LCC = 4;
    private static final int TAKE_PICTURE = 1;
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
    public static final int EVENT_FUJIAN_FAIL = 103;
    public static final int EVENT_FUJIAN_SUCCESS = 104;
    private Uri fileUri = null;

    private boolean isRegister;
    private Dialog selectDialog;
    private RelativeLayout takePhoto;
    private RelativeLayout picture;
    private RelativeLayout video;

    private String to;
    private String subject;
    private String contente;
    private String cc="";
    private String bcc="";
    private String lcc="";
    private String htmlf;
    private String oldhtml;
    private String BucketPath;
    private int addType =0;
    private boolean unshowall = false;
    private boolean isfirst = true;

    private String fujianjson;
    private boolean hasfujian;
    private boolean islocalbox;

    final Html.TagHandler tagHandler = new Html.TagHandler() {
        // contentIndex is shared by all tags. The style branch cuts from the offset set by the
        // last opening mytag, or from 0 if none has opened yet.
        int contentIndex = 0;
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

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

                    String content = output.subSequence(contentIndex, length).toString();
                    SpannableString spanStr = new SpannableString(content);
                    // The text between the opening and closing mytag turns green.
                    // INCLUSIVE_EXCLUSIVE lets text inserted at the start join the span, but not
                    // text at the end.
                    spanStr.setSpan(new ForegroundColorSpan(Color.GREEN), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    // 替换前标签到后标签内容
                    output.replace(contentIndex, length, spanStr);
                }
            }

            // This runs on both the opening and the closing style tag.
            if("style".equals(tag) && output != null)
            {
                int length = output.length();
                String content = output.subSequence(contentIndex, length).toString();

                if(content.indexOf("{") != -1)
                {
                    // Everything from the first "{" to the last "}" is removed, including any text
                    // between separate rules. "p{a}BLOCKQUOTE{b}Hi" loses "{a}BLOCKQUOTE{b}" and
                    // becomes "pHi".
                    String source = content.substring(content.indexOf("{"),content.lastIndexOf("}")+1);
                    content = content.replace(source,"");
                    // A BLOCKQUOTE selector left outside the braces is dropped as well.
                    content = content.replace("BLOCKQUOTE","");
                    output.replace(contentIndex,length, content);

                }
            }
            // Every tag event is printed to standard output.
            System.out.println("opening:" + opening + ",tag:" + tag + ",output:" + output);
        }
    };
    private OnItemLongClickListener mFujianItemClick = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            // position indexes mFuJianItems directly, so the adapter must show that list in the
            // same order.
            final FuJianItem mFuJianItem = mFuJianItems.get(position);
            showDeletedialog(mFuJianItem);
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }
    };
    private android.widget.AdapterView.OnItemClickListener mUserMailItemClick = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Only one sender account is selected at a time: every flag is cleared before the
            // tapped one is set.
            MailPersonManageer.getInstance().clearUserMailSelect();
            MailPersonManageer.getInstance().getmUserMailItems().get(position).setItemselect(true);
            MailPersonManageer.getInstance().setmSelectMailPersonItem(MailPersonManageer.getInstance().getmUserMailItems().
                    get(position));
            mFajian.setText(MailPersonManageer.getInstance().getmUserMailItems().get(position).getMailAddress());
            // This is posted after the selection and the label are updated, so the handler sees
            // the new sender.
            mMailEditHandler.sendEmptyMessage(MailEditExActivity.EVENT_USER_MIAL_UPDATE);
            selectDialog.dismiss();
        }
    };
    private OnKeyListener mOnKeyListener1 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    if (mToPesrons.size() > 0) {
                        if(lastselect1 != null) {
                            // Person chips sit one slot after a leading child, so person i is
                            // child i+1. The list and the layout must change together: here the
                            // chip goes first, then its entry. With three persons, the second one
                            // is child 2.
                            mShoujianContentLayer.removeViewAt(mToPesrons.indexOf(lastselect1) + 1);
                            mToPesrons.remove(lastselect1);
                            lastselect1 = null;
                        }
                        else
                        {
                            // A chip is removed only when nothing is typed; otherwise the key just
                            // edits the text.
                            if(mShoujian.getText().toString().length() == 0)
                            {
                                // With an empty input, the delete key removes the last chip. The
                                // input row is the last child, so the last chip is at
                                // getChildCount() - 2. A leading child, two chips and the input
                                // make 4 children, so index 2 is removed.
                                mShoujianContentLayer.removeViewAt(mShoujianContentLayer.getChildCount() - 2);
                                mToPesrons.remove(mToPesrons.size() - 1);
                            }
                        }
                    }
                }
            }
            // Returning false lets the field still handle the delete itself, so typed text is
            // erased as usual.
            return false;
        }
    };
    private OnKeyListener mOnKeyListener12 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    // Same rules as the To listener, applied to the Lcc field and lastselect12.
                    if (mLccPesrons.size() > 0) {
                        if(lastselect12 != null) {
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
    private OnKeyListener mOnKeyListener2 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    // Same rules as the To listener, applied to the Cc field and lastselect2.
                    if (mCcPesrons.size() > 0) {
                        if(lastselect2 != null) {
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
    private OnKeyListener mOnKeyListener3 = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {//监听按键
                if (event.getAction() == KeyEvent.ACTION_DOWN) {//只需要处理一次，按一下，所以要过滤掉up事件
                    // Same rules as the To listener, applied to the Bcc field and lastselect3.
                    if (mBccPesrons.size() > 0) {
                        if(lastselect3 != null) {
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
            // With unshowall set, tapping the sender row opens the Cc input instead of the account
            // dialog.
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
                // "input_method" is Context.INPUT_METHOD_SERVICE. Flag 2 is
                // InputMethodManager.SHOW_FORCED, which keeps the keyboard up until it is hidden
                // explicitly.
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService("input_method");
                imm.showSoftInput(mCc, 2);
            }
            else
            {
                showSelectDialog();
            }

        }
    };
    private OnClickListener mAddClickListener1 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The addType values 1 to 4 equal CONTENT_TYPE_SHOUJIAN, CONTENT_TYPE_CC,
            // CONTENT_TYPE_BCC and CONTENT_TYPE_LCC.
            addType  =1;
            startAdd(0);

        }
    };
    private OnClickListener mAddClickListener2 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            addType  =2;
            startAdd(0);
        }
    };
    private OnClickListener mAddClickListener3 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            addType  =3;
            startAdd(0);

        }
    };
    private OnClickListener mAddClickListener4 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            addType  =4;
            // Only the Lcc button passes 1 to startAdd; the other three pass 0.
            startAdd(1);

        }
    };
    private OnClickListener mPersonTextClickListener1 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            // The state is read before the previous chip is cleared: tapping the same chip twice
            // makes lastselect1 that very chip.
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect1 != null)
            {
                lastselect1.setIsselect(false);
                lastselect1.reSetmTextView();
            }
            if(isselect)
            {
               // A second tap on an already selected chip goes to poernimf instead of selecting it
               // again.
               poernimf(mMailPersonItem,false);
            }
            else
            {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            // This is remembered so the next delete key press in the To field removes this chip
            // rather than the last one.
            lastselect1= mMailPersonItem;
            // All focus flags and views move to the To field. The bottom layer is hidden and the
            // attachment layer is shown.
            onShoujian =true;
            onLcc=false;
            onCc=false;
            onBcc=false;
            onZhuti=false;
            onContent=false;
            mShoujian.requestFocus();
            mBcc.clearFocus();
            mCc.clearFocus();
            mZhuti.clearFocus();
            mContent.clearFocus();
            mLcc.clearFocus();
            mButtomLayer.setVisibility(View.INVISIBLE);
            mfujianLayer.setVisibility(View.VISIBLE);
            isFujian = false;
            // Flag 2 is SHOW_FORCED, as in the sender listener.
            InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService("input_method");
            imm.showSoftInput(mShoujian, 2);

        }
    };
    private OnClickListener mPersonTextClickListener2 = new OnClickListener() {
        @Override
        public void onClick(View v) {

            MailPersonItem mMailPersonItem = (MailPersonItem) v.getTag();
            // The state is read before lastselect2 is cleared, for the same reason as in the To
            // listener.
            boolean isselect = mMailPersonItem.isIsselect();
            if(lastselect2 != null)
            {
                lastselect2.setIsselect(false);
                lastselect2.reSetmTextView();
            }
            if(isselect)
            {
                poernimf(mMailPersonItem,false);
            }
            else
            {
                mMailPersonItem.setIsselect(true);
                mMailPersonItem.reSetmTextView();
            }
            // The next delete key press in the Cc field removes this chip.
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
            imm.showSoftInput(mCc, 2);

        }
    };

}
