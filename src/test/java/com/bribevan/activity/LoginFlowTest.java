/*
 * Exercises the server list and the login screen against one StubBackend that all tests of the
 * class share, started before the first and closed after the last. Servers are registered through
 * AppDriver.addServer with the stub's port; the tests then check the server list and login
 * spinner, deletion by long press, and the outcome of a right, a wrong and an empty login.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Spinner;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.Function;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.ServerInfo;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Static because it lives for the whole class; sessions and servers added by one test stay for
     * the next.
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

    @Test
    public void addedServerShowsInTheListAndTheLoginSpinner() {
        AppDriver.addServer("总部", backend.port);
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.serverList);
        // Row 0 is the header.
        ServerInfo added = null;
        // Starts at 1 to skip the header row; with several rows of the name, the last one wins.
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            ServerInfo row = (ServerInfo) rows.getAdapter().getItem(i);
            if (row.getName().equals("总部")) {
                added = row;
            }
        }
        // The port is stored as text, so it is compared with String.valueOf.
        assertEquals(String.valueOf(backend.port), added.getPort());

        LoginActivity login = AppDriver.openLogin().get();
        Spinner spinner = login.findViewById(R.id.serverSpinner);
        boolean listed = false;
        for (int i = 0; i < spinner.getCount(); i++) {
            // One matching item anywhere in the spinner is enough.
            listed |= spinner.getItemAtPosition(i).toString().equals("总部");
        }
        assertTrue(listed);
    }

    @Test
    public void longPressDeletesAServerAndOpensNothingElse() {
        AppDriver.addServer("旧服务器", backend.port);
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.serverList);
        // Child views exist only after layout; once every adapter row has one, child index equals
        // adapter position.
        AppDriver.waitFor(() -> rows.getChildCount() == rows.getAdapter().getCount(), 2000);
        // A finger's long press on the server's row: down, held past the long-press time, up.
        View row = rows.getChildAt(names(rows).indexOf("旧服务器"));
        // The touch goes to the row's centre in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper for three long-press timeouts lets the posted long-press callback
        // fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * ViewConfiguration.getLongPressTimeout()));
        // The up event keeps the down time t, so both belong to one gesture.
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No activity started, so the long press did not also count as a tap.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertFalse(names(rows).contains("旧服务器"));
        // The server is gone from the database too, not only from the list.
        for (ServerInfo left : DBHelper.getInstance(list).scanServer()) {
            assertFalse(left.getName().equals("旧服务器"));
        }
    }

    /** The names of the list's rows; row 0, the header, has none. */
    private static ArrayList<String> names(ListView rows) {
        ArrayList<String> names = new ArrayList<String>();
        // The empty placeholder lines indexes up with adapter positions, so indexOf gives a row's
        // position.
        names.add("");
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            names.add(((ServerInfo) rows.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void rightPasswordOpensTheBoardWithTheServersTiles() {
        // loginToBoard returns the intent that opens the board, which carries the tiles as
        // Function parcelables under FUNCS.
        Intent board = AppDriver.loginToBoard(backend, "admin", "123456");
        ArrayList<Function> funcs = board.getParcelableArrayListExtra(LoginActivity.FUNCS);
        ArrayList<String> captions = new ArrayList<String>();
        for (Function f : funcs) {
            captions.add(f.getName());
        }
        // The full caption list is the failure message, so a miss shows what came back.
        assertTrue(captions.toString(), captions.contains("销售额"));
        assertTrue(captions.contains("库存报表"));
        // The first HINT value must match what the stub serves.
        assertEquals(2, board.getIntArrayExtra(LoginActivity.HINT)[0]);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndOpensNothing() {
        AppDriver.addServer("stub", backend.port);
        LoginActivity login = AppDriver.openLogin().get();
        // A null result means no board was opened within 4000 ms.
        assertNull(AppDriver.login(login, "admin", "wrong", 4000));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyUserNameIsRefused() {
        AppDriver.addServer("stub", backend.port);
        LoginActivity login = AppDriver.openLogin().get();
        // The expected toast is the screen's message for an empty name.
        assertNull(AppDriver.login(login, "", "123456", 1500));
        assertEquals("用户名为空", ShadowToast.getTextOfLatestToast());
    }
}
