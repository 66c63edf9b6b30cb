/*
 * Robolectric tests for the task detail screen: its dynamics, answers, attachments, menu actions
 * and pushes. Rows are seeded straight into the StubBackend's tables with TaskDriver.sql, and
 * task() builds public tasks with A as creator and B as holder. Each test then opens a detail as
 * one user via TaskDriver.detail(backend, user, list layout, subject) and acts through tabs,
 * forms, popups and confirmations. Outcomes are polled from the backend tables with waitValue and
 * waitStatus. Pushes are checked with TaskDriver.pushed. find() locates a TextView by both id and
 * text inside the repeated rows of the dynamics tab.
 */
package com.bribevan.activity;

import static com.bribevan.activity.TaskDriver.detail;
import static com.bribevan.activity.TaskDriver.menu;
import static com.bribevan.activity.TaskDriver.next;
import static com.bribevan.activity.TaskDriver.tapBar;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bribevan.AppDriver;
import com.bribevan.R;
import com.bribevan.StubBackend;
import com.bribevan.entity.FuJianItem;
import com.bribevan.widget.RoundProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Task detail, its menu, dynamics, answers and attachments; admin creates, zhangsan holds. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
    /**
     * Written as Creator by task(); the task() comment ties this id to admin.
     */
    private static final String A = "6F1C2A40-3B7E-4D5A-9C11-0A1B2C3D4E01";
    /**
     * Written as Holder by task() and as the UserID of seeded IT_Process rows.
     */
    private static final String B = "6F1C2A40-3B7E-4D5A-9C11-0A1B2C3D4E02";
    private static StubBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new StubBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.close();
    }

    /** A public task created by admin, held by zhangsan. */
    private static void task(String id, String parent, String subject, int status, int progress) throws Exception {
        TaskDriver.sql(backend, "insert into IT_Tasks (TaskID, ParentID, Subject, Description, PlanStartTime,"
                + " PlanFinishTime, PlanWorkingDays, PlanCost, Creator, Holder, CreateDate, IsPublic, Progress, Status)"
                + " values ('" + id + "','" + parent + "','" + subject + "','说明','2015-04-01','2015-04-30','5','100','"
                + A + "','" + B + "','2015-04-01 09:00','true'," + progress + "," + status + ")");
    }

    private static JSONObject row(String id) throws Exception {
        // Takes the first result row; getJSONObject(0) throws if the task has no row.
        return TaskDriver.sql(backend, "select Status, Progress from IT_Tasks where TaskID = '" + id + "'").getJSONObject(0);
    }

    /** Waits until the first row of the query has this column value (as text). */
    private static void waitValue(String query, String column, String value) {
        // The lambda cannot throw checked exceptions, so query errors are rethrown unchecked
        // instead of being read as "not yet".
        AppDriver.waitFor(() -> {
            try {
                org.json.JSONArray rows = TaskDriver.sql(backend, query);
                // The value is compared through toString, so numeric 50 and text "50" both match
                // "50". An empty result keeps waiting.
                return rows.length() > 0 && rows.getJSONObject(0).get(column).toString().equals(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
    }

    private static void waitStatus(String id, int status) {
        waitValue("select Status from IT_Tasks where TaskID = '" + id + "'", "Status", String.valueOf(status));
    }

    /** Adds a dynamic from the detail's dynamics tab: content, progress and the files of an SD card folder (or none). */
    private static void addDynamic(TaskItemDetialActivity d, String content, String progress, String folder) {
        // Opens the dynamics tab first, because the new-dynamic form is reached from the bar
        // button shown on that tab.
        d.findViewById(R.id.taskdynamic).performClick();
        tapBar(d, R.id.navRightBtn2);
        ActivityController<TaskDynamicNewActivity> c = next(d, TaskDynamicNewActivity.class);
        TaskDynamicNewActivity form = c.get();
        AppDriver.type(form, R.id.dynamic_text, content);
        // Time and cost are fixed at 2 and 30 for every dynamic; only content, progress and files
        // vary.
        AppDriver.type(form, R.id.atime_text, "2");
        AppDriver.type(form, R.id.acost_text, "30");
        AppDriver.type(form, R.id.progress_text, progress);
        if (folder != null) {
            form.findViewById(R.id.add_title).performClick();
            TaskDriver.pickFiles(form, folder);
            c.pause().resume();
            ViewGroup tiles = form.findViewById(R.id.attactment_content);
            // Waits for more than one tile (a file plus the add tile) and a hidden progress
            // indicator on the first, so the upload is complete before saving.
            AppDriver.waitFor(() -> tiles.getChildCount() > 1
                    && tiles.getChildAt(0).findViewById(R.id.task_fujian_progress).getVisibility() != View.VISIBLE, 10000);
        }
        tapBar(form, R.id.navRightBtn);
        TaskDriver.waitClosed(form);
    }

    /** The first view under root whose id is id and whose text is text, or null. */
    private static View find(View root, int id, String text) {
        // Depth-first search in child order that returns the first TextView matching both id and
        // exact text. Matching on id alone would hit the first of the repeated rows.
        if (root.getId() == id && root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    @Test
    public void holdersDynamicShowsOnTheCreatorsDetailAndItsAttachmentDownloads() throws Exception {
        task("D-1", "", "门店巡检", 0, 0);
        TaskDriver.sdFile("report", "report.txt", "巡检报告 第1页");
        // zhangsan opens the task from the list of waiting tasks he holds, since it was seeded
        // with status 0.
        addDynamic(detail(backend, "zhangsan", R.id.MypartakeTask_wait_laye, "门店巡检"), "已巡检一半", "50", "report");
        waitValue("select Progress from IT_Tasks where TaskID = 'D-1'", "Progress", "50");
        // Adding a dynamic to a task at status 0 must move it to status 1.
        assertEquals(1, row("D-1").getInt("Status"));
        // The creator must receive a push with code 4006 and the subject.
        org.junit.Assert.assertTrue(TaskDriver.pushed(backend, "admin", 4006, "门店巡检"));

        // admin now finds the task in his in-progress list because its status changed.
        TaskItemDetialActivity d = detail(backend, "admin", R.id.MycreatTask_ing_laye, "门店巡检");
        d.findViewById(R.id.taskdynamic).performClick();
        View root = d.findViewById(R.id.tab_content);
        AppDriver.waitFor(() -> find(root, R.id.dynamictitle, "已巡检一半") != null
                && find(root, R.id.fujian_title, "report.txt") != null, 10000);
        assertEquals(50, ((RoundProgressBar) d.findViewById(R.id.roundProgressBar)).getProgress());

        View tile = (View) find(root, R.id.fujian_title, "report.txt").getParent();
        // The attachment tile's tag holds its FuJianItem, which names the folder and file the
        // download is saved to.
        FuJianItem item = (FuJianItem) tile.getTag();
        // A device with 1 GB free (the screen refuses to download with less than 100 MB).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                262144, 262144, 262144);
        tile.performClick();
        TaskFuJianDowanloadActivity download = next(d, TaskFuJianDowanloadActivity.class).get();
        File saved = new File(item.getmFuJianPath(), item.getmSaveName());
        // The sizes are compared in UTF-8 bytes, not characters. A visible save-path label shows
        // the download screen has finished.
        AppDriver.waitFor(() -> saved.length() == "巡检报告 第1页".getBytes(StandardCharsets.UTF_8).length
                && download.findViewById(R.id.fujian_download_savepath).getVisibility() == View.VISIBLE, 10000);
        assertEquals("巡检报告 第1页", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        tapBar(download, R.id.navRightBtn); // 更多 → 打开
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.btn_take_photo).performClick();
        // The chosen open action must start an activity whose data is the saved file's file URI.
        assertEquals(android.net.Uri.fromFile(saved), org.robolectric.Shadows.shadowOf(download).getNextStartedActivity().getData());
    }

    @Test
    public void progressAbove100IsSavedAs100() throws Exception {
        task("D-11", "", "网站改版", 1, 40);
        addDynamic(detail(backend, "zhangsan", R.id.MypartakeTask_ing_laye, "网站改版"), "上线", "150", null);
        // A progress of 150 must be stored as 100 in the dynamic's CurrentProgress.
        waitValue("select CurrentProgress from IT_Process where TaskID = 'D-11'", "CurrentProgress", "100");
        org.junit.Assert.assertTrue(TaskDriver.pushed(backend, "admin", 4005, "网站改版"));
    }

    @Test
    public void dynamicWithAnEmptyFileIsAdded() throws Exception {
        task("D-12", "", "周报汇总", 1, 10);
        TaskDriver.sdFile("emptynote", "note.txt", "");
        addDynamic(detail(backend, "zhangsan", R.id.MypartakeTask_ing_laye, "周报汇总"), "附空白表", "20", "emptynote");
        // The task's progress reaching 20 shows the dynamic with a zero-byte attachment was saved.
        waitValue("select Progress from IT_Tasks where TaskID = 'D-12'", "Progress", "20");
    }

    @Test
    public void answerIsAddedAndDeleted() throws Exception {
        task("D-2", "", "合同审核", 1, 20);
        // Seeds one dynamic P-2 by the holder so the dynamics tab has an answer button to press.
        TaskDriver.sql(backend, "insert into IT_Process (TaskID, ProcessID, UserID, Content, WriteDate, LastProgress,"
                + " CurrentProgress) values ('D-2', 'P-2', '" + B + "', '初稿完成', '2015-04-02 10:00:00', 0, 20)");
        TaskItemDetialActivity d = detail(backend, "zhangsan", R.id.MypartakeTask_ing_laye, "合同审核");
        d.findViewById(R.id.taskdynamic).performClick();
        View root = d.findViewById(R.id.tab_content);
        AppDriver.waitFor(() -> root.findViewById(R.id.answer_btn_layer) != null, 10000);
        root.findViewById(R.id.answer_btn_layer).performClick();
        TaskAnswerNewActivity answer = next(d, TaskAnswerNewActivity.class).get();
        AppDriver.type(answer, R.id.answer_text, "请补充附件");
        tapBar(answer, R.id.navRightBtn);
        TaskDriver.waitClosed(answer);
        AppDriver.waitFor(() -> find(root, R.id.answer_context, "请补充附件") != null, 10000);
        // Exactly one IT_ProcessMessage row must now belong to P-2.
        assertEquals(1, TaskDriver.sql(backend, "select MessageID from IT_ProcessMessage where ProcessID = 'P-2'").length());

        ((View) find(root, R.id.answer_context, "请补充附件").getParent()).performClick();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.btn_pick_photo).performClick();
        AppDriver.waitFor(() -> find(root, R.id.answer_context, "请补充附件") == null, 10000);
        assertEquals(0, TaskDriver.sql(backend, "select MessageID from IT_ProcessMessage where ProcessID = 'P-2'").length());
    }

    @Test
    public void finishingTheOnlySubtaskAt100FinishesItsParent() throws Exception {
        task("D-3", "", "新店开业", 1, 0);
        task("D-3-1", "D-3", "店面装修", 1, 0);
        TaskMangementActivity home = TaskDriver.home(backend, "zhangsan");
        home.findViewById(R.id.MypartakeTask_ing_laye).performClick();
        TaskListActivity list = next(home, TaskListActivity.class).get();
        android.widget.ListView rows = list.findViewById(R.id.task_List);
        int at = TaskDriver.waitRow(list, "新店开业");
        // Enters the parent's child level first, so the subtask row can be found and opened.
        rows.getAdapter().getView(at, null, rows).findViewById(R.id.next_imgLayer).performClick();
        rows.performItemClick(null, TaskDriver.waitRow(list, "店面装修"), 0);
        TaskItemDetialActivity d = next(list, TaskItemDetialActivity.class).get();
        // Actions are held back until the detail's wait dialog closes, since it marks the initial
        // load as done.
        AppDriver.waitFor(() -> !d.getWaitDialog().isShowing(), 10000);
        addDynamic(d, "装修完成", "100", null);

        // The child must reach status 9, push code 4005 to the creator, and as the parent's only
        // subtask bring the parent to progress 100 and status 9.
        waitStatus("D-3-1", 9);
        org.junit.Assert.assertTrue(TaskDriver.pushed(backend, "admin", 4005, "店面装修"));
        assertEquals(100, row("D-3").getInt("Progress"));
        assertEquals(9, row("D-3").getInt("Status"));
    }

    @Test
    public void deletingTheLatestDynamicRevertsTheProgress() throws Exception {
        task("D-7", "", "设备检修", 1, 50);
        // Seeds actual days 2, cost 30 and one dynamic P-7 that moved progress from 0 to 50.
        TaskDriver.sql(backend, "update IT_Tasks set ActualWorkingDays = '2', ActualCost = '30' where TaskID = 'D-7';"
                + " insert into IT_Process (TaskID, ProcessID, UserID, Content, WriteDate, ActualWorkingDays, ActualCost,"
                + " LastProgress, CurrentProgress) values ('D-7', 'P-7', '" + B + "', '更换滤芯', '2015-04-02 10:00:00',"
                + " '2', '30', 0, 50)");
        TaskItemDetialActivity d = detail(backend, "zhangsan", R.id.MypartakeTask_ing_laye, "设备检修");
        d.findViewById(R.id.taskdynamic).performClick();
        View root = d.findViewById(R.id.tab_content);
        AppDriver.waitFor(() -> root.findViewById(R.id.delete_btn_layer) != null, 10000);
        root.findViewById(R.id.delete_btn_layer).performClick();
        TaskDriver.confirm();
        AppDriver.waitFor(() -> find(root, R.id.dynamictitle, "更换滤芯") == null, 10000);
        // Deleting the only dynamic must return the task to that dynamic's LastProgress of 0.
        waitValue("select Progress from IT_Tasks where TaskID = 'D-7'", "Progress", "0");
        JSONObject t = TaskDriver.sql(backend, "select ActualWorkingDays, ActualCost, (select count(*) from IT_Process"
                + " where TaskID = 'D-7') Dynamics from IT_Tasks where TaskID = 'D-7'").getJSONObject(0);
        // Days, cost and the dynamic count are joined into one string so one assertion shows all
        // three; each must be 0.
        assertEquals("0 0 0", t.getString("ActualWorkingDays") + " " + t.getString("ActualCost") + " " + t.get("Dynamics"));
    }

    @Test
    public void creatorDeletesATaskAndTheHolderIsTold() throws Exception {
        task("D-8", "", "旧版手册", 0, 0);
        TaskItemDetialActivity d = detail(backend, "admin", R.id.MycreatTask_wait_laye, "旧版手册");
        menu(d, R.id.textview_delete);
        TaskDriver.confirm();
        TaskDriver.waitClosed(d);
        // The task's row must be gone, counted with count(*) under the alias N.
        waitValue("select count(*) N from IT_Tasks where TaskID = 'D-8'", "N", "0");
        // The holder is told with push code 4004.
        org.junit.Assert.assertTrue(TaskDriver.pushed(backend, "zhangsan", 4004, "旧版手册"));
    }

    @Test
    public void finishAllFinishesTheWholeTree() throws Exception {
        task("D-9", "", "展会筹备", 1, 0);
        task("D-9-1", "D-9", "展位设计", 1, 50);
        TaskItemDetialActivity d = detail(backend, "admin", R.id.MycreatTask_ing_laye, "展会筹备");
        menu(d, R.id.textview_finish);
        TaskDriver.confirm();
        // Finishing the parent must also finish its unfinished child at progress 50, and set the
        // parent's progress to 100.
        waitStatus("D-9", 9);
        waitStatus("D-9-1", 9);
        assertEquals(100, row("D-9").getInt("Progress"));
    }

    @Test
    public void followerOfAFinishedTaskCanUnfollowIt() throws Exception {
        task("D-10", "", "季度总结", 9, 100);
        // Seeds a follow row for this user id on the finished task, so its menu should offer to
        // unfollow.
        TaskDriver.sql(backend, "insert into IT_TaskConcerned (UserID, TaskID) values ('6F1C2A40-3B7E-4D5A-9C11-0A1B2C3D4E03', 'D-10')");
        TaskItemDetialActivity d = detail(backend, "lisi", R.id.OtherTask_wait_laye, "季度总结");
        tapBar(d, R.id.navRightBtn); // 更多
        TextView unfollow = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.textview_foces);
        // The follow entry's label must already show the unfollow wording before it is clicked.
        assertEquals("取消关注", unfollow.getText().toString());
        unfollow.performClick();
        // Unfollowing must delete the follow row.
        waitValue("select count(*) N from IT_TaskConcerned where TaskID = 'D-10'", "N", "0");
    }

    @Test
    public void layAsideThenRestart() throws Exception {
        task("D-4", "", "培训计划", 1, 30);
        TaskItemDetialActivity d = detail(backend, "admin", R.id.MycreatTask_ing_laye, "培训计划");
        // The same menu entry serves both actions; its effect here is checked by the status
        // reaching 2.
        menu(d, R.id.textview_restare); // 搁置任务
        TaskDriver.confirm();
        waitStatus("D-4", 2);
        TaskDriver.waitClosed(d);
        // Once laid aside, the task is reopened from the creator's laid-aside list before it is
        // restarted.
        TaskItemDetialActivity laid = detail(backend, "admin", R.id.MycreatTask_laye_laye, "培训计划");
        menu(laid, R.id.textview_restare); // 重启任务
        TaskDriver.confirm();
        // Restarting must return the status to 1.
        waitStatus("D-4", 1);
    }

    @Test
    public void followerSeesTheTaskUnderIFollow() throws Exception {
        task("D-5", "", "年会筹备", 0, 0);
        TaskItemDetialActivity d = detail(backend, "lisi", R.id.OtherTask_ing_laye, "年会筹备");
        menu(d, R.id.textview_foces);
        // The follow request has finished once the wait dialog closes, and only then is the home
        // reopened.
        AppDriver.waitFor(() -> !d.getWaitDialog().isShowing(), 10000);
        TaskMangementActivity home = TaskDriver.home(backend, "lisi");
        TaskDriver.waitBadge(home, R.id.OtherTask_count_wait_text, "1");
        home.findViewById(R.id.OtherTask_wait_laye).performClick();
        TaskDriver.waitRow(next(home, TaskListActivity.class).get(), "年会筹备");
    }

    @Test
    public void taskPushOverCometRefreshesTheOpenHome() throws Exception {
        TaskMangementActivity home = TaskDriver.home(backend, "admin");
        // An empty badge text means admin starts with no waiting tasks he holds.
        TaskDriver.waitBadge(home, R.id.MypartakeTask_count_wait_text, "");
        org.robolectric.android.controller.ServiceController<com.bribevan.service.GetMessageService> comet =
                org.robolectric.Robolectric.buildService(com.bribevan.service.GetMessageService.class).create().startCommand(0, 1);
        // Another client (wangwu) gives admin a task and tells him.
        TaskDriver.sql(backend, "insert into IT_Tasks (TaskID, Subject, Creator, Holder, CreateDate, IsPublic)"
                + " values ('D-6', '仓库盘点', '6F1C2A40-3B7E-4D5A-9C11-0A1B2C3D4E04', '" + A + "', '2015-04-03 08:00', 'false')");
        // Items is a JSON array of Name, DataType and Value objects; it carries code 4001, the
        // target user, the task id and the subject.
        String items = new org.json.JSONArray().put(new JSONObject().put("Name", "MessageID").put("DataType", 3).put("Value", 4001))
                .put(new JSONObject().put("Name", "UserID").put("DataType", 1).put("Value", A))
                .put(new JSONObject().put("Name", "TaskID").put("DataType", 1).put("Value", "D-6"))
                .put(new JSONObject().put("Name", "Subject").put("DataType", 1).put("Value", "仓库盘点")).toString();
        // Sent as wangwu with MessageType=7. The items are URL-encoded for the query string.
        TaskDriver.get(backend, "wangwu", "654321", "Message/SendMessage.html?MessageType=7&Items="
                + java.net.URLEncoder.encode(items, "UTF-8"));

        TaskDriver.waitBadge(home, R.id.MypartakeTask_count_wait_text, "1");
        // Receiving the push must both refresh the open home's badge and show a toast naming the
        // subject.
        assertEquals("您有新的任务:仓库盘点", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The service's poll thread ends once its poll returns: release it and wait, so it takes no later test's events.
        Thread poll = (Thread) field(comet.get(), "mThread");
        comet.destroy();
        // A second send answers the pending poll, so the thread can return and end.
        TaskDriver.get(backend, "wangwu", "654321", "Message/SendMessage.html?MessageType=7&Items="
                + java.net.URLEncoder.encode(items, "UTF-8"));
        poll.join(30000);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only in the object's runtime class, not its superclasses, and
        // setAccessible allows reading a private field.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
