/*
 * Downloads an APK whose URL, byte size and expected MD5 arrive as intent extras, shows a progress
 * dialog while it downloads, verifies the file and then hands it to the system installer. onCreate
 * checks that external storage is mounted, then startDownload builds the dialog views and runs a
 * DownloadTask that fills a file under "/lmkz/package/", resuming from any partial file with an
 * HTTP Range request. The task reports progress into the views it was given and, when done, posts
 * message 0 (complete) or 1 (failed) to the handler. On 0 the MD5 is checked; a match leads to
 * checkInstallPermission, which on Android 8+ may go through a permission request and the
 * unknown-sources settings screen before installApk runs. The views, the formats, fileName and
 * apkPath are activity fields that these steps share.
 */
package com.norrelor.lmkz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrelor.living.R;
import com.norrelor.crashreport.util.CommonUtils;
import com.norrelor.crashreport.util.DeviceUtils;
import com.norrelor.crashreport.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

/**
 * アップデートアクティビティクラスです。
 *
 */
public class UpdateActivity extends Activity {
    /** Handler */
    private Handler handler = new Handler() {
        // Called on the thread whose looper the handler was built on, so the dialogs can be
        // changed here; what 0 means the byte count matched fileSize, what 1 carries the error
        // text in obj.
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                progressDialog.dismiss();
                // チェック MD5
                String apkFullPath = FileUtil.getStoragePath(UpdateActivity.this) + "/lmkz/package/" + fileName;
                // The path is rebuilt the same way DownloadTask builds it ("/lmkz/" + "package" +
                // "/" + fileName), so it must stay in step with doInBackground. The hex digests
                // are compared ignoring case, so "ABC1…" and "abc1…" match.
                String md5New = FileUtil.getFileMd5(apkFullPath);
                if (md5.equalsIgnoreCase(md5New)) {
                    apkPath = apkFullPath;
                    checkInstallPermission();
                } else {
                    // ファイルを削除する
                    File file = new File(apkFullPath);
                    // Removing the bad file means the retry finds no file, so doInBackground
                    // clears the directory and downloads from byte 0 instead of resuming the
                    // corrupt data.
                    file.delete();
                    // MD5エラーダイアログモーダルを表示する
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                    final Activity activity = UpdateActivity.this;
                    builder.setPositiveButton(getResources().getString(R.string.dlg_download), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Retrying calls startDownload again, which opens a new progress
                            // dialog and a new task.
                            startDownload();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.dlg_exit), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    String title = getResources().getString(R.string.dlg_prompt);
                    String message = getResources().getString(R.string.update_md5_err);
                    dialog2.setView(CommonUtils.buildLayout(UpdateActivity.this, title,
                            message));
                    // The dialog cannot be cancelled, so the user has to choose either to retry or
                    // to close the activity.
                    dialog2.setCancelable(false);
                    dialog2.show();
                }
                break;
            }
            case 1: {
                progressDialog.dismiss();
                showErrorDialog(UpdateActivity.this, (String) msg.obj);
                break;
            }
            }
        }
    };
    /** ファイルサイズ */
    private long fileSize;
    /**
     * Expected MD5 from the "md5" extra, compared with the downloaded file's digest.
     */
    private String md5;
    /** apkダウンロードのURL */
    private String url;
    /** 保存するファイル名前 */
    private String fileName;
    /** apkファイルのPath */
    private String apkPath;
    /** プログレスバー */
    private ProgressBar progressBar;
    /** レートテキスト */
    private TextView percentText;
    /** ファイルサイズテキスト */
    private TextView sizeText;
    /** レートフォーマット */
    private NumberFormat percentFormat;
    /** サイズフォーマット */
    private String sizeFormat;
    /** ダウンロードタスク */
    private DownloadTask downloadTask;
    /** プログレスダイアログ */
    private AlertDialog progressDialog;

    /**
     * OnCreate
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // The "size" extra must be a decimal string of the byte count; Long.parseLong throws on a
        // missing or non-numeric value. This value decides whether a download is complete, so it
        // must equal the server's full file length.
        fileSize = Long.parseLong(intent.getStringExtra("size"));
        md5 = intent.getStringExtra("md5");

        // タイトルバーを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 縦画面設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // ソフトキーボードを隠す
        int stateHidden = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        getWindow().setSoftInputMode(stateHidden);

        // SDカードを確認する
        String sdState = Environment.getExternalStorageState();
        // Without mounted storage no download starts, and the error dialog's only button closes
        // the activity.
        if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
            String title = getResources().getString(R.string.update_sdcard_err);
            showErrorDialog(this, title);
            return;
        }

        // ダウンロード開始
        startDownload();
    }

    /**
     * 終了処理
     */
    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background read; a cancelled AsyncTask skips onPostExecute,
        // so no message reaches the handler after the activity is gone.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * ダウンロード実現(分割ダウンロード)
     */
    final void startDownload() {
        // 保存するファイル名前を取得する
        int index = url.lastIndexOf("/");
        // The text after the last '/' becomes the local file name, e.g. ".../app-2.apk" gives
        // "app-2.apk"; with no '/' lastIndexOf is -1 and the whole URL is used.
        fileName = url.substring(index + 1);
        // A task still running from an earlier attempt is cancelled so that two tasks do not write
        // the same file.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadTask.cancel(true);
        }
        // ダウンロードダイアログモーダルを表示する
        showProgressDialog(this);
        // ダウンロード開始する
        String subDir = "package";
        // progressBar, percentText and sizeText were just recreated by showProgressDialog, so the
        // new task writes into the views of the dialog now shown.
        downloadTask = new DownloadTask(handler, subDir, fileName,
                fileSize, progressBar, percentText, sizeText);
        downloadTask.execute(url);
    }

    /**
     * ダウンロードダイアログモーダルを表示する
     */
    private void showProgressDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 停止
        final Activity activity = this;
        builder.setPositiveButton(getResources().getString(R.string.dlg_break), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        // プログレスバー表示フォーマット
        this.sizeFormat = "%1.2fM/%2.2fM";
        // Percent formatting multiplies by 100, so a fraction of 0.5 is shown as "50%" and
        // fractions keep up to two decimals.
        this.percentFormat = NumberFormat.getPercentInstance();
        this.percentFormat.setMaximumFractionDigits(2);
        // ダイアログモーダルを生成
        progressDialog = builder.create();
        String title = getResources().getString(R.string.dlg_downloading);
        float scale = DeviceUtils.getScale(context);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The progress area is 90% of the screen width, e.g. 972 px on a 1080 px screen; integer
        // division rounds down.
        int width = screenWidth * 90 / 100;
        // タイトル
        TextView textView = new TextView(context);
        textView.setText(title);
        int color = Color.rgb(89, 146, 33);
        textView.setTextColor(color);
        // Sizes are in raw pixels, multiplied by the value from DeviceUtils.getScale, so they
        // follow that factor rather than sp units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(16*scale));
        // The fixed ids 1, 2 and 3 exist only so the RelativeLayout.BELOW rules further down can
        // point at the title, line and progress wrappers.
        @SuppressLint("WrongConstant")
        int titleId = 1;
        textView.setId(titleId);
        // ライン
        View line = new View(context);
        color = Color.rgb(89, 146, 33);
        line.setBackgroundColor(color);
        // A full screen width bar, 3 px high, used as a divider under the title.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, 3);
        line.setLayoutParams(layoutParams);
        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.addView(line);
        @SuppressLint("WrongConstant")
        int lineId = 2;
        lineLayout.setId(lineId);
        // プログレスバー
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        Drawable draw = ContextCompat.getDrawable(context, R.drawable.common_progress_bar);
        progressBar.setProgressDrawable(draw);
        progressBar.setIndeterminate(false);
        // プログレスバーを包む
        RelativeLayout progressLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(width,3);
        progressLayout.addView(progressBar, progressLp);
        @SuppressLint("WrongConstant")
        int progressId = 3;
        progressLayout.setId(progressId);
        // レート
        percentText = new TextView(context);
        percentText.setText(percentFormat.format(0));
        color = Color.rgb(89, 146, 33);
        percentText.setTextColor(color);
        percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 *scale));
        // サイズ
        sizeText = new TextView(context);
        // Starts at "0.00M/x.xxM", with bytes turned into megabytes by dividing by 1024*1024.
        sizeText.setText(String.format(sizeFormat, 0.0, (double) fileSize / (1024 * 1024)));
        color = Color.rgb(89, 146, 33);
        sizeText.setTextColor(color);
        sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(12 *scale));
        // レートとサイズを包む
        RelativeLayout sizeLayout = new RelativeLayout(context);
        // ----------------------------------
        RelativeLayout.LayoutParams percentLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        percentLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        sizeLayout.addView(percentText, percentLp);
        // ----------------------------------
        RelativeLayout.LayoutParams sizeLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        sizeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sizeLayout.addView(sizeText, sizeLp);
        // ----------------------------------
        RelativeLayout rltLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rltLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rltLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rltLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rltLp.setMargins(0, (int)(12 *scale), 0, (int)(12 *scale));
        rltLayout.addView(textView, rltLp);
        // ----------------------------------
        RelativeLayout.LayoutParams line1Lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The title sits at the top, the line below id 1, the progress bar below id 2 and the
        // percent/size row below id 3, which gives a vertical stack.
        line1Lp.addRule(RelativeLayout.BELOW, titleId);
        line1Lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        line1Lp.setMargins(0, 0, 0, (int)(12 *scale));
        rltLayout.addView(lineLayout, line1Lp);
        // ----------------------------------
        RelativeLayout.LayoutParams progressLp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLp2.addRule(RelativeLayout.BELOW, lineId);
        progressLp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressLp2.setMargins((int)(12 *scale), (int)(22 *scale), (int)(12 *scale), 0);
        rltLayout.addView(progressLayout, progressLp2);
        // ----------------------------------
        RelativeLayout.LayoutParams sizeLp2 = new RelativeLayout.LayoutParams(
                width,
                (int) (20 * scale));
        sizeLp2.addRule(RelativeLayout.BELOW, progressId);
        sizeLp2.setMargins((int)(12 *scale), 0, (int)(12 *scale), (int)(12 *scale));
        sizeLp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rltLayout.addView(sizeLayout, sizeLp2);

        // The dialog keeps the default cancelable setting; its only button finishes the activity,
        // which leads to onDestroy cancelling the task.
        progressDialog.setView(rltLayout);
        progressDialog.show();
    }

    /**
     * エラーダイアログモーダルを表示する
     *
     * @param content メッセージ
     */
    private void showErrorDialog(final Context context, final String content) {
        // Used for the storage error and the download failure; it cannot be cancelled and its
        // single button closes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Activity activity = this;
        builder.setPositiveButton(getResources().getString(R.string.dlg_positive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        });
        AlertDialog dialog = builder.create();
        String title = getResources().getString(R.string.dlg_prompt);
        dialog.setView(CommonUtils.buildLayout(context, title, content));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * ダウンロードタスククラス
     *
     */
    final class DownloadTask extends AsyncTask<String, Integer, Long> {
        private Handler handler;
        private long totalSize;
        private ProgressBar progressBar;
        private TextView percentView;
        private TextView sizeView;
        private URL url;
        private String filePath;
        private String subDir;
        private String fileName;
        /**
         * Count of bytes now in the file, counting any resumed part; it is both the Range start
         * and the value that doInBackground returns.
         */
        private long downloadedBytes;

        /**
         * Constructor
         *
         * @param subDir サブダイレクトリ
         * @param fileName ファイル名前
         * @param totalSize ファイルサイズ
         * @param progressBar ダウンロードバー
         * @param percentView レート
         * @param sizeView ファイルサイズ
         */
        public DownloadTask(Handler handler, String subDir, String fileName, long totalSize,
                ProgressBar progressBar,TextView percentView, TextView sizeView) {
            // The task keeps its own references to the views and to the handler that receives the
            // result message.
            super();
            this.handler = handler;
            this.subDir = subDir;
            this.fileName = fileName;
            this.totalSize = totalSize;
            this.progressBar = progressBar;
            this.percentView = percentView;
            this.sizeView = sizeView;
        }

        /**
         * ダウンロードタスクの実行処理
         */
        @Override
        protected Long doInBackground(String... params) {
            InputStream inputStream = null;
            RandomAccessFile file = null;
            HttpURLConnection httpUrlConn = null;
            try {
                url = new URL(params[0]);
                // ローカルストレージディレクトリを作る
                filePath = FileUtil.getStoragePath(UpdateActivity.this)+"/lmkz/" + subDir;
                File filePathDir = new File(filePath);
                if (!filePathDir.exists()) {
                    filePathDir.mkdirs();
                }
                // ファイルが存在しなければ新規作成する
                File tmpFile = new File(filePath+"/"+fileName);
                if (!tmpFile.exists()) {
                    // When the target file is missing, the whole subdirectory is emptied first, so
                    // only the file now being downloaded is kept there.
                    CommonUtils.getInstance().deleteRecursively(filePathDir);
                    filePathDir.mkdirs();
                    tmpFile.createNewFile();
                }
                file = new RandomAccessFile(tmpFile, "rw");

                // Three cases: an existing length equal to totalSize is treated as finished with
                // no network call, a longer file is recreated empty, and a shorter one is resumed
                // from its length.
                long existFileSize = tmpFile.length();
                // 判断条件
                if (totalSize == existFileSize) {
                    // The finally block still closes the file, and onPostExecute sees result ==
                    // totalSize and reports success.
                    return existFileSize;
                } else if (existFileSize > totalSize) {
                    // クリーナアップファイル
                    file.close();
                    CommonUtils.getInstance().deleteRecursively(tmpFile);
                    tmpFile.createNewFile();
                    file = new RandomAccessFile(tmpFile, "rw");
                    // The file was just recreated, so this is 0 and the download starts from the
                    // beginning.
                    downloadedBytes = tmpFile.length();
                } else {
                    downloadedBytes = existFileSize;
                }

                // HttpURLConnection作成する
                httpUrlConn = (HttpURLConnection) url.openConnection();
                httpUrlConn.setAllowUserInteraction(true);
                httpUrlConn.setRequestMethod("GET");
                // A read that stalls for 4 seconds throws, which ends the download with the bytes
                // written so far.
                httpUrlConn.setReadTimeout(4000);
                // Asks for the rest of the file, e.g. "bytes=4194304-" after 4 MiB are already on
                // disk.
                httpUrlConn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                inputStream = httpUrlConn.getInputStream();
                // Range を無視して全体を返すサーバーなら先頭から書き直す
                if (httpUrlConn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloadedBytes = 0;
                }
                // ファイルにダウンロードする
                file.seek(downloadedBytes);
                // Reads in chunks of up to 100 KiB.
                byte[] bytes = new byte[1024 * 100];
                int len;
                while ((len = inputStream.read(bytes)) != -1) {
                    file.write(bytes, 0, len);
                    downloadedBytes += len;
                    // Progress is a whole percent of totalSize, e.g. 5,242,880 of 10,485,760 bytes
                    // gives 50.
                    publishProgress((int) ((downloadedBytes) * 100.0f / totalSize));
                }
            } catch (Exception e) {
                // nop
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (file != null) {
                        file.close();
                    }
                    if (httpUrlConn != null) {
                        httpUrlConn.disconnect();
                    }
                } catch (IOException e) {
                    // nop
                }
            }
            // On failure this is smaller than totalSize; if the server sends more data than
            // expected it is larger. In either case onPostExecute reports an error.
            return downloadedBytes;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            super.onProgressUpdate(progresses);
            // ファイルサイズから換算する
            percentView.setText(percentFormat.format(progresses[0] / 100.0));
            // Megabytes done are taken from the percentage, not the byte count, e.g. 50% of
            // 10,485,760 bytes shows "5.00M/10.00M", so the value moves in 1% steps.
            sizeView.setText(String.format(sizeFormat,
                    ((double) fileSize) * progresses[0] / (1024 * 1024 * 100),
                    ((double) fileSize) / (1024 * 1024)));
            progressBar.setProgress(progresses[0]);
        }

        @Override
        protected void onPostExecute(Long result) {
            Message message = new Message();
            // The Long is unboxed for comparison, so success means the byte count exactly matches
            // the expected size.
            if (result == this.totalSize) {
                message.what = 0;
            } else {
                message.what = 1;
                // ダウンロードエラー
                    message.obj = getResources().getString(R.string.update_download_ng);
            }
            // The result goes through the handler instead of being handled here, so MD5 checks and
            // dialogs stay in the activity's message handling.
            handler.sendMessage(message);
        }
    }

    // ======== ↓ Android8対応↓ ↓ ========
    private void installApk(String path){
        // If the file no longer exists nothing happens and the activity stays open.
        File file=new File(path);
        if(file.exists()){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri;
            // 判斷是否是AndroidN以及更高主版本的Android
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 获取Content Uri.
                uri = FileProvider.getUriForFile(UpdateActivity.this, "com.norrelor.lmkz.file_provider", file);
                // 授予目录临时共享权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // 获取File Uri.
                uri = Uri.fromFile(file);
            }
            // 设置intent的Uri和Type.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
            // The activity closes once the installer has been launched.
            finish();
        }
    }

    /**
     * Request code for the unknown-sources settings screen, kept apart from the 256 used for the
     * permission request.
     */
    private final static int REQUEST_CODE_UNKNOWN_APP = 10256;
    @TargetApi(Build.VERSION_CODES.O)
    private void  checkInstallPermission(){
        // Android 8以降は不明なアプリのインストール許可を確認する
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reports whether this app may currently launch package installs; when it may,
            // installApk runs straight away.
            boolean b = getPackageManager().canRequestPackageInstalls();
            if(!b){
                // Request code 256 is what onRequestPermissionsResult looks for.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},256);

            }else{
                installApk(apkPath);
            }
        }else{
            installApk(apkPath);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to the request made in checkInstallPermission; a denial offers the settings
        // screen or closing the activity.
        if (requestCode == 256 && permissions[0].equals(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 许可なし
                String content = getResources().getString(R.string.update_request_permission_ex);
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setPositiveButton(getResources().getString(R.string.dlg_permission_setting),
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                               Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                               // On return from settings, onActivityResult re-checks the
                               // permission instead of trusting the result code.
                               startActivityForResult(intent,REQUEST_CODE_UNKNOWN_APP);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.dlg_permission_exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                AlertDialog dialog2 = builder.create();
                String title = getResources().getString(R.string.dlg_prompt);
                dialog2.setView(CommonUtils.buildLayout(UpdateActivity.this,title, content));
                dialog2.setCancelable(false);
                dialog2.show();
            } else {
                // apkPath was set by the handler after the MD5 matched.
                installApk(apkPath);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_UNKNOWN_APP:
                // Runs the same check as before, so the flow loops: allowed leads to install,
                // while still blocked asks again.
                checkInstallPermission();
                break;
        }
    }
    // ======== ↑ Android8対応↑ ↑ ========
}
