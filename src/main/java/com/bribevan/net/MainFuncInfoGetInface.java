/*
 * Turns the server's function-board JSON into a list of Function entries and counts pending
 * reminders and tasks. parseFuncs stores the IMEnabled flag in shared preferences. When
 * InternetOperations.isNewVersion reports the Ver string as new, it also downloads each board's
 * icon through getBmap and saves it with FileOperation. parseHint fetches two JSON pages, counts
 * their entries with parseWHint and parseTHint, and writes both counts onto the LoginActivity
 * context. All requests go through the same client, host and HTTP context fields, and one lazily
 * created instance is shared through getInstance.
 */
package com.bribevan.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bribevan.activity.LoginActivity;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.Function;
import com.bribevan.entity.TaskInfo;
import com.bribevan.fileoperation.FileOperation;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFuncInfoGetInface {

	private static final String TAG = "MainFuncInfoGet";

	private HttpClient mClient;
	private HttpHost mHost;
	private HttpContext mHttpContext;

	private Context mContext;

	private String loginMsg;

	private String[] mParams;

	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static MainFuncInfoGetInface mMainFuncInfoGetInface;

	// 定义字符串
	public static final String LOGIN_SUCCESS = "success";
	public static final String MESSAGE = "message";
	public static final String VER_INFO = "VERSION_INFO";
	public static final String VER_INFO_VERSION = "Ver";
	public static final String VER_INFO_IMENABLED = "IMEnabled";

	/**
	 * Keys read from the board JSON: F_ALL names the array of boards, and the others name fields
	 * inside each board entry.
	 */
	public static final String F_ALL = "BoardList";
	public static final String F_ENAME = "Name";
	public static final String F_HINTCOUNT = "HintCount";
	public static final String F_NAME = "Caption";
	public static final String F_PIC = "Icon";
	public static final String F_TYPE = "TypeName";

	public MainFuncInfoGetInface() {
	}

	/**
	 * Synchronized so that two threads calling this first at the same moment still get one
	 * instance; the public constructor can still create separate instances.
	 */
	public static synchronized MainFuncInfoGetInface getInstance() {
		if (mMainFuncInfoGetInface == null) {
			mMainFuncInfoGetInface = new MainFuncInfoGetInface();
		}
		return mMainFuncInfoGetInface;
	}

	/**
	 * 
	 * @param jObject
	 * @return null 失败
	 */
	public List<Function> parseFuncs(JSONObject jObject) {

		String jsonOBS = jObject.toString();
		Log.i("MainFuncInfo JSONObject", jsonOBS);

		List<Function> mFuncs = new ArrayList<Function>();
		Bitmap bMap;

		// convert JSONObject to List
		try {
			// BoardList, Ver and IMEnabled are required, as are Caption, Name, Icon and TypeName
			// on every entry, because a missing one throws JSONException and the whole result
			// becomes null instead of a partial list.
			JSONArray jArray = jObject.getJSONArray(F_ALL);
			String verString = jObject.getString(VER_INFO_VERSION);
			boolean isNew = InternetOperations.isNewVersion(verString,
					mContext);
			boolean isIMEnabled = jObject.getBoolean(VER_INFO_IMENABLED);
			// The flag is saved before any entry is read, so it stays stored even if a later entry
			// fails to parse.
			setIMEnabled(isIMEnabled);

			for (int i = 0; i < jArray.length(); i++) {
				// Null slots in the array are skipped instead of failing the whole list.
				if (jArray.isNull(i)) {
					continue;
				}
				JSONObject ob = jArray.getJSONObject(i);
				Function fi = new Function();
				fi.setName(ob.getString(F_NAME));
				if (ob.has("CatalogueName")) {
					fi.setmCatalogueName(ob.getString("CatalogueName"));
				}
				//处理HintCount字段缺失
				try {
					// A missing or non-numeric HintCount falls back to 0 here instead of
					// discarding the list.
					fi.setHintCount(ob.getInt(F_HINTCOUNT));
				} catch (JSONException e) {
					fi.setHintCount(0);
				}
				fi.seteName(ob.getString(F_ENAME));
				String iconName = ob.getString(F_PIC);
				fi.setIconName(iconName);
				// Icons are fetched only when the version is reported as new, and the bitmap is
				// saved under the entry's Caption rather than under its icon name.
				if (isNew) {
					String urlString = InternetOperations.getInstance()
							.createURLString(iconName, new String());
					bMap = getBmap(urlString);
					FileOperation.saveBitmap(bMap, fi.getName());
				}

				fi.setTypeName(ob.getString(F_TYPE));
				mFuncs.add(fi);
			}
		} catch (JSONException e) {
			mFuncs = null;
			Log.e(TAG, e.toString());
		} catch (Exception e) {
			// Any other runtime error also ends with a null result, so callers must treat null as
			// failure.
			mFuncs = null;
			Log.e(TAG, e.toString());
		}

		return mFuncs;

	}

	/**
	 * 对未读的待办系统消息和待办任务进行统计
	 */
	private void parseHint() {
		// Requests reminders starting at 1 with a limit of 100, so at most that many are expected
		// from the page.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// 设置需要下载的数据偏移量和数据总数
		nvps.add(new BasicNameValuePair("start", "1"));
		nvps.add(new BasicNameValuePair("limit", "100"));
		String urlString = InternetOperations.getInstance().createURLString(
				"Data/Reminders.html", URLEncodedUtils.format(nvps, "UTF-8"));
		HttpGet get = new HttpGet(urlString);
		try {
			HttpResponse response = mClient.execute(mHost, get, mHttpContext);
			String json = EntityUtils.toString(response.getEntity());
			int messageCount = parseWHint(json);
			// The first entity is consumed before the shared client sends the second request.
			response.getEntity().consumeContent();

			urlString = InternetOperations.getInstance().createURLString(
					"Data/Task/Query.html");
			get = new HttpGet(urlString);
			response = mClient.execute(mHost, get, mHttpContext);
			json = EntityUtils.toString(response.getEntity());
			int taskCount = parseTHint(json);
			response.getEntity().consumeContent();

			((LoginActivity) mContext).hint = new int[] { messageCount,
					taskCount };
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * 解析系统消息数量
	 * 
	 * @param jString
	 * @return
	 */
	public int parseWHint(String jString) {
		// Each entry must carry all seven fields. If one is missing, the count is 0, not the
		// entries read so far; for example, 3 entries with the second lacking Memo give 0.
		List<BussinessWarnItem> mData = new ArrayList<BussinessWarnItem>();

		try {
			JSONObject jsn = new JSONObject(jString);
			JSONArray ja = jsn.getJSONArray("Data");

			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				String serialID = jo.getString("SerialID");
				String caption = jo.getString("Caption");
				String module = jo.getString("Module");
				String parentID = jo.getString("ParentID");
				String subject = jo.getString("Subject");
				String memo = jo.getString("Memo");
				String startTime = jo.getString("StartTime");

				mData.add(new BussinessWarnItem(serialID, caption, module,
						parentID, subject, memo, startTime));
			}

		} catch (JSONException e) {
			mData = null;
			Log.e(TAG, "JSON Error:" + e.toString());
		}

		return mData == null ? 0 : mData.size();

	}

	/**
	 * 
	 * 解析任务消息数量
	 * 
	 * @param jString
	 * @return
	 */
	public int parseTHint(String jString) {
		// Unlike parseWHint, a parse error here returns the entries added before the failure.
		List<TaskInfo> Data = new ArrayList<TaskInfo>();
		JSONObject jo;
		JSONObject jo1;
		String taskID;
		int priority;
		String userName;
		String subject;
		String receiveTime;
		String limitTime;
		String finishTime;
		String content;
		String module;
		int recordCount;
		JSONArray ja;
		try {

			jo = new JSONObject(jString);
			recordCount = jo.getInt("RecordCount");
			ja = jo.getJSONArray("Data");

			// The loop runs to RecordCount, not to the array length. With RecordCount 5 and three
			// Data items, index 3 throws and the result is 3; with RecordCount 2 and ten items, it
			// is 2.
			for (int i = 0; i < recordCount; i++) {
				jo1 = ja.getJSONObject(i);
				taskID = jo1.getString("TaskID");
				priority = jo1.getInt("Priority");
				userName = jo1.getString("UserName");
				subject = jo1.getString("Subject");
				receiveTime = jo1.getString("ReceiveTime");
				limitTime = jo1.getString("LimitTime");
				finishTime = jo1.getString("FinishTime");
				content = jo1.getString("Content");
				module = jo1.getString("Module");

				Data.add(new TaskInfo(taskID, priority, userName, subject,
						receiveTime, limitTime, finishTime, content, module));

			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return Data.size();
	}

	/**
	 * Returns null if the request or stream fails, and also whatever BitmapFactory returns for
	 * undecodable data.
	 */
	private Bitmap getBmap(String urlString) {

		Bitmap bmp;
		HttpGet get = new HttpGet(urlString);
		HttpResponse response;
		try {
			response = mClient.execute(mHost, get, mHttpContext);
			HttpEntity entity = response.getEntity();

			bmp = BitmapFactory.decodeStream(entity.getContent());

			entity.consumeContent();
		} catch (Exception e) {
			bmp = null;
		}
		return bmp;
	}

	// 保存是否 启用IM服务
	private void setIMEnabled(boolean permission) {

		// The flag lives in the VERSION_INFO preferences under the IMEnabled key; commit writes it
		// synchronously.
		SharedPreferences sharedPre = mContext.getSharedPreferences(VER_INFO,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor e = sharedPre.edit();

		e.putBoolean(VER_INFO_IMENABLED, permission);

		e.commit();
	}

}
