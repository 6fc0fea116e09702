// Stand-in for react-native-popover-menu's package: no JS runs here to use its native parts, so it is a plain package with no modules and no views.
package ui.popovermenu;

import com.facebook.react.ReactPackage;

public class RNPopoverMenuPackage implements ReactPackage {
}
