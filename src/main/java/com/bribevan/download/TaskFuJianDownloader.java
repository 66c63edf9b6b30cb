/*
 * Downloads a single attachment URL into a local file in one pass and reports progress and results
 * to a Handler. Messages carry either the URL or a fujiandade holding the name, path and URL.
 * doDownload sets DOWNLOADING and starts a MyThread. The thread deletes any existing file, streams
 * the whole body from byte 0 and updates DbDownload after each buffer. Callers and the thread
 * share mState: setPause stops the copy loop, a stall over 30 s between progress ticks pauses it,
 * and reaching the Content-Length sends 2002.
 */
package com.bribevan.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.bribevan.net.InternetOperations;

import java.io.File;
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

public class TaskFuJianDownloader {

    private static final int INIT = 1;
    /**
     * DOWNLOADING and COMPLETE are public so callers can compare them with getmState.
     */
    public static final int DOWNLOADING = 2;
    private static final int PAUSE = 3;
    public static final int COMPLETE = 4;
    public int mId;
    private List<DownloadInfo> mInfos;
    /**
     * It is volatile because callers write it through setPause or setmState while MyThread reads
     * it after every buffer.
     */
    private volatile int mState = INIT;
    private String mUrlstr;
    private String fujianGuid;
    private String mLocalFile;
    private String name;
    /**
     * Bytes written in the current run and the Content-Length of the attachment. The thread
     * assigns int values, and the length is -1 when unknown.
     */
    private long mFinishsize;
    private long mFileSize;
    private int mThreadCount;
    private Handler mHandler;
    private Context mContext;

