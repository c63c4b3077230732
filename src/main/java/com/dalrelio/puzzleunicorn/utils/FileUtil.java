/*
 * Checks or requests the storage write permission, keeps a process-wide flag for a denial, and
 * picks an unused .jpg name in a public Pictures subfolder.
 */
package com.dalrelio.puzzleunicorn.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class FileUtil {

    /**
     * The code that PuzzleActivity.onRequestPermissionsResult answers.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 456;
    /**
     * Static, so it lasts for the whole process; only setPermissionWriteDenied changes it.
     */
    private static boolean permissionWriteDenied;

    /**
     * True when writing is granted; otherwise asks for it and returns false.
     */
    public static boolean checkPermissionWRITE_EXTERNAL_STORAGE(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult with this code, so
        // the save has to run again from there.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
        return false;
    }

    public static void setPermissionWriteDenied(boolean denied) {
        permissionWriteDenied = denied;
    }

    public static boolean isPermissionWriteDenied() {
        return permissionWriteDenied;
    }

    /**
     * A .jpg that does not exist yet in Pictures/folderName, or null when that folder can't be
     * made.
     */
    public static File getNewFile(Context context, String folderName) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        // mkdirs fails when, for instance, a plain file already has the folder's name.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file;
        int number = 0;
        // Takes the first free number from 1: with name_1.jpg and name_2.jpg present it returns
        // name_3.jpg, without creating that file.
        do {
            number++;
            file = new File(folder, folderName + "_" + number + ".jpg");
        } while (file.exists());
        return file;
    }
}
