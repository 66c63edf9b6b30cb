package com.bribevan.utils;

import com.bribevan.activity.MainDocumentActivity;
import com.bribevan.entity.NetPathItem;

import java.util.ArrayList;

public class SelectPath {
	private static SelectPath mSelectPath ;
	public  ArrayList<NetPathItem> mPathItems = new ArrayList<NetPathItem>();
	public SelectPath() {
		mPathItems.clear();
		NetPathItem mNetPathItem = new NetPathItem("", "", "文档", "", false, false);
		mPathItems.add(mNetPathItem);
	}
	public static synchronized SelectPath  getInstance(){
		if(mSelectPath == null){
			mSelectPath = new SelectPath ();
		} 
		return mSelectPath;
	}
	public void resetselectPath(){
		mPathItems.clear();
		mPathItems.addAll(MainDocumentActivity.mNetPathItems);
		// Without a live document screen its path is empty: start at the root, as a new instance does.
		if (mPathItems.isEmpty()) {
			mPathItems.add(new NetPathItem("", "", "文档", "", false, false));
		}
		
	}
	public static void clean(){
		mSelectPath = null;
	}
}
