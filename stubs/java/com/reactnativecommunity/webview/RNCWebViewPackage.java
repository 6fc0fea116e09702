// Stand-in for react-native-webview's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
