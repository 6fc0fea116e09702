// Stand-in for React Native's ReadableNativeArray, a plain Java list here (no native accessor).
package com.facebook.react.bridge;

import java.util.ArrayList;

public class ReadableNativeArray extends ArrayList<Object> implements ReadableArray {
    public static void setUseNativeAccessor(boolean useNativeAccessor) {
    }

    @Override
    public String getString(int index) {
        return (String) get(index);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(this);
    }
}
