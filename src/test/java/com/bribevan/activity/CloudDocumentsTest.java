/*
 * Tests of the cloud documents screen, run against one stub backend that serves every test in the
 * class, so what a test changes on the server stays there for the others. Each test logs in, opens
 * the screen through DocsDriver and moves between folders by tapping rows; the back key steps up.
 * After each action a test waits for the list the app shows, and it also reads the server's own
 * folder listing through DocsDriver.catalogue, which uses a separate session. A test that starts
 * another screen builds that screen from the started intent, because Robolectric does not launch
 * it.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.LocalDocumentItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** Cloud documents from the board's documents icon, against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class CloudDocumentsTest {

    /**
     * The id under which the backend keeps the picture's bytes in its documents directory; the
     * download test compares the app's local copy with that file.
     */
    private static final String PICTURE = "F11E0000-0000-4000-8000-000000000008";
    private static StubBackend backend;
    private ActivityController<MainDocumentActivity> controller;
    private MainDocumentActivity doc;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** The user leaves the document screen (its folder path is static). */
    @After
    public void leaveDocuments() {
        // JUnit makes a new instance for each test, so controller is still null when a test fails
        // before openDocuments assigns it.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void openDocuments() {
        controller = DocsDriver.openDocuments(backend);
        doc = controller.get();
    }

    private List<String> names() {
        return DocsDriver.names(doc);
    }

    private void open(String name, String expect) {
        DocsDriver.open(doc, name, expect);
    }

    private void select(String name) {
        DocsDriver.select(doc, name);
    }

    /**
     * The folder title lives in the action bar's custom view, not in the activity title, and names
     * the folder now listed.
     */
    private String navTitle() {
        return ((TextView) doc.getActionBar().getCustomView().findViewById(R.id.navTitle)).getText().toString();
    }

    /**
     * Goes through DocsDriver's second login, so the answer is the server's state even while the
     * app's admin session stays open.
     */
    private static String server(String path, String... params) throws Exception {
        return DocsDriver.server(backend, path, params);
    }

    private static String catalogue(String type, String parent) throws Exception {
        return DocsDriver.catalogue(backend, type, parent);
    }

    /**
     * Each back press goes up one level: 项目资料 → 我的文档 → the three spaces. A third press at the top
     * finishes the screen instead of moving.
     */
    @Test
    public void browseIntoFoldersAndBackUp() {
        openDocuments();
        open("我的文档", "项目资料");
        assertTrue(names().contains("个人简历.txt"));
        open("项目资料", "需求说明.txt");
        assertEquals("项目资料", navTitle());
        doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.waitFor(() -> names().contains("个人简历.txt"), 10000);
        assertEquals("我的文档", navTitle());
        doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.waitFor(() -> names().contains("共享文档"), 10000);
        doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(doc.isFinishing());
    }

    @Test
    public void searchFindsByPartOfTheNameAndDeletesFromTheResults() throws Exception {
        openDocuments();
        open("公司文档", "规章制度");
        open("规章制度", "考勤制度.txt");
        // The search runs inside 规章制度, so only 考勤制度.txt matches the part 考勤 of its name.
        AppDriver.type(doc, R.id.item_search_edit, "考勤");
        doc.findViewById(R.id.item_search).performClick();
        AppDriver.waitFor(() -> names().equals(List.of("考勤制度.txt")), 10000);

        select("考勤制度.txt");
        doc.findViewById(R.id.mian_buttom_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> names().isEmpty(), 10000);
        // The server's listing of the folder that held the file: the deleted file is gone and its
        // neighbour 员工手册 is still there, so only the selected row was deleted.
        String folder = catalogue("(Company)", "D0C00000-0000-4000-8000-000000000001");
        assertFalse(folder, folder.contains("考勤制度"));
        assertTrue(folder.contains("员工手册"));
    }

    @Test
    public void newFolderIsCreatedOnTheServerAndListed() throws Exception {
        openDocuments();
        open("我的文档", "项目资料");
        open("项目资料", "需求说明.txt");
        doc.findViewById(R.id.item_new).performClick();
        Intent create = shadowOf(doc).getNextStartedActivity();
        // The folder-name screen is started by intent and has to be built by hand. Its finishing
        // is the sign that the create call has ended.
        CreatFloadActivity screen = Robolectric.buildActivity(CreatFloadActivity.class, create).setup().get();
        AppDriver.type(screen, R.id.new_name_edit, "周报");
        screen.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        AppDriver.waitFor(screen::isFinishing, 10000);

        String folder = catalogue("(User)", "D0C00000-0000-4000-8000-000000000003");
        // The name is checked with its quotes so that it matches only a whole listed name.
        assertTrue(folder, folder.contains("\"周报\""));
        // The server already has the folder, but the document screen lists it only after it is
        // paused and resumed.
        controller.pause().resume();
        AppDriver.waitFor(() -> names().contains("周报"), 10000);
    }

    @Test
    public void renameAndDeleteChangeTheServersTree() throws Exception {
        openDocuments();
        open("公司文档", "产品资料");
        open("产品资料", "产品目录2015.txt");
        select("产品目录2015.txt");
        doc.findViewById(R.id.mian_buttom_more).performClick();
        doc.findViewById(R.id.mian_reneme_layer_select).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("产品目录2016");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> names().contains("产品目录2016.txt"), 10000);
        assertTrue(catalogue("(Company)", "D0C00000-0000-4000-8000-000000000002").contains("产品目录2016.txt"));

        doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.waitFor(() -> names().contains("产品资料"), 10000);
        select("产品资料");
        doc.findViewById(R.id.mian_buttom_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !names().contains("产品资料"), 10000);
        // An empty parent id asks for the top of the company space, where the deleted folder must
        // no longer be listed.
        assertFalse(catalogue("(Company)", "").contains("产品资料"));
        // Deleting the folder also removes the file the backend stored under this id in its data
        // directory.
        assertFalse(new File(backend.dataDir, "documents/F11E0000-0000-4000-8000-000000000003").exists());
    }

    @Test
    public void aFileOpensAfterItsDownloadAndIsSavedSentAndShared() throws Exception {
        // Registers free space for external storage on the shadow file system, so the download
        // finds room there.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        openDocuments();
        open("我的文档", "团队合影.png");
        // A file row has no listing to wait for; tapping it starts the file screen instead.
        open("团队合影.png", null);
        DocumentOperActivity oper = Robolectric.buildActivity(DocumentOperActivity.class,
                shadowOf(doc).getNextStartedActivity()).setup().get();
        // The file screen starts the viewer only after the download, so any started intent means
        // the bytes are on disk.
        AppDriver.waitFor(() -> shadowOf(oper).peekNextStartedActivity() != null, 10000);
        Intent view = shadowOf(oper).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        byte[] served = Files.readAllBytes(new File(backend.dataDir, "documents/" + PICTURE).toPath());
        File local = new File(view.getData().getPath());
        // The viewer's data URI points at the downloaded copy, which must match the served file
        // byte for byte.
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));

        menu(oper, R.id.btn_pick_photo);
        File target = new File(Environment.getExternalStorageDirectory(), "备份");
        // mkdirs returns true only when it creates the folder, so 备份 is new and can only have come
        // from this test.
        assertTrue(target.mkdirs());
        MailSaveFujianActivity save = Robolectric.buildActivity(MailSaveFujianActivity.class,
                shadowOf(oper).getNextStartedActivity()).setup().get();
        ListView folders = save.findViewById(R.id.file_List);
        AppDriver.waitFor(() -> folders.getAdapter() != null, 2000);
        int i = 0;
        // Scans rows by name until 备份. If the folder were not listed, getItem would fail past the
        // end.
        while (!((LocalDocumentItem) folders.getAdapter().getItem(i)).getmName().equals("备份")) {
            i++;
        }
        folders.performItemClick(null, i, i);
        save.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        // The copy is checked straight after the confirm button, so the save must finish on that
        // click.
        assertArrayEquals(served, Files.readAllBytes(new File(target, "团队合影.png").toPath()));

        // Sending by mail hands the downloaded path to the mail editor and flags it as an
        // attachment.
        menu(oper, R.id.btn_pick_photo3);
        Intent mail = shadowOf(oper).getNextStartedActivity();
        assertEquals(MailEditActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(local.getPath(), mail.getStringExtra("Path"));
        assertTrue(mail.getBooleanExtra("sendfujian", false));

        // The share stand-in opens no board and reports nothing shared.
        menu(oper, R.id.btn_pick_photo2);
        // Gives any work started by the share button time to run before the checks that nothing
        // started and no success toast.
        AppDriver.waitFor(() -> true, 200);
        assertEquals(null, shadowOf(oper).getNextStartedActivity());
        assertFalse("分享成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Taps "更多" on the file screen, then a button of its menu. */
    private static void menu(DocumentOperActivity oper, int button) {
        oper.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        // The menu is a popup window, found through the application's shadow and not in the
        // activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(button).performClick();
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        openDocuments();
        open("公司文档", "规章制度");
        // Creates the folder on the server only, with a fixed record id, so the app's list is
        // stale until it reloads.
        server("App/Document/CreateDirectory.html", "Name", "通知公告", "OwnerType", "(Company)", "ParentID", "",
                "OwnerID", "", "RecordID", "D0C00000-0000-4000-8000-0000000000AA");
        View pull = doc.findViewById(R.id.mail_pull_refresh_view);
        long t = android.os.SystemClock.uptimeMillis();
        // Touch y positions: down at 100, two moves to 400 and 700, and the up stays at 700
        // through Math.min(k, 2), 50 ms apart, a 600-pixel pull down.
        int[] ys = {100, 400, 700};
        for (int k = 0; k < 4; k++) {
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50, action, 100, ys[Math.min(k, 2)], 0));
        }
        AppDriver.waitFor(() -> names().contains("通知公告"), 10000);
    }

    @Test
    public void newFolderDownloadAndDeleteAreRefusedWhereTheCodeRefusesThem() {
        openDocuments();
        doc.findViewById(R.id.item_new).performClick();
        assertEquals("此处不可新建文件夹", ShadowToast.getTextOfLatestToast());
        // At the top level the new-folder button only shows a toast and starts no screen.
        assertEquals(null, shadowOf(doc).getNextStartedActivity());

        open("共享文档", "销售共享");
        doc.findViewById(R.id.item_new).performClick();
        // Inside 共享文档 a new folder is also refused, but the test checks only that no screen
        // starts.
        assertEquals(null, shadowOf(doc).getNextStartedActivity());
        select("销售共享");
        doc.findViewById(R.id.mian_buttom_down).performClick();
        assertEquals("不能下载文件夹", ShadowToast.getTextOfLatestToast());
        // A refused download ends selection mode, so the row is selected again before delete.
        AppDriver.waitFor(() -> !MainDocumentActivity.edit, 2000);
        select("销售共享");
        doc.findViewById(R.id.mian_buttom_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true, 300);
        assertEquals("此处文件不可删除", ShadowToast.getTextOfLatestToast());
        // The selection bar stays open (MainDocumentActivity.edit is static): back closes it.
        doc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After the refused delete, selection mode stays on until back is pressed.
        AppDriver.waitFor(() -> !MainDocumentActivity.edit, 2000);
    }
}
