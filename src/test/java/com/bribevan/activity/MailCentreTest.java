/*
 * Runs the mail screens against one StubBackend with seeded mails: box counts, paging, deletion,
 * approving and distributing, viewing another user's boxes, reading a mail and saving an
 * attachment. openCentre logs in through the board, waits for the background sender and user
 * lists, and builds MailActivity from the intent the mail tile starts; openBox does the same for a
 * box's list and waits for its first page. The backend lives for the whole class, so changes one
 * test makes on the server stay for the next.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.MailItem;
import com.bribevan.utils.MailPersonManageer;
import com.bribevan.widget.PullToRefreshView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Mail centre, box lists, delete and read, against the seeded mails of seed-mail.json. */
@RunWith(RobolectricTestRunner.class)
public class MailCentreTest {

    /**
     * Shared by every test; the seeded mails decide the counts and names asserted below.
     */
    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** Logs in, taps the board's mail icon and opens the mail centre it starts. */
    static ActivityController<MailActivity> openCentre(StubBackend backend, String user, String pass) {
        // Logs in through the screens, so the mail helper's lists load under this user's session.
        MainFuncsActivity board = AppDriver.openBoard(backend, user, pass);
        // The board loads the user's sender accounts and the internal users in the background.
        AppDriver.waitFor(() -> MailPersonManageer.getInstance().getmUserMailItems().size() > 1
                && MailPersonManageer.getInstance().getmSampleMailPersonItems().size() > 0, 10000);
        // The mail tile must start MailActivity, checked before building it.
        board.findViewById(R.id.mails).performClick();
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(MailActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller, not the activity, so a caller can drive its lifecycle.
        return Robolectric.buildActivity(MailActivity.class, intent).setup();
    }

    /** Logs out from any screen (as the settings screen does) and opens the centre as another user. */
    static MailActivity relogin(android.app.Activity any, StubBackend backend, String user, String pass) {
        // exitLogin starts LoginActivity, which is checked before the centre is opened again as
        // the new user.
        com.bribevan.utils.AppUtils.exitLogin(any);
        assertEquals(LoginActivity.class.getName(), shadowOf(any).getNextStartedActivity().getComponent().getClassName());
        return openCentre(backend, user, pass).get();
    }

    /** The row of a box in the mail centre. */
    static View box(MailActivity centre, String name) {
        // Rows without a title view are skipped; a missing box raises AssertionError.
        ViewGroup boxes = centre.findViewById(R.id.mail_box_layer);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            TextView title = boxes.getChildAt(i).findViewById(R.id.mail_box_name);
            if (title != null && title.getText().toString().equals(name)) {
                return boxes.getChildAt(i);
            }
        }
        throw new AssertionError("no box " + name);
    }

