/*
 * Makes the application the React Native host, with AirTownPackage as its only package, and sets
 * up the Repro SDK when the process's Application is created.
 */
package jp.co.bradalio.airtown;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

import io.repro.android.Repro;

public class MainApplication extends Application implements ReactApplication {

    // The app's Repro token; the sources at hand do not hold the production one.
    static final String REPRO_APP_TOKEN = "a7f5c3e2-airtown-app-token";

    /**
     * Built once per application object; getPackages returns a new AirTownPackage on every call.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Collections.singletonList(new AirTownPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, after super.onCreate() and before any activity of the app starts.
        Repro.setup(this, REPRO_APP_TOKEN);
    }
}
