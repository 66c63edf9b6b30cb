/*
 * Builds the mail centre list from the BOXES table: group titles, and box rows with a hidden count
 * badge. Each resume asks MailPersonManageer for the read counts and the switchable user ids.
 * Replies reach MailHandler by event code, which fills the badges and the current-mailbox line.
 * Switching mailboxes saves the current user, sets the new one locally and then tells the server.
 * Success reloads counts and sender mailboxes, and EVENT_SET_USER_FAIL restores the saved user.
 * The broadcast receiver is registered on resume and unregistered before another screen opens or
 * on destroy; isRegister keeps the two calls paired.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.SetUserNetTask;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The mail centre: every box with its count of unread or pending mails. A box opens
 * MailDetialActivity with the box kind as "id" and the sub-kind as "type". The bar button writes a
 * new mail. A user allowed to view other users' mailboxes can switch to one of them.
 */
public class MailActivity extends Activity {

    /**
     * Codes that network replies carry into MailHandler; msg.obj is a JSONObject for the count,
     * mailbox and id replies.
     */
    public static final int EVENT_READ_COUNT = 103;
    public static final int EVENT_USER_MAILBOX = 703;
    public static final int EVENT_USER_IDS = 704;
    public static final int EVENT_SET_USER = 706;
    public static final int EVENT_SET_USER_FAIL = 707;

    /** title, "id" (box kind), "type" (sub-kind); a null kind row is a group title */
    private static final Object[][] BOXES = {
            {"收件箱", null, null},
            {"新客户", MailDetialActivity.GET_MAIL_SHOUJIANXIAN, 2},
            {"老客户", MailDetialActivity.GET_MAIL_SHOUJIANXIAN, 1},
            {"发件箱", null, null},
            {"待批箱", MailDetialActivity.GET_MAIL_FAJIANXIAN, 1},
            {"已批箱", MailDetialActivity.GET_MAIL_FAJIANXIAN, 2},
            {"退回箱", MailDetialActivity.GET_MAIL_FAJIANXIAN, 3},
            {"分发箱", null, null},
            {"未联系", MailDetialActivity.GET_MAIL_FENFAXIAN, 0},
            {"联系中", MailDetialActivity.GET_MAIL_FENFAXIAN, 1},
            {"联系无效", MailDetialActivity.GET_MAIL_FENFAXIAN, 2},
            {"联系有效", MailDetialActivity.GET_MAIL_FENFAXIAN, 3},
            {"其他", null, null},
            {"内部箱", MailDetialActivity.GET_MAIL_NEIBU, 0},
            {"审批箱", MailDetialActivity.GET_MAIL_SHENGPIXIANG, 0},
            {"已发箱", MailDetialActivity.GET_MAIL_YIFANXIAN, 0},
            {"草稿箱", MailDetialActivity.GET_MAIL_CAOGAOXIAN, 0},
            {"垃圾箱", MailDetialActivity.GET_MAIL_LAJIXIAN, 0},
            {"删除箱", MailDetialActivity.GET_MAIL_SHANCHUXIAN, 0},
    };

