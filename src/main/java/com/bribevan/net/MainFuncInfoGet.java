/*
 * Logs in on a background thread and turns the reply into the list of functions shown after login.
 * doInBackground expects exactly four arguments and sends a GET built from the third and fourth.
 * On a success reply it copies user fields into AppUtils and parses the function board. That
 * parsing also fetches reminder and task counts into the LoginActivity context, and it downloads
 * and saves each function icon when the server version has changed. The list, or null, reaches
 * OnGetFuncsEnd together with loginMsg, which is null on success and a failure text otherwise.
 */
package com.bribevan.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.bribevan.activity.LoginActivity;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.Function;
import com.bribevan.entity.TaskInfo;
import com.bribevan.fileoperation.FileOperation;
import com.bribevan.utils.AppUtils;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFuncInfoGet extends AsyncTask<String, Integer, List<Function>>{
	
	private static final String TAG="MainFuncInfoGet";
	public static final String F_ALL="BoardList";
	public static final String F_NAME="Caption";
	public static final String F_PIC="Icon";
	public static final String F_TYPE="TypeName";
	public static final String F_ENAME="Name";
	public static final String F_HINTCOUNT="HintCount";
	public static final String LOGIN_SUCCESS="success";
	public static final String MESSAGE="message";
	/**
	 * Null after a successful login; otherwise the server message or a fixed failure text, which
	 * onPostExecute passes on.
	 */
	private String loginMsg;
	public static final String VER_INFO="VERSION_INFO";
	public static final String VER_INFO_VERSION="Ver";
	public static final String VER_INFO_IMENABLED="IMEnabled";
	private OnGetFuncsEnd onGetEnd;
	private HttpClient mClient;
	private HttpHost mHost;
	private HttpContext mHttpContext;
	private Context mContext;
	/**
	 * Only index 2, the path, and index 3, the query, are used to build the login URL.
	 */
	private String []mParams;
	
	
	/**
	 * Any JSON error makes the whole result null rather than a partial list. This includes a
	 * missing BoardList, Ver or IMEnabled, or an item without Caption, Name, Icon or TypeName.
	 */
	private List<Function> parseFuncs(JSONObject jObject)
	{
		Log.i("MainFuncInfo JSONObject", jObject.toString());
		//获取工作提示个数
		parseHint();
		List<Function>funcs=new ArrayList<Function>();
		JSONArray jArray;
		try {
			jArray = jObject.getJSONArray(F_ALL);
			// isNewVersion also saves the version, so icons are downloaded only on the first login
			// that sees a new version.
			boolean flag=InternetOperations.isNewVersion(jObject.getString(VER_INFO_VERSION), mContext);
			// Stores the IMEnabled flag in the same preferences file as the version.
			setIMEnabled(jObject.getBoolean("IMEnabled"));
			for(int i=0;i<jArray.length();++i)
			{
				if(!jArray.isNull(i))
				{
					JSONObject ob=jArray.getJSONObject(i);
					Function func=new Function();
					func.setName(ob.getString(F_NAME));
					if(ob.has("CatalogueName"))
					{
						func.setmCatalogueName(ob.getString("CatalogueName"));
					}
					// A missing or non-numeric HintCount defaults to 0 instead of failing the
					// whole list.
					try {
						func.setHintCount(ob.getInt(F_HINTCOUNT));
					} catch (JSONException e) {
						func.setHintCount(0);
					}
					func.seteName(ob.getString(F_ENAME));
					String iconName=ob.getString(F_PIC);
					func.setIconName(iconName);
					if(flag)
					{
						String urlString;
						// The empty params string makes the icon URL end in a question mark. The
						// bitmap is saved under the caption set above.
						urlString=InternetOperations.getInstance().createURLString(
								iconName,new String());
						Bitmap bMap=getBmap(urlString);
						FileOperation.saveBitmap(bMap,func.getName());
					}
					func.setTypeName(ob.getString(F_TYPE));				
					funcs.add(func);
				}
				
			}
		} catch (JSONException e) {
			funcs=null;
			Log.e(TAG, e.toString());
		}
		catch (Exception e) {
			funcs=null;
			Log.e(TAG, e.toString());
		}
		
		return funcs;
	}

	/**
	 * Makes two GETs in sequence on the background thread: reminders with start 1 and limit 100,
	 * then tasks. Their counts are stored as {reminders, tasks} on the context, which must be a
	 * LoginActivity. Any exception, including a failed cast, silently leaves the hint as it was.
	 */
	private void parseHint()
	{
		List<NameValuePair> nvps=new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("start", "1"));
		nvps.add(new BasicNameValuePair("limit", "100"));
		String urlString=InternetOperations.getInstance().createURLString(
				"Data/Reminders.html",URLEncodedUtils.format(nvps, HTTP.UTF_8));
		HttpGet get=new HttpGet(urlString);
		try {
			HttpResponse response=mClient.execute(mHost, get,mHttpContext);
		    int wHint=parseWHint(EntityUtils.toString(response.getEntity()));
		    response.getEntity().consumeContent();

		    //2 获得任务数
		    urlString=InternetOperations.getInstance().createURLString(
		            "Data/Task/Query.html");
		    get=new HttpGet(urlString);
		    response=mClient.execute(mHost, get,mHttpContext);
		    int tHint=parseTHint(EntityUtils.toString(response.getEntity()));
		    response.getEntity().consumeContent();

		    ((LoginActivity)mContext).hint=new int[]{wHint,tHint};
		} catch (Exception e) {
			
		}
	    
	}

    /**
     * Counts the items in Data, and each item must have all seven string fields. A single bad item
     * or a missing Data returns 0, not a partial count.
     */
    private int parseWHint(String jString)
    {
        List<BussinessWarnItem>mData=new ArrayList<BussinessWarnItem>();
        try {
            JSONObject job=new JSONObject(jString);
            JSONArray ja=job.getJSONArray("Data");
            for(int i=0; i<ja.length();i++)
            {
                JSONObject item=ja.getJSONObject(i);
                String serialID=item.getString("SerialID");
                String caption=item.getString("Caption");
                String module=item.getString("Module");
                String parentID=item.getString("ParentID");
                String subject=item.getString("Subject");
                String memo=item.getString("Memo");
                String startTime=item.getString("StartTime");
                mData.add(new BussinessWarnItem(serialID, caption, module, parentID, subject, memo, startTime));

            }

        } catch (JSONException e) {
            mData=null;
            Log.e(TAG, "JSON Error:"+e.toString());
        }

        return mData==null?0:mData.size();
    }

    /**
     * Loops RecordCount times rather than over the array length, and returns the number of tasks
     * parsed before any JSONException. For example, RecordCount 3 with only two valid items
     * returns 2. Invalid JSON returns 0.
     */
    private int parseTHint(String jString)
    {
        List<TaskInfo>data=new ArrayList<TaskInfo>();

        try
        {
            JSONObject jo=new JSONObject(jString);
            int count=jo.getInt("RecordCount");
            JSONArray ja=jo.getJSONArray("Data");
            for(int i=0;i<count;i++)
            {
                JSONObject jo1=ja.getJSONObject(i);
                String taskID=jo1.getString("TaskID");
                int priority=jo1.getInt("Priority");
                String userName=jo1.getString("UserName");
                String subject=jo1.getString("Subject");
                String receiveTime=jo1.getString("ReceiveTime");
                String limitTime=jo1.getString("LimitTime");
                String finishTime=jo1.getString("FinishTime");
                String content=jo1.getString("Content");
                String module=jo1.getString("Module");
                data.add(new TaskInfo(taskID, priority, userName, subject, receiveTime, limitTime, finishTime, content, module));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return data.size();
    }

	/**
	 * Returns null on a network error. BitmapFactory also yields null for data it cannot decode.
	 */
	private Bitmap getBmap(String url)
	{
		Bitmap bMap;

		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = mClient.execute(mHost, get, mHttpContext);
			HttpEntity entity = response.getEntity();
			bMap = BitmapFactory.decodeStream(entity.getContent());
			entity.consumeContent();
		} catch (Exception e) {
			bMap=null;
		}

		return bMap;
	}

	/**
	 * Captures the singleton's host here, so setHostInfo must already have run.
	 */
	public MainFuncInfoGet(OnGetFuncsEnd getInter,Context context) {
		onGetEnd=getInter;
		mClient=InternetOperations.getInstance().getClient();
		mHost=InternetOperations.getInstance().getmHost();
		mHttpContext=InternetOperations.getInstance().getMhttpcontext();
		mContext=context;
	}

	@Override
	protected List<Function> doInBackground(String... params) {
		List<Function> funcs=null;
		Log.i(TAG,"response to Server");
		this.mParams=params;
		// With the wrong argument count no request is sent, and the callback gets a null list and
		// a null message.
		if(mParams.length!=4)
		{
			mParams=null;
		}
		else
		{
			String urlString=InternetOperations.getInstance().createURLString(
					mParams[2],mParams[3]);
			HttpGet get=new HttpGet(urlString);
			try {
				HttpResponse response=mClient.execute(mHost, get,mHttpContext);
				HttpEntity entity=response.getEntity();
				JSONObject jObject = new JSONObject(EntityUtils.toString(entity));
				entity.consumeContent();
				if(jObject.has(LOGIN_SUCCESS))
				{
					// The message key is read before success is checked. A reply with success but
					// no message therefore ends in the JSONException branch as a system error.
					loginMsg=jObject.getString(MESSAGE);
					if(jObject.getBoolean(LOGIN_SUCCESS))
					{
						loginMsg=null;
						if(jObject.has(VER_INFO_VERSION))
						{
							jObject.getString(VER_INFO_VERSION);
						}
						if(jObject.has("RecordID"))
						{
							// These static AppUtils fields serve the rest of the app. A key
							// missing from the reply leaves the earlier value in place.
							AppUtils.usernRecordid=jObject.getString("RecordID");
						}
                        if(jObject.has("RealName"))
                        {
                            AppUtils.usernRName=jObject.getString("RealName");
                        }
						if(jObject.has("RoleID"))
						{
							AppUtils.userRoleid=jObject.getString("RoleID");
						}
                        if(jObject.has("OrganizationID"))
                        {
                            AppUtils.OrganizationID=jObject.getString("OrganizationID");
                        }
                        if(jObject.has("OrganizationName"))
                        {
                            AppUtils.OrganizationName=jObject.getString("OrganizationName");
                        }
						// Set before the functions are parsed, so it stays true even when
						// parseFuncs returns null.
						AppUtils.isConnected=true;
						funcs=parseFuncs(jObject);
					}
					else
					{
						// An empty server message is replaced by the default failure text.
						if(loginMsg.length()==0)
						{
							
							loginMsg="登录失败";
						}
					}
				}
				else
				{
					loginMsg="登录失败";
				}
			
			    
			} catch (JSONException e) {
				// Invalid reply text leads to a system-error message. Any other exception, such as
				// a timeout, leads to a connection-error message. JSON errors inside parseFuncs
				// are caught there and do not reach this branch.
				loginMsg="系统错误!";
				funcs=null;
			}
			catch (Exception e) {
				loginMsg="网络连接错误!";
				Log.e(TAG,e.toString());
				funcs=null;
			}
			
		}
		
		return funcs;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(List<Function> result) {
		super.onPostExecute(result);
		// Runs on the UI thread, and funcs is null for every kind of failure.
		onGetEnd.onGetFuncsEnd(result,loginMsg);
	}
	/**
	 * commit writes synchronously, which happens on the background thread because parseFuncs calls
	 * this method.
	 */
	private void setIMEnabled(boolean permission)
	{
		SharedPreferences sharedPre = mContext.getSharedPreferences(VER_INFO,mContext.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putBoolean(VER_INFO_IMENABLED, permission);
		editor.commit();
	}
	
	public interface  OnGetFuncsEnd
	{
		public void onGetFuncsEnd(List<Function> funcs, String info);
	}
}
