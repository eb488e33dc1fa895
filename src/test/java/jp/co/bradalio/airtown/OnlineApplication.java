package jp.co.bradalio.airtown;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URL;
import java.util.Collections;

/**
 * The app as a device starts it: before MainApplication's own start, the host's part that Robolectric lacks is done,
 * an online network (INTERNET and VALIDATED), a fresh install, the app's own task (the one Robolectric's activities
 * run in) and Android's own HTTP stack (which sends PATCH).
 */
public class OnlineApplication extends MainApplication {

    @Override
    public void onCreate() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are set on the active network, the one the connectivity checks read.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        // First installed 60 000 ms, one minute, before now.
        info.firstInstallTime = System.currentTimeMillis() - 60_000;

        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo taskInfo = new ActivityManager.RecentTaskInfo();
        // Id 0 is the task Robolectric's activities run in.
        taskInfo.id = 0;
        shadowOf(task).setTaskInfo(taskInfo);
        shadowOf(getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(task));

        try {
            // Only http gets Android's handler; returning null leaves the JVM's default for every
            // other protocol, such as https.
            URL.setURLStreamHandlerFactory(protocol ->
                    "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // the factory can be set once per JVM
        }
        // Called last, so the SDK starts with all of the above in place.
        super.onCreate();
    }
}
