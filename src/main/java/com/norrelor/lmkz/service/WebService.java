/*
 * Runs server work on a new background thread for each start command. Command 100 signs the device
 * in with encrypted device details and stores the returned config on the application singleton.
 * Command 101 checks whether a URL answers with HTTP 200. Results are published only through the
 * application's auth state, which other code waits on. Sign-in sets AUTHING and then SERVERFAIL,
 * UNAUTH or AUTHPASS unless an exception ends it first. Connect sets CONNECTING and then CONNECTED
 * or CONNECTFAIL.
 */
package com.norrelor.lmkz.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.norrelor.crashreport.util.AesUtils;
import com.norrelor.crashreport.util.CrashUploadTask;
import com.norrelor.crashreport.util.DeviceUtils;
import com.norrelor.crashreport.util.ServerUtils;
import com.norrelor.crashreport.util.ServerUtils.PayloadKey;
import com.norrelor.crashreport.util.ServerUtils.ProtocolKey;
import com.norrelor.living.MainApplication;
import com.norrelor.living.MainApplication.AppState;
import com.norrelor.living.R;
import com.norrelor.lmkz.modules.charon.ServerState.ConfigKey;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Talks to the app server off the main thread: web_cmd 100 signs in, web_cmd 101 connects to
 * web_url. Each step is told through MainApplication's state.
 */
public class WebService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each start gets its own thread, so two commands can run at the same time and write the
        // same application fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing may escape this thread: the crash handler would end the app
                try {
                    // A missing web_cmd reads as 0 and, like any other unknown value, does
                    // nothing.
                    switch (intent.getIntExtra("web_cmd", 0)) {
                        case 100:
                            signIn();
                            break;
                        case 101:
                            connect(intent.getStringExtra("web_url"));
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }).start();
        // If the process is killed, Android does not restart the service to redo a command.
        return START_NOT_STICKY;
    }

    private void signIn() throws Exception {
        MainApplication app = MainApplication.getInstance();
        // Host, port and shared key are stored on the application before any request, because the
        // calls below read them from there.
        app.serverHost = getString(R.string.server_host);
        app.serverPort = getString(R.string.server_port);
        app.aesKey = getString(R.string.aes_key);
        app.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Set before any network work. An exception after this point, from JSON or encryption, is
        // swallowed by the thread and leaves the state at AUTHING.
        app.setAuthState(AppState.AUTHING);

        // Device info, encrypted with the shared key
        JSONObject device = new JSONObject();
        device.put(PayloadKey.BRAND.toString(), Build.BRAND);
        device.put(PayloadKey.MODEL.toString(), Build.MODEL);
        device.put(PayloadKey.SDKVERSION.toString(), Integer.toString(Build.VERSION.SDK_INT));
        device.put(PayloadKey.ANDROIDID.toString(), app.deviceId);
        device.put(PayloadKey.PACKAGENAME.toString(), getPackageName());
        device.put(PayloadKey.PACKAGECODE.toString(), Integer.toString(DeviceUtils.getVersionCode(this)));
        device.put(PayloadKey.PACKAGECHANNEL.toString(), app.channel);
        String data = AesUtils.encryptWithDerivedKey(app.aesKey, device.toString());

        // app.token goes out with the request: on a first sign-in it is the application's starting
        // value, and a good reply replaces it below.
        String reply = ServerUtils.getInstance().sendWithRetry(app.serverHost, app.serverPort, app.token,
                ProtocolKey.FBSXTRZ01.toString(), data, 0);
        // A null or empty reply is a server failure, kept apart from a reply that does not
        // decrypt.
        if (reply == null || reply.length() == 0) {
            app.setAuthState(AppState.SERVERFAIL);
            return;
        }
        JSONObject config;
        // A reply that will not parse or decrypt into JSON counts as a refused sign-in (UNAUTH),
        // not as SERVERFAIL.
        try {
            config = new JSONObject(AesUtils.decryptWithDerivedKey(app.aesKey, ServerUtils.parseData(reply)));
        } catch (Exception e) {
            app.setAuthState(AppState.UNAUTH);
            return;
        }
        // optString gives an empty string for a missing key and optBoolean gives false, so a
        // config with missing fields still completes sign-in.
        app.token = config.optString(PayloadKey.PACKAGETOKEN.toString());
        app.execPid = config.optString(ConfigKey.EXEC_PID.toString());
        app.publicKey = config.optString(ConfigKey.PUBLIC_KEY.toString());
        app.privateKey = config.optString(ConfigKey.PRIVATE_KEY.toString());
        app.execServer = config.optString(ConfigKey.EXEC_SERVER.toString());
        app.execPort = config.optString(ConfigKey.EXEC_PORT.toString());
        app.versionCode = config.optString(ConfigKey.VERSION_CODE.toString());
        app.versionName = config.optString(ConfigKey.VERSION_NAME.toString());
        app.patUrl = config.optString(ConfigKey.PAT_URL.toString());
        app.patMd5 = config.optString(ConfigKey.PAT_MD5.toString());
        app.adSwitch = config.optBoolean(ConfigKey.AD_SWITCH.toString());
        app.adKey = config.optString(ConfigKey.AD_KEY.toString());
        app.adUnit = config.optString(ConfigKey.AD_UNIT.toString());
        // These two fields have no ConfigKey and are read by their literal names; FuncLogSender
        // sends events to them.
        app.directServer = config.optString("directServer");
        app.directPort = config.optString("directPort");
        // AUTHPASS is set only after every config field is stored.
        app.setAuthState(AppState.AUTHPASS);

        // Send the crash log left by an earlier run
        new CrashUploadTask(ServerUtils.getInstance(), this).run();
    }

    private void connect(String url) {
        MainApplication app = MainApplication.getInstance();
        app.setAuthState(AppState.CONNECTING);
        try {
            // Only the status code is read, never the body. Each 10-second limit applies on its
            // own, one to connecting and one to reading.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            // getResponseCode sends the request. Any status other than 200, including another 2xx
            // code, gives CONNECTFAIL.
            int code = connection.getResponseCode();
            connection.disconnect();
            app.setAuthState(code == HttpURLConnection.HTTP_OK ? AppState.CONNECTED : AppState.CONNECTFAIL);
        } catch (Exception e) {
            // A null or malformed URL, a timeout or an I/O error all end here as CONNECTFAIL.
            app.setAuthState(AppState.CONNECTFAIL);
        }
    }
}
