/*
 * Models a task in mutable form, with its scalar data plus an attachment list of FuJianItem and a
 * list of DynamicItem. It is built either from a few summary values or from a SampleTaskItem, the
 * Serializable copy that omits both lists. setTaskItem and setTaskItemFujian overwrite every
 * scalar field from another TaskItem; the first then appends that item's dynamic entries, the
 * second replaces the attachment entries, so the method a caller picks decides which list is
 * refreshed.
 */
package com.bribevan.entity;

import java.util.ArrayList;

public class TaskItem {
    /**
     * Most strings start as empty text so a field nothing has set reads as an empty string; the
     * parent id and the four user names have no default and read null until set.
     */
    private String mId = "";
    private String mName = "";
    private String mDescription = "";
    private String mParentId;
    private int mAttachmentCount;
    private int mDynamicCount;
    private int mMessageCount;
    private int mState;
    private int mProgress;
    private int mSubTask;
    private String mCreator = "";
    private String mHolder = "";
    private String CreateDate = "";
    private String mPlanStartTime = "";//计划开始时间
    private String mPlanFinishTime = "";//计划结束时间
    private String mPlanWorkingDays = "";//计划工期
    private String mPlanCost = "";// 计划成本
    private String mActualStartTime = "";//实际开始时间
    private String mActualFinishTime = "";//实际结束时间
    private String mActualWorkingDays = "";//实际工期
    private String mActualCost = "";//实际成本
    private boolean isPublic;
    private String mCreatorUserName;
    private String mCreatorRUserName;
    private String mHolderUserName;
    private String mHolderRUserName;
    /**
     * Both lists are created with the object and never reassigned; their getters return these live
     * lists, so callers that add or remove entries change this item directly.
     */
    private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
    private ArrayList<DynamicItem> mDynamicItems = new ArrayList<DynamicItem>();

    /**
     * Parameters come in a different order from the fields: for example new TaskItem("7", "A", 1,
     * 50, 2, 3, 4, "0") gives state 1, progress 50, attachment count 2, dynamic count 3, message
     * count 4 and parent "0". The sixth argument, mTaskcount, is stored as the dynamic count; the
     * other strings keep their empty defaults, the sub-task count is 0 and the public flag false.
     */
    public TaskItem(String mId, String mName, int mState,int mProgress, int mAttachmentCount,int mTaskcount,int mMessageCount, String mParentId) {
        this.mId = mId;
        this.mName = mName;
        this.mAttachmentCount = mAttachmentCount;
        this.mDynamicCount = mTaskcount;
        this.mMessageCount = mMessageCount;
        this.mState = mState;
        this.mProgress = mProgress;
        this.mParentId = mParentId;
    }

    /**
     * Rebuilds a task from its serializable copy, replacing the empty-string defaults with
     * whatever the copy holds, null included; the lists stay empty because the copy carries none.
     */
    public TaskItem(SampleTaskItem mTaskItem) {
        mId = mTaskItem.getmId();
        mName = mTaskItem.getmName();
        mDescription = mTaskItem.getmDescription();
        mParentId = mTaskItem.getmParentId();
        mAttachmentCount = mTaskItem.getmAttachmentCount();
        mDynamicCount = mTaskItem.getmDynamicCount();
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
        isPublic = mTaskItem.isPublic();
    }

    /**
     * Overwrites every scalar field from the given item, then appends its dynamic items after any
     * already held, leaving the attachment list alone. Nothing is cleared first, so calling it
     * twice with the same source lists each dynamic entry twice.
     */
    public void setTaskItem(TaskItem mTaskItem) {
        mId = mTaskItem.getmId();
        mName = mTaskItem.getmName();
        mDescription = mTaskItem.getmDescription();
        mParentId = mTaskItem.getmParentId();
        mAttachmentCount = mTaskItem.getmAttachmentCount();
        // The source count is read through getmDynamiCount, the spelling this class uses for its
        // own accessor of mDynamicCount.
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
        isPublic = mTaskItem.isPublic();
        // An empty source list skips the append; the entries added are the source's own objects,
        // so both items then share them.
        if(mTaskItem.getmDynamicItems().size()>0) {
            mDynamicItems.addAll(mTaskItem.getmDynamicItems());
        }
    }

    /**
     * Overwrites the same scalar fields as setTaskItem, but refreshes the attachment list instead
     * of the dynamic list, which it leaves unchanged.
     */
    public void setTaskItemFujian(TaskItem mTaskItem) {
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
        isPublic = mTaskItem.isPublic();
        // Clearing before addAll makes the attachment list match the source's entries exactly,
        // with no earlier ones left; the added objects are shared, not copied.
        mFuJianItems.clear();
        mFuJianItems.addAll(mTaskItem.getmFuJianItems());
    }

    /**
     * The sub-task count is not a parameter of the summary constructor, so it stays 0 there until
     * setmSubTask or a copy sets it.
     */
    public int getmSubTask() {
        return mSubTask;
    }

    public void setmSubTask(int mSubTask) {
        this.mSubTask = mSubTask;
    }

    /**
     * False by default; only the constructor taking a SampleTaskItem, the two copy methods and
     * setPublic change it.
     */
    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    /**
     * Can return null, as the field has no default and the summary constructor stores its last
     * argument as given.
     */
    public String getmParentId() {
        return mParentId;
    }

    public void setmParentId(String mParentId) {
        this.mParentId = mParentId;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public int getmAttachmentCount() {
        return mAttachmentCount;
    }

    public void setmAttachmentCount(int mAttachmentCount) {
        this.mAttachmentCount = mAttachmentCount;
    }

    /**
     * Accessor pair for mDynamicCount, spelled getmDynamiCount and setmDynamiCount; callers,
     * including SampleTaskItem, use these names.
     */
    public int getmDynamiCount() {
        return mDynamicCount;
    }

    public void setmDynamiCount(int mTaskcount) {
        this.mDynamicCount = mTaskcount;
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

    public void setmPlanCost(String mPlanCost) {
        this.mPlanCost = mPlanCost;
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

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    /**
     * Returns the live attachment list, not a copy; setTaskItemFujian clears and refills it in
     * place, so a caller holding it sees the new contents.
     */
    public ArrayList<FuJianItem> getmFuJianItems() {
        return mFuJianItems;
    }

    /**
     * Returns the live dynamic list; setTaskItem appends to it in place, so a caller holding it
     * sees the added entries.
     */
    public ArrayList<DynamicItem> getmDynamicItems() {
        return mDynamicItems;
    }

    /**
     * Null until the SampleTaskItem constructor, a copy method or the setter supplies a value,
     * because the summary constructor does not take user names.
     */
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

    /**
     * Like every setter here, it stores the value without checks, so null or an empty string is
     * kept as given.
     */
    public void setmHolderRUserName(String mHolderRUserName) {
        this.mHolderRUserName = mHolderRUserName;
    }
}
