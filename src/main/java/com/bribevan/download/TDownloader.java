/*
 * Downloads one URL into a local file through HTTP range requests and keeps each range's progress
 * in DbTDownload so a later run can resume. getDownloaderInfors has to run before doDownload. It
 * either gets the size with doInit and saves fresh ranges, or it reloads the saved ranges and
 * matches their completed count to the local file length. doDownload then starts one TMyThread per
 * range. Each thread writes bytes at its offset, records progress and reports to the Handler with
 * numeric message codes. Callers and the worker threads share the volatile mState: setPause or a
 * long stall stops the copy loop, and reaching mFileSize marks the download complete.
 */
package com.bribevan.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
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

public class TDownloader {

	/**
	 * Values for mState: INIT at first and after doReset, DOWNLOADING while threads copy, PAUSE
	 * after setPause or a stall, COMPLETE once the byte count reaches mFileSize.
	 */
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	private static final int COMPLETE = 4;
	public int mId;
	private List<DownloadInfo> mInfos;
	/**
	 * It is volatile because worker threads read it after every buffer while callers change it
	 * from another thread through setPause, doReset or doDelete.
	 */
	private volatile int mState = INIT;
	private String mUrlstr;
	private String mLocalFile;
	/**
	 * Bytes written so far. Each thread stores its own running count here, and that count is the
	 * whole total because there is a single range.
	 */
	private int mFinishsize;
	/**
	 * Total bytes: the Content-Length from doInit on a fresh start, or the sum of the saved ranges
	 * on a resume. It is -1 when the server reports no length.
	 */
	private int mFileSize;
	private int mThreadCount;
	private Handler mHandler;
	private Context mContext;
	private String recordid;
	private boolean finish = false;

	public TDownloader(String urlstr, String localfile, int threadcount, Context mContext, Handler mHandler, String recordid) {
		this.mUrlstr = urlstr;
		this.mLocalFile = localfile;
		// The threadcount argument is not stored, so getDownloaderInfors always builds a single
		// range that covers the whole file.
		this.mThreadCount = 1;
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.recordid = recordid;
	}

	public boolean isDownloading() {
		return mState == DOWNLOADING;
	}

