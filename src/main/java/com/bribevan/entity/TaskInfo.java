/*
 * Carries one task record as an Android Parcelable so it can be passed between components.
 * writeToParcel writes the task id, the int priority and seven more strings in one order, and
 * CREATOR reads them back in that order straight into the constructor. The string constants hold
 * key names, one per field plus RecordCount and Data, for code that reads records by key; nothing
 * in this class uses them.
 */
package com.bribevan.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields are set only through the constructor and exposed only by getters, so an instance does not
 * change after it is built.
 */
public class TaskInfo implements Parcelable {

    public static final String RECORD_COUNT = "RecordCount";
    public static final String DATA = "Data";
    public static final String TASK_ID = "TaskID";
    public static final String PRIORITY = "Priority";
    public static final String USER_NAME = "UserName";
    public static final String SUBJECT = "Subject";
    public static final String RECEIVE_TIME = "ReceiveTime";
    public static final String LIMIT_TIME = "LimitTime";
    public static final String FINISH_TIME = "FinishTime";
    public static final String CONTENT = "Content";
    public static final String MODULE = "Module";
    private String taskID;
    private int priority;
    private String userName;
    private String subject;
    private String receiveTime;
    private String limitTime;
    private String finishTime;
    private String content;
    private String module;

    public TaskInfo(String taskID, int priority, String userName, String subject, String receiveTime, String limitTime, String finishTime, String content, String module) {
        this.taskID = taskID;
        this.priority = priority;
        this.userName = userName;
        this.subject = subject;
        this.receiveTime = receiveTime;
        this.limitTime = limitTime;
        this.finishTime = finishTime;
        this.content = content;
        this.module = module;
    }


    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so each read matches the constructor
            // parameter in the order writeToParcel wrote it; moving a write or a parameter swaps
            // values without any error.
            return new TaskInfo(in.readString(), in.readInt(),in.readString(),in.readString(),in.readString(), in.readString(), in.readString(), in.readString(),in.readString());
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(taskID);
        dest.writeInt(priority);
        dest.writeString(userName);
        dest.writeString(subject);
        dest.writeString(receiveTime);
        dest.writeString(limitTime);
        dest.writeString(finishTime);
        dest.writeString(content);
        dest.writeString(module);
    }

    public String getTaskID() {
        return taskID;
    }

    public int getPriority() {
        return priority;
    }

    public String getUserName() {
        return userName;
    }

    public String getSubject() {
        return subject;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public String getLimitTime() {
        return limitTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getContent() {
        return content;
    }

    public String getModule() {
        return module;
    }
}
