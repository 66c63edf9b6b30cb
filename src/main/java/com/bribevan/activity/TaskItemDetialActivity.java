/*
 * Shows one task in two tabs, details and activity entries ("dynamics"), and offers a popup menu
 * of task actions that depends on the task's state and the current user's role. Background threads
 * start network requests through NetUtil with a TaskItemDetialHandler and an event code. The
 * handler then runs on the main thread, parses the JSON reply into the shared mTaskItem, and
 * forwards refresh messages to the two fragments by their list index. Finishing, shelving or
 * restarting a task sends a notice for that task, fetches its subtasks, and repeats the same step
 * for each child, so the action spreads down the task tree. Broadcasts keep the task list and main
 * screens in step.
 */
package com.bribevan.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bribevan.R;
import com.bribevan.adapter.FragmentTabAdapter;
import com.bribevan.entity.AnswerItem;
import com.bribevan.entity.DynamicItem;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.SampleTaskItem;
import com.bribevan.entity.TaskItem;
import com.bribevan.fragment.TaskItemDetialFragment;
import com.bribevan.fragment.TaskItemDynamicFragment;
import com.bribevan.msgreciever.NormalMsgReceiver;
import com.bribevan.msgreciever.UpDataMsgReceiver;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetUtil;
import com.bribevan.utils.TaskSqlUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own gesture listener and the touch listener of the root layout, so a right
 * swipe anywhere can close the screen. Most state lives in mTaskItem, the popup fields and a few
 * flags that the handler and the click listeners read and write.
 */
public class TaskItemDetialActivity extends FragmentActivity implements GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Each value is used as a Message.what code. The handler's switch matches the literal numbers
     * rather than these names, so a value changed here must also change in the matching case. The
     * codes 4002, 4003 and 4005 are reused as event ids by getSubTask.
     */
    public static final int EVENT_SET_ATTACHEMENT = 101;
    public static final int EVENT_SET_DYNAMIC = 102;
    public static final int EVENT_SET_DYNAMIC_MESSAGES = 103;
    public static final int EVENT_SET_DYNAMIC_ATTACHEMENTS = 104;
    public static final int EVENT_SET_TASKNAME = 105;
    public static final int EVENT_SET_FINISH = 106;
    public static final int EVENT_GET_CONCER = 107;
    public static final int EVENT_DELETE_TASK = 109;
    public static final int EVENT_FINISH_TASK = 111;
    public static final int EVENT_LAY_TASK = 113;
    public static final int EVENT_RESTART_TASK = 115;
    public static final int EVENT_FOCUS_SUCCESS = 116;
    public static final int EVENT_CANCLE_FOCUS_SUCCESS = 117;
    public static final int EVENT_UPDATA_ITEM_DETIAL = 118;
    public static final int EVENT_DELETE_DYNAMIC = 119;
    public static final int EVENT_DELETE_ANSWER = 120;
    public static final int EVENT_FINISH_TASK_ALL = 121;
    public static final int EVENT_INITPOPWINDOW = 122;
    public static final int EVENT_REGET_HASSUBTASK = 123;
    public static final int EVENT_REGET_CONCER = 124;
    public static final int EVENT_ADD_FUJIAN_UPDATA = 125;
    public static final int EVENT_DECREASE_FUJIAN_UPDATA = 126;
    public static final int EVENT_UPDATA_DELEDT_DYNAMIC_PROGRESS = 127;
    public static final int EVENT_UPDATA_DELEDT_DYNAMIC_PROGRESS_SUCCESS = 128;
    public static final int EVENT_UPDATA_SUBTASK = 129;
    public static final int EVENT_UPDATA_TPROGRESS = 130;
    public static final int EVENT_HIDE_WAIT = 131;
    public static final String PARTNER_LIST_PARAMS = "Simple=on&Full=true";
    public static final String PARTNER_LIST_PATH = "Message/GetNameList.html";
    private ActionBar mActionBar;
    /**
     * Shown before most background work starts and hidden by the handler case that receives the
     * result. It is dismissed in onDestroy.
     */
    private Dialog waitDialog;
    /**
     * Tracks whether mMsgReceiver is currently registered. Every unregister is guarded by this
     * flag, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean isRegister = false;
    /**
     * Registered in onResume with AppUtils.setupFilter. It is unregistered before another task
     * screen is launched and again in onDestroy.
     */
    private BroadcastReceiver mMsgReceiver = new NormalMsgReceiver();
    /**
     * Built in onCreate around the handler and registered for the "task_upadat_detial" action for
     * the whole life of the activity. onDestroy unregisters it without a flag check, so it must
     * stay registered until then.
     */
    private UpDataMsgReceiver mUpDataMsgReceiver = null;
    /**
     * Created while the activity is being constructed on the main thread, so the handler is bound
     * to the main looper. Messages posted from the worker threads therefore run on the UI thread.
     */
    private TaskItemDetialHandler mTaskItemDetialHandler = new TaskItemDetialHandler(this);
    /**
     * Worker threads read this task and the handler writes to it on the main thread. The
     * attachment and dynamic lists are cleared and refilled in place, not replaced.
     */
    private TaskItem mTaskItem;
    private ImageView rightbtn;
    /**
     * Index 0 must be the detail fragment and index 1 the dynamic fragment. The handler casts
     * fragments.get(0) and get(1) to those types.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    private FragmentTabAdapter tabAdapter;
    private RelativeLayout mLefttTeb;
    private RelativeLayout mRightTeb;
    private TextView mRightImg;
    private TextView mLefttImg;
    /**
     * 0 while the detail tab is shown and 1 for the dynamic tab. Several handler cases notify a
     * fragment only when its tab is active.
     */
    private int tebId = 0;
    private TextView textview_foces;
    private RelativeLayout mRelativeLayout_finish;
    private TextView textview_finish;
    /**
     * Anchor view in the custom action bar under which showPopupWindow drops the menu, shifted
     * right by half of its layout width.
     */
    private RelativeLayout popview;
    private boolean isReconnectOpered = true;
/**
 * Carries a deleted dynamic's ActualCost and ActualWorkingDays strings from the worker thread in
 * getDynamic to handler case 128. That case subtracts the values from the task's totals.
 */
