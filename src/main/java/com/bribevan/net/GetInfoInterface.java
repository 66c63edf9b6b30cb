/*
 * Callback contract for network requests, with one method per kind of result. InternetOperations
 * calls onGetPartnerListEnd and onGetOffLineMsgEnd. The partner-list callback receives null when
 * no response text came back.
 */
package com.bribevan.net;

import com.bribevan.entity.Function;
import com.bribevan.entity.Partner;
import com.bribevan.entity.SalesOrderInfo;
import com.bribevan.entity.UserMessage;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public interface GetInfoInterface {
	public void onGetJSONInfoEnd(JSONObject jObject);
	public void onGetStreamInfoEnd(InputStream ins);
	public void onGetFuncsEnd(List<Function>funcs);
	public void onGetOrderInfoEnd(SalesOrderInfo orderInfo);
	public void onGetPartnerListEnd(List<Partner>partnerList);
	public void onMessageSend(Integer result);
	public void onGetOffLineMsgEnd(List<UserMessage>parse);
}
