/*
 * Holds one record with task id, process id, user id, content and a date string, all set by the
 * constructor. The user name and mRUserName stay null until their setters run. No serialVersionUID
 * is declared, so the JVM derives one from the class structure, and changing the fields changes
 * it.
 */
package com.bribevan.entity;

import java.io.Serializable;

public class SampleDynamicItem implements Serializable {

	private String mTaskID;
	private String mProcessID;
	private String mUserID;
	private String mContent;
	private String mDete;
	private String mUserName;
	/**
	 * None of the constructor arguments sets this field, so getmRUserName returns null until
	 * setmRUserName is called.
	 */
	private String mRUserName;

	/**
	 * The Date argument is stored in mDete and read back through getmDete.
	 */
	public SampleDynamicItem(String TaskID, String ProcessID, String UserID, String Content, String Date) {
		mTaskID = TaskID;
		mProcessID = ProcessID;
		mUserID = UserID;
		mContent = Content;
		mDete = Date;
		
	}

	public String getmTaskID() {
		return mTaskID;
	}

	public void setmTaskID(String mTaskID) {
		this.mTaskID = mTaskID;
	}

	public String getmProcessID() {
		return mProcessID;
	}

	public void setmProcessID(String mProcessID) {
		this.mProcessID = mProcessID;
	}

	public String getmUserID() {
		return mUserID;
	}

	public void setmUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getmDete() {
		return mDete;
	}

	public void setmDete(String mDete) {
		this.mDete = mDete;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmRUserName() {
		return mRUserName;
	}

	public void setmRUserName(String mRUserName) {
		this.mRUserName = mRUserName;
	}

}
