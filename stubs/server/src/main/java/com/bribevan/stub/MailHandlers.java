// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mail: every user's boxes in one table (Mail_Mail, Kind = the app's box kind: 1 收件箱, 2 发件箱
 * with ApprovalStatus 1 待批 / 2 已批 / 3 退回, 3 已发箱, 4 垃圾箱, 5 删除箱, 6 草稿箱, 7 分发箱 with
 * ProcessState 0-3, 8 审批箱, 9 内部箱; 0 = a record GetMailID made that was not saved yet),
 * attachments with their bytes, the users' external accounts (Mail_Box), contacts
 * (Mail_Contact) and whose mailboxes a user may view (Mail_Viewer).
 * <p>
 * Internal users are addressed by login name: the token of LocalCC and of "login@local.com",
 * and a mail's CatalogueID is its sender's login name. A sent mail is filed in the sender's
 * 已发箱; a copy goes to the 内部箱 of every internal recipient and to the 收件箱 of every user
 * owning one of the external addresses (IsClient when the sender is in that user's contacts).
 * <p>
 * The mailbox a call works on is its UserID parameter, else the one Mail/SetCurrentUser.html
 * chose for the session, else the logged-in user.
 */
final class MailHandlers {
    private static final Map<String, String> CURRENT = new ConcurrentHashMap<>();
    private static final String COLS = "[From], Subject, RecordID, Date, [To], CC, MailBoxID, LocalCC, BCC, IsLocal,"
            + " (select count(*) from Mail_Attachment a where a.MailID = m.RecordID) > 0 HaveAttachment, Content,"
            + " Readed, CatalogueID";

    private MailHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec(
                "create table Mail_Mail (SerialID int identity primary key, RecordID varchar(64) not null,"
                        + " OwnerID varchar(64) not null, Kind int default 0, [From] varchar(500) default '',"
                        + " [To] varchar default '', CC varchar default '', BCC varchar default '', LocalCC varchar default '',"
                        + " Subject varchar(500) default '', Content varchar default '', Date varchar(32) default '',"
                        + " MailBoxID varchar(64) default '', IsLocal bit default 0, Readed bit default 0,"
                        + " IsClient bit default 0, ApprovalStatus int default 0, ProcessState int default 0,"
                        + " CatalogueID varchar(64) default '', SourceID varchar(64) default '')",
                // Text is the content of a seeded attachment; Data holds the bytes.
                "create table Mail_Attachment (SerialID int identity primary key, MailID varchar(64) not null,"
                        + " GUID varchar(64) not null, Name varchar(255) default '', Size bigint default 0,"
                        + " Data varbinary, Text varchar default '')",
                "create table Mail_Box (SerialID int identity primary key, RecordID varchar(64) not null,"
                        + " UserID varchar(64) not null, Address varchar(255) not null)",
                "create table Mail_Contact (SerialID int identity primary key, UserID varchar(64) not null,"
                        + " Name varchar(64) default '', Mail varchar(255) not null)",
                "create table Mail_Viewer (SerialID int identity primary key, UserID varchar(64) not null,"
                        + " ViewUserID varchar(64) not null)",
                // Pictures a mail body shows inline (<img src="Mail/Sources/GUID">); a seeded one
                // is a square PNG painted in Color.
                "create table Mail_Source (SerialID int identity primary key, GUID varchar(64) not null,"
                        + " Color varchar(16) default '', Data varbinary)");
        try (InputStream in = MailHandlers.class.getResourceAsStream("/seed-mail.json")) {
            s.db().seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        for (Object o : s.db().query("select SerialID, Text from Mail_Attachment where Data is null")) {
            byte[] b = ((JSONObject) o).getString("Text").getBytes(StandardCharsets.UTF_8);
            s.db().update("update Mail_Attachment set Data = ?, Size = ? where SerialID = ?", b, b.length,
                    ((JSONObject) o).get("SerialID"));
        }
        for (Object o : s.db().query("select SerialID, Color from Mail_Source where Data is null")) {
            String color = ((JSONObject) o).getString("Color");
            s.db().update("update Mail_Source set Data = ? where SerialID = ?", Png.square(48,
                    color.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(color.substring(1), 16) : 0x808080),
                    ((JSONObject) o).get("SerialID"));
        }
        s.routeOpenPrefix("Mail/Sources/", c -> {
            byte[] b = bytes(s, "select Data from Mail_Source where GUID = ?", c.path.substring("Mail/Sources/".length()));
            if (b == null) {
                c.json(404, ok().put("success", false).put("message", "not found: " + c.path).toString());
            } else {
                c.send(200, "image/png", b);
            }
        });
        s.route("Mail/GetUserMailBoxes.html", c -> c.json(ok().put("Data", s.db().query(
                "select RecordID, Address from Mail_Box where UserID = ? order by SerialID", owner(c)))));
        s.route("Mail/GetRecipients.html", c -> c.json(ok().put("Data", s.db().query(
                "select Name, Mail from Mail_Contact where UserID = ? order by SerialID", owner(c)))));
        s.route("Mail/GetLocalUsers.html", c -> c.json(200, s.db().query(
                "select UserName Name, RealName RName from Sys_User order by SerialID").toString()));
        s.route("Mail/GetUserIDs.html", c -> c.json(ok().put("Data", s.db().query("select u.RecordID, u.UserName Name,"
                + " u.RealName RName from Mail_Viewer v join Sys_User u on u.RecordID = v.ViewUserID where v.UserID = ?"
                + " order by v.SerialID", c.user()))));
        s.route("Mail/SetCurrentUser.html", c -> setCurrentUser(s, c));
        s.route("Mail/GetReadCount.html", c -> readCount(s, c));
        s.route("Mail/Query.html", c -> query(s, c));
        s.route("Mail/GetMailContent.html", c -> {
            JSONObject m = s.db().first("select Content from Mail_Mail where RecordID = ?", c.param("RecordID"));
            if (m == null) {
                c.fail("no mail " + c.param("RecordID"));
            } else {
                c.json(ok().put("Content", m.getString("Content")));
            }
        });
        s.route("Mail/SetReaded.html", c -> changed(c, s.db().update("update Mail_Mail set Readed = 1 where RecordID = ?",
                c.param("RecordID"))));
        s.route("Mail/DeleteMail.html", c -> deleteMail(s, c));
        s.route("Mail/SetProcessState.html", c -> changed(c, s.db().update("update Mail_Mail set ProcessState = ?"
                + " where RecordID = ? and Kind = 7", intParam(c, "ProcessState"), c.param("RecordID"))));
        s.route("Mail/Approve.html", c -> approve(s, c));
        s.route("Mail/GetAttachments.html", c -> c.json(ok().put("Data", s.db().query(
                "select Name, Size, GUID from Mail_Attachment where MailID = ? order by SerialID", c.param("ID")))));
        s.route("Mail/DownloadAttachment.html", c -> {
            JSONObject a = s.db().first("select SerialID from Mail_Attachment where GUID = ?", c.param("GUID"));
            if (a == null) {
                c.json(404, ok().put("success", false).put("message", "no attachment").toString());
            } else {
                c.send(200, "application/octet-stream",
                        bytes(s, "select Data from Mail_Attachment where SerialID = ?", a.getLong("SerialID")));
            }
        });
        s.route("Mail/DeleteAttachment.html", c -> changed(c, s.db().update(
                "delete from Mail_Attachment where MailID = ? and GUID = ?", c.param("RecordID"), c.param("GUID"))));
        s.route("Mail/AddAttachment.html", c -> {
            Map<String, Object> parts = multipart(c);
            addAttachment(s, (String) parts.get("RecordID"), (Object[]) parts.get("file"));
            c.ok();
        });
        s.route("Mail/GetMailID.html", c -> getMailId(s, c));
        s.route("Mail/SaveMail.html", c -> saveMail(s, c));
    }

    private static JSONObject ok() {
        return new JSONObject().put("success", true).put("message", "");
    }

    private static void changed(Call c, int rows) throws Exception {
        if (rows > 0) {
            c.ok();
        } else {
            c.fail("no such record");
        }
    }

    private static int intParam(Call c, String name) {
        try {
            return Integer.parseInt(c.param(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The mailbox the call works on (see the class comment). */
    private static String owner(Call c) {
        return owner(c, c.param("UserID"));
    }

    private static String owner(Call c, String userId) {
        if (userId != null && !userId.isEmpty()) {
            return userId;
        }
        return CURRENT.getOrDefault(c.session.id, c.user());
    }

    private static String loginName(StubServer s, String recordId) throws Exception {
        JSONObject u = s.db().first("select UserName from Sys_User where RecordID = ?", recordId);
        return u == null ? "" : u.getString("UserName");
    }

    /** The user's real name, or the login name where it has none. */
    private static String realName(StubServer s, String recordId) throws Exception {
        JSONObject u = s.db().first("select UserName, RealName from Sys_User where RecordID = ?", recordId);
        return u == null ? "" : u.optString("RealName").isEmpty() ? u.getString("UserName") : u.getString("RealName");
    }

    private static void setCurrentUser(StubServer s, Call c) throws Exception {
        String id = c.param("UserID");
        if (id.equalsIgnoreCase(c.user()) || s.db().first("select SerialID from Mail_Viewer where UserID = ?"
                + " and ViewUserID = ?", c.user(), id) != null) {
            CURRENT.put(c.session.id, id);
            c.ok();
        } else {
            c.fail("no right to the mailbox of " + id);
        }
    }

    private static int count(StubServer s, String where, Object... args) throws Exception {
        return s.db().first("select count(*) n from Mail_Mail where " + where, args).getInt("n");
    }

    private static void readCount(StubServer s, Call c) throws Exception {
        String o = owner(c);
        c.json(ok().put("TotalRecordCount", count(s, "OwnerID = ? and Kind = 1", o))
                .put("TotalReadedCount", count(s, "OwnerID = ? and Kind = 1 and Readed = 1", o))
                .put("TotalClientCount", count(s, "OwnerID = ? and Kind = 1 and IsClient = 1", o))
                .put("TotalClientReadedCount", count(s, "OwnerID = ? and Kind = 1 and IsClient = 1 and Readed = 1", o))
                .put("TotalApprovalCount", count(s, "OwnerID = ? and Kind = 8", o))
                .put("OutboxCount", count(s, "OwnerID = ? and Kind = 2 and ApprovalStatus = 1", o))
                .put("DisCount", count(s, "OwnerID = ? and Kind = 7 and ProcessState = 0", o))
                .put("LocalCount", count(s, "OwnerID = ? and Kind = 9", o))
                .put("LocalReadedCount", count(s, "OwnerID = ? and Kind = 9 and Readed = 1", o)));
    }

    /** Kind, Start (0-based), limit; IsClient, ApprovalStatus or ProcessState narrow a box. */
    private static void query(StubServer s, Call c) throws Exception {
        StringBuilder where = new StringBuilder("OwnerID = ? and Kind = ?");
        List<Object> args = new ArrayList<>(List.of(owner(c), intParam(c, "Kind")));
        if (!c.param("IsClient").isEmpty()) {
            where.append(" and IsClient = ?");
            args.add(Boolean.parseBoolean(c.param("IsClient")));
        }
        for (String filter : new String[] {"ApprovalStatus", "ProcessState"}) {
            if (!c.param(filter).isEmpty()) {
                where.append(" and ").append(filter).append(" = ?");
                args.add(intParam(c, filter));
            }
        }
        int total = count(s, where.toString(), args.toArray());
        args.add(Math.max(0, intParam(c, "Start")));
        args.add(Math.max(0, intParam(c, "limit")));
        JSONArray data = s.db().query("select " + COLS + " from Mail_Mail m where " + where
                + " order by Date desc, SerialID desc offset ? rows fetch next ? rows only", args.toArray());
        c.json(ok().put("RecordCount", total).put("Data", data));
    }

    /** A mail goes to the 删除箱 first and is removed for good when deleted there. */
    private static void deleteMail(StubServer s, Call c) throws Exception {
        String id = c.param("RecordID");
        JSONObject m = s.db().first("select Kind from Mail_Mail where RecordID = ?", id);
        if (m == null) {
            c.fail("no mail " + id);
            return;
        }
        if (m.getInt("Kind") == 5) {
            removeMail(s, id);
        } else {
            s.db().update("update Mail_Mail set Kind = 5 where RecordID = ?", id);
        }
        c.ok();
    }

    private static void removeMail(StubServer s, String id) throws Exception {
        s.db().update("delete from Mail_Attachment where MailID = ?", id);
        s.db().update("delete from Mail_Mail where RecordID = ?", id);
    }

    /**
     * An approval-box mail (kind 8) points by SourceID at the sender's outbox mail; approving
     * (2) or returning (3) sets that mail's ApprovalStatus and takes the mail out of this box.
     */
    private static void approve(StubServer s, Call c) throws Exception {
        JSONObject m = s.db().first("select SourceID from Mail_Mail where RecordID = ? and Kind = 8", c.param("RecordID"));
        if (m == null) {
            c.fail("no mail to approve");
            return;
        }
        s.db().update("update Mail_Mail set ApprovalStatus = ? where RecordID = ? and Kind = 2",
                intParam(c, "ApprovalStatus"), m.getString("SourceID"));
        removeMail(s, c.param("RecordID"));
        c.ok();
    }

    /** The bytes of the first row's first column, or null. */
    private static byte[] bytes(StubServer s, String sql, Object arg) throws Exception {
        synchronized (s.db()) {
            try (java.sql.PreparedStatement ps = s.db().connection().prepareStatement(sql)) {
                ps.setObject(1, arg);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    return rs.next() && rs.getBytes(1) != null ? rs.getBytes(1) : null;
                }
            }
        }
    }

    /** file = {name, bytes}. */
    private static void addAttachment(StubServer s, String mailId, Object[] file) throws Exception {
        byte[] b = (byte[]) file[1];
        s.db().update("insert into Mail_Attachment (MailID, GUID, Name, Size, Data) values (?, ?, ?, ?, ?)",
                mailId, UUID.randomUUID().toString(), file[0], b.length, b);
    }

    private static void copyAttachments(StubServer s, String from, String to) throws Exception {
        for (Object o : s.db().query("select SerialID from Mail_Attachment where MailID = ? order by SerialID", from)) {
            long serial = ((JSONObject) o).getLong("SerialID");
            s.db().update("insert into Mail_Attachment (MailID, GUID, Name, Size, Data) select ?, ?, Name, Size, Data"
                    + " from Mail_Attachment where SerialID = ?", to, UUID.randomUUID().toString(), serial);
        }
    }

    /**
     * Makes the record of a new mail (SourceMailID "", Action 0) or of one made from a source:
     * Action 1 edits a draft (its subject, LocalCC and attachments), 2 replies ("Re: ", and the
     * source's LocalCC for a reply to all), 4 forwards ("Fw: ", the attachments).
     */
    private static void getMailId(StubServer s, Call c) throws Exception {
        String id = UUID.randomUUID().toString();
        String src = c.param("SourceMailID");
        int action = intParam(c, "Action");
        String subject = "";
        String lcc = "";
        if (!src.isEmpty()) {
            JSONObject m = s.db().first("select Subject, LocalCC from Mail_Mail where RecordID = ?", src);
            if (m == null) {
                c.fail("no mail " + src);
                return;
            }
            subject = m.getString("Subject");
            if (action == 2) {
                subject = subject.startsWith("Re: ") ? subject : "Re: " + subject;
            } else if (action == 4) {
                subject = subject.startsWith("Fw: ") ? subject : "Fw: " + subject;
            }
            if (action != 4) {
                lcc = m.getString("LocalCC");
            }
            if (action == 1 || action == 4) {
                copyAttachments(s, src, id);
            }
        }
        s.db().insert("Mail_Mail", new JSONObject().put("RecordID", id).put("OwnerID", owner(c)).put("Kind", 0)
                .put("Subject", subject).put("SourceID", src));
        c.json(ok().put("ID", id).put("Subject", subject).put("LocalCc", lcc));
    }

    private static final Pattern ADDRESS = Pattern.compile("<([^<>]*)>");

    /** The addresses of a "name"&lt;addr&gt;; list (bare entries count as addresses). */
    private static List<String> addresses(String list) {
        List<String> out = new ArrayList<>();
        for (String p : list.split(";")) {
            Matcher m = ADDRESS.matcher(p);
            String a = m.find() ? m.group(1).trim() : p.trim();
            if (!a.isEmpty()) {
                out.add(a);
            }
        }
        return out;
    }

    /**
     * Stores the mail under RecordID: Send "true" files it in the sender's 已发箱 and delivers it,
     * "false" keeps it in 草稿箱. An edited draft (Action 1) replaces its source draft. New files
     * come as parts file0, file1, ...
     */
    private static void saveMail(StubServer s, Call c) throws Exception {
        Map<String, Object> p = multipart(c);
        String id = text(p, "RecordID");
        if (id.isEmpty()) {
            c.fail("RecordID missing");
            return;
        }
        String owner = owner(c, text(p, "UserID"));
        String me = loginName(s, owner);
        boolean send = Boolean.parseBoolean(text(p, "Send"));
        String from = text(p, "From");
        if (!from.contains("<")) {
            // An external box's bare address: stored as a mail server writes the header, "Name"<address>.
            from = "\"" + realName(s, owner) + "\"<" + from + ">";
        }
        String source = text(p, "SourceID").isEmpty() ? text(p, "SourceMailID") : text(p, "SourceID");
        boolean local = from.contains("@local.com");
        String boxId = "(Local)";
        for (String a : addresses(from)) {
            JSONObject box = s.db().first("select RecordID from Mail_Box where UserID = ? and Address = ?", owner, a);
            if (box != null) {
                boxId = box.getString("RecordID");
                local = false;
            }
        }
        JSONObject mail = new JSONObject().put("RecordID", id).put("OwnerID", owner).put("Kind", send ? 3 : 6)
                .put("From", from).put("To", text(p, "To")).put("CC", text(p, "Cc")).put("BCC", text(p, "Bcc"))
                .put("LocalCC", text(p, "LocalCC")).put("Subject", text(p, "Subject")).put("Content", text(p, "Content"))
                .put("Date", CoreHandlers.now()).put("MailBoxID", boxId).put("IsLocal", local).put("Readed", true)
                .put("CatalogueID", me).put("SourceID", source);
        s.db().update("delete from Mail_Mail where RecordID = ?", id);
        s.db().insert("Mail_Mail", mail);
        for (Map.Entry<String, Object> e : p.entrySet()) {
            if (e.getKey().matches("file\\d+")) {
                addAttachment(s, id, (Object[]) e.getValue());
            }
        }
        if ("1".equals(text(p, "Action")) && !source.isEmpty() && !source.equals(id)) {
            s.db().update("delete from Mail_Attachment where MailID = ? and MailID in (select RecordID from Mail_Mail"
                    + " where Kind = 6 and OwnerID = ?)", source, owner);
            s.db().update("delete from Mail_Mail where RecordID = ? and Kind = 6 and OwnerID = ?", source, owner);
        }
        if (send) {
            deliver(s, mail);
        }
        c.ok();
    }

    private static void deliver(StubServer s, JSONObject mail) throws Exception {
        Set<String> internal = new LinkedHashSet<>();
        for (String t : mail.getString("LocalCC").split(";")) {
            if (!t.trim().isEmpty()) {
                internal.add(t.trim());
            }
        }
        Map<String, JSONObject> inbox = new LinkedHashMap<>();
        for (String a : addresses(mail.getString("To") + ";" + mail.getString("CC") + ";" + mail.getString("BCC"))) {
            if (a.toLowerCase().endsWith("@local.com")) {
                internal.add(a.substring(0, a.length() - "@local.com".length()));
            } else {
                for (Object o : s.db().query("select RecordID, UserID from Mail_Box where Address = ?", a)) {
                    inbox.putIfAbsent(((JSONObject) o).getString("UserID"), (JSONObject) o);
                }
            }
        }
        String sender = addresses(mail.getString("From")).isEmpty() ? "" : addresses(mail.getString("From")).get(0);
        for (String name : internal) {
            String rid = s.recordIdOf(name);
            if (rid != null) {
                copy(s, mail, rid, 9, "(Local)", true, false);
            }
        }
        for (JSONObject box : inbox.values()) {
            boolean client = s.db().first("select SerialID from Mail_Contact where UserID = ? and Mail = ?",
                    box.getString("UserID"), sender) != null;
            copy(s, mail, box.getString("UserID"), 1, box.getString("RecordID"), false, client);
        }
    }

    private static void copy(StubServer s, JSONObject mail, String owner, int kind, String boxId, boolean local,
            boolean client) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject m = new JSONObject(mail.toString()).put("RecordID", id).put("OwnerID", owner).put("Kind", kind)
                .put("MailBoxID", boxId).put("IsLocal", local).put("Readed", false).put("IsClient", client)
                .put("SourceID", mail.getString("RecordID"));
        s.db().insert("Mail_Mail", m);
        copyAttachments(s, mail.getString("RecordID"), id);
    }

    private static String text(Map<String, Object> parts, String name) {
        Object v = parts.get(name);
        return v instanceof String ? (String) v : "";
    }

    /**
     * The parts of a multipart/form-data body: text parts as UTF-8 strings, file parts as
     * {URL-decoded file name, bytes}.
     */
    private static Map<String, Object> multipart(Call c) throws Exception {
        Map<String, Object> parts = new LinkedHashMap<>();
        String type = c.http.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(c.body(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                String fname = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                parts.put(name.group(1), new Object[] {URLDecoder.decode(fname, StandardCharsets.UTF_8), bytes});
            } else {
                parts.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return parts;
    }
}
