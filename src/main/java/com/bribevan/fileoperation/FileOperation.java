package com.bribevan.fileoperation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bribevan.init.AppInit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileOperation {

    private final static String TAG = "FileOperation";

    private Context mContext;

    public FileOperation(Context context) {
        super();
        this.mContext = context;
    }

    /**
     * @param fileName name of the png file in the res folder, without extension
     * @return the loaded bitmap, or null if it could not be loaded
     */
    public static Bitmap readBitmap(String fileName) {
        // For fileName "logo" this reads AppInit.APP_PATH + "/res/logo.png".
        String saveFilePath = AppInit.APP_PATH + "/res" + "/" + fileName + ".png";
        File mfile = new File(saveFilePath);
        Bitmap bMap = null;
        if (mfile.exists()) {
            bMap = BitmapFactory.decodeFile(saveFilePath);
        }
        // Covers both a missing file and one that could not be decoded; either way the caller gets
        // null.
        if (bMap == null) {
            Log.d(TAG, "Load bit map file Error" + saveFilePath);
        }
        return bMap;
    }

    /**
     * @param bMap  this bitmap
     * @return  0 success or already have this file
     * -1 failed
     */
    public static int saveBitmap(Bitmap bMap, String name) {
        int error = -1;
        // Without an SD card nothing is checked or written, even if the file already exists.
        if (AppInit.isSdCardExist() == false) {
            return -1;
        }
        String saveFilePath = AppInit.APP_PATH + "/res" + "/" + name + ".png";

        File file = new File(saveFilePath);
        // A null bitmap counts as success only when the file is already there; otherwise -1 is
        // returned.
        if(bMap == null && file.exists()){
            //no need to save again
            return 0;
        }
        if (bMap != null) {
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 is ignored.
                bMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                error = 0;
            } catch (FileNotFoundException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();
            }
        }
        return error;
    }

    /**
     * Copies a file to a temporary file beside the target, then puts it in the target's place, so
     * an existing file at the target is replaced only once the copy is complete. Both streams are
     * closed on every path.
     *
     * @return whether the target now holds the copy
     */
    public static boolean copyReplacing(File from, File to) {
        File tmp = new File(to.getPath() + ".tmp");
        boolean saved = false;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            if (to.exists()) {
                to.delete();
            }
            saved = tmp.renameTo(to);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!saved) {
                tmp.delete();
            }
        }
        return saved;
    }
}
