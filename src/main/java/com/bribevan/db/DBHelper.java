/*
 * Keeps the app's local SQLite store behind one shared helper, with tables for chat messages,
 * server entries, system messages, download records and upload records. Callers get the instance
 * through getInstance, and each public method calls openDB first so the cached writable handle is
 * reopened if close shut it. Writers turn entity objects into ContentValues, and readers walk a
 * Cursor back into new entity objects. Booleans travel as the text "true" or "false". The add
 * methods for servers, downloads and uploads act as upserts keyed on each table's primary key.
 */
package com.bribevan.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bribevan.entity.LoadItem;
import com.bribevan.entity.Partner;
import com.bribevan.entity.ServerInfo;
import com.bribevan.entity.SystemMessage;
import com.bribevan.entity.UserMessage;
import com.bribevan.utils.TaskPartenter;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    public static final String DB_NAME = "BribeVan.db";

    /**
     * Cached writable handle used by every method; openDB replaces it when it is null or closed,
     * and close shuts only this handle.
     */
    SQLiteDatabase db = null;

    /**
     * Single instance built on the first getInstance call; the Context given then is the one kept,
     * and Contexts passed later are ignored.
     */
    private static DBHelper mDBHelper;

    /**
     * Table names; S_MESSAGE holds system messages, and BUSINES is created with only its key
     * column.
     */
    private final static String TABLE_MESSAGE = "MESSAGE";
    private final static String TABLE_SERVER = "SERVER";
    private final static String S_MESSAGE = "S_MESSAGE";
    private final static String DOWNLOAD = "DOWNLOAD";
    private final static String UPLOAD = "UPLOAD";
    private final static String BUSINES = "BUSINES";

    private final static String BUSINESID = "BUSINESID";

    private final static String DOWNLOADNAME = "DOWNLOADNAME";
    private final static String DOWNLOADDETE = "DOWNLOADDETE";
    private final static String DOWNLOADFINISHSIZE = "DOWNLOADFINISHSIZE";
    private final static String DOWNLOADFINISH = "DOWNLOADFINISH";
    private final static String DOWNLOADTOTALSIZE = "DOWNLOADTOTALSIZE";
    private final static String DOWNLOADURL = "DOWNLOADURL";

    private final static String UPOWNERTYPE = "UPOWNERTYPE";
    private final static String UPPARENTID = "UPPARENTID";
    private final static String UPOWNERID = "UPOWNERID";
    private final static String UPRECODERID = "UPRECODERID";
    private final static String UPFILEPATH = "UPFILEPATH";
    private final static String UPCREATION = "UPCREATION";

    private final static String MSG_ID = "MSG_ID";
    private final static String MSG_TEXT = "MSG_TEXT";
    private final static String SEND_TIME = "SEND_TIME";
    private final static String FROM_NAME = "FROM_NAME";
    private final static String TO_NAME = "TO_NAME";
    private final static String READ = "READ";
    private final static String _ID = "_ID";

    private final static String NAME = "NAME";
    private final static String IP_ADDRESS = "IP_ADDRESS";
    private final static String PORT = "PORT";
    private final static String IDENTIFIERE = "IDENTIFIERE";
    private final static String PATTERN = "PATTERN";

    private final static String BUSINESNAME = "BUSINESNAME";
    private final static String BUSINESNET = "BUSINESNET";
    private final static String BUSINESADDRESS = "BUSINESADDRESS";
    private final static String BUSINESPHOTOID = "BUSINESPHOTOID";
    private final static String BUSINESCOMPANY = "BUSINESCOMPANY";
    private final static String BUSINESPHONE = "BUSINESPHONE";
    private final static String BUSINESFAX = "BUSINESFAX";
    private final static String BUSINESMOBIL = "BUSINESMOBIL";
    private final static String BUSINESPOSITION = "BUSINESPOSITION";
    private final static String BUSINESMAIL = "BUSINESMAIL";

    private DBHelper(Context context) {
        // Schema version 6: a missing database file triggers onCreate, and a file with an older
        // version triggers onUpgrade. Passing null uses the default cursor factory.
        super(context, DB_NAME, null, 6);
        // Opens the handle at construction; every method also goes through openDB before use.
        openDB();
    }

    public static DBHelper getInstance(Context context) {
        if (mDBHelper == null) {
            mDBHelper = new DBHelper(context);
        }
        return mDBHelper;
    }

    private void openDB() {
        if (db == null || !db.isOpen()) {
            db = this.getWritableDatabase();
        }
    }

    public List<UserMessage> readMsg(String fromName, String toName) {
        openDB();
        List<UserMessage> msgs = new ArrayList<UserMessage>();
        // Both names go into both IN lists, so rows sent either way between the two are returned.
        // For example, readMsg("a","b") matches a→b and b→a, and also a→a or b→b.
        String sql = "SELECT * FROM MESSAGE where FROM_NAME in(?, ?) and TO_NAME in(?, ?)";
        Log.i("DBHelper readMsg Sql = ", sql);
        Cursor c = db.rawQuery(sql, new String[] { fromName, toName, fromName, toName });
        while (c.moveToNext()) {
            String _id = String.valueOf(c.getInt(c.getColumnIndex(_ID)));
            String msgID = c.getString(c.getColumnIndex(MSG_ID));
            String msgText = c.getString(c.getColumnIndex(MSG_TEXT));
            String sendTime = c.getString(c.getColumnIndex(SEND_TIME));
            String from_name = c.getString(c.getColumnIndex(FROM_NAME));
            String to_Name = c.getString(c.getColumnIndex(TO_NAME));
            // READ is stored as text, and Boolean.valueOf gives true only for "true" in any letter
            // case, so null or any other text reads as unread.
            String read = c.getString(c.getColumnIndex(READ));
            UserMessage msg = new UserMessage(_id, msgID, msgText, sendTime, from_name, to_Name, Boolean.valueOf(read));
            msgs.add(msg);
        }
        c.close();
        return msgs;
    }

    public int insertMsg(UserMessage msg) {
        int iRet = 0;
        openDB();
        ContentValues cv = new ContentValues();
        // With no MSG_ID the column is left NULL; _ID is never put here, so SQLite assigns it
        // through AUTOINCREMENT.
        if ( msg.getMsgID() != null) {
            cv.put(MSG_ID, msg.getMsgID());
        }
        cv.put(MSG_TEXT, msg.getMsgText());
        cv.put(SEND_TIME, msg.getSendTime());
        cv.put(FROM_NAME, msg.getFromName());
        cv.put(READ, String.valueOf(msg.isRead()));
        cv.put(TO_NAME, msg.getToName());
        db.insert(TABLE_MESSAGE, null, cv);
        return iRet;
    }

    public int updateMsgState(UserMessage msg) {
        int iRet = 0;
        openDB();
        ContentValues cv = new ContentValues();
        // The row is marked read whatever the message's own read flag holds; only its _ID is used
        // to find the row.
        cv.put(READ, String.valueOf(true));
        db.update(TABLE_MESSAGE, cv, "_ID=?", new String[] { msg.get_ID() });
        return iRet;
    }

    public int noReadMsgCount(String from_name) {
        openDB();
        // Counts one sender's unread rows by fetching them all and taking the Cursor size; READ
        // must equal the text "false".
        String sql = "SELECT * FROM MESSAGE WHERE FROM_NAME=? and READ = ?";
        Log.i("DBHelper noReadMsgCount Sql = ", sql);
        Cursor c = db.rawQuery(sql, new String[] { from_name, String.valueOf(false) });
        int num = c.getCount();
        c.close();
        return num;
    }

    public int addServer(ServerInfo sInfo) {
        openDB();
        ContentValues cv = new ContentValues();
        cv.put(NAME, sInfo.getName());
        cv.put(IP_ADDRESS, sInfo.getAddress());
        cv.put(PORT, sInfo.getPort());
        cv.put(PATTERN, String.valueOf(sInfo.isPattern()));
        cv.put(IDENTIFIERE, sInfo.getEdentifiere());
        // insert returns -1 when it fails, which a repeated NAME (the primary key) causes. The row
        // is then updated in place, and the result becomes the updated-row count. For example,
        // adding "home" twice returns a row id first, then 1.
        int iRet = (int) db.insert(TABLE_SERVER, null, cv);
        if (-1 == iRet) {
            iRet = db.update(TABLE_SERVER, cv, "NAME=?", new String[]{sInfo.getName()});
        }
        return iRet;
    }

    public List<ServerInfo> scanServer() {
        openDB();
        List<ServerInfo> servers = new ArrayList<ServerInfo>();
        String sql = "SELECT * FROM SERVER";
        Log.i("DBHelper", sql);
        Cursor c = db.rawQuery(sql, new String[]{});
        while (c.moveToNext()) {
            String Name = c.getString(c.getColumnIndex(NAME));
            String IP_Address = c.getString(c.getColumnIndex(IP_ADDRESS));
            String port = c.getString(c.getColumnIndex(PORT));
            boolean pattern = Boolean.valueOf(c.getString(c.getColumnIndex(PATTERN)));
            String identifiere = c.getString(c.getColumnIndex(IDENTIFIERE));
            ServerInfo Info = new ServerInfo(Name, IP_Address, port,identifiere,pattern);
            servers.add(Info);
        }
        c.close();
        return servers;
    }

    public int addDownload(LoadItem sInfo) {
        openDB();
        ContentValues cv = new ContentValues();
        cv.put(DOWNLOADNAME, sInfo.getmName());
        cv.put(DOWNLOADURL, sInfo.getmUrl());
        cv.put(DOWNLOADDETE, sInfo.getmDete());
        cv.put(DOWNLOADFINISHSIZE, sInfo.getmFinishSize());
        cv.put(DOWNLOADTOTALSIZE, sInfo.getmTotalSize());
        cv.put(DOWNLOADFINISH, String.valueOf(sInfo.isFinished()));
        int iRet = (int) db.insert(DOWNLOAD, null, cv);
        // Same upsert as addServer, keyed on DOWNLOADURL.
        if (-1 == iRet) {
            iRet = db.update(DOWNLOAD, cv, "DOWNLOADURL=?", new String[]{sInfo.getmUrl()});
        }
        return iRet;
    }

    public int upadatDownload(LoadItem sInfo) {
        openDB();
        ContentValues cv = new ContentValues();
        cv.put(DOWNLOADNAME, sInfo.getmName());
        cv.put(DOWNLOADURL, sInfo.getmUrl());
        cv.put(DOWNLOADDETE, sInfo.getmDete());
        cv.put(DOWNLOADFINISHSIZE, sInfo.getmFinishSize());
        cv.put(DOWNLOADTOTALSIZE, sInfo.getmTotalSize());
        cv.put(DOWNLOADFINISH, String.valueOf(sInfo.isFinished()));
        // Unlike addDownload this never inserts; it returns 0 when no row has the URL.
        int iRet = db.update(DOWNLOAD, cv, "DOWNLOADURL=?", new String[]{sInfo.getmUrl()});
        return iRet;
    }

    public List<LoadItem> scanDownload() {
        openDB();
        List<LoadItem> mLoadItems = new ArrayList<LoadItem>();
        String sql = "SELECT * FROM DOWNLOAD";
        Log.i("DBHelper", sql);
        Cursor c = db.rawQuery(sql, new String[]{});
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex(DOWNLOADNAME));
            String Url = c.getString(c.getColumnIndex(DOWNLOADURL));
            String dete = c.getString(c.getColumnIndex(DOWNLOADDETE));
            // Sizes sit in TEXT columns, and getInt converts the stored text to a number.
            int finishsize = c.getInt(c.getColumnIndex(DOWNLOADFINISHSIZE));
            int totalsize = c.getInt(c.getColumnIndex(DOWNLOADTOTALSIZE));
            boolean finished = Boolean.valueOf(c.getString(c.getColumnIndex(DOWNLOADFINISH)));
            LoadItem info = new LoadItem(name, Url, finishsize, totalsize,0);
            info.setFinished(finished);
            info.setmDete(dete);
            mLoadItems.add(info);
        }
        c.close();
        return mLoadItems;
    }

    public int addUpload(LoadItem sInfo) {
        openDB();
        ContentValues cv = new ContentValues();
        cv.put(UPOWNERTYPE, sInfo.getOwnerType());
        cv.put(UPPARENTID, sInfo.getParentID());
        cv.put(UPOWNERID, sInfo.getOwnerID());
        cv.put(UPRECODERID, sInfo.getRecordID());
        cv.put(UPFILEPATH, sInfo.getmFilePath());
        cv.put(UPCREATION, sInfo.getCreation());
        int iRet = (int) db.insert(UPLOAD, null, cv);
        // Upsert keyed on UPRECODERID, the UPLOAD primary key.
        if (-1 == iRet) {
            iRet = db.update(UPLOAD, cv, "UPRECODERID=?", new String[]{sInfo.getRecordID()});
        }
        return iRet;
    }

    public List<LoadItem> scanUpload() {
        openDB();
        List<LoadItem> mLoadItems = new ArrayList<LoadItem>();
        String sql = "SELECT * FROM UPLOAD";
        Log.i("DBHelper", sql);
        Cursor c = db.rawQuery(sql, new String[]{});
        while (c.moveToNext()) {
            String ownertype = c.getString(c.getColumnIndex(UPOWNERTYPE));
            String parentID = c.getString(c.getColumnIndex(UPPARENTID));
            String ownerID =c.getString(c.getColumnIndex(UPOWNERID));
            String recordID = c.getString(c.getColumnIndex(UPRECODERID));
            String path = c.getString(c.getColumnIndex(UPFILEPATH));
            String creation = c.getString(c.getColumnIndex(UPCREATION));
            LoadItem info = new LoadItem(ownertype, parentID,ownerID, parentID,path,recordID,1);
            // Rebuilt uploads are given a finished size equal to their total size.
            info.setmFinishSize(info.getmTotalSize());
            info.setCreation(creation);
            mLoadItems.add(info);
        }
        c.close();
        return mLoadItems;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Drops come first so the CREATE statements cannot fail on a table already in the file.
        db.execSQL("DROP TABLE IF EXISTS MESSAGE");
        db.execSQL("DROP TABLE IF EXISTS SERVER");
        db.execSQL("DROP TABLE IF EXISTS S_MESSAGE");
        db.execSQL("DROP TABLE IF EXISTS DOWNLOAD");
        db.execSQL("DROP TABLE IF EXISTS UPLOAD");
        db.execSQL("DROP TABLE IF EXISTS BUSINES");
        String sql = "CREATE TABLE MESSAGE (_ID INTEGER PRIMARY KEY AUTOINCREMENT,MSG_ID TEXT,MSG_TEXT TEXT,SEND_TIME TEXT,FROM_NAME TEXT,TO_NAME TEXT,READ TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE SERVER (NAME TEXT PRIMARY KEY,IP_ADDRESS TEXT,PORT TEXT,IDENTIFIERE TEXT,PATTERN TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE S_MESSAGE (MSG_ID TEXT PRIMARY KEY,SEND_TIME TEXT,MSG_TEXT TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE DOWNLOAD (DOWNLOADURL TEXT PRIMARY KEY,DOWNLOADNAME TEXT,DOWNLOADDETE TEXT,DOWNLOADFINISHSIZE TEXT,DOWNLOADFINISH TEXT,DOWNLOADTOTALSIZE TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE UPLOAD (UPRECODERID TEXT PRIMARY KEY,UPFILEPATH TEXT,UPPARENTID TEXT,UPOWNERID TEXT,UPCREATION TEXT,UPOWNERTYPE TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE BUSINES (BUSINESID TEXT PRIMARY KEY)";
        db.execSQL(sql);
    }

    public void clearData()
    {
        Log.i("DBHelper", "Clear Chat Data");
        openDB();
        // Removes every chat row but keeps the table, unlike updatmsg, which drops and recreates
        // it.
        String sql = "DELETE FROM MESSAGE";
        db.execSQL(sql);
    }

    public void clearSysMsg()
    {
        Log.i("DBHelper", "clear Sys Msg");
        openDB();
        String sql = "DELETE FROM S_MESSAGE";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // MESSAGE and SERVER are left alone, so chat history and saved servers survive a version
        // change. The other four tables are recreated empty and lose their rows.
        db.execSQL("DROP TABLE IF EXISTS S_MESSAGE");
        db.execSQL("DROP TABLE IF EXISTS DOWNLOAD");
        db.execSQL("DROP TABLE IF EXISTS UPLOAD");
        db.execSQL("DROP TABLE IF EXISTS BUSINES");
        String sql = "CREATE TABLE S_MESSAGE (MSG_ID TEXT PRIMARY KEY,SEND_TIME TEXT,MSG_TEXT TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE DOWNLOAD (DOWNLOADURL TEXT PRIMARY KEY,DOWNLOADNAME TEXT,DOWNLOADDETE TEXT,DOWNLOADFINISHSIZE TEXT,DOWNLOADFINISH TEXT,DOWNLOADTOTALSIZE TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE UPLOAD (UPRECODERID TEXT PRIMARY KEY,UPFILEPATH TEXT,UPPARENTID TEXT,UPOWNERID TEXT,UPCREATION TEXT,UPOWNERTYPE TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE BUSINES (BUSINESID TEXT PRIMARY KEY)";
        db.execSQL(sql);
    }

    public void updatmsg()
    {
        openDB();
        // Empties MESSAGE by dropping it and recreating it with the same layout onCreate uses; a
        // change to that layout has to be made in both places.
        db.execSQL("DROP TABLE IF EXISTS MESSAGE");
        String sql = "CREATE TABLE MESSAGE (_ID INTEGER PRIMARY KEY AUTOINCREMENT,MSG_ID TEXT,MSG_TEXT TEXT,SEND_TIME TEXT,FROM_NAME TEXT,TO_NAME TEXT,READ TEXT)";
        db.execSQL(sql);
    }


    @Override
    public void close() {
        // The parent close is not called. openDB reopens the handle on the next call, so the
        // helper stays usable after this.
        if (this.db != null && this.db.isOpen()) {
            this.db.close();
        }
    }

    public void updateMsgState(String fromName) {
        openDB();
        // Marks every message from this sender read in one statement; the true literal is built
        // into the SQL, and only the sender is bound.
        String sql = "UPDATE MESSAGE SET READ='" + String.valueOf(true) + "' where FROM_NAME=?";
        db.execSQL(sql, new String[] { fromName });
    }

    /**
     * 获取未读的消息的数量
     */
    public int noReadMsgCount(){
        openDB();
        // Starts from the number of all unread rows, then subtracts one for each row whose sender
        // matches neither the real name nor the id of any partner in the TaskPartenter list. For
        // example, 5 unread rows with 2 from unlisted senders return 3. The work grows with rows
        // times partners.
        String sql = "SELECT * FROM MESSAGE WHERE READ=?";
        Cursor c = db.rawQuery(sql, new String[] { String.valueOf(false) });
        int count = c.getCount();
        while (c.moveToNext()) {
            String from_name = c.getString(c.getColumnIndex(FROM_NAME));
            boolean has = false;
            for(int j = 0 ;j < TaskPartenter.getInstance().getmImPartnerList().size();j++){
                Partner mPartner = TaskPartenter.getInstance().getmImPartnerList().get(j);
                if(mPartner.getRealName().equals(from_name) || mPartner.getId().equals(from_name)){
                    has = true;
                    break;
                }
            }
            if(!has)
            {
                count--;
            }
        }
        c.close();
        return count;
    }

    public int deleteServer(ServerInfo sInfo) {
        int iRet;
        openDB();
        // Returns the number of rows removed, which is 0 when no server has that name.
        iRet = db.delete(TABLE_SERVER, "NAME=?", new String[]{sInfo.getName()});
        return iRet;
    }

    public int deleteUpload(LoadItem sInfo) {
        int iRet;
        openDB();
        iRet = db.delete(UPLOAD, "UPRECODERID=?", new String[]{sInfo.getRecordID()});
        return iRet;
    }

    public int deleteDownload(LoadItem sInfo) {
        int iRet;
        openDB();
        iRet = db.delete(DOWNLOAD, "DOWNLOADURL=?", new String[]{sInfo.getmUrl()});
        return iRet;
    }

    public ServerInfo getServerInfo(String serverName)
    {
        openDB();
        String sql = "SELECT * FROM SERVER" +
                " WHERE NAME = ?";
        Log.i(TAG, sql);
        Cursor c = db.rawQuery(sql, new String[] { serverName });
        ServerInfo info =null;
        // NAME is the primary key, so at most one row comes back; null is returned when none does.
        if (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex(NAME));
            String ipAddress = c.getString(c.getColumnIndex(IP_ADDRESS));
            String port = c.getString(c.getColumnIndex(PORT));
            boolean pattern = Boolean.valueOf(c.getString(c.getColumnIndex(PATTERN)));
            String identifier = c.getString(c.getColumnIndex(IDENTIFIERE));
            info = new ServerInfo(name, ipAddress, port, identifier,pattern);
        }
        c.close();
        return info;
    }

    public int insertSMsg(SystemMessage sMsg) {
        int iRet = 0;
        openDB();
        ContentValues cv = new ContentValues();
        cv.put(MSG_ID, sMsg.getMsgID());
        cv.put(MSG_TEXT, sMsg.getContent());
        cv.put(SEND_TIME, sMsg.getSend());
        // MSG_ID is the S_MESSAGE primary key, so a repeated id makes the insert fail and the
        // stored row is kept.
        db.insert(S_MESSAGE, null, cv);
        return iRet;
    }

    public List<SystemMessage> getSMsg(){
        openDB();
        String sql = "SELECT * FROM S_MESSAGE";
        Log.i(TAG, sql);
        Cursor c = db.rawQuery(sql, new String[] {});
        List<SystemMessage> ml = new ArrayList<SystemMessage>();
        while (c.moveToNext()) {
            String MsgID = c.getString(c.getColumnIndex(MSG_ID));
            String content = c.getString(c.getColumnIndex(MSG_TEXT));
            String send = c.getString(c.getColumnIndex(SEND_TIME));
            // SystemMessage takes the send time before the content, the reverse of the order the
            // columns are read here.
            ml.add(new SystemMessage(MsgID, send, content));
        }
        c.close();
        return ml;
    }


}
