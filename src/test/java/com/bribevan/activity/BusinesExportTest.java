/*
 * Tests the business-card screen opened from the board. The phone's contacts come from the
 * Contacts provider below, are grouped under letter headers, are narrowed by the search field, and
 * the selected cards are exported to the stub server. rows() turns the list adapter into one
 * string, with headers as "[X]" and cards as name/mobile/company. serverCards reads the stored
 * BusinessCard rows back through the app's own network client for comparison. One backend serves
 * the whole class, so cards that one test exports are still there in the next.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.IMkxCard;
import com.bribevan.net.InternetOperations;
import com.bribevan.utils.Encryption;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The business-card screen from the board's busines icon: phone contacts listed in pinyin order,
 * searched, and exported into the server's BusinessCard table through the SQL channel.
 * Robolectric has no contacts provider, so the test registers {@link Contacts} for
 * ContactsContract's authority and puts three contacts in it.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinesExportTest {

    private static StubBackend backend;
    private BusinesActivity screen;
    private ListView list;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** The device's contacts: one contacts row per person and their data rows (phones, e-mail, company). */
    public static class Contacts extends ContentProvider {
        static final List<Object[]> PEOPLE = new ArrayList<Object[]>();
        static final List<Object[]> DATA = new ArrayList<Object[]>();

        /**
         * Each person gets one mobile phone row, one e-mail row, and one company row whose last
         * column is the job title.
         */
        static void add(String id, String name, String mobile, String email, String company, String title) {
            PEOPLE.add(new Object[] {id, name});
            DATA.add(new Object[] {id, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE, null});
            DATA.add(new Object[] {id, Email.CONTENT_ITEM_TYPE, email, null, null});
            DATA.add(new Object[] {id, Organization.CONTENT_ITEM_TYPE, company, null, title});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Contact rows are added exactly as stored, so the app's projection must have two
            // columns in id-then-name order; MatrixCursor rejects rows of any other length.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                for (Object[] p : PEOPLE) {
                    c.addRow(p);
                }
                return c;
            }
            // data rows of one contact; columns contact_id, mimetype, data1, data2, data4
            List<String> cols = java.util.Arrays.asList("contact_id", "mimetype", "data1", "data2", "data4");
            // Data rows are filtered by the contact id in the first selection argument. The phone
            // URI keeps only phone rows, while any other URI returns every row of the contact.
            // Each requested column must be one of the five listed, which in ContactsContract are
            // the number, address or company in data1, the phone type in data2 and the title in
            // data4. An unknown column gives index -1 and throws.
            for (Object[] d : DATA) {
                if (d[0].equals(args[0]) && (!uri.equals(Phone.CONTENT_URI) || d[1].equals(Phone.CONTENT_ITEM_TYPE))) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = d[cols.indexOf(projection[i])];
                    }
                    c.addRow(row);
                }
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openFromTheBoard() {
        Contacts.PEOPLE.clear();
        Contacts.DATA.clear();
        Contacts.add("1", "张三", "13800000001", "zhangsan@huaxin.example", "华信科技", "销售经理");
        Contacts.add("2", "Alice O'Neil", "13800000002", "alice@example.com", "Acme", "CTO");
        Contacts.add("3", "李四", "13800000003", "lisi@huaxin.example", "华信科技", "工程师");
        // Registering under ContactsContract's authority makes the app's contacts queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        MainFuncsActivity board = AppDriver.openBoard(backend, "admin", "123456");
        board.findViewById(R.id.busines).performClick();
        Intent intent = shadowOf(board).getNextStartedActivity();
        assertEquals(BusinesActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(BusinesActivity.class, intent).setup().get();
        list = screen.findViewById(R.id.busines_List);
        // The list fills asynchronously after the screen has read the contacts.
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 15000);
    }

    private String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            IMkxCard card = (IMkxCard) list.getAdapter().getItem(i);
            // Type 0 is a contact card; any other type is a letter header, printed as its letter
            // in brackets.
            s.append(card.type == 0 ? card.name + "/" + card.mobile1 + "/" + card.cname : "[" + card.name + "]").append(';');
        }
        return s.toString();
    }

    private void search(String text) {
        AppDriver.type(screen, R.id.sText, text);
        AppDriver.waitFor(() -> true, 100);
    }

    private void export() {
        screen.getActionBar().getCustomView().findViewById(R.id.navRightBtn).performClick();
    }

    /** The server's cards of a user, read through the SQL channel with the app's session. */
    private static JSONArray serverCards(String user) throws Exception {
        // The command is a JSON object of type 2 that carries the SQL text. It is encrypted,
        // passed through BusinesActivity.replaceBlank and URL-encoded as the Command parameter.
        String cmd = new JSONObject().put("type", "2").put("data",
                "select Name, Mobile1, Email, Cname, Duty from BusinessCard where UserName = '" + user + "' order by Name")
                .toString();
        InternetOperations net = InternetOperations.getInstance();
        HttpGet get = new HttpGet(net.createURLString("App/Commander.html",
                "Command=" + URLEncoder.encode(BusinesActivity.replaceBlank(Encryption.encrypt(cmd)), "UTF-8")));
        String reply = EntityUtils.toString(net.getClient().execute(net.getmHost(), get, net.getMhttpcontext()).getEntity());
        // The rows come back in the reply's Data array, sorted by Name.
        return new JSONObject(reply).getJSONArray("Data");
    }

    @Test
    public void contactsAreListedInPinyinOrderUnderLetterHeaders() {
        // Three headers and three cards: the Latin name sorts under A, and the two Chinese names
        // sort by their pinyin initials under L and Z.
        assertEquals("[A];Alice O'Neil/13800000002/Acme;[L];李四/13800000003/华信科技;[Z];张三/13800000001/华信科技;", rows());
    }

    @Test
    public void searchNarrowsByNameOrPinyin() {
        // The pinyin prefix zh matches only the contact under Z, and a Chinese character matches
        // by name. Clearing the search restores all six rows, headers included.
        search("zh");
        assertEquals("张三/13800000001/华信科技;", rows());
        search("李");
        assertEquals("李四/13800000003/华信科技;", rows());
        search("");
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void exportingTwoSelectedCardsStoresThemOnTheServer() throws Exception {
        // Positions follow the sorted list: 0 is [A], 1 is the first card, and 5 is the card under
        // [Z].
        shadowOf(list).performItemClick(1); // Alice O'Neil
        shadowOf(list).performItemClick(5); // 张三
        AppDriver.waitFor(() -> true, 100);
        assertEquals(true, ((IMkxCard) list.getAdapter().getItem(5)).isselect);
        export();
        AppDriver.waitFor(() -> "导入完成".equals(ShadowToast.getTextOfLatestToast()), 15000);
        JSONArray cards = serverCards("admin");
        // Only the two selected cards are stored, ordered by Name so the Latin name comes first.
        // Company and title arrive as Cname and Duty.
        assertEquals(2, cards.length());
        assertEquals("Alice O'Neil", cards.getJSONObject(0).getString("Name"));
        assertEquals("alice@example.com", cards.getJSONObject(0).getString("Email"));
        assertEquals("张三", cards.getJSONObject(1).getString("Name"));
        assertEquals("13800000001", cards.getJSONObject(1).getString("Mobile1"));
        assertEquals("华信科技", cards.getJSONObject(1).getString("Cname"));
        assertEquals("销售经理", cards.getJSONObject(1).getString("Duty"));
    }

    @Test
    public void exportWithNothingSelectedIsRefused() throws Exception {
        // The count is taken first, because an earlier export on the shared backend may already
        // have stored cards.
        int stored = serverCards("admin").length();
        shadowOf(list).performItemClick(0); // a letter header selects nothing
        export();
        AppDriver.waitFor(() -> true, 500);
        // The refusal toast appears, and the server's count stays the same.
        assertEquals("请选择导入名片", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, serverCards("admin").length());
    }
}
