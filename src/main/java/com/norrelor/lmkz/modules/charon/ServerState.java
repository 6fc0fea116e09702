package com.norrelor.lmkz.modules.charon;

import com.norrelor.living.MainApplication;

/**
 * The app's state as JavaScript reads it, and the names of the config fields that the app server
 * hands out at sign-in and getConfig hands on to JavaScript.
 */
public final class ServerState {
    public enum ConfigKey {
        EXEC_PID("execPid"),
        PUBLIC_KEY("publicKey"),
        PRIVATE_KEY("privateKey"),
        EXEC_SERVER("execServer"),
        EXEC_PORT("execPort"),
        VERSION_CODE("versionCode"),
        VERSION_NAME("versionName"),
        CHANNEL("channel"),
        PAT_URL("patUrl"),
        PAT_MD5("patMd5"),
        AD_SWITCH("adSwitch"),
        AD_KEY("adKey"),
        AD_UNIT("adUnit");

        private String label;
        ConfigKey(String s) {
            label = s;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    public static String getState() {
        return MainApplication.getInstance().getAuthState().toString();
    }
}
