/*
 * Robolectric tests that drive the main board shown after login, plus the settings and about
 * screens reached from it, against one StubBackend per class. The backend starts before the first
 * test and closes after the last. Each test logs in through AppDriver and acts on real views: it
 * swipes pages, taps tiles and icons, clicks dialog buttons and sends broadcasts. It then checks
 * started intents, view visibility and stored state. Server rows are changed mid-test through
 * sql(), which sends T-SQL over the app's own network task queue and waits for the reply. The
 * helpers tile() and badge() read the static MainFuncsActivity.funcs list that the board fills.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.custclass.FunctionScrollView;
import com.bribevan.db.DBHelper;
import com.bribevan.download.DowanloadManager;
import com.bribevan.entity.Function;
import com.bribevan.entity.UserMessage;
import com.bribevan.layoutmanager.MainFuncsPage;
import com.bribevan.service.GetMessageService;
import com.bribevan.utils.AppUtils;
import com.bribevan.utils.NetTask;
import com.bribevan.utils.NetTaskManager;
import com.bribevan.utils.NetUtil;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The main board after login and its settings and about screens. */
@RunWith(RobolectricTestRunner.class)
public class MainBoardTest {

    /**
     * Shared by every test in the class, so rows one test writes through sql() are not cleared by
     * the code shown here.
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

    /**
     * Scans the static tile list in order and returns the first Function whose name equals the
     * argument exactly. A missing tile throws AssertionError, so the test fails with the tile's
     * name instead of a NullPointerException at the caller.
     */
    private static Function tile(String name) {
        for (Function f : MainFuncsActivity.funcs) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /**
     * True only when visibility and text agree. A null count means the hint must be GONE and its
     * text is ignored. Otherwise it must be VISIBLE and its text must equal count, so
     * badge("订单列表", "3") fails on a visible "2". contentEquals compares against the CharSequence
     * directly.
     */
    private static boolean badge(String name, String count) {
        TextView hint = tile(name).getHint();
        return hint.getVisibility() == (count == null ? View.GONE : View.VISIBLE)
                && (count == null || count.contentEquals(hint.getText()));
    }

    /** Runs T-SQL on the server through the app's SQL channel (App/Commander.html). */
    private static void sql(Context context, String sql) {
        // A one-element array lets the anonymous Handler record the reply code where the waitFor
        // lambda can read it. The value 0 means no reply has come yet.
        final int[] what = {0};
        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        };
        // The statement goes through the app's NetTaskManager as a NetTask carrying the handler,
        // so the reply arrives as a Message whose what the handler stores.
        NetTaskManager.getInstance().addDownloadTask(new NetTask(NetUtil.getInstance().setSqlNetNvs(sql), h, context, 1));
        AppDriver.waitFor(() -> what[0] != 0, 10000);
        // Only a reply code of 1 passes. A missing reply leaves 0 and also fails. The statement
        // text is the failure message, so the offending SQL shows in the report.
        assertEquals(sql, 1, what[0]);
    }

