// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start-up and main board: login, tile icons, reminder and approval counts, board hints, the
 * comet long poll and the offline message queues.
 */
final class CoreHandlers {
    /** Platform version the app checks (20150415 or later). */
    static final int APP_VER = 20150415;
    /** Board version: the app downloads the icons again when it changes. */
    static final String BOARD_VER = "1";

    private CoreHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec(
                "create table Sys_User (SerialID int identity primary key, RecordID varchar(64) not null,"
                        + " UserName varchar(64) not null, Password varchar(64) default '', RealName varchar(64) default '',"
                        + " RoleID varchar(64) default '', OrganizationID varchar(64) default '',"
                        + " OrganizationName varchar(128) default '')",
                // Board tiles, the same for every user. Color (#RRGGBB) paints the placeholder icon.
                "create table App_Board (SerialID int identity primary key, Caption varchar(64) not null,"
                        + " Name varchar(64) not null, Icon varchar(255) not null, TypeName varchar(32) not null,"
                        + " HintCount int default 0, CatalogueName varchar(64) default '', Color varchar(16) default '')",
                // Reminders (business warnings) per user (UserID = Sys_User.RecordID).
                "create table App_Reminder (SerialID int identity primary key, UserID varchar(64) not null,"
                        + " Caption varchar(128) default '', Module varchar(64) default '', ParentID varchar(64) default '',"
                        + " Subject varchar(255) default '', Memo varchar default '', StartTime varchar(32) default '')",
                // Approval tasks waiting for a user (UserID); UserName is who submitted it; FinishTime '' = pending.
                "create table App_ApprovalTask (SerialID int identity primary key, UserID varchar(64) not null,"
                        + " TaskID varchar(64) not null, Priority int default 0, UserName varchar(64) default '',"
                        + " Subject varchar(255) default '', ReceiveTime varchar(32) default '', LimitTime varchar(32) default '',"
                        + " FinishTime varchar(32) default '', Content varchar default '', Module varchar(64) default '')",
                // Chat messages not yet confirmed by MessageReceived (OwnerID = recipient RecordID).
                "create table App_UserMessage (SerialID int identity primary key, MessageID varchar(64) not null,"
                        + " OwnerID varchar(64) not null, FromUser varchar(64) default '', ToUser varchar(64) default '',"
                        + " Time varchar(32) default '', Message varchar default '', Delivered bit default 0)",
                // System notices; SerialID is the notice's MessageID. Readed once NoticeReceived covers it.
                "create table App_Notice (SerialID int identity primary key, UserID varchar(64) not null,"
                        + " Sent varchar(32) default '', Content varchar default '', Readed bit default 0)");

