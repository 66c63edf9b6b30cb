/*
 * Downloads url into mLocalFile in 4096-byte chunks, using the shared client, host and context of
 * InternetOperations. Once the written count reaches the announced length, or the stream ends when
 * no length was given, it sends mEventCode with the ImageView as obj through sendFinished. Any
 * exception deletes the partial file and sends mEvenFailCode, which is 0 unless set, with the same
 * view. The stream and file are closed in every case.
 */
package com.bribevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bribevan.net.InternetOperations;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageNetTask extends NetTask {
    private String url = "";
    private Context mContext;
    private Handler mHandler;
    private int mEventCode;
    private int mEvenFailCode = 0;
    private String mLocalFile = "";
    /**
     * mFileSize is the announced content length, or -1 when unknown. compeleteSize and mFinishsize
     * count bytes written, and mState 0 marks the download done.
     */
    private int mFileSize = 0;
    private int mFinishsize = 0;
    private int mState = 1;
    private int compeleteSize;
    private ImageView mImageView ;

    public ImageNetTask(String url, Handler handler, Context context, int ecode,String str,ImageView Image) {
        super(url, handler, context, ecode);
        this.url = url;
        mHandler = handler;
        mContext = context;
        mEventCode = ecode;
        mLocalFile = str;
        mImageView = Image;
    }

    public int getmEvenFailCode() {
        return mEvenFailCode;
    }

    public void setmEvenFailCode(int mEvenFailCode) {
        this.mEvenFailCode = mEvenFailCode;
    }

    @Override
    public void run() {


        // 下载文件
        File mfile = new File(mLocalFile);
        // The old file is deleted first because opening with "rwd" does not truncate, and a longer
        // old file would otherwise keep its trailing bytes.
        if (mfile.exists()) {
            mfile.delete();
        }
        HttpClient mClient ;
        HttpGet mHttpGet;
        RandomAccessFile threadfile = null;
        InputStream is = null;
        // Failures anywhere below remove the partial file and send mEvenFailCode.
        try {
            mClient = InternetOperations.getInstance().getClient();
            mHttpGet = new HttpGet(url);
            // In "rwd" mode each write is pushed to storage before it returns.
            threadfile = new RandomAccessFile(mLocalFile, "rwd");
            threadfile.seek(0);

            HttpResponse Response = mClient.execute(InternetOperations.getInstance().getmHost(),mHttpGet,InternetOperations.getInstance().getMhttpcontext());
            mFileSize = (int) Response.getEntity().getContentLength();
            is = Response.getEntity().getContent();
            is.toString();
            byte[] buffer = new byte[4096];
            int length = -1;
            // For example, a 10000-byte body may arrive as 4096, 4096 and 1808 bytes, and after
            // the third write the count reaches 10000, which sends the completion. With a content
            // length of 0, read returns -1 at once, the loop body never runs, and no message is
            // sent.
            while((length = is.read(buffer))!=-1){
                threadfile.write(buffer,0,length);
                compeleteSize+=length;
                mFinishsize = compeleteSize;
                if (mState==0) {
                    break;
                }
                // When the content length is known, the completion message is sent only once, when
                // the written count reaches it. A stream that ends short sends nothing.
                if (mFileSize >= 0 && mFinishsize >=mFileSize) {
                    mFinishsize = mFileSize;
                    mState = 0;
                    sendFinished();
                    break;
                }
            }
            // Without a content length, completion is sent once the stream ends.
            if (mFileSize < 0) {
                // For example, an unknown-length stream that ends after 5000 bytes sets mFileSize
                // to 5000 before reporting.
                mFileSize = mFinishsize;
                mState = 0;
                sendFinished();
            }
            Response.getEntity().consumeContent();
        } catch (Exception e) {
            // The partial file is removed so that no truncated image stays at mLocalFile.
            mfile.delete();
            Message msg = new Message();
            msg.what = mEvenFailCode;
            msg.obj = mImageView;
            if ( mHandler != null) {
                mHandler.sendMessage(msg);
            }
        } finally {
            // Each close is guarded on its own, so an error closing the stream still lets the file
            // be closed.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (threadfile != null) {
                    threadfile.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Tells the handler that the image is complete: the event code with the image view. */
    private void sendFinished() {
        Message msg = new Message();
        msg.what = mEventCode;
        msg.obj = mImageView;
        if ( mHandler != null) {
            mHandler.sendMessage(msg);
        }
    }

}
