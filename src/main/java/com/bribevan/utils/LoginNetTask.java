/*
 * Logs in with one HTTP GET on the shared InternetOperations client and reports the outcome to the
 * Handler: what 101 carries a failure text, 102 a platform-version warning, and 100 the parsed
 * function list. On success, user fields are copied into static AppUtils fields. parseFuncs then
 * runs parseHint first, which makes two more requests and stores reminder and task counts on the
 * LoginActivity context. After that it saves the IM flag to SharedPreferences and builds Function
 * entries from the board array, downloading icons as needed.
 */
package com.bribevan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribevan.activity.LoginActivity;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.Function;
import com.bribevan.entity.TaskInfo;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.init.AppInit;
import com.bribevan.net.InternetOperations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginNetTask extends NetTask {

    /**
     * JSON keys read from the login response and from each entry of its board array.
     */
    public static final String MESSAGE = "message";
    public static final String LOGIN_SUCCESS = "success";
    public static final String F_ALL = "BoardList";
    public static final String F_TYPE = "TypeName";
    public static final String F_NAME = "Caption";
    public static final String F_HINTCOUNT = "HintCount";
    public static final String F_PIC = "Icon";
    public static final String F_ENAME = "Name";
	/**
	 * Name of the SharedPreferences file where setIMEnabled stores the IM flag.
	 */
	public static final String VER_INFO = "VERSION_INFO";
	public static final String VER_INFO_VERSION = "Ver";
    public static final String VER_INFO_IMENABLED = "IMEnabled";

    /**
     * Copies of the constructor arguments that run and the helpers read directly.
     */
    private String url = "";
    private Handler mHandler;
    private String loginMsg;
    private Context mContext;
    private int mEventCode;
	
	public LoginNetTask(String url,
			Handler handler, Context contxt, int eventcode) {
		super(url, handler, contxt, eventcode);
		this.url = url;
		this.mHandler = handler;
		this.mContext = contxt;
		mEventCode = eventcode;
	}
	
	/**
	 * When the network check fails, only a toast-style message is shown and the Handler receives
	 * nothing.
	 */
	public void run() 
	{
		if(InternetOperations.checkNetWorkState(mContext))
		{
			HttpGet get = null;
			get = new HttpGet(url);
			HttpClient mClient = InternetOperations.getInstance().getClient();
			try
			{
				// Uses the shared host and HTTP context, so the login shares session state with
				// the later reminder, task and icon requests.
				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext());
				String jString = EntityUtils.toString(response.getEntity());
				JSONObject jObject = new JSONObject(jString);
				// Releases the entity after its text is read into jString.
				response.getEntity().consumeContent();
				
				// A response without a "success" key is treated as a failed login with a fixed
				// text.
				if(jObject.has(LOGIN_SUCCESS))
				{
					// "message" is read before the success flag is checked, so a response lacking
					// it throws JSONException and is reported with the system-error text.
					loginMsg = jObject.getString(MESSAGE);
					if(!jObject.getBoolean(LOGIN_SUCCESS))
					{
						// Both branches send what 101; an empty server message is replaced by a
						// fixed text first.
						if(loginMsg.length() == 0)
						{
							loginMsg = "登录失败";
							Message msg = new Message();
							msg.what = 101;
							msg.obj = loginMsg;
							mHandler.sendMessage(msg);
						}
						else
						{
							Message msg = new Message();
							msg.what = 101;
							msg.obj = loginMsg;
							mHandler.sendMessage(msg);
						}
					}		
					else
					{
						loginMsg = null;

						int nowverson = 0;
						// A missing AppVer counts as 0, so it always triggers the 102 warning.
						// Processing then continues, and 100 is still sent afterwards.
						if (jObject.has("AppVer"))
							nowverson = jObject.getInt("AppVer");
						if (nowverson < 20150415) {
							loginMsg = "平台版本过低，可能会引起意想不到的错误,请升级服务平台到最新版本";
							Message msg = new Message();
							msg.what = 102;
							msg.obj = loginMsg;
							mHandler.sendMessage(msg);
						}
						// Each user field is optional; a missing key leaves the previous static
						// value in AppUtils untouched.
						if (jObject.has("RecordID"))
							AppUtils.usernRecordid = jObject.getString("RecordID");
						if (jObject.has("RealName"))
							AppUtils.usernRName = jObject.getString("RealName");
						if (jObject.has("RoleID"))
							AppUtils.userRoleid = jObject.getString("RoleID");
						if (jObject.has("OrganizationID"))
							AppUtils.OrganizationID = jObject.getString("OrganizationID");
						if (jObject.has("OrganizationName"))
							AppUtils.OrganizationName = jObject.getString("OrganizationName");

						Message msg = new Message();
						msg.what = 100;
						// parseFuncs returns null on any parse failure, so a 100 message may carry
						// a null obj.
						msg.obj = parseFuncs(jObject);
						mHandler.sendMessage(msg);
					}
				}
				else
				{
					loginMsg = "登录失败";
					Message msg = new Message();
					msg.what = 101;
					msg.obj = loginMsg;
					mHandler.sendMessage(msg);
				}
				
			}catch (JSONException je) {
                loginMsg = "系统错误!";
				Message msg = new Message();
				msg.what = 101;
				msg.obj = loginMsg;
				mHandler.sendMessage(msg);
            }catch (Exception e) {
				loginMsg = "网络连接错误!";
				Message msg = new Message();
				msg.what = 101;
				msg.obj = loginMsg;
				mHandler.sendMessage(msg);
			}
			 
		}
		else
		{
			AppUtils.showMessage(mContext,"请检查网络连接");
			
		}
	}
	
	/**
	 * Needs "BoardList", "Ver" and "IMEnabled" at the top level; if any is missing, the method
	 * returns null. The hint counts are fetched before this check, so they are set even when the
	 * list is not.
	 */
	private List<Function> parseFuncs(JSONObject jObject) {
		Log.i("MainFuncInfo JSONObject", jObject.toString());

        //获取待办提醒、任务提醒数量
        parseHint();
		
		List<Function> funcs = new ArrayList<Function>();
		try {
			JSONArray jArray = jObject.getJSONArray(F_ALL);
			// Decides whether icons are re-downloaded even if a local copy already exists.
			boolean flag = InternetOperations.isNewVersion(jObject.getString("Ver"), mContext);
			//保存IM权限信息
            setIMEnabled(jObject.getBoolean("IMEnabled"));
			//遍历数组，加入到函数
			for(int i = 0; i < jArray.length(); i++)
			{
				// Null slots in the array are skipped rather than failing the whole list.
				if(jArray.isNull(i))
					continue;
				// Obtain a single board entry from the JSON array.
                JSONObject ob = jArray.getJSONObject(i);
				
                //Create a Function from json object
                Function func = new Function();
                // Caption, Name, Icon and TypeName are required; one entry missing any of them
                // discards the whole list.
                func.setName(ob.getString(F_NAME));

                if (ob.has("CatalogueName"))
                	func.setmCatalogueName(ob.getString("CatalogueName"));
                // A missing or non-numeric HintCount falls back to 0 without failing the entry.
                try{
                    int hintCount = ob.getInt(F_HINTCOUNT);
                    func.setHintCount(hintCount);
                }catch(JSONException e){
                    func.setHintCount(0);//默认0
                }

                func.seteName(ob.getString(F_ENAME));
				String iconName = ob.getString(F_PIC);
                func.setIconName(iconName);
				//保存图标
				File file = new File(AppInit.APP_PATH+"/res"+"/"+func.getName()+".png");
				// A caption that resolves outside the res folder, for example "../x", gets no icon
				// download. The Function is still added to the list.
				if(!isInIconFolder(file))
				{
				}
				else if(flag)
				{
					String urlString = InternetOperations.getInstance().createURLString(iconName, new String());
					Bitmap bMap = getBmap(urlString);
                    FileOperation.saveBitmap(bMap,func.getName());
				}
				else
				{
					// Without a new version, an icon is fetched only when its file is absent.
					if(!file.exists())
					{
						String urlString = InternetOperations.getInstance().createURLString(iconName, new String());
						Bitmap bMap = getBmap(urlString);
                        FileOperation.saveBitmap(bMap, func.getName());
					}
				}
				//设置功能的类型标示
                func.setTypeName(ob.getString(F_TYPE));
                funcs.add(func);
			}
		} catch (JSONException e) {
			funcs = null;
		} catch (Exception e) {
			funcs = null;
		}
	    
		return funcs;
	    
	  }
	
	/**
	 * Stores the reminder and task counts in mContext, which must be a LoginActivity. Any failure,
	 * including a cast failure, is swallowed; after a failed request both counts stay 0.
	 */
	private void parseHint(){
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // Paging parameters sent with the reminder query; the reminder count is the number of
        // items the server returns for them.
        nvps.add(new BasicNameValuePair("start", "1"));
        nvps.add(new BasicNameValuePair("limit", "100"));
        String urlString = InternetOperations.getInstance().createURLString("Data/Reminders.html", URLEncodedUtils.format(nvps, "UTF-8"));
		HttpGet get = new HttpGet(urlString);
		HttpClient mClient = InternetOperations.getInstance().getClient();
		try
		{
			((LoginActivity)mContext).hint = new int[]{0,0};
			HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext());
            String jString = EntityUtils.toString(response.getEntity());
            int wHint = parseWHint(jString);
            response.getEntity().consumeContent();
            urlString = InternetOperations.getInstance().createURLString("Data/Task/Query.html");
            HttpGet taskGet = new HttpGet(urlString);
            response = mClient.execute(InternetOperations.getInstance().getmHost(), taskGet, InternetOperations.getInstance().getMhttpcontext());
            jString = EntityUtils.toString(response.getEntity());
            int tHint = parseTHint(jString);
            response.getEntity().consumeContent();

            ((LoginActivity)mContext).hint = new int[]{wHint,tHint};
			
		}catch(Exception e){}
		
	}
	
	/**
	 * Returns the number of reminder entries. If any entry lacks a field, the result is 0, not a
	 * partial count; for example, with three entries where the third has no Memo, it returns 0.
	 */
	private int parseWHint(String jString) {
		List<BussinessWarnItem> mData = new ArrayList<BussinessWarnItem>();
        try {
            JSONObject jo = new JSONObject(jString);
            JSONArray ja = jo.getJSONArray("Data");
            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                String serialID = jo.getString("SerialID");
                String caption = jo.getString("Caption");
                String module = jo.getString("Module");
                String parentID = jo.getString("ParentID");
                String subject = jo.getString("Subject");
                String memo = jo.getString("Memo");
                String startTime = jo.getString("StartTime");
                mData.add(new BussinessWarnItem(serialID,caption,module,parentID,subject,memo,startTime));
            }
        } catch (JSONException e) {
            mData = null;
        }
        return mData == null ? 0 : mData.size();
    }

    /**
     * Iterates RecordCount times rather than over the array length. On a JSONException it returns
     * the entries parsed so far; for example, RecordCount 5 with 3 Data items returns 3.
     */
    private int parseTHint(String jString) {
        List<TaskInfo> data = new ArrayList<TaskInfo>();
        try {
            JSONObject jo = new JSONObject(jString);
            int count = jo.getInt("RecordCount");
            JSONArray ja = jo.getJSONArray("Data");
            for (int i = 0 ;i<count;i++){
                JSONObject jo1 = ja.getJSONObject(i);
                String taskID = jo1.getString("TaskID");
                int priority = jo1.getInt("Priority");
                String userName = jo1.getString("UserName");
                String subject = jo1.getString("Subject");
                String receiveTime = jo1.getString("ReceiveTime");
                String limitTime = jo1.getString("LimitTime");
                String finishTime = jo1.getString("FinishTime");
                String content = jo1.getString("Content");
                String module = jo1.getString("Module");
                data.add(new TaskInfo(taskID, priority, userName, subject, receiveTime,
                        limitTime, finishTime, content, module));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.size();
    }
	
	/**
	 * Returns null when the request throws or BitmapFactory cannot decode the stream.
	 */
	private Bitmap getBmap(String urlString)
	{
		Bitmap bitmap = null;
		HttpGet get = null;
		get = new HttpGet(urlString);
		HttpClient mClient = InternetOperations.getInstance().getClient();
		try
		{
			HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), get, InternetOperations.getInstance().getMhttpcontext());
			HttpEntity entity = response.getEntity();
			bitmap = BitmapFactory.decodeStream(entity.getContent());
			entity.consumeContent();
		}catch(Exception e){bitmap = null;}
		return bitmap;
	}

	private static boolean isInIconFolder(File file) {
		try {
			String base = new File(AppInit.APP_PATH + "/res").getCanonicalPath();
			// The separator is appended so that a sibling folder such as "res2" does not pass the
			// prefix test. Canonical paths resolve ".." segments first.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Mode 0 is a private preferences file, and commit writes synchronously on this task's thread.
	 */
	private void setIMEnabled(boolean permission) {
		SharedPreferences sharedPre=mContext.getSharedPreferences(VER_INFO, 0);
		SharedPreferences.Editor e = sharedPre.edit();
        e.putBoolean(VER_INFO_IMENABLED,permission);
		e.commit();
	}
}