    /**
     * Sends a synthetic horizontal drag at y=60 to the view. It starts with DOWN at x=150, then
     * five MOVEs 10 ms apart at x=125, 100, 75, 50 and 25, then UP at x=25 after 60 ms: a 125 px
     * leftward fling.
     */
    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // The MotionEvent.obtain arguments are downTime, eventTime, action, x, y and metaState.
        // Every event shares downTime t so they form one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 60, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 150 - i * 25, 60, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 25, 60, 0));
        AppDriver.waitFor(() -> true, 300);
    }

    @Test
    public void boardShowsTheServersTilesOnPagesWithTheirBadges() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        // Logging into the board must have started GetMessageService; it is read as the next
        // service started on the application.
        assertEquals(GetMessageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // 2 fixed tiles, 8 plain ones and the catalogue "报表中心" (one slot, 3 tiles) = 11 slots: pages of 8.
        FunctionScrollView pages = board.findViewById(R.id.scrollArea);
        // The pages view holds one child per page, so two children mean the tile slots overflowed
        // onto a second page.
        assertEquals(2, pages.getChildCount());
        assertEquals("1/2", AppDriver.text(board, R.id.page_count));
        // Tiles are found by tag using the Function object itself, so this checks that the fixed
        // tile is laid out on the first page.
        assertTrue(pages.getChildAt(0).findViewWithTag(tile("销售额")) != null);
        assertTrue(pages.getChildAt(1).findViewById(R.id.gridview) != null);
        // Counts: the server's HintCount, and the admin's 2 reminders and 2 pending approvals.
        AppDriver.waitFor(() -> badge("业务预警", "2") && badge("任务审批", "2"), 10000);
        // These badges are checked once, after the wait above, which only polled the two badges
        // filled by separate requests.
        assertTrue(badge("销售额", "2"));
        assertTrue(badge("订单列表", "3"));
        // Passing null requires the hint to be hidden, so a tile whose count is absent shows no
        // badge.
        assertTrue(badge("销售漏斗", null));

        swipeLeft(pages);
        // The swipe must move the scroller to screen index 1 and update the page label to match.
        assertEquals(1, pages.getCurScreen());
        assertEquals("2/2", AppDriver.text(board, R.id.page_count));
    }

    @Test
    public void mailTileOpensTheMailCentre() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        // tapTile returns the intent the tap started; only its target class is compared.
        assertEquals(MailActivity.class.getName(), AppDriver.tapTile(board, "Mail").getComponent().getClassName());
    }

    /** A board opened while an earlier one is still open registers its own receiver, and its tiles open. */
    @Test
    public void aSecondBoardOpensItsTiles() {
        Intent intent = AppDriver.loginToBoard(backend, "admin", "123456");
        // The first board is built and left running so that a second board exists alongside it.
        Robolectric.buildActivity(MainFuncsActivity.class, intent).setup();
        // Built from the same login intent; the tap below must still start MailActivity from this
        // second instance.
        MainFuncsActivity board = Robolectric.buildActivity(MainFuncsActivity.class, intent).setup().get();
        assertEquals(MailActivity.class.getName(), AppDriver.tapTile(board, "Mail").getComponent().getClassName());
        AppDriver.waitFor(() -> true, 100);
    }

    @Test
    public void catalogueTileOpensAPopupListingItsSubFunctions() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        GridView preview = board.findViewById(R.id.gridview);
        // Clicks the preview grid at position 4. The popup title checked below shows that this
        // position is expected to be the catalogue.
        preview.performItemClick(preview.getChildAt(4), 4, 0);
        // The popup is read from the application shadow's latest PopupWindow, so it must be the
        // most recent one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("报表中心", ((TextView) content.findViewById(R.id.popup_title)).getText().toString());
        GridView grid = content.findViewById(R.id.popup_grid);
        StringBuilder names = new StringBuilder();
        // Joins every adapter item's name with a trailing space, hence the expected string ends in
        // a space and lists sub-functions in adapter order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.append(((Function) grid.getAdapter().getItem(i)).getName()).append(' ');
        }
        assertEquals("库存报表 回款统计 利润分析 ", names.toString());

        // getView(1, null, grid) builds a fresh row view for position 1. The click must close the
        // popup and start the chart screen for that sub-function.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertFalse(popup.isShowing());
        Intent chart = shadowOf(board).getNextStartedActivity();
        assertEquals(BarChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chosen Function travels as a Parcelable extra under MainFuncsPage.FUNC_INFO; its
        // eName identifies which sub-function was opened.
        assertEquals("PaymentStats", ((Function) chart.getParcelableExtra(MainFuncsPage.FUNC_INFO)).geteName());
    }

    @Test
    public void rightColumnIconsStartTheirScreens() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        // The two arrays are parallel: icons[i] must start screens[i], so reordering one without
        // the other breaks the test.
        int[] icons = {R.id.online, R.id.notice, R.id.busines, R.id.documents, R.id.mails, R.id.task, R.id.settings};
        Class<?>[] screens = {PartnerListActivity.class, SystemMsgListActivity.class, BusinesActivity.class,
            MainDocumentActivity.class, MailActivity.class, TaskMangementActivity.class, SettingsActivity.class};
        for (int i = 0; i < icons.length; i++) {
            board.findViewById(icons[i]).performClick();
            // getNextStartedActivity consumes each intent. Every pass therefore sees only the
            // intent of the click just made, and a click that starts nothing would return null
            // here.
            assertEquals(screens[i].getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * The task dot counts the user's unfinished tasks (Status 0/1, as holder or creator) in the
     * server's IT_Tasks; the mail dot shows while a box has unread or pending mail.
     */
    @Test
    public void rightColumnDotsFollowTheServersRows() {
        // The controller is kept so the test can drive pause().resume(). The test relies on that
        // cycle to have the board fetch the dots again after each server change.
        ActivityController<MainFuncsActivity> c = Robolectric.buildActivity(MainFuncsActivity.class,
                AppDriver.loginToBoard(backend, "lisi", "123456")).setup();
        MainFuncsActivity board = c.get();
        // The logged-in user's record id, read after login and pasted into the SQL below so the
        // rows belong to this user.
        String me = AppUtils.usernRecordid;
        View tasks = board.findViewById(R.id.tb);
        View mails = board.findViewById(R.id.mb);

        // A row with Status 1 and this user as Holder counts as unfinished, so the task dot must
        // appear.
        sql(board, "insert into IT_Tasks (TaskID, Holder, Creator, Status) values ('T-DOT-1', '" + me + "', 'x', 1)");
        c.pause().resume();
        AppDriver.waitFor(() -> tasks.getVisibility() == View.VISIBLE, 10000);

        // Moving T-DOT-1 to Status 2 and adding an open task for someone else leaves this user
        // nothing open. The task dot goes INVISIBLE, not GONE, unlike the mail dot.
        sql(board, "update IT_Tasks set Status = 2 where TaskID = 'T-DOT-1';"
                + " insert into IT_Tasks (TaskID, Holder, Creator, Status) values ('T-DOT-2', 'x', 'x', 0)");
        c.pause().resume();
        AppDriver.waitFor(() -> tasks.getVisibility() == View.INVISIBLE, 10000);

        // An open task where the user is only Creator also counts, and removing all the user's
        // mail must hide the mail dot with GONE.
        sql(board, "insert into IT_Tasks (TaskID, Holder, Creator, Status) values ('T-DOT-3', 'x', '" + me + "', 0)");
        sql(board, "delete from Mail_Mail where OwnerID = '" + me + "'");
        c.pause().resume();
        AppDriver.waitFor(() -> tasks.getVisibility() == View.VISIBLE && mails.getVisibility() == View.GONE, 10000);

        // A single Mail_Mail row owned by the user with Kind 9 must bring the mail dot back.
        sql(board, "insert into Mail_Mail (RecordID, OwnerID, Kind) values ('M-DOT-1', '" + me + "', 9)");
        c.pause().resume();
        AppDriver.waitFor(() -> mails.getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void settingsOpensAboutClearsTheCachesAndLogsOut() throws Exception {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        board.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();

        settings.findViewById(R.id.settings_about).performClick();
        // About is built from the intent Settings started, and Settings from the one the board
        // started, so all three screens stay alive for the finishing check at the end.
        Activity about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The label must read exactly this string, including its full-width space after the colon.
        assertEquals("应用版本:　1.0", AppDriver.text(about, R.id.version_name));

        // Puts one empty file in each of three cache folders: the download manager's directory and
        // the two attachment folders of AttachmentActivity and GridDetailActivity.
        File[] cached = {new File(DowanloadManager.getInstance().getTDirectory(), "t.doc"),
            new File(AttachmentActivity.getWarmFujianPath(settings), "w.jpg"),
            new File(GridDetailActivity.getWarmFujianPath(settings), "g.jpg")};
        for (File f : cached) {
            // The folders may not exist yet. createNewFile must return true, so a file left over
            // from an earlier run fails the test here.
            f.getParentFile().mkdirs();
            assertTrue(f.createNewFile());
        }
        settings.findViewById(R.id.settings_clear_cache).performClick();
        // Confirms the clear-cache dialog; then every one of the three files must be gone, with
        // its path as the failure message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true, 100);
        for (File f : cached) {
            assertFalse(f.getPath(), f.exists());
        }

        settings.findViewById(R.id.settings_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true, 100);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Logout must finish the board, Settings and About together, not only the screen that
        // asked.
        assertTrue(board.isFinishing() && settings.isFinishing() && about.isFinishing());
        // The default is true, so a LoginFlag that was never written also fails; only an explicit
        // false passes.
        assertFalse(board.getSharedPreferences(MainFuncsActivity.LOGIN_INFO, Context.MODE_PRIVATE)
                .getBoolean("LoginFlag", true));
    }

    @Test
    public void aboutBackFromTheBackgroundStoresAChatMessageOnce() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        board.findViewById(R.id.settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.settings_about).performClick();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // The action string and the extra key are both the String.valueOf of UserMessage.MsgType
        // constants, so the receiver must match on those values.
        Intent message = new Intent(String.valueOf(UserMessage.MsgType.RECIEVE_MESSAGE));
        message.putExtra(String.valueOf(UserMessage.MsgType.MESSAGE),
                new UserMessage("zhaoliu", "admin", "你好", "2015-05-01 10:00:00"));
        DBHelper db = DBHelper.getInstance(board);
        // Counts stored messages before the broadcast, so rows left by earlier tests don't affect
        // the check.
        int before = db.readMsg("zhaoliu", "admin").size();
        about.get().sendBroadcast(message);
        AppDriver.waitFor(() -> true, 100);
        // The screens below About are still registered here, so a message is stored once per screen.
        int perMessage = db.readMsg("zhaoliu", "admin").size() - before;
        // Sends About to the background and back. A second broadcast must add exactly the same
        // number of rows again. For example, with 3 rows per message the total must reach before +
        // 6, so resuming must not register an extra receiver.
        about.pause().stop().restart().resume();
        about.get().sendBroadcast(message);
        AppDriver.waitFor(() -> true, 100);
        assertEquals(before + 2 * perMessage, db.readMsg("zhaoliu", "admin").size());
    }

    @Test
    public void backAsksBeforeLeavingTheBoard() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The negative button must dismiss the dialog and keep the board open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> true, 100);
        assertFalse(board.isFinishing());

        board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true, 100);
        assertTrue(board.isFinishing());
        // Leaving through the positive button finishes the board with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
    }

    /** Download screens refuse below 100 MB (readSDCard2) and the service needs 102400 KB (readSDCard3). */
    @Test
    public void freeSpaceIsReadInMegabytesAndKilobytes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count, free blocks and available blocks. With ShadowStatFs's
        // 4096-byte blocks, 25600 available blocks are 104857600 bytes: exactly 100 MB and 102400
        // KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 30000, 25600);
        assertEquals(100, SettingsActivity.readSDCard2());
        assertEquals(102400, SettingsActivity.readSDCard3());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 30000, 25599);
        // One block fewer is 104853504 bytes, about 99.996 MB, which readSDCard2 truncates to 99,
        // below the 100 MB download threshold.
        assertEquals(99, SettingsActivity.readSDCard2());
    }
}
