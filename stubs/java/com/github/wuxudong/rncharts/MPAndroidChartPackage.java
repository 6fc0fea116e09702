// Stand-in for react-native-charts-wrapper's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.github.wuxudong.rncharts;

import com.facebook.react.ReactPackage;

public class MPAndroidChartPackage implements ReactPackage {
}
