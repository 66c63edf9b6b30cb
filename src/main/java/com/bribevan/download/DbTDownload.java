package com.bribevan.download;

import android.content.Context;

/**
 * Per-segment progress of the temporary-file and image downloads, kept like DbDownload's in a
 * database of its own (tdownload.db).
 */
public class DbTDownload extends DbDownload
{
	private static DbTDownload instance;

	private DbTDownload(Context context)
	{
		super(context, "tdownload.db");
	}

	public static synchronized DbTDownload getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DbTDownload(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}
}
