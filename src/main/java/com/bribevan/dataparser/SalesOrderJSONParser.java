/*
 * Turns sales JSON into per-series lists. parse reads Data.Items, where each item has a Series
 * name and a Data array of Caption/Value/Unit entries. parse2 reads one level deeper: each of
 * those entries carries its own Data array of values and a Caption naming the group. Both store
 * each series' list under its name in the result's getOrderInfos.
 */
package com.bribevan.dataparser;

import com.bribevan.entity.ListSalesOrderInfo;
import com.bribevan.entity.ListSalesOrderItem;
import com.bribevan.entity.SalesOrderInfo;
import com.bribevan.entity.SalesOrderItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesOrderJSONParser {

	public static final String ORDER_SERIES = "Series";
	public static final String ORDER_DATA = "Data";
	public static final String ORDER_ITEMS = "Items";

	public static final String DATA_CAPTION = "Caption";
	public static final String DATA_VALUE = "Value";
	public static final String DATA_UNIT = "Unit";

	public SalesOrderInfo parse(String jString) {
		SalesOrderInfo orderInfo = new SalesOrderInfo();
		JSONObject jObject;
		try {
			// Only text that isn't a JSON object returns null. A structure error after this point
			// is printed, and the partly filled result is returned with the series read before the
			// error.
			jObject = new JSONObject(jString);
		} catch (JSONException e) {
			return null;
		}
		try {
			JSONObject orderData = jObject.getJSONObject(ORDER_DATA);
			JSONArray jArray = orderData.getJSONArray(ORDER_ITEMS);
			for (int i = 0; i < jArray.length(); i++) {
				// Null slots in either array are skipped.
				if (jArray.isNull(i))
					continue;
				JSONObject tmpJO = jArray.getJSONObject(i);
				List<SalesOrderItem> orderItem = new ArrayList<SalesOrderItem>();
				String series = tmpJO.getString(ORDER_SERIES);
				JSONArray tmpJA = tmpJO.getJSONArray(ORDER_DATA);
				for (int j = 0; j < tmpJA.length(); j++) {
					if (tmpJA.isNull(j))
						continue;
					SalesOrderItem item = new SalesOrderItem();
					JSONObject dataJO = tmpJA.getJSONObject(j);
					item.setName(dataJO.getString(DATA_CAPTION));
					// Value must be numeric; getDouble also accepts a numeric string.
					item.setMoney(dataJO.getDouble(DATA_VALUE));
					item.setUnit(dataJO.getString(DATA_UNIT));
					orderItem.add(item);
				}
				// A series is stored only after all its entries parse.
				orderInfo.getOrderInfos().put(series, orderItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderInfo;
	}
	
	
	public ListSalesOrderInfo parse2(String jString) {
		ListSalesOrderInfo orderInfo = new ListSalesOrderInfo();
		JSONObject jObject;
		try {
			jObject = new JSONObject(jString);
		} catch (JSONException e) {
			return null;
		}
		try {
			JSONObject orderData = jObject.getJSONObject(ORDER_DATA);
			JSONArray jArray = orderData.getJSONArray(ORDER_ITEMS);
			for (int i = 0; i < jArray.length(); i++) {
				if (jArray.isNull(i))
					continue;
				JSONObject tmpJO = jArray.getJSONObject(i);
				List<ListSalesOrderItem> orderItem = new ArrayList<ListSalesOrderItem>();
				String series = tmpJO.getString(ORDER_SERIES);
				JSONArray tmpJA = tmpJO.getJSONArray(ORDER_DATA);
				for (int j = 0; j < tmpJA.length(); j++) {
					if (tmpJA.isNull(j))
						continue;
					ListSalesOrderItem litem = new ListSalesOrderItem();
					JSONObject dataJO = tmpJA.getJSONObject(j);
					// Each entry here is a named group: its Data array becomes SalesOrderItems
					// appended to the group's list, and its Caption becomes the group name.
					JSONArray dataJA =  dataJO.getJSONArray(ORDER_DATA);
					
					for (int k = 0; k < dataJA.length(); k++) {
						JSONObject valueJO = (JSONObject) dataJA.get(k);
						SalesOrderItem item=new SalesOrderItem();
						item.setName(valueJO.getString(DATA_CAPTION));
						item.setUnit(valueJO.getString(DATA_UNIT));
						item.setMoney(valueJO.getDouble(DATA_VALUE));
						litem.getmSalesOrderItems().add(item);
					}
					
					litem.setName(dataJO.getString(DATA_CAPTION));
					orderItem.add(litem);
				}
				orderInfo.getOrderInfos().put(series, orderItem);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderInfo;
	}



}