        s.routeOpen("app/login.html", c -> login(s, c));
        s.routeOpenPrefix("icons/", c -> icon(s, c));
        s.route("Data/Reminders.html", c -> reminders(s, c));
        s.route("Data/Task/Query.html", c -> approvals(s, c));
        s.route("App/GetBoardHint.html", c -> boardHint(s, c));
        s.routeOpen("comet/index.html", c -> MessageHandlers.comet(s, c)); // per session, with kick-out
        s.route("Message/GetWaitingMessages.html", c -> waiting(s, c));
        s.route("Message/MessageReceived.html", c -> {
            s.db().update("update App_UserMessage set Delivered = 1 where MessageID = ?", c.param("MessageID"));
            c.ok();
        });
        s.route("Message/NoticeReceived.html", c -> {
            try {
                s.db().update("update App_Notice set Readed = 1 where UserID = ? and SerialID <= ?",
                        c.user(), Long.parseLong(c.param("SerialID").trim()));
            } catch (NumberFormatException ignored) {
                // nothing to mark
            }
            c.ok();
        });
    }

    private static void login(StubServer s, Call c) throws Exception {
        JSONObject u = s.db().first("select * from Sys_User where UserName = ?", c.param("id"));
        if (u == null || !u.getString("Password").equals(c.param("pass"))) {
            c.json(new JSONObject().put("success", false).put("message", "用户名或密码错误"));
            return;
        }
        StubServer.Session session = s.newSession(u.getString("RecordID"), u.getString("UserName"));
        MessageHandlers.kickOut(s, session);
        c.http.getResponseHeaders().add("Set-Cookie", StubServer.COOKIE + "=" + session.id + "; Path=/");
        JSONArray board = new JSONArray();
        for (Object o : s.db().query("select Caption, Name, Icon, TypeName, HintCount, CatalogueName"
                + " from App_Board order by SerialID")) {
            JSONObject t = (JSONObject) o;
            if (t.getString("CatalogueName").isEmpty()) {
                t.remove("CatalogueName");
            }
            board.put(t);
        }
        c.json(new JSONObject().put("success", true).put("message", "").put("AppVer", APP_VER)
                .put("RecordID", u.getString("RecordID")).put("RealName", u.getString("RealName"))
                .put("RoleID", u.getString("RoleID")).put("OrganizationID", u.getString("OrganizationID"))
                .put("OrganizationName", u.getString("OrganizationName")).put("Ver", BOARD_VER)
                .put("IMEnabled", true).put("BoardList", board));
    }

    /** Serves a file under dataDir/icons. */
    private static void icon(StubServer s, Call c) throws Exception {
        Path icons = s.dataDir().resolve("icons");
        Path f = s.dataDir().resolve(c.path).normalize();
        if (f.startsWith(icons) && Files.isRegularFile(f)) {
            c.send(200, f.toString().endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
        } else {
            c.json(404, new JSONObject().put("success", false).put("message", "not found: " + c.path).toString());
        }
    }

    /** Writes a placeholder PNG for each tile whose icon file is not in the data folder yet. */
    static void writeIcons(StubServer s) throws Exception {
        for (Object o : s.db().query("select Icon, Name, Color from App_Board")) {
            JSONObject t = (JSONObject) o;
            Path f = s.dataDir().resolve(t.getString("Icon")).normalize();
            if (!f.startsWith(s.dataDir().resolve("icons")) || Files.exists(f)) {
                continue;
            }
            String color = t.getString("Color");
            int rgb = color.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(color.substring(1), 16)
                    : (t.getString("Name").hashCode() & 0x7f7f7f) | 0x404040;
            Files.createDirectories(f.getParent());
            Files.write(f, Png.square(96, rgb));
        }
    }

    /** start is the 1-based position of the first row, limit the page size. */
    private static void reminders(StubServer s, Call c) throws Exception {
        int start = Math.max(1, intParam(c, "start", 1));
        int limit = Math.max(0, intParam(c, "limit", 100));
        JSONArray all = s.db().query("select cast(SerialID as varchar) SerialID, Caption, Module, ParentID, Subject,"
                + " Memo, StartTime from App_Reminder where UserID = ? order by StartTime desc, SerialID", c.user());
        JSONArray page = new JSONArray();
        for (int i = start - 1; i < all.length() && page.length() < limit; i++) {
            page.put(all.get(i));
        }
        c.json(new JSONObject().put("success", true).put("message", "").put("RecordCount", all.length())
                .put("Data", page));
    }

    /** The user's pending approval tasks, all modules or the one given as Module. */
    private static void approvals(StubServer s, Call c) throws Exception {
        String module = c.param("Module");
        JSONArray data = s.db().query("select TaskID, Priority, UserName, Subject, ReceiveTime, LimitTime, FinishTime,"
                + " Content, Module from App_ApprovalTask where UserID = ? and FinishTime = ''"
                + " and (? = '' or Module = ?) order by ReceiveTime desc, SerialID", c.user(), module, module);
        c.json(new JSONObject().put("success", true).put("message", "").put("RecordCount", data.length())
                .put("Data", data));
    }

    private static void boardHint(StubServer s, Call c) throws Exception {
        JSONObject t = s.db().first("select HintCount from App_Board where Name = ?", c.param("Name"));
        if (t == null) {
            c.fail("no board named " + c.param("Name"));
        } else {
            c.json(new JSONObject().put("success", true).put("message", "")
                    .put("Data", new JSONObject().put("HintCount", t.getInt("HintCount"))));
        }
    }

    private static void waiting(StubServer s, Call c) throws Exception {
        JSONArray user = new JSONArray();
        for (Object o : s.db().query("select MessageID, FromUser, ToUser, Time, Message from App_UserMessage"
                + " where OwnerID = ? and Delivered = 0 order by SerialID", c.user())) {
            JSONObject m = (JSONObject) o;
            user.put(new JSONObject().put("MessageID", m.get("MessageID")).put("From", m.get("FromUser"))
                    .put("To", m.get("ToUser")).put("Time", m.get("Time")).put("message", m.get("Message")));
        }
        JSONArray sys = s.db().query("select cast(SerialID as varchar) MessageID, Sent, Content from App_Notice"
                + " where UserID = ? and Readed = 0 order by SerialID", c.user());
        c.json(new JSONObject().put("success", true).put("message", "")
                .put("Data", new JSONObject().put("user", user).put("sys", sys)));
    }

    /** Stores a chat message for "to" and pushes it over comet; returns its MessageID. */
    static String postChat(StubServer s, String from, String to, String text) throws Exception {
        String owner = s.recordIdOf(to);
        if (owner == null) {
            throw new IllegalArgumentException("no user " + to);
        }
        String id = UUID.randomUUID().toString();
        String now = now();
        s.db().insert("App_UserMessage", new JSONObject().put("MessageID", id).put("OwnerID", owner)
                .put("FromUser", from).put("ToUser", to).put("Time", now).put("Message", text));
        s.postEvent(owner, new JSONObject().put("type", "message").put("message", text).put("MessageID", id)
                .put("From", from).put("To", to));
        return id;
    }

    /** Stores a system notice for a user and pushes it over comet; returns its MessageID. */
    static long postNotice(StubServer s, String user, String content) throws Exception {
        String owner = s.recordIdOf(user);
        if (owner == null) {
            throw new IllegalArgumentException("no user " + user);
        }
        String now = now();
        long id = s.db().insert("App_Notice", new JSONObject().put("UserID", owner).put("Sent", now).put("Content", content));
        s.postEvent(owner, new JSONObject().put("type", "sysmessage").put("MessageID", String.valueOf(id))
                .put("Sent", now).put("Content", content));
        return id;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static int intParam(Call c, String name, int def) {
        try {
            return Integer.parseInt(c.param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
