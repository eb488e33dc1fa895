/*
 * Gives React Native the app's native modules, the badge module and Repro's open-URL event
 * emitter, and adds no native views.
 */
package jp.co.bradalio.airtown;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fenveren.BadgeModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.repro.android.reactbridge.ReproEventEmitterOpenUrl;

/** The app's own native modules, for React Native. */
public class AirTownPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The host maps modules by getName(), so if two modules shared a name, only the later one
        // would remain.
        return Arrays.asList(new BadgeModule(reactContext), new ReproEventEmitterOpenUrl(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
