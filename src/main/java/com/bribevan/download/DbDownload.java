/*
 * getInstance builds one helper on the application context, and getDb opens the writable database
 * on first use and again if it was closed. Segment rows are found by url and thread_id. saveInfos
 * inserts one row per segment, getInfos reads a url's rows back in thread order, updataInfos
 * overwrites one segment's completed size, and delete removes every row of a url. The protected
 * constructor lets a subclass keep the same table in another file.
 */
package com.bribevan.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-segment progress of the transfer-list and attachment downloads, kept in its own database (download.db). One shared
 * handle; every method is synchronized because download threads update it while they run.
 */
public class DbDownload extends SQLiteOpenHelper
{
	private static final String DB_NAME = "download.db";
	/**
	 * Raising VERSION runs onUpgrade, which drops the table together with all saved progress.
	 */
	private static final int VERSION = 1;
	private static final String TABLE = "download_info";

	/**
	 * This field holds only this class's own instance; the subclass keeps a field of its own, so
	 * each database file has one helper.
	 */
	private static DbDownload instance;
	private SQLiteDatabase db;

	protected DbDownload(Context context, String dbName)
	{
		super(context, dbName, null, VERSION);
	}

	public static synchronized DbDownload getInstance(Context context)
	{
		if (instance == null)
		{
			// The application context keeps the long-lived singleton from holding on to a screen.
			instance = new DbDownload(context.getApplicationContext() != null ? context.getApplicationContext() : context, DB_NAME);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Nothing makes (url, thread_id) unique: saving the same segments twice stores duplicate
		// rows, and a later update changes all of them.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, "
				+ "start_pos INTEGER, end_pos INTEGER, compelete_size INTEGER, url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Not synchronized itself, but it is only called from the synchronized methods.
	 */
	private SQLiteDatabase getDb()
	{
		if (db == null || !db.isOpen())
		{
			db = getWritableDatabase();
		}
		return db;
	}

	/**
	 * True when NO segment is stored for url, i.e. the download starts afresh (callers use it as
	 * "is first").
	 */
	public synchronized boolean isHasInfors(String url)
	{
		// count(*) always yields one row; the moveToFirst guard leaves count at 0 if none came
		// back.
		Cursor cursor = getDb().rawQuery("SELECT count(*) FROM " + TABLE + " WHERE url=?", new String[] { url });
		int count = 0;
		if (cursor.moveToFirst())
		{
			count = cursor.getInt(0);
		}
		cursor.close();
		return count == 0;
	}

	/**
	 * Each row is a separate insert with no enclosing transaction; an empty list writes nothing.
	 */
	public synchronized void saveInfos(List<DownloadInfo> infos)
	{
		SQLiteDatabase database = getDb();
		for (DownloadInfo info : infos)
		{
			ContentValues values = new ContentValues();
			values.put("thread_id", info.getThreadId());
			values.put("start_pos", info.getStartPos());
			values.put("end_pos", info.getEndPos());
			values.put("compelete_size", info.getCompeleteSize());
			values.put("url", info.getUrl());
			database.insert(TABLE, null, values);
		}
	}

	public synchronized List<DownloadInfo> getInfos(String url)
	{
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = getDb().rawQuery("SELECT thread_id, start_pos, end_pos, compelete_size, url FROM " + TABLE
				+ " WHERE url=? ORDER BY thread_id", new String[] { url });
		// A url with no stored rows gives an empty list.
		while (cursor.moveToNext())
		{
			// The SELECT's column order matches the DownloadInfo constructor's parameter order.
			list.add(new DownloadInfo(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getString(4)));
		}
		cursor.close();
		return list;
	}

	/**
	 * Stores the absolute completed size, not an increment. A thread and url pair with no row
	 * changes nothing.
	 */
	public synchronized void updataInfos(int threadId, int compeleteSize, String url)
	{
		ContentValues values = new ContentValues();
		values.put("compelete_size", compeleteSize);
		getDb().update(TABLE, values, "thread_id=? AND url=?", new String[] { String.valueOf(threadId), url });
	}

	public synchronized void delete(String url)
	{
		getDb().delete(TABLE, "url=?", new String[] { url });
	}
}
