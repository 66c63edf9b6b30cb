/*
 * Holds one local file-system entry for a list: path, name, parent path, an int type, a date
 * string and a selection flag. The constructor sets every field except mDate, which stays null
 * until setmDate is called.
 */
package com.bribevan.entity;

public class LocalDocumentItem {

	private String mName;
	private String mPath;
	private String mParentPath;
	private int mType;
	private String mDate;
	private boolean isSelect;
    
	/**
	 * Parameters run type, path, name, parent path, select. Name comes after path, so swapping
	 * those two strings compiles without error.
	 */
	public LocalDocumentItem(int Type,String Path,String Name,String ParentPath,boolean select) {
		mType=Type;
		mName=Name;
		isSelect=select;
		mPath=Path;
		mParentPath=ParentPath;
	}

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public String getmDate() {
		return mDate;
	}

	public int getmType() {
		return mType;
	}

	public void setmDate(String mDate) {
		this.mDate = mDate;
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

	public String getmParentPath() {
		return mParentPath;
	}

	public void setmParentPath(String mParentPath) {
		this.mParentPath = mParentPath;
	}
	
}
