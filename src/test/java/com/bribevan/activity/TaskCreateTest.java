/*
 * Robolectric tests for creating tasks, subtasks and edits through the task screens, with admin as
 * creator and other users as holders or viewers. The class shares one StubBackend for all its
 * tests. Most steps go through TaskDriver helpers: home() logs a user in and opens the task home,
 * tapBar() presses a title-bar button, and fillTask() fills the new-task form. next() builds the
 * activity the last screen started, and waitRow() waits for a titled row and returns its adapter
 * position. Results are checked through toasts, form state, list rows and their laid-out sizes,
 * files stored by the backend, and TaskDriver.pushed(), which looks for a push to a user with a
 * message code and subject.
 */
package com.bribevan.activity;

import static com.bribevan.activity.TaskDriver.fillTask;
import static com.bribevan.activity.TaskDriver.home;
import static com.bribevan.activity.TaskDriver.next;
import static com.bribevan.activity.TaskDriver.tapBar;
import static com.bribevan.activity.TaskDriver.waitRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.TaskItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Task home and lists, new task, subtask and edit, with two users (admin creates, zhangsan holds). */
@RunWith(RobolectricTestRunner.class)
public class TaskCreateTest {
    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    @Test
    public void newTaskWithAttachmentReachesTheHoldersCountListAndPush() throws Exception {
        // Puts plan.txt with the given text into SD folder "plan"; fillTask later attaches the
        // files of that folder by its name.
        TaskDriver.sdFile("plan", "plan.txt", "第一季度计划");
        TaskMangementActivity home = home(backend, "admin");
        // navRightBtn2 on the home bar opens the new-task form that fillTask then fills with
        // title, holder name and folder.
        tapBar(home, R.id.navRightBtn2);
        ActivityController<TaskNewActivity> form = fillTask(home, "季度计划", "张三", "plan");
        TaskDriver.waitClosed(form.get());
        assertEquals("创建任务成功", ShadowToast.getTextOfLatestToast());
        // The holder must receive a push with code 4001 carrying the subject.
        assertTrue(TaskDriver.pushed(backend, "zhangsan", 4001, "季度计划"));

        TaskMangementActivity bHome = home(backend, "zhangsan");
        // The holder's waiting count on the task home must show 1 for the new task.
        TaskDriver.waitBadge(bHome, R.id.MypartakeTask_count_wait_text, "1");
        bHome.findViewById(R.id.MypartakeTask_wait_laye).performClick();
        TaskListActivity list = next(bHome, TaskListActivity.class).get();
        int row = waitRow(list, "季度计划");
        ListView rows = list.findViewById(R.id.task_List);
        TaskItem t = (TaskItem) rows.getAdapter().getItem(row);
        // The row item must carry the one attachment uploaded above and state 0.
        assertEquals(1, t.getmAttachmentCount());
        assertEquals(0, t.getmState());
        // The row keeps its 72dp.
        AppDriver.waitFor(() -> rows.getChildCount() > row - rows.getFirstVisiblePosition(), 5000);
        // 72dp converted to pixels with rounding, e.g. 72 at density 1.0 or 108 at density 1.5.
        assertEquals(Math.round(72 * list.getResources().getDisplayMetrics().density),
                rows.getChildAt(row - rows.getFirstVisiblePosition()).getHeight());

        // A public task is counted for the others under "我可见的任务".
        TaskMangementActivity other = home(backend, "lisi");
        AppDriver.waitFor(() -> other.findViewById(R.id.OtherTask_count_ing_text).getVisibility()
                == android.view.View.VISIBLE, 10000);
    }

