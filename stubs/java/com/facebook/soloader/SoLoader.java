// Stand-in for SoLoader, which loads React Native's Android-only native libraries: the served
// soloader 0.6.0 fails in init under Robolectric (no native library folder), and nothing here
// loads native libraries.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
