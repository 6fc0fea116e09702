// Stand-in for react-native-video's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.brentvatne.react;

import com.facebook.react.ReactPackage;

public class ReactVideoPackage implements ReactPackage {
}
