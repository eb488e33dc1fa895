/*
 * Looks up the Android advertising ID on a background thread and passes it to a caller-supplied
 * callback, or passes an empty string when ad tracking is limited or the lookup fails. It also
 * keeps a static boolean that stays false until it is loaded from the app manifest's meta-data and
 * is then read through a getter.
 */
package io.repro.android;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

final class AAIDUtil {
    private static final String METADATA_KEY_AAID_COLLECTION_FLAG = "io.repro.android.AAIDCollectionEnabled";
    /**
     * A single worker thread runs lookups one at a time, in the order they are submitted.
     */
    private static ExecutorService executor = Utils.newSingleThreadExecutor("io.repro.android.AAIDUtil");
    /**
     * Changes only when the manifest holds a Boolean under the metadata key.
     */
    private static boolean aaidCollectionFlag = false;

    interface Callback {
        void onRetrieveAAID(String aaid);
    }

    /**
     * The callback runs on the executor thread, not the caller's thread, and is never called when
     * an argument is null or the Play Services class is absent.
     */
    static void retrieveAAID(final Context context, final Callback callback) {
        if (context == null || callback == null) {
            Assert.assertFailed("context and callback should not be null");
            return;
        }

        if (!isPlayServicesAvailable()) {
            Log.v("AdvertisingIdClient not found");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The advertising ID is looked up off the calling thread.
                String aaid = "";
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (!idInfo.isLimitAdTrackingEnabled()) {
                        aaid = idInfo.getId();
                    } else {
                        Log.v("AAID is disabled");
                    }
                } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    Log.v(e.getLocalizedMessage());
                } catch (Exception e) {
                    Log.e(e.getLocalizedMessage());
                } catch (NoClassDefFoundError e) { // Avoid a crash when play-services-ads is not linked in.
                    Log.w("The lib 'play-services-ads' seems to not be linked in. AAID not available. Orig err msg: " + e.getLocalizedMessage());
                }

                // Reached on every path after the lookup, so each accepted request gets exactly
                // one callback.
                callback.onRetrieveAAID(aaid);
            }
        });
    }

    /**
     * Returns true only when the AdvertisingIdClient class can be loaded by name.
     */
    private static boolean isPlayServicesAvailable() {
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static void loadAaidCollectionFlagFromManifest() {
        Bundle bundle = Utils.getMetaData();
        if (bundle == null) {
            return;
        }

        if (!bundle.containsKey(METADATA_KEY_AAID_COLLECTION_FLAG)) {
            return;
        }

        Object value = bundle.get(METADATA_KEY_AAID_COLLECTION_FLAG);

        // A value of any other type, such as a string or an integer, is logged and ignored,
        // leaving the flag unchanged.
        if (!(value instanceof Boolean)) {
            Log.e(String.format("Invalid value set for %s: '%s'", METADATA_KEY_AAID_COLLECTION_FLAG, value));
            return;
        }

        aaidCollectionFlag = (boolean) value;

        Log.d(String.format("Loaded %s: '%b' from AndroidManifest", METADATA_KEY_AAID_COLLECTION_FLAG, aaidCollectionFlag));
    }

    static boolean getAaidCollectionFlag() {
        return aaidCollectionFlag;
    }
}
