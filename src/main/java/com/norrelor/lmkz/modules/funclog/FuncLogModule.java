/*
 * Turns a log call from JavaScript into one JSON record and sends it to the direct server address
 * held by MainApplication. The record joins the caller's code, domain, value, result and client
 * timestamp with the device id, the network way and a timestamp taken here. It is posted through
 * ServerUtils.mobileDirect. Every exception, whether from building or sending, is swallowed, so
 * JavaScript never receives a result or an error.
 */
package com.norrelor.lmkz.modules.funclog;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norrelor.living.MainApplication;
import com.norrelor.crashreport.util.DeviceUtils;
import com.norrelor.crashreport.util.ServerUtils;

import java.util.Map;

import org.json.JSONObject;

public class FuncLogModule extends ReactContextBaseJavaModule {

    public FuncLogModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "FuncLog";
    }

    @ReactMethod
    public void sendLog(String code,
                        String domain,
                        String timestamp,
                        String value,
                        String ret) {

        // This may be null when no activity is attached, and it is passed as is to getNetworkWay.
        Activity activity = getCurrentActivity();

        try {
            MainApplication application = MainApplication.getInstance();

            ServerUtils server = ServerUtils.getInstance();
            String directServer = application.directServer;
            String directPort = application.directPort;

            String deviceId = application.deviceId;

            JSONObject object = new JSONObject();

            // The client timestamp is stored exactly as JavaScript sent it, with no parsing or
            // checking.
            object.put(ServerUtils.PayloadKey.TIMESTAMP_C.toString(), timestamp);
            object.put(ServerUtils.PayloadKey.TYPE.toString(), ServerUtils.ProtocolKey.C2S.toString());
            // The send-side timestamp is epoch milliseconds taken at build time and written as a
            // decimal string.
            object.put(ServerUtils.PayloadKey.TIMESTAMP_S.toString(), Long.toString(System.currentTimeMillis()));

            object.put(ServerUtils.PayloadKey.ID.toString(), deviceId);
            object.put(ServerUtils.PayloadKey.WAY.toString(), DeviceUtils.getNetworkWay(activity));

            object.put(ServerUtils.PayloadKey.CODE.toString(), code);
            object.put(ServerUtils.PayloadKey.DOMAIN.toString(), domain);

            try {
                // value is tried as a JSON object first, so "{\"a\":1}" is nested as the object
                // {"a":1} instead of a quoted string.
                Map json = JSON.parseObject(value, Map.class);
                JSONObject jsonObject = new JSONObject(json);
                object.put(ServerUtils.PayloadKey.VALUE.toString(), jsonObject);
            } catch (Exception e) {
                // When parsing or wrapping throws, the raw text is stored, so VALUE holds either a
                // nested object or the original string.
                object.put(ServerUtils.PayloadKey.VALUE.toString(), value);
            }

            object.put(ServerUtils.PayloadKey.RET.toString(), ret);

            // The whole record goes out as one serialized JSON string to the server and port read
            // from the application.
            server.mobileDirect(directServer, directPort, object.toString(), 10);

        } catch (Exception e) {
            /* IGNORE */
        }
    }
}
