// Stand-in for react-native-cardview's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.kishanjvaghela.cardview;

import com.facebook.react.ReactPackage;

public class RNCardViewPackage implements ReactPackage {
}
