/*
 * Runs one bundle update: downloads the archive, unpacks it into the bundle folder and deletes it,
 * applies the unpacked bundle.pat to the packaged asset bundle, then deletes the patch. The update
 * is recorded in the settings preferences only if the MD5 of the resulting index.android.bundle
 * matches app.patMd5. Otherwise nothing is stored, and a later run repeats the whole update.
 */
package com.norrelor.lmkz.util.bundle;

import android.content.Context;
import android.content.SharedPreferences;

import com.norrelor.living.MainApplication;
import com.norrelor.crashreport.util.DeviceUtils;
import com.norrelor.crashreport.util.FileUtil;

import java.io.File;

public final class UpdateTask implements Runnable {
    final Context context;

    public UpdateTask(Context context) {
        this.context = context;
    }

    @Override public void run() {
        String bundlePath = BundleUpdater.downloadBundle(context);
        if (bundlePath == null) {
            return;
        }
        String unzippedPath = context.getExternalFilesDir(null).getAbsolutePath() + "/lmkz/bundle";
        FileUtils.unzip(bundlePath, unzippedPath);
        FileUtils.deleteFile(bundlePath);

        String patch = unzippedPath + File.separator + "bundle.pat";
        String srcText = FileUtils.readAssetBundle(context);
        String patchText = FileUtils.readFile(patch);
        BundleUpdater.applyPatch(patchText, srcText, context);
        FileUtils.deleteFile(patch);

        // 合并后的bundle与服务器给出的md5不一致时不记录, 下次重新更新
        MainApplication app = MainApplication.getInstance();
        if (!app.patMd5.equalsIgnoreCase(FileUtil.getFileMd5(unzippedPath + File.separator + "index.android.bundle"))) {
            return;
        }
        // 更新最后更新信息
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("bundle_md5", app.patMd5);
        editor.putInt("bundle_ver", DeviceUtils.getVersionCode(context));
        // commit writes synchronously, so the md5 and the version code are saved together before
        // run returns.
        editor.commit();
    }
}
