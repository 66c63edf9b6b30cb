// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task attachments and task pushes (the task rows themselves go through {@link TaskSql}); seeds
 * the task tables from seed-tasks.json.
 * Files are kept under dataDir at the path the app names, "Attachment/yyyy/MM/dd/GUID.iAttachment":
 * App/Upload.html (multipart: "FileName" = URL-encoded encrypted path, "file" = the bytes),
 * App/Download.html?FileName=&lt;encrypted path&gt; (the bytes, with Content-Length) and
 * App/Delete.html?FileName=&lt;encrypted path&gt;. The encrypted path may end in "@&lt;GUID&gt;",
 * which is dropped. A task push (Message/SendMessage.html MessageType 7, see MessageHandlers)
 * is queued on the addressee's comet as a "csmsg" event of type "mtTask".
 */
final class TaskHandlers {
    private TaskHandlers() {
    }

    static void register(StubServer s) throws Exception {
        try (InputStream in = TaskHandlers.class.getResourceAsStream("/seed-tasks.json")) {
            s.db().seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        s.route("App/Upload.html", c -> upload(s, c));
        s.route("App/Download.html", c -> {
            Path f = file(s, c.param("FileName"));
            if (f == null || !Files.isRegularFile(f)) {
                c.json(404, new JSONObject().put("success", false).put("message", "no such file").toString());
            } else {
                c.send(200, "application/octet-stream", Files.readAllBytes(f));
            }
        });
        s.route("App/Delete.html", c -> {
            Path f = file(s, c.param("FileName"));
            if (f == null || !Files.deleteIfExists(f)) {
                c.fail("no such file");
            } else {
                c.ok();
            }
        });
    }

    /** The stored file an encrypted "Attachment/...[@GUID]" names, or null when it names none. */
    private static Path file(StubServer s, String encrypted) {
        String name;
        try {
            name = Crypto.decrypt(encrypted);
        } catch (Exception e) {
            return null;
        }
        int at = name.indexOf('@');
        if (at >= 0) {
            name = name.substring(0, at);
        }
        Path root = s.dataDir().resolve("Attachment");
        Path f = s.dataDir().resolve(name).normalize();
        return f.startsWith(root) && !f.equals(root) ? f : null;
    }

    private static void upload(StubServer s, Call c) throws Exception {
        String type = c.http.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            c.fail("multipart expected");
            return;
        }
        String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String fileName = null;
        byte[] data = null;
        // ISO-8859-1 keeps one char per byte, so the parts' bytes are cut out unchanged.
        String body = new String(c.body(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            if (headers.contains("name=\"FileName\"")) {
                fileName = URLDecoder.decode(new String(value.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8).trim(), StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"file\"")) {
                data = value.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        Path f = fileName == null ? null : file(s, fileName);
        if (f == null || data == null) {
            c.fail("FileName and file expected");
            return;
        }
        Files.createDirectories(f.getParent());
        Files.write(f, data);
        c.json(new JSONObject().put("success", true).put("message", ""));
    }

    /**
     * Message/SendMessage.html with MessageType 7: Items is
     * [{"Name":"MessageID","Value":400x},{"Name":"UserID",..},{"Name":"TaskID",..},{"Name":"Subject",..}];
     * the items are queued as they came on UserID's comet.
     */
    static void push(StubServer s, Call c) throws Exception {
        JSONArray items = new JSONArray(c.param("Items"));
        String user = "";
        int id = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("Name").equals("UserID")) {
                user = item.optString("Value");
            } else if (item.getString("Name").equals("MessageID")) {
                id = item.optInt("Value");
            }
        }
        JSONObject event = new JSONObject().put("type", "csmsg").put("csMsgType", "mtTask").put("csMsgId", id)
                .put("csMsgParams", new JSONObject().put("items", items));
        if (s.postEvent(user, event)) {
            c.ok();
        } else {
            c.fail("no user " + user);
        }
    }
}
