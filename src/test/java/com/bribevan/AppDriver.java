package com.bribevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bribevan.activity.LoginActivity;
import com.bribevan.activity.MainFuncsActivity;
import com.bribevan.activity.ServerSettingsActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the app as a user would: servers, login, and waiting for the network threads. */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * Runs the main looper until the condition holds (the app's network threads post to it). The
     * time allowed is tripled, for slow or busy machines.
     */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + 3 * millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Adds a server through the server settings screen, as a user does. */
    public static void addServer(String name, int port) {
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        type(settings, R.id.serverNameEdit, name);
        type(settings, R.id.serverAddressEdit, "127.0.0.1");
        type(settings, R.id.serverPortEdit, String.valueOf(port));
        settings.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        assertTrue(settings.isFinishing());
    }

    /** Opens the launcher screen with external storage mounted, as on a device. */
    public static ActivityController<LoginActivity> openLogin() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bribevan");
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup();
    }

    /** Types user and password on the login screen, taps login and returns the screen started next, or null. */
    public static Intent login(LoginActivity login, String user, String pass, long millis) {
        type(login, R.id.usernameEdit, user);
        type(login, R.id.passwordEdit, pass);
        login.findViewById(R.id.login).performClick();
        long end = System.currentTimeMillis() + millis;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            waitFor(() -> true, 1000);
            next = shadowOf(login).getNextStartedActivity();
        }
        return next;
    }

    /** Adds the backend as a server, logs in and returns the intent that opens the main board. */
    public static Intent loginToBoard(StubBackend backend, String user, String pass) {
        addServer("stub", backend.port);
        LoginActivity login = openLogin().get();
        Intent board = login(login, user, pass, 20000);
        assertEquals("com.bribevan.activity.MainFuncsActivity", board.getComponent().getClassName());
        return board;
    }

    /** Logs in and opens the main board as the login screen does. */
    public static MainFuncsActivity openBoard(StubBackend backend, String user, String pass) {
        MainFuncsActivity board = Robolectric.buildActivity(MainFuncsActivity.class,
                loginToBoard(backend, user, pass)).setup().get();
        waitFor(() -> true, 500);
        return board;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the board tile of the function with this eName (Function.geteName) and returns the intent it started. */
    public static Intent tapTile(Activity board, String eName) {
        android.view.View tile = findTile(board.getWindow().getDecorView(), eName);
        assertTrue("no tile " + eName, tile != null);
        tile.performClick();
        return shadowOf(board).getNextStartedActivity();
    }

    /** The board tile (a view tagged with its Function) of the function with this eName, or null. */
    public static android.view.View findTile(android.view.View v, String eName) {
        if (v.getTag() instanceof com.bribevan.entity.Function
                && eName.equals(((com.bribevan.entity.Function) v.getTag()).geteName())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View found = findTile(g.getChildAt(i), eName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text shown under a view (visible TextViews, depth first), one per line. */
    public static String allText(android.view.View v) {
        StringBuilder out = new StringBuilder();
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.append(allText(g.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
