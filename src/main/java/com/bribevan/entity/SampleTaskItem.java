/*
 * Holds a Serializable snapshot of a task's scalar data: identity, parent link, counters, state,
 * progress, creator and holder names, and the plan and actual schedule and cost strings. Its
 * constructor reads each value from a TaskItem, and TaskItem has a matching constructor that reads
 * them back from here, so a task can pass through Java serialization in this form and be rebuilt.
 * No attachment or dynamic item list is kept, so a TaskItem rebuilt from this class starts with
 * both lists empty.
 */
package com.bribevan.entity;

import java.io.Serializable;

/**
 * Every field has a plain getter and setter that neither checks nor converts, so null strings and
 * any int values are stored as given; the only constructor needs a TaskItem.
 */
public class SampleTaskItem implements Serializable {

    private String mId;
    private String mName;
    private String mDescription;
    /**
     * The parent id and the four user-name fields below can arrive null, since TaskItem gives them
     * no default, while its other strings start as empty text.
     */
    private String mParentId;
    private int mAttachmentCount;
    /**
     * Filled from TaskItem.getmDynamiCount(), whose name is spelled differently from this class's
     * getmDynamicCount() though both hold the same count.
     */
    private int mDynamicCount;
    private int mMessageCount;
    /**
     * State and progress are kept as plain ints; no range is checked here, so a progress such as
     * 150 or -1 is stored unchanged.
     */
    private int mState;
    private int mProgress;
    private int mSubTask;
    private String mCreator;
    private String mHolder;
    /**
     * Capitalised unlike its neighbours, so setCreateDate assigns it without this. and the getter
     * is getCreateDate.
     */
    private String CreateDate;
    /**
     * The plan and actual values are strings in whatever text form the source holds; nothing here
     * parses them as dates or numbers.
     */
    private String mPlanStartTime;//计划开始时间
    private String mPlanFinishTime;//计划结束时间
    private String mPlanWorkingDays;//计划工期
    private String mPlanCost;// 计划成本
    private String mActualStartTime;//实际开始时间
    private String mActualFinishTime;//实际结束时间
    private String mActualWorkingDays;//实际工期
    private String mActualCost;//实际成本
    private boolean isPublic;
    private String mCreatorUserName;
    private String mCreatorRUserName;
    private String mHolderUserName;
    private String mHolderRUserName;
    
    public int getmSubTask() {
        return mSubTask;
    }

    public void setmSubTask(int mSubTask) {
        this.mSubTask = mSubTask;
    }

