/*
 * Sends one HTTP GET through the client, host and context shared by InternetOperations, then
 * reports the outcome to a Handler as a message code. A 200 body is posted as a String under the
 * event code, or as code 1999 when its JSON message is the not-logged-in text. A non-200 status,
 * or a protocol or I/O error, posts the fail code. When the network check fails, a message is
 * shown through AppUtils and the handler receives nothing.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribevan.net.InternetOperations;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WeblNetTask extends NetTask {
    private String url= "";
    private Handler mHandler;
    private Context mContext;
    private int mEventCode;
    /**
     * Defaults to 0, so failures arrive with what set to 0 until setmEvenFailCode changes it.
     */
    private int mEvenFailCode=0;

    public WeblNetTask(String url,Handler hr, Context context, int evencode){
        super(url, hr, context, evencode);
        this.url = url;
        this.mHandler  = hr;
        this.mContext  = context;
        this.mEventCode  = evencode;
    }

    @Override
    public int getmEvenFailCode() {
        return mEvenFailCode;
    }

    @Override
    public void setmEvenFailCode(int mEvenFailCode) {
        this.mEvenFailCode = mEvenFailCode;
    }


    @Override
    public void run() {
        if (InternetOperations.checkNetWorkState(mContext)) {
            HttpClient mClient = InternetOperations.getInstance().getClient();
            HttpGet get = new HttpGet(url);

            try {
                HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext());
                // Only 200 counts as success. For any other status the entity is consumed,
                // releasing the connection's stream, before the fail code is sent.
                if (response.getStatusLine().getStatusCode() == 200) {

                    String jsonboj = EntityUtils.toString(response.getEntity());
                    try {
                        // 1999 tells the handler that the session is no longer logged in
                        JSONObject jsonObject = new JSONObject(jsonboj);
                        // get throws when the body is not JSON or has no message key. The catch
                        // below still delivers the raw body under the event code.
                        if (jsonObject.get("message").equals("not logined!!!")) {
                            mHandler.sendEmptyMessage(1999);
                        } else {
                            Message msg = new Message();
                            msg.obj = jsonboj;
                            msg.what = mEventCode;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.obj = jsonboj;
                        msg.what = mEventCode;
                        response.getEntity().consumeContent();
                        mHandler.sendMessage(msg);
                    }
                } else {
                    response.getEntity().consumeContent();
                    mHandler.sendEmptyMessage(mEvenFailCode);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(mEvenFailCode);

            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(mEvenFailCode);

            } catch (ParseException e) {
                e.printStackTrace();
            }


        }else{
            AppUtils.showMessage(mContext, "请检查网络连接");
        }
    }
}
