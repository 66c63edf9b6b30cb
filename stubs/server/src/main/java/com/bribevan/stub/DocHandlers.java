// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud documents: folders (Doc_Catalogue) and files (Doc_File) in two spaces, OwnerType
 * "(Company)" (OwnerID '') and "(User)" (OwnerID = the owner's RecordID). ParentID / CatalogueID
 * '' is the top of a space. A user's folder with Shared = 1 is listed, with everything under it,
 * to the other users under 共享文档. A file's bytes are dataDir/documents/RecordID; its Size is
 * that file's length. Seeded files get their Seed text, SeedRepeat times, as content (a .png a
 * placeholder picture).
 */
final class DocHandlers {
    private static final String COMPANY = "(Company)";
    private static final String USER = "(User)";

    private DocHandlers() {
    }

    static void register(StubServer s) throws Exception {
        s.db().exec(
                "create table Doc_Catalogue (SerialID int identity primary key, RecordID varchar(64) not null,"
                        + " Name varchar(255) not null, OwnerType varchar(16) not null, OwnerID varchar(64) default '',"
                        + " ParentID varchar(64) default '', Shared bit default 0, Created varchar(32) default '')",
                "create table Doc_File (SerialID int identity primary key, RecordID varchar(64) not null,"
                        + " FileName varchar(255) not null, OwnerType varchar(16) not null, OwnerID varchar(64) default '',"
                        + " CatalogueID varchar(64) default '', LastWrite varchar(32) default '',"
                        + " Creation varchar(32) default '', Seed varchar default '', SeedRepeat int default 1)");
        try (InputStream in = DocHandlers.class.getResourceAsStream("/seed-docs.json")) {
            s.db().seed(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        Files.createDirectories(dir(s));
        for (Object o : s.db().query("select RecordID, FileName, Seed, SeedRepeat from Doc_File")) {
            JSONObject r = (JSONObject) o;
            Path f = data(s, r.getString("RecordID"));
            if (!Files.exists(f)) {
                Files.write(f, r.getString("FileName").endsWith(".png") ? Png.square(64, 0x3399D4)
                        : r.getString("Seed").repeat(r.getInt("SeedRepeat")).getBytes(StandardCharsets.UTF_8));
            }
        }
        s.route("App/Document/Catalogue.html", c -> catalogue(s, c));
        s.route("App/Document/Search.html", c -> search(s, c));
        s.route("App/Document/CreateDirectory.html", c -> createDirectory(s, c));
        s.route("App/Document/ReName.html", c -> rename(s, c));
        s.route("App/Document/Delete.html", c -> delete(s, c));
        s.route("App/Document/Download.html", c -> download(s, c));
        s.route("App/Document/Upload.html", c -> upload(s, c));
    }

    private static Path dir(StubServer s) {
        return s.dataDir().resolve("documents");
    }

    /** The stored bytes of a file record (RecordIDs are the client's or the seed's GUIDs). */
    static Path data(StubServer s, String recordId) {
        return dir(s).resolve(recordId.replaceAll("[^A-Za-z0-9-]", "_"));
    }

    private static JSONObject ok() {
        return new JSONObject().put("success", true).put("message", "");
    }

    private static final String FOLDER_COLS = "cast(SerialID as varchar) SerialID, RecordID, Name, OwnerType, OwnerID,"
            + " Created";

    /**
     * Root (no OwnerType): the three spaces, unnamed and without RecordID. Otherwise the folders
     * and files directly under ParentID of that space; at the top of "(User)" the user's own, or
     * with Shared=true the folders other users shared.
     */
    private static void catalogue(StubServer s, Call c) throws Exception {
        String type = c.param("OwnerType");
        String parent = c.param("ParentID");
        JSONArray folders;
        JSONArray files = new JSONArray();
        if (type.isEmpty()) {
            folders = new JSONArray()
                    .put(new JSONObject().put("RecordID", "").put("Name", "").put("OwnerType", COMPANY).put("OwnerID", ""))
                    .put(new JSONObject().put("RecordID", "").put("Name", "").put("OwnerType", USER)
                            .put("OwnerID", c.user()).put("Shared", false))
                    .put(new JSONObject().put("RecordID", "").put("Name", "").put("OwnerType", USER).put("OwnerID", "")
                            .put("Shared", true));
        } else if (parent.isEmpty() && type.equals(USER) && c.param("Shared").equals("true")) {
            folders = s.db().query("select " + FOLDER_COLS + " from Doc_Catalogue where OwnerType = ? and Shared = 1"
                    + " and OwnerID <> ? order by SerialID", USER, c.user());
        } else if (parent.isEmpty()) {
            String owner = type.equals(USER) ? c.user() : "";
            folders = s.db().query("select " + FOLDER_COLS + " from Doc_Catalogue where OwnerType = ? and OwnerID = ?"
                    + " and ParentID = '' order by SerialID", type, owner);
            files = files(s, "OwnerType = ? and OwnerID = ? and CatalogueID = ''", type, owner);
        } else {
            if (s.db().first("select SerialID from Doc_Catalogue where RecordID = ?", parent) == null) {
                c.fail("目录不存在");
                return;
            }
            folders = s.db().query("select " + FOLDER_COLS + " from Doc_Catalogue where ParentID = ? order by SerialID",
                    parent);
            files = files(s, "CatalogueID = ?", parent);
        }
        c.json(ok().put("Data", folders).put("Files", files));
    }

    /** Files matching a condition, with Size = the length of their stored bytes. */
    private static JSONArray files(StubServer s, String where, Object... args) throws Exception {
        JSONArray out = new JSONArray();
        for (Object o : s.db().query("select cast(SerialID as varchar) SerialID, RecordID, FileName, OwnerID, LastWrite"
                + " from Doc_File where " + where + " order by SerialID", args)) {
            JSONObject f = (JSONObject) o;
            Path p = data(s, f.getString("RecordID"));
            out.put(f.put("Size", Files.exists(p) ? Files.size(p) : 0));
        }
        return out;
    }

    /**
     * Files whose name contains KeyWord anywhere under CatalogueID; at the top of a space (no
     * CatalogueID) in the whole space as the user sees it (company, or the user's own), and at
     * the root in both.
     */
    private static void search(StubServer s, Call c) throws Exception {
        String type = c.param("OwnerType");
        String top = c.param("CatalogueID");
        JSONArray scope = new JSONArray();
        if (!top.isEmpty()) {
            List<String> ids = new ArrayList<>();
            ids.add(top);
            for (int i = 0; i < ids.size(); i++) {
                for (Object o : s.db().query("select RecordID from Doc_Catalogue where ParentID = ?", ids.get(i))) {
                    ids.add(((JSONObject) o).getString("RecordID"));
                }
                scope.putAll(files(s, "CatalogueID = ?", ids.get(i)));
            }
        } else {
            if (!type.equals(USER)) {
                scope.putAll(files(s, "OwnerType = ?", COMPANY));
            }
            if (!type.equals(COMPANY)) {
                scope.putAll(files(s, "OwnerType = ? and OwnerID = ?", USER, c.user()));
            }
        }
        String key = c.param("KeyWord").toLowerCase();
        JSONArray found = new JSONArray();
        for (Object f : scope) {
            if (((JSONObject) f).getString("FileName").toLowerCase().contains(key)) {
                found.put(f);
            }
        }
        c.json(ok().put("Files", found));
    }

    /**
     * A folder with the client's RecordID under ParentID; a "(User)" folder only in the caller's
     * own space (OwnerID = the caller).
     */
    private static void createDirectory(StubServer s, Call c) throws Exception {
        String type = c.param("OwnerType");
        String id = c.param("RecordID");
        String parent = c.param("ParentID");
        String name = c.param("Name").trim();
        boolean user = type.equals(USER);
        if (!(user || type.equals(COMPANY)) || id.isEmpty() || name.isEmpty()
                || (user && !c.param("OwnerID").equalsIgnoreCase(c.user()))
                || (!parent.isEmpty() && s.db().first("select SerialID from Doc_Catalogue where RecordID = ?"
                        + " and OwnerType = ?", parent, type) == null)
                || s.db().first("select SerialID from Doc_Catalogue where RecordID = ?", id) != null) {
            c.fail("创建失败");
            return;
        }
        s.db().insert("Doc_Catalogue", new JSONObject().put("RecordID", id).put("Name", name).put("OwnerType", type)
                .put("OwnerID", user ? c.user() : "").put("ParentID", parent).put("Created", CoreHandlers.now()));
        c.json(ok());
    }

    private static void rename(StubServer s, Call c) throws Exception {
        String name = c.param("Name").trim();
        int n = name.isEmpty() ? 0 : c.param("IsCatalogue").equals("true")
                ? s.db().update("update Doc_Catalogue set Name = ? where RecordID = ?", name, c.param("RecordID"))
                : s.db().update("update Doc_File set FileName = ?, LastWrite = ? where RecordID = ?", name,
                        CoreHandlers.now(), c.param("RecordID"));
        if (n == 0) {
            c.fail("重命名失败");
        } else {
            c.json(ok());
        }
    }

    /** Types 1 deletes a file, 0 a folder with everything under it. */
    private static void delete(StubServer s, Call c) throws Exception {
        String id = c.param("RecordID");
        if (c.param("Types").equals("1")) {
            deleteFile(s, id);
            c.json(ok());
            return;
        }
        if (s.db().first("select SerialID from Doc_Catalogue where RecordID = ?", id) == null) {
            c.fail("目录不存在");
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(id);
        for (int i = 0; i < ids.size(); i++) {
            for (Object o : s.db().query("select RecordID from Doc_Catalogue where ParentID = ?", ids.get(i))) {
                ids.add(((JSONObject) o).getString("RecordID"));
            }
        }
        for (String folder : ids) {
            for (Object o : s.db().query("select RecordID from Doc_File where CatalogueID = ?", folder)) {
                deleteFile(s, ((JSONObject) o).getString("RecordID"));
            }
            s.db().update("delete from Doc_Catalogue where RecordID = ?", folder);
        }
        c.json(ok());
    }

    private static void deleteFile(StubServer s, String id) throws Exception {
        s.db().update("delete from Doc_File where RecordID = ?", id);
        Files.deleteIfExists(data(s, id));
    }

    /**
     * A multipart upload: the part "file" becomes file RecordID in folder ParentID of OwnerType (a
     * "(User)" file belongs to that folder's owner, or at the top to the caller); an existing
     * RecordID is overwritten.
     */
    private static void upload(StubServer s, Call c) throws Exception {
        Map<String, byte[]> parts = multipart(c);
        String type = text(parts, "OwnerType");
        String parent = text(parts, "ParentID");
        String id = text(parts, "RecordID");
        JSONObject folder = parent.isEmpty() ? null
                : s.db().first("select OwnerID from Doc_Catalogue where RecordID = ? and OwnerType = ?", parent, type);
        if (!parts.containsKey("file") || id.isEmpty() || !(type.equals(USER) || type.equals(COMPANY))
                || (!parent.isEmpty() && folder == null) || (parent.isEmpty() && type.equals(COMPANY))) {
            c.fail("上传失败");
            return;
        }
        String name = text(parts, "FileName");
        String now = CoreHandlers.now();
        String creation = text(parts, "Creation").isEmpty() ? now : text(parts, "Creation");
        Files.write(data(s, id), parts.get("file"));
        if (s.db().update("update Doc_File set FileName = ?, OwnerType = ?, CatalogueID = ?, LastWrite = ?"
                + " where RecordID = ?", name, type, parent, creation, id) == 0) {
            String owner = type.equals(COMPANY) ? "" : folder == null ? c.user() : folder.getString("OwnerID");
            s.db().insert("Doc_File", new JSONObject().put("RecordID", id).put("FileName", name).put("OwnerType", type)
                    .put("OwnerID", owner).put("CatalogueID", parent).put("LastWrite", creation).put("Creation", now));
        }
        c.json(ok());
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] b = parts.get(name);
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The parts of a multipart/form-data body by name, as bytes. */
    private static Map<String, byte[]> multipart(Call c) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        String type = c.http.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] body = c.body();
        byte[] delim = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the boundary's CRLF
            int next = indexOf(body, delim, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher m = PART_NAME.matcher(head);
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] in, byte[] what, int from) {
        outer:
        for (int i = from; i <= in.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (in[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** The file's bytes with Content-Length; a "Range: bytes=a-b" header gets 206 and that part. */
    private static void download(StubServer s, Call c) throws Exception {
        String id = c.param("RecordID");
        Path f = data(s, id);
        if (s.db().first("select SerialID from Doc_File where RecordID = ?", id) == null || !Files.exists(f)) {
            c.json(404, new JSONObject().put("success", false).put("message", "文件不存在").toString());
            return;
        }
        long size = Files.size(f);
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = c.http.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, size - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from > to) {
                c.http.getResponseHeaders().set("Content-Range", "bytes */" + size);
                c.send(416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            c.http.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        c.http.getResponseHeaders().set("Content-Type", "application/octet-stream");
        c.http.getResponseHeaders().set("Accept-Ranges", "bytes");
        c.http.sendResponseHeaders(status, length <= 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(f); OutputStream out = c.http.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[8192];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }
}
