/*
 * Exposes a React Native module named RPREventEmitterOpenUrl that forwards Repro's open-URL
 * callback to JavaScript as a device event. addListener installs the callback and removeListeners
 * clears it, so at most one callback is active however many listeners JavaScript adds.
 */
package io.repro.android.reactbridge;

import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.repro.android.Repro;

public class ReproEventEmitterOpenUrl extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public ReproEventEmitterOpenUrl(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    private void sendEvent(String eventName, Object params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void addListener(String eventName) {
        // The eventName argument is ignored; each opened URI is emitted in string form under
        // __RPR__openUrlCallback.
        Repro.setOpenUrlCallback(new Repro.OpenUrlCallback() {
            @Override
            public void onOpened(Uri uri) {
                sendEvent("__RPR__openUrlCallback", uri.toString());
            }
        });
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // The count is ignored: any removal clears the callback entirely, even if other JavaScript
        // listeners remain.
        Repro.setOpenUrlCallback(null);
    }

    @Override
    public String getName() {
        return "RPREventEmitterOpenUrl";
    }
}
