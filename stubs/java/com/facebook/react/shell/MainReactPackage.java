// Stand-in for React Native's MainReactPackage, whose core modules serve the JS engine that does not run here.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