    /**
     * Returns "" when the count is hidden, so an empty result means the box shows no number.
     */
    static String count(MailActivity centre, String name) {
        TextView count = box(centre, name).findViewById(R.id.mail_box_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** Taps a box and opens the list it starts, waiting for the first page. */
    static MailDetialActivity openBox(MailActivity centre, String name) {
        box(centre, name).performClick();
        Intent intent = shadowOf(centre).getNextStartedActivity();
        MailDetialActivity list = Robolectric.buildActivity(MailDetialActivity.class, intent).setup().get();
        // mStartpos above zero, read by reflection, is taken as the first page having arrived.
        AppDriver.waitFor(() -> (Integer) ReflectionHelpers.getField(list, "mStartpos") > 0, 10000);
        return list;
    }

    static ListView rows(MailDetialActivity list) {
        return list.findViewById(R.id.mail_List);
    }

    static MailItem row(MailDetialActivity list, int i) {
        return (MailItem) rows(list).getAdapter().getItem(i);
    }

    @Test
    public void centreShowsTheServersCounts() {
        MailActivity centre = openCentre(backend, "wangwu", "654321").get();
        // Waits for one box's count and then reads the rest, so all counts are expected to land
        // together.
        AppDriver.waitFor(() -> count(centre, "内部箱").length() > 0, 10000);
        assertEquals("2", count(centre, "新客户"));
        assertEquals("1", count(centre, "老客户"));
        assertEquals("1", count(centre, "待批箱"));
        assertEquals("1", count(centre, "未联系"));
        assertEquals("1", count(centre, "内部箱"));
        // Empty means the approval box shows no count.
        assertEquals("", count(centre, "审批箱"));
    }

    @Test
    public void boxListsItsMailsPageByPage() {
        MailDetialActivity list = openBox(openCentre(backend, "zhangsan", "123456").get(), "新客户");
        assertEquals("新客户", ((TextView) list.getActionBar().getCustomView().findViewById(R.id.navTitle)).getText()
                .toString());
        // The first page holds 20 rows, newest first, starting from 询价 23.
        assertEquals(20, rows(list).getCount());
        assertEquals("询价 23", row(list, 0).getmMailName());
        list.onFooterRefresh((PullToRefreshView) list.findViewById(R.id.mail_pull_refresh_view));
        // The footer pull loads the next page: 20 plus 3 gives 23, ending with 询价 01.
        AppDriver.waitFor(() -> rows(list).getCount() == 23, 10000);
        assertEquals("询价 01", row(list, 22).getmMailName());
        // Everything is loaded: pulling again asks for nothing more.
        list.onFooterRefresh((PullToRefreshView) list.findViewById(R.id.mail_pull_refresh_view));
        // Used as a pause so any further load would have time to land.
        AppDriver.waitFor(() -> true, 500);
        assertEquals(23, rows(list).getCount());
    }

    @Test
    public void deletingTwoSelectedMailsRemovesThemOnTheServer() {
        MailActivity centre = openCentre(backend, "lisi", "123456").get();
        MailDetialActivity list = openBox(centre, "新客户");
        // lisi's new-customer box holds 3 mails.
        assertEquals(3, rows(list).getCount());
        ListView rows = rows(list);
        // A long press on row 0 starts selection with it, and the tap on row 2 adds a second; row
        // 1 is left.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        rows.performItemClick(null, 2, 2);
        // The bottom bar with delete shows only while mails are selected.
        assertEquals(View.VISIBLE, list.findViewById(R.id.mail_buttom_layer).getVisibility());
        list.findViewById(R.id.delete).performClick();
        // The rows go once the server delete answers, leaving 订单 2.
        AppDriver.waitFor(() -> rows.getCount() == 1, 10000);
        assertEquals("订单 2", row(list, 0).getmMailName());
        // A fresh list of the box has one mail; the two wait in the 删除箱.
        assertEquals(1, rows(openBox(centre, "新客户")).getCount());
        MailDetialActivity deleted = openBox(centre, "删除箱");
        assertEquals(2, rows(deleted).getCount());
    }

    @Test
    public void approvingAndDistributingMoveTheMailToItsNewBox() {
        MailActivity centre = openCentre(backend, "admin", "123456").get();
        MailDetialActivity approvals = openBox(centre, "审批箱");
        // Tapping an approval row opens MailShowShenpiActivity, built from the recorded intent.
        rows(approvals).performItemClick(null, 0, 0);
        MailShowShenpiActivity approve = Robolectric.buildActivity(MailShowShenpiActivity.class,
                shadowOf(approvals).getNextStartedActivity()).setup().get();
        approve.findViewById(R.id.mail_show_pass).performClick();
        AppDriver.waitFor(approve::isFinishing, 10000);
        // The approved mail leaves the approval list once the screen finishes.
        AppDriver.waitFor(() -> rows(approvals).getCount() == 0, 5000);

        MailDetialActivity waiting = openBox(centre, "未联系");
        rows(waiting).performItemClick(null, 0, 0);
        MailFenFaShowActivity distribute = Robolectric.buildActivity(MailFenFaShowActivity.class,
                shadowOf(waiting).getNextStartedActivity()).setup().get();
        distribute.findViewById(R.id.mail_show_state).performClick();
        // Item 1 of the state dialog moves the mail to the 联系中 box, as asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.waitFor(distribute::isFinishing, 10000);
        AppDriver.waitFor(() -> rows(waiting).getCount() == 0, 5000);
        assertEquals("咨询售后服务", row(openBox(centre, "联系中"), 0).getmMailName());

        // The sender finds the approved mail among the approved ones.
        MailActivity sender = relogin(distribute, backend, "zhangsan", "123456");
        // The sender's waiting-approval box is now empty, and the mail shows under approved.
        assertEquals(0, rows(openBox(sender, "待批箱")).getCount());
        assertEquals("报价单（待审批）", row(openBox(sender, "已批箱"), 0).getmMailName());
    }

    @Test
    public void viewingAnotherUsersMailboxListsTheirMailsWithoutDelete() {
        MailActivity centre = openCentre(backend, "admin", "123456").get();
        TextView user = centre.findViewById(R.id.mail_user);
        // The switch-user label becomes visible only after it loads for admin.
        AppDriver.waitFor(() -> user.getVisibility() == View.VISIBLE, 10000);
        user.performClick();
        // Item 1 selects the mailbox whose new-customer count is 12.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppDriver.waitFor(() -> count(centre, "新客户").equals("12"), 10000);
        assertEquals("当前邮箱：张三（点击切换）", user.getText().toString());
        MailDetialActivity list = openBox(centre, "新客户");
        assertEquals("询价 23", row(list, 0).getmMailName());
        // Only one's own mails can be deleted.
        rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), null, 0, 0);
        // The bar stays invisible, so delete is not offered on another user's mailbox.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mail_buttom_layer).getVisibility());
    }

