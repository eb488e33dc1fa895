// Stand-in for React Native's ReactApplicationContext (React Native is a host program: it runs JavaScript through
// Android native libraries, which the JVM here cannot load).
// It wraps the app's Context; its one JavaScript module, the device event emitter, stands for the
// JavaScript side: it keeps each event emitted, for a test to read, and logs it.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {

    /** Each event that reached the JavaScript side: its name and its data. */
    public final List<Object[]> emittedEvents = new ArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
        Log.i("ReactNativeJS", "event " + eventName + ": " + data);
        synchronized (emittedEvents) {
            emittedEvents.add(new Object[] {eventName, data});
        }
    };

    public ReactApplicationContext(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> moduleInterface) {
        if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JavaScript module " + moduleInterface.getName());
        }
        return (T) emitter;
    }
}
