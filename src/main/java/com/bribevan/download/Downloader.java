/*
 * Downloads one URL into a local file in resumable byte-range segments, saving each segment's
 * progress through DbDownload so a later run can continue. getDownloaderInfors must run before
 * doDownload. It either probes the size with doInit and stores fresh segments, or reloads the
 * stored ones and reconciles them with the local file's length. doDownload then starts one
 * MyThread per segment; each worker writes at its own offset and reports progress, completion and
 * errors through the Handler. The volatile mState is shared by callers and workers, which poll it
 * after every chunk, so setPause, doReset, doClose and doDelete stop them; the static checkSdCard
 * methods compare remote sizes with free external storage in whole megabytes.
 */
package com.bribevan.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.bribevan.net.InternetOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class Downloader {
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private static final int COMPLETE = 4;
	private static final int CLOSE = 5;
	private static final int MB = 1048576;
	
	/**
	 * Read and written by callers and by every worker thread; volatile so that a state set on one
	 * thread is seen by the workers at their next chunk.
	 */
	private volatile int mState = INIT;
	/**
	 * Bytes done so far; workers overwrite it with their own segment's count, which equals the
	 * total only when there is one segment.
	 */
	private int mFinishsize;
	private int mFileSize ;
	private String mUrlstr;
	private String mLocalFile;
	private Context mContext;
	public int mId;
	private int mThreadCount;
	/**
	 * Set by doInit when the reported size plus one megabyte exceeds the free space; callers read
	 * it through isFull.
	 */
	private boolean isFull=false;
	private Handler mHandler;
	private List<DownloadInfo> mInfos;
	
	
	
	public Downloader(String urlstr ,String localfile, int threadcount,Context context ,  Handler mHandler ) {
		
		this.mUrlstr = urlstr;
		this.mLocalFile = localfile;
		// The segment count is fixed at one here, so getDownloaderInfors creates a single segment
		// covering the whole file.
		mThreadCount = 1;
		this.mHandler = mHandler;
		mContext = context;
	}
	

	public boolean isDownloading()
	{
		return mState == DOWNLOADING;
	}

	public LoadInfo getDownloaderInfors()
	{
		
		// The true branch sets up from scratch: it probes the size, deletes any old file, splits
		// the range into segments and stores them with zero progress.
		if (isFirst(mUrlstr))
		{
			Log.v("TAG" , "isFirst");
			doInit();
			// Example: size 10000 over 3 segments gives range 3333 and segments 0-3332 and
			// 3333-6665, plus a last segment 6666-9999 that takes the remainder. With one segment
			// the range is 0-9999. A size of 0 gives end -1, which MyThread sends as an open-ended
			// range.
			int range = mFileSize / mThreadCount;
			mInfos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < mThreadCount - 1; i++)
			{
				DownloadInfo info  = new DownloadInfo(i , i*range , (i+1)*range-1 , 0 , mUrlstr);
				mInfos.add(info);
			}
			DownloadInfo info  = new DownloadInfo(mThreadCount-1 , (mThreadCount-1)*range , mFileSize-1 , 0 , mUrlstr);
			mInfos.add(info);
			DbDownload.getInstance(mContext).saveInfos(mInfos);
			LoadInfo infos =  new LoadInfo(mFileSize , 0 , mUrlstr);
			mFinishsize = 0;
			return infos;
		}
		else
		{
			// Otherwise the totals are rebuilt from the stored rows: file size is the sum of the
			// segment lengths, and progress is the sum of the completed counts.
			mInfos = DbDownload.getInstance(mContext).getInfos(mUrlstr);
			Log.v("TAG" , "not isFirst size="+mInfos.size());
			int size = 0;
			int compeleteSize = 0;
			for(DownloadInfo info : mInfos)
			{
				compeleteSize += info.getCompeleteSize();
				size += info.getEndPos() - info.getStartPos() +1;	
			}
			mFinishsize = compeleteSize;
			mFileSize = size;
			File file = new File(mLocalFile);
			if(file.exists())
			{
				try
				{
					RandomAccessFile tfile = new RandomAccessFile(mLocalFile , "rwd");
					// Only the single-segment case is reconciled; with more segments the stored
					// progress is kept as is.
					if(mThreadCount!=1||!(tfile.length()==compeleteSize))
					{
						// single-thread download: trust the local file length over the stored progress
						if(mThreadCount == 1&&tfile.length()!=compeleteSize)
						{
							DbDownload.getInstance(mContext).updataInfos(mInfos.get(0).getThreadId() , (int) tfile.length() , mUrlstr);
							compeleteSize = (int) tfile.length();
							mFinishsize = compeleteSize;
							mInfos = DbDownload.getInstance(mContext).getInfos(mUrlstr);
						}
						
					}
					tfile.close();
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				// The local file is gone, so the size is re-probed and the first segment restarts
				// at zero; the other segments' stored progress is not touched here.
				doInit();
				DbDownload.getInstance(mContext).updataInfos(mInfos.get(0).getThreadId() , 0 , mUrlstr);
				mInfos = DbDownload.getInstance(mContext).getInfos(mUrlstr);
				compeleteSize = 0;
				mFinishsize = 0;
			}
			
			LoadInfo infos =  new LoadInfo(size , compeleteSize , mUrlstr);
			return infos;
		}
		
	}
	
	/**
	 * Free external storage in whole megabytes, truncated: 2,000,000 blocks of 4096 bytes is
	 * 8,192,000,000 bytes, or 7812.5 MB, returned as 7812.
	 */
	private static int freeSpaceOnSd() {   
		  StatFs stat = new StatFs(Environment.getExternalStorageDirectory()   
		    .getPath());   
		  double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize())   
		    / MB;   
		  return (int) sdFreeMB;   
		 } 
	
	public static boolean checkSdCard( String iurl){
		int fileSize = 0;
        HttpClient mClient;
        HttpGet mHttpGet ;
        HttpResponse  response;
 
        try
        {
        	mClient = InternetOperations.getInstance().getClient();
            mHttpGet = new HttpGet(iurl);

            response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,InternetOperations.getInstance().getMhttpcontext());
	        // The size is taken in whole megabytes, so a file under 1 MB counts as 0 and passes
	        // whenever any whole megabyte is free; any failure returns false.
	        fileSize = (int) (response.getEntity().getContentLength()/1048576);
	        response.getEntity().consumeContent(); 
        	int sdcard = freeSpaceOnSd();
        	if(sdcard>fileSize)
        	{
        		return true;
        	}
        	else 
        	{
        		return false;
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return false;
		
	}
	
	public static boolean checkSdCardex(ArrayList<String> jsdata){
		int fileSize = 0;
        HttpClient mClient;
        HttpGet mHttpGet ;
        HttpResponse  response;
        int sdcard = freeSpaceOnSd();
        // Sums each entry's size in whole MB; an entry whose JSON lacks url, or whose request
        // fails, adds nothing and the check still runs on the rest.
        for(int i = 0; i < jsdata.size(); i++)
        {
	        try
	        {
	        	JSONObject objupdat = new JSONObject(jsdata.get(i));
	        	mClient = InternetOperations.getInstance().getClient();
	            mHttpGet = new HttpGet(objupdat.getString("url"));
	            response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,InternetOperations.getInstance().getMhttpcontext());
		        fileSize = (int) (fileSize+response.getEntity().getContentLength()/1048576);
		        response.getEntity().consumeContent(); 
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
        }
        
        
        if(sdcard>fileSize)
    	{
    		return true;
    	}
    	else 
    	{
    		return false;
    	}
		
	}
	
 

	private void doInit()
	{
		try
		{
			HttpClient mClient = InternetOperations.getInstance().getClient();

			HttpGet mHttpGet = new HttpGet(mUrlstr);
			HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),  mHttpGet, InternetOperations.getInstance().getMhttpcontext());
			// An unknown length (-1) is clamped to 0 below; on an exception mFileSize keeps its
			// earlier value.
			mFileSize = (int) response.getEntity().getContentLength();
			response.getEntity().consumeContent();
			
			if(mFileSize<=0)
			{	
				mFileSize = 0;
			}
			else
			{
				File file = new File(mLocalFile);
				 if(file.exists())
				 {
					file.delete();
				 }
				 // Requires the size in MB plus one spare megabyte, so 5,500,000 bytes needs 6 MB
				 // free. When space is short, no local file is created.
				 if(mFileSize/MB+1>freeSpaceOnSd())
				 {
					 isFull = true;
				 }
				 else
				 {
					 isFull = false;
					file.createNewFile();
					RandomAccessFile accessFile = new RandomAccessFile(file,"rwd");
					accessFile.close();
					response.getEntity().consumeContent(); 
				 }
				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	private boolean isFirst(String urlstr)
	{
		return DbDownload.getInstance(mContext).isHasInfors(urlstr);
	}
	
	public void doDownload()
	{
		// Starting requires loaded segments and a state other than CLOSE or DOWNLOADING, so a
		// second call while running starts no duplicate threads.
		if(mInfos == null||mState==CLOSE||mState==DOWNLOADING||mState==CLOSE)
		return;
		else
		{
			mState = DOWNLOADING;
		}
		
		for(DownloadInfo info : mInfos)
		{
			new MyThread(info.getThreadId(), info.getStartPos() , info.getEndPos() , info.getCompeleteSize(),info.getUrl()).start();
		
		}
	}
	
	public void doDelete(String urlstr)
	{
		// Workers stop on their next chunk after they see PAUSE; the handler gets 1003 before the
		// stored rows are removed.
		if(mState == DOWNLOADING)
		{
			setPause();
			if(mHandler!=null)
			{
				mHandler.sendEmptyMessage(1003);
			}
			
		}
		DbDownload.getInstance(mContext).delete(urlstr);
	}
	
	public void setPause()
	{
		mState = PAUSE;
	}
	

	public String getmUrlstr() {
		return mUrlstr;
	}

	public void setmUrlstr(String mUrlstr) {
		this.mUrlstr = mUrlstr;
	}



	public int getmFinishsize() {
		return mFinishsize;
	}

	public void setmFinishsize(int mFinishsize) {
		this.mFinishsize = mFinishsize;
	}
	
	public void doReset()
	{
		// Workers also treat INIT as a stop signal, and unlike CLOSE it lets doDownload start
		// again.
		mState = INIT;
	}
	

	
	
	public void doClose()
	{
		
		// CLOSE stops the workers and blocks any later doDownload until doReset.
		mState = CLOSE;
	}

	public int getmFileSize() {
		return mFileSize;
	}

	public void setmFileSize(int mFileSize) {
		this.mFileSize = mFileSize;
	}
	//接下来实现多线程下载的核心部分
	public class MyThread extends Thread
	{
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;
		
		public MyThread(int threadId , int startPos , int endPos , int comleSize,String urlstr)
		{
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = comleSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			RandomAccessFile randomAccessFile = null;
			
			
			try
			{
				HttpClient mClient = InternetOperations.getInstance().getClient();

				HttpGet mHttpGet = new HttpGet(urlstr);
				// Resume where this segment stopped; the end is inclusive. Start 0, 4096 done, end
				// 9999 gives "bytes=4096-9999"; an unknown size leaves the end open.
				mHttpGet.setHeader("Range", "bytes=" + (startPos + compeleteSize) + "-" 					// 注意断点续传
						+ (endPos < 0 ? "" : endPos));
				randomAccessFile = new RandomAccessFile(mLocalFile, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(),  mHttpGet, InternetOperations.getInstance().getMhttpcontext());
				int statusCode = response.getStatusLine().getStatusCode();
				// 206 is the partial reply to the Range header. 200 means the whole body came
				// back, which is usable only when the segment starts at byte 0.
				if (statusCode != 206 && !(statusCode == 200 && startPos + compeleteSize == 0))
				{
					mHttpGet.abort();
					throw new IOException("Unexpected response status " + statusCode);
				}
			
				 InputStream is = response.getEntity().getContent();
				 is.toString();
				 byte[] buffer = new byte[4096];
				 int lenght = -1;
				 while((lenght=is.read(buffer))!=-1)
				 {
					 randomAccessFile.write(buffer, 0, lenght);
					 // Progress is saved after each read of at most 4096 bytes and before the stop
					 // check, so a stopped segment resumes exactly at the last written byte.
					 compeleteSize+=lenght;
					 mFinishsize = compeleteSize;
					 
					DbDownload.getInstance(mContext).updataInfos(threadId, compeleteSize, urlstr);
				
					 if (mState == PAUSE||mState==INIT||mState==CLOSE) {
							response.getEntity().consumeContent(); 
							return;
					 }
					
					 // While a known size is not yet reached, progress is reported with 1001.
					 // Otherwise the first worker to see it marks COMPLETE and sends the finish
					 // message once.
					 if (mFileSize <= 0 || mFinishsize < mFileSize)
					 {
						 if(mHandler!=null)
						 {
							 mHandler.sendEmptyMessage(1001);
						 }
						
					 } 
					 else
					 {
						 if(mState!=COMPLETE)
							{
							mFinishsize = mFileSize;
							mState = COMPLETE;
							sendFinished();
							 response.getEntity().consumeContent(); 
							return;
							}
							else
							{
								mFinishsize = mFileSize;
							}
					 }
				 }
				 response.getEntity().consumeContent();
				 // With an unknown size the download is complete when the body ends.
				 if (mFileSize <= 0 && mState == DOWNLOADING)
				 {
					 mState = COMPLETE;
					 sendFinished();
				 }
			
			
			}
			
			catch (Exception e)
			{
				// A failed request or write turns DOWNLOADING into PAUSE so doDownload can resume
				// from the stored offset; other states are left alone.
				e.printStackTrace();
				e.getMessage();
				if (mState == DOWNLOADING)
				{
					mState = PAUSE;
				}
			}
			finally
			{
				if (randomAccessFile != null)
				{
					try
					{
						randomAccessFile.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			
		}
		
	}


	/** Tells the handler that the download is complete: 1002 with the URL. */
	private void sendFinished()
	{
		Message msg = new Message();
		msg.what = 1002;
		msg.obj = new String(mUrlstr);
		if(mHandler!=null)
		{
			mHandler.sendMessage(msg);
		}
	}


	/**
	 * Reflects only the most recent doInit probe.
	 */
	public boolean isFull() {
		return isFull;
	}


	public void setFull(boolean isFull) {
		this.isFull = isFull;
	}
	

}
