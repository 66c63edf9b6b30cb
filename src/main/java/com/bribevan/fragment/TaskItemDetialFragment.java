/*
 * Shows the details of the task held by the host activity and lists its attachments as clickable
 * rows. Each time the fragment resumes, the text fields are refilled from the task. Tapping a row
 * starts a download activity and passes it that attachment. Messages sent to the handler returned
 * by getmTaskItemDetialHandler can rebuild the attachment list, refill the fields, or add or
 * remove one row; the handler holds the fragment only weakly. These messages rely on mView and
 * mInflater, so they need onCreateView to have run first.
 */
package com.bribevan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.R;
import com.bribevan.activity.TaskFuJianDowanloadActivity;
import com.bribevan.activity.TaskItemDetialActivity;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.Partner;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.TaskPartenter;
import com.bribevan.widget.MyLinearLayout;

import java.lang.ref.WeakReference;

public class TaskItemDetialFragment extends FragmentBase {

    /**
     * Set in onCreateView; every method reads the task from it, so the host must stay a
     * TaskItemDetialActivity.
     */
    private TaskItemDetialActivity mTaskItemDetialActivity;
    private View mView;
    /**
     * Creator and holder labels; initView gives them placeholder captions and initdata replaces
     * them with names from getNameEx.
     */
    private TextView mCarentText;
    private TextView mHoldText;
    /**
     * Holds one row per attachment, in the same order as the task's attachment list, because
     * deleteAttactment removes the row at the matched list index.
     */
    private MyLinearLayout mAttactmentLayer;
    private LayoutInflater mInflater;

