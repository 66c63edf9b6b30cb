package com.bribevan.activity;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.FuJianlItemAdapter;
import com.bribevan.adapter.MailSelectAdapter;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.URLImageParser;
import com.bribevan.widget.HorizontalListView;
import com.bribevan.widget.MyLinearLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mail compose screen. Recipients, attachments and the sender are filled in from the static
 * hand-off lists and the shared MailPersonManageer.
 */
public class MailEditExActivity extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    private String fujianjson;
    private TextView mFajian;
    private TextView mFajianTitle;
    private RelativeLayout mFajianLayer;
    private MyLinearLayout mShoujianContentLayer;
    private RelativeLayout mShoujianLayer;
    private EditText mShoujian;
    private EditText mZhuti;
    private EditText mContent;
    private EditText mBcc;
    private EditText mCc;
    private ImageView mShoujianAdd;
    private ImageView mLccAdd;
    private ImageView mCcAdd;
    private ImageView mBccAdd;
    private EditText mLcc;
    private RelativeLayout mCcLayer;
    private RelativeLayout mLccLayer;
    private RelativeLayout mBccLayer;
    private MyLinearLayout mLccLayerContentLayer;
    private MyLinearLayout mBccLayerContentLayer;
    private MyLinearLayout mCcLayerContentLayer;

    private RelativeLayout takePhoto;   //相机拍照按钮
    private RelativeLayout picture;    //相册浏览图片按钮
    private RelativeLayout video;      //相册浏览视频按钮
    private MailSelectAdapter mMailSelectAdapter;
    private String mMailBoxID;
    private WebView mWebView;
    private ImageView mFujian;
    private ImageView mFujian2;
    private RelativeLayout mButtomLayer;
    private RelativeLayout mfujianLayer;
    private HorizontalListView mFujianList;
    private FuJianlItemAdapter mFuJianlItemAdapter;
    private String mSRecordID;
    private ScrollView mScrollView;
    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
    private MailEditHandler mMailEditHandler = new MailEditHandler(this);
    private Dialog waitDialog;
    private boolean isFujian = false;
    private int mType;
    private Dialog selectDialog;
    private boolean isRegister;
    private boolean onShoujian = false;
    private boolean onCc = false;
    private boolean onBcc = false;
    private boolean onZhuti = false;
    private boolean onContent = false;
    private boolean onLcc = false;
    private int addType = 0;
    /**
     * These static lists are the hand-off from the picker screens. They are shared by every
     * instance and outlive this activity, so onResume must consume them and then clear them.
     */
    public static ArrayList<FuJianItem> mAddFuJianItems = new ArrayList<FuJianItem>();
    public static ArrayList<MailPersonItem> mAddPersons = new ArrayList<MailPersonItem>();


    @Override
    public void onResume() {
        // Attachments picked on another screen are handed to the handler as message 208. This list
        // is not cleared here.
        if(mAddFuJianItems.size() > 0) {
           mMailEditHandler.sendEmptyMessage(208);
        }
        // addType records which recipient row opened the picker: 1 To, 2 Cc, 3 Bcc, 4 Lcc. It is
        // reset and the shared list is cleared afterwards, so a later resume does not add the same
        // people again.
        if (addType != 0 && mAddPersons.size() > 0) {
            switch (addType) {
                case 1:
                    onViewMeasure(mShoujianContentLayer, mAddPersons, addType);
                    break;
                case 2:
                    onViewMeasure(mCcLayerContentLayer, mAddPersons, addType);
                    break;
                case 3:
                    onViewMeasure(mBccLayerContentLayer, mAddPersons, addType);
                    break;
                case 4:
                    onViewMeasure(mLccLayerContentLayer, mAddPersons, addType);
                    break;
            }
            addType = 0;
            mAddPersons.clear();
        }
        // When returning from the attachment flow, the keyboard is hidden on every field and
        // message 201 is posted 100 ms later. Otherwise the keyboard is reopened on whichever
        // field last had focus. Flag 2 is InputMethodManager.SHOW_FORCED.
        if(!isFujian) {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (onShoujian) {
                imm.showSoftInput(mShoujian, 2);
            } else if (onZhuti) {
                imm.showSoftInput(mZhuti, 2);
            } else if (onCc) {
                imm.showSoftInput(mCc, 2);
            } else if (onBcc) {
                imm.showSoftInput(mBcc, 2);
            } else if (onContent) {
                imm.showSoftInput(mContent, 2);
            } else if (onLcc) {
                imm.showSoftInput(mLcc, 2);
            }
        }else {
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mShoujian.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mZhuti.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mCc.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mBcc.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mContent.getWindowToken(), 0); //强制隐藏键盘
            imm.hideSoftInputFromWindow(mLcc.getWindowToken(), 0); //强制隐藏键盘
            mMailEditHandler.sendEmptyMessageDelayed(201,100);
        }

        // onResume runs on every return to the screen. The flag keeps the receiver from being
        // registered twice and tells onDestroy whether it must unregister.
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
        if(isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        // Assumes waitDialog has been created before the activity is destroyed.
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
        // Each response replaces the whole list. The raw JSON is kept in fujianjson. If "Data" is
        // missing, the list stays empty. If a JSONException occurs, the items parsed before it are
        // kept.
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
                    // Server attachments are already uploaded, so the finished size is set to the
                    // full size to show them as complete. The loop index i becomes the item's
                    // position.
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
        // Falls back to the app's internal files directory when getSDPath returns null. mkdirs
        // also creates missing parent folders. This runs once per attachment.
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
        if (from.length() != 0) {
            int start = 0;
            int end = 0;
            while (end != -1) {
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

    /**
     * Reuses mMailSelectAdapter, which initView builds, so this must run after initView.
     */
    private void showSelectDialog() {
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
        boolean islocalbox = getIntent().getBooleanExtra("islocalbox", false);
        String oldfrom = getIntent().getStringExtra("oldfrom");
        // mMailBoxID must be non-null here. "(Local)" selects the first user mailbox, but only
        // when oldfrom contains "@local", so oldfrom must be non-null in that branch. Any other ID
        // selects the user mailbox whose record ID equals it.
        if (mMailBoxID.length() > 0) {
            if (mMailBoxID.equals("(Local)")) {
                if (oldfrom.contains("@local")) {
                    MailPersonManageer.getInstance().clearUserMailSelect();
                    // Requires getmUserMailItems to hold at least one entry.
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
            // With no mailbox ID, a non-local box keeps the sender that is already selected, while
            // a local box forces the first user mailbox.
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
        // Type 1 renders the HTML into the editable body, with images loaded through
        // URLImageParser. Other types show it read-only in the WebView. The server's host and port
        // are used as the base URL so that relative links and images resolve against it.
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

    private View.OnClickListener mAddClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // startAdd(0) is used for To, Cc and Bcc, and only Lcc uses startAdd(1). addType is
            // read back in onResume when the picker returns.
            addType = 1;
            startAdd(0);
        }
    };

    private View.OnClickListener mAddClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addType = 2;
            startAdd(0);
        }
    };

    private View.OnClickListener mAddClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addType = 3;
            startAdd(0);
        }
    };

    private View.OnClickListener mAddClickListener4 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addType = 4;
            startAdd(1);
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

    //初始化数据
    private void initData() {
        // With no network, only a message is shown and no request is sent. SourceMailID and Action
        // (mType) go to Mail/GetMailID.html. The reply reaches the handler as message 1001, and
        // the wait dialog is shown before the task is queued.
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
     * Adds every sample contact whose getmName equals the local name exactly. It can add none or
     * several.
     */
    private void localboxtoperson(ArrayList<MailPersonItem> maddMailPersonItems, String loaclname) {
        for (int i = 0; i < MailPersonManageer.getInstance().getmSampleMailPersonItems().size(); i++) {
            MailPersonItem mMailPersonItem = MailPersonManageer.getInstance().getmSampleMailPersonItems().get(i);
            if (mMailPersonItem.getmName().equals(loaclname)) {
                maddMailPersonItems.add(mMailPersonItem);
            }
        }
    }

}
