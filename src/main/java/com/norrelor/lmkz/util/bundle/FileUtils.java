/*
 * Small file helpers for the bundle update: reading the packaged asset bundle as UTF-8, reading a
 * file into a string, extracting a zip into a directory and deleting a file. Each one swallows I/O
 * errors, so callers get an empty string or a partial result rather than an exception.
 */
package com.norrelor.lmkz.util.bundle;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
    /**
     * Returns the asset index.android.bundle decoded as UTF-8, or an empty string if it cannot be
     * read.
     */
    public static String readAssetBundle(Context context) {
        String bundle = "";
        try {
            InputStream in = context.getAssets().open("index.android.bundle");
            byte[] buffer = ByteStreams.toByteArray(in);
            in.close();
            bundle = new String(buffer, "UTF-8");
        } catch (IOException e) {}
        return bundle;
    }

    /** 读取文件, 失败返回空字符串 */
    public static String readFile(String path) {
        String str = "";
        try {
            // FileReader decodes with the platform default charset, one character per read call.
            FileReader reader = new FileReader(path);
            int i = reader.read();
            StringBuilder builder = new StringBuilder();
            while (i != -1) {
                builder.append((char) i);
                i = reader.read();
            }
            reader.close();
            str = builder.toString();
        } catch (IOException e) {}
        return str;
    }

    public static void unzip(String zipPath, String destDir) {
        ZipInputStream zipinputstream;
        try {
            zipinputstream = new ZipInputStream(new FileInputStream(zipPath));
            try {
                ZipEntry zipentry;
                for (;;) {
                    zipentry = zipinputstream.getNextEntry();
                    if (zipentry == null) break;
                    String name = zipentry.getName();
                    if (zipentry.isDirectory()) {
                        // Directory entry names end in a slash, which is dropped before the path
                        // is built.
                        name = name.substring(0, name.length() - 1);
                        File dir = new File(destDir + File.separator + name);
                        // Entries whose canonical path falls outside destDir are skipped.
                        if (!isInside(new File(destDir), dir)) {
                            continue;
                        }
                        dir.mkdirs();
                    } else {
                        File file = new File(destDir + File.separator + name);
                        if (!isInside(new File(destDir), file)) {
                            continue;
                        }
                        // Creates parent folders for files whose directories the archive did not
                        // list.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] buff = new byte[1024];
                        int size;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((size = zipinputstream.read(buff)) != -1) {
                            fos.write(buff, 0, size);
                            fos.flush();
                        }
                        fos.close();
                    }
                }
            } catch (IOException e) {
            }
            // Also reached after an I/O error, which stops extraction while entries already
            // written stay on disk.
            zipinputstream.close();
        } catch (IOException e) {
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /a/bc from counting as inside /a/b.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
