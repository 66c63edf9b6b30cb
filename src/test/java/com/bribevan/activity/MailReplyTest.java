/*
 * Robolectric tests that press the mail viewer's reply, reply-all and forward buttons and the
 * draft viewer's edit button, all against one StubBackend shared by the whole class. Each test
 * then logs in as the recipients to check where the mail landed. The helpers run in a fixed order.
 * open taps a listed row and builds the viewer from the recorded intent. edit taps a viewer button
 * and returns MailEditExActivity only once its RecordID field is set. send taps the action bar's
 * right button and waits for the editor to finish. Each wait gives up after ten seconds through
 * AppDriver.waitFor.
 */
package com.bribevan.activity;

import static com.bribevan.activity.MailCentreTest.openBox;
import static com.bribevan.activity.MailCentreTest.openCentre;
import static com.bribevan.activity.MailCentreTest.relogin;
import static com.bribevan.activity.MailCentreTest.rows;
import static com.bribevan.activity.MailWriteTest.bar;
import static com.bribevan.activity.MailWriteTest.chip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.MailItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Reply, reply all, forward and draft editing through MailEditExActivity. */
@RunWith(RobolectricTestRunner.class)
public class MailReplyTest {

    /**
     * Created once before all tests and closed after them, so mails sent by one test stay on the
     * backend for the rest of the class.
     */
    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** The listed mail with this subject, or null. */
    static MailItem mail(MailDetialActivity list, String subject) {
        // Scans the list's adapter from the top and returns the first row whose subject matches,
        // so with duplicate subjects the earliest row wins; null means no row matched, which tests
        // use to assert that a mail is absent.
        for (int i = 0; i < rows(list).getCount(); i++) {
            if (MailCentreTest.row(list, i).getmMailName().equals(subject)) {
                return MailCentreTest.row(list, i);
            }
        }
        return null;
    }

    /** Taps the listed mail with this subject and opens its viewer once the body is loaded. */
    static <T extends MailShowActivity> T open(MailDetialActivity list, String subject, Class<T> viewer) {
        int i = 0;
        // Precondition: the subject must be listed, because the loop only stops when it finds it.
        while (!MailCentreTest.row(list, i).getmMailName().equals(subject)) {
            i++;
        }
        // The click only records a start intent; the viewer is then built by hand from
        // getNextStartedActivity, since Robolectric does not launch it.
        rows(list).performItemClick(null, i, i);
        T show = Robolectric.buildActivity(viewer, shadowOf(list).getNextStartedActivity()).setup().get();
        // The body loads asynchronously, so the viewer is returned only once mContentHtml is
        // non-empty.
        AppDriver.waitFor(() -> show.mContentHtml.length() > 0, 10000);
        return show;
    }

    /** Taps a viewer button and opens the editor it starts once the server made its record. */
    static MailEditExActivity edit(MailShowActivity show, int button) {
        show.findViewById(button).performClick();
        MailEditExActivity ex = Robolectric.buildActivity(MailEditExActivity.class,
                shadowOf(show).getNextStartedActivity()).setup().get();
        // RecordID is read by reflection, and the editor is handed back only once it is non-null,
        // so callers never act on an editor that is still waiting for the server's record.
        AppDriver.waitFor(() -> ReflectionHelpers.getField(ex, "RecordID") != null, 10000);
        return ex;
    }

    static void send(MailEditExActivity ex) {
        bar(ex, R.id.navRightBtn);
        // The editor finishing is the only sign the test takes that the send completed.
        AppDriver.waitFor(ex::isFinishing, 10000);
    }

    @Test
    public void replyReachesTheSenderWithTheQuotedSubject() {
        MailActivity centre = openCentre(backend, "wangwu", "654321").get();
        MailShowActivity show = open(openBox(centre, "内部箱"), "财务制度", MailShowActivity.class);
        MailEditExActivity ex = edit(show, R.id.mail_show_repeat);
        // Reply prefixes the subject with "Re: " and puts the original sender into the chip row;
        // index 0 of a row is its title, so index 1 is the first chip.
        assertEquals("Re: 财务制度", AppDriver.text(ex, R.id.theme_text));
        assertEquals("管理员", chip(ex, R.id.lcc_content, 1).getText().toString());
        AppDriver.type(ex, R.id.content_text, "已收到");
        send(ex);

        // Logs back in as the original sender. The reply body starts with the typed text and then
        // quotes the original, including its HTML body.
        MailItem reply = mail(openBox(relogin(ex, backend, "admin", "123456"), "内部箱"), "Re: 财务制度");
        assertTrue(reply.getmContent().startsWith("已收到"));
        assertTrue(reply.getmContent().contains("Original Message"));
        assertTrue(reply.getmContent().contains("<p>新制度</p>"));
    }

    @Test
    public void replyAllReachesEveryInternalRecipientButTheReplier() {
        MailActivity centre = openCentre(backend, "admin", "123456").get();
        MailShowActivity show = open(openBox(centre, "内部箱"), "部门会议", MailShowActivity.class);
        MailEditExActivity ex = edit(show, R.id.mail_show_repeatall);
        // title, 李四 of the old LocalCC "admin;lisi;" (admin is the replier), the sender 张三, the text box
        assertEquals(4, ((ViewGroup) ex.findViewById(R.id.lcc_content)).getChildCount());
        assertEquals("李四", chip(ex, R.id.lcc_content, 1).getText().toString());
        assertEquals("张三", chip(ex, R.id.lcc_content, 2).getText().toString());
        send(ex);

        MailActivity lisi = relogin(ex, backend, "lisi", "123456");
        // Both remaining internal recipients get the reply, while the last check shows the
        // replier's own account received no copy.
        assertTrue(mail(openBox(lisi, "内部箱"), "Re: 部门会议") != null);
        MailActivity zhangsan = relogin(lisi, backend, "zhangsan", "123456");
        assertTrue(mail(openBox(zhangsan, "内部箱"), "Re: 部门会议") != null);
        assertEquals(null, mail(openBox(relogin(zhangsan, backend, "admin", "123456"), "内部箱"), "Re: 部门会议"));
    }

