/*
 * Uploads the stored crash record, if one exists, to the app server, and deletes it after an HTTP
 * 200 reply. run opens the log cache under the app's external files directory and reads the entry
 * keyed by the MD5 of the package name. It rebuilds a CrashInfo from the entry's JSON and posts it
 * as nested JSON strings. Once the lock is taken, the cache is closed on every path. Any failure
 * leaves the entry in place for a later run.
 */
package com.norrelor.crashreport.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.norrelor.lmkz.util.cache.DiskCache;
import com.norrelor.living.MainApplication;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class CrashUploadTask implements Runnable {
    final ServerUtils utils;
    final Context context;

    public CrashUploadTask(ServerUtils utils, Context context) {
        this.utils = utils;
        this.context = context;
    }

    @Override
    public final void run() {
        //获取日志缓存目录
        DiskCache log_cache = null;
        try {
            // If external storage is unavailable, getExternalFilesDir returns null. The resulting
            // NullPointerException is caught and the task ends without uploading.
            int cacheSize = DeviceUtils.getLogCacheSize(context);
            log_cache = DiskCache.open(new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator +
                    "lmkz" + File.separator + "log"), cacheSize);
        } catch(Exception e) {
            return;
        }

        // Locks on this task's own cache object for the whole read, upload and delete.
        synchronized (log_cache) {
            String key = CommonUtils.getInstance().md5(context.getPackageName());
            try {
                //从缓存目录，读取日志内容
                DiskCache.Entry log_entry = log_cache.get(key);
                if(log_entry != null) {

                    InputStream is = log_entry.values[0];
                    // As in CrashHandler, available() sizes the buffer and a single read fills it.
                    byte[] buf_in = new byte[is.available()];
                    is.read(buf_in);
                    String jsonStr = new String(buf_in);
                    CrashInfo crashInfo = JSON.parseObject(jsonStr, CrashInfo.class);

                    //从缓存目录，读取日志内容，发送到服务器
                    String server_url = MainApplication.getInstance().serverHost +
                            ":" + MainApplication.getInstance().serverPort + "/crash";
                    URL url = new URL(ServerUtils.ProtocolKey.HTTP.toString() + server_url);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json; utf-8");
                    connection.setRequestProperty("Accept", "application/json; utf-8");
                    // The header value is a single space followed by the application's token.
                    connection.setRequestProperty("Authorization", " " + MainApplication.getInstance().token);
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    // The device fields form one object that goes into the payload as a string
                    // under device_info. The payload itself goes as a string under "data", so the
                    // server must parse JSON at three levels.
                    JSONObject jsObjDevice = new JSONObject();

                    jsObjDevice.put("packagename", crashInfo.getPackagename());
                    jsObjDevice.put("packagecode", crashInfo.getPackagecode());
                    jsObjDevice.put("packagechannel", crashInfo.getPackagechannel());
                    jsObjDevice.put("brand", crashInfo.getBrand());
                    jsObjDevice.put("model", crashInfo.getModel());
                    jsObjDevice.put("sdkversion", crashInfo.getSdkversion());
                    jsObjDevice.put("cpu", crashInfo.getCpu());

                    JSONObject jsObjPayload = new JSONObject();
                    jsObjPayload.put("username", crashInfo.getUsername());
                    jsObjPayload.put("timestamp", crashInfo.getTimestamp());
                    jsObjPayload.put("device_info", jsObjDevice.toString());
                    jsObjPayload.put("trace_info", crashInfo.getTraceinfo());

                    JSONObject jsObjData = new JSONObject();
                    jsObjData.put("data", jsObjPayload.toString());

                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(jsObjData.toString().getBytes());
                    outputStream.flush();
                    outputStream.close();

                    // 请求成功
                    int code = connection.getResponseCode();
                    // Only a 200 reply removes the entry. Any other code or exception keeps it for
                    // the next run. The response body is opened and closed unread.
                    if (HttpURLConnection.HTTP_OK == code) {
                        InputStream inputStream = connection.getInputStream();
                        inputStream.close();

                        //收到数据后删除缓存中的文件
                        log_cache.remove(key);
                    }
                }
            } catch(Exception e) {
            } finally {
                try {
                    // Closing in finally releases the cache whether or not the upload worked. A
                    // close failure is ignored.
                    log_cache.close();
                } catch(Exception e) {
                }
            }
        }
    }
}
