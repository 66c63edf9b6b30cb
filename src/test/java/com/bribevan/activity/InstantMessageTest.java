/*
 * Drives the app under Robolectric against a StubBackend to check chat delivery, offline messages
 * and notices fetched at login, system notices, partner-list online state and filtering, session
 * expiry and a second login of the same user. Each test logs the app's user in through its screens
 * with AppDriver. boardWithComet also runs GetMessageService from the intent the board recorded,
 * and returns only once another Peer sees that user online. Peers and operator calls set up server
 * state over raw HTTP to the stub's port, and the test then checks that the app's screens show it.
 * setUp empties the local message tables, and tearDown destroys any started service before closing
 * the backend.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.db.DBHelper;
import com.bribevan.entity.Partner;
import com.bribevan.entity.SystemMessage;
import com.bribevan.entity.UserMessage;
import com.bribevan.service.GetMessageService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Instant messages, system notices and session recovery. The app is one user, logged in
 * through its screens; the other user is a {@link Peer}: not the app, but a second device made of
 * raw HTTP calls with a cookie of its own (the app keeps one static cookie store, so a second
 * login through it would replace the first). Robolectric runs no service by itself, so the test
 * starts GetMessageService from the intent the board started, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class InstantMessageTest {

    /**
     * A fresh stub server for each test, so sessions, waiting messages and online states never
     * carry over; connect builds every URL from its port.
     */
    private StubBackend backend;
    /**
     * Set only by boardWithComet, so it stays null in tests that never start the service, which is
     * why tearDown checks it.
     */
    private ServiceController<GetMessageService> service;

    @Before
    public void setUp() throws Exception {
        backend = new StubBackend();
        // DBHelper is a singleton over the application, so chat data and system messages stored by
        // an earlier test would otherwise stay and upset the badge and notice assertions.
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearData();
        db.clearSysMsg();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Runs the service's onDestroy while its backend is still up, before close below.
            service.destroy();
        }
        backend.close();
    }

    @Test
    public void chatArrivesThroughCometShowsUnreadAndIsAnsweredInChat() throws Exception {
        // boardWithComet returns only after an observer sees admin online, so the comet poll is
        // already open before zhangsan sends.
        MainFuncsActivity board = boardWithComet("admin");
        PartnerListActivity partners = openPartnerList(board);
        // The list loads in the background; position answers -1 until the adapter holds the row,
        // which is what waitFor polls on.
        AppDriver.waitFor(() -> position(partners, "zhangsan") >= 0, 20000);
        // A Peer logs in with its own cookie, so admin's session in the app stays in place.
        Peer zhangsan = new Peer("zhangsan");

        zhangsan.send("admin", "下午三点开会");
        // The badge counts only once the comet delivers the message and the list redraws; unread
        // reads the text as the adapter draws it.
        AppDriver.waitFor(() -> "1".equals(unread(partners, "zhangsan")), 20000);

        ListView rows = partners.findViewById(R.id.partnerList);
        int at = position(partners, "zhangsan");
        // performItemClick needs the row view; getView with no convertView builds a fresh one for
        // that position.
        rows.performItemClick(rows.getAdapter().getView(at, null, rows), at, at);
        // Robolectric records the started intent instead of launching it, so the chat activity is
        // built from that intent.
        Intent open = shadowOf(partners).getNextStartedActivity();
        assertEquals("zhangsan", open.getStringExtra("Partner Name"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Row 0 is the received message; after the chat opens, the list no longer shows a badge
        // for zhangsan.
        assertEquals("下午三点开会", chatText(chat, 0));
        assertNull(unread(partners, "zhangsan"));

        AppDriver.type(chat, R.id.chatInput, "收到");
        chat.findViewById(R.id.chatSend).performClick();
        // The send goes through the server in the background; the list reaches two rows once the
        // sent text is added after the received one.
        AppDriver.waitFor(() -> ((ListView) chat.findViewById(R.id.chatList)).getCount() == 2, 20000);
        assertEquals("收到", chatText(chat, 1));
        // zhangsan's device polls no comet, so the reply waits for it on the server.
        JSONObject waiting = new JSONObject(zhangsan.get("Message/GetWaitingMessages.html"));
        // Waiting messages come under Data.user as objects with From and message fields; the reply
        // is expected first.
        JSONObject reply = waiting.getJSONObject("Data").getJSONArray("user").getJSONObject(0);
        assertEquals("admin", reply.getString("From"));
        assertEquals("收到", reply.getString("message"));
    }

    @Test
    public void messagesAndNoticesSentWhileOfflineArriveAtStartUnreadFirst() throws Exception {
        // Both are sent before admin logs in, so only what the app fetches at login can bring
        // them.
        new Peer("lisi").send("admin", "离线留言");
        // The notice text is URL-encoded because it is non-ASCII in a query string; operator fails
        // the test unless the stub answers success.
        operator("admin/notice.html?user=admin&content=" + URLEncoder.encode("周五停电", "UTF-8"));

        // Unlike boardWithComet, no message service is started here, so the badges below come from
        // the board's own start-up fetch.
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        View noticeBadge = board.findViewById(R.id.nb);
        AppDriver.waitFor(() -> noticeBadge.getVisibility() == View.VISIBLE, 20000);
        // Once noticeBadge shows, the notice is expected as the first stored system message.
        assertEquals("周五停电", DBHelper.getInstance(board).getSMsg().get(0).getContent());
        View imBadge = board.findViewById(R.id.ob);
        AppDriver.waitFor(() -> imBadge.getVisibility() == View.VISIBLE, 20000);

        PartnerListActivity partners = openPartnerList(board);
        AppDriver.waitFor(() -> position(partners, "lisi") >= 0, 20000);
        // The server lists lisi last; a partner with unread messages goes first.
        assertEquals(0, position(partners, "lisi"));
        // The badge counts the single offline message.
        assertEquals("1", unread(partners, "lisi"));

        // The receipts reached the server: a new session of admin is handed nothing again.
        AppDriver.waitFor(() -> waitingCount("admin") == 0, 20000);
    }

    @Test
    public void systemNoticeReachesTheNoticeScreen() throws Exception {
        MainFuncsActivity board = boardWithComet("admin");
        operator("admin/notice.html?user=admin&content=" + URLEncoder.encode("系统今晚升级", "UTF-8"));
        // The notice arrives over the comet and is stored locally; waiting on the store avoids
        // racing the board's redraw.
        AppDriver.waitFor(() -> !DBHelper.getInstance(board).getSMsg().isEmpty(), 20000);

        // Tapping the notice tile starts SystemMsgListActivity; its intent is taken from the
        // board's shadow and built by hand.
        board.findViewById(R.id.notice).performClick();
        Intent open = shadowOf(board).getNextStartedActivity();
        SystemMsgListActivity notices = Robolectric.buildActivity(SystemMsgListActivity.class, open).setup().get();
        ListView list = notices.findViewById(R.id.list);
        assertEquals("系统今晚升级", ((SystemMessage) list.getAdapter().getItem(0)).getContent());
        // Showing the notice screen leaves the stored list empty, so opening it consumes the
        // waiting notices.
        assertTrue(DBHelper.getInstance(board).getSMsg().isEmpty());
    }

    @Test
    public void partnerListShowsWhoComesOnlineAndFiltersByPinyin() throws Exception {
        // lisi is the app's user here, so zhangsan and admin appear as partners.
        MainFuncsActivity board = boardWithComet("lisi");
        PartnerListActivity partners = openPartnerList(board);
        AppDriver.waitFor(() -> position(partners, "zhangsan") >= 0, 20000);
        // zhangsan has not logged in on this test's fresh backend, so it starts offline.
        assertFalse(partner(partners, "zhangsan").isOnline());

        // Holding zhangsan's comet open is what the server counts as online.
        comesOnline("zhangsan");
        // The server tells lisi's comet "uconnected"; the list loads again.
        AppDriver.waitFor(() -> position(partners, "zhangsan") >= 0 && partner(partners, "zhangsan").isOnline(), 20000);
        ListView rows = partners.findViewById(R.id.partnerList);
        View row = rows.getAdapter().getView(position(partners, "zhangsan"), null, rows);
        // The online state is checked as drawn: the row image's background must come from
        // R.drawable.online.
        assertEquals(R.drawable.online, shadowOf(row.findViewById(R.id.rowImg).getBackground()).getCreatedFromResId());

        // The query does not occur in the id admin, yet admin is the one row left, so the filter
        // matches on a pinyin form rather than the id text.
        AppDriver.type(partners, R.id.searchView, "guanli");
        AppDriver.waitFor(() -> rows.getAdapter().getCount() == 1, 20000);
        assertEquals("admin", ((Partner) rows.getAdapter().getItem(0)).getId());
    }

    /** Logs the user in and keeps its comet poll open, so the server tells the others it is online. */
    private void comesOnline(String user) throws Exception {
        // The login happens on the test thread, so the session exists before the poll starts.
        Peer peer = new Peer(user);
        // The comet request blocks until the server answers or the 40-second read timeout passes,
        // so it runs on its own thread while the test goes on.
        Thread poll = new Thread(() -> {
            try {
                peer.get("comet/index.html");
            } catch (Exception ignored) {
                // the backend stopped
            }
        });
        // A daemon thread cannot keep the JVM alive if its poll is still blocked when the tests
        // end.
        poll.setDaemon(true);
        poll.start();
    }

    @Test
    public void aRowTappedWhileTheListReloadsOpensItsChat() throws Exception {
        MainFuncsActivity board = boardWithComet("lisi");
        PartnerListActivity partners = openPartnerList(board);
        // Waiting for the first load's dialog to go away makes the later wait for waiting() see
        // the reload, not the first load.
        AppDriver.waitFor(() -> position(partners, "zhangsan") >= 0 && !waiting(), 20000);
        ListView rows = partners.findViewById(R.id.partnerList);
        int at = position(partners, "zhangsan");
        // The row view is taken before the reload, so the tap below uses a row from the old
        // contents.
        View row = rows.getAdapter().getView(at, null, rows);

        comesOnline("zhangsan");
        // zhangsan comes online: the list loads again, and its rows stay on screen meanwhile.
        AppDriver.waitFor(InstantMessageTest::waiting, 20000);
        // The tap lands mid-reload, while the wait dialog shows; it must still open zhangsan's
        // chat.
        rows.performItemClick(row, at, at);
        assertEquals("zhangsan", shadowOf(partners).getNextStartedActivity().getStringExtra("Partner Name"));
        // The reload ends here, or its request would reach the next test's backend without a session.
        AppDriver.waitFor(() -> !waiting(), 20000);
    }

    @Test
    public void expiredSessionAsksToReconnectAndLogsInAgain() throws Exception {
        MainFuncsActivity board = boardWithComet("admin");
        // The server drops admin's session, so the app's cookie now names a dead session.
        operator("admin/expire.html?user=admin");

        // Opening the partner list makes a request with that cookie, which raises the reconnect
        // question.
        PartnerListActivity partners = openPartnerList(board);
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否重连？", shadowOf(ask).getTitle().toString());
        // LoginFlag in the login_info preferences is already false while the question is open.
        assertFalse(loginFlag());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "是"
        // Success is reported only by a toast, so the test waits on its text before checking the
        // flag again.
        AppDriver.waitFor(() -> "重连成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(loginFlag());

        // The new session serves the app again.
        partners.finish();
        // The old list is finished and a new one opened, so its load runs on the new session.
        PartnerListActivity again = openPartnerList(board);
        AppDriver.waitFor(() -> position(again, "zhangsan") >= 0, 20000);
    }

    @Test
    public void secondLoginOfTheSameUserKicksTheFirstOut() throws Exception {
        MainFuncsActivity board = boardWithComet("admin");
        PartnerListActivity partners = openPartnerList(board);
        // admin appears in its own partner list, which shows the load finished.
        AppDriver.waitFor(() -> position(partners, "admin") >= 0, 20000);

        // The Peer's login ends the app's session on the server, which then raises the alert in
        // the app.
        new Peer("admin");
        AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号在其它地方登陆,请重新登陆!", shadowOf(alert).getMessage().toString());
        assertFalse(loginFlag());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Used only as a short pause so the click's follow-up runs before the started activities
        // are read.
        AppDriver.waitFor(() -> true, 200);
        // The login screen is started through the application, so its intent is read from the
        // application's shadow, not the board's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- the app ------------------------------------------------------------------------

    /** Logs in, opens the board and runs the message service it starts; waits until the server sees the user online. */
    private MainFuncsActivity boardWithComet(String user) throws Exception {
        MainFuncsActivity board = AppDriver.openBoard(backend, user, "123456");
        Intent started;
        // The board may start more than one service; intents are skipped until the one for
        // GetMessageService.
        do {
            started = shadowOf(board).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(GetMessageService.class.getName()));
        // create then startCommand(0, 1) runs onCreate and onStartCommand as the system would for
        // the recorded intent.
        service = Robolectric.buildService(GetMessageService.class, started).create().startCommand(0, 1);
        // The observer must be another user: for admin it is wangwu with 654321; for wangwu it is
        // zhangsan with 123456.
        Peer observer = new Peer(user.equals("wangwu") ? "zhangsan" : "wangwu", user.equals("wangwu") ? "123456" : "654321");
        // online reads IsOnline from the observer's name list, which turns true once the server
        // sees the user's comet.
        AppDriver.waitFor(() -> online(observer, user), 20000);
        return board;
    }

    private static PartnerListActivity openPartnerList(MainFuncsActivity board) {
        // The board's online tile must start PartnerListActivity; setup runs its lifecycle up to
        // resumed.
        board.findViewById(R.id.online).performClick();
        Intent open = shadowOf(board).getNextStartedActivity();
        assertEquals(PartnerListActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(PartnerListActivity.class, open).setup().get();
    }

    private static int position(PartnerListActivity partners, String id) {
        ListView rows = partners.findViewById(R.id.partnerList);
        // Answers -1 while no adapter is set or the id is absent, so it can be polled during
        // loading.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (((Partner) rows.getAdapter().getItem(i)).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static Partner partner(PartnerListActivity partners, String id) {
        // Callers make sure the id is listed first; with -1 the adapter lookup would fail.
        return (Partner) ((ListView) partners.findViewById(R.id.partnerList)).getAdapter().getItem(position(partners, id));
    }

    /** The unread badge of a partner's row as the list draws it, or null when hidden. */
    private static String unread(PartnerListActivity partners, String id) {
        int at = position(partners, id);
        if (at < 0) {
            return null;
        }
        ListView rows = partners.findViewById(R.id.partnerList);
        // A freshly built row reflects the adapter's current data rather than a stale recycled
        // view.
        TextView num = rows.getAdapter().getView(at, null, rows).findViewById(R.id.msgNum);
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : null;
    }

    /** True while the wait dialog (the latest dialog; hide() keeps it "showing") is on screen. */
    private static boolean waiting() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // isShowing alone stays true after hide(), so the decor view's visibility decides.
        return d != null && d.isShowing() && d.getWindow().getDecorView().getVisibility() == View.VISIBLE;
    }

    private static String chatText(ChatActivity chat, int i) {
        ListView rows = chat.findViewById(R.id.chatList);
        return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_chatcontent)).getText().toString();
    }

    /**
     * Reads LoginFlag from the login_info preferences, false when absent.
     */
    private static boolean loginFlag() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("login_info", Context.MODE_PRIVATE)
                .getBoolean("LoginFlag", false);
    }

    // ---- the other device and the operator ------------------------------------------------

    /** A second device: raw HTTP with its own session cookie. Not the app. */
    private final class Peer {
        /**
         * Holds only the name=value part of Set-Cookie: for example "sid=x; Path=/" becomes
         * "sid=x", which is what the Cookie header needs.
         */
        private final String cookie;

        Peer(String user) throws Exception {
            this(user, "123456");
        }

        Peer(String user, String pass) throws Exception {
            HttpURLConnection c = connect("app/login.html?id=" + user + "&pass=" + pass);
            // The constructor fails the test unless the login body reports success.
            assertTrue(read(c).contains("\"success\":true"));
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }

        String get(String pathAndQuery) throws Exception {
            HttpURLConnection c = connect(pathAndQuery);
            // Sent on every request, so the server ties it to this Peer's session and not to the
            // app's.
            c.setRequestProperty("Cookie", cookie);
            return read(c);
        }

        /** What a client sends for a chat message (the app builds Items the same way). */
        void send(String to, String text) throws Exception {
            get("Message/SendMessage.html?MessageType=0&Items="
                    + URLEncoder.encode(UserMessage.genMsgItems("", to, text), "UTF-8"));
        }
    }

    /** An operator's call to the stub server's admin paths. */
    private void operator(String pathAndQuery) throws Exception {
        // Admin paths take no cookie; a reply without success fails the test.
        assertTrue(read(connect(pathAndQuery)).contains("\"success\":true"));
    }

    private HttpURLConnection connect(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port + "/" + pathAndQuery)
                .openConnection();
        // Bounds a comet request held open by the server at 40 seconds.
        c.setReadTimeout(40000);
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            // Decoded as UTF-8 so Chinese text in the JSON compares equal to the test's literals.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static boolean online(Peer observer, String user) {
        try {
            // The name list is an array of groups, each with a children array of users carrying id
            // and IsOnline.
            JSONArray groups = new JSONArray(observer.get("Message/GetNameList.html?Simple=on"));
            for (int g = 0; g < groups.length(); g++) {
                JSONArray users = groups.getJSONObject(g).getJSONArray("children");
                for (int i = 0; i < users.length(); i++) {
                    if (users.getJSONObject(i).getString("id").equals(user)) {
                        return users.getJSONObject(i).getBoolean("IsOnline");
                    }
                }
            }
            // An unlisted user counts as offline, so waitFor keeps polling.
            return false;
        } catch (Exception e) {
            // Wrapped because the waitFor lambdas cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    private int waitingCount(String user) {
        try {
            // Each call logs the user in as a new Peer session and counts both arrays: one chat
            // message and one notice give 2.
            JSONObject data = new JSONObject(new Peer(user).get("Message/GetWaitingMessages.html")).getJSONObject("Data");
            return data.getJSONArray("user").length() + data.getJSONArray("sys").length();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
