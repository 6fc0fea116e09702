// Stand-in for the iFlytek speech SDK's SpeechUtility (a cloud speech service, not rebuilt here):
// it takes the app's settings and has no service to reach.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
