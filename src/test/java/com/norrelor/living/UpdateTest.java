/*
 * Tests the update flow against the local app server. The release screen loads its notes and opens
 * UpdateActivity with the APK's url, size and md5. UpdateActivity downloads the APK into storage,
 * checks its md5 and hands Android an install intent. The update helper launches UpdateActivity
 * with a chosen md5, apk gives the download target, and awaitInstall waits for the install intent
 * and checks it. FileProvider's static cache is cleared before each test so content URIs point
 * into that test's storage.
 */
package com.norrelor.living;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norrelor.crashreport.util.FileUtil;
import com.norrelor.lmkz.ReleaseActivity;
import com.norrelor.lmkz.UpdateActivity;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTest {

    /** FileProvider keeps the roots it found, but each test has its own storage folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of resolved roots; clearing it makes the
        // roots be found again for this test's folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void releaseScreenListsNotesAndOpensUpdate() throws Exception {
        startServer();
        signIn();
        // Code 2 and channel official match the versionCode and channel that sign-in sets.
        Intent intent = new Intent(app, ReleaseActivity.class).putExtra("code", "2").putExtra("channel", "official");
        ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class, intent).setup().get();
        ListView notes = find(release.getWindow().getDecorView(), ListView.class);
        // The notes load in the background, and the adapter is set once they arrive.
        await(() -> notes.getAdapter() != null);
        assertEquals(4, notes.getAdapter().getCount());
        TextView title = find(notes.getAdapter().getView(0, null, notes), TextView.class);
        // The first row's title reads 版本 1.1 更新说明 (version 1.1 release notes).
        assertEquals("版本 1.1 更新说明", title.getText().toString());

        // The screen's first Button opens the update.
        find(release.getWindow().getDecorView(), Button.class).performClick();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // The url uses directPort 18731 from sign-in and the file name for version 2. Size and md5
        // come from the same file the server serves.
        assertEquals("http://127.0.0.1:18731/files/living-2.apk", update.getStringExtra("url"));
        assertEquals(Long.toString(new File(data, "living-2.apk").length()), update.getStringExtra("size"));
        assertEquals(FileUtil.md5(new File(data, "living-2.apk")), update.getStringExtra("md5"));
    }

    private File apk() {
        // Where UpdateActivity stores the download: lmkz/package under the app's storage path.
        return new File(FileUtil.getStoragePath(app) + "/lmkz/package/living-2.apk");
    }

    /**
     * Launches UpdateActivity for the served APK with its true size; the caller's md5 decides
     * whether the check passes.
     */
    private UpdateActivity update(String md5) {
        File source = new File(data, "living-2.apk");
        Intent intent = new Intent(app, UpdateActivity.class)
                .putExtra("url", "http://127.0.0.1:18731/files/living-2.apk")
                .putExtra("size", Long.toString(source.length()))
                .putExtra("md5", md5);
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    /** The install intent that UpdateActivity hands to Android. */
    private Intent awaitInstall() {
        Intent[] install = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps that intent for
        // the checks after the wait.
        await(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        return install[0];
    }

    @Test
    public void apkIsDownloadedCheckedAndInstalled() throws Exception {
        startServer();
        // Lets the shadow package manager report that this app may request package installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        update(FileUtil.md5(new File(data, "living-2.apk")));
        Intent install = awaitInstall();
        // The content URI maps the download folder to the provider's package root.
        assertEquals("content://com.norrelor.lmkz.file_provider/package/living-2.apk", install.getData().toString());
        assertTrue(Arrays.equals(Files.readAllBytes(new File(data, "living-2.apk").toPath()), Files.readAllBytes(apk().toPath())));
    }

    @Test
    public void downloadResumesFromThePartFileWithRange() throws Exception {
        startServer();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A part of ten bytes is there already, unlike the server's: only a resumed download keeps it
        byte[] expected = Files.readAllBytes(new File(data, "living-2.apk").toPath());
        // Expected is the served bytes with the first ten replaced by X. A resume from byte 10
        // gives exactly this, while a fresh download would bring back the server's first ten bytes
        // and fail the md5.
        Arrays.fill(expected, 0, 10, (byte) 'X');
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), Arrays.copyOf(expected, 10));
        // The temporary file only serves to compute the md5 of the expected bytes.
        File expectedFile = File.createTempFile("expected", ".apk");
        Files.write(expectedFile.toPath(), expected);
        update(FileUtil.md5(expectedFile));
        awaitInstall();
        assertTrue(Arrays.equals(expected, Files.readAllBytes(apk().toPath())));
    }

    @Test
    public void md5MismatchAsksToDownloadAgain() throws Exception {
        startServer();
        update("00000000000000000000000000000000");
        // The dialog appears after the download finishes, so polling waits until its positive
        // button reads 重新下载 (download again).
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null
                && "重新下载".contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        // A file that fails the check is not kept.
        assertFalse(apk().exists());
    }
}
