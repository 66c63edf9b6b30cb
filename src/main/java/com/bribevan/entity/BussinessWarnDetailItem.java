/*
 * Describes one name-value row with display settings. Setting the string type through setStype
 * also derives the numeric type code through measureType, so the two stay consistent unless
 * setType is called afterwards.
 */
package com.bribevan.entity;

public class BussinessWarnDetailItem {

	private String name;
	private String value;
	private String fildname = "";
	/**
	 * Starts at 0 while stype starts empty, and measureType also maps an empty string to 0.
	 */
	private int type = 0;
	private String stype = "";
	private boolean readonly = false;
	private boolean visiable = true;

	public BussinessWarnDetailItem(String mName, String mValue) {
		name = mName;
		value = mValue;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getStype() {
		return stype;
	}

	public void setStype(String stype) {
		// The code is derived before stype is stored, so a null stype fails in measureType's
		// toLowerCase before either field changes.
		this.type = measureType(stype);
		this.stype = stype;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public String getFildname() {
		return fildname;
	}

	public void setFildname(String fildname) {
		this.fildname = fildname;
	}

	public boolean isVisiable() {
		return visiable;
	}

	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}

	// phone, integer and float fields share type 1100, datetime is 1102, all others 0
	public static int measureType(String stype) {
		int type = 1100;
		// Comparisons ignore case: "DTFloat" lowers to "dtfloat" and keeps 1100, while "text"
		// matches none and drops to 0.
		if (!stype.toLowerCase().equals("phone")) {
			if (stype.toLowerCase().equals("dtdatetime")) {
				type = 1102;
			} else if (!stype.toLowerCase().equals("dtinteger") && !stype.toLowerCase().equals("dtfloat")) {
				type = 0;
			}
		}
		return type;
	}
}
