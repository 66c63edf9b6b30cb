/*
 * Downloads one attachment over HTTP into a local file, resuming from progress kept in the
 * DbDownload store and reporting to a Handler. getDownloaderInfors must run first: it either
 * fetches the size and stores a fresh byte-range plan, or reloads the stored plan and reconciles
 * it with the local file. doDownload then starts one MyThread per planned range. Each worker sends
 * a Range request, writes at its offset and records progress in the store after every buffer,
 * posting 2001 progress, 2002 completion or 2003 failure messages. The volatile state is shared
 * between caller and workers, so setPause or doDelete stops a worker after its next buffer.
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FuJianDownloader {
	private static final int MB= 1048576;
	/**
	 * Total expected bytes. After doInit it is 0 when the server gives no positive length, and -1
	 * only when the request failed.
	 */
	private int mFileSize;
	public int  mId;
	/**
	 * Bytes written so far, set by the worker after each buffer and read by callers through the
	 * getter.
	 */
	private int mFinishsize;
	private Handler mHandler;
	private Context mContext;
	private List<DownloadInfo> mInfos;
	/**
	 * Written by the calling thread and read by workers inside their read loop; volatile so a
	 * pause set here is seen by them.
	 */
	private volatile int mState = INIT;	
	//下载有四种状态
	private static final int INIT= 1;
	private static final int DOWNLOADING= 2;
	private static final int PAUSE= 3;
	private static final int COMPLETE= 4;

	private String mUrlstr;
	private String mLocalFile;
	private String name;
	/**
	 * Time of the last progress message, used both for the 100 ms throttle and for the 30 second
	 * stall check in MyThread.
	 */
	private long mLastItemUpTick; 
	private int mThreadCount;
	/**
	 * The threadcount argument is not used: the count is fixed at one, so every plan holds a
	 * single range covering the whole file. The handler may be null, and each send checks for
	 * that.
	 */
	public FuJianDownloader(String urlstr,String localfile,String name,int threadcount,Context context,Handler mHandler)
	{
		mUrlstr = urlstr;
		mLocalFile = localfile;
		this.name = name;
		mThreadCount = 1;
		this.mHandler = mHandler;
		mContext = context;
	}
	public boolean isDownloading()
	{
		return mState== DOWNLOADING;
	}
	/**
	 * Builds or reloads the range plan and returns total size and bytes done. It must run before
	 * doDownload, which does nothing while the plan is null.
	 */
	public LoadInfo getDownloaderInfors()
	{
		LoadInfo mresult = null;
		if (isFirst(mUrlstr))
		{
			Log.v("TAG", "isFirst");
			// Stale rows for this URL are cleared before a new plan is stored.
			DbDownload.getInstance(mContext).delete(mUrlstr);
			doInit();
			if (mFileSize < 0)
			{
				// The size could not be fetched, so nothing is planned or stored.
				mFileSize = 0;
				mInfos = null;
				return new LoadInfo(0, 0, mUrlstr);
			}
			// With one thread the loop below runs zero times, so for 10000 bytes range is 10000
			// and the only entry covers bytes 0 to 9999.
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

			DbDownload.getInstance(mContext).saveInfos(mInfos);
			mresult = new LoadInfo(mFileSize, 0, mUrlstr);
			mFinishsize = 0;
		}
		else
		{
			mInfos = DbDownload.getInstance(mContext).getInfos(mUrlstr);
			Log.v("TAG", "not isFirst size=" + mInfos.size());
			int size=0;
			int compeleteSize=0;
			for (DownloadInfo info : mInfos)
			{
				compeleteSize += info.getCompeleteSize();
				// Ranges are inclusive, so start 0 and end 9999 add 10000 to the size.
				size+= info.getEndPos()- info.getStartPos()+1;
			}
			mFinishsize = compeleteSize;
			mFileSize = size;
			File mFile= new File(mLocalFile);
			 if(mFile.exists())
			 {
					try {
						RandomAccessFile mRandomAccessFile = new RandomAccessFile(mLocalFile, "rwd");
						if(mThreadCount==1&&mRandomAccessFile.length()!=compeleteSize)//以本地文件长度为准
						{
							// With one thread the file on disk wins over the stored count: stored
							// 4096 but file length 8192 rewrites the row to 8192 and reloads the
							// plan.
							compeleteSize = (int) mRandomAccessFile.length();
							DbDownload.getInstance(mContext).updataInfos(mInfos.get(0).getThreadId(), (int)mRandomAccessFile.length(),mUrlstr);
							mInfos = DbDownload.getInstance(mContext).getInfos(mUrlstr);
							mFinishsize = compeleteSize;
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
				// With no local file, doInit fetches the size again and recreates an empty file,
				// so stored progress is reset to zero.
				doInit();
				if (mFileSize < 0)
				{
					// If the fetch failed, the size summed from the stored ranges is kept.
					mFileSize = size;
				}
				DbDownload.getInstance(mContext).updataInfos(mInfos.get(0).getThreadId(),0,mUrlstr);
				mInfos = DbDownload.getInstance(mContext).getInfos(mUrlstr);
				compeleteSize = 0;
				mFinishsize = 0;
			 }
			mresult = new LoadInfo(size, compeleteSize,mUrlstr);
		}
		return mresult;
	}
	//计算闪存空间
	private static int freeSpaceOnSd() {  
	    // Free space in whole megabytes, truncated: 25600 available blocks of 4096 bytes give
	    // 104857600 bytes, which is 100.
	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());  
	    double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB;  	    
	    return (int) sdFreeMB; 
	}
	 /**
	  * Sends a GET to read the content length and returns true only when free space in MB is
	  * strictly greater. Any exception returns false.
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
				// The division truncates: 5767168 bytes give 5, so a file just over a megabyte
				// boundary counts low.
				int filelength = (int)(length/MB);
				 response.getEntity().consumeContent();
				int isdcard = freeSpaceOnSd();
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
	  * Each string is parsed as JSON and its "url" is measured. An entry that fails to parse or
	  * fetch adds nothing to the total and does not stop the loop.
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
					filelength = filelength+(int)(length/MB);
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
	 * Fetches the whole URL once to learn its length, then recreates the local file empty.
	 */
	private void doInit()
	{
		try
		{
			HttpClient mClient = InternetOperations.getInstance().getClient();
			HttpGet mHttpGet = new  HttpGet(mUrlstr);
			HttpResponse response= mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,
					InternetOperations.getInstance().getMhttpcontext());
			// The body is read fully and discarded here, and the length is taken from the entity
			// afterwards.
			EntityUtils.toString(response.getEntity());
			mFileSize =(int) response.getEntity().getContentLength();
			if(mFileSize<=0)
			{
				mFileSize =0; 
			}
			// Any earlier partial file is deleted, so after doInit the file on disk is always
			// empty.
			File file = new File(mLocalFile);
			 if(file.exists())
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
			// A negative size is the failure signal that getDownloaderInfors checks for.
			mFileSize = -1;
		}
	}
	/**
	 * Returns what the store's isHasInfors reports. A true result sends getDownloaderInfors down
	 * the fresh-plan branch.
	 */
	private boolean isFirst(String urlstr)
	{
		return DbDownload.getInstance(mContext).isHasInfors(urlstr);
	}
	public void doDownload()
	{
		// The state is set before threads start, so a second call while downloading starts no more
		// workers.
		if (mInfos != null && mState != DOWNLOADING)
		{
			mState = DOWNLOADING;
			for (DownloadInfo info : mInfos)
			{
				new MyThread(info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(),info.getUrl(),name,mLocalFile).start();
			}
		}
	}

	/**
	 * A running download is paused and 1003 is posted before the stored rows for the URL are
	 * removed. The local file is not touched.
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
	/**
	 * Only the state changes; stored rows, file and sizes stay as they are.
	 */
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


	// 线程内部类
	public class MyThread extends Thread
	{
		/**
		 * The range startPos to endPos is inclusive, and compeleteSize counts bytes of it already
		 * on disk.
		 */
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;
		private String name;
		private String path;
		public MyThread(int threadId, int startPos, int endPos,
				int compeleteSize, String urlstr,String name,String path)
		{
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
			this.name = name;
			this.path = path;
		}
		public void run()
		{
			// This tick belongs to this downloader, so other downloads do not share it.
			mLastItemUpTick = System.currentTimeMillis();
			RandomAccessFile randomAccessFile = null;
			HttpGet mHttpGet = null;
			try
			{
				HttpClient mClient = InternetOperations.getInstance().getClient();
				mHttpGet = new  HttpGet(urlstr);
				// The request resumes at the first missing byte, with an inclusive end. For
				// example, start 0, done 4096 and end 9999 give "bytes=4096-9999"; an unknown size
				// leaves the end open. The seek below must use the same offset.
				mHttpGet.setHeader("Range", "bytes=" + (startPos+compeleteSize)+"-"+(endPos < 0 ? "" : endPos));
				//rwd每次提交更新到硬盘
				randomAccessFile = new RandomAccessFile(mLocalFile, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);// 重新定位线程开始下载
				HttpResponse response= mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet,InternetOperations.getInstance().getMhttpcontext());
				int statusCode = response.getStatusLine().getStatusCode();
				// A 206 is always accepted. A plain 200 sends the body from byte 0, so it is
				// accepted only when the seek offset is also 0.
				if (statusCode != 206 && !(statusCode == 200 && startPos + compeleteSize == 0))
				{
					throw new IOException("Unexpected response status " + statusCode);
				}

				InputStream is = response.getEntity().getContent();
				is.toString();
				byte[] buffer = new byte[4096];
				int length = -1;
		
				while ((length = is.read(buffer)) != -1)
				{
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					mFinishsize =compeleteSize;
					// Progress is stored after every buffer, so a later getDownloaderInfors
					// resumes from the last written byte.
					DbDownload.getInstance(mContext).updataInfos(threadId, compeleteSize,urlstr);
					// The pause is checked only after a buffer is written, so it takes effect
					// after at most one more read.
					if(mState == PAUSE)
					{
						mHttpGet.abort();
						return;
					}
					// This branch handles an unknown size or a download not yet at the total.
					if (mFileSize <= 0 || mFinishsize< mFileSize)
					{
						long itemTick=System.currentTimeMillis();
						 // A gap of over 30 s since the last progress message pauses the download
						 // and posts 2003 with the URL string. Reads at 0 ms and then 31000 ms
						 // trigger it.
						 if(itemTick-mLastItemUpTick>1000*30)
						 {
							 mState = PAUSE;
							 if(FuJianDownloader.this.mHandler!=null)
							 {
								Message mdownloadmsg = new Message();
								mdownloadmsg.what = 2003;
								mdownloadmsg.obj = mUrlstr;
								FuJianDownloader.this.mHandler.sendMessage(mdownloadmsg);
							 }
						 }
						 else
						 {
						
							 // Progress is posted at most about every 100 ms: reads at 150 ms and
							 // 200 ms after a message send only the first.
							 if(itemTick-mLastItemUpTick>100)
								{
									mLastItemUpTick=itemTick;
									if(FuJianDownloader.this.mHandler!=null)
									{
									Message mdownloadmsg = new Message();
										mdownloadmsg.what = 2001;
										mdownloadmsg.obj = mUrlstr;
										mdownloadmsg.arg1= mFinishsize;
										FuJianDownloader.this.mHandler.sendMessage(mdownloadmsg);
									}
								}
						 }
					
				
					}
					else
					{
						// Once the total is reached, the first pass marks it complete, posts 2002
						// and leaves the loop.
						if(mState!=COMPLETE)
						{
							//下载完成
							mFinishsize = mFileSize;
							mState = COMPLETE;
							sendFinished();
							break;
							
						}
					
						mFinishsize = mFileSize;
						
					}
				}
				response.getEntity().consumeContent();
				// With unknown size, the end of the stream is the only completion signal.
				if (mFileSize <= 0 && mState == DOWNLOADING)
				{
					mState = COMPLETE;
					sendFinished();
				}
			
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On any failure the request is aborted so the connection is released, and 2003 is
				// posted.
				if (mHttpGet != null)
				{
					mHttpGet.abort();
				}
				
				e.getMessage();
				fujiandade mfujiandade = new fujiandade();
				Message mdownloadmsg = new Message();
				mfujiandade.name = name;
				mfujiandade.path = path;
				mfujiandade.url = urlstr;
				// The handler receives 2003 both here, with a fujiandade object, and from the
				// stall check, with a URL string, so it must check the object type.
				mdownloadmsg.what = 2003;
				mdownloadmsg.obj = mfujiandade;
				if(FuJianDownloader.this.mHandler!=null)
					FuJianDownloader.this.mHandler.sendMessage(mdownloadmsg);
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

		/** Tells the handler that this attachment is complete: 2002 with its name, path and URL. */
		private void sendFinished()
		{
			fujiandade mfujiandade = new fujiandade();
			mfujiandade.name = name;
			mfujiandade.path = path;
			mfujiandade.url = urlstr;
			Message mdownloadmsg = new Message();
			mdownloadmsg.what = 2002;
			mdownloadmsg.obj = mfujiandade;
			if(FuJianDownloader.this.mHandler!=null)
				FuJianDownloader.this.mHandler.sendMessage(mdownloadmsg);
		}
	}
	
	/**
	 * Carries the attachment's name, path and URL as the object of 2002 and 2003 messages.
	 */
	public class fujiandade
	{
		public String name;
		public String path;
		public String url;
	}
	
}
