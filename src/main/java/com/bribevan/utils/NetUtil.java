/*
 * Builds request URLs for the server and runs HTTP calls whose JSON replies are turned into
 * Handler messages. A lazily created shared instance starts a NetTaskManagerThread on a new thread
 * when it is constructed, and stopall flags that worker to stop and drops the shared reference.
 * setSqlNetNvs and setMsgNetNvs produce URLs through InternetOperations. The get and post methods
 * then execute a URL with InternetOperations' client, host and context. Every request method reads
 * a JSON body with a boolean "success" field and sends different message codes for success, the
 * "not logined!!!" reply, a missing field and a non-200 status; most also send codes for
 * exceptions.
 */
package com.bribevan.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribevan.net.InternetOperations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络通讯操作
 * 
 */
public class NetUtil {
	// 静态工具单实例类
	private static NetUtil mNetUtil = null;
	/**
	 * Server path that setSqlNetNvs joins with the encoded Command query.
	 */
	public static final String SERVER_PATH = "App/Commander.html";

	/**
	 * Path that setMsgNetNvs joins with the MessageType and Items query.
	 */
	public static final String SEND_MESSAGE_PARAMS = "Message/SendMessage.html";

	/**
	 * Worker started by the constructor. stopall sets the stop flag through this reference, so
	 * replacing it with the setter changes which worker stopall stops.
	 */
	private NetTaskManagerThread mNetTaskManagerThread = null;

	/**
	 * Each construction starts one more worker thread. That includes direct calls to this public
	 * constructor, which bypass getInstance.
	 */
	public NetUtil() {
		mNetTaskManagerThread = new NetTaskManagerThread();
		mNetTaskManagerThread.setStop(false);
		new Thread(mNetTaskManagerThread).start();
	}

	/**
	 * Synchronized so that two threads calling at once cannot both see null and start two workers.
	 * After stopall the field is null again, and the next call creates a fresh instance with a new
	 * worker.
	 */
	public static synchronized NetUtil getInstance() {
		if (mNetUtil == null) {
			mNetUtil = new NetUtil();
		}
		return mNetUtil;
	}

	/**
	 * Only flags the worker and forgets the shared instance. Callers still holding the old NetUtil
	 * can keep calling its request methods, which do not use the worker.
	 */
	public void stopall() {
		mNetTaskManagerThread.setStop(true);
		mNetUtil = null;
	}

	public NetTaskManagerThread getmNetTaskManagerThread() {
		return mNetTaskManagerThread;
	}

	public void setmNetTaskManagerThread(
			NetTaskManagerThread mNetTaskManagerThread) {
		this.mNetTaskManagerThread = mNetTaskManagerThread;
	}

