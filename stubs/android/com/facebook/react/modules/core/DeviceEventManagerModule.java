// Stand-in for React Native's DeviceEventManagerModule: only its JavaScript-side emitter interface.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