    @Test
    public void openingAMailShowsItsBodyAndLowersTheUnreadCount() {
        // The controller is kept so the centre can be paused and resumed later.
        ActivityController<MailActivity> controller = openCentre(backend, "admin", "123456");
        MailActivity centre = controller.get();
        AppDriver.waitFor(() -> count(centre, "新客户").length() > 0, 10000);
        assertEquals("1", count(centre, "新客户"));
        MailDetialActivity list = openBox(centre, "新客户");
        // The first mail starts unread.
        assertTrue(!row(list, 0).isReaded());
        rows(list).performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(MailShowActivity.class.getName(), intent.getComponent().getClassName());
        MailShowActivity show = Robolectric.buildActivity(MailShowActivity.class, intent).setup().get();
        WebView body = show.findViewById(R.id.mail_show_webview);
        // The body is loaded through loadDataWithBaseURL in the background, so the test waits for
        // the call.
        AppDriver.waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null, 10000);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("本周销售额<b>12万</b>"));
        assertEquals("周报", AppDriver.text(show, R.id.mail_show_subject));
        // The list hears that the mail was read; the centre counts it no more.
        AppDriver.waitFor(() -> row(list, 0).isReaded(), 10000);
        // Pausing and resuming the centre makes it load its counts again.
        controller.pause().resume();
        AppDriver.waitFor(() -> count(centre, "新客户").isEmpty(), 10000);
        assertEquals("1", count(centre, "老客户"));
    }

    @Test
    public void savingAnAttachmentIntoTheFolderItLiesInKeepsIt() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Bribevan/Mail/Fujian/M1");
        // mkdirs must create the folder, so it is new at the start of the test.
        assertTrue(folder.mkdirs());
        File file = new File(folder, "报价单.txt");
        Files.write(file.toPath(), "单价 120".getBytes(StandardCharsets.UTF_8));
        // The save screen starts in the folder last chosen: here the one the download went to.
        RuntimeEnvironment.getApplication().getSharedPreferences(MailSaveFujianActivity.PATH_INFO, 0).edit()
                .putString("path", folder.getPath()).commit();
        // The path and name extras tell the save screen which file to save.
        MailSaveFujianActivity save = Robolectric.buildActivity(MailSaveFujianActivity.class,
                new Intent().putExtra("path", file.getPath()).putExtra("name", file.getName())).setup().get();
        // The right button of the custom action bar saves.
        save.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        // Saving into the folder the file already lies in leaves its content whole.
        assertEquals("单价 120", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("已保存到" + folder.getPath(), ShadowToast.getTextOfLatestToast());
    }
}
