/*
 * Holds one document entry: its type code, name, identifiers, owner, size text, sharing and
 * selection flags, local path and URL, all exposed through getters and setters.
 */
package com.bribevan.entity;

public class DocumentItem {
	/**
	 * Both constructors assign mType, so this 202 initializer is replaced on every construction.
	 */
	private int mType = 202;
	private String mName = "";
	private String mDate;
	private String SerialID;
	/**
	 * The size is kept as display text, starting at "0KB", not as a byte count.
	 */
	private String mSize = "0KB";
	private String OwnerType = "";
	private String OwnerId = "";
	private boolean isSelect = false;
	private boolean isShared = false;
	private String mPath;
	private String RecordID;
	private String mUrl;
    private boolean hasdown = false;
	/**
	 * Leaves OwnerId at its empty default and mDate, mPath and mUrl null; each must be set
	 * separately.
	 */
	public DocumentItem(int mType, String mSerialID, String mName, String mRecordID, String mOwnerType, boolean mIsshared) {
		super();
		this.mType = mType;
		this.mName = mName;
		SerialID = mSerialID;
		RecordID = mRecordID;
		OwnerType  = mOwnerType;
		isShared = mIsshared;
	}


	/**
	 * Sets only the type; the name stays empty, while SerialID and RecordID stay null until their
	 * setters run.
	 */
	public DocumentItem(int mType) {
		this.mType = mType;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmDate() {
		return mDate;
	}

	public void setmDate(String mDate) {
		this.mDate = mDate;
	}

	public String getSerialID() {
		return SerialID;
	}

	public void setSerialID(String serialID) {
		SerialID = serialID;
	}

	public String getmSize() {
		return mSize;
	}

	public void setmSize(String mSize) {
		this.mSize = mSize;
	}

	public String getOwnerType() {
		return OwnerType;
	}

	public void setOwnerType(String ownerType) {
		OwnerType = ownerType;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public boolean isShared() {
		return isShared;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	public String getRecordID() {
		return RecordID;
	}

	public void setRecordID(String recordID) {
		RecordID = recordID;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getOwnerId() {
		return OwnerId;
	}

	public void setOwnerId(String ownerId) {
		OwnerId = ownerId;
	}

}
