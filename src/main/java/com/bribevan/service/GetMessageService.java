/*
 * Keeps a long-poll loop open to the server's comet endpoint on a background thread, and turns
 * each reply into broadcasts that only this app's package receives. GetMessageFromSvr sends the
 * same GET again and again through the shared AndroidHttpClient and posts each 200 body to
 * GetMessageServiceHandler as what 1. The handler reads the body as one JSON object and dispatches
 * it by its "type" field, or falls back to a JSON array that parseMessage handles item by item.
 * Other what codes stop the service, end the process, or set the reconnect flags isdesconnect,
 * isdoconnect and isshowconnect, and only handler code touches these flags. onCreate builds the
 * thread and client that onStartCommand starts and onDestroy interrupts and closes.
 */
package com.bribevan.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bribevan.activity.MainFuncsActivity;
import com.bribevan.application.CrashHandler;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.SystemMessage;
import com.bribevan.entity.UserMessage;
import com.bribevan.net.InternetOperations;
import com.bribevan.net.MessageReaded;
import com.bribevan.net.SendDataToSvr;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.ReloginManagement;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class GetMessageService.
 */
public class GetMessageService extends Service {
	/**
	 * Set true when a kickout or disconnect arrives. While it is true, later "disconnect" messages
	 * are ignored, so the user gets one disconnect notice until what 1998 clears the flag.
	 */
	private boolean isdesconnect = false;
	/**
	 * True while a reconnect is in progress: what 2004 sets it, and 1998 and 1997 clear it. While
	 * it is true, what 1999 shows a "reconnecting" notice instead of calling
	 * ReloginManagement.disContentFlag.
	 */
	private boolean isdoconnect = false;
	/**
	 * The Class GetMessageServiceHandler.
	 */
	public static class GetMessageServiceHandler extends Handler 
	{

		/** The m activity. */
		WeakReference<GetMessageService> mActivity;

