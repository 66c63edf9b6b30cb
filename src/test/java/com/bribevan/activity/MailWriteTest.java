/*
 * Robolectric tests for composing with MailEditActivity against one StubBackend shared by the
 * class. They cover picking contacts and album photos, camera and video attachments, leaving to
 * drafts, address checks and a missing network. Images is a ContentProvider registered under the
 * MediaStore authority, so the album and video pickers see only the files a test passes to
 * provideMedia. Its static lists are shared state that each provideMedia call replaces.
 * openEditor, input, chip, bar and position are view helpers that MailReplyTest also uses. Screens
 * the app starts are built by hand from the recorded intent, and controller.pause().resume() runs
 * the editor's resume path after a picker returns.
 */
package com.bribevan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.FuJianItem;
import com.bribevan.entity.MailPersonItem;
import com.bribevan.utils.AlbumHelper;
import com.bribevan.utils.ImageBucket;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Writing and sending a mail: recipients, album photo, draft, address check. */
@RunWith(RobolectricTestRunner.class)
public class MailWriteTest {

    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** The device's images for MediaStore queries: _data, bucket id and name from the files. */
    public static class Images extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test helpers see the same
         * lists; query serves FILES when the URI path contains "images" and VIDEOS for any other
         * URI.
         */
        static final List<File> FILES = new ArrayList<File>();
        static final List<File> VIDEOS = new ArrayList<File>();

        /** A media scan (of a camera's output file) finds nothing new. */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            // Returns an empty Bundle for every method name, so a media scan request completes
            // without adding rows.
            return new android.os.Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Columns follow the requested projection: _data gets the full path, bucket_id the
            // parent directory's path, bucket_display_name the parent folder's name, _display_name
            // the file name, and any other column null. For example, a file at
            // /tmp/dcim123/Camera/IMG_0001.jpg lands in the bucket named Camera. Selection,
            // arguments and sort order are ignored, so every registered file is returned in list
            // order.
            MatrixCursor c = new MatrixCursor(cols);
            for (File f : uri.getPath().contains("images") ? FILES : VIDEOS) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    row[i] = cols[i].equals("_data") ? f.getPath() : cols[i].equals("bucket_id") ? f.getParent()
                            : cols[i].equals("bucket_display_name") ? f.getParentFile().getName()
                            : cols[i].equals("_display_name") ? f.getName() : null;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * The provider is read-only: getType and insert return null, and delete and update change
         * nothing and report zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    /** Puts one photo in the device's "Camera" album. */
    static File providePhoto(String name) throws Exception {
        // A new temp directory on each call, with a Camera subfolder, so the bucket name is
        // exactly "Camera", which the album test searches for.
        File dir = new File(Files.createTempDirectory("dcim").toFile(), "Camera");
        dir.mkdirs();
        File photo = new File(dir, name);
        // An 8 by 8 RGB image with all pixels zero, written as JPEG through AWT's ImageIO, so the
        // file decodes as a real picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", photo);
        // Makes this photo the only image and registers no videos, replacing whatever an earlier
        // test registered.
        provideMedia(List.of(photo), List.of());
        return photo;
    }

    /** Registers the device's images and videos (MediaStore) for this test. */
    static void provideMedia(List<File> images, List<File> videos) {
        // Clearing before adding replaces the lists rather than appending to them.
        Images.FILES.clear();
        Images.FILES.addAll(images);
        Images.VIDEOS.clear();
        Images.VIDEOS.addAll(videos);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Creating the provider with the MediaStore authority registers it, so content resolver
        // queries on media URIs reach Images.
        Robolectric.buildContentProvider(Images.class).create(info);
    }

    /** Taps the centre's write button and opens the editor once it holds a record id. */
    static ActivityController<MailEditActivity> openEditor(MailActivity centre) {
        // navRightBtn2 in the centre's custom action bar view is the write button.
        centre.getActionBar().getCustomView().findViewById(R.id.navRightBtn2).performClick();
        Intent intent = shadowOf(centre).getNextStartedActivity();
        ActivityController<MailEditActivity> edit = Robolectric.buildActivity(MailEditActivity.class, intent).setup();
        // RecordID is read by reflection; the editor is returned only once the server has given it
        // a record id, or after the ten-second cap.
        AppDriver.waitFor(() -> ReflectionHelpers.getField(edit.get(), "RecordID") != null, 10000);
        return edit;
    }

