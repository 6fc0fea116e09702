/*
 * Computes a file's MD5 as lowercase hex and gives the absolute paths of the app's external files,
 * internal files and cache directories.
 */
package com.norrelor.crashreport.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class FileUtil {
    /** 文件的MD5, 失败时返回null */
    public static String md5(File file) {
        // Any failure, such as an unreadable file, returns null.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                md5.update(buffer, 0, length);
            }
            is.close();
            // Signum 1 reads the digest as positive, but toString(16) drops leading zeros. The
            // loop pads back to 32 digits, so a digest whose first byte is 0x0a gives 31 digits
            // and gets one "0" in front.
            String newstr = new BigInteger(1, md5.digest()).toString(16);
            while (newstr.length() < 32) {
                newstr = "0" + newstr;
            }
            return newstr;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getFileMd5(String path) {
        return md5(new File(path));
    }

    /** 下载文件的存储目录 */
    public static String getStoragePath(Context context) {
        // getExternalFilesDir can return null when shared storage is unavailable, and this call
        // then throws NullPointerException.
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /** 长期保存的文件的目录 */
    public static String getPrimaryDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** 临时文件的目录 */
    public static String getSecondaryDir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
