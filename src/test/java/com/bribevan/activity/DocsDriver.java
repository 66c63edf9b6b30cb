package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.DocumentItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The cloud document screen as a user drives it, for the document and transfer tests. */
final class DocsDriver {

    private DocsDriver() {
    }

    /** Logs in as admin, taps the documents icon on the board and waits for the three spaces. */
    static ActivityController<MainDocumentActivity> openDocuments(StubBackend backend) {
        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        board.findViewById(R.id.documents).performClick();
        ActivityController<MainDocumentActivity> controller = Robolectric.buildActivity(MainDocumentActivity.class,
                shadowOf(board).getNextStartedActivity()).setup();
        MainDocumentActivity doc = controller.get();
        AppDriver.waitFor(() -> names(doc).contains("共享文档"), 10000);
        assertEquals(List.of("公司文档", "我的文档", "共享文档"), names(doc));
        return controller;
    }

    static ListView list(MainDocumentActivity doc) {
        return doc.findViewById(R.id.document_List);
    }

    static List<String> names(MainDocumentActivity doc) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = list(doc).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(((DocumentItem) a.getItem(i)).getmName());
        }
        return out;
    }

    private static int row(MainDocumentActivity doc, String name) {
        int i = names(doc).indexOf(name);
        assertTrue(name + " not in " + names(doc), i >= 0);
        return i;
    }

    /** Taps a row and, for a folder, waits until expect is listed. */
    static void open(MainDocumentActivity doc, String name, String expect) {
        int i = row(doc, name);
        ListView list = list(doc);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        if (expect != null) {
            AppDriver.waitFor(() -> names(doc).contains(expect), 10000);
        }
    }

    /** Taps the select mark of a row. */
    static void select(MainDocumentActivity doc, String name) {
        int i = row(doc, name);
        ListView list = list(doc);
        list.getAdapter().getView(i, null, list).findViewById(R.id.item_selecticon_layer).performClick();
        AppDriver.waitFor(() -> true, 100);
    }

    /**
     * Answers a call in a session of lisi (a second login of admin would end the app's session):
     * the server's state, not the app's.
     */
    static String server(StubBackend backend, String path, String... params) throws Exception {
        String base = "http://127.0.0.1:" + backend.port + "/";
        HttpURLConnection login = (HttpURLConnection) new URL(base + "App/Login.html?id=lisi&pass=123456")
                .openConnection();
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        StringBuilder q = new StringBuilder(path + "?");
        for (int i = 0; i < params.length; i += 2) {
            q.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base + q).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The server's listing of a folder. */
    static String catalogue(StubBackend backend, String type, String parent) throws Exception {
        return server(backend, "App/Document/Catalogue.html", "OwnerType", type, "ParentID", parent, "OwnerID", "",
                "Shared", "false");
    }
}
