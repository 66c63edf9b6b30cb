/*
 * Represents one attachment file with its name, size, path, identifier and upload state, and
 * formats byte counts for display. One constructor takes all values from the caller; the other
 * reads the name and size from a local file path. Upload progress is kept in mFinishSize next to
 * mSize, and a ProgressBar reference can be attached for display.
 */
package com.bribevan.entity;

import android.widget.ProgressBar;

import java.io.File;
import java.io.Serializable;

public class FuJianItem implements Serializable{	
	private String mName;
	private String mFuJianPath;
	private long mSize;
	
	private String mDete;
	private String mSaveName;
	private String mFuJianPath2;
	private ProgressBar mProgressBar;
	private int mType;
	private long mFinishSize=0;
	private String sourcePath;
	private int id;
	private String mGuid;
	/**
	 * isupload starts false; both constructors supply isold and isolduped, so those two
	 * initializers only hold until construction finishes.
	 */
	private boolean isupload = false;
    private boolean isold = false;
    private boolean isolduped = true;
	public FuJianItem(String mName,long mSize,String mGuid,String mPath,int id,boolean isold,boolean olduped) {
		super();
		this.isold = isold;
		this.mName = mName;
		this.mSize = mSize;
		this.mGuid = mGuid;
		this.isolduped = olduped;
		this.id = id;
		mFuJianPath = mPath;
	}
	
	public FuJianItem(String mFuJianPath,boolean isold,boolean olduped) {
		super();
		this.mFuJianPath = mFuJianPath;
		// If no file exists at the path, mName stays null and mSize stays 0.
		File mfile = new File(mFuJianPath);
        this.isold = isold;
		this.isolduped = olduped;
		if (mfile.exists())
		{
			this.mName=mfile.getName();
			this.mSize=mfile.length();
		}
		// Items built from a path always get an empty GUID; the other constructor takes the GUID
		// from the caller.
		mGuid = "";
	}
	public String getmSaveName() {
		return mSaveName;
	}
	public void setmSaveName(String mSaveName) {
		this.mSaveName = mSaveName;
	}
	public String getmFuJianPath2() {
		return mFuJianPath2;
	}
	public void setmFuJianPath2(String mFuJianPath2) {
		this.mFuJianPath2 = mFuJianPath2;
	}
	public ProgressBar getmProgressBar() {
		return mProgressBar;
	}
	public void setmProgressBar(ProgressBar mProgressBar) {
		this.mProgressBar = mProgressBar;
	}
	
	public String getmDete() {
		return mDete;
	}
	public void setmDete(String mDete) {
		this.mDete = mDete;
	}
	public String getmFuJianPath() {
		return mFuJianPath;
	}
	public void setmFuJianPath(String mFuJianPath) {
		this.mFuJianPath = mFuJianPath;
	}
	public int getmType() {
		return mType;
	}
	public void setmType(int mType) {
		this.mType = mType;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public long getmSize() {
		return mSize;
	}
	public void setmSize(long size) {
		mSize = size;        
    }
	// 将字节数格式化为B、KB或MB文本
	public static String getSizeText(long size){
		String filesize = "";
		if (size/1024/1024>0)//大于1MB
		{
			// Computes hundredths of a megabyte from the leftover kilobytes and adds a 0 below 10
			// to keep two digits: 1099776 bytes is 1 MB plus 50 KB, and 50*100/1024 = 4, giving
			// "1.04MB".
			if ((size/1024)%1024*100/1024 > 9)
			{
				filesize=String.valueOf(size/1024/1024)+"."+String.valueOf((size/1024)%1024*100/1024)+"MB";
			}
			else
			{
				filesize=String.valueOf(size/1024/1024)+"."+"0"+String.valueOf((size/1024)%1024*100/1024)+"MB";
			}
				
		}
		else if (size/1024>0)//大于1KB
		{
			// Uses the same two-digit hundredths for kilobytes: 1536 bytes leaves 512, and
			// 512*100/1024 = 50, so the result is "1.50KB". Digits are truncated, not rounded.
			if (((size%1024)*100/1024)>9)
			{
				filesize=String.valueOf(size/1024)+"."+String.valueOf((size%1024)*100/1024)+"KB";
			}
			else
			{
				filesize=String.valueOf(size/1024)+"."+"0"+String.valueOf((size%1024)*100/1024)+"KB";
			}
				
		}
		else if (size>0)
		{
			filesize=String.valueOf(size)+"B";
		}
		else
		{
			filesize="0B";
		}
		
		return filesize;
	}
	public String getmGuid() {
		return mGuid;
	}
	public void setmGuid(String mGuid) {
		this.mGuid = mGuid;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public boolean isIsupload() {
		return isupload;
	}

	public void setIsupload(boolean isupload) {
		this.isupload = isupload;
	}

	public long getmFinishSize() {
		return mFinishSize;
	}



	public void setmFinishSize(long mFinishSize) {
		this.mFinishSize = mFinishSize;
	}



	public String getSourcePath() {
		return sourcePath;
	}



	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public boolean isIsold() {
		return isold;
	}

	public void setIsold(boolean isold) {
		this.isold = isold;
	}

	public boolean isIsolduped() {
		return isolduped;
	}

	public void setIsolduped(boolean isolduped) {
		this.isolduped = isolduped;
	}


}
