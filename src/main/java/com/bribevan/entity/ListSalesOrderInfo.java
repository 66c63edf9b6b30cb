/*
 * Holds a serializable map from string keys to lists of ListSalesOrderItem, with string constants
 * alongside. The getter hands out the live map and the setter replaces it whole, so callers change
 * the stored lists directly.
 */
package com.bribevan.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListSalesOrderInfo implements Serializable {

	private static final long serialVersionUID = -5634271781797137394L;
	public static final String YEAR_ORDER_INFO = "年度";
	public static final String SEASON_ORDER_INFO = "季度";
	public static final String MONTH_ORDER_INFO = "月度";
	public static final String INFO = "INFO";
	public static final String CLASSES = "classes";
	/**
	 * Starts as an empty HashMap, so getOrderInfos returns null only after setOrderInfos(null).
	 */
	private Map<String, List<ListSalesOrderItem>> orderInfos = new HashMap<String, List<ListSalesOrderItem>>();

	public Map<String, List<ListSalesOrderItem>> getOrderInfos() {
		return orderInfos;
	}

	public void setOrderInfos(Map<String, List<ListSalesOrderItem>> orderInfos) {
		this.orderInfos = orderInfos;
	}

}
