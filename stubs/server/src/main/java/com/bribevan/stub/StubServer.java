// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend the app talks to, as a small local program: HTTP on 127.0.0.1, H2 for storage
 * and for the SQL channel, JSON replies computed from what it stores.
 * <p>
 * Run: {@code java -jar target/stub-server.jar <port|0> <dataDir> [seed.json]}; port 0 takes a
 * free port. It prints {@code StubServer port=<port> data=<dir>} once it listens.
 * <p>
 * Handlers are registered per path (case-insensitive, without the leading "/") by one class per
 * area ({@link CoreHandlers}, {@link TaskSql}); add an area by writing such a class and calling
 * its {@code register} in {@link #start}. A path registered with {@link #route} needs a logged-in
 * session and otherwise answers {"success":false,"message":"not logined!!!"}; unknown paths
 * answer 404 (with a session) or that same reply (without one).
 */
public final class StubServer {

    /** Handles one call. */
    public interface Handler {
        void handle(Call call) throws Exception;
    }

    /** A logged-in session: the cookie value and the user. */
    public static final class Session {
        public final String id;
        public final String recordId;
        public final String userName;

        Session(String id, String recordId, String userName) {
            this.id = id;
            this.recordId = recordId;
            this.userName = userName;
        }
    }

    public static final String COOKIE = "JSESSIONID";
    public static final String NOT_LOGINED = "not logined!!!";

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();
    private final Map<String, Handler> prefixes = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Deque<JSONObject>> queues = new ConcurrentHashMap<>();
    private final Map<String, Long> lastPoll = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Db db;
    private final Path dataDir;
    private HttpServer http;
    private ExecutorService pool;
    private volatile boolean stopped;
    /** How long a comet poll is held when nothing is queued. */
    private volatile long cometHoldMillis = 25_000;

    private StubServer(Path dataDir) throws Exception {
        this.dataDir = dataDir;
        this.db = new Db();
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = a free port) keeping files under dataDir, seeded
     * from seedFile, or from the seed.json on the class path when seedFile is null.
     */
    public static StubServer start(int port, Path dataDir, Path seedFile) throws Exception {
        Files.createDirectories(dataDir);
        StubServer s = new StubServer(dataDir.toAbsolutePath());
        CoreHandlers.register(s);
        TaskSql.register(s);
        BoardDataHandlers.register(s);
        CardHandlers.register(s);
        TaskHandlers.register(s);
        MessageHandlers.register(s);
        MailHandlers.register(s);
        DocHandlers.register(s);
        ApprovalHandlers.register(s);
        WarnHandlers.register(s);
        String seed;
        if (seedFile != null) {
            seed = Files.readString(seedFile);
        } else {
            try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
                seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        s.db.seed(new JSONObject(seed));
        CoreHandlers.writeIcons(s);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.http.createContext("/", s::dispatch);
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StubServer <port|0> <dataDir> [seed.json]");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        StubServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("StubServer port=" + s.port() + " data=" + s.dataDir);
        System.out.flush();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Db db() {
        return db;
    }

    public Path dataDir() {
        return dataDir;
    }

    public void setCometHoldMillis(long millis) {
        cometHoldMillis = millis;
    }

    public void stop() {
        stopped = true;
        for (Deque<JSONObject> q : queues.values()) {
            synchronized (q) {
                q.notifyAll();
            }
        }
        http.stop(0);
        pool.shutdownNow();
    }

    /** Registers a handler that needs a logged-in session. */
    public void route(String path, Handler h) {
        routes.put(key(path), h);
    }

    /** Registers a handler that answers without a session (login, static files). */
    public void routeOpen(String path, Handler h) {
        routes.put(key(path), h);
        open.put(key(path), true);
    }

    /** Registers a handler, open without a session, for every path under a prefix ("icons/"). */
    public void routeOpenPrefix(String prefix, Handler h) {
        prefixes.put(key(prefix), h);
    }

    private static String key(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return p.toLowerCase(Locale.ROOT);
    }

    /** Starts a session for the user and returns its cookie value. */
    public Session newSession(String recordId, String userName) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) {
            id.append(String.format("%02x", x));
        }
        Session s = new Session(id.toString(), recordId, userName);
        sessions.put(s.id, s);
        return s;
    }

    /** True while the session is logged in (not ended by {@link #endSessions}). */
    public boolean isLive(Session s) {
        return sessions.containsKey(s.id);
    }

    /**
     * Ends the user's sessions except the one with id keepId (null: all of them); their cookies
     * then get the not-logged-in reply. Returns the ended sessions.
     */
    public java.util.List<Session> endSessions(String recordId, String keepId) {
        java.util.List<Session> ended = new java.util.ArrayList<>();
        for (Session x : sessions.values()) {
            if (x.recordId.equalsIgnoreCase(recordId) && !x.id.equals(keepId) && sessions.remove(x.id) != null) {
                ended.add(x);
            }
        }
        return ended;
    }

    // ---- comet queues -------------------------------------------------------------------

    /**
     * Queues an event for a user's comet long poll ({@code /comet/index.html}); a waiting poll
     * returns it at once. The user is given by RecordID or user name. Examples of events:
     * {"type":"message","message":..,"MessageID":..,"From":..,"To":..},
     * {"type":"sysmessage","MessageID":"12","Sent":..,"Content":..}, {"type":"kickout"},
     * {"type":"csmsg","csMsgType":"mtTask","csMsgId":4001,"csMsgParams":{"items":[...]}}.
     *
     * @return false when no such user exists
     */
    public boolean postEvent(String user, JSONObject event) {
        String rid = recordIdOf(user);
        if (rid == null) {
            return false;
        }
        Deque<JSONObject> q = queue(rid);
        synchronized (q) {
            q.addLast(event);
            while (q.size() > 1000) {
                q.removeFirst();
            }
            q.notifyAll();
        }
        return true;
    }

    /**
     * Stores a chat message in "to"'s waiting queue (Message/GetWaitingMessages.html, until
     * MessageReceived) and posts it as a "message" event. Users by RecordID or user name.
     *
     * @return the MessageID
     */
    public String postChat(String from, String to, String text) throws Exception {
        return CoreHandlers.postChat(this, from, to, text);
    }

    /**
     * Stores a system notice for the user (GetWaitingMessages "sys", until NoticeReceived) and
     * posts it as a "sysmessage" event.
     *
     * @return the notice's MessageID (numeric)
     */
    public long postNotice(String user, String content) throws Exception {
        return CoreHandlers.postNotice(this, user, content);
    }

    /** True when the user polled comet within the last minute. */
    public boolean isOnline(String recordId) {
        Long t = lastPoll.get(recordId);
        return t != null && System.currentTimeMillis() - t < 60_000 + cometHoldMillis;
    }

    /** Waits up to the hold time for events, then returns all queued ones (maybe none). */
    JSONArray pollEvents(String recordId) throws InterruptedException {
        lastPoll.put(recordId, System.currentTimeMillis());
        Deque<JSONObject> q = queue(recordId);
        JSONArray out = new JSONArray();
        long end = System.currentTimeMillis() + cometHoldMillis;
        synchronized (q) {
            long left;
            while (q.isEmpty() && !stopped && (left = end - System.currentTimeMillis()) > 0) {
                q.wait(left);
            }
            while (!q.isEmpty()) {
                out.put(q.removeFirst());
            }
        }
        lastPoll.put(recordId, System.currentTimeMillis());
        return out;
    }

    private Deque<JSONObject> queue(String recordId) {
        return queues.computeIfAbsent(recordId.toUpperCase(Locale.ROOT), k -> new ArrayDeque<>());
    }

    /** The RecordID of a user given by RecordID or user name, or null. */
    public String recordIdOf(String user) {
        try {
            JSONObject u = db.first("select RecordID from Sys_User where RecordID = ? or UserName = ?", user, user);
            return u == null ? null : u.getString("RecordID");
        } catch (Exception e) {
            return null;
        }
    }

    // ---- dispatch -----------------------------------------------------------------------

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String path = URLDecoder.decode(raw.startsWith("/") ? raw.substring(1) : raw, StandardCharsets.UTF_8);
            Session session = session(ex);
            String k = key(path);
            Handler h = routes.get(k);
            boolean isOpen = open.containsKey(k);
            if (h == null) {
                for (Map.Entry<String, Handler> e : prefixes.entrySet()) {
                    if (k.startsWith(e.getKey())) {
                        h = e.getValue();
                        isOpen = true;
                    }
                }
            }
            Call call = new Call(ex, path, session);
            if (h != null && isOpen) {
                h.handle(call);
            } else if (session == null) {
                call.fail(NOT_LOGINED);
            } else if (h != null) {
                h.handle(call);
            } else {
                call.json(404, new JSONObject().put("success", false).put("message", "not found: " + path).toString());
            }
        } catch (Throwable t) {
            if (t instanceof IOException) {
                System.err.println("StubServer: " + ex.getRequestURI().getPath() + ": " + t);
            } else {
                t.printStackTrace();
            }
            if (ex.getResponseCode() == -1) { // nothing sent yet
                try {
                    byte[] b = new JSONObject().put("success", false).put("message", String.valueOf(t))
                            .toString().getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                    ex.sendResponseHeaders(500, b.length);
                    ex.getResponseBody().write(b);
                } catch (IOException | RuntimeException ignored) {
                    // the client went away
                }
            }
        } finally {
            ex.close();
        }
    }

    private Session session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE + "=")) {
                    Session s = sessions.get(p.substring(COOKIE.length() + 1));
                    if (s != null) {
                        return s;
                    }
                }
            }
        }
        return null;
    }
}