    @Test
    public void replyAllToAMailTheAppSentReachesTheSenderAndTheOthers() {
        // Sends a fresh mail with one To and one Cc address, so the reply-all below works on
        // headers that the app itself wrote.
        MailEditActivity write = MailWriteTest.openEditor(openCentre(backend, "admin", "123456").get()).get();
        MailWriteTest.input(write, R.id.shoujianren_content).setText("zhangsan@bribevan.com");
        MailWriteTest.input(write, R.id.cc_content).setText("lisi@bribevan.com");
        AppDriver.type(write, R.id.theme_text, "季度目标");
        AppDriver.type(write, R.id.content_text, "请确认");
        bar(write, R.id.navRightBtn);
        AppDriver.waitFor(write::isFinishing, 10000);

        MailActivity zhangsan = relogin(write, backend, "zhangsan", "123456");
        MailEditExActivity ex = edit(open(openBox(zhangsan, "老客户"), "季度目标", MailShowActivity.class),
                R.id.mail_show_repeatall);
        // The sender by the name the server wrote into From; the other recipient in Cc.
        assertEquals("管理员", chip(ex, R.id.shoujianren_content, 1).getText().toString());
        assertEquals("lisi@bribevan.com", chip(ex, R.id.cc_content, 1).getText().toString());
        send(ex);

        MailActivity admin = relogin(ex, backend, "admin", "123456");
        // The original sender finds the reply in the same box the first mail reached the
        // recipient's account in.
        assertTrue(mail(openBox(admin, "老客户"), "Re: 季度目标") != null);
        // 张三 is not among 李四's contacts: a new customer's mail to him.
        assertTrue(mail(openBox(relogin(admin, backend, "lisi", "123456"), "新客户"), "Re: 季度目标") != null);
    }

    @Test
    public void replyAllToAnOutsideMailLeavesOutTheUsersOwnAddress() {
        MailActivity centre = openCentre(backend, "admin", "123456").get();
        // A mail from outside the company, in the new-customer box.
        MailShowActivity show = open(openBox(centre, "新客户"), "合作意向", MailShowActivity.class);
        MailEditExActivity ex = edit(show, R.id.mail_show_repeatall);
        ViewGroup to = ex.findViewById(R.id.shoujianren_content);
        // title, the one chip, the text box
        assertEquals(3, to.getChildCount());
        assertEquals("新客户乙", chip(ex, R.id.shoujianren_content, 1).getText().toString());
        // The From field shows the user's own address even though the recipient row leaves it out.
        assertEquals("admin@bribevan.com", AppDriver.text(ex, R.id.from_text));
    }

    @Test
    public void forwardCarriesTheOriginalAttachment() {
        MailActivity centre = openCentre(backend, "admin", "123456").get();
        MailShowActivity show = open(openBox(centre, "老客户"), "询价：办公家具", MailShowActivity.class);
        MailEditExActivity ex = edit(show, R.id.mail_show_forward);
        assertEquals("Fw: 询价：办公家具", AppDriver.text(ex, R.id.theme_text));
        AdapterView<?> files = ex.findViewById(R.id.fujian_listview);
        // The attachment list fills asynchronously; a count of exactly one means the original
        // attachment was carried into the forward.
        AppDriver.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1, 10000);
        MailWriteTest.input(ex, R.id.shoujianren_content).setText("lisi@bribevan.com");
        send(ex);

        MailDetialActivity inbox = openBox(relogin(ex, backend, "lisi", "123456"), "老客户");
        MailShowActivity fw = open(inbox, "Fw: 询价：办公家具", MailShowActivity.class);
        ViewGroup attachments = fw.findViewById(R.id.mail_show_fujian_layer);
        // Attachments on the viewer also load later, so the file name is read only after the
        // single row appears.
        AppDriver.waitFor(() -> attachments.getChildCount() == 1, 10000);
        assertEquals("报价需求.txt", AppDriver.text(fw, R.id.fujian_item_name));
    }

    @Test
    public void editingADraftAndSendingItMovesItFromDraftsToSent() {
        MailActivity centre = openCentre(backend, "admin", "123456").get();
        MailCaoGaoShowActivity draft = open(openBox(centre, "草稿箱"), "草稿：预算", MailCaoGaoShowActivity.class);
        // The draft viewer uses mail_show_edit rather than a reply button, and the editor again
        // waits for its RecordID.
        MailEditExActivity ex = edit(draft, R.id.mail_show_edit);
        assertEquals("张三", chip(ex, R.id.shoujianren_content, 1).getText().toString());
        // The draft's body, with its picture fetched from the server.
        EditText body = ex.findViewById(R.id.content_text);
        assertTrue(body.getText().toString().contains("明年预算初稿"));
        // Waits until the first ImageSpan in the body has a drawable 48 pixels wide, which means
        // the picture has been fetched and swapped in.
        AppDriver.waitFor(() -> ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class)[0]
                .getDrawable().getBounds().width() == 48, 10000);
        send(ex);

        // The same centre is reused to reopen both boxes: the draft has gone and the sent copy
        // lists the recipient's address.
        assertEquals(null, mail(openBox(centre, "草稿箱"), "草稿：预算"));
        MailItem sent = mail(openBox(centre, "已发箱"), "草稿：预算");
        assertTrue(sent.getmReceiveName().contains("zhangsan@bribevan.com"));
    }
}
