package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the task screens as a user does: task home, lists, the new-task form. */
final class TaskDriver {
    static final String PASS = "123456";

    private TaskDriver() {
    }

    /** Starts the activity the screen started last, as Android would. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    static void tapBar(Activity a, int id) {
        a.getActionBar().getCustomView().findViewById(id).performClick();
    }

    /** Logs in and opens the task home from the board's task icon. */
    static TaskMangementActivity home(StubBackend backend, String user) {
        // Another user of the same test was logged in: the login screen would log that one in again.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.LOGIN_INFO, 0).edit()
                .putBoolean(LoginActivity.LOGIN_FLAG, false).commit();
        MainFuncsActivity board = AppDriver.openBoard(backend, user, PASS);
        board.findViewById(R.id.task).performClick();
        return next(board, TaskMangementActivity.class).get();
    }

    /** Waits for the badge to show the count ("" = hidden). */
    static void waitBadge(Activity home, int id, String count) {
        TextView t = home.findViewById(id);
        AppDriver.waitFor(() -> count.isEmpty() ? t.getVisibility() != View.VISIBLE
                : t.getVisibility() == View.VISIBLE && t.getText().toString().equals(count), 10000);
    }

    /** The list row showing the task name, waiting for it. */
    static int waitRow(TaskListActivity list, String name) {
        ListView rows = list.findViewById(R.id.task_List);
        int[] at = {-1};
        try {
            AppDriver.waitFor(() -> (at[0] = row(rows, name)) >= 0, 10000);
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                shown.append(((com.bribevan.entity.TaskItem) rows.getAdapter().getItem(i)).getmName()).append(',');
            }
            throw new AssertionError("no row " + name + " in [" + shown + "] of " + com.bribevan.utils.AppUtils.usernRecordid);
        }
        return at[0];
    }

    static int row(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((com.bribevan.entity.TaskItem) rows.getAdapter().getItem(i)).getmName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A file on the SD card, in a folder of its own, for the file picker. */
    static File sdFile(String folder, String name, String text) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Picks every file of the SD card folder in the file picker the form opened. */
    static void pickFiles(Activity form, String folder) {
        TaskAllFileActivity picker = next(form, TaskAllFileActivity.class).get();
        ListView files = picker.findViewById(R.id.file_List);
        AppDriver.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0, 5000);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((com.bribevan.entity.LocalDocumentItem) files.getAdapter().getItem(i)).getmName().equals(folder)) {
                files.performItemClick(null, i, i);
            }
        }
        AppDriver.waitFor(() -> true, 200);
        tapBar(picker, R.id.navRightBtn); // 全选
        picker.findViewById(R.id.btnright).performClick();
        assertTrue(picker.isFinishing());
    }

    /** Chooses the holder by real name in the user list the form opened. */
    static void pickHolder(Activity form, String realName) {
        DutyListActivity duty = next(form, DutyListActivity.class).get();
        ListView users = duty.findViewById(R.id.duty_List);
        AppDriver.waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > 0, 10000);
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            if (users.getAdapter().getItem(i).equals(realName)) {
                users.performItemClick(null, i, i);
            }
        }
        assertTrue(duty.isFinishing());
    }

    /** Confirms the date dialog that is showing (today's date). */
    static void okDate(Activity form, int id) {
        form.findViewById(id).performClick();
        AlertDialog shown = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof com.bribevan.utils.DoubleDatePickerDialog && d.isShowing()) {
                shown = (AlertDialog) d;
            }
        }
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> AppDriver.text(form, id).length() == 10, 2000);
    }

    /**
     * Fills the new-task form opened from the screen: title, holder, today's dates, description
     * and the files of an SD card folder (null for none), waits for the uploads and taps 完成.
     */
    static ActivityController<TaskNewActivity> fillTask(Activity from, String title, String holder, String folder) {
        ActivityController<TaskNewActivity> c = next(from, TaskNewActivity.class);
        TaskNewActivity form = c.get();
        AppDriver.type(form, R.id.tasktitle_edit, title);
        AppDriver.type(form, R.id.describe_edit, "说明 " + title);
        form.findViewById(R.id.dutyperson_edit).performClick();
        pickHolder(form, holder);
        c.pause().resume();
        okDate(form, R.id.begin_edit);
        okDate(form, R.id.end_edit);
        if (folder != null) {
            form.findViewById(R.id.add_title).performClick();
            pickFiles(form, folder);
            c.pause().resume();
            ViewGroup tiles = form.findViewById(R.id.attactment_content);
            AppDriver.waitFor(() -> tiles.getChildCount() > 1
                    && tiles.getChildAt(0).findViewById(R.id.task_fujian_progress).getVisibility() != View.VISIBLE, 10000);
        }
        tapBar(form, R.id.navRightBtn); // 完成
        return c;
    }

    /** Waits for the screen to close; on a timeout tells the last toast. */
    static void waitClosed(Activity a) {
        try {
            AppDriver.waitFor(a::isFinishing, 10000);
        } catch (AssertionError e) {
            throw new AssertionError("not closed; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }

    /** Logs in on a connection of its own and returns the reply to the GET of path (with its query). */
    static String get(StubBackend backend, String user, String pass, String path) throws Exception {
        String base = "http://127.0.0.1:" + backend.port + "/";
        HttpURLConnection c = (HttpURLConnection) new URL(base + "App/Login.html?id=" + user + "&pass=" + pass)
                .openConnection();
        String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        c.getInputStream().close();
        HttpURLConnection q = (HttpURLConnection) new URL(base + path).openConnection();
        q.setRequestProperty("Cookie", cookie);
        try (InputStream in = q.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

    /** The comet events queued for the user (this login takes over the user's sessions). */
    static JSONArray comet(StubBackend backend, String user) throws Exception {
        String reply = get(backend, user, PASS, "comet/index.html");
        return reply.startsWith("[") ? new JSONArray(reply) : new JSONArray().put(new org.json.JSONObject(reply));
    }

    /** True once a task push with this code and subject reached the user's comet queue (polling until it comes). */
    static boolean pushed(StubBackend backend, String user, int code, String subject) throws Exception {
        for (int tries = 0; tries < 12; tries++) {
            JSONArray events = SEEN.computeIfAbsent(backend.port + user, u -> new JSONArray());
            for (int i = 0; i < events.length(); i++) {
                org.json.JSONObject e = events.getJSONObject(i);
                if ("mtTask".equals(e.optString("csMsgType")) && e.getInt("csMsgId") == code
                        && e.getJSONObject("csMsgParams").getJSONArray("items").toString().contains(subject)) {
                    return true;
                }
            }
            if (tries < 11) {
                JSONArray polled = comet(backend, user);
                for (int i = 0; i < polled.length(); i++) {
                    events.put(polled.get(i));
                }
            }
        }
        return false;
    }

    /** Every event polled so far per user (a poll empties the server's queue). */
    private static final java.util.Map<String, JSONArray> SEEN = new java.util.HashMap<String, JSONArray>();

    /** Runs T-SQL on the server's SQL channel as wangwu (a user the tests never log in with) and returns the rows. */
    static JSONArray sql(StubBackend backend, String stmt) throws Exception {
        String command = new org.json.JSONObject().put("type", "2").put("data", stmt).toString();
        org.json.JSONObject reply = new org.json.JSONObject(get(backend, "wangwu", "654321", "App/Commander.html?Command="
                + URLEncoder.encode(com.bribevan.utils.Encryption.encrypt(command).replaceAll("\\s", ""), "UTF-8")));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONArray("Data");
    }

    /** Opens the detail of the named task from the list behind the home row. */
    static TaskItemDetialActivity detail(StubBackend backend, String user, int homeRow, String name) {
        TaskMangementActivity home = home(backend, user);
        home.findViewById(homeRow).performClick();
        TaskListActivity list = next(home, TaskListActivity.class).get();
        ((ListView) list.findViewById(R.id.task_List)).performItemClick(null, waitRow(list, name), 0);
        TaskItemDetialActivity d = next(list, TaskItemDetialActivity.class).get();
        AppDriver.waitFor(() -> !d.getWaitDialog().isShowing(), 10000);
        return d;
    }

    /** Taps an item of the detail's 更多 menu. */
    static void menu(TaskItemDetialActivity d, int item) {
        tapBar(d, R.id.navRightBtn);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(item).performClick();
    }

    /** Taps 确定 on the confirmation that is showing. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> true, 100);
    }
}
