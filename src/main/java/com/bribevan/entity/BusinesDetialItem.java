/*
 * Carries a name, a text and three boolean flags, all set together by the constructor and each
 * changeable afterwards through its own accessor.
 */
package com.bribevan.entity;

public class BusinesDetialItem {
	boolean isHasmap;
	boolean isHascall;
	boolean isHasmsg;

	public BusinesDetialItem(String mName, String mText, boolean isHasmap,
			boolean isHascall, boolean isHasmsg) {
		super();
		this.mName = mName;
		this.mText = mText;
		this.isHasmap = isHasmap;
		this.isHascall = isHascall;
		this.isHasmsg = isHasmsg;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmText() {
		return mText;
	}

	public void setmText(String mText) {
		this.mText = mText;
	}

	/**
	 * These fields are declared below the methods with package access, so classes in this package
	 * can read or change them without the accessors.
	 */
	String mName;
	String mText;

	public boolean isHasmap() {
		return isHasmap;
	}

	public void setHasmap(boolean isHasmap) {
		this.isHasmap = isHasmap;
	}

	public boolean isHascall() {
		return isHascall;
	}

	public void setHascall(boolean isHascall) {
		this.isHascall = isHascall;
	}

	public boolean isHasmsg() {
		return isHasmsg;
	}

	public void setHasmsg(boolean isHasmsg) {
		this.isHasmsg = isHasmsg;
	}

}
