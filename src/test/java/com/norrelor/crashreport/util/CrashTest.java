/*
 * Tests the crash path and the disk cache. A crash is stored under the MD5 of the package name,
 * and a second crash is added after the first. Sign-in uploads the stored crash to the server and
 * removes it. DiskCache commit, discard, remove, reopen and trim are also tested directly. Each
 * crash goes through CrashHandler under a security manager that turns System.exit into an
 * exception.
 */
package com.norrelor.crashreport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.norrelor.living.AppTest;
import com.norrelor.lmkz.util.cache.DiskCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;

public class CrashTest extends AppTest {

    /** CrashHandler ends the app with System.exit: here the exit is refused, so the test goes on. */
    private void crash(String message) {
        // Every other permission is allowed, so only exit is blocked. The manager is cleared in
        // finally so later tests run without it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
            // Reaching this line means uncaughtException returned without calling exit.
            throw new AssertionError("the app did not end");
        } catch (SecurityException expected) {
            // the app ended
        } finally {
            System.setSecurityManager(null);
        }
    }

    private File logDir() {
        // The directory where CrashHandler keeps its crash cache.
        return new File(app.getExternalFilesDir(null), "lmkz/log");
    }

    private CrashInfo savedCrash() throws Exception {
        // The 1 << 20 limit (1048576 bytes) matters only to trimToSize, which is not called here.
        // A null entry means no crash is stored.
        DiskCache.Entry entry = DiskCache.open(logDir(), 1 << 20).get(CommonUtils.md5(app.getPackageName()));
        if (entry == null) {
            return null;
        }
        // get opens the file directly, so its one stream is a FileInputStream.
        FileInputStream in = (FileInputStream) entry.values[0];
        String json = new String(in.readAllBytes());
        in.close();
        return JSON.parseObject(json, CrashInfo.class);
    }

    @Test
    public void crashIsSavedAndUploadedAfterSignIn() throws Exception {
        crash("first failure");
        CrashInfo saved = savedCrash();
        assertTrue(saved.getTraceinfo().contains("first failure"));
        assertEquals("com.norrelor.living", saved.getPackagename());

        startServer();
        // signIn returns once the state has left AUTHING and UNAUTH. The crash upload runs after
        // that on the service thread, so the checks below wait again.
        signIn();
        File reports = new File(data, "crash");
        // Exactly one file in data/crash means exactly one report reached the server.
        await(() -> reports.listFiles() != null && reports.listFiles().length == 1);
        // The cache file must also disappear, showing that a successful upload deletes the stored
        // crash.
        await(() -> !new File(logDir(), CommonUtils.md5(app.getPackageName())).exists());
        String report = new String(Files.readAllBytes(reports.listFiles()[0].toPath()));
        assertTrue(report.contains("first failure"));
        assertNull(savedCrash());
    }

    @Test
    public void secondCrashIsAppendedToTheFirst() throws Exception {
        crash("first failure");
        crash("second failure");
        String trace = savedCrash().getTraceinfo();
        int first = trace.indexOf("first failure");
        // First must be found and must come before second, so the second crash was added to the
        // first instead of replacing it.
        assertTrue(first >= 0 && first < trace.indexOf("second failure"));
    }

    @Test
    public void editsAreKeptOrDroppedAndLastAcrossOpen() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        // The 1000-byte limit is never reached here.
        DiskCache cache = DiskCache.open(dir, 1000);
        DiskCache.Editor kept = cache.edit("kept");
        OutputStream out = kept.newOutputStream();
        out.write("value".getBytes());
        // A write that succeeds leaves hasErrors false.
        assertFalse(kept.hasErrors);
        DiskCache.commit(cache, kept, true);
        DiskCache.Editor dropped = cache.edit("dropped");
        dropped.newOutputStream().write("value".getBytes());
        // Discarding deletes the temp file, so nothing is stored under "dropped".
        DiskCache.commit(cache, dropped, false);
        cache.close();

        // A new instance on the same directory reads what the first one committed, because values
        // exist only as files.
        DiskCache reopened = DiskCache.open(dir, 1000);
        assertEquals("value", new String(((FileInputStream) reopened.get("kept").values[0]).readAllBytes()));
        assertNull(reopened.get("dropped"));
        reopened.remove("kept");
        assertNull(reopened.get("kept"));
    }

    @Test
    public void trimToSizeDropsTheOldestFirst() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        DiskCache cache = DiskCache.open(dir, 10);
        for (String key : new String[]{"old", "mid", "new"}) {
            DiskCache.Editor editor = cache.edit(key);
            editor.newOutputStream().write("12345".getBytes());
            DiskCache.commit(cache, editor, true);
            // Times are set by hand so the order does not depend on how fast the files were
            // written: 1000, 2000 and 3000 ms make "old" the oldest.
            new File(dir, key).setLastModified(key.equals("old") ? 1000 : key.equals("mid") ? 2000 : 3000);
        }
        // Three 5-byte files total 15 against a limit of 10. Deleting "old" brings the total to
        // 10, so "mid" and "new" stay.
        cache.trimToSize();
        assertNull(cache.get("old"));
        assertNotNull(cache.get("mid"));
        assertNotNull(cache.get("new"));
    }
}
