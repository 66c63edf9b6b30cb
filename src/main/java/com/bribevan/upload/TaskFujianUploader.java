/*
 * Uploads one attachment file as a multipart HTTP POST on a background thread and reports progress
 * and outcome to an Android Handler. The constructor copies the file path and size from the
 * FuJianItem, and doUpload starts MyUhread. That thread builds a server storage path from the
 * item's date and GUID, records it on the item, then encrypts, strips whitespace from and
 * URL-encodes it and sends it as the FileName part with the file bytes. The progress listener
 * clamps and reports bytes as message 206. The thread finishes with 204 on a JSON success reply,
 * or 205 for every failure.
 */
package com.bribevan.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bribevan.entity.FuJianItem;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.Encryption;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TaskFujianUploader {

    private FuJianItem mUpDocumentItems;
    private Context mContext;
    private Handler mHandler;
    private long mFileSize = 0;
    private long mFinishsize = 0;
    private String FilePath;
    /**
     * Relative path that InternetOperations.createURLString turns into the full upload URL.
     */
    public static final String HTTP_FUJIAN_UPLOAD_PATH = "App/Upload.html";
    private String ParentID;
    /**
     * Not set by the constructor, so message 206 carries null unless setRecordID was called before
     * the upload.
     */
    private String RecordID;
    private String CatalogueID;
    private String OwnerType;
    private String OwnerID;
    private String Creation;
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
     * Takes an int, which is widened to the long field.
     */
    public void setmFinishsize(int mFinishsize) {


        this.mFinishsize = mFinishsize;
    }

    /**
     * Clamps the reported count to mFileSize, e.g. size 500 and num 512 store 500, and sends 206
     * on the upload thread for every callback.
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
     * mUpDocumentItems must be assigned before setupload reads the path and size from it.
     */
    public TaskFujianUploader(Context context, Handler mHandler, FuJianItem mLoadItem) {
        this.mHandler = mHandler;
        this.mContext = context;
        mUpDocumentItems = mLoadItem;
        setupload();
    }

    private void setupload() {
        FilePath = mUpDocumentItems.getmFuJianPath();
        mFileSize = Long.valueOf(mUpDocumentItems.getmSize());
        mFinishsize = 0;
    }

    /**
     * Runs the request and sends exactly one final message, 204 or 205.
     */
    public class MyUhread extends Thread {
        public void run() {
            File mfile = new File(FilePath);

            HttpClient httpclient = InternetOperations.getInstance().getClient();
            new ArrayList<>();

            try {

                String UploadURL = InternetOperations.getInstance().createURLString(HTTP_FUJIAN_UPLOAD_PATH);

                HttpPost httppost = new HttpPost(UploadURL);

                CustomMultipartEntity multipartContent = new CustomMultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE, mProgressListener);

                String.format("%s", mfile.getName());
                // the server-side storage path, encrypted and URL-encoded, is sent as the file name
                String path = "Attachment/" + mUpDocumentItems.getmDete() + "/" + mUpDocumentItems.getmGuid() + ".iAttachment" + "@" + AppUtils.getguid();
                // The item keeps the storage path without the "@" suffix, and it is set before the
                // request, so it stays on the item even if the upload fails.
                mUpDocumentItems.setSourcePath("Attachment/" + mUpDocumentItems.getmDete() + "/" + mUpDocumentItems.getmGuid() + ".iAttachment");
                // The encrypted text has its whitespace removed so that no encoded spaces or line
                // breaks end up in the FileName value.
                String ctValue = Encryption.encrypt(path);
                Encryption.desEncrypt(ctValue);
                ctValue = replaceBlank(ctValue);
                // URL-encoding turns characters such as +, / and = into %2B, %2F and %3D before
                // the value is placed in the form part.
                String pathName = URLEncoder.encode(ctValue, "UTF-8");

                // Only FileName and the file are sent; no RecordID part is added here.
                multipartContent.addPart("FileName",
                        new StringBody(pathName, Charset.forName("UTF-8")));

                multipartContent.addPart("file", new FileBody(mfile, mfile.getName(), "application/octet-stream",
                        "UTF-8"));
                httppost.setEntity(multipartContent);
                // Uses the shared host and HttpContext from InternetOperations, so this request
                // shares the app's session state.
                HttpResponse response = httpclient.execute(InternetOperations.getInstance().getmHost(), httppost, InternetOperations.getInstance().getMhttpcontext());
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    System.out.println("服务器正常响应.....");
                    HttpEntity resEntity = response.getEntity();
                    String uslt = EntityUtils.toString(resEntity);
                    resEntity.consumeContent();
                    Log.d("uploading_img_respons", uslt);
                    Log.d("uploading_img_respons", UploadURL);
                    // Parsing happens before the length check, so text that is not a JSON object
                    // throws and is reported as 205 by the catch.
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
                            if (jObject.getString("success").equals("true")) {
                                Log.d("uploading_img_respons", "success=");
                                Message msg = new Message();
                                // On success msg.obj is left unset, so the handler receives 204
                                // with a null obj.
                                msg.what = 204;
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
        }
    }

    ;

    /**
     * Removes every whitespace character and returns an empty string for null, e.g. "ab c\nd"
     * becomes "abcd". The \s* alternative also matches empty spans, and replacing those with ""
     * leaves the text unchanged.
     */
    public static String replaceBlank(String str) {

        String dest = "";
        if (str != null) {

            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * Each call starts a new thread, so repeated calls upload the same file again in parallel.
     */
    public void doUpload() {

        MyUhread mhread = new MyUhread();
        mhread.start();
    }

    public FuJianItem getmUpDocumentItems() {
        return mUpDocumentItems;
    }

    /**
     * Run reads this item for the date and GUID but uses FilePath from construction, so swapping
     * the item later pairs the new storage path with the old file.
     */
    public void setmUpDocumentItems(FuJianItem mUpDocumentItems) {
        this.mUpDocumentItems = mUpDocumentItems;
    }

}
