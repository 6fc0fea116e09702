// Stand-in for react-native-gesture-handler's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
