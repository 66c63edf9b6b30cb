/*
 * Holds one serializable reply record. Six string values are set at construction, and all eight
 * can be read and changed through plain getters and setters. Every field starts as an empty
 * string.
 */
package com.bribevan.entity;

import java.io.Serializable;

public class AnswerItem implements Serializable {
	private String mTaskID = "";
	private String mProcessID = "";
	private String mMessageID = "";
	private String mUserID = "";
	private String mUserName = "";
	/**
	 * mUserName and mRUserName are not constructor parameters, so they stay empty strings until
	 * their setters run.
	 */
	private String mRUserName = "";
	private String mContent = "";
	private String mDete = "";

	/**
	 * The parameter order differs from the field order: the user ID comes fourth, after the
	 * message ID, and content is fifth, before the date.
	 */
	public AnswerItem(String mTaskID, String mProcessID,
			String mMessageID, String mUserID, String mContent,
			String mDete) {
		super();
		this.mTaskID = mTaskID;
		this.mContent = mContent;
		this.mUserID = mUserID;
		this.mProcessID = mProcessID;
		this.mMessageID = mMessageID;
		this.mDete = mDete;

	}

	public String getmUserID() {
		return mUserID;
	}

	public void setmUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getmUserName() {
		return mUserName;
	}

	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public String getmRUserName() {
		return mRUserName;
	}

	public void setmRUserName(String mRUserName) {
		this.mRUserName = mRUserName;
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

	public String getmMessageID() {
		return mMessageID;
	}

	public void setmMessageID(String mMessageID) {
		this.mMessageID = mMessageID;
	}

	public String getmDete() {
		return mDete;
	}

	public void setmDete(String mDete) {
		this.mDete = mDete;
	}
}