    @Test
    public void anEmptyFileIsAttachedToANewTask() throws Exception {
        TaskDriver.sdFile("blank", "blank.txt", "");
        TaskMangementActivity home = home(backend, "admin");
        tapBar(home, R.id.navRightBtn2);
        // An attachment with zero bytes must not stop creation; the success toast is the only
        // check.
        ActivityController<TaskNewActivity> form = fillTask(home, "空白模板", "李四", "blank");
        TaskDriver.waitClosed(form.get());
        assertEquals("创建任务成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subtaskShowsUnderItsParent() throws Exception {
        TaskMangementActivity home = home(backend, "admin");
        tapBar(home, R.id.navRightBtn2);
        // null as the folder means the task is created without attachments.
        ActivityController<TaskNewActivity> root = fillTask(home, "年度预算", "张三", null);
        TaskDriver.waitClosed(root.get());

        home.findViewById(R.id.MycreatTask_wait_laye).performClick();
        TaskListActivity list = next(home, TaskListActivity.class).get();
        ListView rows = list.findViewById(R.id.task_List);
        int row = waitRow(list, "年度预算");
        // Clicks next_imgLayer on a freshly built view of the parent's row to enter its child
        // level.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.next_imgLayer).performClick();
        // The child level is taken as reached when the list holds a single item whose getmId() is
        // empty.
        AppDriver.waitFor(() -> rows.getAdapter().getCount() == 1
                && ((TaskItem) rows.getAdapter().getItem(0)).getmId().isEmpty(), 10000);
        // A new task started from inside the parent's level is expected to become that parent's
        // subtask.
        tapBar(list, R.id.navRightBtn2);
        ActivityController<TaskNewActivity> sub = fillTask(list, "预算分解", "李四", null);
        TaskDriver.waitClosed(sub.get());
        waitRow(list, "预算分解");

        // Back from a child level must return to the parent level and leave the list open rather
        // than finishing it.
        list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        int parent = waitRow(list, "年度预算");
        // After returning, the parent row must report one subtask.
        assertEquals(1, ((TaskItem) rows.getAdapter().getItem(parent)).getmSubTask());
        assertFalse(list.isFinishing());
    }

    @Test
    public void changingTheHolderTellsOldAndNewHolder() throws Exception {
        TaskMangementActivity home = home(backend, "admin");
        tapBar(home, R.id.navRightBtn2);
        ActivityController<TaskNewActivity> form = fillTask(home, "客户回访", "张三", null);
        TaskDriver.waitClosed(form.get());

        // editOf opens the edit form through the list, the detail and its menu.
        ActivityController<TaskNewActivity> edit = editOf(home, "客户回访");
        // The edit form must be prefilled with the current holder's name.
        assertEquals("张三", AppDriver.text(edit.get(), R.id.dutyperson_edit));
        edit.get().findViewById(R.id.dutyperson_edit).performClick();
        TaskDriver.pickHolder(edit.get(), "李四");
        // The pause and resume cycle returns control to the form after the holder picker.
        edit.pause().resume();
        tapBar(edit.get(), R.id.navRightBtn);
        TaskDriver.waitClosed(edit.get());

        // The new holder gets code 4001 and the old holder gets code 4004, both with the subject.
        assertTrue(TaskDriver.pushed(backend, "lisi", 4001, "客户回访"));
        assertTrue(TaskDriver.pushed(backend, "zhangsan", 4004, "客户回访"));
    }

    @Test
    public void taskWithoutTitleIsRefused() {
        TaskMangementActivity home = home(backend, "admin");
        tapBar(home, R.id.navRightBtn2);
        // An empty title is refused before anything is sent. The toast is already showing when
        // fillTask returns, with no wait, and the form stays open.
        ActivityController<TaskNewActivity> form = fillTask(home, "", "张三", null);
        assertEquals("任务标题不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(form.get().isFinishing());
    }

    @Test
    public void aTaskOrEditTheServerRefusesKeepsTheForm() throws Exception {
        // Subject holds at most 500 characters.
        String tooLong = new String(new char[501]).replace('\0', '长');
        TaskMangementActivity home = home(backend, "admin");
        tapBar(home, R.id.navRightBtn2);
        ActivityController<TaskNewActivity> form = fillTask(home, tooLong, "张三", null);
        // Creating with the too-long title must fail with this toast while the form stays open.
        AppDriver.waitFor(() -> "创建任务失败".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(form.get().isFinishing());

        // Finishes the refused form so the next fillTask works on a fresh form.
        form.get().finish();
        tapBar(home, R.id.navRightBtn2);
        TaskDriver.waitClosed(fillTask(home, "合同归档", "张三", null).get());
        ActivityController<TaskNewActivity> edit = editOf(home, "合同归档");
        // Typing the over-long title into the edit form makes the save fail server-side with a
        // different toast from the one for creation.
        AppDriver.type(edit.get(), R.id.tasktitle_edit, tooLong);
        tapBar(edit.get(), R.id.navRightBtn);
        AppDriver.waitFor(() -> "操作失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertFalse(edit.get().isFinishing());
    }

    /** Opens the edit form of one of admin's created tasks through its detail's menu. */
    private static ActivityController<TaskNewActivity> editOf(TaskMangementActivity home, String title) {
        // Opens admin's list of created waiting tasks, so the title must be one admin created that
        // is still waiting.
        home.findViewById(R.id.MycreatTask_wait_laye).performClick();
        TaskListActivity list = next(home, TaskListActivity.class).get();
        ListView rows = list.findViewById(R.id.task_List);
        // performItemClick with a null view and the row's position opens that task's detail.
        rows.performItemClick(null, waitRow(list, title), 0);
        TaskItemDetialActivity detail = next(list, TaskItemDetialActivity.class).get();
        AppDriver.waitFor(() -> true, 1000);
        tapBar(detail, R.id.navRightBtn); // 更多
        // The edit entry lives in the popup menu shown by the detail's more button, read as the
        // application's latest PopupWindow.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.textview_edit).performClick();
        // Returns the controller, not the activity, so callers can run pause().resume() after
        // pickers.
        return next(detail, TaskNewActivity.class);
    }

    /** Opens admin's new-task form and picks the files of an SD card folder. */
    private static ActivityController<TaskNewActivity> formWithFiles(String folder) {
        TaskMangementActivity home = home(backend, "admin");
        tapBar(home, R.id.navRightBtn2);
        ActivityController<TaskNewActivity> c = next(home, TaskNewActivity.class);
        // add_title opens the file picker, which pickFiles completes for the given folder.
        c.get().findViewById(R.id.add_title).performClick();
        TaskDriver.pickFiles(c.get(), folder);
        // Resuming the form lets it take in the picked files.
        c.pause().resume();
        return c;
    }

    @Test
    public void attachmentTilesSitSideBySideInTheirOwnWidth() throws Exception {
        TaskDriver.sdFile("tiles", "a.txt", "甲");
        TaskDriver.sdFile("tiles", "b.txt", "乙");
        ActivityController<TaskNewActivity> c = formWithFiles("tiles");
        ViewGroup tiles = c.get().findViewById(R.id.attactment_content);
        // two attachments and the add tile, on one row, 80dp each
        AppDriver.waitFor(() -> tiles.getChildCount() == 3 && tiles.getChildAt(2).getWidth() > 0, 10000);
        int width = Math.round(80 * c.get().getResources().getDisplayMetrics().density);
        for (int i = 0; i < 3; i++) {
            assertEquals(width, tiles.getChildAt(i).getWidth());
            // Equal width and equal top for every tile put all three on one row, each 80dp wide.
            assertEquals(tiles.getChildAt(0).getTop(), tiles.getChildAt(i).getTop());
        }
        // The second tile starts exactly where the first ends, so there is no gap between them.
        assertEquals(tiles.getChildAt(0).getRight(), tiles.getChildAt(1).getLeft());
    }

    @Test
    public void leavingTheFormDeletesTheFilesItUploaded() throws Exception {
        TaskDriver.sdFile("draft", "draft.txt", "草稿");
        ActivityController<TaskNewActivity> c = formWithFiles("draft");
        android.view.View tile = ((android.view.ViewGroup) c.get().findViewById(R.id.attactment_content)).getChildAt(0);
        // The tile's FuJianItem tag gives the upload's source path. Resolved under the backend's
        // data directory, it names the stored copy.
        java.io.File stored = new java.io.File(backend.dataDir,
                ((com.bribevan.entity.FuJianItem) tile.findViewById(R.id.file_item_layer).getTag()).getSourcePath());
        // A hidden progress indicator marks the upload as finished; only then must the stored copy
        // exist.
        AppDriver.waitFor(() -> tile.findViewById(R.id.task_fujian_progress).getVisibility() != android.view.View.VISIBLE, 10000);
        assertTrue(stored.isFile());

        c.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Backing out of the form must make the backend's copy disappear.
        AppDriver.waitFor(() -> !stored.exists(), 10000);
    }
}
