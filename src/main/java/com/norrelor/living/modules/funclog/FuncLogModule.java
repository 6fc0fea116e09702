package com.norrelor.living.modules.funclog;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.norrelor.living.MainApplication;
import com.norrelor.lmkz.util.ServerUtils;
import com.norrelor.lmkz.util.DensityUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Bridge module "FuncLog". Each sendLog call builds one JSON message and sends it straight to the
 * direct server and port configured on MainApplication.
 */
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

        Activity activity = getCurrentActivity();

        // Any failure while building or sending is swallowed, so JavaScript never sees an error
        // from logging.
        try {
            MainApplication application = MainApplication.getInstance();

            ServerUtils server = ServerUtils.getInstance();
            String directServer = application.directServer;
            String directPort = application.directPort;

            String deviceId = application.deviceId;

            JSONObject object = new JSONObject();

            object.put(ServerUtils.MessageField.TIMESTAMP_C.toString(), timestamp);
            object.put(ServerUtils.MessageField.TYPE.toString(), ServerUtils.MessageType.C2S.toString());
            // Records two times: the client timestamp passed in from JavaScript, and the native
            // send time as a decimal string of epoch milliseconds.
            object.put(ServerUtils.MessageField.TIMESTAMP_S.toString(), Long.toString(System.currentTimeMillis()));

            object.put(ServerUtils.MessageField.ID.toString(), deviceId);
            object.put(ServerUtils.MessageField.WAY.toString(), DensityUtils.getWay(activity));

            object.put(ServerUtils.MessageField.CODE.toString(), code);
            object.put(ServerUtils.MessageField.DOMAIN.toString(), domain);

            // If value parses as a JSON object it is sent nested, so {"a":1} stays an object.
            // Otherwise it is sent as the raw string, so "abc" is kept as text.
            try {
                Map json = JSON.parseObject(value, Map.class);
                JSONObject jsonObject = new JSONObject(json);
                object.put(ServerUtils.MessageField.VALUE.toString(), jsonObject);
            } catch (Exception e) {
                object.put(ServerUtils.MessageField.VALUE.toString(), value);
            }

            object.put(ServerUtils.MessageField.RET.toString(), ret);

            server.mobileDirect(directServer, directPort, object.toString(), 10);

        } catch (Exception e) {
            /* IGNORE */
        }
    }
}
