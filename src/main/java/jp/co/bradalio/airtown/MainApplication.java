package jp.co.bradalio.airtown;

import android.app.Application;

import io.repro.android.Repro;

public class MainApplication extends Application {

    // The app's Repro token; the sources at hand do not hold the production one.
    static final String REPRO_APP_TOKEN = "a7f5c3e2-airtown-app-token";

    @Override
    public void onCreate() {
        super.onCreate();
        Repro.setup(this, REPRO_APP_TOKEN);
    }
}
