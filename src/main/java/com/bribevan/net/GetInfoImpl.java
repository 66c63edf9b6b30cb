/*
 * Gives an empty body to every callback of GetInfoInterface. A caller can subclass it and override
 * only the results it cares about, and every other callback does nothing.
 */
package com.bribevan.net;

import com.bribevan.entity.Function;
import com.bribevan.entity.Partner;
import com.bribevan.entity.SalesOrderInfo;
import com.bribevan.entity.UserMessage;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class GetInfoImpl implements GetInfoInterface{

	@Override
	public void onGetJSONInfoEnd(JSONObject jObject) {
		
	}

	@Override
	public void onGetStreamInfoEnd(InputStream ins) {
		
	}

	@Override
	public void onGetFuncsEnd(List<Function> funcs) {
		
	}

	@Override
	public void onGetOrderInfoEnd(SalesOrderInfo orderInfo) {
		
	}

	@Override
	public void onGetPartnerListEnd(List<Partner> partnerList) {
		
	}

	@Override
	public void onMessageSend(Integer result) {
		
	}

	@Override
	public void onGetOffLineMsgEnd(List<UserMessage> parse) {
		
	}
	
}
