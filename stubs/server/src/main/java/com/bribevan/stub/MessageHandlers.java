// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instant messages and system notices: the partner list with each user's online state (online
 * while a session of the user polls comet), Message/SendMessage.html dispatched on its
 * MessageType (0 a chat message, 7 a task push ({@link TaskHandlers#push})), the comet long poll
 * per session (one event per reply; "uconnected" to the others when a user starts polling), and
 * the kick-out of a user's older sessions when the user logs in again.
 * <p>
 * Operator paths (no session; the server binds 127.0.0.1, so only local callers reach them):
 * {@code admin/notice.html?user=<name or RecordID, empty for every user>&content=<text>} posts a
 * system notice; {@code admin/expire.html?user=<name or RecordID>} ends the user's sessions, as
 * an expired session on the real server ("udisconnected" to the others).
 */
final class MessageHandlers {
    /** Sessions ended by a newer login of their user, until their comet poll has been told. */
    private static final Set<String> KICKED = ConcurrentHashMap.newKeySet();
    private static final String KICKOUT = new JSONObject().put("type", "kickout").toString();

    private MessageHandlers() {
    }

    static void register(StubServer s) {
        s.route("Message/GetNameList.html", c -> nameList(s, c));
        s.route("Message/SendMessage.html", c -> {
            switch (c.param("MessageType")) {
                case "0":
                    chat(s, c);
                    break;
                case "7":
                    TaskHandlers.push(s, c);
                    break;
                default:
                    c.fail("unsupported MessageType " + c.param("MessageType"));
                    break;
            }
        });
        s.routeOpen("admin/notice.html", c -> notice(s, c));
        s.routeOpen("admin/expire.html", c -> {
            String rid = s.recordIdOf(c.param("user"));
            List<StubServer.Session> ended = rid == null ? List.of() : s.endSessions(rid, null);
            if (!ended.isEmpty()) {
                tellOthers(s, rid, new JSONObject().put("type", "udisconnected").put("Name", ended.get(0).userName));
            }
            c.json(new JSONObject().put("success", rid != null).put("Ended", ended.size()));
        });
    }

    /** Posts an event to every other user who is online. */
    private static void tellOthers(StubServer s, String rid, JSONObject event) throws Exception {
        for (Object o : s.db().query("select RecordID from Sys_User where RecordID <> ?", rid)) {
            String other = ((JSONObject) o).getString("RecordID");
            if (s.isOnline(other)) {
                s.postEvent(other, event);
            }
        }
    }

    /** Every user, grouped by organization: [{"text":org,"children":[{id,realName,IsOnline,RecordID,text}]}]. */
    private static void nameList(StubServer s, Call c) throws Exception {
        JSONArray groups = new JSONArray();
        JSONObject group = null;
        for (Object o : s.db().query("select RecordID, UserName, RealName, OrganizationName from Sys_User"
                + " order by OrganizationID, SerialID")) {
            JSONObject u = (JSONObject) o;
            if (group == null || !group.getString("text").equals(u.getString("OrganizationName"))) {
                group = new JSONObject().put("text", u.getString("OrganizationName")).put("children", new JSONArray());
                groups.put(group);
            }
            group.getJSONArray("children").put(new JSONObject().put("id", u.getString("UserName"))
                    .put("realName", u.getString("RealName")).put("IsOnline", s.isOnline(u.getString("RecordID")))
                    .put("RecordID", u.getString("RecordID")).put("text", u.getString("RealName")));
        }
        c.json(200, groups.toString());
    }

    /**
     * A chat message from the session's user to Items' "To": pushed over comet while the addressee
     * is online, else kept for Message/GetWaitingMessages.html (kept until MessageReceived either way).
     */
    private static void chat(StubServer s, Call c) throws Exception {
        JSONArray items = new JSONArray(c.param("Items"));
        String to = "";
        String text = "";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("Name").equals("To")) {
                to = item.optString("Value");
            } else if (item.getString("Name").equals("Message")) {
                text = item.optString("Value");
            }
        }
        String owner = s.recordIdOf(to);
        if (owner == null) {
            c.fail("no user " + to);
            return;
        }
        if (s.isOnline(owner)) {
            s.postChat(c.session.userName, to, text);
        } else {
            s.db().insert("App_UserMessage", new JSONObject().put("MessageID", UUID.randomUUID().toString())
                    .put("OwnerID", owner).put("FromUser", c.session.userName).put("ToUser", to)
                    .put("Time", CoreHandlers.now()).put("Message", text));
        }
        c.ok();
    }

    /** A system notice for one user or all: pushed to those online, kept for GetWaitingMessages either way. */
    private static void notice(StubServer s, Call c) throws Exception {
        String content = c.param("content");
        String one = c.param("user").isEmpty() ? null : s.recordIdOf(c.param("user"));
        if (content.isEmpty() || one == null && !c.param("user").isEmpty()) {
            c.fail("need content and an existing user (none for every user)");
            return;
        }
        JSONArray users = one == null ? s.db().query("select RecordID from Sys_User")
                : new JSONArray().put(new JSONObject().put("RecordID", one));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            String rid = users.getJSONObject(i).getString("RecordID");
            if (s.isOnline(rid)) {
                ids.put(s.postNotice(rid, content));
            } else {
                ids.put(s.db().insert("App_Notice", new JSONObject().put("UserID", rid).put("Sent", CoreHandlers.now())
                        .put("Content", content)));
            }
        }
        c.json(new JSONObject().put("success", true).put("MessageID", ids));
    }

    /**
     * Called by login for its new session: the user's older sessions end, and their comet poll is
     * answered with a kick-out (a marker event wakes a poll that is waiting now).
     */
    static void kickOut(StubServer s, StubServer.Session session) {
        for (StubServer.Session old : s.endSessions(session.recordId, session.id)) {
            KICKED.add(old.id);
            s.postEvent(session.recordId, new JSONObject().put("type", "kickout").put("Session", old.id));
        }
    }

    /** /comet/index.html: the session's queued events, or a kick-out for a session ended by a newer login. */
    static void comet(StubServer s, Call c) throws Exception {
        if (c.session == null) {
            if (KICKED.remove(cookie(c))) {
                c.json(200, KICKOUT);
            } else {
                Thread.sleep(1000); // answered after a second: the client's poll loop asks again at once
                c.fail(StubServer.NOT_LOGINED);
            }
            return;
        }
        String rid = c.user();
        if (!s.isOnline(rid)) {
            tellOthers(s, rid, new JSONObject().put("type", "uconnected").put("Name", c.session.userName));
        }
        JSONArray events = s.pollEvents(rid);
        boolean live = s.isLive(c.session);
        JSONObject first = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.has("Session") && "kickout".equals(e.optString("type"))) {
                continue;
            }
            if (live && first == null) {
                first = e;
            } else {
                s.postEvent(rid, e); // for the next poll, or the user's current session
            }
        }
        if (live) {
            // One event per reply, as an object: the app reads kickout and csmsg only in that form.
            c.json(200, first == null ? "[]" : first.toString());
        } else if (KICKED.remove(c.session.id)) {
            c.json(200, KICKOUT);
        } else {
            c.fail(StubServer.NOT_LOGINED);
        }
    }

    private static String cookie(Call c) {
        for (String header : c.http.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith(StubServer.COOKIE + "=")) {
                    return part.trim().substring(StubServer.COOKIE.length() + 1);
                }
            }
        }
        return "";
    }
}
