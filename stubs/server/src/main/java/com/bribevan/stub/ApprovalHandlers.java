// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module records (any module: approvals, warnings, grids), their editor layouts, detail tables,
 * attachments and pictures, and the approval flow. The approval queue itself is App_ApprovalTask
 * (CoreHandlers, Data/Task/Query.html); App_ApprovalFlow ties a task to the record it approves.
 * <p>
 * Tables, seeded from seed-approve.json; other areas add their modules with {@link #seedModules}
 * (nested objects such as a record's Fields may be given as JSON and are stored as text):
 * <ul>
 * <li>App_Module (Module, Attachment): a module (Module_Flag) and whether its records have files.</li>
 * <li>App_ModuleGroup (Module, Name, Caption, ISTable, TableName, ParentName, Attachment): editor
 * groups; ISTable groups are detail tables, named by Name (the app's Child_Flag); ParentName '' is
 * the main record, else the Name of the detail table the group belongs to (sent as "Children").</li>
 * <li>App_ModuleEditor (Module, GroupName, Name, Caption, Width, ReadOnly, Visible, FieldName,
 * DataType, MarkFormats): the fields of a group, in SerialID order.</li>
 * <li>App_ModuleRecord (Module, Child, RecordID, ParentID, Fields): a main record (Child '') or a
 * row of detail table Child under the record or row ParentID; Fields is a JSON object
 * FieldName → value. A dtImage value names a picture served at /file/&lt;value&gt;.</li>
 * <li>App_ModuleAttachment (Module, ParentID, Name, Content): a record's files, kept under
 * dataDir/ModuleAttachment/&lt;SerialID&gt; (written from Content when missing).</li>
 * <li>App_ApprovalFlow (TaskID, Module, RecordID, BackEnabled, TransmitEnabled, ApprovalEnabled)
 * and App_ApprovalLog (TaskID, UserID, Accept, Content, ProcessTime): decisions and reasons.</li>
 * </ul>
 * Paths: Data/Task/Modules.html?kind=0, Data/Task/GetRecord.html?Module_Flag=&amp;TaskId=,
 * Data/Task/TaskFlowProceser.html?TaskID=&amp;Accept=&amp;Content= (a veto needs a reason),
 * Data/Module/EditorInfo.html?Module_Flag= (no "success" key), Data/Module/GetRecord.html?Module_Flag=
 * &amp;RecordID=, Data/Module/SubQuery.html?Module_Flag=&amp;Child_Flag=&amp;RecordID=,
 * Data/Module/Attachments.html?Module_Flag=&amp;Parentid=, Data/Module/GetAttachment.html?ID=
 * (honours Range) and /file/&lt;name&gt; (a placeholder PNG is written for a stored dtImage value).
 */
final class ApprovalHandlers {
    private ApprovalHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec(
                "create table App_Module (SerialID int identity primary key, Module varchar(64) not null,"
                        + " Attachment bit default 0)",
                "create table App_ModuleGroup (SerialID int identity primary key, Module varchar(64) not null,"
                        + " Name varchar(64) not null, Caption varchar(128) default '', ISTable bit default 0,"
                        + " TableName varchar(64) default '', ParentName varchar(64) default '', Attachment bit default 0)",
                "create table App_ModuleEditor (SerialID int identity primary key, Module varchar(64) not null,"
                        + " GroupName varchar(64) not null, Name varchar(64) not null, Caption varchar(128) default '',"
                        + " Width int default 100, ReadOnly bit default 1, Visible bit default 1,"
                        + " FieldName varchar(64) not null, DataType varchar(32) default 'dtString',"
                        + " MarkFormats varchar(128) default '')",
                "create table App_ModuleRecord (SerialID int identity primary key, Module varchar(64) not null,"
                        + " Child varchar(64) default '', RecordID varchar(64) not null, ParentID varchar(64) default '',"
                        + " Fields varchar default '{}')",
                "create table App_ModuleAttachment (SerialID int identity primary key, Module varchar(64) not null,"
                        + " ParentID varchar(64) not null, Name varchar(255) not null, Content varchar default '')",
                "create table App_ApprovalFlow (SerialID int identity primary key, TaskID varchar(64) not null,"
                        + " Module varchar(64) not null, RecordID varchar(64) not null, BackEnabled bit default 0,"
                        + " TransmitEnabled bit default 0, ApprovalEnabled bit default 1)",
                "create table App_ApprovalLog (SerialID int identity primary key, TaskID varchar(64) not null,"
                        + " UserID varchar(64) not null, Accept bit not null, Content varchar default '',"
                        + " ProcessTime varchar(32) default '')");
        try (InputStream in = ApprovalHandlers.class.getResourceAsStream("/seed-approve.json")) {
            seedModules(s, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        s.route("Data/Task/Modules.html", c -> modules(s, c));
        s.route("Data/Task/GetRecord.html", c -> taskRecord(s, c));
        s.route("Data/Task/TaskFlowProceser.html", c -> process(s, c));
        s.route("Data/Module/EditorInfo.html", c -> editorInfo(s, c));
        s.route("Data/Module/GetRecord.html", c -> {
            JSONObject data = record(s, c.param("Module_Flag"), c.param("RecordID"));
            if (data == null) {
                c.fail("no record " + c.param("RecordID"));
            } else {
                c.json(new JSONObject().put("success", true).put("message", "").put("Data", data));
            }
        });
        s.route("Data/Module/SubQuery.html", c -> subQuery(s, c));
        s.route("Data/Module/Attachments.html", c -> attachments(s, c));
        s.route("Data/Module/GetAttachment.html", c -> getAttachment(s, c));
        s.routeOpenPrefix("file/", c -> picture(s, c));
    }

    /** Seeds tables like Db.seed, storing nested objects and arrays (a record's Fields) as JSON text. */
    static void seedModules(StubServer s, JSONObject seed) throws Exception {
        for (String table : seed.keySet()) {
            if (table.startsWith("_")) {
                continue;
            }
            JSONArray rows = seed.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                for (String k : row.keySet()) {
                    Object v = row.get(k);
                    if (v instanceof JSONObject || v instanceof JSONArray) {
                        row.put(k, v.toString());
                    }
                }
            }
        }
        s.db().seed(seed);
    }

    /** The modules of the user's approval tasks, in the order their first task came. */
    private static void modules(StubServer s, Call c) throws Exception {
        JSONArray data = s.db().query("select Module from App_ApprovalTask where UserID = ? group by Module"
                + " order by min(SerialID)", c.user());
        c.json(new JSONObject().put("success", true).put("message", "").put("Data", data));
    }

    /** The record a task of this user approves, with the flow's button flags. */
    private static void taskRecord(StubServer s, Call c) throws Exception {
        JSONObject flow = s.db().first("select f.Module, f.RecordID, f.BackEnabled, f.TransmitEnabled,"
                + " f.ApprovalEnabled, t.FinishTime from App_ApprovalFlow f join App_ApprovalTask t on t.TaskID = f.TaskID"
                + " where f.TaskID = ? and t.UserID = ?", c.param("TaskId"), c.user());
        JSONObject data = flow == null ? null : record(s, flow.getString("Module"), flow.getString("RecordID"));
        if (data == null) {
            c.fail("no record for task " + c.param("TaskId"));
            return;
        }
        c.json(new JSONObject().put("success", true).put("message", "")
                .put("BackEnabled", flow.getBoolean("BackEnabled")).put("TransmitEnabled", flow.getBoolean("TransmitEnabled"))
                .put("ApprovalEnabled", flow.getBoolean("ApprovalEnabled") && flow.getString("FinishTime").isEmpty())
                .put("Data", data));
    }

    /** Accepts or vetoes one of the user's pending tasks: it leaves the queue, the reason is logged. */
    private static void process(StubServer s, Call c) throws Exception {
        String taskId = c.param("TaskID");
        boolean accept = Boolean.parseBoolean(c.param("Accept"));
        JSONObject task = s.db().first("select SerialID from App_ApprovalTask where TaskID = ? and UserID = ?"
                + " and FinishTime = ''", taskId, c.user());
        if (task == null) {
            c.fail("no pending task " + taskId);
        } else if (!accept && c.param("Content").trim().isEmpty()) {
            c.fail("请填写否决意见");
        } else {
            String now = CoreHandlers.now();
            s.db().update("update App_ApprovalTask set FinishTime = ? where SerialID = ?", now, task.get("SerialID"));
            s.db().insert("App_ApprovalLog", new JSONObject().put("TaskID", taskId).put("UserID", c.user())
                    .put("Accept", accept).put("Content", c.param("Content")).put("ProcessTime", now));
            c.ok();
        }
    }

    /** The module's layout: its main groups (detail tables included), without a "success" key. */
    private static void editorInfo(StubServer s, Call c) throws Exception {
        String module = c.param("Module_Flag");
        JSONObject m = s.db().first("select Attachment from App_Module where Module = ?", module);
        if (m == null) {
            c.fail("no module " + module);
            return;
        }
        JSONArray groups = new JSONArray();
        for (Object g : groups(s, module, "")) {
            groups.put(new JSONArray().put(g));
        }
        c.json(new JSONObject().put("Attachment", m.getBoolean("Attachment")).put("Groups", groups));
    }

    /** The groups under a parent ('' = the main record), each with its editors. */
    private static JSONArray groups(StubServer s, String module, String parent) throws Exception {
        JSONArray out = new JSONArray();
        for (Object o : s.db().query("select Name, Caption, ISTable, TableName, Attachment from App_ModuleGroup"
                + " where Module = ? and ParentName = ? order by SerialID", module, parent)) {
            JSONObject g = (JSONObject) o;
            JSONArray editors = new JSONArray();
            for (Object e : s.db().query("select Name, Caption, Width, ReadOnly, Visible, FieldName, DataType, MarkFormats"
                    + " from App_ModuleEditor where Module = ? and GroupName = ? order by SerialID", module, g.get("Name"))) {
                JSONObject ed = (JSONObject) e;
                JSONObject props = new JSONObject().put("FieldName", ed.remove("FieldName")).put("DataType", ed.remove("DataType"));
                Object mark = ed.remove("MarkFormats");
                if (!"".equals(mark)) {
                    props.put("MarkFormats", mark);
                }
                editors.put(ed.put("DataProperties", props));
            }
            out.put(g.put("Table", g.remove("TableName")).put("Editors", editors));
        }
        return out;
    }

    /** A record's fields with its RecordID, or null. */
    private static JSONObject record(StubServer s, String module, String recordId) throws Exception {
        JSONObject r = s.db().first("select RecordID, Fields from App_ModuleRecord where Module = ? and RecordID = ?",
                module, recordId);
        return r == null ? null : new JSONObject(r.getString("Fields")).put("RecordID", r.getString("RecordID"));
    }

    /** The rows of detail table Child_Flag under record RecordID, each with its own detail tables as "Children". */
    private static void subQuery(StubServer s, Call c) throws Exception {
        String module = c.param("Module_Flag");
        String child = c.param("Child_Flag");
        if (s.db().first("select SerialID from App_ModuleGroup where Module = ? and Name = ? and ISTable = true",
                module, child) == null) {
            c.fail("no table " + child + " in " + module);
            return;
        }
        JSONArray children = groups(s, module, child);
        JSONArray data = new JSONArray();
        for (Object o : s.db().query("select RecordID, Fields from App_ModuleRecord where Module = ? and Child = ?"
                + " and ParentID = ? order by SerialID", module, child, c.param("RecordID"))) {
            JSONObject r = (JSONObject) o;
            data.put(new JSONObject(r.getString("Fields")).put("RecordID", r.getString("RecordID")).put("Children", children));
        }
        c.json(new JSONObject().put("success", true).put("message", "").put("RecordCount", data.length()).put("Data", data));
    }

    private static void attachments(StubServer s, Call c) throws Exception {
        JSONArray data = new JSONArray();
        for (Object o : s.db().query("select SerialID, Name, Content from App_ModuleAttachment where Module = ?"
                + " and ParentID = ? order by SerialID", c.param("Module_Flag"), c.param("Parentid"))) {
            JSONObject a = (JSONObject) o;
            data.put(new JSONObject().put("Name", a.get("Name")).put("Size", Files.size(attachmentFile(s, a)))
                    .put("SerialID", String.valueOf(a.get("SerialID"))));
        }
        c.json(new JSONObject().put("success", true).put("message", "").put("Data", data));
    }

    /** The stored file of an attachment row (SerialID, Content), written from Content when missing. */
    private static Path attachmentFile(StubServer s, JSONObject a) throws Exception {
        Path f = s.dataDir().resolve("ModuleAttachment").resolve(String.valueOf(a.get("SerialID")));
        if (!Files.exists(f)) {
            Files.createDirectories(f.getParent());
            Files.write(f, a.getString("Content").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** The file's bytes, or the part a "Range: bytes=from-[to]" header asks for (206). */
    private static void getAttachment(StubServer s, Call c) throws Exception {
        JSONObject a = null;
        try {
            a = s.db().first("select SerialID, Content from App_ModuleAttachment where SerialID = ?",
                    Long.parseLong(c.param("ID").trim()));
        } catch (NumberFormatException ignored) {
            // no such attachment
        }
        if (a == null) {
            c.json(404, new JSONObject().put("success", false).put("message", "no attachment " + c.param("ID")).toString());
            return;
        }
        byte[] all = Files.readAllBytes(attachmentFile(s, a));
        String range = c.http.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            c.send(200, "application/octet-stream", all);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? all.length - 1 : Math.min(Integer.parseInt(m.group(2)), all.length - 1);
        if (from > to) {
            c.http.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            c.send(416, "application/octet-stream", new byte[0]);
            return;
        }
        c.http.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        c.send(206, "application/octet-stream", Arrays.copyOfRange(all, from, to + 1));
    }

    /** /file/&lt;name&gt;: a stored picture; a dtImage value of a stored record gets a placeholder PNG. */
    private static void picture(StubServer s, Call c) throws Exception {
        if (c.session == null) {
            c.fail(StubServer.NOT_LOGINED);
            return;
        }
        String name = c.path.substring("file/".length());
        Path root = s.dataDir().resolve("file");
        Path f = root.resolve(name).normalize();
        if (f.startsWith(root) && !f.equals(root) && !Files.exists(f) && isPictureValue(s, name)) {
            Files.createDirectories(f.getParent());
            Files.write(f, Png.square(96, (name.hashCode() & 0x7f7f7f) | 0x404040));
        }
        if (!f.startsWith(root) || !Files.isRegularFile(f)) {
            c.json(404, new JSONObject().put("success", false).put("message", "not found: " + c.path).toString());
            return;
        }
        c.send(200, name.toLowerCase().endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
    }

    private static boolean isPictureValue(StubServer s, String name) throws Exception {
        for (Object o : s.db().query("select distinct Module, FieldName from App_ModuleEditor where DataType = 'dtImage'")) {
            JSONObject e = (JSONObject) o;
            for (Object r : s.db().query("select Fields from App_ModuleRecord where Module = ?", e.get("Module"))) {
                JSONObject fields = new JSONObject(((JSONObject) r).getString("Fields"));
                if (name.equals(fields.optString(e.getString("FieldName")))) {
                    return true;
                }
            }
        }
        return false;
    }
}
