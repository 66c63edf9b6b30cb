/*
 * Has the same layout as ListSalesOrderInfo, with identical constants, but maps string keys to
 * lists of SalesOrderItem. The getter exposes the live map.
 */
package com.bribevan.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesOrderInfo implements Serializable{
	private static final long serialVersionUID = -5634271781797137394L;
	public static final String YEAR_ORDER_INFO = "年度";
	public static final String SEASON_ORDER_INFO = "季度";
	public static final String MONTH_ORDER_INFO = "月度";
	public static final String INFO = "INFO";
	public static final String CLASSES = "classes";
	/**
	 * Starts as an empty HashMap; only setOrderInfos can replace it, and that includes replacing
	 * it with null.
	 */
	private Map<String, List<SalesOrderItem>> orderInfos = new HashMap<String, List<SalesOrderItem>>();
	public Map<String, List<SalesOrderItem>> getOrderInfos() {
		return orderInfos;
	}
	public void setOrderInfos(Map<String, List<SalesOrderItem>> orderInfos) {
		this.orderInfos = orderInfos;
	}

	
}
