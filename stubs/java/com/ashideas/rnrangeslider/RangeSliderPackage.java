// Stand-in for react-native-range-slider's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.ashideas.rnrangeslider;

import com.facebook.react.ReactPackage;

public class RangeSliderPackage implements ReactPackage {
}
