/*
 * Performs one HTTP GET and turns the outcome into a Message on a Handler. On success the Handler
 * gets mEventCode with the parsed JSONObject; other outcomes map to numeric codes for a failed
 * reply, not being logged in, transport errors or no network. The reply is parsed as a JSON object
 * first, and when that fails, mArrayCode decides whether the raw text is passed on, checked as a
 * JSON array, or reported as 5003. mArrayCode also selects the request path, so it and
 * mEvenFailCode must be set before run.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribevan.application.CrashHandler;
import com.bribevan.net.InternetOperations;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetTask implements Runnable{
	private String url= "";
	private Handler mHandler;
	private int mEventCode;
	/**
	 * When non-zero, this code replaces the defaults: 5003 for a not-logged-in reply and 2001 for
	 * any other reply with success false.
	 */
	private int mEvenFailCode = 0;
	/**
	 * With 0 or -1, text that is not a JSON object is forwarded unchecked. With -2, a JSON object
	 * lacking success is forwarded as a success. Any other value requires the text to parse as a
	 * JSON array.
	 */
	private int mArrayCode = 0;
	private Context mContext;
	/**
	 * The body is kept as a field so the JSONException handler can still forward the raw text
	 * after the object parse fails.
	 */
	private  String result;
	
	
	public NetTask(String url,Handler handler,Context context,int eventCode) {
		this.url = url;
		mHandler =handler;
		mContext = context;
		mEventCode = eventCode;
	}

	public int getmEvenFailCode() {
		return mEvenFailCode;
	}

	public void setmEvenFailCode(int mEvenFailCode) {
		this.mEvenFailCode = mEvenFailCode;
	}

	
	

	public int getmArrayCode() {
		return mArrayCode;
	}

	public void setmArrayCode(int mArrayCode) {
		this.mArrayCode = mArrayCode;
	}

	@Override
	public void run()
	{
		
		if(InternetOperations.checkNetWorkState(mContext))
		{
	            
	             HttpClient mClient=InternetOperations.getInstance().getClient();
	             HttpGet get=new HttpGet(url);
	             
	             JSONObject jObject;
	             
	             HttpResponse response ;
				try {
					if(mArrayCode==-1){
						// -1 sends the GET without the shared host and context, so the url has to
						// be absolute.
						response = mClient.execute(get);
					}else {
						response = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext());
					}
						if(response.getStatusLine().getStatusCode()==200)
						{
							  result= EntityUtils.toString(response.getEntity()); 
							 
							jObject = new JSONObject(result);
							response.getEntity().consumeContent();
							
							if(jObject.has("success"))
							{
								if(jObject.getBoolean("success"))
								{
									if(mHandler != null)
									{
										Message msg = new Message();
										msg.what =mEventCode;
										msg.obj =jObject;
										mHandler.sendMessage(msg);
									}
									
								}else 
									if(jObject.optString("message").equals("not logined!!!"))
										{
											// Code 1999 goes to the message service, and mHandler
											// is told, only while CrashHandler holds a service
											// intent.
											if(CrashHandler.mServiceIntent!=null){
												if(CrashHandler.getInstance().mGetMessageServiceHandler!=null){
													CrashHandler.getInstance().mGetMessageServiceHandler.sendEmptyMessage(1999);
												}
												if(mHandler!=null){
													Message msg = new Message();
													if(mEvenFailCode == 0)
													{
														msg.what = 5003;
													}else
													{
														msg.what = mEvenFailCode;
													}
													mHandler.sendMessage(msg);
												}
											}
									}else if(mHandler!=null){
											Message msg = new Message();
											if(mEvenFailCode == 0)
											{
												msg.what = 2001;
											}else
											{
												msg.what = mEvenFailCode;
											}
											mHandler.sendMessage(msg);
										}
							}else if(mHandler!=null){
								// When the success key is missing, event 10300 receives the raw
								// body string instead of the JSONObject.
								if(10300 == mEventCode)
								{
									Message msg = new Message();
									msg.what =mEventCode;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}else {
									if(mArrayCode == -2)
									{
										Message msg = new Message();
										msg.what =mEventCode;
										msg.obj =jObject;
										mHandler.sendMessage(msg);
									}else {
										Message msg = new Message();
										msg.what = 2003;
										mHandler.sendMessage(msg);
									}
								}
								
							}
						} else
						{
							// Non-200 replies are released and reported like a failed request.
							response.getEntity().consumeContent();
							if(mHandler != null){
								mHandler.sendEmptyMessage(5003);
							}
						}
					} catch (ClientProtocolException e) {
						if(mHandler != null){
							mHandler.sendEmptyMessage(5003);
						}

					e.printStackTrace();
					} catch (IOException e) {
						if(mHandler != null){
							mHandler.sendEmptyMessage(5003);
						}
						e.printStackTrace();
					} catch (ParseException e) {
					e.printStackTrace();
					
					} catch (JSONException e) {
						try {
							
							// jObject was never built here. With mArrayCode 0, the Handler
							// receives what=0 with the raw body text, so code 0 means unparsed
							// text.
							if(mArrayCode == 0)
							{
								Message msg = new Message();
								msg.what = mArrayCode;
								msg.obj = result;
								if(mHandler != null){
									mHandler.sendMessage(msg);
								}
							}else if(mArrayCode == -1){
								Message msg = new Message();
								msg.what = mArrayCode;
								msg.obj = result;
								if(mHandler != null){
									mHandler.sendMessage(msg);
								}
							}
							else 
							{
								// throws if the result is not a JSON array either
								new JSONArray(result);
								// Reached only if the text parsed as an array; the array itself is
								// discarded and the string is sent.
								if(mHandler!=null)
								{
									Message msg = new Message();
									msg.what = mArrayCode;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							}
						} catch (JSONException e1)
						{
							if(mHandler != null){
								mHandler.sendEmptyMessage(5003);
							}
							e1.printStackTrace();
						}
						
					e.printStackTrace();
					}catch (Exception e)
					{
						e.printStackTrace();
					}
		}else
		{
			if(mHandler != null){
				// Without connectivity no request is made, and the Handler gets 10006.
				mHandler.sendEmptyMessage(10006);
			}
    	}
	}
	
	
	
}
