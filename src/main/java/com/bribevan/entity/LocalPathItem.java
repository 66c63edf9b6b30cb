package com.bribevan.entity;

/**
 * One crumb of the local file browser's path. mType is 100 for an ancestor folder and 101 for the
 * folder currently listed.
 */
public class LocalPathItem {

	private String mPathName;
	private int mType;
	private String mPath;
	private String mParentPath;

	public LocalPathItem(String PathName, int Type, String Path, String ParentPath) {
		mPathName = PathName;
		mType = Type;
		mPath = Path;
		mParentPath = ParentPath;
	}

	public String getPathName() {
		return mPathName;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmPath() {
		return mPath;
	}

	public String getmParentPath() {
		return mParentPath;
	}
}
