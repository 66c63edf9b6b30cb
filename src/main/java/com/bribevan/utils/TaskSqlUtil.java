/*
 * Builds SQL Server statement text for a task-management database as plain strings: tasks and
 * their sub-tasks, progress entries, replies, attachments and follow records. Nothing here runs a
 * query; every method only returns a string. The class is used as a single shared instance from
 * getInstance. It also holds one list of TaskFuJianDownloader objects. The current user's ids are
 * read from AppUtils static fields, while caller-supplied values pass through esc. getkind
 * supplies the category filter that getNumber and both getTaskList overloads reuse.
 */
package com.bribevan.utils;

import com.bribevan.download.TaskFuJianDownloader;

import java.util.ArrayList;

public class TaskSqlUtil {

    /**
     * Created lazily by getInstance. Because the getter is synchronized, concurrent first calls
     * still end with one shared instance.
     */
    private static TaskSqlUtil mTaskSqlUtil = null;
    /**
     * The getter returns this list itself, so every caller reads and changes the same list on the
     * one instance. ArrayList itself does no locking.
     */
    private ArrayList<TaskFuJianDownloader> mTaskFuJianDownloaders = new ArrayList<>();


    public static synchronized TaskSqlUtil getInstance() {
        if (mTaskSqlUtil == null) {
            mTaskSqlUtil = new TaskSqlUtil();
        }

        return mTaskSqlUtil;
    }


