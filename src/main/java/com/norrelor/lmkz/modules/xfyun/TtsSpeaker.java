/*
 * Holds one shared speech synthesizer. init must run before setting or speak, because both use the
 * field without a null check. stop does nothing if init never ran.
 */
package com.norrelor.lmkz.modules.xfyun;

import android.content.Context;

import com.iflytek.cloud.SpeechSynthesizer;

/** 讯飞语音合成 */
public final class TtsSpeaker {
    private static SpeechSynthesizer synthesizer;

    public static void init(Context context) {
        synthesizer = SpeechSynthesizer.createSynthesizer(context);
    }

    public static void setting(String appId, String apiKey, String apiSecret) {
        synthesizer.setParameter("appid", appId);
        synthesizer.setParameter("apikey", apiKey);
        synthesizer.setParameter("apisecret", apiSecret);
    }

    public static void speak(String text) {
        synthesizer.startSpeaking(text);
    }

    public static void stop() {
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
        }
    }
}
