/*
 * Holds one transfer entry in a list: name, URL or local file path, finished and total sizes,
 * speed values, an int type code, a count, a Downloader reference, start and finish flags, and
 * owner and catalogue identifiers. Each constructor fills a different subset of these. The
 * owner-based constructor reads a local file's size and name when the file exists and stamps
 * Creation using getTime. The other fields change only through setters, and the class itself
 * computes no progress or speed.
 */
package com.bribevan.entity;

import com.bribevan.download.Downloader;

import java.io.File;
import java.util.Calendar;

public class LoadItem {


	/**
	 * Type codes that can be stored in mType through the constructors or setmType. mType takes any
	 * int, and no constructor or setter limits it to 0 through 5.
	 */
	public static final int LOADTYPE_DOWNLOAD = 0;
	public static final int LOADTYPE_UPLOAD = 1;
	public static final int LOADTYPE_TITLE_DOWN = 2;
	public static final int LOADTYPE_TITLE_UP = 3;
	public static final int LOADTYPE_TITLE_DOWN_F = 4;
	public static final int LOADTYPE_TITLE_UP_F = 5;
	/**
	 * The two speed values are only stored and returned; no code in this class derives them from
	 * the sizes.
	 */
	private long mLastSpeed;
	private int mSpeed;
	
	
	/**
	 * These strings start as "" so that a constructor that does not set them leaves "" rather than
	 * null. The first constructor can still store null for the name if it is passed null.
	 */
	private String mName = "";
	private long mFinishSize = 0;
	private long mTotalSize = 0;
	private String mDete = "";
	private boolean isSelect;
	private String mFilePath = "";
	private int mType;
	private int count;
	/**
	 * Stays null until setmDownloader is called, so getmDownloader can return null.
	 */
	private Downloader mDownloader = null;
	private boolean isStart = false;
	private boolean isFinished = false;


	/**
	 * These identifiers default to ""; only the owner-based constructor or the setters give them
	 * values.
	 */
	private String OwnerType = "";
	private String ParentID = "";
	private String OwnerID = "";
	private String CatalogueID = "";
	private String Creation = "";
	private String RecordID = "";
	private String mUrl = "";
	
	public int getmSpeed() {
		return mSpeed;
	}

	public void setmSpeed(int mSpeed) {
		this.mSpeed = mSpeed;
	}


	public boolean isFinished() {
		return isFinished;
	}

	public void setFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}

	
	public String getmFilePath() {
		return mFilePath;
	}

	public void setmFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getmDete() {
		return mDete;
	}

	public void setmDete(String mDete) {
		this.mDete = mDete;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	public long getmLastSpeed() {
		return mLastSpeed;
	}

	public void setmLastSpeed(long mLastSpeed) {
		this.mLastSpeed = mLastSpeed;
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

	public long getmFinishSize() {
		return mFinishSize;
	}

	public void setmFinishSize(long mFinishSize) {
		this.mFinishSize = mFinishSize;
	}

	public long getmTotalSize() {
		return mTotalSize;
	}

	public void setmTotalSize(long mTotalSize) {
		this.mTotalSize = mTotalSize;
	}

	

	/**
	 * The int size arguments widen into the long fields. Sizes above Integer.MAX_VALUE cannot be
	 * passed here and need setmTotalSize or setmFinishSize instead.
	 */
	public LoadItem(String name, String url, int finishSize, int totalSize,int type) {
		mName = name;
		mUrl = url;
		mFinishSize = finishSize;
		mTotalSize = totalSize;
		mType = type;
	}
    
	/**
	 * Sets only type and count. The name, URL, path and sizes keep their defaults of "" and 0.
	 */
	public LoadItem(int type,int count) {
		mType = type;
		this.count = count;
	}
	
	/**
	 * Parameter order is owner type, parent id, owner id, catalogue id, file path, record id,
	 * type. A null FilePath makes new File throw NullPointerException.
	 */
	public LoadItem(String OwnerType,String ParentID,String OwnerID,String CatalogueID,String FilePath,String RecordID,int type) {
		this.OwnerType=OwnerType;
		this.ParentID=ParentID;
		this.OwnerID=OwnerID;
		this.CatalogueID=CatalogueID;
		mFilePath=FilePath;
		this.RecordID=RecordID;
		File file = new File(mFilePath);
		// If nothing exists at the path, the ids and type are still set, but name and Creation
		// stay "" and both sizes stay 0.
		if (file.exists()) {
			mTotalSize = file.length();
			// Finished size is reset to 0 and total size becomes the file's byte length, so
			// progress begins empty.
			mFinishSize = 0;
			Creation = getTime();
			mName = file.getName();
		}
		mType = type;
	}
	
	public String getOwnerType() {
		return OwnerType;
	}

	public void setOwnerType(String ownerType) {
		OwnerType = ownerType;
	}

	public String getParentID() {
		return ParentID;
	}

	public void setParentID(String parentID) {
		ParentID = parentID;
	}

	public String getOwnerID() {
		return OwnerID;
	}

	public void setOwnerID(String ownerID) {
		OwnerID = ownerID;
	}

	public String getCatalogueID() {
		return CatalogueID;
	}

	public void setCatalogueID(String catalogueID) {
		CatalogueID = catalogueID;
	}

	public String getCreation() {
		return Creation;
	}

	public void setCreation(String creation) {
		Creation = creation;
	}
	

	public String getRecordID() {
		return RecordID;
	}

	public void setRecordID(String recordID) {
		RecordID = recordID;
	}

	/**
	 * Formats the current time in the default time zone as yyyy-MM-dd HH:mm:ss, padding each part
	 * to two digits by hand.
	 */
	public static String getTime(){
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        String syear = String.valueOf(year);
        int month=c.get(Calendar.MONTH);
        String smonth=null;
        // Calendar.MONTH counts from 0, so 1 is added first. For example, 8 becomes 9; 9/10 is 0,
        // so the result is "09". A value of 11 becomes 12 and is left as "12".
        if ((month + 1)/10==0) {
			smonth="0"+String.valueOf(month + 1);
		} else {
			smonth=String.valueOf(month + 1);
		}
        int date=c.get(Calendar.DATE);
        String sdate=null;
        if (date/10==0) {
			sdate="0"+String.valueOf(date);
		} else {
			sdate=String.valueOf(date);
		}
        // HOUR_OF_DAY runs from 0 to 23, so midnight yields "00" and the clock is 24-hour.
        int hour=c.get(Calendar.HOUR_OF_DAY);
        String shour=null;
        if (hour/10==0) {
			shour="0"+String.valueOf(hour);
		} else {
			shour=String.valueOf(hour);
		}
        int minute=c.get(Calendar.MINUTE);
        String sminute=null;
        if (minute/10==0) {
			sminute="0"+String.valueOf(minute);
		} else {
			sminute=String.valueOf(minute);
		}
        int second=c.get(Calendar.SECOND);
        String ssecond=null;
        if (second/10==0) {
			ssecond="0"+String.valueOf(second);
		} else {
			ssecond=String.valueOf(second);
		}
        String time=syear+"-"+smonth+"-"+sdate+" "+shour+":"+sminute+":"+ssecond;

        return time;
    }
	


	public Downloader getmDownloader() {
		return mDownloader;
	}

	public void setmDownloader(Downloader mDownloader) {
		this.mDownloader = mDownloader;
	}

}