	/**
	 * 服务器参数获取
	 * 
	 * @param sql
	 *            SQL参数
	 * 
	 * @return
	 */
	public String setSqlNetNvs(String sql) {
		// The payload has the shape {"type":"2","data":sql}; type is the string "2", not a number.
		JSONObject mjson = new JSONObject();
		try {
			mjson.put("type", "2");
			mjson.put("data", sql);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String urlString = null;
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The encrypted JSON has all whitespace removed by replaceBlank before it becomes the
		// Command value. Any exception here, including one from encryption, leaves urlString null,
		// and null is then returned.
		try {
			nvps.add(new BasicNameValuePair("Command", replaceBlank(Encryption
					.encrypt(mjson.toString()))));
			final String temp=replaceBlank(Encryption.encrypt(mjson.toString()));
            Encryption.desEncrypt(temp);
			// URLEncodedUtils.format writes Command=<value> percent-encoded in UTF-8, so
			// characters such as + or / in the value become %2B and %2F.
			urlString = InternetOperations.getInstance().createURLString(
					SERVER_PATH, URLEncodedUtils.format(nvps, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlString;
	}
    // MESSAFIEID ,USERID,TASKID,SUBJECT
	public String setMsgNetNvs(String Params) {
		// Produces MessageType=7&Items=<Params> with Params percent-encoded in UTF-8; for example
		// an Items value of [{...}] is sent as %5B%7B...
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		try {
			// Unlike setSqlNetNvs, the value here is neither encrypted nor stripped of whitespace.
			nvps.add(new BasicNameValuePair("MessageType", "7"));
			nvps.add(new BasicNameValuePair("Items",Params));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String urlString = InternetOperations.getInstance().createURLString(
				SEND_MESSAGE_PARAMS, URLEncodedUtils.format(nvps, HTTP.UTF_8));
		return urlString;
	}

	private String createUrlString()
	{
		final StringBuilder url = new StringBuilder(128);
		url.append("http://");
		url.append(InternetOperations.getInstance().getmHost().getHostName());
		url.append(':');
		url.append(InternetOperations.getInstance().getmHost().getPort());
		url.append("/Message/SendMessage.html");
		return url.toString();
	}
	/**
	 * Removes every whitespace character (the \s* alternative already covers tab, CR and LF); for
	 * example "ab c\r\nd" becomes "abcd". A null input yields "" rather than null. The pattern is
	 * compiled again on each call.
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * 服务器数据获取
	 * 
	 * @param mHandler
	 *            消息控制Handler
	 * @param url
	 *            //服务器地址
	 * @param event_id
	 *            获取消息事件ID
	 * @return true only when the server answered success
	 */
	public boolean getNetDataAll(final Handler mHandler, final String url,
			final int event_id) {
		// Runs synchronously, blocking the calling thread for the whole request. On Android that
		// keeps it off the main thread, where network access is refused.
		HttpClient mClient = InternetOperations.getInstance().getClient();
		final HttpGet get = new HttpGet(url);
			try {

				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,
						InternetOperations.getInstance().getMhttpcontext());
				
				// Only status 200 is parsed. Any other status consumes the body and sends 1999,
				// the same code as the not-logged-in reply.
				int statusCode = response.getStatusLine()
						.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					String result = EntityUtils
							.toString(response.getEntity());
					// A body that is not a JSON object throws JSONException here, which sends 2003
					// and returns false.
					JSONObject jObject = new JSONObject(
							result);
					// 请求和响应都成功了

					response.getEntity().consumeContent();
					// For a 200 reply: success true sends event_id with the JSONObject as obj and
					// returns true. Success false with message "not logined!!!" sends 1999, and
					// success false with any other message sends 2001. A missing success key sends
					// 2003. A missing message key, or a success value getBoolean cannot read,
					// throws JSONException and also ends in 2003.
					if (jObject.has("success")) {
						if (jObject.getBoolean("success")) {
							if (mHandler != null) {

								// The method returns true even when mHandler is null, so it can be
								// called without a handler.
								Message msg = new Message();
								msg.what = event_id;
								msg.obj = jObject;
								mHandler.sendMessage(msg);
							}
							return true;
						} else {

							// The comparison is exact and case-sensitive. A message that is not a
							// String, such as a number, never matches and falls through to 2001.
							if ((jObject.get("message")).equals("not logined!!!")) {

								if (mHandler != null) {

									mHandler.sendEmptyMessage(1999);
								}
							} else {

								if (mHandler != null) {
									Message msg = new Message();
									msg.what = 2001;
									mHandler.sendMessage(msg);
								}
							}
						}
					} else {
						if (mHandler != null) {
							Message msg = new Message();
							msg.what = 2003;
							mHandler.sendMessage(msg);
						}
					}

				} else {

					response.getEntity().consumeContent();
					if (mHandler != null) {
						mHandler.sendEmptyMessage(1999);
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

				e.printStackTrace();
			} catch (JSONException e) {

				if (mHandler != null) {
					mHandler.sendEmptyMessage(2003);
				}
				e.printStackTrace();
			} catch (Exception e) {
				
				// Any other exception is logged and reported as 2003.
				e.printStackTrace();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(2003);
				}
			}
			// Reached after every failure path, including those where no handler was given.
			return false;
	}

    /**
     * Same request and message codes as getNetDataAll, but it returns nothing. The success message
     * also carries itemid as arg1, so the handler learns which item the reply is for. Exceptions
     * other than the four caught types propagate to the caller.
     */
    public void getNetDataAllEx(final Handler mHandler, final String url,
                                final int event_id,final int itemid) {
        HttpClient mClient = InternetOperations.getInstance().getClient();
        final HttpGet get = new HttpGet(url);
        try {

            HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,
                    InternetOperations.getInstance().getMhttpcontext());

            int statusCode = response.getStatusLine()
                    .getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                String result = EntityUtils
                        .toString(response.getEntity());
                JSONObject jObject = new JSONObject(
                        result);
                // 请求和响应都成功了
                response.getEntity().consumeContent();
                if (jObject.has("success")) {
                    if (jObject.getBoolean("success")) {
                        if (mHandler != null) {
                            Message msg = new Message();
                            msg.what = event_id;
                            msg.obj = jObject;
                            msg.arg1 = itemid;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        if ((jObject.get("message")).equals("not logined!!!")) {
                            if (mHandler != null) {

                                mHandler.sendEmptyMessage(1999);
                            }
                        } else {
                            if (mHandler != null) {
                                Message msg = new Message();
                                msg.what = 2001;
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                } else {
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = 2003;
                        mHandler.sendMessage(msg);
                    }
                }

            } else {

                response.getEntity().consumeContent();
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(1999);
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

            e.printStackTrace();
        } catch (JSONException e) {

            if (mHandler != null) {
                mHandler.sendEmptyMessage(2003);
            }
            e.printStackTrace();
        }
    }
	/***
	 * 服务器数据异步获取
	 * 
	 * @param mHandler
	 *            消息控制Handler
	 * @param mContext
	 *            //运行上下文
	 * @param url
	 *            //服务器地址
	 * @param event_id
	 *            获取消息事件ID
	 * @param event_id2
	 *            错误消息事件ID
	 * @param waitDialog
	 *            等待显示实例
	 */
	public void getNetData(final Handler mHandler, final Context mContext,
			final String url, final int event_id, final int event_id2,
			final Dialog waitDialog) {

		// If the network check fails, a message is shown through AppUtils and nothing else
		// happens: no thread starts, the dialog stays hidden and the handler receives nothing.
		if (InternetOperations.checkNetWorkState(mContext)) {
			// waitDialog must be non-null on this path. It is shown before the request thread
			// starts and is not dismissed in this method.
			waitDialog.show();
			// Each call starts a new thread for its request, and results reach the caller only
			// through mHandler. A Handler delivers messages on its own looper's thread.
			new Thread() {

				@Override
				public void run() {

					HttpClient mClient = InternetOperations.getInstance()
							.getClient();
					final HttpGet get = new HttpGet(url);
					try {

						HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,
								InternetOperations.getInstance().getMhttpcontext());
						int statusCode = response.getStatusLine()
								.getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							String result = EntityUtils
									.toString(response.getEntity());
							JSONObject jObject = new JSONObject(
									result);
							// 请求和响应都成功了

							response.getEntity().consumeContent();
							// Other than the not-logged-in reply and a non-200 status (both sent
							// as 1999), every failure uses the caller's event_id2. That includes a
							// missing success key, any other server message and all four caught
							// exception types.
							if (jObject.has("success")) {
								if (jObject.getBoolean("success")) {
									if(mHandler!=null)
									{
										Message msg = new Message();
										msg.what = event_id;
										msg.obj = jObject;
										mHandler.sendMessage(msg);
									}
								} else {
									if ((jObject.get("message"))
											.equals("not logined!!!")) {
										if(mHandler!=null)
										{
											mHandler.sendEmptyMessage(1999);
										}
									} else {
										if(mHandler!=null)
										{
											Message msg = new Message();
											msg.what = event_id2;
											mHandler.sendMessage(msg);
										}
									}
								}
							} else {
								if(mHandler!=null)
								{
									Message msg = new Message();
									msg.what = event_id2;
									mHandler.sendMessage(msg);
								}
							}

						} else {
							response.getEntity().consumeContent();
							if(mHandler!=null)
							{
								mHandler.sendEmptyMessage(1999);
							}

						}

					} catch (ClientProtocolException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							Message msg = new Message();
							msg.what = event_id2;
							mHandler.sendMessage(msg);
						}

					} catch (IOException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							Message msg = new Message();
							msg.what = event_id2;
							mHandler.sendMessage(msg);
						}

					} catch (ParseException e) {
						e.printStackTrace();
						
						if(mHandler!=null)
						{
							Message msg = new Message();
							msg.what = event_id2;
							mHandler.sendMessage(msg);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							Message msg = new Message();
							msg.what = event_id2;
							mHandler.sendMessage(msg);
						}

					}
				}
			}.start();
		} else {

			AppUtils.showMessage(mContext, "请检查网络连接");
		}
	}

	/***
	 * 服务器数据异步获取
	 * 
	 * @param mHandler
	 *            消息控制Handler
	 * @param mContext
	 *            //运行上下文
	 * @param url
	 *            //服务器地址
	 * @param event_id
	 *            获取消息事件ID
	 * @param waitDialog
	 *            等待显示实例
	 */
	public void getNetData(final Handler mHandler, final Context mContext,
			final String url, final int event_id, final Dialog waitDialog) {

		if (InternetOperations.checkNetWorkState(mContext)) {
			waitDialog.show();
			new Thread() {

				@Override
				public void run() {

					HttpClient mClient = InternetOperations.getInstance()
							.getClient();
					final HttpGet get = new HttpGet(url);
					try {

						HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,
								InternetOperations.getInstance().getMhttpcontext());
						int statusCode = response.getStatusLine()
								.getStatusCode();
						// Follows the same flow as the event_id2 variant, but failures use
						// getNetDataAll's fixed codes: 2001 for other server messages, 2003 for a
						// missing success key, a ParseException or bad JSON, and 5003 for protocol
						// and I/O errors.
						if (statusCode == HttpStatus.SC_OK) {
							String result = EntityUtils
									.toString(response.getEntity());
							JSONObject jObject = new JSONObject(
									result);
							// 请求和响应都成功了

							response.getEntity().consumeContent();
							if (jObject.has("success")) {
								if (jObject.getBoolean("success")) {
									if(mHandler!=null)
									{
										Message msg = new Message();
										msg.what = event_id;
										msg.obj = jObject;
										mHandler.sendMessage(msg);
									}
								} else {
									if ((jObject.get("message"))
											.equals("not logined!!!")) {
										if(mHandler!=null)
										{
											mHandler.sendEmptyMessage(1999);
										}
									} else {
										if(mHandler!=null)
										{
											Message msg = new Message();
											msg.what = 2001;
											mHandler.sendMessage(msg);
										}
									}
								}
							} else {
								if(mHandler!=null)
								{
									Message msg = new Message();
									msg.what = 2003;
									mHandler.sendMessage(msg);
								}
							}

						} else {
							response.getEntity().consumeContent();
							if(mHandler!=null)
							{
								mHandler.sendEmptyMessage(1999);
							}

						}

					} catch (ClientProtocolException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							mHandler.sendEmptyMessage(5003);
						}
					} catch (IOException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							mHandler.sendEmptyMessage(5003);
						}
					} catch (ParseException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							mHandler.sendEmptyMessage(2003);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(mHandler!=null)
						{
							mHandler.sendEmptyMessage(2003);
						}
					}
				}
			}.start();
		} else {

			AppUtils.showMessage(mContext, "请检查网络连接");
		}
	}

	/**
	 * 局部刷新网络参数推送
	 * 
	 * @param mHandler
	 * @param mContext
	 * @param url
	 */
	public void postNetData(final Handler mHandler, final Context mContext,
			final String url) {

		// POSTs the URL with no request body, so any parameters must already be in its query
		// string. No wait dialog is shown.
		if (InternetOperations.checkNetWorkState(mContext)) {
			new Thread() {

				@Override
				public void run() {

					HttpClient mClient = InternetOperations.getInstance()
							.getClient();
					final HttpPost get = new HttpPost(url);
					try {

						HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get,
								InternetOperations.getInstance().getMhttpcontext());
						int statusCode = response.getStatusLine()
								.getStatusCode();
						if (statusCode == HttpStatus.SC_OK) {
							String result = EntityUtils
									.toString(response.getEntity());

							JSONObject jObject = new JSONObject(
									result);

							// 请求和响应都成功了
							if (jObject.has("success")) {
								// Success always sends code 2002 rather than a caller-supplied
								// event. Failure replies use the same 1999/2001/2003 routing as
								// the GET methods.
								if (jObject.getBoolean("success")) {
									if(mHandler!=null)
									{
										Message msg = new Message();
										msg.what = 2002;
										msg.obj = jObject;
										mHandler.sendMessage(msg);
									}
								} else {
									if ((jObject.get("message"))
											.equals("not logined!!!")) {
										if(mHandler!=null)
										{
											mHandler.sendEmptyMessage(1999);
										}
									} else {
										if(mHandler!=null)
										{
											Message msg = new Message();
											msg.what = 2001;
											mHandler.sendMessage(msg);
										}
									}
								}
							} else {
								if(mHandler!=null)
								{
									Message msg = new Message();
									msg.what = 2003;
									mHandler.sendMessage(msg);
								}
							}

						} else {
							response.getEntity().consumeContent();
							if(mHandler!=null)
							{
								mHandler.sendEmptyMessage(1999);
							}

						}

					} catch (ClientProtocolException e) {
						// Exceptions here are only logged, and the handler receives no message for
						// them.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {

			AppUtils.showMessage(mContext, "请检查网络连接");
		}
	}

	/**
	 * 构造任务消息Items的jsonarray
     * @param MessageID
     * @param UserID
     * @param TaskID
     * @param Subject
     * @return
     */
    public String genTaskMsgItems(int MessageID,String UserID,String TaskID,String Subject)
    {
        // Produces a four-element array in the order MessageID, UserID, TaskID, Subject. MessageID
        // is tagged DataType 3 and stored as a number; the other three are tagged DataType 1 and
        // stored as given. For example, (214, "u1", "t1", "hi") gives
        // [{"Name":"MessageID","DataType":3,"Value":214},{"Name":"UserID","DataType":1,"Value":"u1"},...],
        // with TaskID and Subject following.
        JSONArray ja = new JSONArray();
        String s = null;
        // [{"Name":"MessageID","DataType":3,"Value":214}]
        try {
            JSONObject jo = new JSONObject();
            jo.put("Name","MessageID");
            jo.put("DataType",3);
            jo.put("Value",MessageID);
            ja.put(jo);

            jo = new JSONObject();
            jo.put("Name","UserID");
            jo.put("DataType",1);
            jo.put("Value",UserID);
            ja.put(jo);

            jo = new JSONObject();
            jo.put("Name","TaskID");
            jo.put("DataType",1);
            jo.put("Value",TaskID);
            ja.put(jo);

            jo = new JSONObject();
            jo.put("Name","Subject");
            jo.put("DataType",1);
            jo.put("Value",Subject);
            ja.put(jo);
        } catch (JSONException e) {
            // On JSONException the partial array is discarded and null is returned, so callers
            // must handle null.
            return s;
        }
        s = ja.toString();
        return s;

    }
}
