/*
 * Drives the approval screens against a stub backend: the board's approval tile, the module bar
 * and task queue, a task's detail record and its field cells, nested detail tables, accept and
 * veto, and module attachments through download and mail. Each test starts from examineIntent,
 * which openBoard captures, and rebuilds the queue screen with openExamine whenever it needs the
 * server's current state. Screens that follow a tap are taken from the started Intent with
 * openNext and built by Robolectric. Most checks then wait for asynchronous loads through
 * AppDriver.waitFor.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.Function;
import com.bribevan.entity.TaskInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Approvals and module attachments from the board's approval tile; admin approves AP-0001 and AP-0002. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalFlowTest {

    private StubBackend backend;
    /**
     * The Intent that the approval tile starts. Every queue screen is built fresh from it, so each
     * one sees the server's state at that moment.
     */
    private Intent examineIntent;

    @Before
    public void openBoard() throws Exception {
        // Accepting and vetoing change the server's queues, so every test gets a fresh backend.
        backend = new StubBackend();
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        // The tile is found by the name of the Function in its tag, matched against the
        // taskExamine string.
        View tile = findTile(board.getWindow().getDecorView(), board.getString(R.string.taskExamine));
        tile.performClick();
        examineIntent = shadowOf(board).getNextStartedActivity();
        assertEquals(TaskExamineActivity.class.getName(), examineIntent.getComponent().getClassName());
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    @Test
    public void moduleQueueOpensARecordWithItsFieldsImageAndLinks() throws Exception {
        TaskExamineActivity examine = openExamine();
        LinearLayout modules = examine.findViewById(R.id.classesBar);
        assertEquals(2, modules.getChildCount());
        assertEquals("费用报销", ((TextView) modules.getChildAt(0)).getText().toString());
        ListView queue = examine.findViewById(R.id.warnList);
        assertEquals("AP-0001", ((TaskInfo) queue.getAdapter().getItem(0)).getTaskID());
        // Tapping a module reloads the queue for that module, so the first task changes from
        // AP-0001 to AP-0002 and back. The load is asynchronous, hence the waits.
        modules.getChildAt(1).performClick();
        AppDriver.waitFor(() -> "AP-0002".equals(((TaskInfo) queue.getAdapter().getItem(0)).getTaskID()), 10000);
        modules.getChildAt(0).performClick();
        AppDriver.waitFor(() -> "AP-0001".equals(((TaskInfo) queue.getAdapter().getItem(0)).getTaskID()), 10000);

        TaskDetailActivity detail = openRow(examine, 0);
        Map<String, View> cells = cells(detail);
        // Caption keys include the trailing colon, as the captions are shown on screen.
        assertEquals("BX20150414001", text(cells.get("单号:")));
        assertEquals("2380.5", text(cells.get("金额:")));
        assertEquals("上海客户拜访出差 3 天，含往返车票、住宿和餐补。", ((EditText) cells.get("事由:")).getText().toString());
        assertEquals("是", text(cells.get("已借款:")));
        assertFalse(cells.containsKey("审批人:")); // Visible false
        ImageView invoice = (ImageView) cells.get("发票:");
        // The picture is expected in the folder from GridDetailActivity.getWarmFujianPath, under
        // the server's file name. Its bytes must equal the copy under dataDir/file.
        File picture = new File(GridDetailActivity.getWarmFujianPath(detail), "EXP-2015-0042-invoice.png");
        AppDriver.waitFor(invoice::hasOnClickListeners, 10000); // set once the picture is on disk
        assertArrayEquals(Files.readAllBytes(new File(backend.dataDir, "file/EXP-2015-0042-invoice.png").toPath()),
                Files.readAllBytes(picture.toPath()));

        // The phone cell starts ACTION_DIAL with a tel: URI of the shown number, so it opens the
        // dialer instead of placing a call.
        cells.get("电话:").performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
        // The e-mail cell opens the app's own mail editor and passes the address in the
        // mailaddress extra.
        cells.get("邮箱:").performClick();
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(MailEditActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals("zhangsan@bribevan.com", mail.getStringExtra("mailaddress"));
        // The address cell shows a popup of map choices instead of starting an activity, so the
        // popup is read from the application shadow.
        cells.get("出差地址:").performClick();
        PopupWindow maps = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(maps.isShowing());
        assertEquals(View.VISIBLE, maps.getContentView().findViewById(R.id.textview_gaoded).getVisibility()); // not installed
    }

    @Test
    public void detailTableRowOpensAndItsOwnChildTableListsItsRows() throws Exception {
        TaskDetailActivity detail = openRow(openExamine(), 0);
        LinearLayout tabs = detail.findViewById(R.id.tebs);
        assertEquals(1, tabs.getChildCount());
        tabs.getChildAt(0).findViewById(R.id.tebtext).performClick();
        TaskGridListActivity grid = openNext(detail, TaskGridListActivity.class);
        LinearLayout rows = grid.findViewById(R.id.grid_rows);
        AppDriver.waitFor(() -> rows.getChildCount() > 0, 10000);
        // Three rows, each followed by a line; RecordID and the mfGraphic scan are not columns.
        assertEquals(6, rows.getChildCount());
        assertEquals("[日期, 项目, 金额]", texts(grid.findViewById(R.id.grid_head)));
        assertEquals("[2015-04-08, 往返高铁, 1106]", texts(rows.getChildAt(0)));

        // The sub screen receives the tapped row as JSON in the detial extra, spelled the way the
        // app reads it.
        rows.getChildAt(0).performClick();
        TaskSubDetailActivity sub = openNext(grid, TaskSubDetailActivity.class);
        assertEquals("EXP-2015-0042-1", new JSONObject(sub.getIntent().getStringExtra("detial")).getString("RecordID"));
        assertEquals("往返高铁", text(cells(sub).get("项目:")));

        // The row's own detail table lists the rows under this row, not the sub screen without "detial".
        LinearLayout subTabs = sub.findViewById(R.id.tebs);
        subTabs.getChildAt(0).findViewById(R.id.tebtext).performClick();
        TaskGridListActivity receipts = openNext(sub, TaskGridListActivity.class);
        LinearLayout receiptRows = receipts.findViewById(R.id.grid_rows);
        AppDriver.waitFor(() -> receiptRows.getChildCount() > 0, 10000);
        assertEquals("[G1234-0408, 铁路客票, 553]", texts(receiptRows.getChildAt(0)));
        // Four children, under the same row-plus-line layout, mean two receipt rows.
        assertEquals(4, receiptRows.getChildCount());
    }

    @Test
    public void acceptOneTaskAndVetoAnotherWithAReasonBothLeaveTheQueue() throws Exception {
        TaskDetailActivity detail = openRow(openExamine(), 0);
        detail.findViewById(R.id.accept).performClick();
        // Accepting AP-0001 closes the detail screen once the server has answered.
        AppDriver.waitFor(detail::isFinishing, 10000);

        // The emptied module is dropped and the next one shows.
        TaskExamineActivity examine = openExamine();
        assertEquals(1, ((LinearLayout) examine.findViewById(R.id.classesBar)).getChildCount());
        TaskDetailActivity second = openRow(examine, 0);
        // The Task_Info extra carries the row's parcelled TaskInfo, which here is the only task
        // left.
        assertEquals("AP-0002", second.getIntent().<TaskInfo>getParcelableExtra("Task_Info").getTaskID());
        veto(second, "预算超标，请重新询价");

        // This screen is built directly rather than with openExamine, because that helper waits
        // for a non-empty queue and would time out now that both tasks are gone.
        TaskExamineActivity empty = Robolectric.buildActivity(TaskExamineActivity.class, examineIntent).setup().get();
        AppDriver.waitFor(() -> "没有信息".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(0, ((LinearLayout) empty.findViewById(R.id.classesBar)).getChildCount());
    }

    @Test
    public void vetoWithAnEmptyReasonClosesTheScreenButTheServerKeepsTheTask() throws Exception {
        TaskDetailActivity detail = openRow(openExamine(), 0);
        veto(detail, "");
        // The screen closed, yet a fresh queue still starts with AP-0001, so the task is still
        // queued.
        ListView queue = openExamine().findViewById(R.id.warnList);
        assertEquals("AP-0001", ((TaskInfo) queue.getAdapter().getItem(0)).getTaskID());
    }

    @Test
    public void moduleAttachmentDownloadsWithTheServersBytesAndGoesToMail() throws Exception {
        TaskDetailActivity detail = openRow(openExamine(), 0);
        View more = detail.getActionBar().getCustomView().findViewById(R.id.navRightBtn);
        // The attachment button becomes visible only after the detail has loaded, so the test
        // waits before reading its label.
        AppDriver.waitFor(() -> more.getVisibility() == View.VISIBLE, 5000);
        assertEquals("附件", ((TextView) more).getText().toString());
        more.performClick();
        AttachmentActivity list = openNext(detail, AttachmentActivity.class);
        LinearLayout files = list.findViewById(R.id.mail_fujian_lyaer);
        AppDriver.waitFor(() -> files.getChildCount() == 2, 10000);
        assertEquals("行程单.txt", ((TextView) files.getChildAt(0).findViewById(R.id.fujian_name)).getText().toString());

        files.getChildAt(0).performClick();
        FuJianDowanloadActivity download = openNext(list, FuJianDowanloadActivity.class);
        // The server keeps this attachment at dataDir/ModuleAttachment/1, and the download screen
        // names its local target in the path extra.
        byte[] served = Files.readAllBytes(new File(backend.dataDir, "ModuleAttachment/1").toPath());
        File local = new File(download.getIntent().getStringExtra("path"));
        View done = download.findViewById(R.id.fujian_download_f_size);
        // The size view turning visible marks a finished download, after which the local bytes
        // must equal the served ones.
        AppDriver.waitFor(() -> done.getVisibility() == View.VISIBLE, 10000);
        assertArrayEquals(served, Files.readAllBytes(local.toPath()));

        // The right button opens a popup menu. Its mail button hands the file on with the local
        // path in Path and the byte count in Size.
        download.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_pick_photo3).performClick();
        Intent mail = shadowOf(download).getNextStartedActivity();
        assertEquals(MailEditActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(local.getPath(), mail.getStringExtra("Path"));
        assertEquals(served.length, mail.getLongExtra("Size", 0));
    }

    private TaskExamineActivity openExamine() {
        TaskExamineActivity examine = Robolectric.buildActivity(TaskExamineActivity.class, examineIntent).setup().get();
        ListView queue = examine.findViewById(R.id.warnList);
        // The wait succeeds only once at least one task is listed; with an empty server queue it
        // runs out instead.
        AppDriver.waitFor(() -> queue.getAdapter() != null && queue.getAdapter().getCount() > 0, 10000);
        return examine;
    }

    /** Taps a queue row and opens the detail it starts, once its fields are shown. */
    private TaskDetailActivity openRow(TaskExamineActivity examine, int row) {
        ListView queue = examine.findViewById(R.id.warnList);
        // performItemClick needs the row's view, so it is built from the adapter; both position
        // and id are the row index.
        queue.performItemClick(queue.getAdapter().getView(row, null, queue), row, row);
        TaskDetailActivity detail = openNext(examine, TaskDetailActivity.class);
        // In the detail screen the same warnList id names a LinearLayout of field cells, which is
        // filled asynchronously.
        LinearLayout fields = detail.findViewById(R.id.warnList);
        AppDriver.waitFor(() -> fields.getChildCount() > 0, 10000);
        return detail;
    }

    private static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the Intent from the shadow's queue, so each call returns
        // the next screen that was started. The class check fails at once when a tap started a
        // different screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Vetoes through the reason dialog and waits for the screen to close. */
    private static void veto(Activity detail, String reason) {
        // The veto button opens a reason dialog; the content field takes the reason and summit
        // sends it.
        detail.findViewById(R.id.veto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(reason);
        dialog.findViewById(R.id.summit).performClick();
        AppDriver.waitFor(detail::isFinishing, 10000);
    }

    /** The field cells of a detail screen: caption ("单号:") to its value view. */
    private static Map<String, View> cells(Activity detail) {
        // Insertion order keeps the screen's order. Children without a name view are skipped, and
        // a repeated caption keeps the last value view.
        Map<String, View> out = new LinkedHashMap<String, View>();
        LinearLayout list = detail.findViewById(R.id.warnList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name != null) {
                out.put(name.getText().toString(), list.getChildAt(i).findViewById(R.id.value));
            }
        }
        return out;
    }

    private static String text(View v) {
        // Throws ClassCastException for value views that are not TextViews, such as the invoice
        // ImageView.
        return ((TextView) v).getText().toString();
    }

    /** The texts of a row's cells, as "[a, b]". */
    private static String texts(View row) {
        StringBuilder b = new StringBuilder("[");
        // Every child must be a TextView; three cells a, b and c give "[a, b, c]".
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            b.append(i > 0 ? ", " : "").append(text(((ViewGroup) row).getChildAt(i)));
        }
        return b.append("]").toString();
    }

    private static View findTile(View v, String name) {
        // Searches depth first and returns the first view whose tag is a Function with this name,
        // or null when none matches.
        if (v.getTag() instanceof Function && name.equals(((Function) v.getTag()).getName())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findTile(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
