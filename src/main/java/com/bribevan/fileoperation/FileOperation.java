package com.bribevan.fileoperation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bribevan.init.AppInit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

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
}
