package com.bribevan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Builds the device's photo albums from MediaStore: one ImageBucket per folder (bucket), its
 * images newest first. Buckets keep the order in which they were first seen, so a bucket index
 * (the "selectid" extra) stays valid when the list is rebuilt after a new photo.
 */
public class AlbumHelper {
    private static AlbumHelper instance;
    private ContentResolver mResolver;
    private final LinkedHashMap<String, ImageBucket> mBuckets = new LinkedHashMap<String, ImageBucket>();
    private boolean hasBuilt = false;

    private AlbumHelper() {
    }

    public static synchronized AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        if (mResolver == null) {
            mResolver = context.getContentResolver();
        }
    }

    /**
     * Returns the albums; with refresh false a list that was already built is returned as it is,
     * with refresh true MediaStore is read again.
     */
    public List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (refresh || !hasBuilt) {
            buildImagesBucketList();
        }
        return new ArrayList<ImageBucket>(mBuckets.values());
    }

    private void buildImagesBucketList() {
        // Earlier buckets keep their place; their image lists are filled again from scratch.
        for (ImageBucket bucket : mBuckets.values()) {
            bucket.imageList.clear();
            bucket.count = 0;
        }
        String[] columns = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    // The pickers take the folder of the first image as the bucket's folder.
                    if (path == null || path.lastIndexOf('/') < 0) {
                        continue;
                    }
                    String folder = path.substring(0, path.lastIndexOf('/'));
                    String key = idIndex >= 0 && cursor.getString(idIndex) != null ? cursor.getString(idIndex) : folder;
                    ImageBucket bucket = mBuckets.get(key);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.imageList = new ArrayList<ImageItem>();
                        mBuckets.put(key, bucket);
                    }
                    String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                    bucket.bucketName = name != null ? name : folder.substring(folder.lastIndexOf('/') + 1);
                    bucket.imageList.add(new ImageItem(path));
                    bucket.count++;
                }
            } finally {
                cursor.close();
            }
        }
        // Every bucket handed out holds at least one image.
        Iterator<ImageBucket> it = mBuckets.values().iterator();
        while (it.hasNext()) {
            if (it.next().imageList.isEmpty()) {
                it.remove();
            }
        }
        hasBuilt = true;
    }
}