    private ActionBar mActionBar;
    private LinearLayout mBoxLayer;
    private TextView mUserText;
    /** count views by BOXES row; null for group titles */
    private TextView[] mCounts = new TextView[BOXES.length];
    private MailHandler mMailHandler = new MailHandler(this);
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    /**
     * Tracks whether mMsgReceiver is registered, so it is never registered twice or unregistered
     * when absent.
     */
    private boolean isRegister = false;
    /** the user shown before a switch, restored if the server refuses it */
    private String[] mOldUser;

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener mWriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The receiver is unregistered before leaving, and onResume registers it again on
            // return.
            unregister();
            Intent mIntent = new Intent();
            mIntent.setClass(MailActivity.this, MailEditActivity.class);
            startActivity(mIntent);
        }
    };
    private View.OnClickListener mUserListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showUserDialog();
        }
    };

    public static class MailHandler extends Handler {
        WeakReference<MailActivity> mActivity;

        MailHandler(MailActivity activity) {
            mActivity = new WeakReference<MailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MailActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    case EVENT_READ_COUNT:
                        theActivity.setCounts((JSONObject) msg.obj);
                        break;
                    case EVENT_USER_MAILBOX:
                        // Stores the chosen user's mailbox data; it does not change the visible
                        // list.
                        MailPersonManageer.getInstance().addUData((JSONObject) msg.obj);
                        break;
                    case EVENT_USER_IDS:
                        MailPersonManageer.getInstance().addData((JSONObject) msg.obj);
                        // Once the user list arrives, the mailbox line is shown or hidden to match
                        // it.
                        theActivity.showUser();
                        break;
                    case EVENT_SET_USER:
                        // After the server accepts the switch, counts and the first user's mailbox
                        // are fetched again for the new user.
                        theActivity.showUser();
                        theActivity.getData();
                        MailPersonManageer.getInstance().getFirstUserMailBox(theActivity, this);
                        break;
                    case EVENT_SET_USER_FAIL:
                        // Restores the user saved in setUser, because the local manager was
                        // already switched before the server answered.
                        MailPersonManageer.getInstance().setCurrentUser(theActivity.mOldUser[0], theActivity.mOldUser[1], theActivity.mOldUser[2]);
                        AppUtils.showMessage(theActivity, "切换邮箱失败");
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
        setContentView(R.layout.activity_mail);
        mActionBar = getActionBar();
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "邮箱");
        AppUtils.setBackListenr(mActionBar, mBackListener);
        AppUtils.setRightBtn(mActionBar, mWriteListener, R.drawable.editnew);
        mBoxLayer = (LinearLayout) findViewById(R.id.mail_box_layer);
        mUserText = (TextView) findViewById(R.id.mail_user);
        mUserText.setOnClickListener(mUserListener);
        // initBoxes must run before any count reply, because setCounts writes into the mCounts
        // views it creates.
        initBoxes();
        showUser();
    }

    private void initBoxes() {
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < BOXES.length; i++) {
            final Object[] box = BOXES[i];
            // A null box kind marks a group title row, which gets no click listener and no count
            // view.
            if (box[1] == null) {
                View mView = mInflater.inflate(R.layout.mail_box_group, mBoxLayer, false);
                ((TextView) mView.findViewById(R.id.mail_box_group_name)).setText((String) box[0]);
                mBoxLayer.addView(mView);
            } else {
                View mView = mInflater.inflate(R.layout.mail_box_item, mBoxLayer, false);
                ((TextView) mView.findViewById(R.id.mail_box_name)).setText((String) box[0]);
                // Only box rows get a count view; group rows leave null in mCounts, and setCounts
                // skips those entries.
                mCounts[i] = (TextView) mView.findViewById(R.id.mail_box_count);
                mCounts[i].setVisibility(View.INVISIBLE);
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBox((Integer) box[1], (Integer) box[2]);
                    }
                });
                mBoxLayer.addView(mView);
            }
        }
    }

    private void openBox(int id, int type) {
        unregister();
        Intent mIntent = new Intent();
        mIntent.setClass(this, MailDetialActivity.class);
        mIntent.putExtra("id", id);
        mIntent.putExtra("type", type);
        startActivity(mIntent);
    }

    /**
     * Inbox rows show unread mails (老客户 = IsClient mails, 新客户 = the rest), 内部箱 its unread
     * mails, 待批箱 OutboxCount, 审批箱 TotalApprovalCount and 未联系 DisCount.
     */
    private void setCounts(JSONObject counts) {
        // optInt returns 0 for a missing key. For example, TotalRecordCount=10 and
        // TotalReadedCount=4 give unread=6. TotalClientCount=5 and TotalClientReadedCount=2 give
        // oldClient=3, so 老客户 shows 3 and 新客户 shows 6-3=3.
        int unread = counts.optInt("TotalRecordCount") - counts.optInt("TotalReadedCount");
        int oldClient = counts.optInt("TotalClientCount") - counts.optInt("TotalClientReadedCount");
        for (int i = 0; i < BOXES.length; i++) {
            if (mCounts[i] == null) {
                continue;
            }
            int kind = (Integer) BOXES[i][1];
            int type = (Integer) BOXES[i][2];
            int count = 0;
            if (kind == MailDetialActivity.GET_MAIL_SHOUJIANXIAN) {
                count = type == 1 ? oldClient : unread - oldClient;
            } else if (kind == MailDetialActivity.GET_MAIL_NEIBU) {
                count = counts.optInt("LocalCount") - counts.optInt("LocalReadedCount");
            } else if (kind == MailDetialActivity.GET_MAIL_FAJIANXIAN && type == 1) {
                count = counts.optInt("OutboxCount");
            } else if (kind == MailDetialActivity.GET_MAIL_SHENGPIXIANG) {
                count = counts.optInt("TotalApprovalCount");
            } else if (kind == MailDetialActivity.GET_MAIL_FENFAXIAN && type == 0) {
                count = counts.optInt("DisCount");
            }
            // A row with no matching branch, such as 已批箱, keeps count 0. Its badge is hidden, and
            // so is any badge whose count is zero or negative.
            if (count > 0) {
                mCounts[i].setText(String.valueOf(count));
                mCounts[i].setVisibility(View.VISIBLE);
            } else {
                mCounts[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The mailbox line shows whose mails are listed; it is shown only to users who may view other
     * mailboxes.
     */
    private void showUser() {
        MailPersonManageer manageer = MailPersonManageer.getInstance();
        // Hidden only when there are no switchable users and the own mailbox, shown by an empty
        // userid, is selected.
        if (manageer.getmUserItems().size() == 0 && manageer.getmUserid().length() == 0) {
            mUserText.setVisibility(View.GONE);
        } else {
            mUserText.setVisibility(View.VISIBLE);
            if (manageer.getmUserid().length() == 0) {
                mUserText.setText("当前邮箱：我的邮箱（点击切换）");
            } else {
                // The name is preferred, and eName is used when the name is empty.
                mUserText.setText("当前邮箱：" + (manageer.getmName().length() > 0 ? manageer.getmName() : manageer.geteName()) + "（点击切换）");
            }
        }
    }

    private void showUserDialog() {
        final ArrayList<MailPersonItem> users = MailPersonManageer.getInstance().getmUserItems();
        // Entry 0 is the user's own mailbox, so dialog index which maps to users.get(which - 1).
        String[] names = new String[users.size() + 1];
        names[0] = "我的邮箱";
        for (int i = 0; i < users.size(); i++) {
            MailPersonItem user = users.get(i);
            // The label is RName(Name) when an RName exists, and Name alone otherwise.
            names[i + 1] = user.getmRName().length() > 0 ? user.getmRName() + "(" + user.getmName() + ")" : user.getmName();
        }
        new AlertDialog.Builder(this).setTitle("选择邮箱").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Empty userid, name and eName select the user's own mailbox.
                    setUser("", "", "");
                } else {
                    MailPersonItem user = users.get(which - 1);
                    setUser(user.getMailAddress(), user.getmRName(), user.getmName());
                }
            }
        }).create().show();
    }

    /**
     * Makes the server list the chosen user's mails (Mail/SetCurrentUser.html), then reloads the
     * counts and the sender mailboxes.
     */
    private void setUser(String userid, String name, String ename) {
        MailPersonManageer manageer = MailPersonManageer.getInstance();
        // The current user is saved before being overwritten, so EVENT_SET_USER_FAIL can restore
        // it.
        mOldUser = new String[]{manageer.getmUserid(), manageer.getmName(), manageer.geteName()};
        manageer.setCurrentUser(userid, name, ename);
        // The reply comes back as EVENT_SET_USER, which refreshes the line, counts and mailboxes.
        NetTaskManager.getInstance().addDownloadTask(new SetUserNetTask(
                InternetOperations.getInstance().createURLString("Mail/SetCurrentUser.html"), mMailHandler, this, EVENT_SET_USER, userid));
    }

    private void getData() {
        if (InternetOperations.checkNetWorkState(this)) {
            // Both requests are sent only when a network is available; otherwise the shown counts
            // stay as they were.
            MailPersonManageer.getInstance().getreadcount(this, mMailHandler, EVENT_READ_COUNT);
            MailPersonManageer.getInstance().getuserids(this, mMailHandler);
        }
    }

    private void unregister() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
    }

    @Override
    public void onResume() {
        // Counts and ids are fetched on every resume, so badges refresh after returning from a box
        // or the editor.
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            AppUtils.setupFilter(filter);
            registerReceiver(mMsgReceiver, filter);
        }
        getData();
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
        // The receiver may still be registered if the activity closes without opening another
        // screen, so it is released here.
        super.onDestroy();
        AppUtils.removeActivity(this);
        unregister();
    }
}
