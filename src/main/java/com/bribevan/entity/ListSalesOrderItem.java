package com.bribevan.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One named group of points (one line or one set of columns) of a multi-series board chart.
 */
public class ListSalesOrderItem implements Serializable {

	private static final long serialVersionUID = -2187431529436914660L;
	private String name;
	private List<SalesOrderItem> mSalesOrderItems = new ArrayList<SalesOrderItem>();

	public ListSalesOrderItem() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SalesOrderItem> getmSalesOrderItems() {
		return mSalesOrderItems;
	}
}
