// Stand-in for @react-native-community/async-storage's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {
}
