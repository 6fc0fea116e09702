// Stand-in for react-native-picker's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.beefe.picker;

import com.facebook.react.ReactPackage;

public class PickerViewPackage implements ReactPackage {
}
