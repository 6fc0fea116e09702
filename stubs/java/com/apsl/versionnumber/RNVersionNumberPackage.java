// Stand-in for react-native-version-number's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.apsl.versionnumber;

import com.facebook.react.ReactPackage;

public class RNVersionNumberPackage implements ReactPackage {
}
