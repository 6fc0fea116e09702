// Stand-in for react-native-extra-dimensions-android's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package ca.jaysoo.extradimensions;

import com.facebook.react.ReactPackage;

public class ExtraDimensionsPackage implements ReactPackage {
}
