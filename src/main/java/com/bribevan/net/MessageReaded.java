/*
 * Tells the server that a message was read by sending a GET to the MessageReceived page with the
 * given values appended as the message id, repeating until it answers 200. The client, host and
 * HTTP context come from the InternetOperations singleton when the task object is created.
 */
package com.bribevan.net;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;

/**
 * 通知服务端 已读取消息
 * 
 * */
public class MessageReaded extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = "MessageReaded";

	public static final String MESSAGE_RECEIVED = "/Message/MessageReceived.html?MessageID=";

	private HttpClient mClient = InternetOperations.getInstance().getClient();
	private HttpHost mHost = InternetOperations.getInstance().getmHost();
	private HttpContext mHttpContext = InternetOperations.getInstance()
			.getMhttpcontext();

	/**
	 * 构造一个合法的URL字符串。
	 * 
	 * @param msgList
	 * @return
	 */
	private String createUrlString(String... msgList) {
		// Parameters are joined with no separator or URL encoding, so "12" and "34" produce
		// MessageID=1234.
		String urlstr = "http://" + mHost.getHostName() + ":"
				+ mHost.getPort() + MESSAGE_RECEIVED;
		for (String tmp : msgList) {
			urlstr = urlstr + tmp;
		}
		try {
			urlstr = new String(urlstr.getBytes(), "UTF_8");
		} catch (UnsupportedEncodingException e) {
		}
		return urlstr;
	}

	/**
	 * 重复请求直到服务端返回 200（最多 3 次，间隔 1 秒）
	 * 
	 * @return 状态结果
	 * */
	@Override
	protected Integer doInBackground(String... params) {
		String urlString = createUrlString(params);
		HttpResponse response;
		HttpGet get = new HttpGet(urlString);
		Log.i(TAG, get.getURI().toString());
		try {
			// The same request is repeated until the server returns 200, at most 3 times and a
			// second apart. A third failure or an IOException returns -1.
			int tries = 0;
			do {
				if (++tries > 3) {
					return -1;
				}
				if (tries > 1) {
					SystemClock.sleep(1000);
				}
				response = mClient.execute(mHost, get, mHttpContext);
				// Each response is consumed before its status is checked, so the connection is
				// released before any retry.
				response.getEntity().consumeContent();
			} while (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK);
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Nothing is done with the result beyond the base class.
		super.onPostExecute(result);
	}

}
