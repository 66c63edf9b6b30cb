/*
 * Holds a caption string and a value string, set by the constructor and replaceable through
 * setters without any checks.
 */
package com.bribevan.entity;

public class UpDataItem {

    private String mCaption;
    private String mValue;

    public UpDataItem(String mCaption, String mValue) {
        this.mCaption = mCaption;
        this.mValue = mValue;
    }

    public String getmCaption() {
        return mCaption;
    }

    public void setmCaption(String mCaption) {
        this.mCaption = mCaption;
    }

    public String getmValue() {
        return mValue;
    }

    public void setmValue(String mValue) {
        this.mValue = mValue;
    }

}
