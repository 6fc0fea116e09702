// Stand-in for react-native-vector-icons' package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}
