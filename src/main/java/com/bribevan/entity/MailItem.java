/*
 * Holds one mail's header data as strings: user name, mail name, date, record id, recipient names,
 * CC, local CC, BCC and mailbox id. It also holds attachment, read, selection and local flags and
 * the body content. The constructor fills the header fields and two flags. Content, read state,
 * selection and mFromId are left at their defaults until their setters run.
 */
package com.bribevan.entity;

public class MailItem{

	/**
	 * Fields are package-private, so other classes in com.bribevan.entity can change them without
	 * going through the setters.
	 */
	String mUserName;
	String mMailName;
	String mDate;
	String mRecordID;
	String mReceiveName;
	String cc;
	String mMailBoxID;
	/**
	 * Defaults to "", so getmContent does not return null unless setmContent(null) is called.
	 */
	String mContent = "";
	String mLocalCC;
	String mBCC;
	boolean mHaveAttachment;
	/**
	 * Both flags start false, and the constructor takes neither of them.
	 */
	boolean readed = false;
	boolean isselect=false;
	boolean islocal=false;
	/**
	 * No constructor argument sets this field, so it is null until setmFromId is called.
	 */
	String mFromId;
	/**
	 * RecipientNames is stored as mReceiveName. The two trailing booleans are islocal and then
	 * HaveAttachment; swapping them compiles but flips both flags.
	 */
	public MailItem(String UserName, String MailName, String RecordID, String Date,String RecipientNames,String CC,String MailBoxID,String LocalCC,String BCC,boolean islocal,boolean HaveAttachment) {
		mDate = Date;
		mMailName = MailName;
		mUserName = UserName;
		mRecordID = RecordID;
		mHaveAttachment = HaveAttachment;
		mReceiveName=RecipientNames;
		this.cc = CC;
		this.mMailBoxID=MailBoxID;
		this.islocal=islocal;;
		this.mLocalCC=LocalCC;
		this.mBCC=BCC;
	}
	
	
	
	public String getCc() {
		return cc;
	}



	public void setCc(String cc) {
		this.cc = cc;
	}



	public String getmUserName() {
		return mUserName;
	}



	public void setmUserName(String mUserName) {
		this.mUserName = mUserName;
	}



	public String getmMailName() {
		return mMailName;
	}



	public void setmMailName(String mMailName) {
		this.mMailName = mMailName;
	}



	public String getmDate() {
		return mDate;
	}



	public void setmDate(String mDate) {
		this.mDate = mDate;
	}



	public String getmRecordID() {
		return mRecordID;
	}



	public void setmRecordID(String mRecordID) {
		this.mRecordID = mRecordID;
	}



	public boolean ismHaveAttachment() {
		return mHaveAttachment;
	}



	public void setmHaveAttachment(boolean mHaveAttachment) {
		this.mHaveAttachment = mHaveAttachment;
	}



	public String getmReceiveName() {
		return mReceiveName;
	}



	public void setmReceiveName(String mReceiveName) {
		this.mReceiveName = mReceiveName;
	}



	public boolean isIsselect() {
		return isselect;
	}



	public void setIsselect(boolean isselect) {
		this.isselect = isselect;
	}



	public String getmContent() {
		return mContent;
	}



	public void setmContent(String mContent) {
		this.mContent = mContent;
	}



	public boolean isReaded() {
		return readed;
	}



	public void setReaded(boolean readed) {
		this.readed = readed;
	}



	public String getmMailBoxID() {
		return mMailBoxID;
	}



	public void setmMailBoxID(String mMailBoxID) {
		this.mMailBoxID = mMailBoxID;
	}



	public boolean isIslocal() {
		return islocal;
	}



	public void setIslocal(boolean islocal) {
		this.islocal = islocal;
	}



	public String getmLocalCC() {
		return mLocalCC;
	}



	public void setmLocalCC(String mLocalCC) {
		this.mLocalCC = mLocalCC;
	}



	public String getmBCC() {
		return mBCC;
	}



	public void setmBCC(String mBCC) {
		this.mBCC = mBCC;
	}



	public String getmFromId() {
		return mFromId;
	}



	public void setmFromId(String mFromId) {
		this.mFromId = mFromId;
	}

	
}
