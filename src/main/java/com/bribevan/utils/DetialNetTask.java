/*
 * Checks connectivity and, if offline, only shows a message, so the handler receives nothing.
 * Otherwise it performs the GET through the shared client, host and context of InternetOperations
 * and reads the body as a JSON object. The "success" field chooses the outcome: true sends the
 * object, false sends the fail code, and a "not logined!!!" message first signals the message
 * service. A body without "success" is still delivered as data under the event code.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one GET and posts the parsed JSON to the handler under the event code. Server failures use
 * mEvenFailCode, or 2001 when it is 0. IO and JSON errors and a non-200 status send 5003.
 */
public class DetialNetTask extends NetTask {
    /**
     * The subclass keeps its own copies of the constructor arguments, because run reads these
     * fields.
     */
    private String url = "";
    private Context mContext;
    private Handler mHandler;
    private int mEventCode;
    /**
     * 0 means "use 2001" for failures the server reports. For example, setmEvenFailCode(3002)
     * makes those failures send 3002.
     */
    private int mEvenFailCode = 0;

    public DetialNetTask(String url, Handler handler, Context context, int ecode) {
        super(url, handler, context, ecode);
        this.url = url;
        mHandler = handler;
        mContext = context;
        mEventCode = ecode;
    }

    public int getmEvenFailCode() {
        return mEvenFailCode;
    }

    public void setmEvenFailCode(int mEvenFailCode) {
        this.mEvenFailCode = mEvenFailCode;
    }

    @Override
    public void run() {
        if (InternetOperations.checkNetWorkState(mContext)) {
            HttpClient mClient = InternetOperations.getInstance().getClient();
            HttpGet get = new HttpGet(url);
            String result;
            JSONObject jObject;
            try {
                HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),get, InternetOperations.getInstance().getMhttpcontext());
                // Only a 200 response is parsed, and any other status skips to the 5003 branch.
                if (response.getStatusLine().getStatusCode() == 200) {
                    result = EntityUtils.toString(response.getEntity());
                    jObject = new JSONObject(result);
                    response.getEntity().consumeContent();
                    if (jObject.has("success"))
                    {
                        // A missing or non-boolean "success" value throws JSONException, and the
                        // catch then sends 5003.
                        if (jObject.getBoolean("success")) {
                            if ( mHandler != null) {
                                Message msg = new Message();
                                msg.what = mEventCode;
                                msg.obj = jObject;
                                mHandler.sendMessage(msg);
                            }
                        } else if (jObject.get("message").equals("not logined!!!")) {
                            // The login case is reported only while CrashHandler.mServiceIntent is
                            // set. When it is null, neither 1999 nor the fail code is sent.
                            if (CrashHandler.mServiceIntent != null) {
                                if (CrashHandler.getInstance().mGetMessageServiceHandler != null) {
                                    CrashHandler.getInstance().mGetMessageServiceHandler.sendEmptyMessage(1999);
                                }
                                if ( mHandler != null) {
                                    Message msg = new Message();
                                    // With the default mEvenFailCode of 0 this sends 2001, and
                                    // with a set code it sends that code. The message carries no
                                    // obj.
                                    if(mEvenFailCode==0)
                                        msg.what = 2001;
                                    else
                                        msg.what = mEvenFailCode;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        } else {
                            if ( mHandler != null) {
                                Message msg = new Message();
                                if(mEvenFailCode==0)
                                    msg.what = 2001;
                                else
                                    msg.what = mEvenFailCode;
                                mHandler.sendMessage(msg);
                            }
                        }

                    }
                    else
                    {
                        // A reply without "success" is passed on whole under the event code, the
                        // same as a success. The null check sends 103 only when no body text was
                        // read.
                        if (result == null)
                        {
                            if (mHandler!= null)
                                mHandler.sendEmptyMessage(103);
                        }
                        else
                        {
                            if (mHandler!= null)
                            {
                                Message msg = new Message();
                                msg.what = mEventCode;
                                msg.obj = jObject;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                } else {
                    // A non-200 status is released and reported like a failed request.
                    response.getEntity().consumeContent();
                    if (mHandler != null) {
                        mHandler.sendEmptyMessage(5003);
                    }
                }

            } catch (ClientProtocolException e) {
                if ( mHandler != null) {
                    mHandler.sendEmptyMessage(5003);
                }
                e.printStackTrace();
            } catch (IOException e) {
                if ( mHandler != null) {
                    mHandler.sendEmptyMessage(5003);
                }
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                if ( mHandler != null) {
                    mHandler.sendEmptyMessage(5003);
                }
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            AppUtils.showMessage(mContext,"请检查网络连接");
        }
    }

}
