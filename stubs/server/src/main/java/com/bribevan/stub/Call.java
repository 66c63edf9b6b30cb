// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

/** One request: its path, parameters (query string, and a form-encoded POST body), session. */
public final class Call {
    public final HttpExchange http;
    /** The path without the leading "/", URL-decoded, as sent. */
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** The logged-in user of this call's session, or null. */
    public final StubServer.Session session;
    private byte[] body;

    Call(HttpExchange http, String path, StubServer.Session session) throws IOException {
        this.http = http;
        this.path = path;
        this.session = session;
        parse(http.getRequestURI().getRawQuery());
        String type = http.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(http.getRequestMethod()) && type != null
                && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(), StandardCharsets.UTF_8));
        }
    }

    private void parse(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' in a raw value
        }
    }

    /** The parameter, or "" when absent. */
    public String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    /** The request body (read once). */
    public byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = http.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    /** The session's user RecordID (the call must be one that needs a session). */
    public String user() {
        return session.recordId;
    }

    public void json(JSONObject reply) throws IOException {
        send(200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Any JSON text (an array, for instance). */
    public void json(int status, String text) throws IOException {
        send(status, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public void ok() throws IOException {
        json(new JSONObject().put("success", true));
    }

    public void fail(String message) throws IOException {
        json(new JSONObject().put("success", false).put("message", message));
    }

    /** Sends bytes with Content-Length. */
    public void send(int status, String contentType, byte[] data) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }
}
