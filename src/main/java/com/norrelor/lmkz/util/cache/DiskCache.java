/*
 * Each key's value is a file named by the key. A write goes through edit, newOutputStream and
 * commit: bytes land in a ".tmp" file beside it, and commit renames that file to the key's name or
 * deletes it. Until commit, get sees only the old value or nothing. trimToSize deletes the oldest
 * files by modification time until the total fits maxBytes.
 */
package com.norrelor.lmkz.util.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 磁盘缓存: 每个键的值存为目录中的一个文件, 跨进程保留
 */
public final class DiskCache {
    /**
     * Marks writes in progress; trimToSize never deletes these files.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    /**
     * Used only by trimToSize; writes do not check it.
     */
    private final int maxBytes;

    private DiskCache(File directory, int maxBytes) {
        this.directory = directory;
        this.maxBytes = maxBytes;
    }

    public static DiskCache open(File directory, int maxBytes) throws IOException {
        // An existing directory is reused. Otherwise it and any missing parents are created, and
        // if that fails the result is an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        return new DiskCache(directory, maxBytes);
    }

    public Editor edit(String key) {
        // Nothing touches disk until newOutputStream; the entry holds only the key.
        return new Editor(new Entry(key, null));
    }

    /** 保留或放弃一次编辑 */
    public static void commit(DiskCache cache, Editor editor, boolean success) throws IOException {
        // The stream is closed first so every byte is in the temp file before the rename. If
        // newOutputStream never ran there is no temp file: a success commit then throws
        // IOException, and a discard deletes nothing.
        if (editor.stream != null) {
            editor.stream.close();
        }
        File temp = new File(cache.directory, editor.entry.key + TEMP_SUFFIX);
        if (success) {
            // The caller decides success; nothing here reads hasErrors.
            if (!temp.renameTo(new File(cache.directory, editor.entry.key))) {
                throw new IOException("Cannot commit " + editor.entry.key);
            }
        } else {
            temp.delete();
        }
    }

    /** 读取键的值, 不存在时返回null */
    public Entry get(String key) throws IOException {
        File file = new File(directory, key);
        // A missing name and a directory with that name both count as absent.
        if (!file.isFile()) {
            return null;
        }
        // The caller owns this one stream and must close it.
        return new Entry(key, new InputStream[]{new FileInputStream(file)});
    }

    public void remove(String key) {
        new File(directory, key).delete();
    }

    /** 删除最旧的值, 直到总大小不超过上限 */
    public void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Ascending modification time puts the oldest file first.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long size = 0;
        for (File file : files) {
            // The total includes ".tmp" files, even though the loop below never deletes them.
            size += file.length();
        }
        // Example: with a limit of 10 and three 5-byte files, the total is 15. Deleting the oldest
        // leaves 10, which ends the loop.
        for (int i = 0; i < files.length && size > maxBytes; i++) {
            if (!files[i].getName().endsWith(TEMP_SUFFIX)) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }

    /** 每次操作都直接读写文件, 关闭时没有需要释放的资源 */
    public void close() {
    }

    /**
     * A key with its value streams; an entry made by edit has null values.
     */
    public final class Entry {
        public final String key;
        public final InputStream[] values;

        Entry(String key, InputStream[] values) {
            this.key = key;
            this.values = values;
        }
    }

    public final class Editor {
        public final Entry entry;

        /** 写入出错时为true, 此时应放弃这次编辑 */
        public boolean hasErrors;

        public boolean committed;

        /**
         * Null until newOutputStream runs; commit closes it if it is set.
         */
        private OutputStream stream;

        Editor(Entry entry) {
            this.entry = entry;
        }

        public OutputStream newOutputStream() throws IOException {
            // A write failure is not thrown. It only sets hasErrors, so the caller must check
            // hasErrors before a success commit.
            stream = new FilterOutputStream(new FileOutputStream(new File(directory, entry.key + TEMP_SUFFIX))) {
                @Override
                public void write(byte[] buffer, int offset, int length) {
                    try {
                        out.write(buffer, offset, length);
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }

                @Override
                public void write(int b) {
                    try {
                        out.write(b);
                    } catch (IOException e) {
                        hasErrors = true;
                    }
                }
            };
            return stream;
        }
    }
}
