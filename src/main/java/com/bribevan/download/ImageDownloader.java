/*
 * Downloads one image over HTTP into a local file and reports to a Handler, keeping progress in
 * the DbTDownload store. getDownloaderInfors fetches the size and stores a one-range plan, or
 * reloads stored rows and reconciles them with the file. doDownload then starts a TMyThread per
 * range. Each worker streams the response into the file, records progress after every buffer, and
 * posts 1996 on completion or 310 on failure. URLs containing "/Mail/Sources/" are requested with
 * the shared host and context, and other URLs with the client alone.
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

public class ImageDownloader {
	private static final int MB= 1048576;
	private int mFileSize;
	public int  mId;
	private int mFinishsize;
	private Context mContext;
	private Handler mHandler;
	private List<DownloadInfo> mInfos;
	private volatile int mState = INIT;	
	//下载有四种状态
	private static final int INIT= 1;
	private static final int DOWNLOADING= 2;
	private static final int PAUSE= 3;
	private static final int COMPLETE= 4;
	private String mUrlstr;
	private String mLocalFile;
	private int mThreadCount;
	/**
	 * Static, so every ImageDownloader instance shares one tick.
	 */
	private static long mLastItemUpTick; 
	/**
	 * The threadcount argument is not used; the count is fixed at one, so the plan is a single
	 * range over the whole file.
	 */
	public ImageDownloader(String urlstr,String localfile,int threadcount,Context context,Handler mHandler)
	{
		mUrlstr = urlstr;
		mLocalFile = localfile;
		mThreadCount = 1;
		this.mHandler = mHandler;
		mContext = context;
	}
	public boolean isDownloading()
	{
		return mState== DOWNLOADING;
	}
	/**
	 * Returns total size and bytes done and sets the plan that doDownload iterates over.
	 */
	public LoadInfo getDownloaderInfors()
	{
	
		LoadInfo mresult = null;
		if (isFirst(mUrlstr))
		{
			Log.v("TAG", "isFirst");
			doInit();
			// For 10000 bytes and one thread, range is 10000 and the single entry covers bytes 0
			// to 9999.
			int range = mFileSize / mThreadCount;
			mInfos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < mThreadCount - 1; i++)
			{
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1)
						* range - 1, 0, mUrlstr);
				mInfos.add(info);
			}
			DownloadInfo info = new DownloadInfo(mThreadCount - 1,
					(mThreadCount - 1) * range, mFileSize - 1, 0, mUrlstr);
			mInfos.add(info);

			DbTDownload.getInstance(mContext).saveInfos(mInfos);
			mresult = new LoadInfo(mFileSize, 0, mUrlstr);
			mFinishsize = 0;
		}
		else
		{
			mInfos = DbTDownload.getInstance(mContext).getInfos(mUrlstr);
			Log.v("TAG", "not isFirst size=" + mInfos.size());
			int size=0;
			int compeleteSize=0;
			for (DownloadInfo info : mInfos)
			{
				compeleteSize += info.getCompeleteSize();
				size+= info.getEndPos()- info.getStartPos()+1;
			}
			mFinishsize = compeleteSize;
			mFileSize = size;
			File mFile= new File(mLocalFile);
			 if(mFile.exists())
			 {
					try {
						RandomAccessFile mRandomAccessFile = new RandomAccessFile(mLocalFile, "rwd");						
						// With one thread the file length replaces the stored count: stored 4096
						// with a file of 8192 bytes rewrites the row and the returned value to
						// 8192.
						if(mThreadCount==1&&mRandomAccessFile.length()!=compeleteSize)
						{
							
							DbTDownload.getInstance(mContext).updataInfos(mInfos.get(0).getThreadId(), (int)mRandomAccessFile.length(),mUrlstr);	
							compeleteSize = (int)mRandomAccessFile.length();
						}
						mRandomAccessFile.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					
					} catch (IOException e) {
						e.printStackTrace();
					}
			 }
			 else
			 {
				// With no local file, the size is fetched again, an empty file is created, and the
				// stored row is reset to zero.
				doInit();
				DbTDownload.getInstance(mContext).updataInfos(mInfos.get(0).getThreadId(),0,mUrlstr);	
			 }
			mresult = new LoadInfo(size, compeleteSize,mUrlstr);	
		}
		return mresult;
	}
	//计算闪存空间
	private static int freeSpaceOnSd() {  
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
	    double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB;  	    
	    return (int) sdFreeMB;  
	}
	 /**
	  * Returns true only when free megabytes strictly exceed the content length in megabytes. Any
	  * exception returns false.
	  */
	 public static boolean checkSdCard(String iurl) {  
		 		boolean idiscarsuc = false;
		    try
		    {
		    	HttpClient mClient = InternetOperations.getInstance().getClient();
				HttpGet mHttpGet;
				mHttpGet = new HttpGet(iurl);
				HttpResponse response= mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,InternetOperations.getInstance().
						getMhttpcontext());
				long length = response.getEntity().getContentLength();
				// The cast to int happens before the division, so the length is first narrowed to
				// int.
				int filelength = (int)length/MB;
				int isdcard = freeSpaceOnSd();
				 response.getEntity().consumeContent();
				if(isdcard>filelength)
				{
					idiscarsuc = true;
				}
				else {
					idiscarsuc = false;
				}


		    }
		    catch (Exception e) {
				e.printStackTrace();
			
			}

			return idiscarsuc;  	   
	}
	 /**
	  * Sums the sizes of each JSON entry's "url". An entry that fails adds nothing, and the loop
	  * goes on.
	  */
	 public static boolean checkSdCardex(ArrayList<String> jsdata) { 
		 int filelength=0;
		 boolean idiscarsuc = false;
		 int isdcard = freeSpaceOnSd();
		 for(int i=0;i<jsdata.size();i++){
			 try
			    {
				 	JSONObject objupdat =new JSONObject(jsdata.get(i));
			    	HttpClient mClient = InternetOperations.getInstance().getClient();
					HttpGet mHttpGet;
					mHttpGet = new HttpGet(objupdat.getString("url"));
					HttpResponse response= mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,InternetOperations.getInstance().getMhttpcontext());
					long length = response.getEntity().getContentLength();
					filelength= filelength+(int)length/MB;
					 response.getEntity().consumeContent();
			    }
			    catch (Exception e) {
					e.printStackTrace();
				}
		 }
		    
			if(isdcard>filelength)
			{
				idiscarsuc = true;
			}
			else {
				idiscarsuc = false;
			}
			
			return idiscarsuc;  	   
	}
	

	/**
	 * Learns the content length and recreates the local file empty.
	 */
	private void doInit()
	{
		try
		{
			HttpClient mClient = InternetOperations.getInstance().getClient();
			HttpGet mHttpGet = new  HttpGet(mUrlstr);
			HttpResponse response;
			// Only mail source URLs use the shared host and context; others go through the client
			// alone.
			if(mUrlstr.contains("/Mail/Sources/")){
				response= mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,
					InternetOperations.getInstance().getMhttpcontext());
			} else {
				response= mClient.execute(mHttpGet);
			}
			// An unknown length (-1) is stored unchanged. The end position then becomes -2, and
			// completion is reported when the stream ends.
			mFileSize =(int) response.getEntity().getContentLength();
			File file = new File(mLocalFile);
			if (file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
			accessFile.close();
			 response.getEntity().consumeContent();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On failure 310 is posted, and mFileSize keeps whatever value it had before.
			if (mHandler != null)
				mHandler.sendEmptyMessage(310);
		}

	}
	/**
	 * Rows for the URL are deleted before the check, so both branches report isHasInfors for the
	 * store after deletion.
	 */
	private boolean isFirst(String urlstr)
	{
		DbTDownload.getInstance(mContext).delete(urlstr);
		boolean isf = false;
		if(DbTDownload.getInstance(mContext).isHasInfors(urlstr))
		{
			DbTDownload.getInstance(mContext).delete(urlstr);
			isf =DbTDownload.getInstance(mContext).isHasInfors(urlstr) ;
		}

		else
		{
			isf =DbTDownload.getInstance(mContext).isHasInfors(urlstr) ;
		}
		return isf;
	}
	public void doDownload()
	{
		// The state is set before starting threads, so a repeated call while downloading starts
		// nothing.
		if (mInfos != null && mState != DOWNLOADING)
		{
			mState = DOWNLOADING;
			for (DownloadInfo info : mInfos)
			{
				new TMyThread(info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(),info.getUrl()).start();
			}
		}
	}
	/**
	 * A running download is paused and 1003 is posted, then the stored rows are removed. The file
	 * stays.
	 */
	public void doDelete(String urlstr)
	{
		if(mState == DOWNLOADING)
		{
			setPause();
			if(mHandler!=null)
			{
				mHandler.sendEmptyMessage(1003);
			}
		}
		DbTDownload.getInstance(mContext).delete(urlstr);
	}

	public void setPause()
	{
		mState = PAUSE;
	}
	public int getmFinishsize() {
		return mFinishsize;
	}
	public void setmFinishsize(int mFinishsize) {
		this.mFinishsize = mFinishsize;
	}
	public void doReset()
	{
		mState= INIT;
	}

	public int getmFileSize() {
		return mFileSize;
	}
	public void setmFileSize(int mFileSize) {
		this.mFileSize = mFileSize;
	}
	public String getmUrlstr() {
		return mUrlstr;
	}
	public void setmUrlstr(String mUrlstr) {
		this.mUrlstr = mUrlstr;
	}
	public String getmLocalFile() {
		return mLocalFile;
	}
	public void setmLocalFile(String mLocalFile) {
		this.mLocalFile = mLocalFile;
	}

	// 线程内部类
	public class TMyThread extends Thread
	{
		private int threadId;
		/**
		 * The range is inclusive, and compeleteSize starts from the stored count for this row.
		 */
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;
		public TMyThread(int threadId, int startPos, int endPos, int compeleteSize,String urlstr)
		{
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		public void run() 
		{
			mLastItemUpTick = System.currentTimeMillis();
			RandomAccessFile randomAccessFile = null;
			try
			{
				HttpClient mClient = InternetOperations.getInstance().getClient();
				HttpGet mHttpGet = new  HttpGet(urlstr);
				HttpResponse response;
				// The choice of request reads the outer mUrlstr, not this thread's urlstr.
				if(mUrlstr.contains("/Mail/Sources/")){
					response= mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,
							InternetOperations.getInstance().getMhttpcontext());
				} else {
					response= mClient.execute(mHttpGet);
				}
				// No Range header is sent and no seek is made, so writes start at offset 0 of the
				// file.
				randomAccessFile = new RandomAccessFile(mLocalFile, "rwd");
			
				 InputStream is = response.getEntity().getContent();
				byte[] buffer = new byte[4096];
		
				int length = -1;
				while ((length = is.read(buffer)) != -1)
				{
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					mFinishsize =compeleteSize;
					// Stored after each buffer so a reload sees the bytes written so far.
					DbTDownload.getInstance(mContext).updataInfos(threadId, compeleteSize,urlstr);
					// COMPLETE also stops the loop, so after completion is signalled the next
					// buffer aborts the request.
					if(mState == PAUSE||mState == COMPLETE)
					{
						mHttpGet.abort();
						return;
					}
					// 1996 is posted once when the count reaches a known positive size. The state
					// is set after the message is sent.
					if (mFileSize > 0 && mFinishsize >= mFileSize)
					{
						if(mState!=COMPLETE)
						{
							//下载完成
							sendFinished();
							mState = COMPLETE;
							
						}
					}
				}
				 response.getEntity().consumeContent();
				// With unknown size, reaching the end of the stream is what completes the
				// download.
				if (mFileSize <= 0 && mState != COMPLETE)
				{
					mState = COMPLETE;
					sendFinished();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, including the request itself, posts 310 when a handler is set.
				if (mHandler != null)
					mHandler.sendEmptyMessage(310);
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

	/** Tells the handler that the image is complete: 1996 with the local file. */
	private void sendFinished()
	{
		if (mHandler != null)
		{
			Message mdownloadmsg = new Message();
			mdownloadmsg.what = 1996;
			mdownloadmsg.obj = mLocalFile;
			mHandler.sendMessage(mdownloadmsg);
		}
	}

}
