// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Business warnings and data grids. The reminders are App_Reminder (CoreHandlers,
 * Data/Reminders.html); Data/ReminderDismiss.html?SerialID= removes one of the user's. A grid
 * tile (App_Board TypeName "grid") lists the main records of a module (ApprovalHandlers'
 * App_ModuleRecord, opened by Data/Module/GetRecord.html): App_Grid (Name = App_Board.Name,
 * Module, PageSize). Its columns are the editors of the module's main groups. Seeded from
 * seed-warn.json: the records the reminders point at and the grids' modules.
 */
final class WarnHandlers {
    private WarnHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec("create table App_Grid (SerialID int identity primary key, Name varchar(64) not null,"
                + " Module varchar(64) not null, PageSize int default 10)");
        try (InputStream in = WarnHandlers.class.getResourceAsStream("/seed-warn.json")) {
            ApprovalHandlers.seedModules(s, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        s.route("Data/ReminderDismiss.html", c -> {
            int n = 0;
            try {
                n = s.db().update("delete from App_Reminder where SerialID = ? and UserID = ?",
                        Long.parseLong(c.param("SerialID").trim()), c.user());
            } catch (NumberFormatException ignored) {
                // no such reminder
            }
            if (n == 0) {
                c.fail("no reminder " + c.param("SerialID"));
            } else {
                c.ok();
            }
        });
    }

    /**
     * App/GetBoardData.html for a grid tile: {"Data":{"Module","PageCount","Columns":[{Caption,
     * FieldName,Width,Visible,DataType}],"Items":[record fields with RecordID]}}, the records
     * whose visible fields contain Keyword (all when empty), page PageIndex (from 0).
     */
    static void grid(StubServer s, Call c) throws Exception {
        JSONObject grid = s.db().first("select Module, PageSize from App_Grid where Name = ?", c.param("Name"));
        if (grid == null) {
            c.fail("no grid data for " + c.param("Name"));
            return;
        }
        String module = grid.getString("Module");
        JSONArray columns = s.db().query("select e.Caption, e.FieldName, e.Width, e.Visible, e.DataType"
                + " from App_ModuleEditor e join App_ModuleGroup g on g.Module = e.Module and g.Name = e.GroupName"
                + " where e.Module = ? and g.ISTable = false and g.ParentName = '' order by e.SerialID", module);
        String keyword = c.param("Keyword").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (Object o : s.db().query("select RecordID, Fields from App_ModuleRecord where Module = ? and Child = ''"
                + " order by SerialID", module)) {
            JSONObject r = (JSONObject) o;
            JSONObject item = new JSONObject(r.getString("Fields")).put("RecordID", r.getString("RecordID"));
            boolean match = keyword.isEmpty();
            for (int i = 0; i < columns.length() && !match; i++) {
                JSONObject col = columns.getJSONObject(i);
                match = col.getBoolean("Visible")
                        && item.optString(col.getString("FieldName")).toLowerCase().contains(keyword);
            }
            if (match) {
                found.add(item);
            }
        }
        int size = Math.max(1, grid.getInt("PageSize"));
        int page = 0;
        try {
            page = Math.max(0, Integer.parseInt(c.param("PageIndex").trim()));
        } catch (NumberFormatException ignored) {
            // the first page
        }
        JSONArray items = new JSONArray();
        for (int i = page * size; i < found.size() && i < (page + 1) * size; i++) {
            items.put(found.get(i));
        }
        c.json(new JSONObject().put("success", true).put("message", "").put("Data", new JSONObject()
                .put("Module", module).put("PageCount", (found.size() + size - 1) / size)
                .put("RecordCount", found.size()).put("Columns", columns).put("Items", items)));
    }
}
