/*
 * Handles losing and regaining the server session. disContentFlag clears WebView cookies, marks
 * the app disconnected, stores LoginFlag false in the "login_info" preferences and asks the user
 * whether to reconnect. A yes queues a login request through NetTaskManager, with success code
 * 1998 and failure code 1997 sent to the caller's Handler. After a successful login, ContentFlag
 * copies the HTTP client's cookies into the WebView cookie manager, marks the app connected and
 * stores LoginFlag true. After a failed login, showReloginDialogex lets the user try again. One
 * shared instance is reached through getInstance.
 */
package com.bribevan.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.bribevan.application.CrashHandler;
import com.bribevan.net.InternetOperations;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class ReloginManagement {
	/**
	 * Created lazily in getInstance, which is synchronized so that two threads cannot each create
	 * an instance.
	 */
	private static ReloginManagement mReloginManagement;
	public synchronized static ReloginManagement getInstance(){
		if(mReloginManagement==null){
			mReloginManagement = new ReloginManagement();
		}
		return mReloginManagement;
	}
	/**
	 * Order matters here: cookies and flags are reset before the dialog appears, so the app is
	 * already marked disconnected whatever the user picks. It uses the context held by
	 * CrashHandler, not one from the caller.
	 */
	public void disContentFlag(Handler mHanle){
		removeCookie(CrashHandler.getInstance().getmContext());
		AppUtils.isConnected=false;
		SharedPreferences sp = CrashHandler.getInstance().getmContext().getSharedPreferences("login_info",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("LoginFlag", false);
		editor.commit();
		showReloginDialog(mHanle);
		
	}
	
	public void ContentFlag(Context context){
		syncCookie(context, "http://"+InternetOperations.getInstance().getmHost().getHostName()+":"+InternetOperations.getInstance().getmHost().getPort());
		AppUtils.isConnected=true;
		SharedPreferences sp = context.getSharedPreferences("login_info",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("LoginFlag", true);
		editor.commit();
		AppUtils.showMessage(context, "重连成功");
		
	}
	
	/**
	 * Replaces every WebView cookie with the HTTP client's cookies, writing each with its own
	 * domain and path so the WebView sends it to the same server paths. Any exception is logged
	 * and swallowed, which leaves the WebView cookies as far as the loop got.
	 */
	private void syncCookie(Context context, String url) {
		try {
			Log.d("Nat: webView.syncCookie.url", url);
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Both session and persistent cookies are removed first, so no cookie from the dropped
			// session remains beside the new ones.
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
			String oldCookie = cookieManager.getCookie(url);
			if (oldCookie != null) {
				Log.d("mycookie0", "old cookie present");
			}

			List<Cookie> cookies = InternetOperations.getInstance().getmCookieStore().getCookies();
			Log.d("mycookie1", "cookie count: " + cookies.size());
			for (Cookie cookie : cookies) {
				// For example, a cookie named sid with value abc, domain h and path / becomes
				// "sid=abc;domain=h;path=/".
				String cookieValue = cookie.getName() + "=" + cookie.getValue()
						+ String.format(";domain=%s", cookie.getDomain())
						+ String.format(";path=%s", cookie.getPath());
				cookieManager.setCookie(url, cookieValue);
			}

			String newCookie = cookieManager.getCookie(url);
			if (newCookie != null)
				Log.d("mycookie2", "cookie set");

		} catch (Exception e) {
			Log.e("mycookie3", e.toString());
		}
	}
	
	@SuppressLint("NewApi")
	private void showReloginDialog(final Handler mHanle){
		 AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getfirstAcitivity());
		  
	     builder.setMessage("您已断开与服务的连接，是否重连？");  
	  
	     builder.setTitle("是否重连？");  
	  
	     builder.setNegativeButton("是", new android.content.DialogInterface.OnClickListener() {  
	  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {    	
	            	// Code 2004 is sent before the request is queued, so the handler learns of the
	            	// attempt before any result code arrives.
	            	mHanle.sendEmptyMessage(2004);
	                startrelogin(AppUtils.getfirstAcitivity(),mHanle);
	            }  
	           
	        });  
	  
	     builder.setPositiveButton("否", new android.content.DialogInterface.OnClickListener() {  
	  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	            	// Declining only reports 2005, and the app stays marked disconnected.
	            	mHanle.sendEmptyMessage(2005);
	            }  
	        });  
	  
	        builder.create().show();  
		
	}
	
	@SuppressLint("NewApi")
	public void showReloginDialogex(final Context context, final Handler mHanle, final Dialog waitDialog){
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  
	     builder.setMessage("重连失败继续重连？");  
	  
	     builder.setTitle("是否重连？");  
	  
	     builder.setNegativeButton("是", new android.content.DialogInterface.OnClickListener() {  
	  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {    
	            	waitDialog.show();
	            	mHanle.sendEmptyMessage(2004);
	                startrelogin(context,mHanle);
	            }  
	           
	        });  
	  
	     builder.setPositiveButton("否", new android.content.DialogInterface.OnClickListener() {  
	  
	            @Override  
	            public void onClick(DialogInterface dialog, int which) {  
	            	mHanle.sendEmptyMessage(2005);
	            }  
	        });  
	  
	        builder.create().show();        	
		
	}
	
	/**
	 * Sends the username and password stored in AppUtils as id and pass to app/login.html, both
	 * URL-encoded as UTF-8. The task reports event code 1998, or 1997 when it fails.
	 */
	private void startrelogin(Context context,Handler handler){
		InternetOperations.getInstance().getClient();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("id", AppUtils.usernName));
		nvps.add(new BasicNameValuePair("pass", AppUtils.usernPassword));
		// The store is emptied before the login, so afterwards it holds only what the new login
		// sets.
		InternetOperations.getInstance().getmCookieStore().clear();
		String urlString=InternetOperations.getInstance().createURLString("app/login.html",URLEncodedUtils.format(nvps, "UTF-8"));
		NetTask mNetTask = new NetTask(urlString,handler,context,1998);
		mNetTask.setmEvenFailCode(1997);
		NetTaskManager.getInstance().addDownloadTask(mNetTask);
	}
	/**
	 * Static variant that removes only session cookies. It writes each cookie as a bare name=value
	 * with no domain or path, so the WebView scopes it to url. It then calls sync to flush the
	 * change.
	 */
	public static void synCookies(Context context, String url) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        List<Cookie> cookies = InternetOperations.getInstance().getmCookieStore().getCookies();
        for (int i = 0; i < cookies.size(); i++) {
            //cookie必须为键值对的形式，否则无效
            cookieManager.setCookie(url, cookies.get(i).getName()      //获取cookie的名字
                    + "="             //key和value之间要加等号
                    + cookies.get(i).getValue().toString());  //获取cookie的值
        }
        CookieSyncManager.getInstance().sync();
    }
	
	/**
	 * Drops every WebView cookie and then syncs.
	 */
	private void removeCookie(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }
}