    public ArrayList<TaskFuJianDownloader> getmTaskFuJianDownloaders() {
        return mTaskFuJianDownloaders;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String esc(String value) {
        // A null passes through unchanged, and string concatenation then writes the four letters
        // null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    // Builds the where clause for the task list category with the given id
    public String getkind(int kind) {
        // Callers place the result after a where over IT_Tasks aliased a, which is why the
        // branches refer to columns as a.something.
        String spl = "";
        switch (kind) {
            // Kinds 200 to 203 select tasks held by the current user and differ only in status. A
            // row is kept only when the database function reports it as the top node for that
            // holder. The status values are the same ones that restartAllTask (0 or 1),
            // finishtaskall (9) and layAllTask (2) write.
            case 200:
                spl = "a.status = 0 and a.Holder = '" + AppUtils.usernRecordid + "' and dbo.Function_IT_Task_IsTheTopNode(a.ParentID, a.Holder) = 1";
                break;
            case 201:
                spl = "a.status = 1 and a.Holder = '" + AppUtils.usernRecordid + "' and dbo.Function_IT_Task_IsTheTopNode(a.ParentID, a.Holder) = 1";
                break;
            case 202:
                spl = "a.status = 9 and a.Holder = '" + AppUtils.usernRecordid + "' and dbo.Function_IT_Task_IsTheTopNode(a.ParentID, a.Holder) = 1";
                break;
            case 203:
                spl = "a.status = 2 and a.Holder = '" + AppUtils.usernRecordid + "' and dbo.Function_IT_Task_IsTheTopNode(a.ParentID, a.Holder) = 1";
                break;
            // Kinds 204 to 207 repeat the same four statuses for tasks the current user created.
            // They are limited to root tasks whose ParentID is null or empty.
            case 204:
                spl = "a.status = 0 and a.Creator = '" + AppUtils.usernRecordid + "' and (a.ParentID is Null or a.ParentID = '')";
                break;
            case 205:
                spl = "a.status = 1 and a.Creator = '" + AppUtils.usernRecordid + "' and (a.ParentID is Null or a.ParentID = '')";
                break;
            case 206:
                spl = "a.status = 9 and a.Creator = '" + AppUtils.usernRecordid + "' and (a.ParentID is Null or a.ParentID = '')";
                break;
            case 207:
                spl = "a.status = 2 and a.Creator = '" + AppUtils.usernRecordid + "' and (a.ParentID is Null or a.ParentID = '')";
                break;
            // Kind 208 lists tasks the current user follows, meaning an IT_TaskConcerned row
            // exists as written by focusTask.
            case 208:
                spl = "exists (select 1 from IT_TaskConcerned where TaskID = a.TaskID and UserID = '" + AppUtils.usernRecordid + "')";
                break;
            // Kind 209 lists root tasks in status 0 or 1 that the user neither created nor holds
            // but may see. Either IsPublic is set, or IT_VisibleRange grants the task by role
            // (RangeType 0), by organization (1) or by the user's own id (2).
            case 209:
                spl = "status in (0,1) and (ParentID is Null or ParentID = '') and Creator <>'"
                        + AppUtils.usernRecordid
                        + "' and Holder <>'"
                        + AppUtils.usernRecordid
                        + "' and (IsPublic = 1 "
                        + "or exists (select 1 from IT_VisibleRange where "
                        + "TaskID = a.TaskID and "
                        + "((RangeType = 0 and RecordID = '"
                        + AppUtils.userRoleid
                        + "') "
                        + "or (RangeType = 1 and RecordID = '"
                        + AppUtils.OrganizationID
                        + "') "
                        + "or (RangeType = 2 and RecordID = '"
                        + AppUtils.usernRecordid
                        + "'))))";
                break;


        }

        // Any kind outside 200 to 209 matches no case and returns the empty string.
        return spl;
    }

    public String showRemind() {
        // Counts tasks in status 0 or 1 that the current user holds or created. There is no
        // top-node or root filter, so a sub-task held by the user counts too.
        String spl = "select COUNT(*) from IT_Tasks where (Holder = '"
                + AppUtils.usernRecordid
                +"' or Creator = '"
                + AppUtils.usernRecordid
                +"') and Status in ('0', '1');";


        return spl;
    }

    public String getNumber(int kind) {
        // The alias a is required because the getkind branches refer to columns as a.something.
        String spl = "select COUNT(*) from [IT_Tasks]a where " + getkind(kind);


        return spl;
    }

    public String getTaskList(int kind, String parentid) {
        String spl;
        // An empty parentid lists the getkind category. Any other value lists the direct children
        // of that task and ignores kind. parentid must not be null, because length() is called on
        // it.
        if (parentid.length() == 0) {
            // Subject is passed through a database function together with ParentID. Each row
            // carries counts of attachments, progress entries, messages and child tasks, plus
            // creator and holder names from Sys_User. Rows come newest CreateDate first.
            spl = "select TaskID,(dbo.Function_IT_Task_GetTaskSubject(a.[ParentID], a.[Subject])) [Subject]"
                    + ",Progress,CreateDate,PlanStartTime,PlanFinishTime,PlanCost,PlanWorkingDays,Status,Creator,Holder,"
                    + "Description,ActualStartTime,ActualFinishTime,ActualWorkingDays,ActualCost,ParentID,IsPublic,"
                    + "(select COUNT(*) from [Sys_Attachment]b where b.ParentID = a.TaskID) [AttachmentCount],"
                    + "(select COUNT(*) from [IT_Process]c where c.TaskID = a.TaskID) [ProcessCount],"
                    + "(select COUNT(*) from [IT_ProcessMessage]d where d.TaskID = a.TaskID) [MessageCount],"
                    + "(select COUNT(*) from [IT_Tasks]d where d.ParentID = a.TaskID) [SubTaskCount],"
                    + "(select UserName from Sys_User where RecordID = a.Creator) [CreatorUserName],"
                    + "(select RealName from Sys_User where RecordID = a.Creator) [CreatorRealName],"
                    + "(select UserName from Sys_User where RecordID = a.Holder) [HolderUserName],"
                    + "(select RealName from Sys_User where RecordID = a.Holder) [HolderRealName]"
                    + " from [IT_Tasks]a where " + getkind(kind) + " order by a.CreateDate desc";
        } else {
            // Same columns as the branch above, except that Subject is read straight from the
            // column.
            spl = "select TaskID,Subject,Progress,CreateDate,PlanStartTime,PlanFinishTime,PlanCost,PlanWorkingDays,Status,Creator,Holder,"
                    + "Description,ActualStartTime,ActualFinishTime,ActualWorkingDays,ActualCost,ParentID,IsPublic,"
                    + "(select COUNT(*) from [Sys_Attachment]b where b.ParentID = a.TaskID) [AttachmentCount],"
                    + "(select COUNT(*) from [IT_Process]c where c.TaskID = a.TaskID) [ProcessCount],"
                    + "(select COUNT(*) from [IT_ProcessMessage]d where d.TaskID = a.TaskID) [MessageCount],"
                    + "(select COUNT(*) from [IT_Tasks]d where d.ParentID = a.TaskID) [SubTaskCount],"
                    + "(select UserName from Sys_User where RecordID = a.Creator) [CreatorUserName],"
                    + "(select RealName from Sys_User where RecordID = a.Creator) [CreatorRealName],"
                    + "(select UserName from Sys_User where RecordID = a.Holder) [HolderUserName],"
                    + "(select RealName from Sys_User where RecordID = a.Holder) [HolderRealName]"
                    + " from [IT_Tasks]a where  a.ParentID = '" + esc(parentid) + "' order by a.CreateDate desc";
        }

        return spl;
    }

    public String getTaskList(int kind, String parentid, String keyword) {

        // Uses a smaller column set than the two-argument overload: the getkind filter plus a
        // subject match. esc only doubles quotes, so a % or _ in keyword still acts as a LIKE
        // wildcard. parentid is never read.
        String spl = "select [TaskID], [Subject], [Progress], [CreateDate], [PlanStartTime], [PlanFinishTime],"
                + " [ActualFinishTime], [Status], [Creator],[Holder],"
                + "(select COUNT(*) from [Sys_Attachment] where [ParentID] = a.[TaskID]) [AttachmentCount],"
                + "(select COUNT(*) from [IT_Process] where [TaskID] = a.[TaskID]) [ProcessCount],"
                + "(select COUNT(*) from [IT_ProcessMessage] where [TaskID] = a.[TaskID]) [MessageCount]"
                + " from [IT_Tasks]a where " + getkind(kind) + " and a.Subject like'%" + esc(keyword) + "%' order by [CreateDate] desc";
        return spl;
    }

    public String getTaskUserName(String taskid) {
        // Each name comes from its own subquery. A Creator or Holder with no Sys_User row
        // therefore yields null in that column rather than dropping the task row.
        String spl = "select (select UserName from Sys_User where RecordID = a.Creator) [CreatorUserName],"
                + "(select RealName from Sys_User where RecordID = a.Creator) [CreatorRealName],"
                + "(select UserName from Sys_User where RecordID = a.Holder) [HolderUserName],"
                + "(select RealName from Sys_User where RecordID = a.Holder) [HolderRealName]"
                + " from [IT_Tasks]a where a.TaskID = '" + esc(taskid) + "'";
        return spl;

    }

    public String getTaskAttachments(String taskid) {
        // Matches only attachments stored with the fixed Module label that addAttachment writes.
        // Here ParentID holds a task id, while getDynamicAttachments uses the same column for a
        // process id.
        String spl = "select RecordID, Name, StoredPath from [Sys_Attachment]a where a.Module = '任务管理' and a.ParentID = '" + esc(taskid) + "'";
        return spl;
    }

    public String getDynamicItems(String taskid) {
        // Returns the progress entries of one task in no stated order, each with the writer's
        // UserName and RealName.
        String spl = "select ProcessID,UserID,(select UserName from Sys_User where RecordID = a.UserID)[UserName]," +
                "(select RealName from Sys_User where RecordID = a.UserID)[RealName],Content,WriteDate" +
                " from [IT_Process]a where a.TaskID = '" + esc(taskid) + "'";
        return spl;
    }

    public String getDynamicAttachments(String ProcessID) {
        String spl = "select RecordID,Name,StoredPath from Sys_Attachment where Module = '任务管理' and ParentID = '" + esc(ProcessID) + "'";
        return spl;
    }

    public String getDynamicMessages(String ProcessID) {
        // Returns the replies under one progress entry, oldest first by WriteDate.
        String spl = "select MessageID,UserID,(select UserName from Sys_User where RecordID = a.UserID)[UserName],"
                + "(select RealName from Sys_User where RecordID = a.UserID)[RealName],"
                + "Content,WriteDate from [IT_ProcessMessage]a where a.ProcessID = '" + esc(ProcessID) + "' order by a.WriteDate";
        return spl;
    }

    public String getConcer(String taskid) {
        // A returned row means the current user follows the task; no rows means it is not
        // followed.
        String spl = "select SerialID from IT_TaskConcerned where TaskID = '"
                + esc(taskid) + "' and UserID = '"
                + AppUtils.usernRecordid + "'";
        return spl;
    }

    public String getSubTaskCount(String taskid) {
        // Counts direct children only. Deeper descendants are not included, unlike the recursive
        // walk in finishtaskall, layAllTask and restartAllTask.
        String spl = "select count(*) from IT_Tasks where ParentID = '" + esc(taskid) + "'";

        return spl;
    }

    public String getSubTask(String taskid) {
        String spl = "select TaskID,Subject,Holder,Creator from IT_Tasks where ParentID = '" + esc(taskid) + "'";

        return spl;
    }

    public String newTask(String TaskID, String ParentID, String Subject, String Description, String PlanStartTime,
                          String PlanFinishTime, String PlanWorkingDays, String PlanCost, String Creator, String Holder, String CreateDate,
                          boolean IsPublic, int Progress, int Status) {
        // Values follow the column list order. IsPublic is written as the quoted text true or
        // false, which SQL Server converts to a bit, while Progress and Status go in as bare
        // numbers. The trailing select returns the new identity value as SerialID in the same
        // batch.
        String spl = "Insert into IT_Tasks (TaskID,ParentID,Subject,Description,PlanStartTime,PlanFinishTime,PlanWorkingDays,PlanCost,Creator,Holder,CreateDate,IsPublic,Progress,Status) Values('"
                + esc(TaskID) + "','"
                + esc(ParentID) + "','"
                + esc(Subject) + "','"
                + esc(Description) + "','"
                + esc(PlanStartTime) + "','"
                + esc(PlanFinishTime) + "','"
                + esc(PlanWorkingDays) + "','"
                + esc(PlanCost) + "','"
                + esc(Creator) + "','"
                + esc(Holder) + "','"
                + esc(CreateDate) + "','"
                + String.valueOf(IsPublic) + "',"
                + Progress + ","
                + Status + ") Select @@IDENTITY As SerialID";
        return spl;

    }

    public String editTask(String TaskID, String Subject, String Description, String PlanStartTime,
                           String PlanFinishTime, String PlanWorkingDays, String PlanCost, String Holder, boolean IsPublic) {

        // Rewrites the editable fields of one task by TaskID and leaves Creator, ParentID,
        // Progress and Status as they are. upDataTask builds the same statement.
        String spl = "Update IT_Tasks set Subject = '" + esc(Subject) + "',"
                +"Description = '"+esc(Description)+"',"
                +"PlanStartTime = '"+esc(PlanStartTime)+"',"
                +"PlanFinishTime = '"+esc(PlanFinishTime)+"',"
                +"PlanWorkingDays = '"+esc(PlanWorkingDays)+"',"
                +"PlanCost = '"+esc(PlanCost)+"',"
                +"Holder = '"+esc(Holder)+"',"
                +"IsPublic = '"+ String.valueOf(IsPublic)
                +"' where TaskID = '"+esc(TaskID)+"'";
        return spl;

    }

    public String upDataTask(String TaskID, String Subject, String Description, String PlanStartTime,
                             String PlanFinishTime, String PlanWorkingDays, String PlanCost, String Holder, boolean IsPublic) {

        // Same statement as editTask, with the concatenation split at different points.
        String spl = "Update IT_Tasks set Subject = '"
                +esc(Subject)+"',Description = '"
                +esc(Description)+"',PlanStartTime = '"
                +esc(PlanStartTime)+"',PlanFinishTime = '"
                +esc(PlanFinishTime)+"',PlanWorkingDays = '"
                +esc(PlanWorkingDays)+"',PlanCost = '"
                +esc(PlanCost)+"',Holder = '"
                +esc(Holder)+"',IsPublic = '"
                +String.valueOf(IsPublic)+"' where TaskID = '"
                +esc(TaskID)+"'";
        return spl;

    }

    public String deleteTask(String taskid){
        // Removes only this task row. Child tasks and the task's rows in IT_Process and
        // IT_ProcessMessage stay; deleteAllDynamic and deleteAllAnswer build those deletes by task
        // id.
        String spl = "Delete from IT_Tasks where TaskID = '" + esc(taskid) + "'";

        return spl;
    }

    public String finishtaskall(String taskid,String cdata){
        // The recursive CTE my1 starts at the given task and keeps adding rows whose ParentID
        // equals an already collected TaskID, so the whole subtree is updated. For A with child B
        // and grandchild C, my1 holds A, B and C. All three get status 9, the given finish time,
        // and zero actual days and cost. By default SQL Server stops a recursive CTE after 100
        // levels.
        String spl = "with my1 as (select * from IT_Tasks where TaskID = '"
                + esc(taskid)
                + "' union all select IT_Tasks.* from my1, IT_Tasks where my1.TaskID = IT_Tasks.ParentID)" +
                " Update IT_Tasks set Status = 9, ActualFinishTime = '"
                + esc(cdata)
                + "', ActualWorkingDays = 0, ActualCost = 0" +
                " where exists (select TaskID from my1 where my1.TaskID = IT_Tasks.TaskID)";

        return spl;
    }

    public String layAllTask( String TaskID ){
        // Uses the same subtree walk as finishtaskall and sets every task in it to status 2,
        // leaving times and costs unchanged.
        String spl = "with my1 as (select * from IT_Tasks where TaskID = '"
                + esc(TaskID)
                + "' union all select IT_Tasks.* from my1, IT_Tasks where my1.TaskID = IT_Tasks.ParentID)" +
                " Update IT_Tasks set Status = 2" +
                " where exists (select TaskID from my1 where my1.TaskID = IT_Tasks.TaskID)";

        return spl;
    }

    public String restartAllTask( String TaskID ){
        // Uses the same subtree walk, with each task's new status taken from its own progress. A
        // task at 40 becomes status 1; one at 0 becomes status 0.
        String spl = "with my1 as (select * from IT_Tasks where TaskID = '"
                + esc(TaskID)
                + "' union all select IT_Tasks.* from my1, IT_Tasks where my1.TaskID = IT_Tasks.ParentID)" +
                " Update IT_Tasks set Status = (case when Progress = 0 then 0 else 1 end)" +
                " where exists (select TaskID from my1 where my1.TaskID = IT_Tasks.TaskID)";
        return spl;
    }

    public String focusTask(String taskid){
        // Adds a follow row for the current user, which getConcer and kind 208 read.
        // cancleFocusTask deletes every row for the task and user pair, so repeated follows are
        // all removed together.
        String spl ="Insert into IT_TaskConcerned (UserID,TaskID) Values ('"
                +AppUtils.usernRecordid+"', '"
                +esc(taskid)+"') Select @@IDENTITY As SerialID";

        return spl;

    }

    public String cancleFocusTask(String taskid){
        String spl = "Delete from IT_TaskConcerned where TaskID = '"
                +esc(taskid)+"' and UserID = '"
                +AppUtils.usernRecordid+"'";

        return spl;

    }


    public String  addAttachment(String ParentID, String Name, String Date, int Size, String RecordID, String StoredPath){
        // Module is fixed to the label that getTaskAttachments and getDynamicAttachments filter
        // on. Size goes in unquoted, and RecordID is the key that deleteAttachment later matches.
        String spl = "Insert Into Sys_Attachment (Module,ParentID,Name,Date,Size,RecordID,StoredPath)" +
                " Values('任务管理','"
                +esc(ParentID)+"','"
                +esc(Name)+"','"
                +esc(Date)+"',"
                +Size+",'"
                +esc(RecordID)+"','"
                +esc(StoredPath)+"') Select @@IDENTITY As SerialID";

        return spl;

    }

    public String deleteAttachment(String AttachmentID){
        String spl = "Delete from Sys_Attachment where RecordID = '" + esc(AttachmentID) + "'";

        return spl;

    }

    public String addDynamic(String TaskID,String ProcessID,String UserID,String Content,String WriteDate,String ActualWorkingDays,String ActualCost,int LastProgress,int CurrentProgress){
        // Stores a progress entry with its progress before and after. getDynamic reads
        // LastProgress, CurrentProgress, ActualCost and ActualWorkingDays back by ProcessID.
        String spl = "Insert into IT_Process (TaskID,ProcessID,UserID,Content,WriteDate,ActualWorkingDays,ActualCost,LastProgress,CurrentProgress)" +
                "Values('"
                +esc(TaskID)+"','"
                +esc(ProcessID)+"','"
                +esc(UserID)+"','"
                +esc(Content)+"','"
                +esc(WriteDate)+"','"
                +esc(ActualWorkingDays)+"','"
                +esc(ActualCost)+"',"
                +LastProgress+","
                +CurrentProgress+") Select @@IDENTITY As SerialID";

        return spl;
    }

    public String deleteDynamic(String progressid) {
        // The argument is compared with ProcessID. The entry's replies in IT_ProcessMessage are
        // not touched by this statement.
        String spl = "Delete from IT_Process where ProcessID = '" + esc(progressid) + "'";
        return spl;
    }

    public String deleteAllDynamic(String taskid) {
        // Deletes every progress entry of the task. deleteAllAnswer builds the matching delete for
        // replies.
        String spl = "Delete from IT_Process where TaskID = '" + esc(taskid) + "'";
        return spl;
    }

    public String deleteAnswer(String MessageID) {
        String spl = "Delete from IT_ProcessMessage where MessageID = '" + esc(MessageID) + "'";
        return spl;
    }

    public String deleteAllAnswer(String taskid) {
        String spl = "Delete from IT_ProcessMessage where TaskID = '" + esc(taskid) + "'";
        return spl;
    }

    public String addAnswer(String TaskID,String ProcessID,String MessageID,String UserID,String Content,String WriteDate) {
        // MessageID comes from the caller and is not generated here. deleteAnswer deletes by that
        // same value.
        String spl = "Insert into IT_ProcessMessage(TaskID,ProcessID,MessageID,UserID,Content,WriteDate)" +
                " Values('"
                +esc(TaskID)+"','"
                +esc(ProcessID)+"','"
                +esc(MessageID)+"','"
                +esc(UserID)+"','"
                +esc(Content)+"','"
                +esc(WriteDate)+"') Select @@IDENTITY As SerialID";
        return spl;

    }

    public String updatataskprogress(String TaskID,String ParentID,int OldValue,int NewValue,
                                     String ActualWorkingDays,String ActualCost,String Today) {
        // Calls the stored procedure with seven positional arguments in this order. The two
        // progress values go in as bare integers and the rest as quoted text.
        String spl =  "Exec Proc_IT_Task_UpdateProgress '"+esc(TaskID)+"','"
                +esc(ParentID)+"',"
                +OldValue+","
                +NewValue+",'"
                +esc(ActualWorkingDays)+"','"
                +esc(ActualCost)+"','"
                +esc(Today)+"'";
        return spl;

    }

    public String setParentProgress(String pratentid) {
        // Averages Progress over the direct children of the given task. For example, children at
        // 50, 25 and 0 give 75 / 3 = 25.
        String spl = "select (sum(Progress) / Count(*)) [NewProgress] from IT_Tasks where ParentID = '" + esc(pratentid) + "'";
        return spl;

    }


    public String getTask(String taskid) {
        // Reads only the Progress and ParentID of the one task with this id.
        String spl = "select Progress,ParentID from IT_Tasks where TaskID = '" + esc(taskid) + "'";
        return spl;

    }

    public String getDynamic(String ProcessID) {
        // Reads back the progress pair and actual figures that addDynamic stored for one entry.
        String spl = "select LastProgress,CurrentProgress,ActualCost,ActualWorkingDays from IT_Process where ProcessID = '" + esc(ProcessID) + "'";
        return spl;

    }


}