    public TaskFuJianDownloader(String fujianGuid, String urlstr, String localfile, String name, int threadcount, Context mContext, Handler mHandler) {
        this.mUrlstr = urlstr;
        this.mLocalFile = localfile;
        this.name = name;
        this.fujianGuid = fujianGuid;
        // threadcount is not stored. name and localfile are handed to MyThread and come back
        // inside its messages.
        this.mThreadCount = 1;
        this.mHandler = mHandler;
        this.mContext = mContext;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDownloading() {
        return mState == DOWNLOADING;
    }


    private static final int MB = 1048576;


    /**
     * Free external storage in whole MB: available blocks times block size, divided by 1048576 and
     * truncated.
     */
    private static int freeSpaceOnSd() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
                .getBlockSize()) / MB;
        return (int) sdFreeMB;
    }

    public static boolean checkSdCard(String iurl) {
        boolean result = false;
        try {
            HttpClient mClient = InternetOperations.getInstance().getClient();
            HttpGet mHttpGet = new HttpGet(iurl);
            HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet, InternetOperations.getInstance().getMhttpcontext());
            // Here the long is divided before the cast, so a length of -1 gives 0 MB, and 3145728
            // bytes gives 3, which needs more than 3 MB free.
            int fileSize = (int) (response.getEntity().getContentLength() / MB);
            response.getEntity().consumeContent();
            int sdcard = freeSpaceOnSd();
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

    /**
     * Adds each reachable entry's MB to one total and compares it with the free space once. A
     * failing entry is skipped, and an empty list compares against 0.
     */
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
                fileSize += (int) (response.getEntity().getContentLength() / MB);
                response.getEntity().consumeContent();

            } catch (Exception e) {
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
     * Reads the whole body, takes the Content-Length (unknown or zero becomes 0) and recreates the
     * local file empty. Failures are only printed.
     */
    private void doInit() {
        try {
            HttpClient mClient = InternetOperations.getInstance().getClient();
            HttpGet mHttpGet = new HttpGet(mUrlstr);
            HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet, InternetOperations.getInstance().getMhttpcontext());
            EntityUtils.toString(response.getEntity());
            mFileSize = (int) response.getEntity().getContentLength();
            if (mFileSize <= 0) {
                mFileSize = 0;
            }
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
        }
    }

    private boolean isFirst(String urlstr) {
        // True when DbDownload holds rows for this URL.
        return DbDownload.getInstance(mContext).isHasInfors(urlstr);
    }

    public void doDownload() {
        // DOWNLOADING is set before the thread starts, so its first pause check does not stop it.
        mState = DOWNLOADING;
        new MyThread(mUrlstr, name, mLocalFile, mHandler).start();
    }

    /**
     * Setting PAUSE makes a running thread stop after its current buffer. The rows in DbDownload
     * are then deleted, while the local file stays on disk.
     */
    public void doDelete(String urlstr) {
        if (mState == DOWNLOADING) {
            setPause();
            if (mHandler != null) {
                mHandler.sendEmptyMessage(1003);
            }
        }
        DbDownload.getInstance(mContext).delete(urlstr);
    }

    public Handler getmHandler() {
        return mHandler;
    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void setPause() {
        // The thread sees this after its next buffer and aborts the request.
        mState = PAUSE;
    }

    public String getmUrlstr() {
        return mUrlstr;
    }

    public void setmUrlstr(String mUrlstr) {
        this.mUrlstr = mUrlstr;
    }

    public long getmFinishsize() {
        return mFinishsize;
    }

    public void setmFinishsize(int mFinishsize) {
        this.mFinishsize = mFinishsize;
    }

    public void doReset() {
        mState = INIT;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(int mFileSize) {
        this.mFileSize = mFileSize;
    }

    public int getmState() {
        return mState;
    }

    /**
     * Lets a caller set any state. PAUSE stops the thread, and COMPLETE also stops it once its
     * length is reached.
     */
    public void setmState(int mState) {
        this.mState = mState;
    }

    public String getFujianGuid() {
        return fujianGuid;
    }

    public void setFujianGuid(String fujianGuid) {
        this.fujianGuid = fujianGuid;
    }

    /**
     * Shared by every MyThread of this instance and reset when each thread starts.
     */
    private long mLastItemUpTick;

    /**
     * Holder sent as msg.obj with 2002 and with a failure's 2003, so the handler can tell which
     * attachment the message is about.
     */
    public class fujiandade {
        public String url;
        public String name;
        public String path;
    }

    public class MyThread extends Thread {

        /**
         * endPos, startPos and threadId are never assigned. threadId keeps 0, and that is the id
         * under which progress is saved.
         */
        private int endPos;
        private int startPos;
        private int threadId;
        private int compeleteSize = 0;
        private String urlstr;
        private String name;
        private String path;
        private Handler mHandler;

        public MyThread(String mUrlstr,
                        String name, String path, Handler mHandler) {
            this.urlstr = mUrlstr;
            this.name = name;
            this.path = path;
            this.mHandler = mHandler;
        }

        @Override
        public void run() {
            // Removes any earlier partial file, so each run rewrites from byte 0. No Range header
            // is sent.
            File mfile = new File(mLocalFile);
            if (mfile.exists()) {
                mfile.delete();
            }
            mLastItemUpTick = System.currentTimeMillis();
            RandomAccessFile randomAccessFile = null;
            HttpGet mHttpGet = null;
            try {
                HttpClient mClient = InternetOperations.getInstance().getClient();
                mHttpGet = new HttpGet(urlstr);
                randomAccessFile = new RandomAccessFile(mLocalFile, "rwd");
                randomAccessFile.seek(0);
                HttpResponse response = mClient.execute(InternetOperations.getInstance().getmHost(), mHttpGet, InternetOperations.getInstance().getMhttpcontext());

                // Content-Length as an int, -1 when the server gives none.
                mFileSize = (int) response.getEntity().getContentLength();
                InputStream is = response.getEntity().getContent();
                is.toString();
                byte[] buffer = new byte[4096];
                int length = -1;
                while ((length = is.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, length);
                    compeleteSize += length;
                    mFinishsize = compeleteSize;
                    DbDownload.getInstance(mContext).updataInfos(threadId, compeleteSize, urlstr);
                    // Only PAUSE is checked here. Completion leaves the loop through the break
                    // below.
                    if (mState == PAUSE) {
                        mHttpGet.abort();
                        return;
                    }

                    // mLastItemUpTick moves only when a 2001 tick is sent, so ticks go out at most
                    // about every 100 ms, carrying the byte count in arg1. A stall 2003 carries
                    // the URL string, and after it the next buffer hits the pause check and
                    // returns.
                    if(mFileSize < 0 || mFinishsize  < mFileSize){
                        if(System.currentTimeMillis() - mLastItemUpTick > 1000*30){
                            mState = PAUSE;
                            if (mHandler != null) {
                                Message msg = new Message();
                                msg.what = 2003;
                                msg.obj = mUrlstr;
                                mHandler.sendMessage(msg);
                            }
                        }else if(System.currentTimeMillis() - mLastItemUpTick > 100){
                            if (mHandler != null) {
                                Message msg = new Message();
                                msg.what = 2001;
                                msg.obj = mUrlstr;
                                msg.arg1 = (int) mFinishsize;
                                mHandler.sendMessage(msg);
                            }
                            mLastItemUpTick = System.currentTimeMillis();
                        }
                    }else{
                        // For a Content-Length of 10000, the buffer that brings the total to 10000
                        // lands here. The count is set to the length, COMPLETE and 2002 are sent,
                        // and the loop stops.
                        if (mState != COMPLETE) {
                            mFinishsize = mFileSize;
                            mState = COMPLETE;
                            sendFinished();
                            break;
                        }else{
                            mFinishsize = mFileSize;
                        }
                    }
                }
                response.getEntity().consumeContent();
                // An unknown length completes only at the end of the stream, and only if no pause
                // or stall changed the state.
                if (mFileSize < 0 && mState == DOWNLOADING) {
                    mState = COMPLETE;
                    sendFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mHttpGet != null) {
                    mHttpGet.abort();
                }
                // A failed run no longer counts as downloading, so reopening the page starts it
                // again.
                if (mState == DOWNLOADING) {
                    mState = PAUSE;
                }
                e.getMessage();
                // A failure sends 2003 with a fujiandade, while a stall sends 2003 with just the
                // URL string.
                fujiandade mfujiandade = new fujiandade();
                Message msg = new Message();
                mfujiandade.name = name;
                mfujiandade.path = path;
                mfujiandade.url = urlstr;
                msg.what = 2003;
                msg.obj = mfujiandade;
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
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

        /** Tells the handler that this attachment is complete: 2002 with its name, path and URL. */
        private void sendFinished() {
            fujiandade mfujiandade = new fujiandade();
            mfujiandade.name = name;
            mfujiandade.path = path;
            mfujiandade.url = urlstr;
            Message msg = new Message();
            msg.what = 2002;
            msg.obj = mfujiandade;
            if (mHandler != null) {
                mHandler.sendMessage(msg);
            }
        }
    }
}
