/*
 * Shows one mailbox as a pull-to-refresh list and lets the user page through it, open mails, and
 * select and delete several at once. The mailbox kind comes from the "id" extra and a sub-filter
 * from the "type" extra; both feed the query strings and the title. Network work runs through
 * NetTask or NetListTask, whose results come back as messages to MailDetialHandler. The handler
 * updates the shared mMailItems list, the page offset mStartpos and the isall flag on the main
 * thread. A local "updata_mail" broadcast, the static updata flag checked on resume, and a
 * rightward fling that closes the screen complete the flow.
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
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.MailItemAdapter;
import com.bribevan.entity.MailItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetListTask;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.widget.PullToRefreshView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for header and footer pulls and for gestures, so list paging and the
 * swipe-to-close gesture are handled by methods of this class.
 */
public class MailDetialActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, GestureDetector.OnGestureListener,
    View.OnTouchListener {

    /**
     * Backing list handed to MailItemAdapter, so every change here must be followed by
     * notifyDataSetChanged. regetdata and deletefinish clear it, addData appends to it, and the
     * handler removes single items.
     */
    private ArrayList<MailItem> mMailItems = new ArrayList<MailItem>();

    private MailItemAdapter mMailItemAdapter;
    /**
     * Created during field initialisation so it already exists when onCreate passes it to the
     * adapter and to network tasks.
     */
    private MailDetialHandler mMailDetialHandler = new MailDetialHandler(this);
    private int type;//邮箱类型，对应 GET_MAIL_* 常量
    /**
     * Number of rows requested so far. getMials sends it as the next "Start" offset. The reload
     * queries send it as "limit" so that everything already shown is fetched again from offset 0.
     */
    private int mStartpos = 0;
    /**
     * Set once mStartpos reaches the server's RecordCount. While it is true, footer pulls send
     * EVENT_IS_ALL instead of another request.
     */
    private boolean isall = false;
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    private BroadcastReceiver mUpData = new ListReceiver(this);
    /**
     * Tracks whether mMsgReceiver is registered. onResume registers it, and onDestroy and each
     * method that opens another screen unregister it, so it is never registered or unregistered
     * twice.
     */
    private boolean isRegister = false;

    private static final String DELETE_MIAL = "Mail/DeleteMail.html";
    /**
     * Static, so another screen can set it to request a reload. getData resets it on the next
     * onResume and calls reflashgetmailData.
     */
    public static boolean updata = false;
    public static final int GET_MAIL_SHOUJIANXIAN = 1;
    public static final int GET_MAIL_FAJIANXIAN = 2;
    public static final int GET_MAIL_YIFANXIAN = 3;
    public static final int GET_MAIL_LAJIXIAN = 4;
    public static final int GET_MAIL_SHANCHUXIAN = 5;
    public static final int GET_MAIL_CAOGAOXIAN = 6;
    public static final int GET_MAIL_FENFAXIAN = 7;
    public static final int GET_MAIL_SHENGPIXIANG = 8;
    public static final int GET_MAIL_NEIBU = 9;
    public static final int EVENT_TIMEOUT = 102;

    public static final String GET_MAIL = "Mail/Query.html";
    public static final int EVENT_DELETE_SUCCESS = 106;
    public static final int EVENT_DELETE_FAIL = 107;
    public static final int EVENT_DELETE_FINISH = 108;
    public static final int EVENT_DELETE_FAIL_FINISH = 109;
    public static final int EVENT_UPDATA_LIST = 110;
    public static final int EVENT_UPDATA_ONLY = 111;
    /**
     * Sent when no more pages exist. Its handler only stops both refresh indicators.
     */
    public static final int EVENT_IS_ALL = 201;
    private PullToRefreshView mPullToRefreshView;
    private ListView mListView;
    private TextView mDelete;
    private Dialog waitDialog;
    private ActionBar mActionBar;
    private boolean isedit = false;
    /**
     * mSelectMailAllNo and mSelectMailAll each re-bind the left action-bar button to the other
     * one, so the button alternates between selecting all and clearing all items.
     */
    private View.OnClickListener mSelectMailAllNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectAllNo();
            AppUtils.setBackBtnText(mActionBar, mSelectMailAll, "全选");
        }
    };
    private View.OnClickListener mSelectMailAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectAll();
            AppUtils.setBackBtnText(mActionBar, mSelectMailAllNo, "全不选");
        }
    };

    private View.OnClickListener mCancleMailEditAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            canceldeit();
        }
    };


    /**
     * Consumes every editor action by returning true, so the editor's default handling never runs.
     */
    private TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return true;
        }
    };

    private RelativeLayout buttomlyaer;
    /**
     * Edit mode starts only when the stored user id is empty, the list is not already in edit
     * mode, and the mailbox is neither GET_MAIL_SHENGPIXIANG nor GET_MAIL_FENFAXIAN. The pressed
     * item becomes the first selection.
     */
    private AdapterView.OnItemLongClickListener mMailItemLongClick = new AdapterView.OnItemLongClickListener() {
        /**
         * 长按邮件进入编辑模式
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            if (MailPersonManageer.getInstance().getmUserid().length() == 0) {
                if (!isedit && type != GET_MAIL_SHENGPIXIANG && type != GET_MAIL_FENFAXIAN) {
                    MailItem mMailItem = mMailItems.get(position);
                    mMailItem.setIsselect(true);
                    setedit();
                    if (mMailDetialHandler != null)
                        mMailDetialHandler.sendEmptyMessage(EVENT_UPDATA_LIST);
                }
            }
            // Returning true consumes the long press, so the item click listener does not also
            // fire and toggle the item back off.
            return true;
        }
    };
    /**
     * Outside edit mode, the click opens the viewer that matches the mailbox kind: draft, approval
     * and distribution boxes have their own screens, and all others use showMail. In edit mode,
     * the click only toggles selection.
     */
    private AdapterView.OnItemClickListener mMailItemClick = new AdapterView.OnItemClickListener() {
        /**
         * 点击邮件进入邮件查看界面
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            MailItem mMailItem = mMailItems.get(position);
            if (!isedit) {
                if (type != GET_MAIL_CAOGAOXIAN && type != GET_MAIL_SHENGPIXIANG && type != GET_MAIL_FENFAXIAN) {
                    showMail(mMailItem);
                } else {
                    if (type == GET_MAIL_CAOGAOXIAN) {
                        showCaogaoMail(mMailItem);
                    } else {
                        if (type == GET_MAIL_SHENGPIXIANG) {
                            showShenPiMail(mMailItem);
                        } else {
                            if (type == GET_MAIL_FENFAXIAN) {
                                showFenFaMail(mMailItem);
                            }
                        }
                    }
                }
            } else {
                // Flips the item's selection flag; the list redraw goes through the handler so the
                // adapter sees the change.
                if (!mMailItem.isIsselect()) {
                    mMailItem.setIsselect(true);
                } else {
                    mMailItem.setIsselect(false);
                }
                if (mMailDetialHandler != null)
                    mMailDetialHandler.sendEmptyMessage(EVENT_UPDATA_LIST);
            }
        }
    };

    private View.OnClickListener mDeleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            deleteMails();
        }

    };
    private View.OnClickListener mBackListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            dofinish();
        }

    };
    private View.OnClickListener mRightBtn = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            wrightMail();
        }

    };
    /**
     * Holds the activity weakly and ignores messages once it has been collected, so queued network
     * results cannot keep a destroyed screen alive. All list state changes happen here on the main
     * thread.
     */
    public static class MailDetialHandler extends Handler {
        WeakReference<MailDetialActivity> mActivity;

        MailDetialHandler(MailDetialActivity activity) {
            mActivity = new WeakReference<MailDetialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MailDetialActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case EVENT_DELETE_FAIL:
                        AppUtils.showMessage(theActivity, "删除" + msg.obj + "失败，请检查网络");
                        break;
                    case EVENT_DELETE_FINISH:
                        // A bulk delete and a full reload both end here. The JSON holds the
                        // reloaded window, deletefinish replaces the list with it, and canceldeit
                        // leaves edit mode.
                        theActivity.deletefinish((JSONObject) msg.obj);
                        theActivity.canceldeit();
                        theActivity.waitDialog.hide();
                        if (theActivity.mMailItemAdapter != null)
                            theActivity.mMailItemAdapter.notifyDataSetChanged();
                        break;
                    case EVENT_DELETE_FAIL_FINISH:
                        theActivity.canceldeit();
                        theActivity.waitDialog.hide();
                        if (theActivity.mMailItemAdapter != null)
                            theActivity.mMailItemAdapter.notifyDataSetChanged();
                        AppUtils.showMessage(theActivity, "刷新数据失败");
                        theActivity.buttomlyaer.setVisibility(View.INVISIBLE);
                        break;
                    case EVENT_UPDATA_LIST:
                        if (theActivity.mMailItemAdapter != null)
                            theActivity.mMailItemAdapter.notifyDataSetChanged();
                        break;
                    case EVENT_UPDATA_ONLY:
                        // arg1 comes from ListReceiver: 0 marks the mail as read, and any other
                        // value removes it.
                        if (msg.arg1 == 0) {
                            ((MailItem) (msg.obj)).setReaded(true);
                        } else {
                            // Removing one row locally moves later rows up by one. Lowering
                            // mStartpos keeps the next page offset in step, for example from 40 to
                            // 39.
                            theActivity.mStartpos = theActivity.mStartpos - 1;
                            theActivity.mMailItems.remove((MailItem) (msg.obj));
                        }
                        if (theActivity.mMailItemAdapter != null)
                            theActivity.mMailItemAdapter.notifyDataSetChanged();
                        break;
                    case EVENT_IS_ALL:
                        theActivity.mPullToRefreshView.onHeaderRefreshComplete();
                        theActivity.mPullToRefreshView.onFooterRefreshComplete();
                        break;
                    // Success code passed to NetTask by getMials. The offset grows by a full 20
                    // whatever the page actually holds, and RecordCount decides when paging stops.
                    case 1002:
                        theActivity.waitDialog.hide();
                        theActivity.mStartpos = theActivity.mStartpos + 20;
                        try {
                            // Example: with RecordCount 35, the first page gives mStartpos 20
                            // (less than 35), and the second gives 40 (at least 35), so isall
                            // becomes true. If RecordCount is missing, the exception is caught,
                            // isall stays false, and the page is still added.
                            if (theActivity.mStartpos >= ((JSONObject) msg.obj).getInt("RecordCount")) {
                                theActivity.isall = true;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        theActivity.addData((JSONObject) msg.obj);
                        if (theActivity.mMailItemAdapter != null)
                            theActivity.mMailItemAdapter.notifyDataSetChanged();
                        theActivity.mPullToRefreshView.onHeaderRefreshComplete();
                        theActivity.mPullToRefreshView.onFooterRefreshComplete();
                        break;
                    // Failure of getMials (2001: the server refused the query). mStartpos is
                    // unchanged, so pulling again asks for the same page.
                    case 2001:
                    // 5003 shares this path, so any failure leaves the list and offsets as they
                    // were.
                    case 5003:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "获取邮件失败，请检查网络");
                        theActivity.mPullToRefreshView.onHeaderRefreshComplete();
                        theActivity.mPullToRefreshView.onFooterRefreshComplete();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Sub-filter read from the "type" extra, default 0. It picks IsClient, ApprovalStatus or
     * ProcessState in the queries and chooses between titles in getTitle.
     */
    private int type2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        // With no "id" extra, type is 0, which matches no GET_MAIL_* constant: getTitle returns an
        // empty title and no filter parameter is added.
        type = getIntent().getIntExtra("id", 0);
        // Must be read before getTitle runs below, since several titles depend on type2.
        type2 = getIntent().getIntExtra("type", 0);
        waitDialog = AppUtils.createLoadingDialog(this);
        setContentView(R.layout.activity_mail_detial);
        RelativeLayout mLinearLayout = (RelativeLayout) findViewById(R.id.activity_mail_detial);
        // The root layout forwards touches to the gesture detector. Long-clickable is set so the
        // layout keeps receiving the rest of a touch sequence.
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        mActionBar = getActionBar();
        IntentFilter filter = new IntentFilter();
        filter.addAction("updata_mail");
        // This receiver is registered here and unregistered only in onDestroy. Read or deleted
        // updates therefore still arrive while a mail viewer is on top of this screen.
        this.registerReceiver(mUpData, filter);
        // 设置属性
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, getTitle(type));
        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtn(mActionBar, mRightBtn, R.drawable.editnew);
        // Views must be found before callbacks are attached to them, and the adapter is set last
        // because it needs mListView.
        initView();
        registerCallback();
        initData();
    }

    private void initView() {
        mPullToRefreshView = (PullToRefreshView) this.findViewById(R.id.mail_pull_refresh_view);
        mListView = (ListView) this.findViewById(R.id.mail_List);
        mDelete = (TextView) this.findViewById(R.id.delete);
        buttomlyaer = (RelativeLayout) this.findViewById(R.id.mail_buttom_layer);
        buttomlyaer.setVisibility(View.INVISIBLE);
    }

    /**
     * 设置点击事件
     */
    private void registerCallback() {
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mListView.setOnItemClickListener(mMailItemClick);
        mListView.setOnItemLongClickListener(mMailItemLongClick);
        mDelete.setOnClickListener(mDeleteListener);
    }

    /**
     * 初始化列表适配器
     */
    private void initData() {
        // The adapter receives the handler as well as the shared list, so it works on the same
        // list object that the handler modifies.
        mMailItemAdapter = new MailItemAdapter(this, mMailItems, mMailDetialHandler);
        mListView.setAdapter(mMailItemAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
        // mMsgReceiver may already have been unregistered when another screen was opened, so the
        // flag guards against a second unregister.
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        if (mUpData != null) {
            unregisterReceiver(mUpData);
        }
        // Dismissed here rather than hidden, so the dialog window is released with the activity.
        waitDialog.dismiss();
        AppUtils.dissMissDialog();
    }

    @Override
    public void onResume() {
        mListView.setVisibility(View.VISIBLE);
        // Re-registers the message receiver that the show* and wrightMail methods remove before
        // starting another screen.
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            registerReceiver(mMsgReceiver, filter);
        }
        // Runs on every resume, so the first resume loads page one and later resumes reload only
        // when asked.
        getData();
        super.onResume();
        MobclickAgent.onResume(this);
        JPushInterface.onResume(this);
    }

    private void getData() {
        // An empty list, either on first start or after a failed load, triggers a fresh load from
        // offset 0.
        if (mMailItems.size() == 0) {
            regetdata();
        }
        // A reload requested through the static flag refetches rows 0 to mStartpos, so the number
        // of rows shown stays the same.
        if (updata) {
            updata = false;
            reflashgetmailData();
        }
    }

    private void reflashgetmailData() {
        reflashgetData();
    }

    @Override
    public void onPause() {
        // The list is hidden while paused and shown again in onResume.
        mListView.setVisibility(View.INVISIBLE);
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    /**
     * 删除邮件
     */
    private void deleteMails() {
        // Builds one delete request per selected item, then one reload query as the last URL. The
        // NetListTask reports EVENT_DELETE_FINISH with the reload result, or
        // EVENT_DELETE_FAIL_FINISH on failure.
        if (InternetOperations.checkNetWorkState(this)) {
            waitDialog.show();
            ArrayList<String> urls = new ArrayList<String>();
            // Example: with two selected items and mStartpos 40, urls becomes [delete A, delete B,
            // query Start=0 limit=40]. With no item selected, the list holds only the query.
            for (int i = 0; i < mMailItems.size(); i++) {
                if (mMailItems.get(i).isIsselect()) {
                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    nvps.add(new BasicNameValuePair("RecordID", mMailItems.get(i)
                            .getmRecordID()));
                    String urlString = InternetOperations.getInstance()
                            .createURLString(DELETE_MIAL,
                                    URLEncodedUtils.format(nvps, HTTP.UTF_8));
                    urls.add(urlString);
                }
            }

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("Kind", type + ""));
            nvps.add(new BasicNameValuePair("Start", "0"));
            // Using mStartpos as the limit reloads every row loaded so far, so the list keeps its
            // length apart from the deleted rows.
            nvps.add(new BasicNameValuePair("limit", mStartpos + ""));
            if (type == GET_MAIL_SHOUJIANXIAN) {
                if (type2 == 1) {
                    nvps.add(new BasicNameValuePair("IsClient", "true"));
                } else {
                    if (type2 == 2) {
                        nvps.add(new BasicNameValuePair("IsClient", "false"));
                    }
                }
            } else {
                if (type == GET_MAIL_FAJIANXIAN)
                    nvps.add(new BasicNameValuePair("ApprovalStatus", type2 + ""));
                else {
                    if (type == GET_MAIL_FENFAXIAN) {
                        nvps.add(new BasicNameValuePair("ProcessState", type2 + ""));
                    }
                }
            }


            String urlString = InternetOperations.getInstance()
                    .createURLString(GET_MAIL,
                            URLEncodedUtils.format(nvps, HTTP.UTF_8));
            urls.add(urlString);
            // urls.get(0) is the first delete request, or the query itself when nothing is
            // selected.
            NetListTask mNetListTask = new NetListTask(urls, urls.get(0), mMailDetialHandler, this, EVENT_DELETE_FINISH);
            mNetListTask.setmEvenFailCode(EVENT_DELETE_FAIL_FINISH);
            NetTaskManager.getInstance().addDownloadTask(mNetListTask);
        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    /**
     * Swaps the action-bar buttons for cancel and select-all and shows the bottom bar with the
     * delete button. isedit makes item clicks toggle selection instead of opening mails.
     */
    private void setedit() {
        buttomlyaer.setVisibility(View.VISIBLE);
        AppUtils.hidRight(mActionBar);
        AppUtils.hidBack(mActionBar);
        AppUtils.setRightBtnText(mActionBar, mCancleMailEditAll, "取消");
        AppUtils.setBackBtnText(mActionBar, mSelectMailAll, "全选");
        isedit = true;
    }

    /**
     * Reverses setedit: it clears every selection flag, hides the bottom bar and restores the back
     * and compose buttons. The handler message redraws the list.
     */
    private void canceldeit() {
        buttomlyaer.setVisibility(View.INVISIBLE);
        isedit = false;
        for (int i = 0; i < mMailItems.size(); i++) {
            mMailItems.get(i).setIsselect(false);
        }
        AppUtils.hidRight(mActionBar);
        AppUtils.hidBack(mActionBar);
        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtn(mActionBar, mRightBtn, R.drawable.editnew);
        if (mMailDetialHandler != null)
            mMailDetialHandler.sendEmptyMessage(EVENT_UPDATA_LIST);
    }

    /**
     * Marks all loaded items, so a following delete covers every row loaded so far, not only the
     * visible ones.
     */
    private void selectAll() {
        for (int i = 0; i < mMailItems.size(); i++) {
            mMailItems.get(i).setIsselect(true);
        }
        if (mMailDetialHandler != null)
            mMailDetialHandler.sendEmptyMessage(EVENT_UPDATA_LIST);
    }

    private void selectAllNo() {
        for (int i = 0; i < mMailItems.size(); i++) {
            mMailItems.get(i).setIsselect(false);
        }
        if (mMailDetialHandler != null)
            mMailDetialHandler.sendEmptyMessage(EVENT_UPDATA_LIST);
    }

    private void dofinish() {
        finish();
    }

    /**
     * Requests the next page of 20 starting at mStartpos. The result arrives as message 1002, and
     * failures arrive as the codes handled together with 2001. Without a network, only a message
     * is shown and the offset does not change.
     */
    private void getMials() {
        if (InternetOperations.checkNetWorkState(this)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("Kind", type + ""));
            nvps.add(new BasicNameValuePair("Start", mStartpos + ""));
            nvps.add(new BasicNameValuePair("limit", "20"));
            nvps.add(new BasicNameValuePair("UserID", MailPersonManageer.getInstance().getmUserid()));
            // Example: type 7 with type2 1 gives Kind=7, Start=0, limit=20, UserID and
            // ProcessState=1. Type 1 adds IsClient only for type2 1 or 2.
            if (type == GET_MAIL_SHOUJIANXIAN) {
                if (type2 == 1) {
                    nvps.add(new BasicNameValuePair("IsClient", "true"));
                } else {
                    if (type2 == 2) {
                        nvps.add(new BasicNameValuePair("IsClient", "false"));
                    }
                }
            } else {
                if (type == GET_MAIL_FAJIANXIAN)
                    nvps.add(new BasicNameValuePair("ApprovalStatus", type2 + ""));
                else {
                    if (type == GET_MAIL_FENFAXIAN) {
                        nvps.add(new BasicNameValuePair("ProcessState", type2 + ""));
                    }
                }
            }


            String urlString = InternetOperations.getInstance()
                    .createURLString(GET_MAIL,
                            URLEncodedUtils.format(nvps, HTTP.UTF_8));
            // The dialog is hidden by whichever handler case ends this request.
            waitDialog.show();
            NetTaskManager.getInstance().addDownloadTask(
                    new NetTask(urlString, mMailDetialHandler, this, 1002));

        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    /**
     * Refetches rows 0 to mStartpos as a single query. Its result codes are the delete-finish
     * codes, so the response replaces the list through deletefinish and also leaves edit mode.
     */
    private void reflashgetMials() {
        if (InternetOperations.checkNetWorkState(this)) {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("Kind", type + ""));
            nvps.add(new BasicNameValuePair("Start", "0"));
            nvps.add(new BasicNameValuePair("limit", mStartpos + ""));
            nvps.add(new BasicNameValuePair("UserID", MailPersonManageer.getInstance().getmUserid()));
            if (type == GET_MAIL_SHOUJIANXIAN) {
                if (type2 == 1) {
                    nvps.add(new BasicNameValuePair("IsClient", "true"));
                } else {
                    if (type2 == 2) {
                        nvps.add(new BasicNameValuePair("IsClient", "false"));
                    }
                }
            } else {
                if (type == GET_MAIL_FAJIANXIAN)
                    nvps.add(new BasicNameValuePair("ApprovalStatus", type2 + ""));
                else {
                    if (type == GET_MAIL_FENFAXIAN) {
                        nvps.add(new BasicNameValuePair("ProcessState", type2 + ""));
                    }
                }
            }

            String urlString = InternetOperations.getInstance()
                    .createURLString(GET_MAIL,
                            URLEncodedUtils.format(nvps, HTTP.UTF_8));
            waitDialog.show();
            NetTask mNetTask = new NetTask(urlString, mMailDetialHandler, this, EVENT_DELETE_FINISH);
            mNetTask.setmEvenFailCode(EVENT_DELETE_FAIL_FINISH);
            NetTaskManager.getInstance().addDownloadTask(mNetTask);

        } else {
            AppUtils.showMessage(this, "请检查网络连接");
        }
    }

    /**
     * Appends one MailItem per element of "Data"; without that key nothing is added.
     */
    private void addData(JSONObject jObject) {
        boolean has = jObject.has("Data");
        try {
            if (has) {
                JSONArray data = jObject.getJSONArray("Data");
                for (int i = 0; i < data.length(); i++) {

                    JSONObject maildata = data.getJSONObject(i);

                    // Each listed field is required. A missing field throws, stops the loop, and
                    // is caught below, so items parsed before it stay in the list.
                    MailItem mMailItem = new MailItem(maildata.getString("From"), maildata.getString("Subject")
                            , maildata.getString("RecordID"), maildata.getString("Date"),
                            maildata.getString("To"), maildata.getString("CC"), maildata.getString("MailBoxID"),
                            maildata.getString("LocalCC"), maildata.getString("BCC"),
                            maildata.getBoolean("IsLocal"), maildata.getBoolean("HaveAttachment"));
                    mMailItem.setmContent(maildata.getString("Content"));
                    mMailItem.setReaded(maildata.getBoolean("Readed"));
                    mMailItem.setmFromId(maildata.getString("CatalogueID"));
                    mMailItems.add(mMailItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string for unknown kinds and for sub-filter values without a case, for
     * example type 2 with type2 0.
     */
    private String getTitle(int id) {
        String title = "";
        switch (id) {
            case GET_MAIL_SHOUJIANXIAN:
                if (type2 == 2) {
                    title = "新客户";
                } else {
                    if (type2 == 1) {
                        title = "老客户";
                    }
                }
                break;
            case GET_MAIL_FAJIANXIAN:
                if (type2 == 1) {
                    title = "待批箱";
                } else {
                    if (type2 == 2) {
                        title = "已批箱";
                    } else {
                        if (type2 == 3) {
                            title = "退回箱";
                        }
                    }
                }
                break;
            case GET_MAIL_SHENGPIXIANG:
                title = "审批箱";
                break;
            case GET_MAIL_FENFAXIAN:
                if (type2 == 0) {
                    title = "未联系";
                } else {
                    if (type2 == 1) {
                        title = "联系中";
                    } else {
                        if (type2 == 2) {
                            title = "联系无效";
                        } else {
                            if (type2 == 3) {
                                title = "联系有效";
                            }
                        }
                    }
                }
                break;
            case GET_MAIL_CAOGAOXIAN:
                title = "草稿箱";
                break;
            case GET_MAIL_YIFANXIAN:
                title = "已发箱";
                break;
            case GET_MAIL_LAJIXIAN:
                title = "垃圾箱";
                break;
            case GET_MAIL_SHANCHUXIAN:
                title = "删除箱";
                break;
            case GET_MAIL_NEIBU:
                title = "内部箱";
                break;
            default:
                break;

        }
        return title;
    }

    /**
     * RecordCount is read before the clear, so a response without it leaves the current list
     * untouched. Otherwise the list is fully replaced by the returned rows.
     */
    private void deletefinish(JSONObject jsonObject) {

        try {
            if (mStartpos >= jsonObject.getInt("RecordCount")) {
                isall = true;
            }
            mMailItems.clear();
            addData(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The footer indicator is stopped at once; the request's own result stops it again through the
     * handler.
     */
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        mPullToRefreshView.onFooterRefreshComplete();
        getmoredata();
    }

    /**
     * A header pull discards all loaded rows and starts over from offset 0.
     */
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        mPullToRefreshView.onFooterRefreshComplete();
        mPullToRefreshView.onHeaderRefreshComplete();
        regetdata();
    }

    /**
     * The order matters: the offset and isall are reset and the list is cleared before getMials
     * reads mStartpos, so the request asks for Start=0.
     */
    private void regetdata() {
        mStartpos = 0;
        mMailItems.clear();
        isall = false;
        getMials();

    }

    private void reflashgetData() {
        reflashgetMials();
    }

    /**
     * Once every record has been loaded, this only stops the refresh indicators through the
     * handler.
     */
    private void getmoredata() {
        if (!isall) {
            getMials();
        } else {
            mMailDetialHandler.sendEmptyMessage(EVENT_IS_ALL);
        }
    }

    /**
     * Passes the item's fields to MailShowActivity as extras. "islocal" is true only for the
     * GET_MAIL_NEIBU box, not taken from the item.
     */
    private void showMail(MailItem mMailItem) {
        // Same pattern in every method that opens another screen: the message receiver is removed
        // here and re-registered in onResume.
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailShowActivity.class);
        mIntent.putExtra("RecordID", mMailItem.getmRecordID());
        mIntent.putExtra("MailName", mMailItem.getmMailName());
        mIntent.putExtra("from", mMailItem.getmUserName());
        mIntent.putExtra("to", mMailItem.getmReceiveName());
        mIntent.putExtra("date", mMailItem.getmDate());
        mIntent.putExtra("cc", mMailItem.getCc());
        mIntent.putExtra("hsfujian", mMailItem.ismHaveAttachment());
        mIntent.putExtra("readed", mMailItem.isReaded());
        mIntent.putExtra("MailBoxID", mMailItem.getmMailBoxID());
        mIntent.putExtra("LocalCC", mMailItem.getmLocalCC());
        mIntent.putExtra("BCC", mMailItem.getmBCC());
        mIntent.putExtra("fromid", mMailItem.getmFromId());
        if (type == GET_MAIL_NEIBU) {
            mIntent.putExtra("islocal", true);
        } else {
            mIntent.putExtra("islocal", false);
        }
        startActivity(mIntent);
    }

    /**
     * Draft viewer: unlike showMail, it also sends "bcc" and takes "islocal" from the item.
     */
    private void showCaogaoMail(MailItem mMailItem) {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailCaoGaoShowActivity.class);
        mIntent.putExtra("RecordID", mMailItem.getmRecordID());
        mIntent.putExtra("MailName", mMailItem.getmMailName());
        mIntent.putExtra("from", mMailItem.getmUserName());
        mIntent.putExtra("to", mMailItem.getmReceiveName());
        mIntent.putExtra("date", mMailItem.getmDate());
        mIntent.putExtra("cc", mMailItem.getCc());
        mIntent.putExtra("bcc", mMailItem.getmBCC());
        mIntent.putExtra("hsfujian", mMailItem.ismHaveAttachment());
        mIntent.putExtra("MailBoxID", mMailItem.getmMailBoxID());
        mIntent.putExtra("LocalCC", mMailItem.getmLocalCC());
        mIntent.putExtra("BCC", mMailItem.getmBCC());
        mIntent.putExtra("islocal", mMailItem.isIslocal());
        mIntent.putExtra("fromid", mMailItem.getmFromId());
        startActivity(mIntent);
    }

    /**
     * Distribution viewer, reached only when type is GET_MAIL_FENFAXIAN; its extras match the
     * draft viewer apart from "bcc".
     */
    private void showFenFaMail(MailItem mMailItem) {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailFenFaShowActivity.class);
        mIntent.putExtra("RecordID", mMailItem.getmRecordID());
        mIntent.putExtra("MailName", mMailItem.getmMailName());
        mIntent.putExtra("from", mMailItem.getmUserName());
        mIntent.putExtra("to", mMailItem.getmReceiveName());
        mIntent.putExtra("date", mMailItem.getmDate());
        mIntent.putExtra("cc", mMailItem.getCc());
        mIntent.putExtra("hsfujian", mMailItem.ismHaveAttachment());
        mIntent.putExtra("MailBoxID", mMailItem.getmMailBoxID());
        mIntent.putExtra("LocalCC", mMailItem.getmLocalCC());
        mIntent.putExtra("BCC", mMailItem.getmBCC());
        mIntent.putExtra("islocal", mMailItem.isIslocal());
        mIntent.putExtra("fromid", mMailItem.getmFromId());
        startActivity(mIntent);
    }

    /**
     * Approval viewer, reached only when type is GET_MAIL_SHENGPIXIANG; it sends the same extras
     * as the distribution viewer.
     */
    private void showShenPiMail(MailItem mMailItem) {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailShowShenpiActivity.class);
        mIntent.putExtra("RecordID", mMailItem.getmRecordID());
        mIntent.putExtra("MailName", mMailItem.getmMailName());
        mIntent.putExtra("from", mMailItem.getmUserName());
        mIntent.putExtra("to", mMailItem.getmReceiveName());
        mIntent.putExtra("date", mMailItem.getmDate());
        mIntent.putExtra("cc", mMailItem.getCc());
        mIntent.putExtra("hsfujian", mMailItem.ismHaveAttachment());
        mIntent.putExtra("MailBoxID", mMailItem.getmMailBoxID());
        mIntent.putExtra("LocalCC", mMailItem.getmLocalCC());
        mIntent.putExtra("BCC", mMailItem.getmBCC());
        mIntent.putExtra("islocal", mMailItem.isIslocal());
        mIntent.putExtra("fromid", mMailItem.getmFromId());
        startActivity(mIntent);
    }

    /**
     * Handles "updata_mail" broadcasts carrying a RecordID. It does not change the list itself but
     * hands the matching item to the handler, which marks it read or removes it.
     */
    class ListReceiver extends BroadcastReceiver {

        private Context context;

        public ListReceiver(Context context) {
            this.context = context;
        }

        /**
         * Registers this receiver for one more action on the enclosing activity.
         */
        public void registerAction(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            MailDetialActivity.this.registerReceiver(this, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("updata_mail")) {
                String rid = intent.getStringExtra("RecordID");
                MailItem mMailItem = null;
                // The loop does not stop early, so if duplicate RecordIDs exist, the last match is
                // used. An unknown id leaves mMailItem null and nothing is sent.
                for (int i = 0; i < mMailItems.size(); i++) {
                    if (mMailItems.get(i).getmRecordID().equals(rid)) {
                        mMailItem = mMailItems.get(i);
                    }
                }
                // When "isdelete" is missing, it defaults to false, so the mail is only marked as
                // read.
                if (intent.getBooleanExtra("isdelete", false)) {
                    if (mMailItem != null) {
                        Message msg = new Message();
                        msg.what = EVENT_UPDATA_ONLY;
                        msg.arg1 = 1;
                        msg.obj = mMailItem;
                        mMailDetialHandler.sendMessage(msg);
                    }
                } else if (mMailItem != null) {
                    Message msg = new Message();
                    msg.what = EVENT_UPDATA_ONLY;
                    msg.arg1 = 0;
                    msg.obj = mMailItem;
                    mMailDetialHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Opens MailEditActivity to write a new mail, after unregistering the message receiver like
     * the viewer methods do.
     */
    private void wrightMail() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailEditActivity.class);
        startActivity(mIntent);
    }


    /**
     * Minimum horizontal travel in pixels for a fling to count as a swipe, taken from AppUtils.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    /**
     * Zero, so any fling with nonzero horizontal velocity passes the speed test.
     */
    private int minVelocity = 0;
    private GestureDetector mGestureDetector;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the root layout go only to the gesture detector; the returned value tells the
        // view whether the event was consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event, including those over the list, is also fed to the detector before
        // normal dispatch, so a fling over the list can still close the screen.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    /**
     * Closes the screen on a rightward fling. A leftward fling, or a fling shorter than
     * verticalMinDistance in either direction, returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        boolean istouch = false;
        if (e1.getX() - e2.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            istouch = false;
        } else if (e2.getX() - e1.getX() > verticalMinDistance
                && Math.abs(velocityX) > minVelocity) {
            // Requires horizontal travel to exceed vertical travel in both directions. Example: dx
            // 200 with dy 150 or -150 closes the screen, while dy 250 does not.
            if (e2.getX() - e1.getX() > e2.getY() - e1.getY()
                    && e2.getX() - e1.getX() > e1.getY() - e2.getY()) {
                istouch = true;
                dofinish();
            } else {
                istouch = false;
            }
        }
        return istouch;
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    /**
     * Copies every cookie held by InternetOperations' cookie store into the WebView CookieManager
     * for the given url. A WebView loading that url then sends the same cookies as the app's HTTP
     * client.
     */
    public static void synCookies(Context context, String url) {
        CookieSyncManager.createInstance(context);// 创建Cookie同步管理实例
        CookieManager cookieManager = CookieManager.getInstance();// 获取Cookie管理实例
        cookieManager.setAcceptCookie(true);// 设置管理实例
        // Session cookies already in the WebView store are removed first, so only the copied
        // cookies remain for the session.
        cookieManager.removeSessionCookie();
        List<Cookie> cookies = InternetOperations.getInstance().getmCookieStore().getCookies();
        // Each cookie is written as "name=value"; other attributes such as path or expiry are not
        // copied.
        for (int i = 0; i < cookies.size(); i++) {
            String cookie = cookies.get(i).getName() + "=" + (cookies.get(i)
                    .getValue().toString());
            cookieManager.setCookie(url, cookie);// 将Cookie同步进网页
        }
        CookieSyncManager.getInstance().sync();// 同步webview中的cookie
    }


}
