/*
 * Asks the server to switch the current user and reports the outcome to a Handler. run checks
 * connectivity first. getchangeuser then sends a GET to Mail/SetCurrentUser.html through the
 * shared InternetOperations client, host and context. It maps the JSON reply to codes: 706 on
 * success, 1999 when the message is "not logined!!!", and 707 for the other failures it catches.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribevan.net.InternetOperations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SetUserNetTask extends NetTask {

	/**
	 * The constructor passes everything to NetTask and also keeps its own copies, which the
	 * methods in this class read.
	 */
	private String url = "";
	private Handler mHandler;
	private Context mContext;
	private int mEventCode;
	private String loginMsg;
	private String mUserid;
	public SetUserNetTask(String url, Handler mHandler, Context mContext, int eventCode,String userid) {
		super(url, mHandler, mContext, eventCode);
		this.url = url;
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.mEventCode = eventCode;
		this.mUserid =userid;
	}

	@Override
	public void run() {
		if (InternetOperations.checkNetWorkState(mContext)) {
			getchangeuser();

		} else {
			// Without a network no request is made, and the handler receives no code.
			AppUtils.showMessage(mContext, "请检查网络连接");
		}
	}
	
	public void getchangeuser() {
		HttpClient mClient = InternetOperations.getInstance().getClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// mUserid must not be null. An empty string falls back to AppUtils.usernRecordid, while
		// msg.obj on success still carries mUserid as given.
		if (mUserid.length() != 0){
			nvps.add(new BasicNameValuePair("UserID",mUserid));
		}else{
			nvps.add(new BasicNameValuePair("UserID",AppUtils.usernRecordid));
		}
		
		String urlString = InternetOperations.getInstance().createURLString("Mail/SetCurrentUser.html", URLEncodedUtils.format(nvps, "UTF-8"));
		HttpGet get = new HttpGet(urlString);
		
		try {
			try {
				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,InternetOperations.getInstance().getMhttpcontext());

				if (response.getStatusLine().getStatusCode() == 200) {
					JSONObject jObject = new JSONObject(EntityUtils.toString(response.getEntity()));
					if (jObject.has("success")) {
						if (jObject.getBoolean("success")) {
							if (mHandler != null) {
								Message msg = new Message();
								msg.what = 706;
								msg.obj = mUserid;
								mHandler.sendMessage(msg);
							}
						} else {
							// A reply without a message key makes get throw JSONException, which
							// the outer catch reports as 707.
							if(jObject.get("message").equals("not logined!!!")){
								if(mHandler != null){
									mHandler.sendEmptyMessage(1999);
								}
							}
							else{
								if (mHandler != null) {
									mHandler.sendEmptyMessage(707);
								}
							}
						}
					}else{
						if(mHandler != null){
							mHandler.sendEmptyMessage(707);
						}
					}
				}else{
					if(mHandler != null){
						mHandler.sendEmptyMessage(707);
					}
				}
				
				// Reached only when nothing above threw. It reads out the rest of the body so the
				// connection can be reused.
				response.getEntity().consumeContent();

			} catch (IOException e) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(707);
				}
			}
		} catch (ParseException e) {

			// A ParseException while reading the body is only printed, and the handler receives no
			// code.
			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(707);
			}
		}
	}
}
