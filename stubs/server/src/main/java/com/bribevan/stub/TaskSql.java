// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.Trigger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SQL channel, App/Commander.html?Command=&lt;encrypted {"type":"2","data":"&lt;T-SQL&gt;"}&gt;:
 * decrypts the command, runs its T-SQL on H2 and answers {"success":true,"Data":[rows]} for a
 * query, {"success":true} otherwise, {"success":false,"message":..} on an error. Creates the task
 * tables, the dbo. functions and the procedure the app's TaskSqlUtil uses (as Java aliases), and
 * rewrites the few T-SQL forms H2 lacks: "insert ... select @@IDENTITY", "Exec proc args", and a
 * (recursive) CTE in front of an update or delete.
 */
public final class TaskSql {
    private TaskSql() {
    }

    static void register(StubServer s) throws Exception {
        String cls = TaskSql.class.getName();
        s.db().exec(
                // Days are integer text, costs decimal text: both columns are text so that '' can
                // be stored as 0 (as SQL Server converts '' to 0), see NumberText.
                "create table IT_Tasks (SerialID int identity primary key, TaskID varchar(64) not null,"
                        + " ParentID varchar(64) default '', Subject varchar(500) default '', Description varchar default '',"
                        + " PlanStartTime varchar(32) default '', PlanFinishTime varchar(32) default '',"
                        + " PlanWorkingDays varchar(32) default '0', PlanCost varchar(32) default '0',"
                        + " Creator varchar(64) default '', Holder varchar(64) default '', CreateDate varchar(32) default '',"
                        + " IsPublic bit default 0, Progress int default 0, Status int default 0,"
                        + " ActualStartTime varchar(32) default '', ActualFinishTime varchar(32) default '',"
                        + " ActualWorkingDays varchar(32) default '0', ActualCost varchar(32) default '0')",
                "create table IT_Process (SerialID int identity primary key, TaskID varchar(64) default '',"
                        + " ProcessID varchar(64) default '', UserID varchar(64) default '', Content varchar default '',"
                        + " WriteDate varchar(32) default '', ActualWorkingDays varchar(32) default '0',"
                        + " ActualCost varchar(32) default '0', LastProgress int default 0, CurrentProgress int default 0)",
                "create table IT_ProcessMessage (SerialID int identity primary key, TaskID varchar(64) default '',"
                        + " ProcessID varchar(64) default '', MessageID varchar(64) default '', UserID varchar(64) default '',"
                        + " Content varchar default '', WriteDate varchar(32) default '')",
                "create table IT_TaskConcerned (SerialID int identity primary key, UserID varchar(64) default '',"
                        + " TaskID varchar(64) default '')",
                "create table IT_VisibleRange (SerialID int identity primary key, TaskID varchar(64) default '',"
                        + " RangeType int default 0, RecordID varchar(64) default '')",
                "create table Sys_Attachment (SerialID int identity primary key, Module varchar(64) default '',"
                        + " ParentID varchar(64) default '', Name varchar(255) default '', Date varchar(32) default '',"
                        + " Size int default 0, RecordID varchar(64) default '', StoredPath varchar(255) default '')",
                "create trigger IT_Tasks_Numbers before insert, update on IT_Tasks for each row call '" + cls + "$NumberText'",
                "create trigger IT_Process_Numbers before insert, update on IT_Process for each row call '" + cls + "$NumberText'",
                "create schema dbo",
                "create alias dbo.Function_IT_Task_IsTheTopNode for '" + cls + ".isTheTopNode'",
                "create alias dbo.Function_IT_Task_GetTaskSubject for '" + cls + ".getTaskSubject'",
                "create alias dbo.Proc_IT_Task_UpdateProgress for '" + cls + ".updateProgress'",
                "create alias Proc_IT_Task_UpdateProgress for '" + cls + ".updateProgress'");
        s.route("App/Commander.html", c -> commander(s, c));
    }

