/*
 * Keeps the in-memory download and upload lists that list screens read. The constructor rebuilds
 * them from the database, and they are reshaped in place as transfers finish or are deleted. Each
 * list holds count-carrying header rows followed by item rows, pending items first and then
 * finished ones. Every method finds sections by index arithmetic on the pending and finished
 * counters, so those counters must change in step with the list. Finishing a transfer moves its
 * row to the top of the finished section and rewrites its stored record, while deleting drops rows
 * and removes a header once its section empties.
 */
package com.bribevan.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.bribevan.cache.Cache;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.LoadItem;
import com.bribevan.service.DownloadService;
import com.bribevan.upload.Uploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DowanloadManager {
	private boolean isedit = false;
	/**
	 * Download rows. When pending items exist, index 0 is a type-2 header whose count is
	 * mDownCount, and indices 1..mDownCount are pending items. The type-4 finished header comes
	 * next at mDownCount+1, or at 0 when nothing is pending, followed by the finished items. Item
	 * rows have type 0.
	 */
	public ArrayList<LoadItem> mDownDocumentItems = new ArrayList<LoadItem>();
	/**
	 * Upload rows in the same shape: a pending header at 0 with mUpCount pending rows after it,
	 * then a type-5 finished header and the finished rows. Item rows have type 1.
	 */
	public ArrayList<LoadItem> mUpDocumentItems = new ArrayList<LoadItem>();
	public ArrayList<Uploader> mUpDownloaders = new ArrayList<Uploader>();
	public Uploader mUpDownloader;
	/**
	 * Upload rows taken out by deleteUpload collect here; nothing in this class clears it.
	 */
	public ArrayList<LoadItem> mReUpDocumentItems = new ArrayList<LoadItem>();
	/**
	 * Record IDs of uploads to mark finished; initOtherUpload consumes them and then clears the
	 * list.
	 */
	public ArrayList<String> rids = new ArrayList<String>();
	private ArrayList<TaskFuJianDownloader> mTaskFuJianDownloaders = new ArrayList<TaskFuJianDownloader>();
	public ArrayList<LoadItem> mAddItems = new ArrayList<LoadItem>();
	/**
	 * These four counters are section sizes and also offsets. With p pending and f finished rows,
	 * the finished header sits at p+1 when p>0, else at 0.
	 */
	private int mDownCount = 0;  
	private int mDownFinishCount = 0; 
	private int mUpCount = 0;  
	private int mUpFinishCount = 0;
	private Context mContext;
	private int downSeleccount =0;
	private int upSeleccount = 0;
	private boolean onServiceOper = false;
	private LoadItem mOperLoadItem; 
	public static final int UPDATE_DOWNLOAD_IMF = 1001;
	public static final int UPDATE_DOWNLOAD_FINISH = 1002;
	public static final int UPDATE_DOWNLOAD_DELETE = 1003;
	
	public static final int UPDATE_UPLOAD_IMF = 1004;
	public static final int UPDATE_UPLOAD_FINISH = 1005;
	public static final int UPDATE_UPLOAD_DELETE = 1006;
	public static final int UPDATE_UPLOAD_FAIL = 1007;
	
	// 单例的变量
	private static DowanloadManager mDowanloadManager = null;

	
	
	
	/**
	 * Rebuilds both lists from the database. Each item is inserted right after its section header,
	 * so rows end up in reverse scan order. For example, scanning A pending, B finished, C pending
	 * gives [pending(1),A], then [pending(1),A,finished(1),B], then
	 * [pending(2),C,A,finished(1),B].
	 */
	public 	DowanloadManager(Context mContext){
		this.mContext = mContext;
		List<LoadItem> mLoadItems;
		LoadItem mLoadItem = null;
		LoadItem mLoadItem1 = null;
		
		mLoadItems = DBHelper.getInstance(mContext).scanDownload();
		mDownDocumentItems.clear();
		mUpDocumentItems.clear();
		mUpDownloaders.clear();
		if(mUpDownloader!=null)
		{
			mUpDownloader.setState(false);
		}
		mUpDownloader = null;
		mAddItems.clear();
		mDownCount = 0;
		mDownFinishCount = 0;
		mUpCount = 0;
		mUpFinishCount = 0;
		isedit = false;
		for(int i = 0;i < mLoadItems.size();i++)
		{
			// Stored paths are not reused; each item's path is rebuilt from the current storage
			// directory and its name, and its record ID is parsed from its URL.
			mLoadItems.get(i).setmFilePath(getDirectory()+"/"+mLoadItems.get(i).getmName());
			mLoadItems.get(i).setStart(false);
			mLoadItems.get(i).setRecordID(getreid(mLoadItems.get(i).getmUrl()));
			if(mLoadItems.get(i).isFinished()==false)
			{
	
				// The first pending item creates the header at index 0.
				if(mDownCount==0)
				{
					mDownCount++;
					mLoadItem = new LoadItem(2,mDownCount);
					mDownDocumentItems.add(0, mLoadItem);
					mDownDocumentItems.add(1, mLoadItems.get(i));
				}
				else
				{
					// Later pending items still insert at 1, which pushes the finished header
					// right by one and keeps it at mDownCount+1.
					mDownCount++;
					mLoadItem.setCount(mDownCount);
					mDownDocumentItems.add(1, mLoadItems.get(i));
				}
			}
			else
			{
				// The first finished item creates the finished header after the pending rows: at 0
				// when none are pending yet, else at mDownCount+1.
				if(mDownFinishCount==0)
				{
					mDownFinishCount++;
					mLoadItem1 = new LoadItem(4,mDownFinishCount);
					if(mDownCount==0)
					{
						mDownDocumentItems.add(0, mLoadItem1);
					}
					else
					{
						mDownDocumentItems.add(mDownCount+1, mLoadItem1);
					}
					if(mDownCount==0)
					{
						mDownDocumentItems.add(1, mLoadItems.get(i));
					}
					else
					{
						mDownDocumentItems.add(mDownCount+2, mLoadItems.get(i));
					}
				}
				else
				{
					mDownFinishCount++;
					mLoadItem1.setCount(mDownFinishCount);
					if(mDownCount==0)
					{
						mDownDocumentItems.add(1, mLoadItems.get(i));
					}
					else
					{
						mDownDocumentItems.add(mDownCount+2, mLoadItems.get(i));
					}
				}
			}
		
		}
		mLoadItem = null;
		mLoadItem1 = null;
		// Every stored upload is treated as finished, so after construction mUpCount is 0. The
		// upload list is then a type-5 header at 0 followed by the items in reverse scan order.
		mLoadItems = DBHelper.getInstance(mContext).scanUpload();
		for(int i = 0;i < mLoadItems.size();i++)
		{
			mLoadItems.get(i).setFinished(true);
			if(mUpFinishCount==0)
			{
				mUpFinishCount++;
				mLoadItem = new LoadItem(5,mUpFinishCount);
				mUpDocumentItems.add(mLoadItem);
				mUpDocumentItems.add(1, mLoadItems.get(i));
			}
			else
			{
				mUpFinishCount++;
				mLoadItem.setCount(mUpFinishCount);
				mUpDocumentItems.add(1, mLoadItems.get(i));
			}
		}
	}
	
	/**
	 * For each ID in rids, finds the pending upload with that record ID and moves it to the top of
	 * the finished section, then saves it with the same steps as initUpload.
	 */
	public void initOtherUpload()
	{
		if(rids.size()>0)
		{
			for(int j = 0; j < rids.size();j++)
			{
				LoadItem mLoadItem;
				// Scans indices 0..mUpCount, the pending header and the pending rows, using the
				// counter of the shared instance.
				for(int i = 0; i < DowanloadManager.getInstance().getmUpCount()+1;i++)
				{
					mLoadItem = (LoadItem) mUpDocumentItems.get(i);
					if(rids.get(j).toString().equals(mLoadItem.getRecordID()))
					{
						mLoadItem.setmFinishSize(mLoadItem.getmTotalSize());
						mUpDocumentItems.remove(mLoadItem);
						mUpCount--;
						if(mUpCount==0)
						{
							mUpDocumentItems.remove(0);
						}
						else
						{
							mUpDocumentItems.get(0).setCount(mUpCount);
						}		
						// The first finished row gets a new header appended at the end, which
						// after the removal is right after any remaining pending rows.
						if(mUpFinishCount==0)
						{
							LoadItem mLoadItem1;
							mUpFinishCount++;
							mLoadItem1 = new LoadItem(5,mUpFinishCount);
							mUpDocumentItems.add(mLoadItem1);
						}
						else
						{
							mUpFinishCount++;
							if(mUpCount==0)
							{
								mUpDocumentItems.get(0).setCount(mUpFinishCount);
							}
							else
							{
								mUpDocumentItems.get(mUpCount+1).setCount(mUpFinishCount);
							}
						}
						
						mLoadItem.setFinished(true);
						mLoadItem.setCreation(LoadItem.getTime()); 
						
						// Index 1 when only the finished header precedes it; otherwise mUpCount+2,
						// which skips the pending header, the mUpCount pending rows and the
						// finished header.
						if(mUpCount==0)
						{
							mUpDocumentItems.add(1, mLoadItem);
						}
						else
						{
							mUpDocumentItems.add(mUpCount+2, mLoadItem);
						}
			
						DBHelper.getInstance(mContext).addUpload(mLoadItem);
					}
				}
			}
		}
		// Cleared even when nothing matched, so unmatched IDs are dropped.
		rids.clear();
		
	}
	
	public ArrayList<TaskFuJianDownloader> getmTaskFuJianDownloaders()
	{
		return mTaskFuJianDownloaders;
	}
	/**
	 * Returns everything after the first "RecordID=" (9 characters), so "a?RecordID=42&b=1" gives
	 * "42&b=1". Returns an empty string for null or for a URL without the marker.
	 */
	private String getreid(String url)
	{
		String reid = "";
		if(url!=null)
		{
			if(url.indexOf("RecordID=")!=-1)
			{
				url = url.substring(url.indexOf("RecordID=")+9);
				reid = url;
			}
		}
		return reid;
	}
	
	public boolean isIsedit() {
		return isedit;
	}
	public void setIsedit(boolean isedit) {
		this.isedit = isedit;
	}
	
    //下载任务
	public void initDownload(String Url)
	{
		LoadItem mLoadItem;
		mLoadItem = null;
		// Moves the pending row whose URL matches to the top of the finished section and stamps
		// its date; nothing changes when no pending row matches. For example, finishing A in
		// [pending(2),A,B] gives [pending(1),B,finished(1),A].
		if(mDownCount>0)
		{
		for(int i=1;i<mDownCount+1;i++)
		    {
			 if(mDownDocumentItems.get(i).getmUrl().equals(Url))
			 {
				 mLoadItem = mDownDocumentItems.get(i);
				 mLoadItem.setFinished(true);
				 mLoadItem.setmDete(LoadItem.getTime());
			 }
		    }
		if(mLoadItem!=null)
		{
		mDownDocumentItems.remove(mLoadItem);
		mDownCount--;
		if(mDownFinishCount==0)
		{
			mDownFinishCount++;
			// The new finished header is appended after the row is already removed, so it lands
			// right after the remaining pending rows. If none remain, the pending header at 0 is
			// dropped and the finished header becomes index 0.
			mDownDocumentItems.add(new LoadItem(4,mDownFinishCount));
			if(mDownCount==0)
			{
			 mDownDocumentItems.remove(0);
			}
			else
			{
				mDownDocumentItems.get(0).setCount(mDownCount);
			}
		}
		else
		{
			mDownFinishCount++;
			if(mDownCount==0)
			{
				// When the last pending row leaves, dropping the pending header shifts the
				// existing finished header to index 0.
				mDownDocumentItems.remove(0);
				mDownDocumentItems.get(0).setCount(mDownFinishCount);
			}
			else
			{
				mDownDocumentItems.get(0).setCount(mDownCount);
				mDownDocumentItems.get(mDownCount+1).setCount(mDownFinishCount);
			}
		}
		mLoadItem.setFinished(true);
		if(mDownCount==0)
		{
		   mDownDocumentItems.add(1, mLoadItem); 
		}
		else
		{
		   mDownDocumentItems.add(mDownCount+2, mLoadItem); 
		}
		
		
		// Deleting and then adding rewrites the stored record with the finished state.
		DBHelper.getInstance(mContext).deleteDownload(mLoadItem);
	    DBHelper.getInstance(mContext).addDownload(mLoadItem);
		}
		}
	}

	/**
	 * Completes the first pending upload at index 1, not a matched one, and moves it to the top of
	 * the finished section before saving it. Does nothing when nothing is pending.
	 */
	public void initUpload()
	{
		
		if(mUpCount>0)
		{
			LoadItem mLoadItem;
			mLoadItem = mUpDocumentItems.get(1);
			mLoadItem.setmFinishSize(mLoadItem.getmTotalSize());
			mUpDocumentItems.remove(1);
			mUpCount--;
			if(mUpCount==0)
			{
				mUpDocumentItems.remove(0);
			}
			else
			{
				mUpDocumentItems.get(0).setCount(mUpCount);
			}		
			if(mUpFinishCount==0)
			{
				LoadItem mLoadItem1;
				mUpFinishCount++;
				mLoadItem1 = new LoadItem(5,mUpFinishCount);
				mUpDocumentItems.add(mLoadItem1);
			}
			else
			{
				mUpFinishCount++;
				if(mUpCount==0)
				{
					mUpDocumentItems.get(0).setCount(mUpFinishCount);
				}
				else
				{
					mUpDocumentItems.get(mUpCount+1).setCount(mUpFinishCount);
				}
			}
			
			mLoadItem.setFinished(true);
			mLoadItem.setCreation(LoadItem.getTime()); 
			
			if(mUpCount==0)
			{
				mUpDocumentItems.add(1, mLoadItem);
			}
			else
			{
				mUpDocumentItems.add(mUpCount+2, mLoadItem);
			}

			DBHelper.getInstance(mContext).addUpload(mLoadItem);
		}
	
	
	}
	
	public void addUpload()
	{
	
	}
	
	
	
	
	public int getmDownCount() {
		return mDownCount;
	}
	/**
	 * Counts are used as list offsets, so setting one without reshaping the matching list shifts
	 * every index-based lookup.
	 */
	public void setmDownCount(int mDownCount) {
		this.mDownCount = mDownCount;
	}
	public int getmDownFinishCount() {
		return mDownFinishCount;
	}
	public void setmDownFinishCount(int mDownFinishCount) {
		this.mDownFinishCount = mDownFinishCount;
	}
	public int getmUpCount() {
		return mUpCount;
	}
	public void setmUpCount(int mUpCount) {
		this.mUpCount = mUpCount;
	}
	public int getmUpFinishCount() {
		return mUpFinishCount;
	}
	public void setmUpFinishCount(int mUpFinishCount) {
		this.mUpFinishCount = mUpFinishCount;
	}


	// 获取DowanloadManager实例的方法
	public static synchronized DowanloadManager getInstance(Context ctx) {
		// The context is used only when the instance is first built; later calls ignore it.
		if (mDowanloadManager == null) {
			// 如果DowanloadManager实例为空时，新建实例，单例模式的体现
			mDowanloadManager = new DowanloadManager(ctx);
		}
		return mDowanloadManager;
	}
	
	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static synchronized DowanloadManager getInstance() {
		
		return mDowanloadManager;
	}
	
	/**
	 * Pauses the downloader of every pending row (indices 1..mDownCount) and drops the upload
	 * reference; the rows stay listed. Each pending row must already have a downloader.
	 */
	public void closeallload()
	{
		for(int i=1;i<mDownCount+1;i++)
		{
			mDownDocumentItems.get(i).getmDownloader().isDownloading();
			mDownDocumentItems.get(i).getmDownloader().setPause();
		}
		mUpDownloader=null;
	}
	

	/**
	 * 获取 SD卡的设备路径
	 * @return SD卡的设备路径
	 */
	public   String getSDPath() {
		// Returns the external storage root only when its state is MEDIA_MOUNTED; otherwise
		// returns null.
		String sdStatus = Environment.getExternalStorageState();
		boolean sdCardExist = sdStatus.equals(Environment.MEDIA_MOUNTED);
		File sdDir = null;
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		if (sdDir != null) {
			return sdDir.toString();
		}
		return null;
	}

	/**
	 * 创建下载文件的存储目录，返回路径。
	 * @return 下载文件的存储目录的路径。
	 */
	public   String getDirectory() {
		// Uses Bribevan/download under external storage, or under the app's internal files
		// directory when external storage is unavailable. Creates missing directories and returns
		// the path even if mkdirs fails.
		String sddir=null;
		if(getSDPath()==null){
			sddir=mContext.getApplicationContext().getFilesDir()+"/Bribevan/download";
		}else{
			sddir = getSDPath() + "/" + "Bribevan" + "/"
					+ "download";
		}
		File f = new File(sddir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return sddir;
	}
	
	public   String getTDirectory() {
		// Same fallback as getDirectory, but for the tdownload folder that deleteTownloadFile
		// clears.
		String sddir=null;
		if(getSDPath()==null){
			sddir=mContext.getApplicationContext().getFilesDir()+"/Bribevan/tdownload";
		}else{
			sddir = getSDPath() + "/" + "Bribevan" + "/"
					+ "tdownload";
		}
		File f = new File(sddir);
		if (!f.exists()) {
			f.mkdirs();
		}
		return sddir;
	}
	
	/**
	 * Formats local time as "yyyy-MM-dd HH:mm:ss". Calendar.MONTH is zero-based, hence the +1, and
	 * a zero quotient by 10 marks a single digit that needs a leading zero. For example, month
	 * index 2 gives "03" and second 7 gives "07".
	 */
	public static String getTime()
	{
		String time;
		String syear;
		String smonth;
		String sdate;
		String shour;
		String sminute;
		String ssecond;
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		syear = String.valueOf(year);
		int month = c.get(Calendar.MONTH);
		if((month+1)/10==0)
		smonth = "0"+String.valueOf(month+1);
		else
		smonth = String.valueOf(month+1);	
		int date = c.get(Calendar.DATE);
		if(date/10==0)
		sdate = "0"+String.valueOf(date);
		else
		sdate = String.valueOf(date);	
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if(hour/10==0)
		shour = "0"+String.valueOf(hour);
		else
		shour = String.valueOf(hour);	
		int minute = c.get(Calendar.MINUTE);
		if(minute/10==0)
		sminute = "0"+String.valueOf(minute);
		else
		sminute = String.valueOf(minute);	
		int second = c.get(Calendar.SECOND);
		if(second/10==0)
		ssecond = "0"+String.valueOf(second);
		else
		ssecond = String.valueOf(second);	
		time = syear+"-"+smonth+"-"+sdate+" "+shour+":"+sminute+":"+ssecond;
		return time;
	}
	
	public void saveDBDownload()
	{
		// Writes every item row back, skipping index 0 and, when pending rows exist, the finished
		// header at mDownCount+1. For example, [pending(2),A,B,finished(1),C] updates indices 1, 2
		// and 4. With no pending rows, index 0 is the finished header and every later row is an
		// item.
		if(mDownDocumentItems.size()>1)
		{
			for(int i = 1 ; i < mDownDocumentItems.size();i++)
			{
				if(mDownCount==0||i!=mDownCount+1)
				{
					DBHelper.getInstance(mContext).upadatDownload(mDownDocumentItems.get(i));
				}
			}
		}
	}

	/**
	 * Unselects only download item rows (type 0), leaving headers alone, and zeroes the counter.
	 */
	public void clearDownSelect()
	{
		LoadItem mLoadItem;
		for(int i = 0;i<mDownDocumentItems.size();i++)
		{
			mLoadItem = mDownDocumentItems.get(i);
			if(mLoadItem.getmType()==0)
			{
				mLoadItem.setSelect(false);
			}
		}
		downSeleccount = 0;
	}
	

	public void clearUpSelect()
	{
		LoadItem mLoadItem;
		for(int i = 0;i<mUpDocumentItems.size();i++)
		{
			mLoadItem = mUpDocumentItems.get(i);
			if(mLoadItem.getmType()==1)
			{
				mLoadItem.setSelect(false);
			}
		}
		upSeleccount = 0;
	}
	
	public void selectAllDown()
	{
		LoadItem mLoadItem;
		for(int i = 0;i<mDownDocumentItems.size();i++)
		{
			mLoadItem = mDownDocumentItems.get(i);
			if(mLoadItem.getmType()==0)
			{
				mLoadItem.setSelect(true);
			}
		}
		// The counter is the number of item rows: size minus one header, or minus two when both
		// sections exist. For example, [pending(2),A,B,finished(1),C] gives 3, and Math.max keeps
		// an empty list at 0.
		if(mDownCount>0&&mDownFinishCount>0)
		{
			downSeleccount = mDownDocumentItems.size()-2;
		}
		else
		{
			downSeleccount = Math.max(0, mDownDocumentItems.size()-1);
		}
		
	}
	
	public void selectAllUp()
	{
		LoadItem mLoadItem;
		for(int i = 0;i<mUpDocumentItems.size();i++)
		{
			mLoadItem = mUpDocumentItems.get(i);
			if(mLoadItem.getmType()==1)
			{
				mLoadItem.setSelect(true);
			}
		}
		// Same header arithmetic as selectAllDown, applied to the upload list.
		if(mUpCount>0&&mUpFinishCount>0)
		{
			upSeleccount = mUpDocumentItems.size()-2;
		}
		else
		{
			upSeleccount = Math.max(0, mUpDocumentItems.size()-1);
		}
		
	}
	
	/**
	 * Resets the downloader of the first pending row with this URL; finished rows are not searched
	 * and the row stays in place.
	 */
	public void removeFailDownload(String url)
	{
		LoadItem mLoadItem;
		for(int i = 1; i<mDownCount + 1;i++)
		{
			mLoadItem = mDownDocumentItems.get(i);
			if(mLoadItem.getmUrl().equals(url))
			{
				mLoadItem.getmDownloader().doReset();
				break;
			}
		}
	}
	
	/**
	 * Removes every selected download item. A pending one has its downloader, if any, paused and
	 * told to delete its URL; a finished one is deleted through DbDownload. Either way its local
	 * file and database record are deleted too.
	 */
	public void deleteDownload()
	{
		LoadItem mLoadItem;
		for(int i=0; i< mDownDocumentItems.size();i++)
		{
			mLoadItem = mDownDocumentItems.get(i);
			if(mLoadItem.isSelect()==true&&mLoadItem.getmType()==0)
			{
				if(mLoadItem.isFinished()==false)
				{
					mDownCount--;
					if(mLoadItem.getmDownloader()!=null)
					{
					mLoadItem.getmDownloader().setPause();
					mLoadItem.getmDownloader().doDelete(mLoadItem.getmUrl());
					}
					if(mDownCount==0)
					{	
						mDownDocumentItems.remove(0);
						// Removing the header at 0 shifts the current row left, so i is stepped
						// back here and once more after the row itself is removed.
						i--;
					}
					else
					{
						mDownDocumentItems.get(0).setCount(mDownCount);
					}

				}
				else
				{
					DbDownload.getInstance(mContext).delete(mLoadItem.getmUrl());
					mDownFinishCount--;
					if(mDownFinishCount==0)
					{
						if(mDownCount==0)
						{
							mDownDocumentItems.remove(0);
						}
						else
						{
							mDownDocumentItems.remove(mDownCount+1);
						}
						// The finished header precedes every finished row, so removing it also
						// shifts the current row left.
						i--;
					}
					else
					{
						if(mDownCount==0)
						{
						mDownDocumentItems.get(0).setCount(mDownFinishCount);
						}
						else
						{
						mDownDocumentItems.get(mDownCount+1).setCount(mDownFinishCount);
						}
					}

				}
				
				deletefile(mLoadItem.getmFilePath());
				DBHelper.getInstance(mContext).deleteDownload(mLoadItem);
				mDownDocumentItems.remove(mLoadItem);
				i--;
			}
		}
	}
	
	
	
	/**
	 * True when any download row, header or item, is selected.
	 */
	public boolean deletdown()
	{
		boolean isselect = false;
		for(int i=0; i< mDownDocumentItems.size();i++)
		{
			if(mDownDocumentItems.get(i).isSelect()==true)
			{
			   isselect = true;
			   break;	
			}
		}
		return isselect;
	}
	
	/**
	 * Upload counterpart of deletdown.
	 */
	public boolean deletup()
	{
		boolean isselect = false;
		for(int i=0; i< mUpDocumentItems.size();i++)
		{
			if(mUpDocumentItems.get(i).isSelect()==true)
			{
			  isselect = true;
			  break;
			}
		}
		return isselect;
	}
	
	/**
	 * Removes the upload item whose record ID equals the given one; only type-1 rows are compared.
	 * A pending upload that has started is first flagged to cancel on the shared mUpDownloader,
	 * which must be set at that point.
	 */
	public void deletesignalupload(LoadItem mdLoadItem)
	{
		LoadItem mLoadItem;
		for(int i=0; i< mUpDocumentItems.size();i++)
		{
			mLoadItem = mUpDocumentItems.get(i);
			if(mLoadItem.getmType()==1&&mdLoadItem.getRecordID().equals(mLoadItem.getRecordID()))
			{
				if(mLoadItem.isFinished()==false)
				{
					Log.d("DowanloadManager", "delete1");	
				    if(mLoadItem.isStart()==true)
					{	
				    	DowanloadManager.getInstance().mUpDownloader.setFousecancle(1);
					}
				    mUpDocumentItems.remove(mLoadItem);
				    mUpCount--;
				    if(mUpCount!=0)
					{
						mUpDocumentItems.get(0).setCount(mUpCount);
					}
				    else{
						mUpDocumentItems.remove(0);
				    }
				}
				else
				{
				mUpDocumentItems.remove(mLoadItem);
				mUpFinishCount--;
				if(mUpFinishCount!=0)
				{
					// The finished header sits after the pending rows, at mUpCount+1, or at 0 when none are pending.
					mUpDocumentItems.get(mUpCount==0?0:mUpCount+1).setCount(mUpFinishCount);
				}
				else{
					mUpDocumentItems.remove(mUpCount==0?0:mUpCount+1);
				}
				}
			}
		}
	}
	
	
	
	/**
	 * Takes out every upload item row, selected or not, moving each into mReUpDocumentItems and
	 * updating or dropping headers. When anything was collected, it then starts DownloadService
	 * with extra "type" 12.
	 */
	public void deleteUpload()
	{
		LoadItem mLoadItem;
		for(int i=0; i< mUpDocumentItems.size();i++)
		{
			mLoadItem = mUpDocumentItems.get(i);
			if(mLoadItem.getmType()==1)
			{
				mUpDocumentItems.remove(mLoadItem);
				i--;
				mReUpDocumentItems.add(mLoadItem);
				if(mLoadItem.isFinished()==true)
				{
					mUpFinishCount--;
					if(mUpFinishCount==0)
					{
						if(mUpCount>0)
						{
						mUpDocumentItems.remove(mUpCount+1);
						i--;
						}
						else{
						mUpDocumentItems.remove(0);
						i--;
						}
					}
					else
					{
						if(mUpCount>0)
						{
							mUpDocumentItems.get(mUpCount+1).setCount(mUpFinishCount);
						}
						else
						{
							mUpDocumentItems.get(0).setCount(mUpCount);
						}
					}

				}
				else
				{
					mUpCount--;
					if(mUpCount==0)
					{	
						mUpDocumentItems.remove(0);
						i--;
					}
					else
					{
						mUpDocumentItems.get(0).setCount(mUpCount);
					}

				}
				}
			DBHelper.getInstance(mContext).deleteUpload(mLoadItem);
		}
		if(mReUpDocumentItems.size()>0)
		{

	     	Intent mIntent = new Intent(mContext,DownloadService.class);
	     	mIntent.putExtra("type", 12);
	     	mContext.startService(mIntent);
		
		}
	}
    
	
	/**
	 * Drops the pending upload with this record ID without moving it to the finished section, then
	 * updates or removes the pending header; finished rows are not searched.
	 */
	public void removeUploadfile(String rid)
	{
		
		for(int i = 1; i < mUpCount+1;i++)
		{
			if(mUpDocumentItems.get(i).getRecordID().equals(rid))
			{
				
				Log.d("UPLOAD_FINISH","delete:"+i+"/url:"+rid);
				mUpDocumentItems.remove(i);
				mUpCount--;
				if(mUpCount==0)
				{	
					mUpDocumentItems.remove(0);
				}
				else
				{
					mUpDocumentItems.get(0).setCount(mUpCount);
				}
				break;
			}
		}
		
	}
	
	
	
	/**
	 * Deletes the temporary directory's contents and the directory itself, then recreates it
	 * empty.
	 */
	public void deleteTownloadFile()
	{
		File mfile = new File(getTDirectory());
		if(mfile.exists())
		{
			Cache.recursionDeleteFile(mfile);
			mfile.delete();
		}
		mfile.mkdirs();
	}
	
	/**
	 * Deletes one named file from the temporary directory if it exists.
	 */
	public void deleteTownloadFile(String name)
	{
		File mfile = new File(getTDirectory()+"/"+name);
		if(mfile.exists())
		{
			mfile.delete();
		}
	}
	
	
	private void deletefile(String path)
	{
		File mFile = new File(path);
		if(mFile.exists())
		{
			mFile.delete();
		}
	}
	
	
	/**
	 * For each pending row, clears its start flag and closes its downloader if it has one;
	 * finished rows and uploads are untouched.
	 */
	public void stopAllloadclose()
	{
		if(mDowanloadManager !=null)
		{
			for(int i = 1;i<mDownCount+1;i++)
			{
			   mDownDocumentItems.get(i).setStart(false);
			   if(mDownDocumentItems.get(i).getmDownloader()!=null)
			   {
				   mDownDocumentItems.get(i).getmDownloader().doClose();
			   }
			}
		}
	}


	public int getDownSeleccount() {
		return downSeleccount;
	}


	public void setDownSeleccount(int downSeleccount) {
		this.downSeleccount = downSeleccount;
	}


	public int getUpSeleccount() {
		return upSeleccount;
	}


	public void setUpSeleccount(int upSeleccount) {
		this.upSeleccount = upSeleccount;
	}




	public boolean isOnServiceOper() {
		return onServiceOper;
	}




	public void setOnServiceOper(boolean onServiceOper) {
		this.onServiceOper = onServiceOper;
	}




	public LoadItem getmOperLoadItem() {
		return mOperLoadItem;
	}




	public void setmOperLoadItem(LoadItem mOperLoadItem) {
		this.mOperLoadItem = mOperLoadItem;
	}


	public ArrayList<LoadItem> getmReUpDocumentItems() {
		return mReUpDocumentItems;
	}


	public void setmReUpDocumentItems(ArrayList<LoadItem> mReUpDocumentItems) {
		this.mReUpDocumentItems = mReUpDocumentItems;
	}

	

}
