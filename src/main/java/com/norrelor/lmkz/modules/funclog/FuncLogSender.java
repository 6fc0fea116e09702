/*
 * Reports a function log event to the direct server and port that sign-in stored on the
 * application, adding the stored device id. The other arguments pass through unchanged.
 */
package com.norrelor.lmkz.modules.funclog;

import android.content.Context;

import com.norrelor.crashreport.util.ServerUtils;
import com.norrelor.living.MainApplication;

/** Sends from native code the same message that FuncLog.sendLog sends for JavaScript. */
public final class FuncLogSender {
    public static void sendLog(Context context, String value, String domain, String timestamp, String code, String ret) {
        MainApplication application = MainApplication.getInstance();
        ServerUtils.getInstance().reportEvent(context, application.directServer, application.directPort, timestamp,
                application.deviceId, code, domain, value, ret);
    }
}