    private static void commander(StubServer s, Call c) throws Exception {
        String text;
        try {
            text = Crypto.decrypt(c.param("Command"));
        } catch (Exception e) {
            c.fail("bad Command");
            return;
        }
        String sql = text;
        int start = 0;
        int limit = -1;
        if (text.trim().startsWith("{")) {
            JSONObject cmd = new JSONObject(text);
            if (!"2".equals(cmd.optString("type"))) {
                c.fail("unsupported command type " + cmd.optString("type"));
                return;
            }
            sql = cmd.optString("data");
            start = Math.max(0, cmd.optInt("start", 0));
            limit = cmd.optInt("limit", -1);
        }
        JSONObject reply = new JSONObject();
        try {
            JSONArray data = run(s.db(), sql);
            reply.put("success", true);
            if (data != null) {
                JSONArray page = new JSONArray();
                for (int i = start; i < data.length() && (limit < 0 || page.length() < limit); i++) {
                    page.put(data.get(i));
                }
                reply.put("Data", page);
            }
        } catch (SQLException e) {
            String m = String.valueOf(e.getMessage());
            // The message is H2's own text with its trailing "; SQL statement:" part removed, so
            // it does not match SQL Server's wording for the same error.
            reply.put("success", false).put("message", m.split("; SQL statement:")[0].trim());
        }
        c.json(reply);
    }

    /** Runs a T-SQL batch; returns the rows of the last query in it, or null when none. */
    static JSONArray run(Db db, String batch) throws SQLException {
        synchronized (db) {
            Connection conn = db.connection();
            JSONArray last = null;
            for (String stmt : statements(batch)) {
                JSONArray rows = runOne(conn, stmt);
                if (rows != null) {
                    last = rows;
                }
            }
            return last;
        }
    }

    private static final Pattern IDENTITY = Pattern.compile("(?is)^(.*\\S)\\s+(select\\s+@@identity\\b.*)$");
    private static final Pattern EXEC = Pattern.compile("(?is)^exec(?:ute)?\\s+((?:\\[?\\w+\\]?\\.)?\\[?\\w+\\]?)\\s*(.*)$");
    private static final Pattern WITH = Pattern.compile("(?is)^with\\s+(\\w+)\\s+as\\s*\\(");
    private static final Pattern UNION_ALL = Pattern.compile("(?is)\\bunion\\s+all\\b");

    /** Splits at top-level ';' and before a "select @@IDENTITY" that follows an insert. */
    static List<String> statements(String batch) {
        List<String> out = new ArrayList<>();
        for (String part : split(batch)) {
            Matcher m = IDENTITY.matcher(part);
            if (m.matches() && !m.group(1).trim().isEmpty()) {
                out.add(m.group(1).trim());
                out.add(m.group(2).trim());
            } else if (!part.isEmpty()) {
                out.add(part);
            }
        }
        return out;
    }