		/**
		 * Instantiates a new gets the message service handler.
		 *
		 * @param activity the activity
		 */
		GetMessageServiceHandler(GetMessageService activity) {
			mActivity = new WeakReference<GetMessageService>(activity);
		}

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			GetMessageService theActivity = mActivity.get();
			if(theActivity!=null)
			{
				// The thread sends what 0 when it cannot build its request. The login flag is
				// cleared and committed synchronously before System.exit(1) ends the process, so
				// the flag is on disk before the process exits.
				if (msg.what == 0) {
					SharedPreferences sharedPre=theActivity.getSharedPreferences("login_info", 0);
					SharedPreferences.Editor es=sharedPre.edit();
					es.putBoolean("LoginFlag", false);
					es.commit();
					theActivity.stopSelf();
					System.exit(1);
				}else if (msg.what == 1) {
					String data = (String) msg.obj;
					Log.d("servicedate", data);
					Log.i("GetMessageService", data);
					
					JSONObject obj = null;
					JSONArray ja = null;
					// A body is parsed first as a single object. A valid object without a "type"
					// field also throws here, and then fails again as an array, so it is dropped
					// without a log.
					try
					{
						obj = new JSONObject(data);
						if (obj.getString("type").equals("csmsg")) {
							theActivity.measureCsmssg(obj);
						} else if (obj.getString("type").equals("kickout")) {
							theActivity.isdesconnect =true;
							Log.e("GetMessageService", "账号在其它地方登陆");
							Intent intent = new Intent();
							intent.setAction(String
									.valueOf(UserMessage.MsgType.kickout));
							intent.putExtra(
									String.valueOf(UserMessage.MsgType.MESSAGE),
									"账号在其它地方登陆,请重新登陆!");
							theActivity.sendAppBroadcast(intent);
						}else if(obj.getString("type").equals("disconnect") && !theActivity.isdesconnect)
						{
							theActivity.isdesconnect =true;
							Log.e("GetMessageService", "您已断开连接");
							Intent intent = new Intent();
							intent.setAction(String
									.valueOf(UserMessage.MsgType.kickout));
							intent.putExtra(
									String.valueOf(UserMessage.MsgType.MESSAGE),
									"您已断开连接,请重新登陆!");
							theActivity.sendAppBroadcast(intent);
							
							SharedPreferences sharedPre=theActivity.getSharedPreferences("login_info", 0);
							SharedPreferences.Editor edit=sharedPre.edit();
							edit.putBoolean("LoginFlag", false);
							edit.commit();
						}else {
							theActivity.parseOtherMessage(obj);
						}
					}catch (JSONException e){
						// A body that is neither a JSON object nor a JSON array is dropped
						// silently.
						try
						{
							ja = new JSONArray(data);
							theActivity.parseMessage(ja);
						}catch (JSONException e1){

						}

					}

				} else if (msg.what == 2) {
					theActivity.stopSelf();
				} else if (msg.what == 1999) {//断开
					if(!theActivity.isshowconnect)
					{
						theActivity.isshowconnect = true;
						if(!theActivity.isdoconnect)
						{
							ReloginManagement.getInstance().disContentFlag(theActivity.mGetMessageServiceHandler);
						}
						else
						{
							AppUtils.showMessage(theActivity, "正在重连中");
						}
					}

				} else if (msg.what == 2004) {
					theActivity.isshowconnect=false;
					theActivity.isdoconnect = true;
					
				} else if (msg.what == 2005) {
					theActivity.isshowconnect=false;
				} else if (msg.what == 1998) {
					theActivity.isdoconnect = false;
					theActivity.isdesconnect = false;
					// Resets both flags, so a later kickout or disconnect can be reported again.
					ReloginManagement.getInstance().ContentFlag(theActivity);
				} else if (msg.what == 1997) {
					theActivity.isdoconnect = false;
					
				}
				
			}
		}
	}

	/** 本地登陆数据sharedpreference name. */
	public static final String LOGIN_INFO = "login_info";
	
	/** 登陆数据key value sharedpreference name. */
	public static final String LOGIN_FLAG = "LoginFlag";
	
	/** 标签. */
	private static final String TAG = "GetMessageService";

	/** The m client. */
	private HttpClient mClient;

	/** The m thread. */
	private Thread mThread;

	/** The m get message service handler. */
	private GetMessageServiceHandler mGetMessageServiceHandler = new GetMessageServiceHandler(
			this);

	private InternetOperations netOP;



	/** The Constant GET_MESSAGE_PARAMS. */
	public static final String GET_MESSAGE_PARAMS = "/comet/index.html";

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "On Bind");
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "On Create");
		super.onCreate();
		mThread = new GetMessageFromSvr();
		// Runs on each create and overwrites the handler stored in the CrashHandler singleton with
		// this instance's handler.
		CrashHandler.getInstance().mGetMessageServiceHandler = mGetMessageServiceHandler;
		// The connect timeout is 120000 ms (2 minutes) and the socket timeout is 3000000 ms (50
		// minutes), so one long-poll request can wait up to 50 minutes for the server to answer.
		// The socket timeout is written twice, with the same value.
		mClient = AndroidHttpClient.newInstance("Long");
		mClient.getParams().setParameter(
				HttpConnectionParams.CONNECTION_TIMEOUT, 120000);
		mClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT,
				3000000);
		HttpConnectionParams.setSoTimeout(mClient.getParams(), 3000000);
	}

	/**
	 * 创建URL 字符串.
	 *
	 * @return the string
	 */
	private String createUrlString() {
		// Built once per polling thread from the host and port held by InternetOperations. A
		// change of host takes effect only when a new thread is created.
		return "http://"
				+ InternetOperations.getInstance().getmHost().getHostName()
				+ ":" + InternetOperations.getInstance().getmHost().getPort()
				+ GET_MESSAGE_PARAMS;
	}

	/**
	 * 解析其他消息： UDISCONNECTED UCONNECTED SYSMESSAGE UNKNOWN_MESSAGE.
	 *
	 * @param jo the jo
	 */
	private void parseOtherMessage(JSONObject jo) {
		try {
			String msgType = jo.getString(String
					.valueOf(UserMessage.MsgField.type));
			Intent intent = new Intent();
			// Types other than a chat message send their broadcast and return early. Only
			// "message" types go on to the field reads below.
			if (!msgType.equals(String.valueOf(UserMessage.MsgType.message))) {
				if (msgType.equals(String.valueOf(UserMessage.MsgType.udisconnected))) {
					Log.e("GetMessageService", "用户下线");
					String uName = jo.getString(String
							.valueOf(UserMessage.MsgField.Name));
					intent.setAction(String
							.valueOf(UserMessage.MsgType.udisconnected));
					intent.putExtra(
							String.valueOf(UserMessage.MsgType.MESSAGE), uName);
					sendAppBroadcast(intent);
				} else if (msgType.equals(String.valueOf(UserMessage.MsgType.uconnected))) {
					Log.e("GetMessageService", "用户上线");
					String onLineUName = jo.getString(String
							.valueOf(UserMessage.MsgField.Name));
					intent.setAction(String.valueOf(UserMessage.MsgType.uconnected));
					intent.putExtra(
							String.valueOf(UserMessage.MsgType.MESSAGE),
							onLineUName);
					sendAppBroadcast(intent);
				} else if (msgType.equals(String.valueOf(UserMessage.MsgType.sysmessage))) {
					// If any of MessageID, Sent or Content is missing, a JSONException is thrown
					// before the database insert, so nothing is stored, acknowledged or broadcast.
					String messageID = jo
							.getString(String
									.valueOf(UserMessage.MsgField.MessageID));
					String sent = jo.getString("Sent");
					String content = jo.getString("Content");
					SystemMessage sMsg = new SystemMessage(messageID, sent, content);

					// 插入到本地数据库
					DBHelper.getInstance(MainFuncsActivity.c).insertSMsg(sMsg);

					intent.setAction(String
							.valueOf(UserMessage.MsgType.sysmessage));
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("SerialID", messageID));
					// Sends the receipt notice with the message's ID as SerialID. The result
					// callback is empty, so a failed notice has no effect here.
					new SendDataToSvr(new SendDataToSvr.OnMsgSend() {

						@Override
						public void onMsgSend(boolean result) {
						}
					}).execute(InternetOperations.getInstance().createURLString(
							"Message/NoticeReceived.html",
							URLEncodedUtils.format(nvps, "UTF-8")));
					sendAppBroadcast(intent);
				} else {
					Log.e("GetMessageService", "未知消息 :" + jo.toString());
					intent.setAction(String
							.valueOf(UserMessage.MsgType.UNKNOWN_MESSAGE));
					intent.putExtra(
							String.valueOf(UserMessage.MsgType.MESSAGE),
							"收到未知消息,系统可能存在安全问题!");
					sendAppBroadcast(intent);
				}
				return;
			}
			String msgText = jo.getString(String.valueOf(UserMessage.MsgType.message));
			String msgId = jo.getString(String.valueOf(UserMessage.MsgField.MessageID));
			String from = jo.getString(String.valueOf(UserMessage.MsgField.From));
			String to =  jo.getString(String.valueOf(UserMessage.MsgField.To));

			// 发送消息收到的响应
			new MessageReaded().execute(msgId);

			// The timestamp comes from AppUtils.getDateString() when the message is received, not
			// from a field of the server message.
			UserMessage msg = new UserMessage(msgId, from, to, msgText,
					AppUtils.getDateString());
			Log.e("GetMessageService", "收到消息");
			intent.setAction(String
					.valueOf(UserMessage.MsgType.RECIEVE_MESSAGE));
			intent.putExtra(
					String.valueOf(UserMessage.MsgType.MESSAGE), msg);
			sendAppBroadcast(intent);
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * 解析消息 param String。分MESSAGE 和其他消息.
	 *
	 * @param ja the ja
	 */
	private void parseMessage(JSONArray ja) {
		// The try sits inside the loop, so a malformed item is logged and skipped while the
		// remaining items are still processed.
		for (int i = 0; i < ja.length(); i++) {
			try {
				JSONObject jo = ja.getJSONObject(i);
				String msgType = jo.getString(String.valueOf(UserMessage.MsgField.type));
				Intent intent = new Intent();
				if (!msgType.equals(String.valueOf(UserMessage.MsgType.message))) {
					if (msgType.equals(String.valueOf(UserMessage.MsgType.udisconnected))) {
						Log.e("GetMessageService", "用户下线");
						String uName = jo.getString(String
								.valueOf(UserMessage.MsgField.Name));
						intent.setAction(String
								.valueOf(UserMessage.MsgType.udisconnected));
						intent.putExtra(
								String.valueOf(UserMessage.MsgType.MESSAGE), uName);
						sendAppBroadcast(intent);
					} else if (msgType.equals(String.valueOf(UserMessage.MsgType.uconnected))) {
						Log.e("GetMessageService", "用户上线");
						String onLineUName = jo.getString(String
								.valueOf(UserMessage.MsgField.Name));
						intent.setAction(String
								.valueOf(UserMessage.MsgType.uconnected));
						intent.putExtra(
								String.valueOf(UserMessage.MsgType.MESSAGE),
								onLineUName);
						sendAppBroadcast(intent);
					} else {
						// Types that are not system messages reach this check after the online and
						// offline checks have failed. Such a type is reported as unknown, and
						// continue skips the system-message handling below.
						if (!msgType.equals(String.valueOf(UserMessage.MsgType.sysmessage))) {
							Log.e("GetMessageService", "未知消息 :" + jo.toString());
							intent.setAction(String
									.valueOf(UserMessage.MsgType.UNKNOWN_MESSAGE));
							intent.putExtra(
									String.valueOf(UserMessage.MsgType.MESSAGE),
									"收到未知消息,系统可能存在安全问题!");
							sendAppBroadcast(intent);
							continue;
						}
						String messageID = jo.getString(String
								.valueOf(UserMessage.MsgField.MessageID));
						String sent = jo.getString("Sent");
						String content = jo.getString("Content");
						SystemMessage sMsg = new SystemMessage(messageID, sent,
								content);

						// 插入到本地数据库
						DBHelper.getInstance(MainFuncsActivity.c).insertSMsg(sMsg);

						intent.setAction(String
								.valueOf(UserMessage.MsgType.sysmessage));
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("SerialID", messageID));
						new SendDataToSvr(new SendDataToSvr.OnMsgSend() {

							@Override
							public void onMsgSend(boolean result) {
							}
						}).execute(InternetOperations.getInstance()
								.createURLString(
										"Message/NoticeReceived.html",
										URLEncodedUtils.format(nvps, "UTF-8")));
						sendAppBroadcast(intent);
					}
				} else {
					// Handles array items the same way parseOtherMessage handles a single object.
					String msgText = jo.getString(String.valueOf(UserMessage.MsgType.message));
					String msgId = jo.getString(String.valueOf(UserMessage.MsgField.MessageID));
					String from = jo.getString(String.valueOf(UserMessage.MsgField.From));
					String to =  jo.getString(String.valueOf(UserMessage.MsgField.To));


					// 发送消息收到的响应
					new MessageReaded().execute(msgId);

					UserMessage msg = new UserMessage(msgId, from, to, msgText,
							AppUtils.getDateString());
                    Log.e("GetMessageService", "收到消息");
                    intent.setAction(String
                            .valueOf(UserMessage.MsgType.RECIEVE_MESSAGE));
                    intent.putExtra(
                            String.valueOf(UserMessage.MsgType.MESSAGE), msg);
                    sendAppBroadcast(intent);
				}

			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public void measureCsmssg(JSONObject obj)
	{
		try {
			// Only csMsgType "mtTask" is handled; other values fall through without a broadcast. A
			// missing csMsgId, csMsgParams or items field throws, and the stack trace is printed.
			if(obj.getString("csMsgType").equals("mtTask"))
			{
				int msid = obj.getInt("csMsgId");
				JSONObject objparams = obj.getJSONObject("csMsgParams");
				JSONArray items = objparams.getJSONArray("items");
				sampleTask msampleTask = new sampleTask();
				// All items are folded into one sampleTask. An item whose Name has the same suffix
				// as an earlier one overwrites the earlier value.
				for (int i = 0;i < items.length();i++)
				{
					JSONObject data = items.getJSONObject(i);
					msampleTask.setdata(data);
				}
				Intent intent = new Intent();
				Intent intent2 = new Intent();
				Intent intent3 = new Intent();
				Intent intent4 = new Intent();
				intent.setAction("mtTask");
				intent2.setAction("task_upadat_main");
				intent3.setAction("task_upadat_list");
				intent4.setAction("task_upadat_detial");
				intent.putExtra("id",msid);
				intent.putExtra("subject",msampleTask.subject);
				intent4.putExtra("ispc",true);
				// The task id number is placed on intent4 under the key "csMsgType", while the
				// "mtTask" broadcast carries it under "id".
				intent4.putExtra("csMsgType",msid);
				intent4.putExtra("taskid",msampleTask.taskid);
				sendAppBroadcast(intent);
				sendAppBroadcast(intent2);
				sendAppBroadcast(intent3);
				sendAppBroadcast(intent4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "On Destroy");
		super.onDestroy();
		// The polling loop stops at its next isInterrupted check, or at once if it is inside
		// sleep.
		mThread.interrupt();
		((AndroidHttpClient) mClient).close();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onRebind(android.content.Intent)
	 */
	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "On Rebind");
		super.onRebind(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "On Unbind");
		return super.onUnbind(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "On Start Command");
		Log.i("GetMessageService", "FUNCL");
		try {
			// A Thread can be started only once. On a repeated start command, the running thread
			// is interrupted and replaced by a fresh one before start. Any exception here stops
			// the service and ends the process.
			if (mThread.getState() != Thread.State.NEW) {
				mThread.interrupt();
				mThread = null;
				mThread = new GetMessageFromSvr();
			}
			mThread.start();
		} catch (Exception e) {
			this.stopSelf();
			System.exit(1);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 从Service实例拿到 handler 对象.
	 *
	 * @return the gets the message service handler
	 */
	public GetMessageServiceHandler getmGetMessageServiceHandler() {
		return mGetMessageServiceHandler;
	}

	private void sendAppBroadcast(Intent intent) {
		// Limiting the intent to this package keeps other apps from receiving these broadcasts.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * The Class GetMessageFromSvr. 长连接线程。调用GetMessageServiceHandler 处理消息
	 */
	private class GetMessageFromSvr extends Thread {

		private static final String TAG = "GetMessageFromSvr";

		public GetMessageFromSvr() {
		}

		@Override
		public void run() {
			HttpGet get = null;
			try {
				get = new HttpGet(createUrlString());
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				// When the URL cannot be built, what 0 is sent, which clears the login flag and
				// exits the process.
				mGetMessageServiceHandler.sendEmptyMessage(0);
				return;
			}

			while (!isInterrupted()) {
				if (GetMessageService.this.getApplicationContext() != null) {


						try {
							if (InternetOperations.getInstance()
									.checkNetWorkState(getApplicationContext())) {//网络连接正常
								HttpResponse response = mClient
										.execute(InternetOperations.getInstance()
												.getmHost(), get,

										InternetOperations.getInstance()
												.getMhttpcontext());
								// A 200 body is read in full and then posted as what 1.
								// consumeContent releases the connection, so the shared client can
								// reuse it for the next poll.
								if (response.getStatusLine().getStatusCode() == 200) {
									HttpEntity entity = response.getEntity();
									String data = EntityUtils.toString(entity);
									Log.d("taskMessageAll",data);

									// 显式地关闭Entity的输入流
									entity.consumeContent();

									Message m = new Message();
									m.what = 1;
									m.obj = data;
									if (mGetMessageServiceHandler != null)
										mGetMessageServiceHandler
												.sendMessage(m);
								}else
								{
									//获取消息错误
									if (response.getEntity() != null)
										response.getEntity().consumeContent();
									// An error status is drained and then retried after a 1 s
									// pause.
									sleep(1000);
								}
							} else{
								Log.d(TAG,"没有网络连接！！！！！！！！");
								// With no network, the loop checks again every second without
								// sending a request.
								sleep(1000);
							}
						} catch (IOException e) {
						} catch (InterruptedException e) {
							break;
						} catch (Exception e1) {
						}
					
				} else {
					// While the application context is null, each pass sends what 2, which asks
					// the handler to stop the service.
					if (mGetMessageServiceHandler != null)
						mGetMessageServiceHandler.sendEmptyMessage(2);
				}
			}
		}
	}
	public class sampleTask
	{
		String userid = "";
		String taskid = "";
		String subject = "";
		/**
		 * Matches on the end of the item's Name. For example, Name "xTaskID" sets taskid from
		 * Value, while a Name with no known suffix is ignored. A missing Name or Value prints a
		 * stack trace and leaves the fields unchanged.
		 */
		private void setdata(JSONObject data){
			try {
				if(data.getString("Name").endsWith("UserID"))
				{
					userid = data.getString("Value");
				}else if(data.getString("Name").endsWith("TaskID"))
				{
					taskid = data.getString("Value");
				}else if(data.getString("Name").endsWith("Subject"))
				{
					subject = data.getString("Value");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	public class MyBinder extends Binder {
		public GetMessageService getService() {
			return GetMessageService.this;
		}
	}
	/**
	 * Set by the first what 1999 and cleared by 2004 or 2005. It keeps the disconnect handling
	 * from running again until one of those arrives.
	 */
	private boolean isshowconnect = false;
}
