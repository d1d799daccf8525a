/*
 * Measures and deletes the files under the app's internal and external cache directories, walking
 * each tree recursively; getTotalCacheSize adds the sizes of both trees and formats the byte count
 * with a unit letter.
 */
package com.wt.gx.utils.helper;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/** Size and clearing of the app's internal and external cache folders. */
public class DataCleanHelper {

    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        deleteDir(context.getExternalCacheDir());
    }

    private static boolean deleteDir(File dir) {
        // getExternalCacheDir can return null; a missing directory counts as already deleted.
        if (dir == null) return true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Stops at the first child that will not delete, leaving the remaining children
                // and the folder in place.
                if (!deleteDir(child)) return false;
            }
        }
        // Also removes the cache folder itself once it is empty.
        return dir.delete();
    }

    private static long getFolderSize(File file) {
        if (file == null) return 0;
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, so its length is taken as the size.
        if (children == null) return file.length();
        long size = 0;
        for (File child : children) size += getFolderSize(child);
        return size;
    }

    private static String getFormatSize(double size) {
        String[] units = {"B", "K", "M", "G", "T"};
        int unit = 0;
        // Divides by 1024 per step: 1536 bytes become 1.5 and print as "1.50K", while 500 stays
        // "500B" because bytes use no decimals.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return new BigDecimal(size).setScale(unit == 0 ? 0 : 2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[unit];
    }
}
