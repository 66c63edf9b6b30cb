/*
 * Uploads one attachment file to the server as a multipart HTTP POST on a background thread and
 * reports the outcome to an Android Handler. The constructor copies the file path and size from
 * the FuJianItem, and doUpload then starts MyUhread. That thread sends RecordID, FileName and the
 * file bytes through the shared InternetOperations client, host and context. While the body
 * streams, the progress listener updates mFinishsize and sends message 206 carrying RecordID. The
 * thread ends with 204 carrying the GUID parsed from the server reply, or 205 with an empty string
 * for any failure.
 */
package com.bribevan.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribevan.entity.FuJianItem;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FujianUploader {

    private FuJianItem mUpDocumentItems;
    private Context mContext;
    private Handler mHandler;
    private String RecordID;
    private String FilePath;
    /**
     * Total size copied from the item by setupload; it is the ceiling that progress is clamped to.
     */
    private long mFileSize = 0;
    /**
     * Bytes reported as transferred so far, reset to 0 by setupload and never above mFileSize
     * after a progress callback.
     */
    private long mFinishsize = 0;
    /**
     * Relative path that InternetOperations.createURLString turns into the full upload URL.
     */
    public static final String HTTP_FUJIAN_UPLOAD_PATH = "Mail/AddAttachment.html";
    private String ParentID;
    private String CatalogueID;
    private String OwnerType;
    private String OwnerID;
    private String Creation;
    /**
     * Only exposed through isState and setState; nothing in this class reads it during an upload.
     */
    private boolean state = true;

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

    /**
     * Takes an int, which is widened to the long field, so values above Integer.MAX_VALUE cannot
     * be set through here.
     */
    public void setmFinishsize(int mFinishsize) {


        this.mFinishsize = mFinishsize;
    }

    /**
     * Called by CustomMultipartEntity with a transferred count while the body is written, on the
     * upload thread, not the UI thread. The count is clamped to mFileSize, e.g. size 1000 and num
     * 1024 store 1000, while the log shows the raw 1024. Message 206 carries RecordID so the
     * handler can tell which upload moved.
     */
    private CustomMultipartEntity.ProgressListener mProgressListener = new CustomMultipartEntity.ProgressListener() {

        @Override
        public void transferred(long num) {
            mFinishsize = num;
            if (mFinishsize > mFileSize) {
                mFinishsize = mFileSize;
            }
            Log.d("uploading_img_respons", "finishsize=" + String.valueOf(num));
            Message msg = new Message();
            msg.what = 206;
            msg.obj = RecordID;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * mUpDocumentItems must be assigned before setupload runs, because setupload reads the path
     * and size from it.
     */
    public FujianUploader(Context context, String RecordID, Handler mhHandler, FuJianItem mLoadItem) {
        this.mHandler = mhHandler;
        this.mContext = context;
        mUpDocumentItems = mLoadItem;
        this.RecordID = RecordID;
        setupload();
    }

    /**
     * Copies path and size once, so later changes to the item or a new item set by
     * setmUpDocumentItems do not change what is uploaded.
     */
    private void setupload() {
        FilePath = mUpDocumentItems.getmFuJianPath();
        mFileSize = Long.valueOf(mUpDocumentItems.getmSize());
        mFinishsize = 0;
    }

    /**
     * Performs the whole request and sends exactly one final message, 204 or 205, when it
     * finishes.
     */
    public class MyUhread extends Thread {

        public void run() {
            File mfile = new File(FilePath);
            String UploadURL =InternetOperations.getInstance().createURLString(HTTP_FUJIAN_UPLOAD_PATH);

            HttpClient httpclient =  InternetOperations.getInstance().getClient();
            HttpPost httppost = new HttpPost(UploadURL);
            try {
                // Browser-compatible multipart mode, with the listener attached so every write of
                // the body reports progress.
                CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE, mProgressListener);
                // Text parts are encoded as UTF-8 so non-ASCII record IDs and file names reach the
                // server intact.
                multipartContent.addPart("RecordID",
                        new StringBody(RecordID, Charset.forName("UTF-8")));

                mfile.getName();
                multipartContent.addPart("FileName",
                        new StringBody(mfile.getName(), Charset.forName("UTF-8")));
                mfile.renameTo(new File(mfile.getPath()));



                // The file part is named "file" and sent as generic binary data under its local
                // file name.
                multipartContent.addPart("file", new FileBody(mfile, mfile.getName(), "application/octet-stream",
                        "UTF-8"));

                httppost.setEntity(multipartContent);

                // Executes against the shared host and HttpContext from InternetOperations, so
                // this request shares the session state the rest of the app uses.
                HttpResponse response = httpclient.execute( InternetOperations.getInstance().getmHost(), httppost , InternetOperations.getInstance().getMhttpcontext());

                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 response is parsed; any other status goes to the 205 branch below.
                if (statusCode == 200) {
                    System.out.println("服务器正常响应.....");
                    HttpEntity resEntity = response.getEntity();
                    String uslt = EntityUtils.toString(resEntity);
                    // The body has already been read into uslt, so consuming the entity here only
                    // frees the connection.
                    resEntity.consumeContent();
                    Log.d("uploading_img_respons", uslt);
                    Log.d("uploading_img_respons", UploadURL);
                    // Parsing happens here, before the length check below; text that is not a JSON
                    // object throws JSONException and ends in the catch block's 205 message.
                    JSONObject jObject = new JSONObject(uslt);


                    if (uslt.length() == 0) {
                        Log.d("UPLOAD_FINISH", "faillog2");
                        Message msg = new Message();
                        msg.what = 205;
                        msg.obj = "";
                        if (mHandler != null) {
                            mHandler.sendMessage(msg);
                        }
                    } else {

                        if (jObject.has("success")) {
                            // success must read as the text true; any other value sends 205.
                            if (jObject.getString("success").equals("true")) {
                                Message msg = new Message();
                                msg.what = 204;
                                // The GUID comes from getguid and is an empty string when the
                                // reply has no usable Data array.
                                msg.obj = getguid(jObject);
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                            } else {
                                Log.d("UPLOAD_FINISH", "faillog1");
                                Message msg = new Message();
                                msg.what = 205;
                                msg.obj = "";
                                if (mHandler != null) {
                                    mHandler.sendMessage(msg);
                                }
                            }
                        } else {
                            Log.d("UPLOAD_FINISH", "faillog2");
                            Message msg = new Message();
                            msg.what = 205;
                            msg.obj = "";
                            if (mHandler != null) {
                                mHandler.sendMessage(msg);
                            }
                        }

                    }

                } else {

                    Log.d("UPLOAD_FINISH", "faillog3");
                    // The body of a non-200 reply is discarded to release the connection before
                    // reporting failure.
                    response.getEntity().consumeContent();
                    Message msg = new Message();
                    msg.what = 205;
                    msg.obj = "";
                    if (mHandler != null) {
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Log.d("UPLOAD_FINISH", "faillog4");

                e.printStackTrace();
                Message msg = new Message();
                msg.what = 205;
                msg.obj = "";
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                }
            }
        };
    }

    ;

    // GUID of the last entry in the response's "Data" array
    private String getguid(JSONObject jObject) {
        // Missing Data or any JSON error gives an empty string. For example, Data
        // [{"GUID":"a"},{"GUID":"b"}] returns "b", and an empty array makes getJSONObject(-1)
        // throw, which also returns an empty string.
        if (jObject.has("Data")) {
            try {
                JSONArray data = jObject.getJSONArray("Data");
                return data.getJSONObject(data.length() - 1).getString("GUID");
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }

    }

    /**
     * Each call starts a new thread, so two calls run two uploads that write the same mFinishsize.
     */
    public void doUpload() {

        MyUhread mhread = new MyUhread();
        mhread.start();
    }

    public FuJianItem getmUpDocumentItems() {
        return mUpDocumentItems;
    }

    /**
     * Replacing the item does not refresh FilePath or mFileSize, which were copied at
     * construction.
     */
    public void setmUpDocumentItems(FuJianItem mUpDocumentItems) {
        this.mUpDocumentItems = mUpDocumentItems;
    }


}
