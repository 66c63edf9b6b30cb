/*
 * Reads the device's video rows from the MediaStore external content table through one query
 * helper and turns each row into a VideoItem with toItem. getList walks every row into the
 * caller's list, while getVideoItem looks up a single row by its file path. Each cursor is closed
 * in a finally block, and a failed query gives a null cursor, so callers get 0 or null.
 */
package com.bribevan.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bribevan.entity.VideoItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the device's videos from MediaStore.
 */
public class VideoProvider implements AbstructProvider {
    private Context mContext;

    public VideoProvider(Context context) {
        this.mContext = context;
    }

    /**
     * Appends every video to videoItems, in the given order (newest first when
     * orderby is null), and returns how many were added.
     */
    @Override
    public int getList(ArrayList<VideoItem> videoItems, String orderby) {
        // Counts only the rows actually added, so rows without a path are not counted and items
        // already in videoItems are left out.
        int count = 0;
        Cursor cursor = query(null, null, orderby != null ? orderby : MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    VideoItem item = toItem(cursor);
                    if (item != null) {
                        videoItems.add(item);
                        count++;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public VideoItem getVideoItem(String path) {
        VideoItem item = null;
        // The path is bound to the ? placeholder, so it needs no escaping; if several rows share
        // it, only the first is used.
        Cursor cursor = query(MediaStore.Video.Media.DATA + "=?", new String[] {path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    item = toItem(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return item;
    }

    private Cursor query(String selection, String[] args, String orderby) {
        String[] columns = new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DISPLAY_NAME};
        try {
            // A RuntimeException, such as a SecurityException when storage access is denied, is
            // logged and turned into a null cursor.
            return mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns,
                    selection, args, orderby);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    private VideoItem toItem(Cursor cursor) {
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        if (path == null) {
            return null;
        }
        // The title falls back from DISPLAY_NAME to TITLE to the file name, e.g. a path
        // "/sdcard/v/clip.mp4" with both columns null gives "clip.mp4".
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
        if (title == null) {
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
        }
        VideoItem item = new VideoItem();
        item.setTitle(title != null ? title : new File(path).getName());
        item.setPath(path);
        return item;
    }
}
