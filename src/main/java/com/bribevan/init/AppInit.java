/*
 * Prepares the app's storage folder and runs a background network check. initFileSystem creates
 * the resource folder under external storage, but only when that storage is mounted.
 * startNetworkMonitor and stopMonitor share one thread, held in mThread. That thread checks the
 * state of every network every five seconds until it is interrupted.
 */
package com.bribevan.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * 系统功能初始化，文件系统
 */
public class AppInit {
	/*基本目录及存储中的目录*/
	public static final String APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/Bribevan";
	/**
	 * Appended to APP_PATH, so the full folder is the external storage root followed by
	 * /Bribevan/res.
	 */
	public static final String RES_PATH = "/res";						//系统资源目录（头像等）
	
	private Context mContext;
	private CheckInternetThread mThread;
	
	public AppInit(Context mContext){
		this.mContext = mContext;
	}
	
    public static boolean isSdCardExist(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	
    /*创建应用文件系统*/
	public static int initFileSystem(){
		// A return of -1 means no storage is mounted and nothing is created; otherwise the method
		// returns 0.
		if(!isSdCardExist()){
			return -1;
		}else{		
			File resFilePath = new File(APP_PATH + RES_PATH); 
			if(!resFilePath.exists()){
				// mkdirs also creates the Bribevan parent folder when it does not exist yet.
				resFilePath.mkdirs();
			}
		}
		
		return 0;
	}
	
	public void startNetworkMonitor(){
		// Each call stops the thread started before, if any, and then starts a new thread.
		stopMonitor();
		mThread = new CheckInternetThread();
		mThread.start();
	}
	
	public void stopMonitor(){
		if(mThread != null){
			// If the thread is not sleeping when interrupted, the interrupt flag stays set, so its
			// next sleep throws at once and the loop still ends.
			mThread.interrupt();
			mThread = null;
		}
	}
	
	private class CheckInternetThread extends Thread{
		public void run(){
			super.run();
			while(true){
				boolean isConn = false;
				ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);   
                if (connectivityManager != null) {   
                    NetworkInfo[] nets = (NetworkInfo[]) connectivityManager.getAllNetworkInfo();   
                    if (nets != null) {   
                       for (NetworkInfo net : nets) {   
                           // isConn becomes true if at least one network reports CONNECTED; an
                           // empty or null array leaves it false.
                           isConn = isConn || net.getState() == NetworkInfo.State.CONNECTED;   
                       }   
                    }
                }  
				
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// 被stopMonitor中断后结束线程
					return;
				}
			}
		}
	}
	
}
