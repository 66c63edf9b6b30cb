/*
 * Issues an HTTP GET for each URL in a list, one after another on the running thread, through the
 * shared client, host and context from InternetOperations. Only the outcome of the last URL is
 * reported to the Handler; earlier URLs are fetched and parsed, but they produce no message. It
 * reuses NetTask's constructor and replaces its single-request run with this list loop.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribevan.application.CrashHandler;
import com.bribevan.net.InternetOperations;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetListTask extends NetTask{
	private ArrayList<String> urls;
	private Handler mHandler;
	private int mEventCode;
	private Context mContext;
	/**
	 * When non-zero, this code replaces the default 2001 sent for a failed reply or a
	 * not-logged-in reply.
	 */
	private int mEvenFailCode = 0;
	
	public NetListTask(ArrayList<String> urlList ,String url,Handler handler,Context context,int eventCode) {
		super(url,handler,context,eventCode);
		urls = urlList;
		mHandler = handler;
		mContext = context;
		mEventCode = eventCode;
	}
	
	public int getmEvenFailCode() {
		return mEvenFailCode;
	}

	public void setmEvenFailCode(int mEvenFailCode) {
		this.mEvenFailCode = mEvenFailCode;
	}

	
	@Override
	public void run()
	{
		
		if(InternetOperations.checkNetWorkState(mContext))
		{
			// Every branch checks urls.size()-1==i, so with three URLs only the third produces a
			// message. An empty list sends nothing at all.
			for(int i = 0;i<urls.size();i++)
			{
				 HttpClient mClient=InternetOperations.getInstance().getClient();
	             HttpGet get=new HttpGet(urls.get(i).toString());
	             
	             JSONObject jObject;
	             try {
	            	 // Each request uses InternetOperations' host and shared HTTP context, so any
	            	 // state held in that context carries across the URLs in the list.
	            	 HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext());
						if(response.getStatusLine().getStatusCode()==200)
						{
							  String result= EntityUtils.toString(response.getEntity());  
							 jObject = new JSONObject(result);
							// The body is read into a string before the entity is released, so the
							// JSON parse does not depend on the connection.
							response.getEntity().consumeContent();
							if(jObject.has("success"))
							{
								if(jObject.getBoolean("success"))
								{
									if(mHandler != null&&urls.size()-1==i)
									{
										Message msg = new Message();
										msg.what =mEventCode;
										msg.obj =jObject;
										mHandler.sendMessage(msg);
									}
									
								}else 
									if(jObject.get("message").equals("not logined!!!"))
										{
										// Code 1999 goes to the message service only while
										// CrashHandler holds a service intent. When that intent is
										// null, a not-logged-in reply on the last URL sends
										// nothing to mHandler.
										if((urls.size()-1==i)&&(CrashHandler.mServiceIntent!=null)){
											if(CrashHandler.getInstance().mGetMessageServiceHandler!=null){
												CrashHandler.getInstance().mGetMessageServiceHandler.sendEmptyMessage(1999);
											}
											if(mHandler!=null){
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
										}
									}else
									{
										if(mHandler != null&&urls.size()-1==i)
										{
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
									}
							}else
							{
								// A 200 reply whose JSON has no success key is reported as 2003.
								if((urls.size()-1==i)&&(mHandler!=null)){
									Message msg = new Message();
									msg.what = 2003;
									mHandler.sendMessage(msg);
								}
							}
					
									
					}else
					{
						// Non-200 replies are released; on the last URL they are reported like a
						// failed request.
						response.getEntity().consumeContent();
						if((urls.size()-1==i)&&(mHandler!=null)){
							mHandler.sendEmptyMessage(5003);
						}
					}
					} catch (ClientProtocolException e) {
						if((urls.size()-1==i)&&(mHandler!=null)){
							mHandler.sendEmptyMessage(5003);
						}
					e.printStackTrace();
					} catch (IOException e) {
						if((urls.size()-1==i)&&(mHandler!=null)){
							mHandler.sendEmptyMessage(5003);
						}
						e.printStackTrace();
					} catch (ParseException e) {
					// Parse failures from EntityUtils are only logged, so the last URL sends no
					// message for them.
					e.printStackTrace();
					
					} catch (JSONException e) {
						if((urls.size()-1==i)&&(mHandler!=null)){
							mHandler.sendEmptyMessage(5003);
						}
					e.printStackTrace();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
	             
			}	
		}else
		{
			// Without connectivity no request is made, and the user sees a message through
			// AppUtils rather than the Handler getting a code.
			AppUtils.showMessage(mContext, "请检查网络连接");
    	}
	}
		
		
}
