/*
 * Uploads a multipart body as an HTTP POST on whatever thread runs this task, and reports the JSON
 * reply through the caller's Handler. As a NetTask, it passes its arguments to NetTask's
 * constructor but keeps its own copies, which run() reads. The reply's boolean "success" field
 * chooses between two messages. On success it sends the event code with the JSONObject and an arg1
 * flag derived from issend; otherwise it sends a failure code, which is 5003 unless a non-zero
 * mEvenFailCode was set. A "not logined!!!" reply is also forwarded to a handler held by
 * CrashHandler.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribevan.application.CrashHandler;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.CustomMultipartEntity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PostNetTask extends NetTask {

	private CustomMultipartEntity mCustomMultipartEntity;

	private String url = "";
	private Context mContext;
	private Handler mHandler;
	private int mEventCode;
	/**
	 * Zero means unset, and failure replies then use 5003.
	 */
	private int mEvenFailCode = 0;

	/**
	 * Mapped inversely onto arg1 of the success message: true gives 0, false gives 1.
	 */
	private boolean issend = false;

	public PostNetTask(String url, CustomMultipartEntity multipartContent,
			Handler mHandler, Context mContext, int mEventCode) {
		super(url, mHandler, mContext, mEventCode);
		mCustomMultipartEntity = multipartContent;
		this.url = url;
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.mEventCode = mEventCode;

	}

	@Override
	public int getmEvenFailCode() {
		return mEvenFailCode;
	}

	@Override
	public void setmEvenFailCode(int mEvenFailCode) {
		this.mEvenFailCode = mEvenFailCode;
	}

	public boolean isIssend() {
		return issend;
	}

	public void setIssend(boolean issend) {
		this.issend = issend;
	}

	@Override
	public void run() {
		if (InternetOperations.checkNetWorkState(mContext)) {

			HttpClient mClient = InternetOperations.getInstance().getClient();
			final HttpPost httppost = new HttpPost(url);
			try {
				httppost.setEntity(mCustomMultipartEntity);

				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), httppost,
						InternetOperations.getInstance().getMhttpcontext());
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(response.getEntity());
					JSONObject jObject = new JSONObject(result);

					response.getEntity().consumeContent();
					if (jObject.has("success")) {
						if (jObject.getBoolean("success")) {
							if (mHandler != null) {

								Message msg = new Message();
								msg.what = mEventCode;
								msg.obj = jObject;
								if (issend) {
									msg.arg1 = 0;
								} else {
									msg.arg1 = 1;
								}
								mHandler.sendMessage(msg);
							}
						} else {

							// This branch reports only when CrashHandler.mServiceIntent is
							// non-null; otherwise a not-logged-in reply reaches neither handler.
							if ((jObject.get("message")).equals("not logined!!!")) {

								if (CrashHandler.mServiceIntent != null) {
									if (CrashHandler.getInstance().mGetMessageServiceHandler != null) {
										CrashHandler
												.getInstance().mGetMessageServiceHandler
												.sendEmptyMessage(1999);
									}
									if (mHandler != null) {
										Message msg = new Message();
										if (mEvenFailCode == 0) {
											msg.what = 5003;
										} else {
											msg.what = mEvenFailCode;
										}
										mHandler.sendMessage(msg);
									}
								}
							} else {
								if (mHandler != null) {
									Message msg = new Message();
									if (mEvenFailCode == 0) {
										msg.what = 5003;
									} else {
										msg.what = mEvenFailCode;
									}
									mHandler.sendMessage(msg);
								}
							}
						}
					} else {
						if (mHandler != null) {
							Message msg = new Message();
							if (mEvenFailCode == 0) {
								msg.what = 5003;
							} else {
								msg.what = mEvenFailCode;
							}
							mHandler.sendMessage(msg);
						}
					}

				} else {

					// A non-200 status sends 5003 even when mEvenFailCode has been set.
					response.getEntity().consumeContent();
					if (mHandler != null) {
						mHandler.sendEmptyMessage(5003);
					}
				}

			} catch (ClientProtocolException e) {
				if (mHandler != null) {

					mHandler.sendEmptyMessage(5003);
				}
				e.printStackTrace();
			} catch (IOException e) {

				if (mHandler != null) {

					mHandler.sendEmptyMessage(5003);
				}
				e.printStackTrace();
			} catch (ParseException e) {

				// ParseException, and any exception not caught above, is only logged and sends no
				// message.
				e.printStackTrace();
			} catch (JSONException e) {
				if (mHandler != null) {

					mHandler.sendEmptyMessage(5003);
				}
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {

			AppUtils.showMessage(mContext, "请检查网络连接");
		}
	}
}
