// Stand-in for React Native's ReadableNativeMap, a plain Java map here (no native accessor).
package com.facebook.react.bridge;

import java.util.HashMap;

public class ReadableNativeMap extends HashMap<String, Object> implements ReadableMap {
    public static void setUseNativeAccessor(boolean useNativeAccessor) {
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(this);
    }
}
