// Stand-in for React Native's ReactNativeHost: the app's packages. createNativeModules is this stand-in's own, the one
// step that React Native does as its instance starts: the native modules of every package, by name, for JavaScript.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ReactNativeHost {

    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();

    public Map<String, NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (ReactPackage reactPackage : getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
        return modules;
    }
}
