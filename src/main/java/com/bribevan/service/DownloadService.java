/*
 * Runs queued downloads, uploads and attachment downloads as an Android started service, with most
 * queue state held in the DowanloadManager singleton. onStartCommand reads an integer "type" extra
 * and then does one of several things: it moves newly added items into the download or upload
 * lists, resumes one item, queues an attachment, or cancels re-upload items. Worker threads fetch
 * file information and report back by posting Messages to DownloadServiceHandler. The handler
 * starts transfers, updates notification 0, writes the database and sends broadcasts that screens
 * can listen for. Uploads run one at a time from the head of mUpDownloaders, and each finish or
 * failure removes the head and starts the next.
 */
package com.bribevan.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bribevan.R;
import com.bribevan.activity.MainDocumentActivity;
import com.bribevan.activity.SettingsActivity;
import com.bribevan.db.DBHelper;
import com.bribevan.download.DowanloadManager;
import com.bribevan.download.Downloader;
import com.bribevan.download.FuJianDownloader;
import com.bribevan.download.TaskFuJianDownloader;
import com.bribevan.entity.LoadItem;
import com.bribevan.net.InternetOperations;
import com.bribevan.upload.Uploader;
import com.bribevan.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class DownloadService extends Service {

    public static final int ACTIVITY_UPDATAITEM = -2;

    /**
     * Message codes for DownloadServiceHandler's what field. The handler also switches on
     * DowanloadManager's UPDATE_* codes and the attachment codes 2001 to 2003. Any of these used
     * as a case label must differ from all the others, or the switch will not compile.
     */
    public static final int START_DOWNLOAD = 100;
    public static final int SHOW_START_DOWNLOAD = 101;
    public static final int STOP_SERVICE_BEGIN = 102;
    public static final int UPLOAD_FINISH = 103;
    public static final int CHECK_NTE = 104;
    public static final int START_FUJIAN_DOWNLOAD = 105;
    public static final int EVENT_FULL = 106;
    public static final int EVENT_GET_INFO_FAIL = 107;
    public static final int EVENT_DO_START = 108;
    public static final int EVENT_DO_PAUSE = 109;
    public static final int EVENT_START_UPLOAD = 110;
    public static final int EVENT_DELETE_UPLOADER = 111;
    public static final int EVENT_INIT_UPLOADER = 112;
    public static final String PAUSE = "pause_service";
    public static final String START = "start_service";
    public static final String STOP_SERVICE = "stop_service";
    public static final String UPDATE_COMPLITE_FILESIZE = "update_file";
    /**
     * Built anew in every onStartCommand with a non-null intent, and reused by the handler for
     * later notification updates. It stays null until the first such command has run.
     */
    private Notification.Builder builder;
    // 下载任务组
    private ArrayList<Downloader> mDownloaders = new ArrayList<Downloader>();

    /**
     * Time of the last progress broadcast. It is static and shared by download and upload
     * progress, so both draw on one once-a-second budget: a download update at 0 ms blocks an
     * upload update at 600 ms. onStartCommand resets it to the current time.
     */
    private static long mLastItemUpTick;


    private NotificationManager updateNotificationManager = null;
    private PendingIntent updatePendingIntent = null;

    /**
     * Created by a field initializer with Handler's no-argument constructor, so it is bound to the
     * Looper of the thread that constructs the service. Every Message posted by the worker threads
     * below is handled on that thread, one at a time.
     */
    private DownloadServiceHandler updateHandler = new DownloadServiceHandler(this);
    /**
     * Attachment downloaders that have been queued, kept so that a second request for the same URL
     * can be rejected. failfujian is the only method here that removes from it.
     */
    private ArrayList<TaskFuJianDownloader> mFuJianDownloaders = new ArrayList<TaskFuJianDownloader>();

    private boolean bestarup = false;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means a bindService caller receives no interface; MyBinder is not handed
        // out by this method.
        return null;
    }

    @Override
    public void onCreate() {

        // Queues STOP_SERVICE_BEGIN so that it reaches the handler 30 seconds after the service is
        // created.
        updateHandler.sendEmptyMessageDelayed(STOP_SERVICE_BEGIN, 30000);
        Log.d("STOP_SERVICE_BEGIN", "STOP_SERVICE_first");
    }

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a sticky service, which the default return
        // value of super.onStartCommand requests. No type can be read in that case, so nothing is
        // queued.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // type selects the command: 0 queues added downloads, 1 prepares uploads, 2 refreshes the
        // upload notification and runs startDownload, 3 queues an attachment from the url, path
        // and name extras, 4 resumes the operated item, and 12 cancels re-upload items. A missing
        // extra counts as 0.
        int type  = intent.getIntExtra("type",0);
        mLastItemUpTick = System.currentTimeMillis();
        updateNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh builder per command means the default sound and vibration set by earlier handler
        // messages do not carry into this command's notification.
        builder = new Notification.Builder(this);
        Intent mUpIntent = new Intent(getApplicationContext(),MainDocumentActivity.class);
        mUpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mUpIntent.putExtra("pageid", 1);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across commands and
        // refreshes its extras. Tapping the notification opens MainDocumentActivity with pageid 1,
        // with the activities above it cleared.
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 1,
                mUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.icon);
        builder.setAutoCancel(true);
        // Emptied on every command, so startDownload, which type 2 calls below, only sees entries
        // added after this point.
        mDownloaders.clear();
        mLastItemUpTick = System.currentTimeMillis();

        // Marks the manager as busy with a service command until the matching
        // setOnServiceOper(false) call at the end of this method.
        if(DowanloadManager.getInstance()!=null)
        DowanloadManager.getInstance().setOnServiceOper(true);
            if(type==0){
                // totalsize is handled as kilobytes. It must be at least 102400 (100 × 1024, the
                // 100MB named in the message) for an item to be queued. Each queued item then
                // lowers it by its byte size divided by 1024, so a 52 428 800-byte item takes
                // 51200 off.
                long totalsize = SettingsActivity.readSDCard3();

                // Index 0 of mDownDocumentItems is a header LoadItem whose count mirrors
                // mDownCount. It is added only when no downloads are counted, and real items sit
                // at indexes 1 to mDownCount, which is why the loops in this class start at 1.
                if (DowanloadManager.getInstance().getmDownCount() == 0) {
                    DowanloadManager.getInstance().mDownDocumentItems.add(0, new LoadItem(2, 0));
                }

                for (int i = 0; i < DowanloadManager.getInstance().mAddItems.size(); i++) {
                    final LoadItem mLoadItem = DowanloadManager.getInstance().mAddItems.get(i);

                    if (totalsize >= 102400) {
                        // Each new item goes in at index 1, right after the header, so the newest
                        // item shows first. Adding items A and then B gives the order header, B,
                        // A.
                        DowanloadManager.getInstance().mDownDocumentItems.add(1, mLoadItem);
                        DowanloadManager.getInstance().setmDownCount(DowanloadManager.getInstance().getmDownCount() + 1);
                        DowanloadManager.getInstance().mDownDocumentItems.get(0).setCount(DowanloadManager.getInstance().getmDownCount());

                        // Marked as started before its worker runs, so startAllDownloadFile, which
                        // skips started items, does not start it a second time.
                        mLoadItem.setStart(true);
                        Downloader mDownloader = new Downloader(mLoadItem.getmUrl(), mLoadItem.getmFilePath(),
                                1, this, updateHandler);
                        mLoadItem.setmDownloader(mDownloader);
                        // StartThread fetches the file information away from this thread and
                        // reports the outcome back through updateHandler.
                        new StartThread(mLoadItem).start();
                        totalsize = totalsize - (mLoadItem.getmTotalSize() / 1024);

                    } else {
                        AppUtils.showMessage(this, "剩余空间不足100MB，请清理手机缓存");
                        // Stops at the first item that does not fit. mAddItems is cleared right
                        // after the loop, so that item and the ones behind it leave the add list
                        // without being queued.
                        break;
                    }
                }
                DowanloadManager.getInstance().mAddItems.clear();
            }else if(type==1){
                // Sent as a message so that initUpload runs on the handler's thread after this
                // method has returned.
                updateHandler.sendEmptyMessage(EVENT_INIT_UPLOADER);
            }else if(type ==2){

            }else if(type ==3){

                // Built from the caller's url, path and name extras. It is kept only if no queued
                // attachment has the same URL.
                TaskFuJianDownloader mDownloader = new TaskFuJianDownloader("",intent.getStringExtra("url"),intent.getStringExtra("path"),intent.getStringExtra("name"),
                        1, this, updateHandler);
                boolean has = false;
                for(int i=0;i<mFuJianDownloaders.size();i++){
                    // Attachment downloads are deduplicated by URL. Entries are removed from
                    // mFuJianDownloaders only when the download fails, so a URL queued once is
                    // ignored until then.
                    if(mFuJianDownloaders.get(i).getmUrlstr().equals(mDownloader.getmUrlstr())){
                        has = true;
                        break;
                    }
                }
                if(!has){
                    mFuJianDownloaders.add(mDownloader);
                    // MyRUhread only posts START_FUJIAN_DOWNLOAD, so doDownload runs on the
                    // handler's thread rather than on this new thread.
                    MyRUhread myRUhread = new MyRUhread(mDownloader);
                    myRUhread.start();
                }

            }
            if(type==0) {
                builder.setContentTitle("下载")
                        .setContentText("正在下载剩余(" + String.valueOf(DowanloadManager.getInstance().getmDownCount()) + ")个文件");
            }else if(type ==2){
                builder.setContentTitle("上传")
                        .setContentText("正在上传剩余(" + String.valueOf((DowanloadManager.getInstance().getmUpCount()) ) + ")个文件");
            }
            // Every type except 3 and 5 reposts notification 0 with whatever title and text the
            // builder holds. For types 1, 4 and 12 that is the fresh builder, with no title or
            // text set in this call.
            if(type!=5&&type !=3) {
                updateNotificationManager.notify(0, builder.build());
            }

            if((type==0)||(type==1)){
            }
            else if(type ==2){
                startDownload();
            }else if(type ==4){

                // A resumed item reuses its existing Downloader when it has one; otherwise it gets
                // a new one for its URL and file path. In both cases StartThread fetches the file
                // information again before the handler restarts the transfer.
                if(DowanloadManager.getInstance().getmOperLoadItem().getmDownloader()!=null) {
                    StartThread myThread = new StartThread(DowanloadManager.getInstance().getmOperLoadItem());
                    myThread.start();
                }else {
                    Downloader mDownloader = new Downloader(DowanloadManager.getInstance().getmOperLoadItem().getmUrl(),
                            DowanloadManager.getInstance().getmOperLoadItem().getmFilePath(), 1, this, updateHandler);
                    DowanloadManager.getInstance().getmOperLoadItem().setmDownloader(mDownloader);
                    StartThread myThread = new StartThread(DowanloadManager.getInstance().getmOperLoadItem());
                    myThread.start();
                }

            }
            if(type ==12){
                // Runs on the handler's thread, so the cancellation happens between, not during,
                // other handler messages that walk mUpDownloaders.
                updateHandler.sendEmptyMessage(EVENT_DELETE_UPLOADER);
            }

        if(DowanloadManager.getInstance()!=null) {
            DowanloadManager.getInstance().setOnServiceOper(false);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels every item in the re-upload list. For each item, the first Uploader in
     * mUpDownloaders with the same record ID is told to cancel with setFousecancle(1) and is
     * removed, and then the item itself is removed. An item with no matching uploader is still
     * removed, so the list ends empty.
     */
    public void deleteUpLoaders(){

        if(DowanloadManager.getInstance().getmReUpDocumentItems().size()>0){
            for(int i=0;i<DowanloadManager.getInstance().getmReUpDocumentItems().size();i++){
                LoadItem mLoadItem = (LoadItem) DowanloadManager.getInstance().getmReUpDocumentItems().get(i);
                for(int j=0;j<DowanloadManager.getInstance().mUpDownloaders.size();j++){
                    Uploader mDownloader = DowanloadManager.getInstance().mUpDownloaders.get(j);
                    if(mDownloader.getRecordID().equals(mLoadItem.getRecordID())){
                        mDownloader.setFousecancle(1);
                        DowanloadManager.getInstance().mUpDownloaders.remove(mDownloader);
                        break;
                    }
                }
                DowanloadManager.getInstance().getmReUpDocumentItems().remove(mLoadItem);
                // the next item has moved into this index
                i--;
            }
        }else {
            return;
        }

    }

    /**
     * Moves mAddItems into the upload list. Each accepted item gets an Uploader at the tail of
     * mUpDownloaders, and the first upload is started by message rather than directly.
     */
    private void initUpload(){
        // Same header scheme as downloads: index 0 holds a LoadItem whose count mirrors mUpCount.
        // It is added only when no uploads are counted.
        if (DowanloadManager.getInstance().getmUpCount() == 0) {
            DowanloadManager.getInstance().mUpDocumentItems.add(0, new LoadItem(3, 0));
        }

        for (int i = 0; i < DowanloadManager.getInstance().mAddItems.size(); i++) {
            final LoadItem mLoadItem = DowanloadManager.getInstance().mAddItems.get(i);
            // Files of 10 485 760 bytes (10 × 1024 × 1024) or more are refused with a message.
            if (mLoadItem.getmTotalSize() < 10*1024*1024) {
                // Accepted items are appended after the last counted upload at index mUpCount + 1,
                // keeping queue order. With a header and two uploads, the next one goes to index
                // 3.
                DowanloadManager.getInstance().mUpDocumentItems.add(DowanloadManager.getInstance().getmUpCount() + 1, mLoadItem);
                DowanloadManager.getInstance().setmUpCount(DowanloadManager.getInstance().getmUpCount() + 1);
                DowanloadManager.getInstance().mUpDocumentItems.get(0).setCount(DowanloadManager.getInstance().getmUpCount());
                Uploader mDownloader = new Uploader(this, updateHandler, mLoadItem);
                DowanloadManager.getInstance().mUpDownloaders.add(mDownloader);
            } else {
                AppUtils.showMessage(this, mLoadItem.getmName() + "大于10m无法上传");
            }
        }
        // If nothing was accepted and the count is still 0, the header added above is taken out
        // again, so the list is not left holding only a header.
        if (DowanloadManager.getInstance().getmUpCount() == 0) {
            DowanloadManager.getInstance().mUpDocumentItems.remove(0);

        }
        DowanloadManager.getInstance().mAddItems.clear();
        builder.setContentTitle("上传")
                .setContentText("正在上传剩余(" + String.valueOf(DowanloadManager.getInstance().mUpDownloaders.size()) + ")个文件");
        updateNotificationManager.notify(0, builder.build());
        if (DowanloadManager.getInstance().mUpDownloaders.size() > 0) {
            updateHandler.sendEmptyMessage(EVENT_START_UPLOAD);
        }
    }

    /**
     * Hands an attachment downloader to the handler as START_FUJIAN_DOWNLOAD; the thread does no
     * transfer work itself.
     */
    public class MyRUhread extends Thread{

        public TaskFuJianDownloader mDownloader;
        public MyRUhread(TaskFuJianDownloader Downloader){
            mDownloader = Downloader;
        }
        @Override
        public void run() {
            Message msg = new Message();
            msg.obj = mDownloader;
            msg.what = DownloadService.START_FUJIAN_DOWNLOAD;
            if (DownloadService.this.updateHandler != null) {
                DownloadService.this.updateHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs startDownloadFile for one item on its own thread. The results come back as handler
     * messages, so toasts and database writes happen on the handler's thread.
     */
    public class StartThread extends Thread{

        public LoadItem mLoadItem;
        public StartThread(LoadItem LoadItem){
            mLoadItem = LoadItem;
        }
        @Override
        public void run() {
            startDownloadFile(mLoadItem);
        }
    }

    /**
     * Drains mDownloaders from the front on a new thread. Each Downloader fetches its information,
     * is posted as START_DOWNLOAD and is removed, until the list is empty.
     */
    public void startDownload() {

        new Thread() {
            public void run() {
                while (mDownloaders.size() > 0) {
                    mDownloaders.get(0).getDownloaderInfors();
                    Message msg = new Message();
                    msg.obj = mDownloaders.get(0);
                    msg.what = START_DOWNLOAD;
                    mDownloaders.remove(0);
                    if (updateHandler != null) {
                        updateHandler.sendMessage(msg);
                    }
                }
            }

            ;
        }.start();

    }

    /**
     * On one background thread, starts every download item at indexes 1 to mDownCount that is not
     * marked as started. Each item's information is fetched before the next item is looked at.
     */
    public void startAllDownloadFile() {

        new Thread() {
            public void run() {
                for (int i = 1; i < (DowanloadManager.getInstance().getmDownCount() + 1); i++) {
                    if (!DowanloadManager.getInstance().mDownDocumentItems.get(i).isStart()) {
                        startDownloadFile(DowanloadManager.getInstance().mDownDocumentItems.get(i));
                    }
                }
            }

            ;
        }.start();
    }

    /**
     * Runs on a worker thread. It fetches the file information and then posts exactly one message:
     * EVENT_GET_INFO_FAIL when the size came back 0, EVENT_FULL when isFull reports no room, or
     * EVENT_DO_START otherwise. The item's total size is set only when the size is non-zero.
     */
    public void startDownloadFile(LoadItem mLoadItem) {
        mLoadItem.getmDownloader().getDownloaderInfors();
        if (mLoadItem.getmDownloader().getmFileSize() == 0) {
            Message msg = new Message();
            msg.what = EVENT_GET_INFO_FAIL;
            msg.obj = mLoadItem;
            updateHandler.sendMessage(msg);
        } else {
            if (mLoadItem.getmDownloader().isFull()) {
                Message msg = new Message();
                msg.what = EVENT_FULL;
                msg.obj = mLoadItem;
                updateHandler.sendMessage(msg);
            } else {
                Message msg = new Message();
                msg.what = EVENT_DO_START;
                msg.obj = mLoadItem;
                updateHandler.sendMessage(msg);
            }
            mLoadItem.setmTotalSize(mLoadItem.getmDownloader().getmFileSize());
        }

    }

    /**
     * Starts the uploader at the head of mUpDownloaders and remembers it as mUpDownloader. Callers
     * must ensure the list is not empty, since get(0) runs first; every caller shown checks this.
     */
    public void startUpload() {

        if (InternetOperations.checkNetWorkState(this)) {
            boolean has = false;
            DowanloadManager.getInstance().mUpDownloader = DowanloadManager.getInstance().mUpDownloaders.get(0);
            // The head uploads only if its record ID still matches an item at indexes 1 to
            // mUpCount. Otherwise it is dropped and the next head is tried by recursion, and
            // UPLOAD_FINISH is posted once none remain.
            for (int i = 1; i < (DowanloadManager.getInstance().getmUpCount() + 1); i++) {
                if (DowanloadManager.getInstance().mUpDocumentItems.get(i).getRecordID().equals(DowanloadManager.getInstance().mUpDownloader.getRecordID())) {
                    has = true;
                }
            }
            if (has == true) {
                DowanloadManager.getInstance().mUpDownloader.doUpload();
            } else {

                DowanloadManager.getInstance().mUpDownloaders.remove(0);
                if (DowanloadManager.getInstance().mUpDownloaders.size() > 0) {
                    startUpload();
                } else {

                    Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH1");
                    if (updateHandler != null) {
                        updateHandler.sendEmptyMessage(UPLOAD_FINISH);
                    }
                }
            }
        } else {
            if (updateHandler != null) {
                // CHECK_NTE returns after 10 000 ms. It calls startUpload again if uploads remain,
                // or reposts itself while still offline, so the check repeats every 10 seconds
                // until a network is found.
                updateHandler.sendEmptyMessageDelayed(CHECK_NTE, 10 * 1000);
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d("servicedestory", "true");
        super.onDestroy();
    }

    /**
     * Gives a bound client the running service instance itself.
     */
    public class MyBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }

    }

    /**
     * Broadcasts upload_fail with the record ID, but only when that ID is still among the counted
     * upload items at indexes 1 to mUpCount.
     */
    public void uploadfail(String rid) {
        boolean has = false;
        for (int i = 1; i < (DowanloadManager.getInstance().getmUpCount() + 1); i++) {
            if (DowanloadManager.getInstance().mUpDocumentItems.get(i).getRecordID().equals(rid)) {
                has = true;
            }
        }
        if (has == true) {
            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH5f");
            Intent intent = new Intent();
            intent.putExtra("rid",rid);
            intent.setAction("upload_fail");
            sendBroadcast(intent);
        }
    }

    public void undataupload() {
        Intent intent = new Intent();
        intent.setAction("updata_upload");
        sendBroadcast(intent);
    }

    /**
     * Adds the finished ID to rids once, because the loop stops at the first match. It then
     * broadcasts updata_uoload_finish with no extras, again only for an ID that is still counted.
     */
    public void undatauploadfinish(String rid) {
        boolean has = false;
        for (int i = 1; i < (DowanloadManager.getInstance().getmUpCount() + 1); i++) {
            if (DowanloadManager.getInstance().mUpDocumentItems.get(i).getRecordID().equals(rid)) {
                has = true;
                DowanloadManager.getInstance().rids.add(rid);
                break;
            }
        }
        if (has == true) {
            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH5");
            Intent intent = new Intent();
            intent.setAction("updata_uoload_finish");
            sendBroadcast(intent);
        }

    }
    /**
     * Broadcasts attachment progress with the URL and the size that message 2001 carries in arg1.
     */
    public void undatafujian(String url,int size) {
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.putExtra("size",size);
        intent.setAction("updata_fujian");
        sendBroadcast(intent);
    }

    public void finishfujian(String url) {
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.setAction("finish_fujian");
        sendBroadcast(intent);
    }
    /**
     * Walks backwards so that removing an entry does not shift the entries still to be checked.
     * Every entry with the URL is removed, which lets that URL be queued again, and then
     * fail_fujian is broadcast.
     */
    public void failfujian(String url) {
        for (int i = mFuJianDownloaders.size() - 1; i >= 0; i--) {
            if (mFuJianDownloaders.get(i).getmUrlstr().equals(url)) {
                mFuJianDownloaders.remove(i);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.setAction("fail_fujian");
        sendBroadcast(intent);
    }

    public void undatadownload() {
        Intent intent = new Intent();
        intent.setAction("updata_download");
        sendBroadcast(intent);
    }

    public void undatadownloadfinish(String Url) {
        Intent intent = new Intent();
        intent.setAction("updata_download_finish");
        intent.putExtra("Url", Url);
        sendBroadcast(intent);
    }

    public void showstart() {
        Intent intent = new Intent();
        intent.setAction("show_start");
        sendBroadcast(intent);
    }
    public void downloadfail(String url) {
        Intent intent = new Intent();
        intent.putExtra("url",url);
        intent.setAction("get_flie_fail");
        sendBroadcast(intent);
    }
    public void undatadownloadclose() {
        // Calls the Context overload of getInstance and ignores what it returns.
        DowanloadManager.getInstance(this);
    }

    /**
     * Static, and holds the service only through a WeakReference, so a queued or delayed Message
     * such as a 10-second CHECK_NTE does not keep a destroyed service reachable. Once the service
     * has been collected, each message is dropped, including the call to super.handleMessage.
     */
    public static class DownloadServiceHandler extends Handler {
        WeakReference<DownloadService> mActivity;

        DownloadServiceHandler(DownloadService activity) {
            mActivity = new WeakReference<DownloadService>(activity);
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            DownloadService theActivity = mActivity.get();
            if (theActivity != null) {

                switch (msg.what) {

                    // Posted by startDownload. A size of 0 means the information fetch failed:
                    // each counted item with this URL shows a failure message and still gets
                    // doDownload called, and then downloadfail is broadcast.
                    case START_DOWNLOAD:
                        Downloader mTDownloader = (Downloader) msg.obj;
                        if (mTDownloader.getmFileSize() == 0) {
                            for (int i = 1; i < (DowanloadManager.getInstance().getmDownCount() + 1); i++) {
                                if (DowanloadManager.getInstance().mDownDocumentItems.get(i).getmUrl().equals(mTDownloader.getmUrlstr())) {
                                    AppUtils.showMessage(theActivity, "获取" + DowanloadManager.getInstance().mDownDocumentItems.get(i).getmName() + "失败");
                                    mTDownloader.doDownload();
                                }
                            }
                            theActivity.downloadfail(mTDownloader.getmUrlstr());
                        } else {
                            // Copies the size to every counted item with this URL and calls
                            // doDownload once per match, so two items with one URL cause two
                            // calls.
                            for (int i = 1; i < (DowanloadManager.getInstance().getmDownCount() + 1); i++) {
                                if (DowanloadManager.getInstance().mDownDocumentItems.get(i).getmUrl().equals(mTDownloader.getmUrlstr())) {

                                    DowanloadManager.getInstance().mDownDocumentItems.get(i).setmTotalSize(mTDownloader.getmFileSize());
                                    mTDownloader.doDownload();
                                }
                            }

                        }
                        break;

                    // Runs the attachment transfer on this handler's thread, as posted by
                    // MyRUhread.
                    case START_FUJIAN_DOWNLOAD:
                        TaskFuJianDownloader mfjDownloader = (TaskFuJianDownloader) msg.obj;
                        mfjDownloader.doDownload();
                        break;

                    // The information fetch failed, so the item is marked as not started, which
                    // lets startAllDownloadFile pick it up again. It is still saved to the
                    // database.
                    case EVENT_GET_INFO_FAIL:

                        ((LoadItem) msg.obj).setStart(false);
                        AppUtils.showMessage(theActivity,
                                "获取" + ((LoadItem) msg.obj).getmName() + "下载信息失败");
                        DBHelper.getInstance(theActivity).addDownload((LoadItem) msg.obj);
                        break;
                    // No room for the file. The item is handled like a failed fetch: marked as not
                    // started, reported to the user and saved.
                    case EVENT_FULL:

                        ((LoadItem) msg.obj).setStart(false);
                        AppUtils.showMessage(theActivity,
                                "sd卡已满，无法下载" + ((LoadItem) msg.obj).getmName());
                        DBHelper.getInstance(theActivity).addDownload((LoadItem) msg.obj);
                        break;
                    // The item is saved to the database after its transfer has been started.
                    case EVENT_DO_START:
                        ((LoadItem) msg.obj).getmDownloader().doDownload();
                        DBHelper.getInstance(theActivity).addDownload((LoadItem) msg.obj);
                        break;
                    // Pausing resets the item's downloader and writes nothing to the database.
                    case EVENT_DO_PAUSE:
                        ((LoadItem) msg.obj).getmDownloader().doReset();
                        break;

                    // download progress, at most once a second
                    case DowanloadManager.UPDATE_DOWNLOAD_IMF: {
                        // Suppose the shared tick is at 10 000 ms. An update at 10 800 ms is then
                        // skipped, and one at 11 001 ms is broadcast and moves the tick.
                        if (System.currentTimeMillis() - mLastItemUpTick > 1000) {
                            mLastItemUpTick = System.currentTimeMillis();
                            theActivity.undatadownload();
                        }
                        break;
                    }
                    // upload progress, at most once a second
                    case DowanloadManager.UPDATE_UPLOAD_IMF: {
                        // The tick moves even when nothing is broadcast, which happens when the
                        // record ID in msg.obj is no longer a counted upload item.
                        if (System.currentTimeMillis() - mLastItemUpTick > 1000) {
                            mLastItemUpTick = System.currentTimeMillis();
                            boolean has = false;
                            for (int i = 1; i < (DowanloadManager.getInstance().getmUpCount() + 1); i++) {
                                if (DowanloadManager.getInstance().mUpDocumentItems.get(i).getRecordID().equals((String) msg.obj)) {
                                    has = true;
                                }
                            }
                            if (has == true) {
                                theActivity.undataupload();
                            }
                        }
                        break;
                    }
                    // upload finished
                    case DowanloadManager.UPDATE_UPLOAD_FINISH: {

                        // The size is read before the head is removed below, so it still counts
                        // the upload that just finished. With three uploaders queued the text
                        // shows 3; with one, it reads as complete.
                        if (DowanloadManager.getInstance().mUpDownloaders.size() <= 1) {
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH3");
                            theActivity.builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                            theActivity.builder.setContentTitle("上传")
                                    .setContentText("上传已完成");
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH9");

                        } else {
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH3");

                            theActivity.builder.setContentTitle("上传")
                                    .setContentText("正在上传剩余(" + String.valueOf(DowanloadManager.getInstance().mUpDownloaders.size()) + ")个文件");
                            theActivity.builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH8");
                        }

                        // Removing the head is what advances the queue; startUpload then takes the
                        // new head.
                        DowanloadManager.getInstance().mUpDownloaders.remove(0);
                        if (DowanloadManager.getInstance().mUpDownloaders.size() > 0) {

                            theActivity.startUpload();
                        }

                        Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH4");
                        theActivity.undatauploadfinish((String) msg.obj);
                        break;
                    }
                    // upload failed
                    case DowanloadManager.UPDATE_UPLOAD_FAIL: {

                        // Uses mUpCount rather than the queue size. With mUpCount at 4 the text
                        // shows 3 remaining, and at 1 or less it reads as failed.
                        if (DowanloadManager.getInstance().getmUpCount() <= 1) {
                            theActivity.builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                            theActivity.builder.setContentTitle("上传")
                                    .setContentText("上传失败");
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                        } else {

                            theActivity.builder.setContentTitle("上传")
                                    .setContentText("正在上传剩余(" + String.valueOf((DowanloadManager.getInstance().getmUpCount() - 1)) + ")个文件");
                            theActivity.builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                        }
                        DowanloadManager.getInstance().mUpDownloaders.remove(0);
                        if (DowanloadManager.getInstance().mUpDownloaders.size() > 0) {

                            theActivity.startUpload();
                        } else if (DowanloadManager.getInstance().getmUpCount() > 1) {
                            // When the queue is empty and a remaining count was posted above,
                            // every notification of this app is cancelled.
                            theActivity.updateNotificationManager.cancelAll();
                        }
                        theActivity.uploadfail((String) msg.obj);
                        break;
                    }
                    // download finished
                    case DowanloadManager.UPDATE_DOWNLOAD_FINISH: {

                        // With mDownCount at 5 the text shows 4 remaining; mDownCount itself is
                        // not changed by this handler.
                        if (DowanloadManager.getInstance().getmDownCount() <= 1) {

                            theActivity.builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                            theActivity.builder.setContentTitle("下载")
                                    .setContentText("下载已完成");
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH12");
                        } else {
                            theActivity.builder.setContentTitle("下载")
                                    .setContentText("正在下载剩余(" + String.valueOf((DowanloadManager.getInstance().getmDownCount() - 1)) + ")个文件");
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH11");
                        }

                        theActivity.undatadownloadfinish((String) msg.obj);
                        break;
                    }
                    // Posted by startUpload while offline. When a network is back, uploading
                    // resumes from the current head of the queue.
                    case CHECK_NTE: {
                        if (InternetOperations.checkNetWorkState(theActivity)) {
                            if (DowanloadManager.getInstance().mUpDownloaders.size() > 0) {
                                theActivity.startUpload();
                            }
                        } else {
                            if (theActivity.updateHandler != null) {
                                theActivity.updateHandler.sendEmptyMessageDelayed(CHECK_NTE, 10 * 1000);
                            }

                        }
                        break;
                    }
                    case SHOW_START_DOWNLOAD: {

                        theActivity.showstart();

                        break;
                    }
                    // Posted by startUpload once it has dropped every remaining head.
                    case UPLOAD_FINISH: {
                        theActivity.builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                        theActivity.builder.setContentTitle("上传")
                                .setContentText("上传已完成");
                        theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                        Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH6");
                        break;
                    }
                    // refresh the download notification
                    case DowanloadManager.UPDATE_DOWNLOAD_DELETE: {

                        // Refreshes the remaining count. When it is 0, the current notification is
                        // left as it is.
                        if (DowanloadManager.getInstance().getmDownCount() != 0) {
                            theActivity.builder.setContentTitle("下载")
                                    .setContentText("正在下载剩余(" + String.valueOf(DowanloadManager.getInstance().getmDownCount()) + ")个文件");
                            theActivity.updateNotificationManager.notify(0, theActivity.builder.build());
                            Log.d("UPLOAD_FINISH", "mUPLOAD_FINISH10");
                        }
                        break;

                    }

                    // Attachment progress: msg.obj is the URL and arg1 the size.
                    case 2001:

                        theActivity.undatafujian((String) msg.obj,msg.arg1);
                        break;
                    // Attachment finished: broadcasts finish_fujian with its URL and shows a
                    // message with its name.
                    case 2002:
                        TaskFuJianDownloader.fujiandade mfujiandade1 = (TaskFuJianDownloader.fujiandade) msg.obj;
                        theActivity.finishfujian(mfujiandade1.url);
                        AppUtils.showMessage(theActivity,"下载附件" + mfujiandade1.name + "已完成");
                        break;
                    case 2003:
                        // A stalled TaskFuJianDownloader sends only its URL String.
                        if (msg.obj instanceof String) {
                            theActivity.failfujian((String) msg.obj);
                            break;
                        }
                        // Any other failure carries a fujiandade. The file at its path is deleted
                        // if it exists, and then the URL is released and a message shows the name.
                        TaskFuJianDownloader.fujiandade mfujiandade = (TaskFuJianDownloader.fujiandade) msg.obj;
                        File mfile = new File(mfujiandade.path);
                        if(mfile.exists()){
                            mfile.delete();
                        }
                        theActivity.failfujian(mfujiandade.url);
                        AppUtils.showMessage(theActivity,"下载附件" + mfujiandade.name + "失败");
                        break;
                    case EVENT_DELETE_UPLOADER:
                        theActivity.deleteUpLoaders();
                        break;
                    case EVENT_START_UPLOAD:
                        theActivity.startUpload();
                        break;
                    case EVENT_INIT_UPLOADER:
                        theActivity.initUpload();
                        break;
                    default:
                        break;
                }
                // Reached for every message while the service is alive; Handler's own
                // handleMessage does nothing.
                super.handleMessage(msg);
            }
        }
    }
}
