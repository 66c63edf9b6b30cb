/*
 * Boots the login screen under Robolectric and prints every visible text of its view tree. When a
 * server property is given, it goes on to fill in the server settings screen, log in through
 * AppDriver and print the main board as well. show prints a screen's class name and hands its
 * decor view to print, which walks the tree depth first. The login screen is built a second time
 * after the settings tap, so the second login starts after the server has been submitted.
 */
package com.bribevan;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevan.activity.LoginActivity;
import com.bribevan.activity.MainFuncsActivity;
import com.bribevan.activity.ServerSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, and prints which screen shows and its texts. Not part
 * of the test run (see README): with -Dserver=host:port -Duser=name -Dpass=password it adds that
 * server on the server settings screen, logs in and prints the main board too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        LoginActivity login = AppDriver.openLogin().get();
        show(login);
        String server = System.getProperty("server");
        // Without -Dserver the run stops after the first printout, because the remaining steps
        // need a host and a port.
        if (server == null) {
            return;
        }
        // The value must contain a colon: "host:8080" splits into ["host", "8080"]. A value
        // without a colon leaves a single element, and the port line throws
        // ArrayIndexOutOfBoundsException. The whole string also serves as the server's name.
        String[] hostPort = server.split(":");
        Activity settings = Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
        show(settings);
        AppDriver.type(settings, R.id.serverNameEdit, server);
        AppDriver.type(settings, R.id.serverAddressEdit, hostPort[0]);
        AppDriver.type(settings, R.id.serverPortEdit, hostPort[1]);
        settings.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
        login = AppDriver.openLogin().get();
        // Missing user or pass properties become empty strings, not null. A null result means no
        // next screen was started, and the latest toast is printed as the reason.
        Intent next = AppDriver.login(login, System.getProperty("user", ""), System.getProperty("pass", ""), 20000);
        if (next == null) {
            System.out.println("login failed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // The board is built from the Intent that the login produced, so it receives whatever
        // extras the login put there.
        Activity board = Robolectric.buildActivity(MainFuncsActivity.class, next).setup().get();
        AppDriver.waitFor(() -> true, 3000);
        show(board);
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String prefix) {
        // An invisible view ends the walk for its whole subtree, so the children of a hidden
        // container are never printed, even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews too. An empty input field is therefore shown by its
        // hint in brackets, and a field with neither text nor hint prints nothing.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) {
                System.out.println(prefix + text.getText());
            } else if (text.getHint() != null) {
                System.out.println(prefix + "[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The prefix is passed on unchanged, so every line has the same two-space indent
                // at any depth.
                print(group.getChildAt(i), prefix);
            }
        }
    }
}
