/*
 * Sends one chat message as a GET to the SendMessage page, with the sender, recipient and text
 * packed into an Items query parameter. The listener is called on the UI thread with the message
 * on success, or null when the status is not 200 or the request fails.
 */
package com.bribevan.net;

import android.os.AsyncTask;
import android.util.Log;

import com.bribevan.entity.UserMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

/**
 * 异步发送消息
 * 
 */
public class SendMessageToSvr extends AsyncTask<UserMessage, Integer, UserMessage> {
	private HttpClient mClient = InternetOperations.getInstance().getClient();
	private HttpHost mHost = InternetOperations.getInstance().getmHost();
	private HttpContext mHttpContext = InternetOperations.getInstance()
			.getMhttpcontext();

	private OnMsgSend onSend;

	public SendMessageToSvr(OnMsgSend send) {
		onSend = send;
	}

	/**
	 * 构造一个合法的URL字符串。
	 * 
	 * @return
	 */
	private String createUrlString() {
		// Built from the host's name and port, so it follows whatever host InternetOperations held
		// when this task was created.
		return "http://" + mHost.getHostName() + ":" + mHost.getPort()
				+ "/Message/SendMessage.html";
	}

	@Override
	protected UserMessage doInBackground(UserMessage... params) {
		UserMessage um = null;
		String urlString = createUrlString();
		// Only the first message is sent; any further arguments are ignored.
		UserMessage msg = params[0];

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// MessageType is fixed at 0, and Items is built by UserMessage.genMsgItems; both are
		// URL-encoded as UTF-8 into the query string.
		nvps.add(new BasicNameValuePair("MessageType", "0"));
		nvps.add(new BasicNameValuePair("Items", UserMessage.genMsgItems(msg
				.getFromName(), msg.getToName(), msg.getMsgText())));

		urlString = urlString + "?" + URLEncodedUtils.format(nvps, "UTF-8");
		// 启动提交指令
		HttpGet get = new HttpGet(urlString);
		try {
			HttpResponse response = mClient.execute(mHost, get, mHttpContext);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				response.getEntity().consumeContent();
				return um;
			}
			response.getEntity().consumeContent();
			Log.i("Send Message", "Message Send OK. Msg = " + msg.getMsgText());
		} catch (IOException e) {
			return um;
		}
		// The same message object is handed back, so the listener can tell which message went out.
		um = params[0];
		return um;

	}

	/**
	 * 此方法只在UI线程使用，在给UI传递数据的时候调用。即将数据返回给主线程。
	 */
	@Override
	protected void onPostExecute(UserMessage result) {
		super.onPostExecute(result);
		onSend.onMsgSend(result);
	}

	public interface OnMsgSend {
		public void onMsgSend(UserMessage msg);
	}

}