    private static JSONArray runOne(Connection conn, String stmt) throws SQLException {
        // Both forms run here as SCOPE_IDENTITY(). In SQL Server, @@IDENTITY can instead return an
        // identity value created by a trigger in another scope.
        String sql = stmt.replaceAll("(?i)@@identity\\b", "SCOPE_IDENTITY()");
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            try (Statement st = conn.createStatement()) {
                // Arguments are pasted into the CALL list as written, so only positional arguments
                // work. SQL Server's named form ("@Name = value") is not mapped to parameters.
                st.execute("CALL " + exec.group(1) + "(" + exec.group(2) + ")");
            }
            return null;
        }
        Matcher with = WITH.matcher(sql);
        if (with.find()) {
            return withCte(conn, with.group(1), sql, with.end() - 1);
        }
        return execute(conn, sql);
    }

    private static JSONArray execute(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            if (st.execute(sql)) {
                try (ResultSet rs = st.getResultSet()) {
                    return Db.rows(rs);
                }
            }
            return null;
        }
    }

    /**
     * "with name as (body) statement": H2 takes a recursive CTE only with a column list and only
     * before a query, so the CTE is materialized as a temporary table of that name, the statement
     * runs against it, and the table is dropped.
     */
    private static JSONArray withCte(Connection conn, String name, String sql, int open) throws SQLException {
        int close = matching(sql, open);
        if (close < 0) {
            throw new SQLException("unbalanced parentheses in WITH");
        }
        String body = sql.substring(open + 1, close);
        String rest = sql.substring(close + 1).trim();
        Matcher u = UNION_ALL.matcher(body);
        String anchor = u.find() ? body.substring(0, u.start()) : body;
        List<String> cols = new ArrayList<>();
        try (Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery("select * from (" + anchor + ") x where 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                cols.add("\"" + md.getColumnLabel(i) + "\"");
            }
        }
        // The CTE is renamed inside: H2 does not recurse when the table it creates has the CTE's
        // name (and cannot rename a temporary table afterwards).
        String cte = name + "_cte";
        String renamed = Pattern.compile("(?i)\\b" + Pattern.quote(name) + "\\b").matcher(body).replaceAll(cte);
        boolean created = false;
        try {
            try (Statement st = conn.createStatement()) {
                st.execute("create local temporary table " + name + " as with recursive " + cte + "("
                        + String.join(",", cols) + ") as (" + renamed + ") select * from " + cte);
                created = true;
            }
            return execute(conn, rest);
        } finally {
            if (created) {
                try (Statement st = conn.createStatement()) {
                    st.execute("drop table " + name);
                }
            }
        }
    }

    /** Splits at ';' outside quotes and brackets. */
    private static List<String> split(String sql) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '[') {
                quote = ']';
            } else if (ch == ';') {
                out.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        out.add(cur.toString().trim());
        return out;
    }

    /** The index of the ')' matching the '(' at open, outside quotes, or -1. */
    private static int matching(String sql, int open) {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == '[') {
                quote = ']';
            } else if (ch == '(') {
                depth++;
            } else if (ch == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    // ---- dbo functions and the procedure (H2 Java aliases) --------------------------------

    /** 1 when the task has no parent or its parent has another holder (a top of the holder's tree). */
    public static int isTheTopNode(Connection c, String parentId, String holder) throws SQLException {
        if (parentId == null || parentId.isEmpty()) {
            return 1;
        }
        String parentHolder = string(c, "select Holder from IT_Tasks where TaskID = ?", parentId);
        return parentHolder == null || !parentHolder.equalsIgnoreCase(holder == null ? "" : holder) ? 1 : 0;
    }

    /** The subject, prefixed with the parent's subject in 【】 for a subtask. */
    public static String getTaskSubject(Connection c, String parentId, String subject) throws SQLException {
        if (parentId == null || parentId.isEmpty()) {
            return subject;
        }
        String parent = string(c, "select Subject from IT_Tasks where TaskID = ?", parentId);
        return parent == null ? subject : "【" + parent + "】" + subject;
    }

    /**
     * Proc_IT_Task_UpdateProgress TaskID, ParentID, Old, New, ActualWorkingDays, ActualCost,
     * Today: sets the task's progress to New, adds the days and cost ('' = 0, may be negative) to
     * its actuals, updates its status (0 → 1 with ActualStartTime = Today once progress starts, 9
     * with ActualFinishTime at 100, back to 1 below 100) and then sets each ancestor's progress to
     * the average of its children, with the same status rules.
     */
    public static void updateProgress(Connection c, String taskId, String parentId, int oldValue, int newValue,
            String days, String cost, String today) throws SQLException {
        String day = today == null || today.trim().isEmpty() ? new SimpleDateFormat("yyyy-MM-dd").format(new Date()) : today;
        JSONObject t = row(c, "select ParentID, Status, ActualStartTime, ActualFinishTime, ActualWorkingDays, ActualCost"
                + " from IT_Tasks where TaskID = ?", taskId);
        if (t == null) {
            return;
        }
        BigDecimal d = number(t.getString("ActualWorkingDays")).add(number(days)).max(BigDecimal.ZERO);
        BigDecimal k = number(t.getString("ActualCost")).add(number(cost)).max(BigDecimal.ZERO);
        setProgress(c, taskId, t, newValue, day);
        try (PreparedStatement ps = c.prepareStatement(
                "update IT_Tasks set ActualWorkingDays = ?, ActualCost = ? where TaskID = ?")) {
            ps.setString(1, d.setScale(0, RoundingMode.DOWN).toPlainString());
            ps.setString(2, k.toPlainString());
            ps.setString(3, taskId);
            ps.executeUpdate();
        }
        String p = parentId == null || parentId.isEmpty() ? t.getString("ParentID") : parentId;
        for (int guard = 0; p != null && !p.isEmpty() && guard < 100; guard++) {
            JSONObject pt = row(c, "select ParentID, Status, ActualStartTime, ActualFinishTime from IT_Tasks"
                    + " where TaskID = ?", p);
            String avg = string(c, "select sum(Progress) / count(*) from IT_Tasks where ParentID = ?", p);
            if (pt == null || avg == null) {
                break;
            }
            setProgress(c, p, pt, Integer.parseInt(avg), day);
            p = pt.getString("ParentID");
        }
    }

    private static void setProgress(Connection c, String taskId, JSONObject t, int progress, String day)
            throws SQLException {
        int status = t.getInt("Status");
        String started = t.getString("ActualStartTime");
        String finished = t.getString("ActualFinishTime");
        if (progress >= 100) {
            status = 9;
            finished = day;
        } else if (status == 9 || (status == 0 && progress > 0)) {
            status = 1;
            finished = "";
        }
        if (status != 0 && started.isEmpty()) {
            started = day;
        }
        try (PreparedStatement ps = c.prepareStatement("update IT_Tasks set Progress = ?, Status = ?,"
                + " ActualStartTime = ?, ActualFinishTime = ? where TaskID = ?")) {
            ps.setInt(1, Math.max(0, Math.min(100, progress)));
            ps.setInt(2, status);
            ps.setString(3, started);
            ps.setString(4, finished);
            ps.setString(5, taskId);
            ps.executeUpdate();
        }
    }

    private static JSONObject row(Connection c, String sql, String arg) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                JSONArray a = Db.rows(rs);
                return a.isEmpty() ? null : a.getJSONObject(0);
            }
        }
    }

    private static String string(Connection c, String sql, String arg) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, arg);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static BigDecimal number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Keeps the text columns named ...WorkingDays (integer) and ...Cost (decimal) numeric:
     * '' or NULL becomes "0"; other text that is not a number is refused, as SQL Server refuses it.
     */
    public static final class NumberText implements Trigger {
        private final List<Integer> days = new ArrayList<>();
        private final List<Integer> costs = new ArrayList<>();

        @Override
        public void init(Connection c, String schema, String trigger, String table, boolean before, int type)
                throws SQLException {
            DatabaseMetaData md = c.getMetaData();
            try (ResultSet rs = md.getColumns(null, schema, table, null)) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
                    int index = rs.getInt("ORDINAL_POSITION") - 1;
                    if (name.endsWith("workingdays")) {
                        days.add(index);
                    } else if (name.endsWith("cost")) {
                        costs.add(index);
                    }
                }
            }
        }

        @Override
        public void fire(Connection c, Object[] oldRow, Object[] newRow) throws SQLException {
            for (int i : days) {
                newRow[i] = text(newRow[i], true);
            }
            for (int i : costs) {
                newRow[i] = text(newRow[i], false);
            }
        }

        private static String text(Object v, boolean integer) throws SQLException {
            String s = v == null ? "" : v.toString().trim();
            if (s.isEmpty()) {
                return "0";
            }
            try {
                BigDecimal b = new BigDecimal(s);
                return integer ? b.setScale(0, RoundingMode.DOWN).toPlainString() : b.stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                // The wording copies only the start of SQL Server's message, which names the
                // target type ("to data type int.") instead of "a number".
                throw new SQLException("Conversion failed when converting the varchar value '" + s
                        + "' to a number.");
            }
        }
    }
}
