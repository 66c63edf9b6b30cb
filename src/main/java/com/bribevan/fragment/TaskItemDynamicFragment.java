/*
 * Shows the task held by the hosting TaskItemDetialActivity as a stack of progress posts, each
 * with its replies and attachment chips, under a round progress bar. After the view is created,
 * rows change only through TaskItemDynamiclHandler: code posts one of the EVENT_* codes, with the
 * DynamicItem or AnswerItem in msg.obj where needed, and the handler rebuilds, inserts or removes
 * rows on its looper. The post list in the activity's task item is the shared model. Rows are
 * inserted at index 0, so list entry i sits at child count - 1 - i. Deletions are confirmed or
 * checked for network here, then handed to the activity on a worker thread while its wait dialog
 * shows.
 */
package com.bribevan.fragment;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.TaskAnswerNewActivity;
import com.bribevan.activity.TaskFuJianDowanloadActivity;
import com.bribevan.activity.TaskItemDetialActivity;
import com.bribevan.entity.AnswerItem;
import com.bribevan.entity.DynamicItem;
import com.bribevan.entity.FuJianItem;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.SelectPicPopupWindow;
import com.bribevan.widget.MyLinearLayout;
import com.bribevan.widget.RoundProgressBar;

import java.lang.ref.WeakReference;

public class TaskItemDynamicFragment extends FragmentBase {
    private LayoutInflater mInflater;
    /**
     * Reassigned on every long-press-style tap of an own answer; kept as a field so
     * operAnswerlistener can dismiss the popup it belongs to.
     */
    private SelectPicPopupWindow menuWindow;
    /**
     * These are the msg.what values TaskItemDynamiclHandler switches on; they are public so code
     * holding the fragment can post them through getmTaskItemDynamiclHandler.
     */
    public static final int EVENT_SET_USER_DYNAMIC = 101;
    public static final int EVENT_SET_PROGRESS = 102;
    public static final int EVENT_ADD_DYNAMIC = 103;
    public static final int EVENT_ADD_ANSWER = 104;
    public static final int EVENT_DELETE_DYNAMIC = 105;
    public static final int EVENT_DELETE_ANSWER = 106;
    /**
     * Holds one inflated task_dynamic_item per post, with the last list entry at the top.
     */
    private LinearLayout mDynamiclyaer;
    private RoundProgressBar mRoundProgressBar;
    private TaskItemDetialActivity mTaskItemDetialActivity;
    /**
     * Built at field initialisation with no Looper argument, so it runs messages on the looper of
     * the thread that constructs the fragment.
     */
    private TaskItemDynamiclHandler mTaskItemDynamiclHandler = new TaskItemDynamiclHandler(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for the handler-driven rebuilds and inserts that run after this method returns; it
        // is set before initData so the posted EVENT_SET_USER_DYNAMIC finds it non-null.
        mInflater = inflater;
        View mView = inflater.inflate(R.layout.fragment_task_item_dynamic, container, false);
        // The cast requires the host to be a TaskItemDetialActivity, otherwise it throws
        // ClassCastException; every later read of the task item goes through this reference.
        mTaskItemDetialActivity = (TaskItemDetialActivity) getActivity();
        initView(mView);
        initData(inflater,mView);
        return mView;

    }


