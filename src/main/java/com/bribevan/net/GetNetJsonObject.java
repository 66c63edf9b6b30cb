/*
 * Runs one HTTP GET on a background thread and hands the response text back on the UI thread. It
 * borrows the shared client, host and context from the InternetOperations singleton, so cookies
 * held there go with the request. The OnGetEnd callback receives the body, the marker text
 * "discontent" for a non-200 reply, or null after any exception.
 */
package com.bribevan.net;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class GetNetJsonObject extends AsyncTask<String, Integer, String>{
	private static final String TAG = "GetNetJsonObject";
	private InternetOperations.OnGetEnd mOnGetEnd;
	private HttpClient mClient;
	private HttpHost mHost;
	private HttpContext mHttpContext;

	public GetNetJsonObject(InternetOperations.OnGetEnd onGetEnd) {
		mOnGetEnd = onGetEnd;
		mClient=InternetOperations.getInstance().getClient();
		mHost=InternetOperations.getInstance().getmHost();
		mHttpContext=InternetOperations.getInstance().getMhttpcontext();
	}

	@Override
	protected String doInBackground(String... params) {
		String ret = null;
		String urlString=new String();
		// The params are joined with no separator, so callers pass either one full URL or its
		// pieces in order.
		for(String tmp:params)
		{
			urlString+=tmp;
		}

		Log.i(TAG,urlString);
		HttpGet get=new HttpGet(urlString);
		try {
			HttpResponse response=mClient.execute(mHost, get,mHttpContext);
			HttpEntity  entity=response.getEntity();
			StatusLine statusLine=response.getStatusLine();
			if(statusLine.getStatusCode()==HttpStatus.SC_OK)
			{
				ret=EntityUtils.toString(entity);
				entity.consumeContent();
			}
			else
			{
				ret="discontent";
                entity.consumeContent();
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return ret;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Called with null after a failed request, so the callback must handle null.
		mOnGetEnd.getJsonStringEnd(result);
	}
}
