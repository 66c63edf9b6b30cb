/*
 * Checks the business-warning flow against one stub backend shared by the whole class: the board's
 * badge and tile, the reminder list, long-press dismissal, and a reminder's record down to a row
 * of its detail table. tapWarnings logs a user in and returns the Intent that the tile starts.
 * list builds a BussinessWarnActivity from that Intent as often as needed, so two screens can hold
 * the same rows. The dismissal test logs in as a different user from the reading tests.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.BussinessWarnItem;
import com.bribevan.entity.Function;
import com.bribevan.layoutmanager.MainFuncsPage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The business-warning tile, its list of the server's reminders (App_Reminder), dismissing
 * one, and a reminder's record with a row of its detail table (seed.json, seed-warn.json).
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessWarnTest {

    private static StubBackend backend;
    private MainFuncsActivity board;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** The board's tile for the function with this name. */
    private static View tile(View v, String name) {
        // Searches depth first for the view whose tag is a Function with this name, and returns
        // null if there is none.
        if (v.getTag() instanceof Function && name.equals(((Function) v.getTag()).getName())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tile(((ViewGroup) v).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Logs in, waits for the warning tile's badge (the board asks the server) and taps the tile. */
    private Intent tapWarnings(String user) {
        board = AppDriver.openBoard(backend, user, "123456");
        // wHint is a static field of MainFuncsPage, so it belongs to the board built last. It
        // turning visible marks the reminder count as loaded.
        AppDriver.waitFor(() -> MainFuncsPage.wHint.getVisibility() == View.VISIBLE, 15000);
        tile(board.getWindow().getDecorView(), board.getString(R.string.businessWarn)).performClick();
        return shadowOf(board).getNextStartedActivity();
    }

    /** Opens the warning list with this intent and waits for its rows. */
    private static ListView list(Intent intent, int rows) {
        BussinessWarnActivity warn = Robolectric.buildActivity(BussinessWarnActivity.class, intent).setup().get();
        ListView list = warn.findViewById(R.id.warnList);
        // The wait is for exactly this many rows, so a list that stays at any other count fails by
        // timeout.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows, 15000);
        return list;
    }

    private static BussinessWarnItem row(ListView list, String caption) {
        // Returns the first reminder with this caption, or null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BussinessWarnItem item = (BussinessWarnItem) list.getAdapter().getItem(i);
            if (item.getCaption().equals(caption)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void warningTileListsTheServersRemindersAndBadgesTheirCount() {
        Intent intent = tapWarnings("admin");
        assertEquals(BussinessWarnActivity.class.getName(), intent.getComponent().getClassName());
        // The badge shows the server's count of two reminders, and opening the list leaves it
        // unchanged.
        assertEquals("2", MainFuncsPage.wHint.getText().toString());

        ListView list = list(intent, 2);
        // newest first
        assertEquals("库存不足", ((BussinessWarnItem) list.getAdapter().getItem(0)).getCaption());
        assertEquals("A4 打印纸库存低于下限", row(list, "库存不足").getSubject());
        assertEquals("合同管理", row(list, "合同到期").getModule());
        // The adapter's own view for position 1 shows the older reminder's caption.
        View cell = list.getAdapter().getView(1, null, list);
        assertEquals("合同到期", ((TextView) cell.findViewById(R.id.caption)).getText().toString());
        assertEquals("2", MainFuncsPage.wHint.getText().toString());
    }

    /**
     * A dismissal the server agrees to removes the row there and on the server; one it refuses (the
     * reminder is gone already) leaves the row. The list then sets the badge to what is left.
     */
    @Test
    public void longPressDismissesTheReminderOnlyWhenTheServerAgrees() {
        Intent intent = tapWarnings("zhangsan");
        ListView first = list(intent, 2);
        // Both screens load before any dismissal, so both hold the same first reminder.
        ListView second = list(intent, 2);
        String serial = ((BussinessWarnItem) first.getAdapter().getItem(0)).getSerialID();

        dismissFirstRow(first);
        AppDriver.waitFor(() -> first.getAdapter().getCount() == 1, 15000);
        // The row left in the first screen is the other reminder.
        assertFalse(serial.equals(((BussinessWarnItem) first.getAdapter().getItem(0)).getSerialID()));
        // The second screen's first row is the reminder that was just deleted, so the server
        // refuses this dismissal.
        dismissFirstRow(second);
        // The condition turns true only after two seconds, which gives the refused dismissal time
        // to come back before the row count is checked.
        long end = System.currentTimeMillis() + 2000;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertEquals(2, second.getAdapter().getCount());

        // A fresh list shows only the older reminder, and the badge follows it down to 1.
        ListView again = list(intent, 1);
        assertEquals("合同到期", ((BussinessWarnItem) again.getAdapter().getItem(0)).getCaption());
        assertEquals("1", MainFuncsPage.wHint.getText().toString());
    }

    /** Long-presses the first row (the press is consumed: no row opens) and confirms. */
    private void dismissFirstRow(ListView list) {
        // The listener is called directly with a null view and position 0. A true result means the
        // press was consumed.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(board.getString(R.string.deleteWarnMsg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aReminderOpensItsRecordAndARowOfItsDetailTable() {
        ListView list = list(tapWarnings("admin"), 2);
        BussinessWarnActivity warn = (BussinessWarnActivity) list.getContext();
        // The index of the contract reminder is looked up rather than assumed, because the list is
        // sorted newest first.
        int position = ((BussinessWarnItem) list.getAdapter().getItem(0)).getCaption().equals("合同到期") ? 0 : 1;
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(warn).getNextStartedActivity();
        assertEquals(WarnDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The item passed under WARN_INFO points to the contract record through its parent id.
        assertEquals("C-2015-001", ((BussinessWarnItem) intent.getParcelableExtra(BussinessWarnActivity.WARN_INFO)).getParentID());

        WarnDetailActivity detail = Robolectric.buildActivity(WarnDetailActivity.class, intent).setup().get();
        View fields = detail.findViewById(R.id.warnList);
        // Fields load asynchronously; the contract number appearing marks them as filled.
        AppDriver.waitFor(() -> AppDriver.allText(fields).contains("HT2014-0318"), 15000);
        String shown = AppDriver.allText(fields);
        assertTrue(shown, shown.contains("华东建材") && shown.contains("请联系客户续签") && shown.contains("年度框架合同，按季度结算。"));
        ViewGroup tabs = detail.findViewById(R.id.tebs);
        assertEquals(1, tabs.getChildCount());

        tabs.getChildAt(0).findViewById(R.id.tebtext).performClick();
        // peekNextStartedActivity leaves the Intent queued, so the wait does not consume it before
        // getNextStartedActivity reads it.
        AppDriver.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 15000);
        Intent sub = shadowOf(detail).getNextStartedActivity();
        assertEquals(WarnSubDetailActivity.class.getName(), sub.getComponent().getClassName());
        // Child_Flag names the detail table that was tapped.
        assertEquals("合同明细", sub.getStringExtra("Child_Flag"));
        WarnSubDetailActivity child = Robolectric.buildActivity(WarnSubDetailActivity.class, sub).setup().get();
        String row = AppDriver.allText(child.findViewById(R.id.warnList));
        // The row shows its item and 1200, but not its own row id C-2015-001-1.
        assertTrue(row, row.contains("防水涂料") && row.contains("1200") && !row.contains("C-2015-001-1"));
    }
}