    /** The text box that follows the chips of a recipient row. */
    static EditText input(android.app.Activity edit, int row) {
        ViewGroup content = edit.findViewById(row);
        // The row's last child is its text box, however many chips come before it.
        return (EditText) content.getChildAt(content.getChildCount() - 1);
    }

    static TextView chip(android.app.Activity edit, int row, int i) {
        // Child 0 of a row is its title, so chips start at index 1; the child at i must contain a
        // person_text view.
        return ((ViewGroup) edit.findViewById(row)).getChildAt(i).findViewById(R.id.person_text);
    }

    static void bar(android.app.Activity a, int id) {
        // Clicks a view in the activity's custom action bar, such as navRightBtn to send or
        // confirm and backIcon to leave.
        a.getActionBar().getCustomView().findViewById(id).performClick();
    }

    static int position(AdapterView<?> list, String name) {
        // Returns the first adapter position whose MailPersonItem name equals name, or -1 when
        // none does; every item must be a MailPersonItem.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MailPersonItem) list.getAdapter().getItem(i)).getmName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aWritesToBWithAContactAndAnAlbumPhotoAndBsInboxListsIt() throws Exception {
        File photo = providePhoto("IMG_0001.jpg");
        ActivityController<MailEditActivity> controller = openEditor(MailCentreTest.openCentre(backend, "admin", "123456").get());
        MailEditActivity edit = controller.get();

        // To: 张三 from the contacts, found by pinyin.
        edit.findViewById(R.id.shoujian_addimg).performClick();
        PersonMailActivity persons = Robolectric.buildActivity(PersonMailActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        // Searching starts only after the full contact list has loaded that name.
        AppDriver.waitFor(() -> position((ListView) persons.findViewById(R.id.mail_person_List), "张三") >= 0, 10000);
        persons.findViewById(R.id.person_search).performClick();
        // The pinyin prefix narrows the search list to exactly one contact, which is then picked
        // and confirmed.
        AppDriver.type(persons, R.id.search_text, "zhangs");
        ListView found = persons.findViewById(R.id.search_person_List);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        persons.findViewById(R.id.search_btn).performClick();
        bar(persons, R.id.navRightBtn);
        assertTrue(persons.isFinishing());
        // Pause then resume drives the editor's lifecycle as if it had come back from the picker;
        // the chip is checked only after that.
        controller.pause().resume();
        assertEquals("张三", chip(edit, R.id.shoujianren_content, 1).getText().toString());

        // A photo from the album (the album helper keeps the first list it read: read this test's).
        AlbumHelper.getHelper().init(edit);
        AlbumHelper.getHelper().getImagesBucketList(true);
        edit.findViewById(R.id.buttom_picture).performClick();
        AlbumExActivity album = Robolectric.buildActivity(AlbumExActivity.class, shadowOf(edit).getNextStartedActivity())
                .setup().get();
        AppDriver.waitFor(() -> ((ListView) album.findViewById(R.id.album_List)).getAdapter() != null, 5000);
        ListView buckets = album.findViewById(R.id.album_List);
        // Keeps the last position whose bucket is named Camera, or -1 if no bucket matches.
        int camera = -1;
        for (int i = 0; i < buckets.getAdapter().getCount(); i++) {
            camera = ((ImageBucket) buckets.getAdapter().getItem(i)).bucketName.equals("Camera") ? i : camera;
        }
        buckets.performItemClick(null, camera, camera);
        MailPhotoDetialActivity photos = Robolectric.buildActivity(MailPhotoDetialActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        AppDriver.waitFor(() -> ((android.widget.GridView) photos.findViewById(R.id.photo_grid)).getAdapter() != null, 5000);
        ((android.widget.GridView) photos.findViewById(R.id.photo_grid)).performItemClick(null, 0, 0);
        bar(photos, R.id.navRightBtn);
        // Confirming the photo starts MailEditActivity again rather than returning a result.
        assertEquals(MailEditActivity.class.getName(), shadowOf(photos).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        AdapterView<?> files = edit.findViewById(R.id.fujian_listview);
        AppDriver.waitFor(() -> files.getAdapter().getCount() == 1, 5000);

        AppDriver.type(edit, R.id.theme_text, "新品目录");
        AppDriver.type(edit, R.id.content_text, "请查收照片");
        bar(edit, R.id.navRightBtn);
        AppDriver.waitFor(edit::isFinishing, 10000);
        // The editor finishing plus this toast marks a successful send.
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

        // 张三 has 管理员 among his contacts: the mail is an old customer's.
        MailDetialActivity inbox = MailCentreTest.openBox(MailCentreTest.relogin(edit, backend, "zhangsan", "123456"), "老客户");
        assertEquals("新品目录", MailCentreTest.row(inbox, 0).getmMailName());
        assertTrue(MailCentreTest.row(inbox, 0).ismHaveAttachment());
        MailCentreTest.rows(inbox).performItemClick(null, 0, 0);
        MailShowActivity show = Robolectric.buildActivity(MailShowActivity.class, shadowOf(inbox).getNextStartedActivity())
                .setup().get();
        ViewGroup attachments = show.findViewById(R.id.mail_show_fujian_layer);
        AppDriver.waitFor(() -> attachments.getChildCount() == 1, 10000);
        assertEquals("IMG_0001.jpg", AppDriver.text(show, R.id.fujian_item_name));
        // The size is shown as the byte count followed by "B", so the expected text is built from
        // the written JPEG's length.
        assertEquals(photo.length() + "B", AppDriver.text(show, R.id.fujian_item_size));
    }

    @Test
    public void cameraAndVideoAttachOverTenMegabytesIsRefusedLongPressRemoves() throws Exception {
        // clip.mp4 holds just eight header bytes, while big.mp4 is set to 10 MiB plus one byte
        // (10485761), one byte over the limit.
        File dir = Files.createTempDirectory("movies").toFile();
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File big = new File(dir, "big.mp4");
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) {
            f.setLength(10 * 1024 * 1024 + 1);
        }
        // Registered in this order; the clicks below rely on big being at position 0 and clip at
        // position 1.
        provideMedia(List.of(), List.of(big, clip));
        ActivityController<MailEditActivity> controller = openEditor(MailCentreTest.openCentre(backend, "zhangsan", "123456").get());
        MailEditActivity edit = controller.get();
        AdapterView<?> files = edit.findViewById(R.id.fujian_listview);

        edit.findViewById(R.id.buttom_takephoto).performClick();
        // The camera is started for a result, and its intent is kept to deliver that result back.
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes where the editor asked it to (EXTRA_OUTPUT).
        File shot = new File(((Uri) ReflectionHelpers.getField(edit, "fileUri")).getPath());
        // The file name is PHOTO_, eight digits, an underscore, six digits and .jpg.
        assertTrue(shot.getName().matches("PHOTO_\\d{8}_\\d{6}\\.jpg"));
        // Writes three bytes where the camera would write, so the file exists when the result
        // arrives.
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        shadowOf(edit).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        controller.pause().resume();
        AppDriver.waitFor(() -> files.getAdapter().getCount() == 1, 5000);

        edit.findViewById(R.id.buttom_video).performClick();
        MailVideoActivity videos = Robolectric.buildActivity(MailVideoActivity.class,
                shadowOf(edit).getNextStartedActivity()).setup().get();
        ListView list = videos.findViewById(R.id.Video_grid);
        AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5000);
        list.performItemClick(null, 0, 0);
        // Position 0, the oversized video, is refused with a toast and not added.
        assertEquals("不能上传大于10m的附件", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        bar(videos, R.id.navRightBtn);
        assertTrue(videos.isFinishing());
        controller.pause().resume();
        // Two attachments now: the camera shot and the small clip.
        AppDriver.waitFor(() -> files.getAdapter().getCount() == 2, 5000);

        // Long-pressing position 0, the camera shot, and confirming the dialog removes it, so only
        // the clip's path is left.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> files.getAdapter().getCount() == 1, 5000);
        assertEquals(clip.getPath(), ((FuJianItem) files.getAdapter().getItem(0)).getmFuJianPath());
    }

    @Test
    public void leavingAndSavingKeepsTheMailInTheDrafts() {
        MailActivity centre = MailCentreTest.openCentre(backend, "lisi", "123456").get();
        MailEditActivity edit = openEditor(centre).get();
        AppDriver.type(edit, R.id.theme_text, "未写完的报告");
        // backIcon opens the leave dialog, whose neutral button saves the mail as a draft.
        bar(edit, R.id.backIcon);
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("离开写邮件", shadowOf(leave).getTitle().toString());
        leave.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.waitFor(edit::isFinishing, 10000);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The new draft is row 0 of the drafts box, found through the same centre.
        assertEquals("未写完的报告", MailCentreTest.row(MailCentreTest.openBox(centre, "草稿箱"), 0).getmMailName());
    }

    @Test
    public void badTypedAddressesAreRefused() {
        MailActivity centre = MailCentreTest.openCentre(backend, "wangwu", "654321").get();
        MailEditActivity edit = openEditor(centre).get();
        // A "#" in place of "@" makes the address malformed.
        input(edit, R.id.shoujianren_content).setText("zhangsan#bribevan.com");
        bar(edit, R.id.navRightBtn);
        assertEquals("存在格式不正确的邮箱地址或不存在的内部收件人", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The wrong address stays, as a red chip.
        TextView chip = chip(edit, R.id.shoujianren_content, 1);
        assertEquals("zhangsan#bribevan.com", chip.getText().toString());
        // 0xFFFF0000 is opaque red in ARGB.
        assertEquals(0xFFFF0000, chip.getCurrentTextColor());
        // Clears the toast so the next check cannot match this one.
        ShadowToast.reset();

        // Once the internal box is chosen as the sender, outside addresses are refused.
        MailEditActivity second = openEditor(centre).get();
        second.findViewById(R.id.from_text).performClick();
        ListView senders = ShadowDialog.getLatestDialog().findViewById(R.id.user_mail_List);
        // This user has two sending boxes; position 0 is the internal one.
        assertEquals(2, senders.getAdapter().getCount());
        senders.performItemClick(null, 0, 0);
        assertTrue(AppDriver.text(second, R.id.from_text).contains("内部箱"));
        input(second, R.id.shoujianren_content).setText("kehu@customer.com");
        bar(second, R.id.navRightBtn);
        assertEquals("无法发送外部邮件", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileTheEditorWasRebuiltIsAttached() throws Exception {
        provideMedia(List.of(), List.of()); // the camera intent's media scan needs the provider
        ActivityController<MailEditActivity> controller = openEditor(MailCentreTest.openCentre(backend, "lisi", "123456").get());
        controller.get().findViewById(R.id.buttom_takephoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        // fileUri is read before the rebuild; the final assertion requires the rebuilt editor to
        // attach a file at this same path.
        File shot = new File(((Uri) ReflectionHelpers.getField(controller.get(), "fileUri")).getPath());
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // The system drops the editor while the camera is in front and builds it anew for the result.
        controller.recreate();
        MailEditActivity edit = controller.get();
        // The result is delivered to the new instance with the original request code, as the
        // system would do after a rebuild.
        shadowOf(edit).callOnActivityResult(camera.requestCode, android.app.Activity.RESULT_OK, null);
        controller.pause().resume();
        AdapterView<?> files = edit.findViewById(R.id.fujian_listview);
        AppDriver.waitFor(() -> files.getAdapter().getCount() == 1, 5000);
        assertEquals(shot.getPath(), ((FuJianItem) files.getAdapter().getItem(0)).getmFuJianPath());
    }

    @Test
    public void sendingAMailBegunWithoutNetworkIsRefused() {
        MailActivity centre = MailCentreTest.openCentre(backend, "zhangsan", "123456").get();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network is marked disconnected before the editor is built, so the editor starts
        // with no network.
        for (NetworkInfo n : cm.getAllNetworkInfo()) {
            shadowOf(n).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        centre.getActionBar().getCustomView().findViewById(R.id.navRightBtn2).performClick();
        MailEditActivity edit = Robolectric.buildActivity(MailEditActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup().get();
        // The editor reports the missing network as soon as it is created.
        assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
        // Reconnects before sending, so the refusal below comes from how the mail began, not from
        // the current network state.
        for (NetworkInfo n : cm.getAllNetworkInfo()) {
            shadowOf(n).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        input(edit, R.id.shoujianren_content).setText("lisi@bribevan.com");
        bar(edit, R.id.navRightBtn);
        // The mail begun offline is still refused after reconnecting, and the editor stays open.
        assertEquals("新建邮件失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }
}
