// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Board data of the tiles ({@code App/GetBoardData.html?Keyword=&Name=<tile Name>&PageIndex=0}),
 * computed per tile Name from the stored points and shaped by the tile's TypeName (App_Board):
 * <ul>
 * <li>column, barchart, pie, funnelchart, label:
 * {"Data":{"Items":[{"Series":s,"Data":[{"Caption","Value","Unit"}]}]}}, one item per series;</li>
 * <li>linechart: the same, but each series' Data holds groups (one line each):
 * [{"Caption":group,"Data":[{"Caption","Value","Unit"}]}].</li>
 * </ul>
 * Series, groups and points come in the order they were stored. Grid tiles are answered by
 * {@link WarnHandlers#grid} (rows of a module's records, by keyword and page).
 */
final class BoardDataHandlers {

    private BoardDataHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec(
                // One point of a chart or label tile (Name = App_Board.Name); GroupCaption names
                // the line a point belongs to in a linechart tile.
                "create table App_BoardPoint (SerialID int identity primary key, Name varchar(64) not null,"
                        + " Series varchar(64) not null, GroupCaption varchar(64) default '',"
                        + " Caption varchar(128) not null, [Value] double not null, Unit varchar(16) default '')");
        try (InputStream in = BoardDataHandlers.class.getResourceAsStream("/seed-board.json")) {
            s.db().seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        s.route("App/GetBoardData.html", c -> boardData(s, c));
    }

    private static void boardData(StubServer s, Call c) throws Exception {
        JSONObject board = s.db().first("select TypeName from App_Board where Name = ?", c.param("Name"));
        if (board == null) {
            c.fail("no board named " + c.param("Name"));
            return;
        }
        String type = board.getString("TypeName").toLowerCase();
        if (type.equals("grid")) {
            WarnHandlers.grid(s, c);
            return;
        }
        boolean lines = type.equals("linechart");
        Map<String, JSONArray> series = new LinkedHashMap<>();
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        for (Object o : s.db().query("select Series, GroupCaption, Caption, [Value], Unit from App_BoardPoint"
                + " where Name = ? order by SerialID", c.param("Name"))) {
            JSONObject p = (JSONObject) o;
            JSONObject point = new JSONObject().put("Caption", p.get("Caption")).put("Value", p.get("Value"))
                    .put("Unit", p.get("Unit"));
            JSONArray data = series.computeIfAbsent(p.getString("Series"), k -> new JSONArray());
            if (lines) {
                String key = p.getString("Series") + "\n" + p.getString("GroupCaption");
                if (!groups.containsKey(key)) {
                    groups.put(key, new JSONArray());
                    data.put(new JSONObject().put("Caption", p.get("GroupCaption")).put("Data", groups.get(key)));
                }
                groups.get(key).put(point);
            } else {
                data.put(point);
            }
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<String, JSONArray> e : series.entrySet()) {
            items.put(new JSONObject().put("Series", e.getKey()).put("Data", e.getValue()));
        }
        c.json(new JSONObject().put("success", true).put("message", "")
                .put("Data", new JSONObject().put("Items", items)));
    }
}
