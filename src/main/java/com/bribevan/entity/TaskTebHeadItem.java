package com.bribevan.entity;

import java.util.ArrayList;

/**
 * One tab of a record's detail tables (an ISTable group of EditorInfo, or a "Children" element):
 * the table name, its caption and its columns. The columns are kept as an ArrayList because they
 * travel to the next screen through Bundle.putParcelableArrayList("tableinfo", ...).
 */
public class TaskTebHeadItem {

	private String name;
	private String caption;
	private ArrayList<CustomersTableColumnInfo> mCustomersTableColumnInfo;

	public TaskTebHeadItem(String name, String caption,
			ArrayList<CustomersTableColumnInfo> mCustomersTableColumnInfo) {
		this.name = name;
		this.caption = caption;
		this.mCustomersTableColumnInfo = mCustomersTableColumnInfo;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public ArrayList<CustomersTableColumnInfo> getmCustomersTableColumnInfo() {
		return mCustomersTableColumnInfo;
	}
}