public class cwdata{
    public String ActualCost;
    public String ActualWorkingDays;
    public cwdata(String iActualCost,String iActualWorkingDays){
        ActualCost = iActualCost;
        ActualWorkingDays = iActualWorkingDays;
    }
}
    /**
     * The order matters. tabAdapter is built before initView, because initView calls showdetial,
     * which switches tabs through the adapter. registerCallback needs the tab views that initView
     * finds. initData comes last, once the handler, dialog and fragments exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.addActivity(this);
        setContentView(R.layout.activity_task_item_detial);
        mUpDataMsgReceiver = new UpDataMsgReceiver(mTaskItemDetialHandler);
        IntentFilter filter = new IntentFilter();
        filter.addAction("task_upadat_detial");
        registerReceiver(mUpDataMsgReceiver, filter);
        mActionBar = getActionBar();
        // The task is rebuilt from the serialized SampleTaskItem passed under "taskitem".
        // "parentlay" defaults to false when absent and only affects the popup for shelved tasks.
        mTaskItem = new TaskItem((SampleTaskItem) getIntent().getSerializableExtra("taskitem"));
        isparentlay = getIntent().getBooleanExtra("parentlay",false);
        RelativeLayout mLinearLayout = findViewById(R.id.activity_task_item_detial);
        // onTouch returns false, so the root layout never consumes touches itself. Swipe detection
        // comes from dispatchTouchEvent feeding mGestureDetector.
        mLinearLayout.setOnTouchListener(this);
        mLinearLayout.setLongClickable(true);
        mGestureDetector = new GestureDetector(this);
        AppUtils.setDefaultActionBar(this, mActionBar);
        AppUtils.setTitle(mActionBar, "任务信息");
        AppUtils.setBackListenr(mActionBar, mBackListener);
        rightbtn = (ImageView) mActionBar.getCustomView().findViewById(R.id.navRightBtn2);
        waitDialog = AppUtils.createLoadingDialog(this);
        fragments.add(new TaskItemDetialFragment());
        fragments.add(new TaskItemDynamicFragment());
        tabAdapter = new FragmentTabAdapter(this, fragments, R.id.tab_content);
        popview = mActionBar.getCustomView().findViewById(R.id.popview);
        initView();
        registerCallback();
        initData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        JPushInterface.onPause(this);
    }

    /**
     * Attaches the tab click listeners. It must run after initView, because before that mLefttTeb
     * and mRightTeb are still null.
     */
    private void registerCallback() {
        mLefttTeb.setOnClickListener(mTabLeftListener);
        mRightTeb.setOnClickListener(mTabRightListener);
    }

    private void initView() {
        mLefttTeb = findViewById(R.id.taskdetial);
        mRightTeb = findViewById(R.id.taskdynamic);
        mRightImg = findViewById(R.id.dynamictxt);
        mLefttImg = findViewById(R.id.taskdetialtxt);
        showdetial();
    }

    /**
     * Offline, only a message is shown and nothing loads. Otherwise the wait dialog is shown and
     * one worker thread starts up to three requests. The popup is prepared directly for the holder
     * or creator, or after the follow status comes back for anyone else. Then come the task
     * attachments (event 101) and the dynamic list (event 102), which in turn fetches each
     * dynamic's messages and attachments.
     */
    private void initData() {
        if (!InternetOperations.checkNetWorkState(this)) {
            AppUtils.showMessage(this, "请检查网络连接");
        } else {
            waitDialog.show();
            new Thread() {
                public void run() {
                    // The holder or creator never sees the follow item, so the follow status is
                    // not fetched for them and the popup is built at once through
                    // EVENT_INITPOPWINDOW.
                    if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder()) || AppUtils.usernRecordid.equals(mTaskItem.getmCreator()))
                        mTaskItemDetialHandler.sendEmptyMessage(EVENT_INITPOPWINDOW);
                    else
                        getConcerned();
                    getTaskAttachments();
                    getTaskDynamicItems();

                }
            }.start();
        }
    }

    /**
     * Reloads the task row so its progress can be refreshed, but only for the holder or creator.
     * Any other user just gets EVENT_HIDE_WAIT so that the dialog shown here is hidden again.
     */
    private void updataSubTask() {
        if (!InternetOperations.checkNetWorkState(this)) {
            AppUtils.showMessage(this, "请检查网络连接");
        } else {
            waitDialog.show();
            new Thread() {
                public void run() {
                    if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder()) || AppUtils.usernRecordid.equals(mTaskItem.getmCreator()))
                        updatataskdetial();
                    else
                        mTaskItemDetialHandler.sendEmptyMessage(EVENT_HIDE_WAIT);
                }
            }.start();
        }
    }
    /**
     * Reads Progress from the first Data row. An empty or missing Data array throws JSONException,
     * which is printed, and the progress stays unchanged.
     */
    private void inittaskprogress(JSONObject jObject){
        try {
            JSONObject mobj = (JSONObject) jObject.getJSONArray("Data").get(0);
            mTaskItem.setmProgress(mobj.getInt("Progress"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The reply comes back as EVENT_UPDATA_TPROGRESS (130), which hides the dialog and calls
     * inittaskprogress.
     */
    private void updatataskdetial() {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getTask(mTaskItem.getmId())), EVENT_UPDATA_TPROGRESS);
    }

    /**
     * Uses the Ex variant with two codes. A successful reply arrives as EVENT_GET_CONCER, and
     * EVENT_REGET_CONCER is the other code, whose handler case repeats the query through
     * getNetData.
     */
    private void getConcerned() {
        NetUtil.getInstance().getNetDataAllEx(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getConcer(mTaskItem.getmId())), EVENT_GET_CONCER, EVENT_REGET_CONCER);
    }
    private void getTaskAttachments(){
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getTaskAttachments(mTaskItem.getmId())), EVENT_SET_ATTACHEMENT);
    }

    /**
     * Rebuilds the task's attachment list from the Data rows. The list is cleared first, so a
     * reply replaces the old entries instead of adding duplicates. If a row lacks a field, the
     * JSONException stops the loop and leaves only the rows parsed so far. The row index is passed
     * to each FuJianItem.
     */
    private void addTaskAttachments(JSONObject jObject) {
        mTaskItem.getmFuJianItems().clear();
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject mobj = (JSONObject) data.get(i);
                FuJianItem mFuJianItem = new FuJianItem(mobj.getString("Name"), 0, mobj.getString("RecordID"), getTaskFujianPath(), i, true, true);
                mFuJianItem.setIsupload(true);
                String stroedpaht = mobj.getString("StoredPath");
                // For example, StoredPath "p", guid "g" and Name "n.doc" give source path
                // "Attachment/p/g.iAttachment" and save name "gn.doc". Prefixing the guid keeps
                // two files of the same name apart on disk.
                mFuJianItem.setSourcePath("Attachment/" + stroedpaht + "/" + mFuJianItem.getmGuid() + ".iAttachment");
                mFuJianItem.setmSaveName(mFuJianItem.getmGuid() + mobj.getString("Name"));
                mTaskItem.getmFuJianItems().add(mFuJianItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply arrives as event 102. That handler case parses the list and then fetches each
     * dynamic's messages and attachments, so those requests always follow this one.
     */
    private void getTaskDynamicItems() {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getDynamicItems(mTaskItem.getmId())), EVENT_SET_DYNAMIC);
    }
    /**
     * If the entry being deleted is the last one in the list, its own record is fetched first
     * (event 127). That lets getDynamic roll the task's progress, cost and working days back to
     * their values before the entry. Deleting any earlier entry leaves progress alone.
     */
    public void deleteDyniamic(DynamicItem mDynamicItem) {
        for(int k =0;k<mTaskItem.getmDynamicItems().size();k++) {
            if(mTaskItem.getmDynamicItems().get(k).getmProcessID().equals(mDynamicItem.getmProcessID())){
                if(k == mTaskItem.getmDynamicItems().size()-1){
                    NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getDynamic(mDynamicItem.getmProcessID())), EVENT_UPDATA_DELEDT_DYNAMIC_PROGRESS);
                }
            }
        }
        // Deletes the dynamic row, then each of its attachments, then each answer. These are sent
        // with event code 0, which no handler case handles, so their replies are ignored.
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteDynamic(mDynamicItem.getmProcessID())), 0);
        int j = 0;
        for ( j = 0; j < mDynamicItem.getmFuJianItems().size(); j++) {
            FuJianItem mFuJianItem = mDynamicItem.getmFuJianItems().get(j);
            NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAttachment(mFuJianItem.getmGuid())), 0);
        }

        for ( j = 0; j < mDynamicItem.getmAnswerItems().size(); j++) {
            AnswerItem mAnswerItem = mDynamicItem.getmAnswerItems().get(j);
            NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAnswer(mAnswerItem.getmMessageID())), 0);
        }

        // Tells the handler to hide the dialog and pass the deleted item to the dynamic fragment
        // as its message 105.
        Message msg = new Message();
        msg.what = EVENT_DELETE_DYNAMIC;
        msg.obj = mDynamicItem;
        mTaskItemDetialHandler.sendMessage(msg);
    }

    /**
     * Deletes one answer and then has the handler pass it to the dynamic fragment as message 106.
     * The delete's own reply uses code 0 and is ignored.
     */
    public void deleteAnsweer(AnswerItem mAnswerItem) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAnswer(mAnswerItem.getmMessageID())), 0);
        Message msg = new Message();
        msg.what = EVENT_DELETE_ANSWER;
        msg.obj = mAnswerItem;
        mTaskItemDetialHandler.sendMessage(msg);
    }
    /**
     * Timestamp written just before a change is sent. getDynamic and the three confirm dialogs set
     * it, and finishtaskall and updataProgress read it. It must be set before those calls, or they
     * send a stale or null time.
     */
    private String cdete;
    /**
     * Given the record of the deleted last dynamic, it reverses that entry's effect. The task is
     * written back with LastProgress and CurrentProgress, plus the entry's cost and working days
     * negated. Then message 128 carries LastProgress and the positive values so the local task
     * matches.
     */
    private void getDynamic(JSONObject jObject){
        try {
            Calendar c = Calendar.getInstance();
            // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and
            // MINUTE. MONTH counts from zero, hence the +1: month index 2 is printed as "03". The
            // result has the shape yyyy-MM-dd HH:mm with zero padding.
            cdete = String.format("%04d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))});
            JSONObject mobj = (JSONObject) jObject.getJSONArray("Data").get(0);
            final int old = mobj.getInt("LastProgress");
            final int cur = mobj.getInt("CurrentProgress");
            // The values are sent as negative deltas by prefixing a minus sign. ActualCost "3.5"
            // becomes "-3.5" and ActualWorkingDays "2" becomes "-2". The unsigned copies go to
            // cwdata for the local subtraction.
            final String ac ="-" + mobj.getString("ActualCost");
            final String at = "-" + mobj.getString("ActualWorkingDays");
            final String ac1 =mobj.getString("ActualCost");
            final String at1 = mobj.getString("ActualWorkingDays");
            // Offline, neither the server update nor message 128 is sent, though cdete has already
            // been updated.
            if (InternetOperations.checkNetWorkState(this)) {
                new Thread(){
                    public void run() {
                        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().updatataskprogress(mTaskItem.getmId(), mTaskItem.getmParentId(), cur, old, at, ac, cdete)), 0);
                        cwdata mcwdata = new cwdata(ac1,at1);
                        Message msg = new Message();
                        msg.arg1 = old;
                        msg.obj = mcwdata;
                        msg.what = EVENT_UPDATA_DELEDT_DYNAMIC_PROGRESS_SUCCESS;
                        mTaskItemDetialHandler.sendMessage(msg);
                    }
                }.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears and refills the dynamic list from the Data rows, keeping the server's order.
     * deleteDyniamic and handler case 118 treat the last element as the newest entry. Answers and
     * attachments are not filled here but by the per-item requests that follow.
     */
    private void addTaskDynamicItems(JSONObject jObject) {
        mTaskItem.getmDynamicItems().clear();
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject mobj = (JSONObject) data.get(i);
                DynamicItem mDynamicItem = new DynamicItem(mTaskItem.getmId(), mobj.getString("ProcessID"), mobj.getString("UserID"), mobj.getString("Content"), mobj.getString("WriteDate"));
                mDynamicItem.setmUserName(mobj.getString("UserName"));
                mDynamicItem.setmRUserName(mobj.getString("RealName"));
                mTaskItem.getmDynamicItems().add(mDynamicItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offline, or with no dynamics, it sends EVENT_SET_FINISH at once so the wait dialog still
     * closes. Otherwise one thread asks for every item's messages and attachments, then sends
     * EVENT_SET_FINISH.
     */
    private void getAllDMessagesAndDAttachments() {
        if (!InternetOperations.checkNetWorkState(this)) {
            AppUtils.showMessage(this, "请检查网络连接");
            mTaskItemDetialHandler.sendEmptyMessage(EVENT_SET_FINISH);
        } else {
            if (mTaskItem.getmDynamicItems().size() > 0) {
                new Thread() {
                    public void run() {
                        for (int i = 0; i < mTaskItem.getmDynamicItems().size(); i++) {
                            // The loop index i travels with the request and comes back as
                            // msg.arg1. addAllDMessages and addAllDAttachments use it to find the
                            // item, so the list must not be reordered while the replies are
                            // pending.
                            NetUtil.getInstance().getNetDataAllEx(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getDynamicMessages(mTaskItem.getmDynamicItems().get(i).getmProcessID())), EVENT_SET_DYNAMIC_MESSAGES, i);
                            NetUtil.getInstance().getNetDataAllEx(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getDynamicAttachments(mTaskItem.getmDynamicItems().get(i).getmProcessID())), EVENT_SET_DYNAMIC_ATTACHEMENTS, i);
                        }
                        mTaskItemDetialHandler.sendEmptyMessage(EVENT_SET_FINISH);
                    }
                }.start();
            } else
                mTaskItemDetialHandler.sendEmptyMessage(EVENT_SET_FINISH);
        }
    }

    /**
     * pos is the index sent with the request. The item's answers are cleared and replaced, so a
     * repeated reply does not duplicate them. A JSONException keeps only the rows parsed so far.
     */
    private void addAllDMessages(JSONObject jObject, int pos) {
        DynamicItem mDynamicItem = mTaskItem.getmDynamicItems().get(pos);
        mDynamicItem.getmAnswerItems().clear();
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject mobj = (JSONObject) data.get(i);
                AnswerItem mAnswerItem = new AnswerItem(mTaskItem.getmId(), mDynamicItem.getmProcessID(), mobj.getString("MessageID"), mobj.getString("UserID"), mobj.getString("Content"), mobj.getString("WriteDate"));
                mAnswerItem.setmUserName(mobj.getString("UserName"));
                mAnswerItem.setmRUserName(mobj.getString("RealName"));
                mDynamicItem.getmAnswerItems().add(mAnswerItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as addTaskAttachments, but the files are stored on the dynamic at pos instead
     * of the task. The source path and save name are built the same way.
     */
    private void addAllDAttachments(JSONObject jObject, int pos) {
        DynamicItem mDynamicItem = mTaskItem.getmDynamicItems().get(pos);
        mDynamicItem.getmFuJianItems().clear();
        try {
            JSONArray data = jObject.getJSONArray("Data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject mobj = (JSONObject) data.get(i);
                FuJianItem mFuJianItem = new FuJianItem(mobj.getString("Name"), 0, mobj.getString("RecordID"), getTaskFujianPath(), i, true, true);
                mFuJianItem.setIsupload(true);
                String stroedpaht = mobj.getString("StoredPath");
                mFuJianItem.setSourcePath("Attachment/" + stroedpaht + "/" + mFuJianItem.getmGuid() + ".iAttachment");
                mFuJianItem.setmSaveName(mFuJianItem.getmGuid() + mobj.getString("Name"));
                mDynamicItem.getmFuJianItems().add(mFuJianItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Any row in Data means the current user follows the task. An empty array clears the flag, and
     * a missing Data array leaves it as it was.
     */
    private void initCancer(JSONObject jObject) {

        try {
            JSONArray data = jObject.getJSONArray("Data");
            if (data.length() > 0) {
                iscancer = true;
            } else
                iscancer = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches to the detail tab and swaps the tab colours. The right action bar button is hidden
     * and then shown only when noOper is false, which needs initPopupWindowView to have run first.
     * Until then the details tab shows no menu button.
     */
    private void showdetial() {
        tebId = 0;
        tabAdapter.onCheckedChanged(tebId);
        mRightTeb.setBackgroundResource(R.drawable.shape_downloadr_btn);
        mRightImg.setTextColor(Color.rgb(90, 167, 249));
        mLefttTeb.setBackgroundResource(R.drawable.shape_downloadl_btns);
        mLefttImg.setTextColor(Color.rgb(255, 255, 255));
        AppUtils.hidRight(mActionBar);
        if (!noOper)
            AppUtils.setRightBtnText(mActionBar, mbarRightListener, "更多");
    }

    private View.OnClickListener mbarRightNewListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            creatDynamic();
        }
    };
    private View.OnClickListener mbarRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            showPopupWindow();
        }
    };

    /**
     * On the dynamic tab, the right button becomes a create button for the task holder, and only
     * while the task state is 0 or 1. Everyone else gets no right button here.
     */
    private void showdynamic() {
        tebId = 1;
        tabAdapter.onCheckedChanged(tebId);
        mRightTeb.setBackgroundResource(R.drawable.shape_downloadr_btns);
        mLefttImg.setTextColor(Color.rgb(90, 167, 249));
        mLefttTeb.setBackgroundResource(R.drawable.shape_downloadl_btn);
        mRightImg.setTextColor(Color.rgb(255, 255, 255));
        AppUtils.hidRight(mActionBar);
        if ((mTaskItem.getmState() == 0 || mTaskItem.getmState() == 1) && mTaskItem.getmHolder().equals(AppUtils.usernRecordid))
            AppUtils.setRightBtn(mActionBar, mbarRightNewListener, R.drawable.headcreat);
    }
    private View.OnClickListener mTabLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            showdetial();
        }
    };
    private View.OnClickListener mTabRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            showdynamic();
        }
    };
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };
    /**
     * Attachments go under Bribevan/Task/Fujian on external storage when it is mounted, otherwise
     * under the app's internal files directory. The directory is created if missing, and a failed
     * mkdirs is not reported.
     */
    private String getTaskFujianPath() {
        String dir;
        if (getSDPath() == null)
            dir = getApplicationContext().getFilesDir() + "/Bribevan/Task/Fujian";
        else
            dir = getSDPath() + "/" + "Bribevan" + "/" + "Task/Fujian";
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    /**
     * Returns the external storage root, or null when its state is not MEDIA_MOUNTED. Callers
     * treat null as the signal to use internal storage.
     */
    public String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        return sdDir != null ? sdDir.toString() : null;
    }

    /**
     * mMsgReceiver is unregistered before another screen opens. onResume registers it again on
     * return, so the two calls stay paired through isRegister.
     */
    private void editTask() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.putExtra("isroot", false);
        mIntent.putExtra("taskid", mTaskItem.getmId());
        mIntent.putExtra("isedit", true);
        Bundle bundle = new Bundle();
        SampleTaskItem mSampleTaskItem = new SampleTaskItem(mTaskItem);
        bundle.putSerializable("taskitem", mSampleTaskItem);
        // The editor gets the task as a SampleTaskItem plus the current attachment list.
        // Attachments are loaded by initData, so a list not yet loaded reaches the editor empty.
        bundle.putSerializable("taskfujian", mTaskItem.getmFuJianItems());
        mIntent.putExtras(bundle);
        mIntent.setClass(this, TaskNewActivity.class);
        startActivity(mIntent);
    }

    /**
     * Opens TaskNewActivity without "isedit", passing this task's id, its parent id and its
     * progress.
     */
    private void creatTask() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        Intent mIntent = new Intent();
        mIntent.putExtra("isroot", false);
        mIntent.putExtra("taskid", mTaskItem.getmId());
        mIntent.putExtra("ptaskid", mTaskItem.getmParentId());
        mIntent.putExtra("progress",mTaskItem.getmProgress());
        mIntent.setClass(this, TaskNewActivity.class);
        startActivity(mIntent);
    }

    /**
     * Opens the dynamic editor for this task. mbarRightNewListener calls it from the dynamic tab's
     * create button.
     */
    private void creatDynamic() {
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }

        Intent mIntent = new Intent();
        Bundle bundle = new Bundle();
        SampleTaskItem mSampleTaskItem = new SampleTaskItem(mTaskItem);
        bundle.putSerializable("taskitem", mSampleTaskItem);
        mIntent.putExtras(bundle);
        mIntent.setClass(this, TaskDynamicNewActivity.class);
        startActivity(mIntent);
    }
