// Stand-in for the iFlytek speech SDK's SpeechSynthesizer (a cloud speech service, not rebuilt
// here): the speaking is handed on to Android's TextToSpeech; the cloud account's keys have no
// service to reach here.
package com.iflytek.cloud;

import android.content.Context;
import android.speech.tts.TextToSpeech;

public class SpeechSynthesizer {
    private final TextToSpeech textToSpeech;

    private SpeechSynthesizer(Context context) {
        textToSpeech = new TextToSpeech(context, null);
    }

    public static SpeechSynthesizer createSynthesizer(Context context) {
        return new SpeechSynthesizer(context);
    }

    public void setParameter(String key, String value) {
    }

    public int startSpeaking(String text) {
        return textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
    }

    public void stopSpeaking() {
        textToSpeech.stop();
    }
}
