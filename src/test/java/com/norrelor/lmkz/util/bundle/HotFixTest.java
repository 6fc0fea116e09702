/*
 * Tests JS bundle patching. After sign-in the app knows where the patch zip is, and the module
 * downloads it and applies it to the asset bundle. The result is saved under lmkz/bundle in
 * external files, and its md5 and version are recorded in the settings preferences. The
 * ReactNativeHost returns that file as the bundle only when the recorded md5 and version fit;
 * otherwise it returns null, meaning the bundle in the assets. Two tests cover the patch-apply and
 * unzip helpers on their own.
 */
package com.norrelor.lmkz.util.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.norrelor.crashreport.util.FileUtil;
import com.norrelor.living.AppTest;
import com.norrelor.living.R;
import com.norrelor.lmkz.modules.hotfix.HotFixServerModule;
import com.sksamuel.diffpatch.DiffMatchPatch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import appserver.AppServer;
import org.junit.Test;

public class HotFixTest extends AppTest {

    private File bundle() {
        return new File(app.getExternalFilesDir(null), "lmkz/bundle/index.android.bundle");
    }

    @Test
    public void patchedBundleIsSavedAndChosen() throws Exception {
        startServer();
        signIn();
        // Before any patch the host gives null, meaning the default bundle in the assets.
        assertNull(app.getReactNativeHost().getJSBundleFile());
        ((HotFixServerModule) module("HotFixServer")).mergePatAndAsset();
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // The md5 is recorded only after the save finishes, so waiting on it waits for the whole
        // patching run.
        await(() -> settings.getString("bundle_md5", "").length() > 0);
        assertEquals(bundle().getAbsolutePath(), app.getReactNativeHost().getJSBundleFile());
        // The saved bundle equals the patched bundle held in the test data.
        assertEquals(new String(Files.readAllBytes(new File(data, "index.android.bundle").toPath())),
                new String(Files.readAllBytes(bundle().toPath())));
        // The downloaded zip is removed after use.
        assertFalse(new File(bundle().getParentFile(), "bundle.zip").exists());
    }

    @Test
    public void patchForAnotherBundleIsNeitherSavedNorRecorded() throws Exception {
        startServer();
        server.stop(0);
        // The server restarts on the same port with notes.txt as its last argument, so the patch
        // it serves does not fit the app's bundle.
        server = AppServer.start(server.getAddress().getPort(), data, app.getString(R.string.aes_key), new File(data, "notes.txt"));
        signIn();
        // UpdateTask runs on the test thread here, so its outcome can be checked at once.
        new UpdateTask(app).run();
        assertFalse(bundle().exists());
        assertEquals("", app.getSharedPreferences("settings", 0).getString("bundle_md5", ""));
    }

    @Test
    public void bundleOfAnotherMd5OrVersionIsNotChosen() throws Exception {
        bundle().getParentFile().mkdirs();
        Files.write(bundle().toPath(), "patched".getBytes());
        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // With bundle_md5 equal to the file's md5 and bundle_ver 1, the host picks the file.
        settings.edit().putString("bundle_md5", FileUtil.md5(bundle())).putInt("bundle_ver", 1).commit();
        assertEquals(bundle().getAbsolutePath(), app.getReactNativeHost().getJSBundleFile());

        settings.edit().putInt("bundle_ver", 2).commit();
        // Changing only the version makes the host fall back to null.
        assertNull(app.getReactNativeHost().getJSBundleFile());

        settings.edit().putString("bundle_md5", "0cc175b9c0f1b6a831c399e269772661").putInt("bundle_ver", 1).commit();
        // An md5 that is not this file's does the same, even with version 1.
        assertNull(app.getReactNativeHost().getJSBundleFile());
    }

    @Test
    public void patchAppliesWhereItsContextMoved() throws Exception {
        DiffMatchPatch dmp = new DiffMatchPatch();
        String base = "function a() {\n  return 1;\n}\nfunction b() {\n  return 2;\n}\n";
        // The patch is made against base and changes return 2 to return 3.
        String patch = dmp.patch_toText(dmp.patch_make(base, base.replace("return 2;", "return 3;")));
        bundle().getParentFile().mkdirs();
        // Two extra lines shift the patch's context down, yet the patch still applies. The result
        // is written to bundle(), whose folder was made above.
        BundleUpdater.applyPatch(patch, "// moved\n// down\n" + base, app);
        assertEquals("// moved\n// down\n" + base.replace("return 2;", "return 3;"),
                new String(Files.readAllBytes(bundle().toPath())));
    }

    @Test
    public void unzipMakesSubfoldersAndSkipsEntriesOutsideTheFolder() throws Exception {
        File dir = Files.createTempDirectory("unzip").toFile();
        File zip = new File(dir, "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // ../evil.pat points outside the target folder, while sub/bundle.pat needs a subfolder
            // to be created.
            out.putNextEntry(new ZipEntry("../evil.pat"));
            out.write(1);
            out.putNextEntry(new ZipEntry("sub/bundle.pat"));
            out.write(2);
        }
        File dest = new File(dir, "out");
        dest.mkdirs();
        FileUtils.unzip(zip.getPath(), dest.getPath());
        assertTrue(new File(dest, "sub/bundle.pat").exists());
        // Nothing is written one level up, in dir.
        assertFalse(new File(dir, "evil.pat").exists());
    }
}