/**
 * Same as creatDynamic but adds the boolean "progress" extra set to true. It is public so that
 * other classes can start it.
 */
public void creatProgressDynamic() {
    if (isRegister) {
        isRegister = false;
        unregisterReceiver(mMsgReceiver);
    }

    Intent mIntent = new Intent();
    Bundle bundle = new Bundle();
    SampleTaskItem mSampleTaskItem = new SampleTaskItem(mTaskItem);
    bundle.putSerializable("taskitem", mSampleTaskItem);
    mIntent.putExtras(bundle);
    mIntent.putExtra("progress",true);
    mIntent.setClass(this, TaskDynamicNewActivity.class);
    startActivity(mIntent);

}
    /**
     * Runs on a worker thread from the delete dialog. It sends deletes for the task row, its
     * attachments, all its dynamics and answers, and each dynamic's attachments, all with code 0.
     * Then it posts EVENT_DELETE_TASK, which finishes the screen.
     */
    private void deleteTask() {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteTask(mTaskItem.getmId())), 0);
        int i = 0;
        for (i = 0; i < mTaskItem.getmFuJianItems().size(); i++) {
            FuJianItem mFuJianItem = mTaskItem.getmFuJianItems().get(i);
            NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAttachment(mFuJianItem.getmGuid())), 0);
        }
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAllDynamic(mTaskItem.getmId())), 0);
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAllAnswer(mTaskItem.getmId())), 0);
        for (i = 0; i < mTaskItem.getmDynamicItems().size(); i++) {
            DynamicItem mDynamicItem = mTaskItem.getmDynamicItems().get(i);
            for (int j = 0; j < mDynamicItem.getmFuJianItems().size(); j++) {
                FuJianItem mFuJianItem = mDynamicItem.getmFuJianItems().get(j);
                NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().deleteAttachment(mFuJianItem.getmGuid())), 0);
            }
        }
        mTaskItemDetialHandler.sendEmptyMessage(EVENT_DELETE_TASK);

    }

    /**
     * Reads cdete, so the confirm dialog must set it first. The reply (event 121) only hides the
     * wait dialog.
     */
    private void finishtaskall(String taskid) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().finishtaskall(taskid,cdete)), EVENT_FINISH_TASK_ALL);
    }

    /**
     * The reply is event 113. That case sets the local state to 2, tells other screens, sends the
     * notice to the subtask tree and closes the screen.
     */
    private void laytaskall(String taskid) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().layAllTask(taskid)), EVENT_LAY_TASK);
    }

    /**
     * The reply is event 115. That case sets the local state back to 1 before notifying the
     * subtasks and closing.
     */
    private void restarttaskall(String taskid) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().restartAllTask(taskid)), EVENT_RESTART_TASK);
    }

    /**
     * Goes through getNetData, which also takes the activity and the wait dialog, unlike the
     * getNetDataAll calls. Success arrives as event 116.
     */
    private void focusTask() {
        NetUtil.getInstance().getNetData(mTaskItemDetialHandler, this, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().focusTask(mTaskItem.getmId())), EVENT_FOCUS_SUCCESS, waitDialog);
    }

    private void calcleFocusTask() {
        NetUtil.getInstance().getNetData(mTaskItemDetialHandler, this, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().cancleFocusTask(mTaskItem.getmId())), EVENT_CANCLE_FOCUS_SUCCESS, waitDialog);
    }
