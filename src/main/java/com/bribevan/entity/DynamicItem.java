/*
 * Groups one entry with its replies and attachments. The entry's own values come either from a
 * field-by-field constructor or from a SampleDynamicItem. The AnswerItem and FuJianItem lists
 * start empty; callers fill them through the list getters or replace them whole with the setters.
 */
package com.bribevan.entity;

import java.util.ArrayList;

public class DynamicItem {

	private String mTaskID;
	private String mProcessID;
	/**
	 * The getters return these list objects themselves, so adding to a returned list changes this
	 * item.
	 */
	private ArrayList<AnswerItem> mAnswerItems = new ArrayList<AnswerItem>();
	private ArrayList<FuJianItem> mFuJianItems = new ArrayList<FuJianItem>();
	private String mUserID;
	private String mContent;
	private String mDete;
	private String mUserName;
	private String mRUserName;
	/**
	 * Leaves mUserName and mRUserName null; set them afterwards when needed.
	 */
	public DynamicItem(String mTaskID, String mProcessID,
			String mUserID, String mContent, String mDete) {
		super();
		this.mTaskID = mTaskID;
		this.mProcessID = mProcessID;
		this.mUserID = mUserID;
		this.mContent = mContent;
		this.mDete = mDete;

	}

	/**
	 * Copies the seven scalar values through the source's getters; the answer and attachment lists
	 * are not taken from the source and stay empty.
	 */
	public DynamicItem(SampleDynamicItem mSampleDynamicItem){
		this.mTaskID = mSampleDynamicItem.getmTaskID();
		this.mProcessID = mSampleDynamicItem.getmProcessID();
		this.mUserID = mSampleDynamicItem.getmUserID();
		this.mContent = mSampleDynamicItem.getmContent();
		this.mDete = mSampleDynamicItem.getmDete();
		this.mUserName = mSampleDynamicItem.getmUserName();
		this.mRUserName = mSampleDynamicItem.getmRUserName();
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

	public ArrayList<AnswerItem> getmAnswerItems() {
		return mAnswerItems;
	}

	/**
	 * Replaces the list reference rather than adding to it; passing null makes later
	 * getmAnswerItems calls return null.
	 */
	public void setmAnswerItems(ArrayList<AnswerItem> mAnswerItems) {
		this.mAnswerItems = mAnswerItems;
	}

	public ArrayList<FuJianItem> getmFuJianItems() {
		return mFuJianItems;
	}

	public void setmFuJianItems(ArrayList<FuJianItem> mFuJianItems) {
		this.mFuJianItems = mFuJianItems;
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
