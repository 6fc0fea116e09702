// Stand-in for @react-native-community/viewpager's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.reactnativecommunity.viewpager;

import com.facebook.react.ReactPackage;

public class RNCViewPagerPackage implements ReactPackage {
}
