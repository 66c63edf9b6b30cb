// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's storage: one in-memory H2 database in SQL Server mode (case-insensitive names
 * and comparisons, as SQL Server's defaults are), shared by the handlers and the SQL channel.
 * Every use is serialized on this object.
 */
public final class Db {
    private final Connection conn;

    Db() throws SQLException {
        String url = "jdbc:h2:mem:stub" + UUID.randomUUID().toString().replace("-", "")
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
                + ";IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";
        conn = DriverManager.getConnection(url);
    }

    /** The connection; hold this object's lock while using it. */
    Connection connection() {
        return conn;
    }

    /** Runs statements without parameters (DDL). */
    public synchronized void exec(String... sqls) throws SQLException {
        try (Statement s = conn.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    public synchronized JSONArray query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rows(rs);
        }
    }

    /** The first row, or null. */
    public synchronized JSONObject first(String sql, Object... args) throws SQLException {
        JSONArray a = query(sql, args);
        return a.isEmpty() ? null : a.getJSONObject(0);
    }

    public synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** Inserts one row given as column → value; returns the generated SerialID or -1. */
    public synchronized long insert(String table, JSONObject row) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Iterator<String> it = row.keys(); it.hasNext();) {
            String k = it.next();
            cols.add("[" + k + "]");
            vals.add(row.isNull(k) ? null : row.get(k));
        }
        String sql = "insert into [" + table + "] (" + String.join(",", cols) + ") values ("
                + "?,".repeat(cols.size()).replaceAll(",$", "") + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < vals.size(); i++) {
                ps.setObject(i + 1, vals.get(i));
            }
            ps.executeUpdate();
            try (ResultSet k = ps.getGeneratedKeys()) {
                return k.next() ? k.getLong(1) : -1;
            }
        }
    }

    /** Seeds tables from {"Table":[{col:value,...},...],...}; keys starting with "_" are notes. */
    public synchronized void seed(JSONObject seed) throws SQLException {
        for (String table : seed.keySet()) {
            if (table.startsWith("_")) {
                continue;
            }
            JSONArray rows = seed.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                insert(table, rows.getJSONObject(i));
            }
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }

    /**
     * Rows as the app reads them: keys are the column labels, an unnamed column (COUNT(*)
     * without alias) is "COLUMN<n>" with n its 1-based position; SQL NULL becomes "";
     * booleans and numbers stay JSON booleans and numbers; dates become text.
     */
    static JSONArray rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            String label = md.getColumnLabel(i + 1);
            names[i] = label == null || label.isEmpty() ? "COLUMN" + (i + 1) : label;
        }
        JSONArray out = new JSONArray();
        while (rs.next()) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < n; i++) {
                row.put(names[i], value(rs.getObject(i + 1)));
            }
            out.put(row);
        }
        return out;
    }

    private static Object value(Object v) throws SQLException {
        if (v == null) {
            return "";
        }
        if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Short
                || v instanceof Byte || v instanceof Double || v instanceof Float) {
            return v;
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) v;
            return b.scale() > 0 ? b : (Object) b.longValue();
        }
        if (v instanceof java.sql.Timestamp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
        }
        if (v instanceof java.sql.Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(v);
        }
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            return c.getSubString(1, (int) c.length());
        }
        return v.toString();
    }
}
