/*
 * A seven-string record that travels between components inside a Parcel. writeToParcel writes the
 * fields in a fixed order, and CREATOR rebuilds an item by reading them back in that same order
 * straight into the constructor. There are no setters, so an item does not change after it is
 * built. Any of the strings may be null, because writeString and readString carry null through.
 */
package com.bribevan.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable business reminder, as Data/Reminders.html lists it.
 */
public class BussinessWarnItem implements Parcelable {

    private String serialID;
    private String caption;
    private String module;
    private String parentID;
    private String subject;
    private String memo;
    private String startTime;

    /**
     * The parameter order is also the parcel read order, since createFromParcel passes its reads
     * straight in.
     */
    public BussinessWarnItem(String serialID, String caption, String module, String parentID, String subject, String memo, String startTime) {
        this.serialID = serialID;
        this.caption = caption;
        this.module = module;
        this.parentID = parentID;
        this.subject = subject;
        this.memo = memo;
        this.startTime = startTime;
    }

    /**
     * The platform looks up this public static field by name to rebuild items from a Parcel.
     */
    public static final Creator<BussinessWarnItem> CREATOR = new Creator<BussinessWarnItem>() {
        @Override
        public BussinessWarnItem createFromParcel(Parcel in) {
            // The reads follow writeToParcel's order.
            return new BussinessWarnItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public BussinessWarnItem[] newArray(int size) {
            // The array comes back filled with nulls for the platform to fill.
            return new BussinessWarnItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field needs a write here and a read in createFromParcel at the same position; a
        // mismatch shifts every later field into the wrong one.
        dest.writeString(serialID);
        dest.writeString(caption);
        dest.writeString(module);
        dest.writeString(parentID);
        dest.writeString(subject);
        dest.writeString(memo);
        dest.writeString(startTime);
    }

    public String getSerialID() {
        return serialID;
    }

    public String getCaption() {
        return caption;
    }

    public String getModule() {
        return module;
    }

    public String getParentID() {
        return parentID;
    }

    public String getSubject() {
        return subject;
    }

    public String getMemo() {
        return memo;
    }

    public String getStartTime() {
        return startTime;
    }
}