	/**
	 * doDownload does nothing while mInfos is null, so this runs first. The returned LoadInfo
	 * carries the total and completed byte counts.
	 */
	public LoadInfo getDownloaderInfors() {
		if (isFirst(mUrlstr)) {
			Log.v("TAG", "isFirst");
			doInit();
			// With one thread the loop below never runs, and the last range spans 0..mFileSize-1,
			// for example 0..9999 for 10000 bytes. If the length is unknown (-1), the end becomes
			// -2, and TMyThread then sends an open-ended "bytes=0-".
			int range = mFileSize / mThreadCount;

			mInfos = new ArrayList<DownloadInfo>();
			for (int i = 0; i < mThreadCount - 1; i++) {
				DownloadInfo info = new DownloadInfo(i, i * range, (i + 1)
						* range - 1, 0, mUrlstr);
				mInfos.add(info);
			}
			DownloadInfo info = new DownloadInfo(mThreadCount - 1,
					(mThreadCount - 1) * range, mFileSize - 1, 0, mUrlstr);
			mInfos.add(info);
			// Saves the new ranges, each with zero completed bytes, before any thread starts
			// updating them.
			DbTDownload.getInstance(mContext).saveInfos(mInfos);
			LoadInfo loadInfo = new LoadInfo(mFileSize, 0, mUrlstr);
			mFinishsize = 0;
			return loadInfo;
		} else {
			mInfos = DbTDownload.getInstance(mContext).getInfos(mUrlstr);
			Log.v("TAG", "not isFirst size=" + mInfos.size());
			int size = 0;
			int compeleteSize = 0;
			for (DownloadInfo info : mInfos) {
				compeleteSize += info.getCompeleteSize();
				// Range ends are inclusive, so start 0 and end 9999 add 10000 bytes.
				size += info.getEndPos() - info.getStartPos() + 1;
			}
			mFinishsize = compeleteSize;
			mFileSize = size;
			File file = new File(mLocalFile);
			if (file.exists()) {
				try {
					RandomAccessFile randomAccessFile = new RandomAccessFile(
							mLocalFile, "rwd");
					// with a single thread, trust the length of the local file
					if (mThreadCount == 1
							&& randomAccessFile.length() != compeleteSize) {
						DbTDownload.getInstance(mContext).updataInfos(
								mInfos.get(0).getThreadId(),
								(int) randomAccessFile.length(), mUrlstr);
						compeleteSize = (int) randomAccessFile.length();
						mFinishsize = compeleteSize;
						// Reloads the rows so that doDownload starts the thread at the corrected
						// offset.
						mInfos = DbTDownload.getInstance(mContext).getInfos(mUrlstr);
					}
					randomAccessFile.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// The local file is gone. doInit recreates it empty, and the first range's
				// progress is reset to 0, so the thread writes again from byte 0.
				doInit();
				DbTDownload.getInstance(mContext).updataInfos(
						mInfos.get(0).getThreadId(), 0, mUrlstr);
				mInfos = DbTDownload.getInstance(mContext).getInfos(mUrlstr);
				compeleteSize = 0;
				mFinishsize = 0;
			}
			// The total comes from the saved ranges, not from the mFileSize that doInit may have
			// just refreshed.
			LoadInfo loadInfo = new LoadInfo(size, compeleteSize,
					mUrlstr);
			return loadInfo;
		}
	}

	private static final int MB = 1048576;
	private long mLastItemUpTick;
	/**
	 * Free space in whole MB: available blocks times block size, divided by 1048576 and truncated.
	 */
	private static int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/**
	 * Returns true only if the request succeeds and the free MB are strictly greater than the
	 * file's MB. Any exception yields false. The cast applies before the division, so a length of
	 * -1 counts as 0 MB.
	 */
	public static boolean checkSdCard(String iurl) {
		boolean result = false;
		try {
			HttpClient mClient = InternetOperations.getInstance().getClient();
			HttpGet mHttpGet = new HttpGet(iurl);
			HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet, InternetOperations.getInstance().getMhttpcontext());
			int fileSize = (int) response.getEntity().getContentLength() / MB;
			int sdcard = freeSpaceOnSd();
			// Drains the body after reading only its headers, so the connection is released.
			response.getEntity().consumeContent();

			if (sdcard > fileSize) {
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean checkSdCardex(ArrayList<String> jsdata) {
		boolean result = false;
		int fileSize = 0;
		int sdcard = freeSpaceOnSd();
		for (int i = 0; i < jsdata.size(); i++) {
			try {
				JSONObject objupdat = new JSONObject(jsdata.get(i));
				HttpClient mClient = InternetOperations.getInstance().getClient();
				HttpGet mHttpGet = new HttpGet(objupdat.getString("url"));
				HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet, InternetOperations.getInstance().getMhttpcontext());
				// Each entry that answered adds to fileSize, so the check uses their total.
				// An empty list compares against 0.
				fileSize += (int) response.getEntity().getContentLength() / MB;
				response.getEntity().consumeContent();

			} catch (Exception e) {
				// A failing entry is only printed and adds nothing to the total.
				e.printStackTrace();
			}
		}
		if (sdcard > fileSize) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Gets the Content-Length with a GET (-1 if unknown), then deletes and recreates the local
	 * file as an empty file. Any failure sends 310 to the handler.
	 */
	private void doInit() {
		try {
			HttpClient mClient = InternetOperations.getInstance().getClient();
			HttpGet mHttpGet = new HttpGet(mUrlstr);
			HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet, InternetOperations.getInstance().getMhttpcontext());

			mFileSize = (int) response.getEntity().getContentLength();
			File file = new File(mLocalFile);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
			accessFile.close();

			response.getEntity().consumeContent();

		} catch (Exception e) {
			e.printStackTrace();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(310);
			}
		}
	}

	/**
	 * Returns what isHasInfors reports after the branch. When rows exist they are deleted first,
	 * so the result reflects the state after that delete.
	 */
	private boolean isFirst(String urlstr) {
		boolean is = false;
		if(DbTDownload.getInstance(mContext).isHasInfors(urlstr)){
			DbTDownload.getInstance(mContext).delete(urlstr);
			is = DbTDownload.getInstance(mContext).isHasInfors(urlstr);
		}else{
			is = DbTDownload.getInstance(mContext).isHasInfors(urlstr);
		}
		return is;
	}

	/**
	 * Starts one thread per loaded range. A call while DOWNLOADING is ignored, and a call before
	 * getDownloaderInfors does nothing.
	 */
	public void doDownload() {
		if (mInfos != null) {
			if (mState == DOWNLOADING) {
				return;
			}
			mState = DOWNLOADING;
			for (DownloadInfo info : mInfos) {
				new TMyThread(info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(), info.getUrl())
						.start();
			}

		}
	}

	/**
	 * Setting PAUSE makes running threads stop after their current buffer. The saved rows are then
	 * deleted, while the local file stays on disk.
	 */
	public void doDelete(String urlstr) {
		if (mState == DOWNLOADING) {
			setPause();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1003);
			}
		}
		DbTDownload.getInstance(mContext).delete(urlstr);
	}

	public void setPause() {
		mState = PAUSE;
	}

	public int getmFinishsize() {
		return mFinishsize;
	}

	public void setmFinishsize(int mFinishsize) {
		this.mFinishsize = mFinishsize;
	}

	public void doReset() {
		mState = INIT;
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

	public String getRecordid() {
		return recordid;
	}

	public void setRecordid(String recordid) {
		this.recordid = recordid;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	/**
	 * Copies one byte range into the shared local file. compeleteSize starts at the count already
	 * saved, so progress continues from the previous run.
	 */
	public class TMyThread extends Thread {
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;

		public TMyThread(int threadId, int startPos, int endPos,
				int compeleteSize, String urlstr) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			// mLastItemUpTick is one field per downloader instance, reset here when the thread
			// starts.
			mLastItemUpTick = System.currentTimeMillis();
			RandomAccessFile randomAccessFile = null;
			try {
				HttpClient mClient = InternetOperations.getInstance().getClient();
				HttpGet mHttpGet = new HttpGet(urlstr);
				// Asks only for the bytes not yet written. For example, start 0, completed 4096
				// and end 9999 gives "bytes=4096-9999"; an unknown size leaves the end open. The
				// seek below uses the same offset.
				mHttpGet.setHeader("Range", "bytes=" + (startPos + compeleteSize) + "-" + (endPos < 0 ? "" : endPos));
				HttpResponse response = mClient.execute(mHttpGet, InternetOperations.getInstance().getMhttpcontext());
				int statusCode = response.getStatusLine().getStatusCode();
				// Accepts 206, or 200 only when asking from offset 0. A full body written at a
				// non-zero offset would land in the wrong place. For example, a 200 reply at
				// offset 4096 aborts and throws, and the catch then sends 310.
				if (statusCode != 206 && !(statusCode == 200 && startPos + compeleteSize == 0)) {
					mHttpGet.abort();
					throw new IOException("Unexpected response status " + statusCode);
				}
				randomAccessFile = new RandomAccessFile(mLocalFile, "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				InputStream is = response.getEntity().getContent();
				byte[] buffer = new byte[4096];
				int length = -1;
				while ((length = is.read(buffer)) != -1) {
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					// With a single range, this thread's count is the total for the file.
					mFinishsize = compeleteSize;
					// Progress is saved after every buffer, so a later resume starts from the last
					// saved count.
					DbTDownload.getInstance(mContext).updataInfos(threadId, compeleteSize, urlstr);
					// Checked after the write and the save, so the buffer just written is kept
					// when the thread stops.
					if (mState == PAUSE||mState == COMPLETE) {
						mHttpGet.abort();
						return;
					}

					// An unknown length (-1) keeps every buffer in this branch until the stream
					// ends.
					if(mFileSize < 0 || mFinishsize < mFileSize){
						// mLastItemUpTick belongs to this instance. A gap over 30 s
						// between buffers pauses with 310, and a gap over 100 ms sends a 312
						// progress tick.
						if(System.currentTimeMillis() - mLastItemUpTick > 1000*30){
							mState = PAUSE;
							if (mHandler != null) {
								mHandler.sendEmptyMessage(310);
							}
						}else if(System.currentTimeMillis() - mLastItemUpTick > 100){
							if (mHandler != null) {
								mHandler.sendEmptyMessage(312);
							}
						}
						mLastItemUpTick = System.currentTimeMillis();
					}else{
						// 306 is sent only on the first pass that reaches the size, because the
						// next buffer sees COMPLETE at the check above and the thread returns.
						if(mState != COMPLETE){
							finish = true;
							if (mHandler != null) {
								mHandler.sendEmptyMessage(306);
							}
						}
						mState = COMPLETE;
					}

				}
				response.getEntity().consumeContent();
				// With an unknown length, completion is declared only at the end of the stream and
				// only if no pause or stall happened.
				if (mFileSize < 0 && mState == DOWNLOADING) {
					finish = true;
					mState = COMPLETE;
					if (mHandler != null) {
						mHandler.sendEmptyMessage(306);
					}
				}
			} catch (Exception e) {
				// Any failure, including a rejected status, reports 310. mState is not changed
				// here.
				e.printStackTrace();
				if (mHandler != null) {

					mHandler.sendEmptyMessage(310);
				}
			} finally {
				// Runs on every exit, including the return on pause, so the file handle is
				// released.
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
