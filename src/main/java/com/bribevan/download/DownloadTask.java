/*
 * Fetches one card image by photo ID on whichever thread runs this task, then caches the bitmap
 * and notifies a handler. server.getCardImage calls back onBack, which fills the shared memory
 * cache and posts the queue number as an empty message.
 */
package com.bribevan.download;

import android.graphics.Bitmap;
import android.os.Handler;

import cn.maketion.uploadSdk.MkxBackPicture;
import cn.maketion.uploadSdk.MkxServer;

import com.bribevan.cache.Cache;

import java.io.File;

public class DownloadTask  implements Runnable
{
	private MkxServer server = null;
	private String photoid;
	private Handler mhandler=null;
	private int mHandlerid;
	private MkxBackPictureProvider mMkxBackPictureProvider = new MkxBackPictureProvider();
	
	public DownloadTask(String photoid  ,Handler handler, MkxServer mmserver, int queue)
	{
		this.photoid = photoid;
        this.server = mmserver;
		this.mhandler = handler;	
		this.mHandlerid = queue;
	}
	
	@Override
	public void run() 
	{
		server.getCardImage(photoid, mMkxBackPictureProvider);
	}

	public class MkxBackPictureProvider implements MkxBackPicture
	{
		@Override
		public void onBack(File file) {
			Bitmap bmp = Cache.getSimpleInstance().mMemoryCache.get(photoid);
			// Fills the cache only when nothing is stored under this ID, so an earlier bitmap is
			// kept; the handler is notified either way.
			if (bmp == null) {
				Cache.getSimpleInstance().mMemoryCache.put(photoid,Cache.getSimpleInstance().initfilebmp(file));			
			}
			mhandler.sendEmptyMessage(mHandlerid);
		}
	}
}
