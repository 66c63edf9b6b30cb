/*
 * Checks uploads, downloads and the transfer list of the document screen end to end under
 * Robolectric, against one StubBackend started before the class and closed after it. Each test
 * drives screens through DocsDriver, TaskDriver and AppDriver, then passes every DownloadService
 * start the app queued to a single service through runServices. Results are checked on the
 * server's catalogue and stored bytes, or on local files. Lookup helpers read rows from the
 * transfer tab's ViewPager pages and from DowanloadManager's list, keeping only items whose type
 * is 0. Free space is registered on the SD card before each test, and the document controller is
 * torn down after it.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.download.DbDownload;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.DocumentItem;
import com.bribevan.entity.LoadItem;
import com.bribevan.entity.LocalDocumentItem;
import com.bribevan.fragment.DownloadFragment;
import com.bribevan.service.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Uploads, downloads and the transfer list against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    /**
     * Shared by every test in the class, so records that one test inserts or uploads stay visible
     * to the tests that run after it.
     */
    private static StubBackend backend;
    private ActivityController<MainDocumentActivity> controller;
    private MainDocumentActivity doc;
    /**
     * Created lazily by runServices and reused for later starts. It is null again in each test
     * because JUnit builds a new instance per test method.
     */
    private ServiceController<DownloadService> service;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Before
    public void freeSpace() {
        // Registers a million blocks, all free and available, for the external storage directory,
        // so any free-space query on the SD card reports room before a transfer is queued.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
    }

    /** The user leaves the document screen (its folder path is static). */
    @After
    public void leaveDocuments() {
        // Null when a test failed or returned before openDocuments, so there is nothing to tear
        // down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void openDocuments() {
        controller = DocsDriver.openDocuments(backend);
        doc = controller.get();
    }

    /** Hands the services the app started to one DownloadService, as the system does. */
    private void runServices() {
        Intent i;
        // Drains the application's queue of started services. getNextStartedService pops each
        // intent, so one call also consumes starts meant for other services.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Only DownloadService is driven here; any other service start is dropped.
            if (!i.getComponent().getClassName().equals(DownloadService.class.getName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, i).create();
            }
            // Delivers each queued intent to the same service instance with flags 0 and start id
            // 1, the way the system reuses a running service for repeated startService calls.
            service.withIntent(i).startCommand(0, 1);
        }
    }

    /** Opens the upload layer ("上传") and its "all files" entry, which starts the file picker. */
    private ActivityController<AllFileActivity> openAllFiles() {
        doc.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        // A zero-condition wait that only lets the layer opened by the right button settle before
        // its entry is tapped.
        AppDriver.waitFor(() -> true, 100);
        doc.findViewById(R.id.allfilelayer).performClick();
        // Runs the main looper 200 ms ahead so any delayed step between the tap and the activity
        // start has run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return Robolectric.buildActivity(AllFileActivity.class, shadowOf(doc).getNextStartedActivity()).setup();
    }

    private static void selectLocal(AllFileActivity files, String name) {
        ListView list = files.findViewById(R.id.file_List);
        // The adapter is set once the local file listing is loaded; until then getAdapter is null
        // and the loop below would be skipped.
        AppDriver.waitFor(() -> list.getAdapter() != null, 2000);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LocalDocumentItem) list.getAdapter().getItem(i)).getmName().equals(name)) {
                // Builds the row view for position i with no recycled view and clicks its select
                // icon, as a tap on that icon would. It returns after the first match, so only one
                // file is selected.
                list.getAdapter().getView(i, null, list).findViewById(R.id.item_selecticon).performClick();
                return;
            }
        }
        // Reaching here means no row had the name, for example when the file was not written to
        // the SD card root before the picker listed it.
        throw new AssertionError(name + " not listed");
    }

    private static JSONObject serverFile(JSONObject listing, String name) throws Exception {
        // Expects a catalogue reply shaped as an object whose Files array holds entries with
        // FileName and RecordID.
        JSONArray files = listing.getJSONArray("Files");
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).getString("FileName").equals(name)) {
                return files.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not on the server: " + listing);
    }

    private byte[] served(String recordId) throws Exception {
        // The stub backend keeps each document's bytes in dataDir under documents/ with the
        // RecordID as the file name, so the bytes can be compared without going through HTTP.
        return Files.readAllBytes(new File(backend.dataDir, "documents/" + recordId).toPath());
    }

    @Test
    public void aLocalFileIsUploadedIntoTheFolderChosenInThePicker() throws Exception {
        byte[] content = "本周完成：云文档上传\n下周计划：传输列表\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Environment.getExternalStorageDirectory(), "周报.txt").toPath(), content);
        openDocuments();
        DocsDriver.open(doc, "我的文档", "项目资料");
        DocsDriver.open(doc, "项目资料", "合同");
        ActivityController<AllFileActivity> filesController = openAllFiles();
        AllFileActivity files = filesController.get();
        // The two opens leave the document screen inside 项目资料, so the upload target on the left
        // button starts as that folder.
        assertEquals("项目资料", AppDriver.text(files, R.id.btnleft));

        files.findViewById(R.id.btnleft).performClick();
        SetPositionActivity picker = Robolectric.buildActivity(SetPositionActivity.class,
                shadowOf(files).getNextStartedActivity()).setup().get();
        // Taps 合同 in the cloud folder picker and waits only for it to be listed; the button text
        // below shows whether the choice took effect.
        openFolder(picker, "合同", null);
        AppDriver.waitFor(() -> AppDriver.text(picker, R.id.btnright).equals("选定：合同"), 10000);
        picker.findViewById(R.id.btnright).performClick();
        assertTrue(picker.isFinishing());

        // A pause and resume stand in for returning from the picker, so the file screen's resume
        // step runs before its left button is read again.
        filesController.pause().resume();
        assertEquals("合同", AppDriver.text(files, R.id.btnleft));
        selectLocal(files, "周报.txt");
        files.findViewById(R.id.btnright).performClick();
        AppDriver.waitFor(files::isFinishing, 2000);
        // mnew is a static view of the document screen, checked after the file screen closes with
        // the upload queued.
        assertEquals(View.VISIBLE, MainDocumentActivity.mnew.getVisibility());

        // The upload runs only once the queued DownloadService start is delivered here.
        runServices();
        String contract = "D0C00000-0000-4000-8000-000000000004";
        // catalogue throws checked exceptions, which the wait condition cannot declare, so they
        // are rethrown unchecked. The wait retries for up to 10 s until the listing of the 合同
        // catalogue names the file.
        AppDriver.waitFor(() -> {
            try {
                return DocsDriver.catalogue(backend, "(User)", contract).contains("周报.txt");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        JSONObject file = serverFile(new JSONObject(DocsDriver.catalogue(backend, "(User)", contract)), "周报.txt");
        // Compares the bytes the server stored under the new RecordID with the local file, so an
        // upload that changed or cut the content fails here.
        assertArrayEquals(content, served(file.getString("RecordID")));
    }

    /** The LoadItems the transfer tab's download page shows. */
    private java.util.List<LoadItem> downloadRows() {
        java.util.List<LoadItem> rows = new java.util.ArrayList<LoadItem>();
        // Fragment 1 of the document screen is the transfer tab. Each child of its ViewPager is
        // one page holding a loder_List.
        ViewGroup pager = ((DownloadFragment) doc.fragments.get(1)).getmViewPager();
        for (int p = 0; p < pager.getChildCount(); p++) {
            ListAdapter a = ((ListView) pager.getChildAt(p).findViewById(R.id.loder_List)).getAdapter();
            // A page whose list has no adapter yet contributes no rows.
            for (int i = 0; a != null && i < a.getCount(); i++) {
                LoadItem item = (LoadItem) a.getItem(i);
                // Only type 0 items are kept. The same type test is used by downloadRow and
                // downloadItem.
                if (item.getmType() == 0) {
                    rows.add(item);
                }
            }
        }
        return rows;
    }

    private boolean finished(String name) {
        for (LoadItem item : downloadRows()) {
            // Reads the flag from the item shown in the list, so it only becomes true once the
            // transfer tab shows the row as finished.
            if (item.getmName().equals(name) && item.isFinished()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void twoDownloadsFinishInTheTransferListWithTheServersBytes() throws Exception {
        openDocuments();
        DocsDriver.open(doc, "公司文档", "规章制度");
        DocsDriver.open(doc, "规章制度", "考勤制度.txt");
        DocsDriver.select(doc, "员工手册.txt");
        DocsDriver.select(doc, "考勤制度.txt");
        // Queues both selected files for download. The short wait lets the resulting service start
        // be recorded before runServices drains it.
        doc.findViewById(R.id.mian_buttom_down).performClick();
        AppDriver.waitFor(() -> true, 100);
        runServices();
        // Reads the manager's own list, not the UI, so this wait does not depend on the transfer
        // tab being shown.
        AppDriver.waitFor(() -> downloadItem("员工手册.txt").isFinished()
                && downloadItem("考勤制度.txt").isFinished(), 10000);
        // The service's notification opens the transfer tab.
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Takes the content intent of notification 0 from the shadow NotificationManager and reads
        // the intent saved in that PendingIntent.
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        // Delivers that intent to the running document screen as a new intent. The pause and
        // resume let it switch to the transfer tab.
        controller.newIntent(open).pause().resume();
        TextView title = doc.getActionBar().getCustomView().findViewById(R.id.navTitle);
        assertEquals("传输列表", title.getText().toString());
        AppDriver.waitFor(() -> finished("员工手册.txt") && finished("考勤制度.txt"), 10000);
        // The manager's directory is where finished downloads are written under their own names.
        // Each is compared with the server's copy by RecordID.
        String dir = DowanloadManager.getInstance().getDirectory();
        File handbook = new File(dir, "员工手册.txt");
        assertArrayEquals(served("F11E0000-0000-4000-8000-000000000001"), Files.readAllBytes(handbook.toPath()));
        assertArrayEquals(served("F11E0000-0000-4000-8000-000000000002"),
                Files.readAllBytes(new File(dir, "考勤制度.txt").toPath()));

        ListView rows = downloadList("员工手册.txt");
        int i = downloadRow(rows, "员工手册.txt");
        // A fresh row view is passed as the clicked view. The check below reads the file path from
        // the data of the started viewer intent.
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i); // opens the finished file
        assertEquals(handbook.getPath(), shadowOf(doc).getNextStartedActivity().getData().getPath());
        // A long press starts edit mode with the row selected; delete removes the download and its file.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
        // A zero-condition wait that lets the edit bar appear before its delete button is tapped.
        AppDriver.waitFor(() -> true, 100);
        doc.findViewById(R.id.mian_buttom_download_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // File removal is awaited for up to 5 s, since it may finish after the dialog is
        // confirmed.
        AppDriver.waitFor(() -> !handbook.exists(), 5000);
        // The deleted download is gone from the manager's list while the other one is still shown
        // as finished, so delete removed only the selected row.
        assertTrue(downloadItem("员工手册.txt") == null && finished("考勤制度.txt"));
    }

    @Test
    public void aFileOverTenMegabytesIsRefused() throws Exception {
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(
                new File(Environment.getExternalStorageDirectory(), "录像.mp4"), "rw")) {
            // Sets the length to 11 × 1024 × 1024 = 11,534,336 bytes without writing data, which
            // is over 10 × 1024 × 1024 = 10,485,760.
            big.setLength(11 * 1024 * 1024);
        }
        openDocuments();
        DocsDriver.open(doc, "我的文档", "项目资料");
        AllFileActivity files = openAllFiles().get();
        selectLocal(files, "录像.mp4");
        files.findViewById(R.id.btnright).performClick();
        AppDriver.waitFor(() -> true, 100);
        // The toast names the file and the 10 MB limit that refused it.
        assertEquals("录像.mp4大于10m无法上传", ShadowToast.getTextOfLatestToast());
        // The file screen stays open and the manager's add list is empty, so nothing was queued
        // for the service.
        assertTrue(!files.isFinishing() && DowanloadManager.getInstance().mAddItems.isEmpty());
    }

    @Test
    public void aTaskAttachmentSavedLocallyIsThenUploadedToACloudFolder() throws Exception {
        // The GUID serves as both the attachment's RecordID and its stored file name.
        String guid = "9A1B2C3D-0000-4000-8000-0000000000F1";
        byte[] content = "巡店记录：货架整齐，价签齐全".getBytes(StandardCharsets.UTF_8);
        // The stored file sits under Attachment/2015/04/01, the folder named by StoredPath in the
        // Sys_Attachment row inserted below, with an .iAttachment suffix.
        File stored = new File(backend.dataDir, "Attachment/2015/04/01/" + guid + ".iAttachment");
        assertTrue(stored.getParentFile().mkdirs());
        Files.write(stored.toPath(), content);
        // Inserts a task U-1 named 巡店 through the SQL channel, with status 1 and progress 0. It is
        // opened below from admin's row on the task home.
        TaskDriver.sql(backend, "insert into IT_Tasks (TaskID, ParentID, Subject, Description, PlanStartTime,"
                + " PlanFinishTime, PlanWorkingDays, PlanCost, Creator, Holder, CreateDate, IsPublic, Progress, Status)"
                + " values ('U-1','','巡店','说明','2015-04-01','2015-04-30','5','100',"
                + "'6F1C2A40-3B7E-4D5A-9C11-0A1B2C3D4E01',"
                + "'6F1C2A40-3B7E-4D5A-9C11-0A1B2C3D4E02','2015-04-01 09:00','true',0,1)");
        // Links the attachment to task U-1 under the module 任务管理. Size is the byte count of the
        // content, so the stored file and the row agree.
        TaskDriver.sql(backend, "insert into Sys_Attachment (Module, ParentID, Name, Date, Size, RecordID, StoredPath)"
                + " values ('任务管理', 'U-1', '巡店记录.txt', '2015-04-01', " + content.length + ", '" + guid
                + "', '2015/04/01')");
        // Logs in as admin, opens the list behind MycreatTask_ing_laye and opens the task's detail
        // once its wait dialog has closed.
        TaskItemDetialActivity detail = TaskDriver.detail(backend, "admin", R.id.MycreatTask_ing_laye, "巡店");
        // The attachment section is filled in after the detail loads, so the view is awaited
        // before its parent row is tapped.
        AppDriver.waitFor(() -> detail.findViewById(R.id.fujian_title) != null, 10000);
        ((View) detail.findViewById(R.id.fujian_title).getParent()).performClick();
        TaskFuJianDowanloadActivity download = TaskDriver.next(detail, TaskFuJianDowanloadActivity.class).get();
        // The save path view becomes visible when the attachment download completes.
        AppDriver.waitFor(() -> download.findViewById(R.id.fujian_download_savepath).getVisibility() == View.VISIBLE,
                10000);
        // Pops the viewer intent, so the next TaskDriver.next call sees the screen started after
        // it and not the viewer.
        shadowOf(download).getNextStartedActivity(); // the viewer it opens when done

        // Saving first resets the upload path while no document screen is alive.
        TaskDriver.tapBar(download, R.id.navRightBtn);
        popupButton(R.id.btn_pick_photo);
        // Builds the save screen only so its start is consumed; it is not driven further.
        TaskDriver.next(download, MailSaveFujianActivity.class);
        TaskDriver.tapBar(download, R.id.navRightBtn);
        popupButton(R.id.btn_pick_photo4);
        // Peeks without popping, so TaskDriver.next below still finds the same intent. The
        // returnid extra must be 1.
        Intent up = shadowOf(download).peekNextStartedActivity();
        assertEquals(1, up.getIntExtra("returnid", 0));
        FuJianUpLoadActivity upload = TaskDriver.next(download, FuJianUpLoadActivity.class).get();
        // Walks 我的文档 and then 项目资料 in the upload folder picker, waiting each time for the next
        // folder to be listed.
        openFolder(upload, "我的文档", "项目资料");
        openFolder(upload, "项目资料", "合同");
        TaskDriver.tapBar(upload, R.id.navRightBtn);
        AppDriver.waitFor(() -> true, 100);
        // Confirming the upload starts the attachment download screen again, checked here by class
        // name.
        Intent back = shadowOf(upload).getNextStartedActivity();
        assertEquals(TaskFuJianDowanloadActivity.class.getName(), back.getComponent().getClassName());

        // The queued upload only runs once the service start is delivered.
        runServices();
        String project = "D0C00000-0000-4000-8000-000000000003";
        AppDriver.waitFor(() -> {
            try {
                return DocsDriver.catalogue(backend, "(User)", project).contains("巡店记录.txt");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        JSONObject listing = new JSONObject(DocsDriver.catalogue(backend, "(User)", project));
        // The upload keeps the local name, which the attachment screen saved with the GUID in front.
        JSONObject file = serverFile(listing, guid + "巡店记录.txt");
        // The stored bytes must equal the seeded attachment, so the file went from the server to
        // the phone and back without change.
        assertArrayEquals(content, served(file.getString("RecordID")));
    }

    private static void popupButton(int id) {
        // Clicks a button inside the content of the last popup window the application showed, such
        // as the menu opened by the right bar button.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
                .performClick();
    }

    /** Taps a folder in a cloud folder picker (select_List) and waits until expect (if any) is listed. */
    private static void openFolder(android.app.Activity picker, String name, String expect) {
        ListView folders = picker.findViewById(R.id.select_List);
        // The condition's result is not kept, so the position is computed again once the name is
        // listed.
        AppDriver.waitFor(() -> position(folders, name) >= 0, 10000);
        int i = position(folders, name);
        // No view is passed to performItemClick; the position and id are both i.
        folders.performItemClick(null, i, i);
        if (expect != null) {
            // Waiting for a child name makes sure the folder's contents have loaded before the
            // caller taps further.
            AppDriver.waitFor(() -> position(folders, expect) >= 0, 10000);
        }
    }

    private static int position(ListView folders, String name) {
        ListAdapter a = folders.getAdapter();
        // An adapter that is still null counts as no match and gives -1.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (((DocumentItem) a.getItem(i)).getmName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The transfer tab's download list, showing the named download. */
    private ListView downloadList(String name) {
        ViewGroup pager = ((DownloadFragment) doc.fragments.get(1)).getmViewPager();
        // Returns the first page whose list holds a type 0 row with the name.
        for (int p = 0; p < pager.getChildCount(); p++) {
            ListView list = pager.getChildAt(p).findViewById(R.id.loder_List);
            if (downloadRow(list, name) >= 0) {
                return list;
            }
        }
        throw new AssertionError(name + " not in the transfer list");
    }

    private static int downloadRow(ListView list, String name) {
        // An adapter that is not set yet gives -1, so downloadList moves on to the next page.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            LoadItem item = (LoadItem) list.getAdapter().getItem(i);
            if (item.getmType() == 0 && item.getmName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The pause/start button of a download row in the transfer list. */
    private View rowButton(String name) {
        ListView list = downloadList(name);
        // Builds a new row view for the download's position and returns its load_btn. Its text
        // shows the state, such as 开始 after a pause.
        return list.getAdapter().getView(downloadRow(list, name), null, list).findViewById(R.id.load_btn);
    }

    private static LoadItem downloadItem(String name) {
        for (LoadItem item : DowanloadManager.getInstance().mDownDocumentItems) {
            if (item.getmType() == 0 && item.getmName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /** Turns every network the device knows off or on again. */
    private static void network(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Walks every NetworkInfo the ConnectivityManager returns and sets its shadowed state, so
        // all networks report the same state.
        for (android.net.NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(on ? android.net.NetworkInfo.State.CONNECTED
                    : android.net.NetworkInfo.State.DISCONNECTED);
        }
    }

    @Test
    public void anUploadQueuedWithoutNetworkStartsWhenTheNetworkIsBack() throws Exception {
        byte[] content = "今日完成：传输列表\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Environment.getExternalStorageDirectory(), "日报.txt").toPath(), content);
        openDocuments();
        DocsDriver.open(doc, "我的文档", "项目资料");
        DocsDriver.open(doc, "项目资料", "需求说明.txt");
        AllFileActivity files = openAllFiles().get();
        selectLocal(files, "日报.txt");
        files.findViewById(R.id.btnright).performClick();
        AppDriver.waitFor(files::isFinishing, 2000);

        // Networks go off before the service gets its start, so the upload is queued while the
        // device reports no connection.
        network(false);
        runServices();
        AppDriver.waitFor(() -> true, 100);
        network(true);
        // Advances the main looper clock by 10 s so delayed work posted while offline runs now
        // that networks report connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the service looks again
        String project = "D0C00000-0000-4000-8000-000000000003";
        AppDriver.waitFor(() -> {
            try {
                return DocsDriver.catalogue(backend, "(User)", project).contains("日报.txt");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        // The upload lands in the catalogue the test calls project, the one it was in when the
        // file screen opened.
        JSONObject file = serverFile(new JSONObject(DocsDriver.catalogue(backend, "(User)", project)), "日报.txt");
        assertArrayEquals(content, served(file.getString("RecordID")));
    }

    @Test
    public void theTransferEditBarOpensAgainAfterTheScreenWasLeftWithItOpen() {
        openDocuments();
        // Switches to the transfer tab before the right button turns on edit mode.
        doc.findViewById(R.id.mian_buttom_detial).performClick();
        AppDriver.waitFor(() -> true, 100);
        View right = doc.getActionBar().getCustomView().findViewById(R.id.navRightBtn);
        right.performClick(); // edit mode
        View bar = doc.findViewById(R.id.mian_buttom_layer_delete);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A right swipe leaves the transfer tab with the edit bar still open.
        long t = android.os.SystemClock.uptimeMillis();
        // Sends a fling from x 100 to x 600 at the same height, 500 px to the right in 100 ms with
        // an x velocity of 3000. The screen then finishes.
        doc.onFling(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0),
                android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 600, 300, 0), 3000, 0);
        assertTrue(doc.isFinishing());
        // Tears down the finished screen fully before a new instance is built from a plain intent,
        // as when the user comes back.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(MainDocumentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainDocumentActivity.class)).setup();
        doc = controller.get();
        doc.findViewById(R.id.mian_buttom_detial).performClick();
        AppDriver.waitFor(() -> true, 100);
        doc.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        // Right after the tab switch, one tap on the right button must show the edit bar again on
        // the new instance.
        assertEquals(View.VISIBLE, doc.findViewById(R.id.mian_buttom_layer_delete).getVisibility());
    }

    @Test
    public void aPausedDownloadResumesFromWhereItStopped() throws Exception {
        openDocuments();
        DocsDriver.open(doc, "公司文档", "产品资料");
        DocsDriver.open(doc, "产品资料", "产品手册.txt");
        DocsDriver.select(doc, "产品手册.txt");
        doc.findViewById(R.id.mian_buttom_down).performClick();
        doc.findViewById(R.id.mian_buttom_detial).performClick();
        AppDriver.waitFor(() -> true, 100);
        runServices();
        LoadItem item = downloadItem("产品手册.txt");
        // The progress store for the download's parts. Below it is also used as a lock to hold
        // back the transfer thread.
        DbDownload progress = DbDownload.getInstance(doc);
        // One 30 s deadline is shared by both polling loops below.
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms until isHasInfors for the item's URL turns false, failing when the
        // deadline passes.
        while (progress.isHasInfors(item.getmUrl())) { // the service stores the parts before the transfer starts
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        File part = new File(item.getmFilePath());
        // The transfer thread records its progress after every block; holding the store stops it at its first.
        synchronized (progress) {
            // Idles the main looper on each pass so posted progress work runs while the part file
            // is awaited.
            while (part.length() == 0) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The pause is tapped while the lock is still held, so the transfer cannot move past
            // its first block before it is told to stop.
            rowButton("产品手册.txt").performClick(); // 暂停
        }
        // Waits up to 2 s for the item's downloader to report that it has stopped.
        AppDriver.waitFor(() -> !item.getmDownloader().isDownloading(), 2000);
        assertEquals("开始", ((TextView) rowButton("产品手册.txt")).getText().toString());
        byte[] served = served("F11E0000-0000-4000-8000-000000000009");
        long stopped = part.length();
        // The part must be neither empty nor complete, so resuming has bytes to fetch and bytes to
        // keep.
        assertTrue(stopped > 0 && stopped < served.length);
        // Marks the bytes already here: a download that starts over would replace them.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(part, "rw")) {
            // RandomAccessFile.write keeps the low 8 bits of the int, so a first byte of 0x41
            // would be overwritten with 0xBE.
            f.write(~served[0]);
        }

        rowButton("产品手册.txt").performClick(); // 开始
        AppDriver.waitFor(() -> true, 100);
        // Resuming queues a new service start, delivered here.
        runServices();
        AppDriver.waitFor(item::isFinished, 10000);
        byte[] local = Files.readAllBytes(part.toPath());
        // The marked first byte survived, so the resumed transfer did not rewrite from offset 0.
        // The byte is then restored before the whole file is compared.
        assertEquals((byte) ~served[0], local[0]);
        local[0] = served[0];
        assertArrayEquals(served, local);
    }

    @Test
    public void aFileWithAPercentSignInItsNameIsUploaded() throws Exception {
        byte[] content = "完成率 80%\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Environment.getExternalStorageDirectory(), "进度80%完成.txt").toPath(), content);
        openDocuments();
        DocsDriver.open(doc, "我的文档", "项目资料");
        DocsDriver.open(doc, "项目资料", "合同");
        AllFileActivity files = openAllFiles().get();
        selectLocal(files, "进度80%完成.txt");
        files.findViewById(R.id.btnright).performClick();
        AppDriver.waitFor(files::isFinishing, 2000);

        runServices();
        String project = "D0C00000-0000-4000-8000-000000000003";
        AppDriver.waitFor(() -> {
            try {
                return DocsDriver.catalogue(backend, "(User)", project).contains("进度80%完成.txt");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        JSONObject file = serverFile(new JSONObject(DocsDriver.catalogue(backend, "(User)", project)), "进度80%完成.txt");
        assertArrayEquals(content, served(file.getString("RecordID")));
    }

    @Test
    public void aPausedDownloadWhosePartWasDeletedStartsAgainFromTheFirstByte() throws Exception {
        // A copy of 产品手册.txt under a name of its own: the transfer list keeps other tests' downloads.
        String id = "F11E0000-0000-4000-8000-000000000019";
        // Reuses the bytes of 产品手册.txt stored under record ...0009.
        byte[] served = served("F11E0000-0000-4000-8000-000000000009");
        Files.write(new File(backend.dataDir, "documents/" + id).toPath(), served);
        // Registers the copy in Doc_File as a company file under catalogue ...0002, the one the
        // test then opens as 产品资料.
        TaskDriver.sql(backend, "insert into Doc_File (RecordID, FileName, OwnerType, CatalogueID) values ('" + id
                + "', '产品说明书.txt', '(Company)', 'D0C00000-0000-4000-8000-000000000002')");
        openDocuments();
        DocsDriver.open(doc, "公司文档", "产品资料");
        DocsDriver.open(doc, "产品资料", "产品说明书.txt");
        DocsDriver.select(doc, "产品说明书.txt");
        doc.findViewById(R.id.mian_buttom_down).performClick();
        doc.findViewById(R.id.mian_buttom_detial).performClick();
        AppDriver.waitFor(() -> true, 100);
        runServices();
        LoadItem item = downloadItem("产品说明书.txt");
        DbDownload progress = DbDownload.getInstance(doc);
        long end = System.currentTimeMillis() + 30000;
        // Same wait as in the resume test: polls until the progress store has no entry for the
        // URL.
        while (progress.isHasInfors(item.getmUrl())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        File part = new File(item.getmFilePath());
        synchronized (progress) { // stops the transfer at its first block, as above
            while (part.length() == 0) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Runs posted main-looper work while waiting for the first bytes of the part file.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            rowButton("产品说明书.txt").performClick(); // 暂停
        }
        AppDriver.waitFor(() -> !item.getmDownloader().isDownloading(), 2000);
        Thread.sleep(200); // the paused transfer records its last block and ends
        // Deletes the partial file after the pause, so the next start finds no part on disk.
        assertTrue(part.delete());

        rowButton("产品说明书.txt").performClick(); // 开始
        AppDriver.waitFor(() -> true, 100);
        runServices();
        AppDriver.waitFor(item::isFinished, 10000);
        // A full byte match means the transfer refilled the file from its first byte and not only
        // from the recorded offset.
        assertArrayEquals(served, Files.readAllBytes(part.toPath()));
    }
}