/**
 * Sends the update with the current progress, 100, the task's own working days and cost, and
 * cdete. Its reply, EVENT_FINISH_TASK (111), broadcasts the change, notifies the subtask tree and
 * finishes the activity.
 */
private void updataProgress(){
    NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().updatataskprogress(mTaskItem.getmId(), mTaskItem.getmParentId(),mTaskItem.getmProgress(),100,mTaskItem.getmActualWorkingDays(),mTaskItem.getmActualCost(),cdete)), EVENT_FINISH_TASK);
}

    /**
     * Static with a WeakReference so that queued messages do not keep the activity alive. Once the
     * activity has been collected, every message is dropped. Messages that arrive after finish()
     * but before collection are still handled.
     */
    static class TaskItemDetialHandler extends Handler {
        WeakReference<TaskItemDetialActivity> mActivity;

        TaskItemDetialHandler(TaskItemDetialActivity activity) {
            mActivity = new WeakReference<TaskItemDetialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskItemDetialActivity theActivity = mActivity.get();
            if (theActivity != null) {
                switch (msg.what) {
                    // Cases use raw numbers. 131 is EVENT_HIDE_WAIT, 130 EVENT_UPDATA_TPROGRESS,
                    // 129 EVENT_UPDATA_SUBTASK, and so on. The 4xxx and 5003 cases have no named
                    // constants.
                    case 131:
                        theActivity.waitDialog.hide();
                        break;
                    // The reloaded progress is stored, and the dynamic fragment is told with its
                    // message 102 only while its tab is showing.
                    case 130:
                        theActivity.waitDialog.hide();
                        theActivity.inittaskprogress((JSONObject) msg.obj);
                        if (theActivity.tebId == 1)
                            ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendEmptyMessage(102);
                        break;
                    // For what 129, arg1 picks the reaction and msg.obj holds a task id. The codes
                    // 4002, 4003, 4004 and 4005 close this screen when the id is this task's. 4004
                    // for another task, and 4001, reload the progress through updataSubTask
                    // instead.
                    case 129:
                        switch (msg.arg1){
                            case 4001:
                                theActivity.updataSubTask();
                                break;
                            case 4002:
                                if (theActivity.mTaskItem.getmId().equals((String)msg.obj)) {
                                    AppUtils.showMessage(theActivity,"该任务被搁置");
                                    theActivity.finish();
                                }
                                break;
                            case 4003:
                                if (theActivity.mTaskItem.getmId().equals((String)msg.obj)) {
                                    AppUtils.showMessage(theActivity,"该任务被重启");
                                    theActivity.finish();
                                }
                                break;
                            case 4004:
                                if (theActivity.mTaskItem.getmId().equals((String)msg.obj)) {
                                    AppUtils.showMessage(theActivity,"该任务被删除");
                                    theActivity.finish();
                                }else
                                    theActivity.updataSubTask();
                                break;
                            case 4005:
                                if (theActivity.mTaskItem.getmId().equals((String)msg.obj)) {
                                    AppUtils.showMessage(theActivity,"该任务已完成");
                                    theActivity.finish();
                                }
                                break;
                            case 4006:
                                theActivity.mTaskItem.getmId().equals((String)msg.obj);
                                break;
                            default:
                                break;
                        }
                        break;
                    // Events 125 and 126 become message 103 for the detail fragment, with arg1 1
                    // or 2.
                    case 125:
                        Message msga = new Message();
                        msga.what = EVENT_SET_DYNAMIC_MESSAGES;
                        msga.arg1 = 1;
                        ((TaskItemDetialFragment) theActivity.fragments.get(0)).getmTaskItemDetialHandler().sendMessage(msga);
                        break;
                    case 126:
                        Message msgb = new Message();
                        msgb.what = EVENT_SET_DYNAMIC_MESSAGES;
                        msgb.arg1 = 2;
                        ((TaskItemDetialFragment) theActivity.fragments.get(0)).getmTaskItemDetialHandler().sendMessage(msgb);
                        break;
                    // arg1 is the LastProgress restored in getDynamic. Cost and working days are
                    // reduced by the values in cwdata. A cost of "10.75" less "2.25" is stored as
                    // "8.50". Working days "5" less "2" becomes "3". Both strings must parse as
                    // numbers, or valueOf throws.
                    case 128:
                        theActivity.mTaskItem.setmProgress(msg.arg1);
                        Intent intent88 = new Intent();
                        intent88.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent88);
                        // A restored progress of 0 also broadcasts "task_upadat_main", besides the
                        // list update sent for every restore.
                        if(msg.arg1 == 0) {
                            Intent intent = new Intent();
                            intent.setAction("task_upadat_main");
                            theActivity.sendBroadcast(intent);
                        }
                        theActivity.mTaskItem.setmActualCost(String.format("%.2f",Float.valueOf(Float.valueOf(theActivity.mTaskItem.getmActualCost())-Float.valueOf(((cwdata)msg.obj).ActualCost))));
                        theActivity.mTaskItem.setmActualWorkingDays(String.valueOf(Integer.valueOf(theActivity.mTaskItem.getmActualWorkingDays())-Integer.valueOf(((cwdata)msg.obj).ActualWorkingDays)));
                        if (theActivity.tebId == 1)
                            ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendEmptyMessage(102);
                        break;
                    // Record of the deleted last dynamic, requested by deleteDyniamic. getDynamic
                    // turns it into the rollback request and message 128.
                    case 127:
                        theActivity.getDynamic((JSONObject) msg.obj);
                        break;
                    // Follow status arrives for a user who is neither holder nor creator. The flag
                    // is set and the popup built, so the follow item shows the matching text.
                    case 107:
                        theActivity.initCancer((JSONObject) msg.obj);
                        theActivity.initPopupWindow();
                        break;
                    // The attachment list is replaced, and the detail fragment is told only while
                    // tab 0 is showing.
                    case 101:
                        theActivity.addTaskAttachments((JSONObject) msg.obj);
                        if (theActivity.tebId == 0)
                            ((TaskItemDetialFragment) theActivity.fragments.get(0)).getmTaskItemDetialHandler().sendEmptyMessage(101);
                        break;
                    // Parsing the dynamic list must come before getAllDMessagesAndDAttachments,
                    // which walks that list to request each item's messages and attachments.
                    case 102:
                        theActivity.addTaskDynamicItems((JSONObject) msg.obj);
                        theActivity.getAllDMessagesAndDAttachments();
                        break;
                    // arg1 is the dynamic's index, and msg.obj is the messages reply for case 103
                    // or the attachments reply for case 104.
                    case 103:
                        theActivity.addAllDMessages((JSONObject) msg.obj, msg.arg1);
                        break;
                    case 104:
                        theActivity.addAllDAttachments((JSONObject) msg.obj, msg.arg1);
                        break;
                    // End of the initial load. The dialog is hidden and, if the dynamic tab is
                    // showing, that fragment gets its message 101.
                    case 106:
                        theActivity.waitDialog.hide();
                        if (theActivity.tebId == 1)
                            ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendEmptyMessage(101);
                        break;
                    // After a delete, the list and main screens are told and a 4004 notice is sent
                    // for the task before closing.
                    case 109:
                        theActivity.waitDialog.hide();
                        Intent intent7 = new Intent();
                        intent7.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent7);
                        Intent intent71 = new Intent();
                        intent71.setAction("task_upadat_main");
                        theActivity.sendBroadcast(intent71);
                        theActivity.sendDeletetask();
                        theActivity.finish();
                        break;
                    // Finish completed. The screens are refreshed, the notice goes down the
                    // subtask tree, and the activity closes.
                    case 111:
                        theActivity.waitDialog.hide();
                        Intent intent8 = new Intent();
                        intent8.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent8);
                        Intent intent81 = new Intent();
                        intent81.setAction("task_upadat_main");
                        theActivity.sendBroadcast(intent81);
                        theActivity.sendFinishtask();
                        theActivity.finish();
                        break;
                    // Subtask query results for a shelve (4002), restart (4003) or finish (4005).
                    // getSubjson repeats that action for each child returned.
                    case 4002:
                        theActivity.getSubjson((JSONObject) msg.obj,4002);
                        break;
                    case 4003:
                        theActivity.getSubjson((JSONObject) msg.obj,4003);
                        break;
                    case 4005:
                        theActivity.getSubjson((JSONObject) msg.obj,4005);
                        break;
                    // Shelve done. initPopupWindow runs with state 2 before finish(), so the menu
                    // reflects the shelved state if the screen is still visible.
                    case 113:
                        theActivity.waitDialog.hide();
                        Intent intent6 = new Intent();
                        intent6.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent6);
                        Intent intent61 = new Intent();
                        intent61.setAction("task_upadat_main");
                        theActivity.sendBroadcast(intent61);
                        theActivity.mTaskItem.setmState(2);
                        theActivity.initPopupWindow();
                        theActivity.sendLaytask();
                        theActivity.finish();
                        break;
                    case 115:
                        theActivity.waitDialog.hide();
                        Intent intent5 = new Intent();
                        intent5.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent5);
                        Intent intent51 = new Intent();
                        intent51.setAction("task_upadat_main");
                        theActivity.sendBroadcast(intent51);
                        theActivity.mTaskItem.setmState(1);
                        theActivity.initPopupWindow();
                        theActivity.sendRestarttask();
                        theActivity.finish();
                        break;
                    // The failure code of getConcerned. The dialog is hidden and the follow query
                    // is sent again through getNetData with the same success and retry codes, so
                    // it retries until a success.
                    case EVENT_REGET_CONCER:
                        theActivity.waitDialog.hide();
                        NetUtil.getInstance().getNetData(theActivity.mTaskItemDetialHandler, theActivity, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getConcer(theActivity.mTaskItem.getmId())), EVENT_GET_CONCER, EVENT_REGET_CONCER, theActivity.waitDialog);
                        break;
                    // Follow succeeded. The flag is set, the popup is rebuilt, the list and main
                    // screens are told, and the activity closes. Case 117 does the same for
                    // unfollow with the flag cleared.
                    case 116:
                        theActivity.iscancer = true;
                        theActivity.initPopupWindow();
                        theActivity.waitDialog.hide();
                        Intent intent3 = new Intent();
                        intent3.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent3);
                        Intent intent31 = new Intent();
                        intent31.setAction("task_upadat_main");
                        theActivity.sendBroadcast(intent31);
                        theActivity.initPopupWindow();
                        theActivity.finish();
                        break;
                    case 117:
                        theActivity.iscancer = false;
                        theActivity.initPopupWindow();
                        theActivity.waitDialog.hide();
                        Intent intent4 = new Intent();
                        intent4.setAction("task_upadat_list");
                        theActivity.sendBroadcast(intent4);
                        Intent intent41 = new Intent();
                        intent41.setAction("task_upadat_main");
                        theActivity.sendBroadcast(intent41);
                        theActivity.initPopupWindow();
                        theActivity.finish();
                        break;
                    // A task update from elsewhere. arg1 0 forwards msg.obj to the dynamic
                    // fragment as 104. arg1 1 copies the whole task and refreshes both tabs. arg1
                    // 2 copies only the attachments and refreshes the detail tab, and the dynamic
                    // tab only if it is showing.
                    case 118:
                        if (msg.arg1 == 0) {
                            Message msg2 = new Message();
                            msg2.what = 104;
                            msg2.obj = msg.obj;
                            ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendMessage(msg2);
                        } else if (msg.arg1 == 1) {
                            // Takes the fields from the TaskItem in msg.obj into the existing
                            // mTaskItem, so the fragments keep seeing the same object.
                            theActivity.mTaskItem.setTaskItem((TaskItem) msg.obj);
                            ((TaskItemDetialFragment) theActivity.fragments.get(0)).getmTaskItemDetialHandler().sendEmptyMessage(102);
                            ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendEmptyMessage(102);
                            Message msg2 = new Message();
                            msg2.what = 103;
                            // Sends the newest dynamic, the last in the list, as message 103. The
                            // list must hold at least one item when arg1 is 1. If the update
                            // brought progress to 100, the screen closes.
                            msg2.obj = theActivity.mTaskItem.getmDynamicItems().get(theActivity.mTaskItem.getmDynamicItems().size()-1);
                            ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendMessage(msg2);
                            if(theActivity.mTaskItem.getmProgress() == 100)
                                theActivity.finish();
                        } else if (msg.arg1 == 2) {
                            theActivity.mTaskItem.setTaskItemFujian((TaskItem) msg.obj);
                            ((TaskItemDetialFragment) theActivity.fragments.get(0)).getmTaskItemDetialHandler().sendEmptyMessage(102);
                            if (theActivity.tebId == 1)
                                ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendEmptyMessage(102);
                            ((TaskItemDetialFragment) theActivity.fragments.get(0)).getmTaskItemDetialHandler().sendEmptyMessage(101);
                        }
                        break;
                    // Deletion posted by deleteDyniamic. The item goes to the dynamic fragment as
                    // its message 105.
                    case 119:
                        theActivity.waitDialog.hide();
                        Message msg5 = new Message();
                        msg5.what = 105;
                        msg5.obj = msg.obj;
                        ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendMessage(msg5);
                        break;
                    // Deletion posted by deleteAnsweer. The answer goes to the dynamic fragment as
                    // its message 106.
                    case 120:
                        theActivity.waitDialog.hide();
                        Message msg6 = new Message();
                        msg6.what = 106;
                        msg6.obj = msg.obj;
                        ((TaskItemDynamicFragment) theActivity.fragments.get(1)).getmTaskItemDynamiclHandler().sendMessage(msg6);
                        break;
                    case 121:
                        theActivity.waitDialog.hide();
                        break;
                    // 5003 has no named constant. It hides the dialog and shows a failure message.
                    case 5003:
                        theActivity.waitDialog.hide();
                        AppUtils.showMessage(theActivity, "请求失败，请检查网络，或重试");
                        break;
                    // The popup is built only while the detail tab is showing, because its menu
                    // button lives there.
                    case 122:
                        if (theActivity.tebId == 0)
                            theActivity.initPopupWindow();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        }

    }

    /**
     * Looks up a string resource by id from this activity's resources.
     */
    public String getResource(int id)
    {
        return getResources().getString(id);
    }
    /**
     * Unregisters the update receiver added in onCreate, and mMsgReceiver only if isRegister says
     * it is registered. The dialog is dismissed so it does not outlive the window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUtils.removeActivity(this);
        if (isRegister) {
            isRegister = false;
            unregisterReceiver(mMsgReceiver);
        }
        unregisterReceiver(mUpDataMsgReceiver);
        waitDialog.dismiss();
    }

    /**
     * Registers mMsgReceiver once per resume. The isRegister check avoids a second registration
     * when the activity comes back.
     */
    @Override
    public void onResume() {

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

    public Dialog getWaitDialog() {
        return waitDialog;
    }

    /**
     * Every touch event goes to the gesture detector before normal dispatch. A child view that
     * consumes the touch therefore cannot block the swipe-to-close gesture. The detector's result
     * is ignored.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returning false from these callbacks leaves tap, scroll and press handling to the views.
     */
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
     * A right swipe closes the screen when it travels farther than verticalMinDistance, moves
     * faster than minVelocity, and is more horizontal than vertical. For example, from (100, 300)
     * to (400, 350) gives dx 300 and dy 50, so it closes if 300 exceeds mRightOutX.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if ((e1.getX() - e2.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity)) {
            // a left swipe does nothing
        } else if ((e2.getX() - e1.getX() > verticalMinDistance) && (Math.abs(velocityX) > minVelocity)) {
            // a mostly horizontal right swipe closes the screen
            if (((e2.getX() - e1.getX()) > (e2.getY() - e1.getY())) && ((e2.getX() - e1.getX()) > (e1.getY() - e2.getY()))) {
                finish();
                result = true;
            }
        }

        return result;
    }

    /**
     * Fed by dispatchTouchEvent. Its listener is this activity.
     */
    private GestureDetector mGestureDetector;
    /**
     * Minimum horizontal travel, in pixels, for the close swipe, taken from AppUtils. With
     * minVelocity at 0, any nonzero horizontal speed qualifies.
     */
    private int verticalMinDistance = AppUtils.mRightOutX;
    private int minVelocity = 0;

    /**
     * Returns false so the root layout never consumes a touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * The fragments read and change the shared task through this getter and setter. The setter
     * replaces the object the handler works on.
     */
    public TaskItem getmTaskItem() {
        return mTaskItem;
    }

    public void setmTaskItem(TaskItem mTaskItem) {
        this.mTaskItem = mTaskItem;
    }
    /**
     * From the "parentlay" intent extra. It is only read for a shelved subtask, where true hides
     * the restart item and the menu button.
     */
    private boolean isparentlay = false;
    /**
     * True hides the menu button. It starts true, and the only place it changes is
     * initPopupWindowView, which does not reset it first. A branch that leaves it alone keeps the
     * value from an earlier build.
     */
    private boolean noOper = true;

    /**
     * Sends notice 4004 about this task to its holder from a worker thread. Offline, it is skipped
     * without a message.
     */
    private void sendDeletetask() {
        if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
            new Thread() {
                public void run() {
                    NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setMsgNetNvs(NetUtil.getInstance().genTaskMsgItems(4004, mTaskItem.getmHolder(), mTaskItem.getmId(), mTaskItem.getmName())), 0);
                }
            }.start();
        }
    }

    /**
     * Starts the shelve notice for this task and its subtree off the main thread, addressed to the
     * holder.
     */
    private void sendLaytask() {
        if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
            new Thread() {
                public void run() {
                    sendLaytaskAll(mTaskItem.getmId(), mTaskItem.getmName(), mTaskItem.getmHolder());
                }
            }.start();
        }
    }

    /**
     * The restart notice is addressed to the current user, not the holder or creator.
     */
    private void sendRestarttask() {
        if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
            new Thread() {
                public void run() {
                    sendRestarttaskAll(mTaskItem.getmId(), mTaskItem.getmName(), AppUtils.usernRecordid);
                }
            }.start();
        }
    }

    /**
     * The finish notice goes to the task's creator.
     */
    private void sendFinishtask() {
        if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
            new Thread() {
                public void run() {
                    sendFinishtaskAll(mTaskItem.getmId(), mTaskItem.getmName(), mTaskItem.getmCreator());
                }
            }.start();
        }
    }

    /**
     * Sends the shelve notice and then queries the subtasks with 4002 as the event code. Handler
     * case 4002 calls getSubjson, which calls this method again for each child. That recursion
     * reaches every level of the task tree until a task has no children.
     */
    private void sendLaytaskAll(String taskid, String subject, String userid) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setMsgNetNvs(NetUtil.getInstance().genTaskMsgItems(4002, userid, taskid, subject)), 0);
        getSubTask(taskid, 4002);
    }

    private void sendRestarttaskAll(String taskid, String subject, String userid) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setMsgNetNvs(NetUtil.getInstance().genTaskMsgItems(4003, userid, taskid, subject)), 0);
        getSubTask(taskid, 4003);
    }

    private void sendFinishtaskAll(String taskid, String subject, String userid) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setMsgNetNvs(NetUtil.getInstance().genTaskMsgItems(4005, userid, taskid, subject)), 0);
        getSubTask(taskid, 4005);
    }

    /**
     * The event code doubles as the message's what, so the handler knows which action to repeat on
     * each child.
     */
    private void getSubTask(String taskid, int tasktyep) {
        NetUtil.getInstance().getNetDataAll(mTaskItemDetialHandler, NetUtil.getInstance().setSqlNetNvs(TaskSqlUtil.getInstance().getSubTask(taskid)), tasktyep);
    }

    /**
     * For each returned subtask, the matching send method runs on a new worker thread. Each send
     * queries that subtask's children, continuing the walk. An empty array ends this branch, and
     * offline nothing is sent.
     */
    private void getSubjson(final JSONObject jObject, final int eventid) {
        try {
            final JSONArray data = jObject.getJSONArray("Data");
            if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
                new Thread() {
                    public void run() {
                        if (data.length() > 0) {
                            JSONObject mJSONObject;
                            for (int i = 0; i < data.length(); i++) {
                                try {
                                    mJSONObject = (JSONObject) data.get(i);
                                    // The recipient varies by action. Shelve uses each child's
                                    // Holder, restart the current user, and finish each child's
                                    // Creator, as for the parent task.
                                    switch (eventid) {
                                        case 4002:
                                            sendLaytaskAll(mJSONObject.getString("TaskID"), mJSONObject.getString("Subject"), mJSONObject.getString("Holder"));
                                            break;
                                        case 4003:
                                            sendRestarttaskAll(mJSONObject.getString("TaskID"), mJSONObject.getString("Subject"), AppUtils.usernRecordid);
                                            break;
                                        case 4005:
                                            sendFinishtaskAll(mJSONObject.getString("TaskID"), mJSONObject.getString("Subject"), mJSONObject.getString("Creator"));
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The popup and its view are rebuilt on every initPopupWindow call. A button press before the
     * first build finds popupWindow still null.
     */
    private View mPopupWindowView;
    private PopupWindow popupWindow;

    /**
     * Whether the current user follows this task. It decides between follow and unfollow in
     * mFocusListener and sets the follow item's text.
     */
    private boolean iscancer = false;

    /**
     * Toggles the menu. It drops below popview when hidden and is dismissed when already showing.
     */
    private void showPopupWindow() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(popview, popview.getLayoutParams().width / 2, 0);
        } else {
            popupWindow.dismiss();
        }
    }
    private View.OnClickListener mEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editTask();
            popupWindow.dismiss();
        }
    };

    /**
     * Asks for confirmation, then stamps cdete and runs deleteTask on a worker thread with the
     * wait dialog showing. The popup closes whether or not the dialog is confirmed.
     */
    private View.OnClickListener mDeleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(TaskItemDetialActivity.this)
                    .setTitle("删除任务").setIcon(null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Calendar c = Calendar.getInstance();
                    cdete = String.format("%04d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))});
                    if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
                        waitDialog.show();
                        new Thread() {
                            public void run() {
                                deleteTask();
                            }
                        }.start();
                    } else
                        AppUtils.showMessage(TaskItemDetialActivity.this, "请检查网络连接");
                }
            }).setNegativeButton("取消", null).show();
            popupWindow.dismiss();
        }
    };

    /**
     * After confirmation, finishtaskall and then updataProgress run on one worker thread, so both
     * use the cdete set just before.
     */
    private View.OnClickListener mFinishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(TaskItemDetialActivity.this)
                    .setTitle("结束任务").setIcon(null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Calendar c = Calendar.getInstance();
                    cdete = String.format("%04d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))});
                    if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
                        waitDialog.show();
                        new Thread() {
                            public void run() {
                                finishtaskall(mTaskItem.getmId());
                                updataProgress();
                            }
                        }.start();
                    } else
                        AppUtils.showMessage(TaskItemDetialActivity.this, "请检查网络连接");
                }
            }).setNegativeButton("取消", null).show();
            popupWindow.dismiss();
        }
    };

    /**
     * Sends unfollow when iscancer is set and follow otherwise. The result case flips the flag and
     * closes the screen.
     */
    private View.OnClickListener mFocusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (iscancer) {
                calcleFocusTask();
            } else
                focusTask();
            popupWindow.dismiss();
        }
    };

    /**
     * The dialog title follows the current state, state 1 offering to shelve and any other
     * offering to restart. The worker sends a shelve for state 1 and a restart for state 2.
     */
    private View.OnClickListener mReStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(TaskItemDetialActivity.this)
                    .setTitle(mTaskItem.getmState() == 1 ? "搁置任务" : "重启任务").setIcon(null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Calendar c = Calendar.getInstance();
                    cdete = String.format("%04d-%02d-%02d %02d:%02d", new Object[]{Integer.valueOf(c.get(1)), Integer.valueOf(c.get(2) + 1), Integer.valueOf(c.get(5)), Integer.valueOf(c.get(11)), Integer.valueOf(c.get(12))});
                    if (InternetOperations.checkNetWorkState(TaskItemDetialActivity.this)) {
                        waitDialog.show();
                        new Thread() {
                            public void run() {
                                if (mTaskItem.getmState() == 1) {
                                    laytaskall(mTaskItem.getmId());
                                } else if (mTaskItem.getmState() == 2)
                                    restarttaskall(mTaskItem.getmId());
                            }
                        }.start();
                    } else
                        AppUtils.showMessage(TaskItemDetialActivity.this, "请检查网络连接");
                }
            }).setNegativeButton("取消", null).show();
            popupWindow.dismiss();
        }
    };

    /**
     * Opens the new-task screen for this task, the menu's progress or subtask entry.
     */
    private View.OnClickListener mTaskProgressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            creatTask();
            popupWindow.dismiss();
        }
    };

    /**
     * Builds a new PopupWindow around a freshly inflated menu. Focusable and outside-touchable let
     * a tap elsewhere or the back key dismiss it.
     */
    private void initPopupWindow() {
        initPopupWindowView();
        popupWindow = new PopupWindow(mPopupWindowView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);

        popupWindow.setTouchable(true);

        // A background drawable is set because, on older platform versions, outside touches
        // dismiss a PopupWindow only when it has one.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.navBarBkColor));

        popupWindow.update();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow.dismiss();
            }
        });

    }

    /**
     * Each menu item has a matching separator row. Hiding an item usually hides its row too. After
     * setting the items, noOper decides whether the action bar gets the menu button.
     */
    private void initPopupWindowView() {
        mPopupWindowView = LayoutInflater.from(this).inflate(R.layout.popupwindowmenu, null);
        TextView textview_edit = (TextView) mPopupWindowView.findViewById(R.id.textview_edit);
        RelativeLayout mRelativeLayout_edit = mPopupWindowView.findViewById(R.id.textview_edit_line);
        textview_edit.setOnClickListener(mEditListener);
        TextView textview_delete = (TextView) mPopupWindowView.findViewById(R.id.textview_delete);
        RelativeLayout mRelativeLayout_delete = mPopupWindowView.findViewById(R.id.textview_delete_line);
        textview_delete.setOnClickListener(mDeleteListener);
        textview_finish = (TextView) mPopupWindowView.findViewById(R.id.textview_finish);
        mRelativeLayout_finish = (RelativeLayout) mPopupWindowView.findViewById(R.id.textview_finish_line);
        textview_finish.setOnClickListener(mFinishListener);
        textview_foces = (TextView) mPopupWindowView.findViewById(R.id.textview_foces);
        RelativeLayout mRelativeLayout_foces = mPopupWindowView.findViewById(R.id.textview_foces_line);
        textview_foces.setOnClickListener(mFocusListener);
        TextView textview_restare = (TextView) mPopupWindowView.findViewById(R.id.textview_restare);
        RelativeLayout mRelativeLayout_restare =  mPopupWindowView.findViewById(R.id.textview_restare_line);
        textview_restare.setOnClickListener(mReStartListener);
        TextView textview_progress_task = (TextView) mPopupWindowView.findViewById(R.id.textview_progress_task);
        textview_progress_task.setOnClickListener(mTaskProgressListener);
        // Items depend on the state (0, 1, 2 or 9) and on whether the user is holder and creator,
        // holder only, creator only, or neither. Any other state changes no item and leaves noOper
        // as before.
        switch (mTaskItem.getmState()) {
            // State 0: a creator may edit, and may delete only when getmSubTask() is 0. The holder
            // and creator both get the progress item, and other users get only the follow item.
            // noOper is cleared in every branch.
            case 0:
                if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder()) && AppUtils.usernRecordid.equals(mTaskItem.getmCreator())) {
                    textview_edit.setVisibility(View.VISIBLE);
                    if (mTaskItem.getmSubTask() == 0)
                        textview_delete.setVisibility(View.VISIBLE);
                    else {
                        textview_delete.setVisibility(View.GONE);
                        mRelativeLayout_delete.setVisibility(View.GONE);
                    }
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.VISIBLE);
                } else if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder())) {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.VISIBLE);
                } else if (AppUtils.usernRecordid.equals(mTaskItem.getmCreator())) {
                    textview_edit.setVisibility(View.VISIBLE);
                    if (mTaskItem.getmSubTask() == 0)
                        textview_delete.setVisibility(View.VISIBLE);
                    else {
                        textview_delete.setVisibility(View.GONE);
                        mRelativeLayout_delete.setVisibility(View.GONE);
                    }
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.VISIBLE);
                } else {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.VISIBLE);
                    if (iscancer) {
                        textview_foces.setText("取消关注");
                    } else
                        textview_foces.setText("关注任务");
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                }
                noOper = false;
                break;
            // State 1: delete needs no subtasks, while finish and the progress item need at least
            // one. The holder or creator also gets the item labelled as shelve. Other users get
            // only the follow item.
            case 1:
                if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder()) && AppUtils.usernRecordid.equals(mTaskItem.getmCreator())) {
                    textview_edit.setVisibility(View.VISIBLE);
                    if (mTaskItem.getmSubTask() == 0)
                        textview_delete.setVisibility(View.VISIBLE);
                    else {
                        textview_delete.setVisibility(View.GONE);
                        mRelativeLayout_delete.setVisibility(View.GONE);
                    }
                    if (mTaskItem.getmSubTask() > 0)
                        textview_finish.setVisibility(View.VISIBLE);
                    else {
                        textview_finish.setVisibility(View.GONE);
                        mRelativeLayout_finish.setVisibility(View.GONE);
                    }
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.VISIBLE);
                    textview_restare.setText("搁置任务");
                    if (mTaskItem.getmSubTask() > 0)
                        textview_progress_task.setVisibility(View.VISIBLE);
                    else {
                        textview_progress_task.setVisibility(View.GONE);
                        mRelativeLayout_restare.setVisibility(View.GONE);
                    }
                } else if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder())) {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    if (mTaskItem.getmSubTask() > 0)
                        textview_finish.setVisibility(View.VISIBLE);
                    else {
                        textview_finish.setVisibility(View.GONE);
                        mRelativeLayout_finish.setVisibility(View.GONE);
                    }
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.VISIBLE);
                    textview_restare.setText("搁置任务");
                    if (mTaskItem.getmSubTask() > 0)
                        textview_progress_task.setVisibility(View.VISIBLE);
                    else {
                        textview_progress_task.setVisibility(View.GONE);
                        mRelativeLayout_restare.setVisibility(View.GONE);
                    }
                } else if (AppUtils.usernRecordid.equals(mTaskItem.getmCreator())) {
                    textview_edit.setVisibility(View.VISIBLE);
                    if (mTaskItem.getmSubTask() == 0)
                        textview_delete.setVisibility(View.VISIBLE);
                    else {
                        textview_delete.setVisibility(View.GONE);
                        mRelativeLayout_delete.setVisibility(View.GONE);
                    }
                    if (mTaskItem.getmSubTask() > 0)
                        textview_finish.setVisibility(View.VISIBLE);
                    else {
                        textview_finish.setVisibility(View.GONE);
                        mRelativeLayout_finish.setVisibility(View.GONE);
                    }
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.VISIBLE);
                    textview_restare.setText("搁置任务");
                    if (mTaskItem.getmSubTask() > 0)
                        textview_progress_task.setVisibility(View.VISIBLE);
                    else {
                        textview_progress_task.setVisibility(View.GONE);
                        mRelativeLayout_restare.setVisibility(View.GONE);
                    }
                } else {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.VISIBLE);
                    if (iscancer) {
                        textview_foces.setText("取消关注");
                    } else
                        textview_foces.setText("关注任务");
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                }
                noOper = false;
                break;
            // State 2: the holder or creator sees only the restart item. A top-level task, one
            // with an empty parent id, always offers it, and a subtask offers it only when
            // isparentlay is false. Other users see nothing, and the right button is hidden.
            case 2:
               if(AppUtils.usernRecordid.equals(mTaskItem.getmHolder())||AppUtils.usernRecordid.equals(mTaskItem.getmCreator())){
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    if (mTaskItem.getmParentId().length() == 0) {
                        textview_restare.setText("重启任务");
                        textview_restare.setVisibility(View.VISIBLE);
                        noOper = false;
                    }
                    else {
                        if(isparentlay) {
                            textview_restare.setVisibility(View.GONE);
                            AppUtils.hidRight(mActionBar);
                            noOper = true;
                        }else {
                            textview_restare.setText("重启任务");
                            textview_restare.setVisibility(View.VISIBLE);
                            noOper = false;
                        }

                    }
                    textview_progress_task.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                }else {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    AppUtils.hidRight(mActionBar);
               }
                break;
            // State 9: the holder or creator gets no items. Another user sees only an unfollow
            // item, and only when following, which is the sole way this state clears noOper.
            case 9:
                if (AppUtils.usernRecordid.equals(mTaskItem.getmHolder()) || AppUtils.usernRecordid.equals(mTaskItem.getmCreator())) {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    textview_foces.setVisibility(View.GONE);
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                    AppUtils.hidRight(mActionBar);
                } else {
                    textview_edit.setVisibility(View.GONE);
                    mRelativeLayout_edit.setVisibility(View.GONE);
                    textview_delete.setVisibility(View.GONE);
                    mRelativeLayout_delete.setVisibility(View.GONE);
                    textview_finish.setVisibility(View.GONE);
                    mRelativeLayout_finish.setVisibility(View.GONE);
                    if (!iscancer) {
                        textview_foces.setVisibility(View.GONE);
                        AppUtils.hidRight(mActionBar);
                    }
                    else {
                        textview_foces.setVisibility(View.VISIBLE);
                        textview_foces.setText("取消关注");
                        noOper = false;
                    }
                    textview_restare.setVisibility(View.GONE);
                    mRelativeLayout_restare.setVisibility(View.GONE);
                    textview_progress_task.setVisibility(View.GONE);
                    mRelativeLayout_foces.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
        // Applies the result for whichever state was handled. No available action hides the right
        // button, and otherwise it becomes the text button that opens this popup.
        if(noOper)
            AppUtils.hidRight(mActionBar);
        else
            AppUtils.setRightBtnText(mActionBar, mbarRightListener, "更多");
    }

}
