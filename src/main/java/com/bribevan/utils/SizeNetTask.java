/*
 * Finds a resource's size by sending a GET to url and reporting the entity's Content-Length to the
 * Handler as arg1 of an mEventCode message. Any exception sends mEvenFailCode instead, which is 0
 * unless set.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bribevan.net.InternetOperations;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class SizeNetTask extends NetTask {
	private String url = "";
	private Handler mHandler;
	private Context mContext;
	private int mEventCode;
	private int mFileSize;
	private int mFinishsize;
	private ImageView mImageView;
	private String mLocalFile;
	private int mEvenFailCode = 0;
	private int mState = 1;
	private int compeleteSize;

	/**
	 * These accessors override NetTask's, so the fail code lives in this class's own field, which
	 * is the one run reads.
	 */
	@Override
	public int getmEvenFailCode() {
		return mEvenFailCode;
	}

	@Override
	public void setmEvenFailCode(int mEvenFailCode) {
		this.mEvenFailCode = mEvenFailCode;
	}

	public SizeNetTask(String url, Handler mHandler, Context mContext, int eventCode) {
		super(url, mHandler, mContext, eventCode);
		this.url = url;
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.mEventCode = eventCode;
	}

	@Override
	public void run() {
		try {
			HttpClient mClient = InternetOperations.getInstance().getClient();
			HttpGet mHttpGet = new HttpGet(url);
			HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),mHttpGet,InternetOperations.getInstance().getMhttpcontext());

			// When the server sends no length, the entity gives a negative value, which is passed
			// on unchanged. Lengths beyond int range are cut by the cast.
			mFileSize = (int) response.getEntity().getContentLength();
			response.getEntity().getContent().toString();
			Message msg = new Message();
			msg.what = mEventCode;
			msg.arg1 = mFileSize;
			if (mHandler != null) {
				mHandler.sendMessage(msg);
			}
			// The message is sent first, and only then is the body consumed to free the
			// connection.
			response.getEntity().consumeContent();
		
		
			
		} catch (Exception e) {
			e.printStackTrace();
			if (mHandler != null) {
				Message failMsg = new Message();
				failMsg.what = mEvenFailCode;
				mHandler.sendMessage(failMsg);
			}
		}

	}

}