    public static final int EVENT_SET_USER_NAME = 100;
    /**
     * These are msg.what codes for TaskItemDetialHandler; for EVENT_UPDATA_ATTACHMENT, arg1 == 1
     * means add, any other value means delete, and obj carries the FuJianItem.
     */
    public static final int EVENT_SET_ATTACHEMENT = 101;
    public static final int EVENT_REINITDATA = 102;
    public static final int EVENT_UPDATA_ATTACHMENT = 103;
    /**
     * Built when the fragment is constructed, before any view exists, so a message handled before
     * onCreateView would meet null views.
     */
    private TaskItemDetialHandler mTaskItemDetialHandler = new TaskItemDetialHandler(this);
    private View.OnClickListener mFujianOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Rows get their FuJianItem as tag in initmAttactment and addAttactment, so the cast
            // holds for every row this listener is set on.
            FuJianItem mFuJianItem = (FuJianItem) v.getTag();
            dodownload(mFuJianItem);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mInflater = inflater;
        mView = inflater.inflate(R.layout.fragment_task_item_detialex, container, false);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mTaskItemDetialActivity = (TaskItemDetialActivity) getActivity();
        initView(mView);
        return mView;
    }

    public void onResume() {
        // The fields are refilled on every resume, so task changes made while another screen was
        // open show up on return.
        initdata(mView);
        super.onResume();
    }

    private void initView(View mView) {
        RelativeLayout mRelativeLayout = (RelativeLayout) mView.findViewById(R.id.attactment_layer);
        // The block stays hidden until there is at least one attachment; INVISIBLE still reserves
        // its space in the layout.
        mRelativeLayout.setVisibility(View.INVISIBLE);

        mCarentText = (TextView) mView.findViewById(R.id.creat);

        mHoldText = (TextView) mView.findViewById(R.id.duty);
        mAttactmentLayer = (MyLinearLayout) mView.findViewById(R.id.attactment_content);
        mCarentText.setText("创建人:");
        mHoldText.setText("负责人:");
    }

    private void initdata(View mView) {
        TextView mtext = (TextView) mView.findViewById(R.id.taskname);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmName());
        mtext = (TextView) mView.findViewById(R.id.taskcontent);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmDescription());
        mCarentText.setText(getNameEx(false));
        mtext = (TextView) mView.findViewById(R.id.begin);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmPlanStartTime());
        mtext = (TextView) mView.findViewById(R.id.finish);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmPlanFinishTime());
        mtext = (TextView) mView.findViewById(R.id.worktime);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmPlanWorkingDays());
        mtext = (TextView) mView.findViewById(R.id.cost);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmPlanCost());
        mHoldText.setText(getNameEx(true));

        mtext = (TextView) mView.findViewById(R.id.rbegin);
        String tem = mTaskItemDetialActivity.getmTaskItem().getmActualStartTime();
        // Empty values show as blank. A non-empty value is cut to its first 10 characters, e.g. a
        // 19-character timestamp keeps only its leading 10. Values of 1 to 9 characters would
        // throw StringIndexOutOfBoundsException, and a null value throws at length().
        if (tem.length() != 0)
        {
            tem = tem.substring(0, 10);
        }
        else
        {
            tem = "";
        }
        mtext.setText(tem);
        mtext = (TextView) mView.findViewById(R.id.rfinish);
        tem = mTaskItemDetialActivity.getmTaskItem().getmActualFinishTime();
        if (tem.length() != 0)
        {
            tem = tem.substring(0, 10);
        }
        else
        {
            tem = "";
        }
        mtext.setText(tem);
        mtext = (TextView) mView.findViewById(R.id.rworktime);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmActualWorkingDays());
        mtext = (TextView) mView.findViewById(R.id.rcost);
        mtext.setText(mTaskItemDetialActivity.getmTaskItem().getmActualCost());
    }

    /**
     * Starts the download screen with the item in the extras under the key "fuJianItem"; the item
     * goes in through putSerializable, so FuJianItem must be Serializable.
     */
    private void dodownload(FuJianItem mFuJianItem) {
        Intent mIntent = new Intent();
        mIntent.setClass(getActivity(), TaskFuJianDowanloadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("fuJianItem",mFuJianItem);
        mIntent.putExtras(bundle);
        startActivity(mIntent);
    }

    private void initmAttactment()
    {
        // Clearing first means a repeated EVENT_SET_ATTACHEMENT rebuilds the rows rather than
        // appending duplicates.
        mAttactmentLayer.removeAllViews();
        RelativeLayout mRelativeLayout = (RelativeLayout) this.mView.findViewById(R.id.attactment_layer);
        // The attachment block, hidden in initView, is made visible here when the task has
        // at least one attachment, and in addAttactment when a row is added.
        if(mTaskItemDetialActivity.getmTaskItem().getmFuJianItems().size()>0)
        {
            mRelativeLayout.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < mTaskItemDetialActivity.getmTaskItem().getmFuJianItems().size(); i++ )
        {
            FuJianItem mFuJianItem = mTaskItemDetialActivity.getmTaskItem().getmFuJianItems().get(i);
            // Inflated with no parent, so the row gets its layout params from addView rather than
            // from the XML root.
            View mView = mInflater.inflate(R.layout.task_fujian_item,null);
            ImageView micon = (ImageView) mView.findViewById(R.id.fujian_img_big);
            TextView name = (TextView) mView.findViewById(R.id.fujian_title);
            name.setText(mFuJianItem.getmName());
            AppUtils.setfileimg(micon,mFuJianItem.getmName());
            mView.setTag(mFuJianItem);
            mView.setOnClickListener(mFujianOperListener);
            mAttactmentLayer.addView(mView);
        }
    }

    /**
     * Matches by GUID and removes the list entry and the view at the same index, e.g. deleting the
     * second of three items removes index 1 from both. It stops at the first match; with no match
     * nothing changes. The block stays visible even when the list becomes empty.
     */
    private void deleteAttactment(FuJianItem mdFuJianItem)
    {
        for (int i = 0; i < mTaskItemDetialActivity.getmTaskItem().getmFuJianItems().size(); i++ )
        {
            FuJianItem mFuJianItem = mTaskItemDetialActivity.getmTaskItem().getmFuJianItems().get(i);
            if(mdFuJianItem.getmGuid().equals(mFuJianItem.getmGuid()))
            {
                mTaskItemDetialActivity.getmTaskItem().getmFuJianItems().remove(i);
                mAttactmentLayer.removeViewAt(i--);
                break;
            }
        }
    }

    /**
     * Appends a row to the layout only, leaving the task's attachment list untouched. Because
     * deleteAttactment removes views by list index, the two line up only if the item also sits at
     * the end of that list.
     */
    private void addAttactment(FuJianItem mFuJianItem)
    {
        View mView = mInflater.inflate(R.layout.task_fujian_item,null);
        ImageView micon = (ImageView) mView.findViewById(R.id.fujian_img_big);
        TextView name = (TextView) mView.findViewById(R.id.fujian_title);
        name.setText(mFuJianItem.getmName());
        AppUtils.setfileimg(micon,mFuJianItem.getmName());
        mView.setTag(mFuJianItem);
        mView.setOnClickListener(mFujianOperListener);
        mAttactmentLayer.addView(mView);
        this.mView.findViewById(R.id.attactment_layer).setVisibility(View.VISIBLE);
    }

    /**
     * For the logged-in user, the name comes from AppUtils. Any other id is looked up in the
     * partner list by record id. Either way the result is "id(realName)" when a real name exists,
     * otherwise just the id, e.g. "u1(R1)" or "u1". An unknown id gives "".
     */
    private String getname(String id) {
        if (!id.equals(AppUtils.usernRecordid)) {
            for (int i = 0; i < TaskPartenter.getInstance().getmPartnerList().size(); i++) {
                Partner mPartner = TaskPartenter.getInstance().getmPartnerList().get(i);
                if (mPartner.getRecordId().equals(id)) {
                    return mPartner.getRealName().length() != 0 ? String.valueOf(mPartner.getId()+"(")+mPartner.getRealName()+")" : mPartner.getId();
                }
            }
            return "";
        } else {
            return  AppUtils.usernRName.length()!=0 ?  String.valueOf(AppUtils.usernName+"(")+AppUtils.usernRName+")":AppUtils.usernName;
        }
    }

    /**
     * ishold picks the holder (true) or the creator (false), preferring the R-name when it is
     * non-empty and otherwise falling back to the plain user name.
     */
    private String getNameEx(boolean ishold)
    {
        if(ishold)
        {
            return mTaskItemDetialActivity.getmTaskItem().getmHolderRUserName().length()>0?mTaskItemDetialActivity.getmTaskItem().getmHolderRUserName():mTaskItemDetialActivity.getmTaskItem().getmHolderUserName();
        }
        else
        {
            return mTaskItemDetialActivity.getmTaskItem().getmCreatorRUserName().length()>0?mTaskItemDetialActivity.getmTaskItem().getmCreatorRUserName():mTaskItemDetialActivity.getmTaskItem().getmCreatorUserName();
        }
    }

    /**
     * Being a static class with a weak reference, queued messages do not keep the fragment alive
     * after it is discarded.
     */
    public static class TaskItemDetialHandler extends Handler {
        WeakReference<TaskItemDetialFragment> mActivity;

        TaskItemDetialHandler(TaskItemDetialFragment activity) {
            mActivity = new WeakReference<TaskItemDetialFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskItemDetialFragment theActivity = mActivity.get();
            // If the fragment has been collected, the message is dropped without any action.
            if (theActivity != null) {
                switch (msg.what) {
                    case EVENT_SET_ATTACHEMENT:
                        theActivity.initmAttactment();
                        break;
                    case EVENT_REINITDATA:
                        theActivity.initdata(theActivity.mView);
                        break;
                    case EVENT_UPDATA_ATTACHMENT:
                        if (msg.arg1 == 1) {
                            theActivity.addAttactment((FuJianItem) msg.obj);
                        } else {
                            theActivity.deleteAttactment((FuJianItem) msg.obj);
                        }
                        break;

                }
                // Reached only while the fragment is alive; the base Handler implementation does
                // nothing.
                super.handleMessage(msg);
            }
        }
    }
    public TaskItemDetialHandler getmTaskItemDetialHandler() {
        return mTaskItemDetialHandler;
    }

    /**
     * Replaces the handler that callers get from the getter; messages already sent to the old
     * handler still reach this fragment through its own reference.
     */
    public void setmTaskItemDetialHandler(TaskItemDetialHandler mTaskItemDetialHandler) {
        this.mTaskItemDetialHandler = mTaskItemDetialHandler;
    }
}
