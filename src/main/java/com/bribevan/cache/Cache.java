/*
 * Keeps decoded bitmaps in a process-wide LRU memory cache and JPEG files in an app folder, and
 * queues downloads for images that are not in memory. The folder is on external storage when it is
 * mounted, otherwise under a given fallback path. getInstance must run before the rest: its first
 * call stores the fallback path, creates the singleton and starts the download manager thread, and
 * every call rebuilds the memory cache from the device's memory class. getPicViewImage shows a
 * cached bitmap, or shows a placeholder and queues a DownloadTask. Saved files are read back
 * through getImageFormFile and initfilebmp, which downscale large images and refresh file times
 * used for oldest-first ordering.
 */
package com.bribevan.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import cn.maketion.uploadSdk.MkxServer;

import com.bribevan.download.DownloadTask;
import com.bribevan.download.DownloadTaskManager;
import com.bribevan.download.DownloadTaskManagerThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class Cache {

    private static final String APPNAME = "Bribevan";
    private static final String CACHDIR = "busines";
    private static final String WHOLESALE_CONV = ".xpi";
    /**
     * Bytes per megabyte, used to turn byte counts into MB.
     */
    private static final int MB = 1048576;
    private static Cache cacheMananger;
    /**
     * Limits in MB: the cache folder's .xpi files may total CACHE_SIZE MB, and
     * FREE_SD_SPACE_NEEDED_TO_CACHE MB should stay free on external storage.
     */
    private static final int CACHE_SIZE = 10;
    private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10;
    /**
     * Fallback root used by getDirectory when no external storage is mounted; only the first
     * getInstance call sets it.
     */
    private static String mApppath = null;
    public static HashMap mHashMap = new HashMap();
    /**
     * Keyed by the photo string passed to getPicViewImage; null until getInstance runs, and
     * replaced by each later getInstance call.
     */
    public static LruCache<String, Bitmap> mMemoryCache;
    public Handler mHandler = null;
    private Context mContext;
    /**
     * Target size that initfilebmp samples large images down toward.
     */
    public static final int IMAGE_WIDTH = 450;
    public static final int IMAGE_HEIGHT = 250;
    public static DownloadTaskManagerThread downloadTaskManagerThread;

    public Cache(Context mContext) {
        super();
        this.mContext = mContext;
    }

    /**
     * 通过temp路径进行缓存操作的初始化
     */
    public static synchronized Cache getInstance(String temp, Context context) {
        // Only the first call stores temp and context and starts the single download manager
        // thread; later calls ignore these arguments for that purpose but still use context below.
        if (cacheMananger == null) {
            mApppath = temp;
            cacheMananger = new Cache(context);
            downloadTaskManagerThread = new DownloadTaskManagerThread();
            Thread downloadthread = new Thread(downloadTaskManagerThread);
            downloadthread.start();
        }
        // 获取到缓存的缓存大小
        ActivityManager am = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));// 获得每个apk在运行时由虚拟机分配的内存限额
        // The memory class is in MB. An eighth of it is used, clamped to 32 when that eighth
        // exceeds 32, i.e. at 264 MB or more.
        int memClass = am.getMemoryClass() / 8;
        if (memClass > 32) {
            memClass = 32;
        }
        // Example: a memory class of 64 gives 8 * 1048576 = 8,388,608 bytes. Replacing mMemoryCache
        // drops every bitmap cached before.
        int cacheSize = 1024 * 1024 * memClass;// 乘1024*1024即单位为MB
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {

                // Entries are weighed in bytes (row bytes times height) to match the byte budget,
                // e.g. a 450x250 ARGB_8888 bitmap weighs 1800 * 250 = 450,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };
        return cacheMananger;
    }

    /**
     * 获取已初始化的缓存实例，未初始化时为null
     */
    public static synchronized Cache getSimpleInstance() {
        // Returns null until getInstance has been called once.
        return cacheMananger;
    }

    /**
     * 判断图片大小并且根据图片大小进行缩放操作
     */
    public Bitmap initfilebmp(File file) {

        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight; the returned
        // bitmap is null.
        bfOptions.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(file.getPath(), bfOptions);
        // Integer ratios against 450x250 pick the sample size, width first. A 1800-wide image
        // gives 1800 / 450 = 4 and loads at a quarter size. A 900x750 image has a width ratio of 2
        // (not above 2) and a height ratio of 3, so it uses 3. Ratios of 2 or less load at full
        // size.
        if (bfOptions.outWidth / IMAGE_WIDTH > 2) {
            bfOptions.inSampleSize = bfOptions.outWidth / IMAGE_WIDTH;
        } else if ((bfOptions.outHeight / IMAGE_HEIGHT) > 2 && (bfOptions.outHeight / IMAGE_HEIGHT) > (bfOptions.outWidth / IMAGE_WIDTH)) {
            bfOptions.inSampleSize = bfOptions.outHeight / IMAGE_HEIGHT;
        } else {
            bfOptions.inSampleSize = 1;
        }
        bfOptions.inJustDecodeBounds = false;
        bmp = null;
        try {
            // An out-of-memory decode returns null and keeps the file.
            bmp = BitmapFactory.decodeFile(file.getPath(), bfOptions);
        } catch (OutOfMemoryError o) {
            return null;
        }
        if (bmp == null) {
            // A file that decodes to null is removed. A success refreshes the file's modified
            // time, the key FileLastModifSort orders by, so recently read images sort as newest.
            file.delete();
        } else {
            updateFileTime(file.getPath());
        }
        return bmp;
    }

    /**
     * 获取对应的图标 优先级为 ： 内存缓存 —— 默认图片（同时加入下载队列）
     */
    public void getPicViewImage(ImageView mItemImage, String photo, int id, Handler iHandler
            , int mHandlerid, MkxServer server) {
        // The handler is kept in a shared field that is overwritten on every call.
        mHandler = iHandler;

        String photoid = photo;
        // Requires getInstance first, since mMemoryCache is null before then.
        Bitmap bmp = mMemoryCache.get(photoid);
        if (bmp != null) {
            mItemImage.setImageBitmap(bmp);
        } else {
            // On a miss the placeholder resource is shown at once and the download is queued; this
            // method does not update the view later.
            mItemImage.setImageResource(id);
            DownloadTask downloadTask = new DownloadTask(photo, iHandler, server, mHandlerid);
            DownloadTaskManager.getInstance().addDownloadTask(downloadTask);
        }
    }

    /**
     * 获取磁盘上的图片
     */
    public Bitmap getImageFormFile(String photo) {
        File file = new File(photo);
        Bitmap bmp = null;
        // A missing path returns null without decoding; an existing file may still give null if
        // decoding fails.
        if (file.exists()) {
            bmp = initfilebmp(file);
        } else
            return null;

        return bmp;
    }

    /**
     * 通过url进行截取获取文件名
     */
    private static String convertUrlToFileName(String url) {

        String[] strs = url.split("/");

        return strs[strs.length - 1] + WHOLESALE_CONV;
    }

    public void updateFileTime(String dir) {

        File file = new File(dir);
        long newModifiedTime = System.currentTimeMillis();
        file.setLastModified(newModifiedTime);
    }

    /**
     * dir is the full path of the file to write, not a folder, and a null bitmap writes nothing.
     * On success the bitmap is recycled, so the caller must not draw it afterwards.
     */
    public void saveBitmap(Bitmap bm, String dir) {
        File f = null;
        if (bm != null) {
            freeSpaceOnSd();

            f = new File(getDirectory());

            if (f != null && !f.exists() && !f.isDirectory()) {// 文件夹不存在则创建
                f.mkdirs();
            }
            f = new File(dir);
            OutputStream is = null;
            try {
                f.createNewFile();
                is = new FileOutputStream(f);
                // Any bitmap is re-encoded as JPEG at quality 100, the maximum.
                bm.compress(Bitmap.CompressFormat.JPEG, 100, is);
                is.flush();
                is.close();
                is = null;
                bm.recycle();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                // Only this IOException branch removes the partly written file;
                // FileNotFoundException is a subclass, so it is caught first and does not delete.
                f.delete();
            } finally {
                // Closes the stream when a failure came before the close in the try block, since a
                // successful close sets is to null.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }

        }
    }

    /**
     * 认为预留空间不够，则进行清除缓存图片操作
     */
    private boolean removeCache(String dirPath) {
        // Returns true when the folder can't be listed (missing or not a directory) and false when
        // external storage isn't mounted.
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return true;
        }
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return false;
        }

        int dirSize = 0;
        for (int i = 0; i < files.length; i++) {
            // Only names containing .xpi count toward the size.
            if (files[i].getName().contains(WHOLESALE_CONV)) {
                dirSize += files[i].length();
            }
        }

        // This branch runs when those files exceed 10 MB or less than 10 MB is free. removeFactor
        // is 40% of all entries plus one, e.g. 10 files give (int)(4 + 1) = 5 entries, counted
        // from the oldest after sorting.
        if (dirSize > CACHE_SIZE * MB
                || FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
            int removeFactor = (int) ((0.4 * files.length) + 1);

            Arrays.sort(files, new FileLastModifSort());

            for (int i = 0; i < removeFactor; i++) {
                if (files[i].getName().contains(WHOLESALE_CONV)) {
                    System.out.println("deleted..." + files[i].getName());
                }
            }
        }

        // The result says whether more than CACHE_SIZE MB is free, e.g. exactly 10 MB free gives
        // false.
        if (freeSpaceOnSd() <= CACHE_SIZE) {
            return false;
        }

        return true;
    }

    private int freeSpaceOnSd() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        // Blocks times block size is computed in double so large volumes don't overflow int, e.g.
        // 2000 blocks of 4096 bytes are 8,192,000 bytes, 7.8 MB, truncated to 7.
        double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
                .getBlockSize()) / MB;
        return (int) sdFreeMB;
    }

    /**
     * Orders files by ascending modified time, so the oldest come first after Arrays.sort.
     */
    private class FileLastModifSort implements Comparator<File> {
        public int compare(File arg0, File arg1) {
            if (arg0.lastModified() > arg1.lastModified()) {
                return 1;
            } else if (arg0.lastModified() == arg1.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    public static String getDirectory() {
        String dir;
        // Prefers the external storage root when it is mounted, else mApppath; the folder is
        // created if absent, so every call may touch the disk.
        if (getSDPath() == null) {
            dir = mApppath + "/" + APPNAME + "/" + CACHDIR;
        } else {
            dir = getSDPath() + "/" + APPNAME + "/" + CACHDIR;
        }
        File f = new File(dir);
        if (!f.exists()) {
            f.mkdirs();
        }
        return dir;
    }

    /**
     * 获取sdcard路径
     */
    public static String getSDPath() {
        File sdDir = null;
        // Returns null unless the external storage state is MEDIA_MOUNTED.
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (sdCardExist) { // 如果SD卡存在，则获取跟目录
            sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
        }
        if (sdDir != null) {
            return sdDir.toString();
        } else {
            return null;
        }

    }

    /**
     * Both clean methods empty the same cache folder and everything below it.
     */
    public static void cleanOfflinePic() {
        recursionDeleteFile(new File(getDirectory()));
    }

    public void cleanCachePic() {
        recursionDeleteFile(new File(getDirectory()));
    }

    /**
     * Files are deleted and directories found empty are removed. A directory that had entries is
     * emptied by the recursion but is itself left in place.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                recursionDeleteFile(f);
            }
        }
    }
}