    /**
     * Copies each scalar field from the given TaskItem by reference; a null argument throws
     * NullPointerException at the first getter call, and the item's FuJianItem and DynamicItem
     * lists are not read.
     */
    public SampleTaskItem(TaskItem mTaskItem) {
        mId = mTaskItem.getmId();
        mName = mTaskItem.getmName();
        mDescription = mTaskItem.getmDescription();
        mParentId = mTaskItem.getmParentId();
        mAttachmentCount = mTaskItem.getmAttachmentCount();
        mDynamicCount = mTaskItem.getmDynamiCount();
        mMessageCount = mTaskItem.getmMessageCount();
        mState = mTaskItem.getmState();
        mProgress = mTaskItem.getmProgress();
        mCreator = mTaskItem.getmCreator();
        mHolder = mTaskItem.getmHolder();
        CreateDate = mTaskItem.getCreateDate();
        mPlanStartTime = mTaskItem.getmPlanStartTime();
        mPlanFinishTime = mTaskItem.getmPlanFinishTime();
        mPlanWorkingDays = mTaskItem.getmPlanWorkingDays();
        mPlanCost = mTaskItem.getmPlanCost();
        mActualStartTime = mTaskItem.getmActualStartTime();
        mActualFinishTime = mTaskItem.getmActualFinishTime();
        mActualWorkingDays = mTaskItem.getmActualWorkingDays();
        mActualCost = mTaskItem.getmActualCost();
        mCreatorUserName = mTaskItem.getmCreatorUserName();
        mCreatorRUserName = mTaskItem.getmCreatorRUserName();
        mHolderUserName = mTaskItem.getmHolderUserName();
        mHolderRUserName = mTaskItem.getmHolderRUserName();
        mSubTask = mTaskItem.getmSubTask();
        // The public flag is copied too, so a round trip through this class keeps it.
        isPublic = mTaskItem.isPublic();
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public int getmAttachmentCount() {
        return mAttachmentCount;
    }

    public void setmAttachmentCount(int mAttachmentCount) {
        this.mAttachmentCount = mAttachmentCount;
    }

    public int getmDynamicCount() {
        return mDynamicCount;
    }

    public void setmDynamicCount(int mDynamicCount) {
        this.mDynamicCount = mDynamicCount;
    }

    public String getmCreator() {
        return mCreator;
    }

    public void setmCreator(String mCreator) {
        this.mCreator = mCreator;
    }

    public String getmHolder() {
        return mHolder;
    }

    public void setmHolder(String mHolder) {
        this.mHolder = mHolder;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getmActualStartTime() {
        return mActualStartTime;
    }

    public void setmActualStartTime(String mActualStartTime) {
        this.mActualStartTime = mActualStartTime;
    }

    public String getmActualFinishTime() {
        return mActualFinishTime;
    }

    public void setmActualFinishTime(String mActualFinishTime) {
        this.mActualFinishTime = mActualFinishTime;
    }

    public String getmActualWorkingDays() {
        return mActualWorkingDays;
    }

    public void setmActualWorkingDays(String mActualWorkingDays) {
        this.mActualWorkingDays = mActualWorkingDays;
    }

    public String getmActualCost() {
        return mActualCost;
    }

    public void setmActualCost(String mActualCost) {
        this.mActualCost = mActualCost;
    }

    public String getmCreatorUserName() {
        return mCreatorUserName;
    }

    public void setmCreatorUserName(String mCreatorUserName) {
        this.mCreatorUserName = mCreatorUserName;
    }

    public String getmCreatorRUserName() {
        return mCreatorRUserName;
    }

    public void setmCreatorRUserName(String mCreatorRUserName) {
        this.mCreatorRUserName = mCreatorRUserName;
    }

    public String getmHolderUserName() {
        return mHolderUserName;
    }

    public void setmHolderUserName(String mHolderUserName) {
        this.mHolderUserName = mHolderUserName;
    }

    public String getmHolderRUserName() {
        return mHolderRUserName;
    }

    public void setmHolderRUserName(String mHolderRUserName) {
        this.mHolderRUserName = mHolderRUserName;
    }

    /**
     * Returns the public flag as copied from the source TaskItem, unless setPublic has changed it
     * since.
     */
    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    /**
     * May return null, since TaskItem leaves its parent id unset unless a constructor or setter
     * supplies one.
     */
    public String getmParentId() {
        return mParentId;
    }

    public void setmParentId(String mParentId) {
        this.mParentId = mParentId;
    }

    public int getmMessageCount() {
        return mMessageCount;
    }

    public void setmMessageCount(int mMessageCount) {
        this.mMessageCount = mMessageCount;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }

    public int getmProgress() {
        return mProgress;
    }

    public void setmProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    /**
     * Returns the plan start text as copied; an empty string is what a TaskItem holds before
     * anything sets it.
     */
    public String getmPlanStartTime() {
        return mPlanStartTime;
    }

    public void setmPlanStartTime(String mPlanStartTime) {
        this.mPlanStartTime = mPlanStartTime;
    }

    public String getmPlanFinishTime() {
        return mPlanFinishTime;
    }

    public void setmPlanFinishTime(String mPlanFinishTime) {
        this.mPlanFinishTime = mPlanFinishTime;
    }

    public String getmPlanWorkingDays() {
        return mPlanWorkingDays;
    }

    public void setmPlanWorkingDays(String mPlanWorkingDays) {
        this.mPlanWorkingDays = mPlanWorkingDays;
    }

    public String getmPlanCost() {
        return mPlanCost;
    }

    /**
     * Like every setter here, it only changes this copy; the TaskItem it came from is left as it
     * was.
     */
    public void setmPlanCost(String mPlanCost) {
        this.mPlanCost = mPlanCost;
    }
}
