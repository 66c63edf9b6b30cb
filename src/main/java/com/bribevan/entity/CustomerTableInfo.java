/*
 * Describes one table column for display. Caption, width and field name are fixed at construction
 * and have only getters, while read-only, type, visibility and alignment are adjustable values
 * with defaults.
 */
package com.bribevan.entity;

public class CustomerTableInfo {
	private static final String TAG = "CustomerInfo";
	private String tCatpion;
	private int tWidth;
	private String tField;
	private boolean readonly = false;
	private String mType = "";
	private boolean visiable = true;
	/**
	 * Defaults to false; unlike the other fields its name is capitalised, so the setter assigns it
	 * without using this.
	 */
	private boolean Alignment = false;
	
	public CustomerTableInfo(String mTCatpion,int mTWidth,String mTField) {
		tCatpion = mTCatpion;
		tWidth = mTWidth;
		tField = mTField;
	}
	
	public boolean isVisiable() {
		return visiable;
	}
	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}
	public boolean isAlignment() {
		return Alignment;
	}
	public void setAlignment(boolean alignment) {
		Alignment = alignment;
	}
	public String gettCatpion(){
		return tCatpion;
	}
	public String getmType() {
		return mType;
	}
	public void setmType(String mType) {
		this.mType = mType;
	}
	public int gettWidth(){
		return tWidth;
	}
	public String gettField(){
		return tField;
	}
	public boolean isReadonly() {
		return readonly;
	}
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}
	
}
