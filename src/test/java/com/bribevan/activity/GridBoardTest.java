/*
 * Tests of the order grid opened from the board's OrderList tile, against one stub backend created
 * for the whole class. openGrid logs in, taps the tile, builds the grid screen from the tile's
 * intent and waits for the first page. rowsShown polls the number of row views until it equals a
 * given count, which is how every page load and search is awaited. Further tests cover paging by
 * button and by scrolling, the header and rows scrolling sideways together, keyword search, and
 * moving from a row to its record and on to a row of its detail table.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The grid tile "OrderList" lists the records of module 销售订单 (seed-warn.json) five to a
 * page, searched by keyword; a row opens its record and a row of its detail table.
 */
@RunWith(RobolectricTestRunner.class)
public class GridBoardTest {

    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** Logs in, taps the grid tile and waits for its first page. */
    private static GridListActivity openGrid() {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        Intent intent = AppDriver.tapTile(board, "OrderList");
        assertEquals(GridListActivity.class.getName(), intent.getComponent().getClassName());
        GridListActivity grid = Robolectric.buildActivity(GridListActivity.class, intent).setup().get();
        // A full first page is five rows.
        rowsShown(grid, 5);
        return grid;
    }

    private static ViewGroup rowsShown(GridListActivity grid, int rows) {
        ViewGroup body = grid.findViewById(R.id.gridRows);
        // Waits for an exact count, so 0 also serves to wait for an empty search result.
        AppDriver.waitFor(() -> body.getChildCount() == rows, 15000);
        return body;
    }

    @Test
    public void gridListsItsRowsUnderTheHeaderAndPagesOn() {
        GridListActivity grid = openGrid();
        // allText ends each text with a newline. The header's columns come in the same order as
        // each row's cells.
        assertEquals("订单号\n客户\n金额\n日期\n已付款\n销售员\n", AppDriver.allText(grid.findViewById(R.id.gridHead)));
        ViewGroup body = grid.findViewById(R.id.gridRows);
        assertEquals("SO-2015-0001\n远大贸易\n15800\n2015-04-01\n是\n张三\n", AppDriver.allText(body.getChildAt(0)));

        View more = grid.findViewById(R.id.gridMore);
        more.performClick();
        rowsShown(grid, 10);
        // After two pages of five the button stays visible, since more records remain.
        assertEquals(View.VISIBLE, more.getVisibility());
        // scrolling the rows down to their end loads the next (last) page
        ScrollView rows = grid.findViewById(R.id.gridBodyScroll);
        // Waits until the rows are laid out taller than the scroll view; before that, scrolling to
        // the end would not move.
        AppDriver.waitFor(() -> rows.getChildAt(0).getHeight() > rows.getHeight(), 5000);
        rows.scrollTo(0, rows.getChildAt(0).getHeight());
        // The third page adds only two rows (5 + 5 + 2 = 12) and is the last, so the more button
        // is hidden.
        rowsShown(grid, 12);
        assertEquals("SO-2015-0012\n明光照明\n2240\n2015-04-14\n否\n张三\n", AppDriver.allText(body.getChildAt(11)));
        assertEquals(View.GONE, more.getVisibility());

        // the header follows the rows sideways, and the rows the header
        AppDriver.waitFor(() -> body.getWidth() > 0, 5000);
        // Scrolling either side moves the other to the same x.
        grid.findViewById(R.id.gridRowsScroll).scrollTo(120, 0);
        assertEquals(120, grid.findViewById(R.id.gridHeadScroll).getScrollX());
        grid.findViewById(R.id.gridHeadScroll).scrollTo(40, 0);
        assertEquals(40, grid.findViewById(R.id.gridRowsScroll).getScrollX());
    }

    @Test
    public void keywordFindsTheMatchingRowsOnly() {
        GridListActivity grid = openGrid();
        EditText search = grid.findViewById(R.id.sText);
        search.setText("远大");
        // The search action on the keyboard submits the keyword and reloads from the first page.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewGroup body = rowsShown(grid, 1);
        assertTrue(AppDriver.allText(body).startsWith("SO-2015-0001\n远大贸易\n"));
        // One match fills less than a page, so there is no more button.
        assertEquals(View.GONE, grid.findViewById(R.id.gridMore).getVisibility());

        search.setText("没有这个客户");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rowsShown(grid, 0);
        // No match leaves no rows and shows the noInfoFind toast.
        assertEquals(grid.getString(R.string.noInfoFind), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowOpensItsRecordAndAChosenRowOfItsDetailTable() {
        GridListActivity grid = openGrid();
        ((ViewGroup) grid.findViewById(R.id.gridRows)).getChildAt(0).performClick();
        Intent intent = shadowOf(grid).getNextStartedActivity();
        assertEquals(GridDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The record screen is told which module the row belongs to.
        assertEquals("销售订单", intent.getStringExtra("Module"));

        GridDetailActivity detail = Robolectric.buildActivity(GridDetailActivity.class, intent).setup().get();
        View fields = detail.findViewById(R.id.warnList);
        // The fields load from the server, so the test waits for the order number before checking
        // the label-and-value pairs.
        AppDriver.waitFor(() -> AppDriver.allText(fields).contains("SO-2015-0001"), 15000);
        assertEquals("订单号:\nSO-2015-0001\n客户:\n远大贸易\n金额:\n15800\n日期:\n2015-04-01\n已付款:\n是\n销售员:\n张三\n",
                AppDriver.allText(fields));

        ((ViewGroup) detail.findViewById(R.id.tebs)).getChildAt(0).findViewById(R.id.tebtext).performClick();
        // Tapping a detail table's tab opens a chooser with one item per row of that table.
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("产品: 办公桌", shadowOf(choose).getItems()[0].toString());
        // Item 1 is the table's second row, 办公椅, whose fields the sub-detail screen shows.
        shadowOf(choose).clickOnItem(1);
        Intent sub = shadowOf(detail).getNextStartedActivity();
        assertEquals(GridSubDetailActivity.class.getName(), sub.getComponent().getClassName());
        assertEquals("销售订单", sub.getStringExtra("Module"));
        GridSubDetailActivity child = Robolectric.buildActivity(GridSubDetailActivity.class, sub).setup().get();
        assertEquals("产品:\n办公椅\n数量:\n20\n单价:\n300\n", AppDriver.allText(child.findViewById(R.id.warnList)));
    }
}