    private View.OnClickListener setProgressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the holder may update progress while the task is in state 0 or 1
            if (mTaskItemDetialActivity.getmTaskItem().getmState() == 0 || mTaskItemDetialActivity.getmTaskItem().getmState() == 1)
            {
                if (mTaskItemDetialActivity.getmTaskItem().getmHolder().equals(AppUtils.usernRecordid)) {
                    mTaskItemDetialActivity.creatProgressDynamic();
                }
            }

        }
    };

    private void initView(View mView) {
        mDynamiclyaer = (LinearLayout) mView.findViewById(R.id.dynamiclayer);
        mRoundProgressBar = (RoundProgressBar) mView
                .findViewById(R.id.roundProgressBar);
        // With a maximum of 100 the task's progress is drawn as a percentage, e.g. a progress of
        // 40 fills 40% of the ring.
        mRoundProgressBar.setMax(100);
        mRoundProgressBar.setProgress(mTaskItemDetialActivity.getmTaskItem().getmProgress());
        mRoundProgressBar.setOnClickListener(setProgressListener);
    }

    private void initData(LayoutInflater inflater, View mView) {
        // With no posts nothing is posted and the layer stays as inflated; otherwise the build is
        // deferred to the handler, which runs it on a later pass of the looper.
        if (mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size() > 0) {
            mTaskItemDynamiclHandler.sendEmptyMessage(EVENT_SET_USER_DYNAMIC);
        }
    }

    private void addDynamic(DynamicItem mDynamicItem) {
        View mView = mInflater.inflate(R.layout.task_dynamic_item, null);
        initDynamicView(mInflater, mView, mDynamicItem);
        LinearLayout mLinearLayout = (LinearLayout) mView.findViewById(R.id.answerlayer);
        initAnswers(mInflater, mLinearLayout, mDynamicItem);
        // Index 0 places the new post above all existing rows.
        mDynamiclyaer.addView(mView, 0);
    }

    private void addAnswer(AnswerItem mAnswerItem) {
        // Finds the post by process ID; the row for list entry i is counted from the bottom, e.g.
        // with 3 rows a match at i = 0 is child 3 - 0 - 1 = 2.
        for (int i = 0; i < mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size(); i++) {
            DynamicItem mDynamicItem = mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().get(i);
            if (mDynamicItem.getmProcessID().equals(mAnswerItem.getmProcessID())) {
                View mView = mDynamiclyaer.getChildAt(mDynamiclyaer.getChildCount() - i - 1);
                LinearLayout mLinearLayout = (LinearLayout) mView.findViewById(R.id.answerlayer);
                // The arrow header goes in only for a post's first answer, giving the same
                // header-then-rows layout initAnswers builds.
                if (mDynamicItem.getmAnswerItems().size() <= 0) {
                    View mView1 = mInflater.inflate(R.layout.dynamicanswer_arrawy_item, null);
                    mLinearLayout.addView(mView1);
                }
                View mView2 = mInflater.inflate(R.layout.dynamicanswer_item, null);
                TextView mTextView = (TextView) mView2.findViewById(R.id.answer_context);
                mTextView.setText(mAnswerItem.getmContent());
                mTextView = (TextView) mView2.findViewById(R.id.answer_context_name);
                // A non-empty RUserName is preferred; an empty one falls back to UserName, and a
                // colon is appended either way.
                if (mAnswerItem.getmRUserName().length() == 0) {
                    mTextView.setText((mAnswerItem.getmUserName() + ":"));
                } else {
                    mTextView.setText((mAnswerItem.getmRUserName() + ":"));
                }
                mTextView = (TextView) mView2.findViewById(R.id.answer_context_time);
                mTextView.setText(mAnswerItem.getmDete());
                // Only answers written by the current user get the copy/delete popup.
                if (mAnswerItem.getmUserID().equals(AppUtils.usernRecordid)) {
                    mView2.setOnClickListener(new deleteAnswerlistener(mAnswerItem));
                }
                mLinearLayout.addView(mView2);
                // The model is updated after the views, so the size check above saw the count
                // before this answer.
                mDynamicItem.getmAnswerItems().add(mAnswerItem);
                // Only the first matching post receives the answer; if no post matches, nothing is
                // added.
                break;
            }

        }
    }

    private void initDynamic(LayoutInflater inflater) {
        // Clearing first lets EVENT_SET_USER_DYNAMIC be posted again without duplicating rows.
        mDynamiclyaer.removeAllViews();
        for (int i = 0; i < mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size(); i++) {
            DynamicItem mDynamicItem = mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().get(i);
            View mView = inflater.inflate(R.layout.task_dynamic_item, null);
            initDynamicView(inflater, mView, mDynamicItem);
            LinearLayout mLinearLayout = (LinearLayout) mView.findViewById(R.id.answerlayer);
            initAnswers(inflater, mLinearLayout, mDynamicItem);
            // Inserting each at 0 reverses the order: list [A, B, C] becomes children C, B, A,
            // which is the mapping addAnswer, deleteAnswer and deleteDynamic rely on.
            mDynamiclyaer.addView(mView, 0);
        }
    }

    /**
     * Builds the header followed by one row per answer, so answer j ends up at child j + 1; a post
     * with no answers gets no header at all.
     */
    private void initAnswers(LayoutInflater inflater, LinearLayout mLinearLayout, DynamicItem mDynamicItem) {
        for (int j = 0; j < mDynamicItem.getmAnswerItems().size(); j++) {
            AnswerItem mAnswerItem = mDynamicItem.getmAnswerItems().get(j);
            View mView = inflater.inflate(R.layout.dynamicanswer_item, null);
            TextView mTextView = (TextView) mView.findViewById(R.id.answer_context);
            mTextView.setText(mAnswerItem.getmContent());
            mTextView = (TextView) mView.findViewById(R.id.answer_context_name);
            if (j == 0) {
                View mViewh = inflater.inflate(R.layout.dynamicanswer_arrawy_item, null);
                mLinearLayout.addView(mViewh);
            }
            if (mAnswerItem.getmRUserName().length() == 0) {
                mTextView.setText((mAnswerItem.getmUserName() + ":"));
            } else {
                mTextView.setText((mAnswerItem.getmRUserName() + ":"));
            }
            mTextView = (TextView) mView.findViewById(R.id.answer_context_time);
            mTextView.setText(mAnswerItem.getmDete());
            if (mAnswerItem.getmUserID().equals(AppUtils.usernRecordid)) {
                mView.setOnClickListener(new deleteAnswerlistener(mAnswerItem));
            }
            mLinearLayout.addView(mView);

        }
    }

    private void initDynamicView(LayoutInflater inflater, View mView, DynamicItem mDynamicItem) {
        TextView mtextname = (TextView) mView.findViewById(R.id.dynamicallname);
        TextView mtext = (TextView) mView.findViewById(R.id.dynamicname);
        RelativeLayout mTextView;
        // The display name is RUserName when non-empty, else UserName; the same rule is used for
        // the reply screen's username extra.
        if (mDynamicItem.getmRUserName().length() == 0) {
            mtextname.setText(mDynamicItem.getmUserName());
        } else {
            mtextname.setText(mDynamicItem.getmRUserName());
        }
        // The delete button is only live on the current user's own posts; INVISIBLE hides it but
        // keeps its space in the layout.
        if (!mDynamicItem.getmUserID().equals(AppUtils.usernRecordid)){
            mTextView = (RelativeLayout) mView.findViewById(R.id.delete_btn_layer);
            mTextView.setVisibility(View.INVISIBLE);
        } else {
            mTextView = (RelativeLayout) mView.findViewById(R.id.delete_btn_layer);
            mTextView.setOnClickListener(new deleteDynamiclistener(mDynamicItem));
        }
        // The avatar text is the first character of a non-empty RUserName, e.g. "Ann" shows "A",
        // otherwise the whole UserName.
        if (mDynamicItem.getmRUserName().length() == 0) {
            mtext.setText(mDynamicItem.getmUserName());
        } else {
            mtext.setText(mDynamicItem.getmRUserName().substring(0, 1));
        }
        TextView mtext1 = (TextView) mView.findViewById(R.id.dynamictitle);
        mtext1.setText(mDynamicItem.getmContent());
        TextView mtext2 = (TextView) mView.findViewById(R.id.dynamictime);
        mtext2.setText(mDynamicItem.getmDete());
        RelativeLayout mImageView = (RelativeLayout) mView.findViewById(R.id.answer_btn_layer);
        // The reply button opens TaskAnswerNewActivity for this particular post.
        mImageView.setOnClickListener(new addAnswerlistener(mDynamicItem));
        // With no attachments the attachment area is hidden but still takes its space.
        if (mDynamicItem.getmFuJianItems().size() == 0) {
            RelativeLayout mRelativeLayout = (RelativeLayout) mView.findViewById(R.id.attactment_layer);
            mRelativeLayout.setVisibility(View.INVISIBLE);
        } else {
            MyLinearLayout mMyLinearLayout = (MyLinearLayout) mView.findViewById(R.id.attactment_content);
            addfujianview(inflater, mMyLinearLayout, mDynamicItem);
        }
    }

    /**
     * Adds a separator between chips but not after the last one, e.g. 3 attachments give chip,
     * separator, chip, separator, chip: 5 children.
     */
    private void addfujianview(LayoutInflater inflater, MyLinearLayout mLinearLayout, DynamicItem mDynamicItem) {
        for (int j = 0; j < mDynamicItem.getmFuJianItems().size(); j++) {
            FuJianItem mFuJianItem = mDynamicItem.getmFuJianItems().get(j);
            View mView = inflater.inflate(R.layout.task_fujian_small_item, null);
            // One shared listener serves every chip; the tag carries which attachment was tapped.
            mView.setOnClickListener(mFujianOperListener);
            mView.setTag(mFuJianItem);
            ImageView micon = (ImageView) mView.findViewById(R.id.fujian_img_big);
            TextView name = (TextView) mView.findViewById(R.id.fujian_title);
            name.setText(mFuJianItem.getmName());
            AppUtils.setfileimg(micon, mFuJianItem.getmName());
            mLinearLayout.addView(mView);
            if (j != mDynamicItem.getmFuJianItems().size() - 1) {
                View mView1 = inflater.inflate(R.layout.task_fujian_black_item, null);
                mLinearLayout.addView(mView1);
            }
        }
    }

    private View.OnClickListener mFujianOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the FuJianItem set in addfujianview.
            FuJianItem mFuJianItem = (FuJianItem) v.getTag();

            dodownload(mFuJianItem);
        }
    };

    /**
     * Locates the post by process ID and the answer by message ID, then removes its row and its
     * model entry, returning after the first match.
     */
    private void deleteAnswer(AnswerItem mAnswerItem) {
        LinearLayout mLinearLayout;
        for (int i = 0; i < mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size(); i++) {
            DynamicItem mDynamicItem1 = mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().get(i);
            // Row lookup uses the post list size, e.g. with 3 posts entry i = 2 is child 0, the
            // top row.
            View mView = mDynamiclyaer.getChildAt(mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size() - i - 1);
            if (mAnswerItem.getmProcessID().equals(mDynamicItem1.getmProcessID())) {
                for (int j = 0; j < mDynamicItem1.getmAnswerItems().size(); j++) {
                    AnswerItem mAnswerItem1 = mDynamicItem1.getmAnswerItems().get(j);
                    if (mAnswerItem1.getmMessageID().equals(mAnswerItem.getmMessageID())) {
                        mLinearLayout = (LinearLayout) mView.findViewById(R.id.answerlayer);
                        // index 0 of the answer layer holds the arrow header
                        mLinearLayout.removeViewAt(j + 1);
                        mDynamicItem1.getmAnswerItems().remove(j);
                        j--;
                        // Once the last answer is gone the arrow header is removed too, so an
                        // emptied post looks like one built by initAnswers with no answers.
                        if (mDynamicItem1.getmAnswerItems().size() == 0) {
                            mLinearLayout.removeAllViews();
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Removes the first post whose process ID matches, both its row and its list entry.
     */
    private void deleteDynamic(DynamicItem mDynamicItem) {
        for (int i = 0; i < mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size(); i++) {
            DynamicItem mDynamicItem1 = mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().get(i);
            if (mDynamicItem.getmProcessID().equals(mDynamicItem1.getmProcessID())) {
                // The row is removed before the list entry because the child index is computed
                // from the current size: with 3 posts and i = 1 it is child 1, but after removing
                // the entry first it would be child 0, the wrong row.
                mDynamiclyaer.removeViewAt(mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().size() - i - 1);
                mTaskItemDetialActivity.getmTaskItem().getmDynamicItems().remove(i);
                i--;
                break;
            }
        }
    }

    /**
     * Passes the attachment to TaskFuJianDowanloadActivity under the "fuJianItem" key;
     * putSerializable requires FuJianItem to be Serializable.
     */
    private void dodownload(FuJianItem mFuJianItem) {
        Intent mIntent = new Intent();
        mIntent.setClass(TaskItemDynamicFragment.this.getActivity(), TaskFuJianDowanloadActivity.class);
        Bundle bundle = new Bundle();
        //传入变量
        bundle.putSerializable("fuJianItem", mFuJianItem);
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }


    /**
     * Lets code that holds the fragment post EVENT_* messages to update the rows.
     */
    public TaskItemDynamiclHandler getmTaskItemDynamiclHandler() {
        return mTaskItemDynamiclHandler;
    }

    public static class TaskItemDynamiclHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep the fragment alive; once it is collected,
         * incoming messages are dropped.
         */
        WeakReference<TaskItemDynamicFragment> mActivity;

        TaskItemDynamiclHandler(TaskItemDynamicFragment activity) {
            mActivity = new WeakReference<TaskItemDynamicFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskItemDynamicFragment theActivity = mActivity.get();
            if (theActivity != null) {
                // msg.obj must be a DynamicItem for the add and delete post events and an
                // AnswerItem for the answer events, or the cast fails.
                switch (msg.what) {
                    case EVENT_SET_USER_DYNAMIC:
                        theActivity.initDynamic(theActivity.mInflater);
                        break;
                    case EVENT_SET_PROGRESS:
                        // The bar exists only after initView has run; progress is re-read from the
                        // task item rather than taken from the message.
                        if (theActivity.mRoundProgressBar != null)
                            theActivity.mRoundProgressBar.setProgress(theActivity.mTaskItemDetialActivity.getmTaskItem().getmProgress());
                        break;
                    case EVENT_ADD_DYNAMIC:
                        theActivity.addDynamic((DynamicItem) msg.obj);
                        break;
                    case EVENT_ADD_ANSWER:
                        theActivity.addAnswer((AnswerItem) msg.obj);
                        break;
                    case EVENT_DELETE_DYNAMIC:
                        theActivity.deleteDynamic((DynamicItem) msg.obj);
                        break;
                    case EVENT_DELETE_ANSWER:
                        theActivity.deleteAnswer((AnswerItem) msg.obj);
                        break;
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Opens the reply screen with the post's process ID as parentid, the task ID and the post
     * author's display name.
     */
    class addAnswerlistener implements View.OnClickListener {
        private DynamicItem mDynamicItem;

        public addAnswerlistener(DynamicItem mDynamicItem) {
            this.mDynamicItem = mDynamicItem;
        }

        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent();
            mIntent.setClass(TaskItemDynamicFragment.this.getActivity(), TaskAnswerNewActivity.class);
            mIntent.putExtra("parentid", mDynamicItem.getmProcessID());
            mIntent.putExtra("taskid", mTaskItemDetialActivity.getmTaskItem().getmId());
            if (mDynamicItem.getmRUserName().length() == 0) {
                mIntent.putExtra("username", mDynamicItem.getmUserName());
            } else {
                mIntent.putExtra("username", mDynamicItem.getmRUserName());
            }
            startActivity(mIntent);
        }
    }

    class deleteAnswerlistener implements View.OnClickListener {
        private AnswerItem mAnswerItem;

        public deleteAnswerlistener(AnswerItem mAnswerItem) {
            this.mAnswerItem = mAnswerItem;
        }

        @Override
        public void onClick(View v) {

            // The popup reports button taps to an operAnswerlistener bound to this answer and is
            // shown at the bottom centre of the activity's root view.
            menuWindow = new SelectPicPopupWindow(TaskItemDynamicFragment.this.getActivity(), new operAnswerlistener(mAnswerItem));
            menuWindow.showAtLocation(TaskItemDynamicFragment.this.getActivity().findViewById(R.id.activity_task_item_detial),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        }
    }

    class deleteDynamiclistener implements View.OnClickListener {
        private DynamicItem mDynamicItem;

        public deleteDynamiclistener(DynamicItem mDynamicItem) {
            this.mDynamicItem = mDynamicItem;
        }

        @Override
        public void onClick(View v) {
            // Asks for confirmation first; the negative button has no listener, so cancelling only
            // closes the dialog.
            new AlertDialog.Builder(TaskItemDynamicFragment.this.getActivity())
                    .setTitle("删除动态")
                    .setIcon(null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a network connection only a message is shown and nothing is
                            // sent to the activity.
                            if (!InternetOperations.checkNetWorkState(TaskItemDynamicFragment.this.getActivity())) {
                                AppUtils.showMessage(TaskItemDynamicFragment.this.getActivity(), "请检查网络连接");
                            } else {
                                // The wait dialog is shown on the UI thread before the deletion is
                                // handed to the activity on a new thread, keeping that call off
                                // the main thread.
                                mTaskItemDetialActivity.getWaitDialog().show();
                                new Thread() {
                                    @Override
                                    public void run() {
                                        mTaskItemDetialActivity.deleteDyniamic(mDynamicItem);
                                    }
                                }.start();
                            }

                        }
                    })
                    .setNegativeButton("取消", null).show();
        }
    }

    class operAnswerlistener implements android.view.View.OnClickListener {
        private AnswerItem mAnswerItem;

        public operAnswerlistener(AnswerItem mAnswerItem) {
            this.mAnswerItem = mAnswerItem;
        }

        public void onClick(View v) {
            // The popup is closed for every button, before the chosen action runs.
            menuWindow.dismiss();
            switch (v.getId()) {
                // btn_take_photo copies the answer and btn_pick_photo deletes it; any other id
                // only closes the popup.
                case R.id.btn_take_photo:
                    copy(mAnswerItem);
                    break;
                case R.id.btn_pick_photo:
                    delete(mAnswerItem);
                default:
                    break;
            }
        }

    }

    private void copy(AnswerItem mAnswerItem) {
        // Puts the answer's content on the system clipboard as plain text.
        ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(mAnswerItem.getmContent());
    }

    /**
     * Unlike post deletion there is no confirmation dialog; the network check, wait dialog and
     * worker thread follow the same pattern as in deleteDynamiclistener.
     */
    private void delete(AnswerItem mAnswerItem) {
        if (!InternetOperations.checkNetWorkState(TaskItemDynamicFragment.this.getActivity())) {
            AppUtils.showMessage(TaskItemDynamicFragment.this.getActivity(), "请检查网络连接");
        } else {
            mTaskItemDetialActivity.getWaitDialog().show();
            new Thread() {
                @Override
                public void run() {
                    mTaskItemDetialActivity.deleteAnsweer(mAnswerItem);
                }
            }.start();
        }
    }

}
