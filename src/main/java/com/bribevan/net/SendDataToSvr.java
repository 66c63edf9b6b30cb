/*
 * Sends a GET built by joining the given strings and reports through OnMsgSend whether the
 * server's JSON reply has success set to true. The client, host and HTTP context are taken from
 * the InternetOperations singleton when the task is constructed, and the callback runs on the UI
 * thread after the request ends.
 */
package com.bribevan.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送本地数据到服务器
 * 
 * */
public class SendDataToSvr extends AsyncTask<String, Integer, Boolean> {
	private HttpClient mClient = InternetOperations.getInstance().getClient();
	private HttpHost mHost = InternetOperations.getInstance().getmHost();
	private HttpContext mHttpContext = InternetOperations.getInstance()
			.getMhttpcontext();

	private OnMsgSend onSend;

	private static final String TAG = "SendDataToSvr";

	public SendDataToSvr(OnMsgSend send) {
		onSend = send;
	}

	/**
	 * 构造一个合法的URL字符串。
	 * 
	 * @param strings
	 * @return
	 */
	private String createUrlString(String[] strings) {
		String urlstr = new String();

		for (String tmp : strings) {
			urlstr = urlstr + tmp;
		}
		return urlstr;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean success = false;
		String urlString = createUrlString(params);
		Log.i(TAG, urlString);

		HttpGet get = new HttpGet(urlString);
		HttpResponse response;
		try {
			response = mClient.execute(mHost, get, mHttpContext);
			// The result is true only for status 200 with a JSON body whose success key is true.
			// Any other status, a missing or false key, an IOException, or a parse error returns
			// false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jobject;
				jobject = new JSONObject(EntityUtils.toString(response
						.getEntity()));
				response.getEntity().consumeContent();

				if (jobject.has(MainFuncInfoGetInface.LOGIN_SUCCESS)) {
					if (jobject
							.getBoolean(MainFuncInfoGetInface.LOGIN_SUCCESS)) {
						success = true;
						response.getEntity().consumeContent();
						return success;
					} else {
						response.getEntity().consumeContent();
						return success;
					}
				} else {

					response.getEntity().consumeContent();
					return success;
				}
			} else {
				response.getEntity().consumeContent();
				return success;
			}
		} catch (IOException e) {
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 此方法只在UI线程使用，在给UI传递数据的时候调用。即将数据返回给主线程。
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Runs on the UI thread, so the listener gets the outcome there; onSend is used without a
		// null check.
		onSend.onMsgSend(result);
	}

	public interface OnMsgSend {
		public void onMsgSend(boolean msg);
	}

}
