/*
 * Uploads one file with metadata from a LoadItem as a multipart POST on a background thread, and
 * reports to the Handler with RecordID as the message obj. The constructor copies the item's
 * fields, and doUpload starts MyUhread, which builds the request and blocks in execute while the
 * progress listener fires. Each progress callback sends 1004, a server reply of "success" true
 * sends 1005, and any failure sends 1007. The shared fousecancle value lets another thread request
 * a cancel, which then replaces these results with one 1007 claimed through claimCancel.
 */
package com.bribevan.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribevan.entity.LoadItem;
import com.bribevan.net.InternetOperations;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Uploader {
    public static final String HTTP_UPLOAD_PATH = "App/Document/Upload.html" ;
    /**
     * mFileSize starts as the item's total size and is the cap for mFinishsize, which holds the
     * count last passed to the progress listener.
     */
    private long mFileSize = 0;
    private long mFinishsize = 0;
    private String FilePath;
    private String OwnerType;
    private String ParentID;
    private String OwnerID;
    private String CatalogueID;
    private String Creation;
    private String RecordID;
    private Handler mHandler;
    private boolean state = true;
    private Context mContext;
    private HttpClient mhttpclient;
    private MyUhread mMyUhread;
    /**
     * Cancel state: 0 means none, 1 means requested, and 2 means already reported. It is written
     * under the lock but read without it by the upload thread, so it is volatile.
     */
    private volatile int fousecancle = 0;
    private LoadItem mUpDocumentItems;

    public String getRecordID() {
        return RecordID;
    }

    public void setRecordID(String recordID) {
        RecordID = recordID;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public long getmFinishsize() {
        return mFinishsize;
    }

    public void setmFinishsize(int mFinishsize) {
        this.mFinishsize = mFinishsize;
    }

    /**
     * The item must be non-null, because setupload reads it at once.
     */
    public Uploader(Context context, Handler handler, LoadItem Item) {
        mHandler = handler;
        mContext = context;
        mUpDocumentItems = Item;
        setupload();
    }

    /**
     * The upload sends these copied fields, so replacing the item later through
     * setmUpDocumentItems does not change the fields an upload sends; setFilePath and setRecordID
     * do.
     */
    private void setupload() {
        OwnerType = mUpDocumentItems.getOwnerType();
        ParentID = mUpDocumentItems.getParentID();
        OwnerID = mUpDocumentItems.getOwnerID();
        CatalogueID = mUpDocumentItems.getCatalogueID();
        Creation = mUpDocumentItems.getCreation();
        FilePath = mUpDocumentItems.getmFilePath();
        RecordID = mUpDocumentItems.getRecordID();
        mFileSize = mUpDocumentItems.getmTotalSize();
        mFinishsize = 0;
    }

    /**
     * Each call starts a new thread and overwrites mMyUhread, which is the thread the progress
     * listener stops on cancel.
     */
    public void doUpload() {
        mUpDocumentItems.setStart(true);
        mMyUhread = new MyUhread();
        mMyUhread.start();
    }

    // 上传进度回调，取消时结束上传线程
    private CustomMultipartEntity.ProgressListener mProgressListener = new CustomMultipartEntity.ProgressListener(){

        // The count is clamped to the total, so with mFileSize 1000 a report of 1024 stores 1000,
        // while the log still shows 1024.
        public void transferred(long num) {
            mFinishsize = num;
            if (mFinishsize >= mFileSize) {
                mFinishsize = mFileSize;
            }
            Log.d("uploading_img_respons","finishsize="+String.valueOf(num));
            // Without a cancel, every callback sends 1004. After a cancel, only the first callback
            // that claims it sends 1007, and later ones send nothing.
            if (fousecancle ==0)
            {
                Message msg = new Message();
                msg.what = 1004;
                msg.obj = RecordID;
                if (mHandler!= null)
                    mHandler.sendMessage(msg);
            }
            else if (claimCancel())
            {
                Log.d("Uploader","delete2");
                Message msg = new Message();
                msg.what = 1007;
                msg.obj = RecordID;
                if (mHandler!= null)
                    mHandler.sendMessage(msg);
                Log.d("stopupdata","停止上传");
                // The 1007 is sent before the thread is stopped, so the handler learns of the
                // cancel even though the request ends here.
                mMyUhread.stop();
            }

        }
    };

    /**
     * Only the first change away from 0 takes effect, and later calls are ignored. A cancel acts
     * at the next progress callback, or when the request ends if no callback follows.
     */
    public synchronized void setFousecancle(int Fouce)
    {
        // Synchronized with claimCancel so a request cannot slip in between its check and its
        // claim. For example, setFousecancle(1) followed by setFousecancle(0) leaves 1.
        if (fousecancle==0)
            this.fousecancle = Fouce;
    }

    /**
     * Only the caller that finds 1 gets true, and it moves the state to 2, so the listener and the
     * end of run can never both report the same cancel.
     */
    private synchronized boolean claimCancel()
    {
        if (fousecancle == 1) {
            fousecancle = 2;
            return true;
        }
        return false;
    }

    /**
     * 上传线程
     */
    public class MyUhread extends Thread {

        /**
         * 上传文件
         */
        @Override
        public void run() {

            File mfile = new File(FilePath);
            // The URL is built from HTTP_UPLOAD_PATH, and the client, host and context come from
            // InternetOperations.
            String urlString = InternetOperations.getInstance().createURLString(HTTP_UPLOAD_PATH);
            HttpClient httpclient = InternetOperations.getInstance().getClient();
            mhttpclient = httpclient;
            HttpPost httppost = new HttpPost(urlString);

                    // 上传文件
                    try {
                        // The listener passed here gets its progress callbacks from this entity
                        // while execute writes the request body.
                        CustomMultipartEntity multipartContent =
                                new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null, Charset.forName("UTF-8"), mProgressListener);
                        // Each text part is UTF-8 encoded, and any exception raised while building
                        // the parts falls to the catch below.
                        multipartContent.addPart("OwnerType", new StringBody(OwnerType, Charset.forName("UTF-8")));
                        multipartContent.addPart("ParentID", new StringBody(ParentID, Charset.forName("UTF-8")));
                        multipartContent.addPart("CatalogueID", new StringBody(CatalogueID, Charset.forName("UTF-8")));
                        multipartContent.addPart("Creation", new StringBody(Creation, Charset.forName("UTF-8")));
                        multipartContent.addPart("RecordID", new StringBody(RecordID, Charset.forName("UTF-8")));
                        String.format("%s", mfile.getName());
                        multipartContent.addPart("FileName", new StringBody(mfile.getName(), Charset.forName("UTF-8")));
                        // The file bytes are read only when the request is written during execute,
                        // so a missing or unreadable file fails there and not here.
                        multipartContent.addPart("file",
                                new FileBody(mfile, mfile.getName(),"application/octet-stream","UTF-8"));

                        Log.d("uploading_img_respons","OwnerType=" + OwnerType + ";ParentID=" + ParentID  +";CatalogueID" + CatalogueID
                                + ";Creation" + Creation  +";RecordID" + RecordID  +";FileName" + mfile.getName()  );
                        httppost.setEntity(multipartContent);

                        // This call blocks until the server answers, and the progress callbacks
                        // run during it.
                        HttpResponse response = httpclient.execute(InternetOperations.getInstance().getmHost(), httppost, InternetOperations.getInstance().getMhttpcontext());

                        int i = response.getStatusLine().getStatusCode();

                        if (i == 200) {
                            System.out.println("服务器正常响应.....");

                            HttpEntity resEntity = response.getEntity();

                            // The body is read in full and then released. It must parse as a JSON
                            // object, otherwise the JSONException goes to the catch below and,
                            // with no cancel, sends 1007.
                            String uslt = EntityUtils.toString(resEntity);
                            resEntity.consumeContent();
                            Log.d("uploading_img_respons",uslt);
                            Log.d("uploading_img_respons",urlString);
                            JSONObject jObject = new JSONObject(uslt);
                            // Once a cancel is requested, no result is sent here, because the
                            // cancel is reported as 1007 elsewhere.
                            if (fousecancle==0)
                            {
                                if (jObject.has("success"))
                                {

                                    // The value is compared as a string, so a JSON boolean true
                                    // and the string "true" both count as success. Anything else
                                    // sends 1007.
                                    if(jObject.getString("success").equals("true"))
                                    {
                                        Message msg = new Message();
                                        msg.what = 1005;
                                        msg.obj = RecordID;
                                        if (mHandler!= null)
                                            mHandler.sendMessage(msg);
                                    }
                                    else
                                    {
                                        Log.d("UPLOAD_FINISH", "faillog1");
                                        Message msg = new Message();
                                        msg.what = 1007;
                                        msg.obj = RecordID;
                                        if (mHandler!= null)
                                            mHandler.sendMessage(msg);

                                    }


                             }
                                else
                                {
                                    // A reply with no "success" key is treated as a failure.
                                    Log.d("UPLOAD_FINISH", "faillog2");
                                    Message msg = new Message();
                                    msg.what = 1007;
                                    msg.obj = RecordID;
                                    if (mHandler!= null)
                                        mHandler.sendMessage(msg);
                                }
                        }
                        }
                        // 响应不为200表示服务器异常
                        else {
                            // The body of a non-200 response is released before the failure is
                            // reported, and nothing is sent if a cancel was requested.
                            HttpEntity resEntity = response.getEntity();
                            resEntity.consumeContent();
                            if (fousecancle==0) {
                                Log.d("UPLOAD_FINISH", "faillog3");
                                Message msg = new Message();
                                msg.what = 1007;
                                msg.obj = RecordID;
                                if (mHandler != null)
                                    mHandler.sendMessage(msg);

                            }
                        }


                    } catch (Exception e) {
                        // Every exception, including network and JSON errors, becomes 1007 unless
                        // a cancel was requested, in which case the cancel report below handles
                        // it.
                        if (fousecancle==0) {
                        Log.d("UPLOAD_FINISH","faillog4");
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = 1007;
                        msg.obj = RecordID;
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                        }

            }
            // This covers a cancel made after the last progress callback, for example while
            // waiting for the reply. There fousecancle is 1, so the result branches above send
            // nothing and this claim sends the only 1007.
            if (claimCancel()) {
                Message msg = new Message();
                msg.what = 1007;
                msg.obj = RecordID;
                if (mHandler != null)
                    mHandler.sendMessage(msg);
            }




        }
    }

    public LoadItem getmUpDocumentItems() {
        return mUpDocumentItems;
    }

    public void setmUpDocumentItems(LoadItem mUpDocumentItems) {
        this.mUpDocumentItems = mUpDocumentItems;
    }
}
