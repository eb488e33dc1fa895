/*
 * Checks Repro's remote config against the server's three entries and two campaigns. Local
 * defaults fill in keys the server lacks, server values win over defaults, and a fetch after
 * activation reports ALREADY_FETCHED. After forceReset, both the server values and the earlier
 * defaults are gone, new defaults apply, and a 200 ms fetch reports TIMEOUT_REACHED.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import io.repro.android.Repro;
import io.repro.android.remoteconfig.RemoteConfig;
import io.repro.android.remoteconfig.RemoteConfigListener;

public class RemoteConfigTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject("{\"remote_config\": {"
                + "\"entries\": {\"banner_color\": \"red\", \"feature.rooms\": \"on\", \"feature.lounge\": \"off\"},"
                + "\"campaigns\": [{\"campaign_id\": \"c1\", \"variant_id\": \"v1\"}, {\"campaign_id\": \"c2\", \"variant_id\": \"v2\"}]}}"));
    }

    @Test
    public void theServersValuesAreActivatedAndReadWithDefaultsAndAFetchCanTimeOut() throws Exception {
        RemoteConfig remoteConfig = Repro.getRemoteConfig();
        // "welcome" exists only among these defaults, while the server's "red" is expected to
        // override the default "blue" for "banner_color".
        remoteConfig.setDefaultsFromJsonString("{\"welcome\": \"hello\", \"banner_color\": \"blue\"}");
        launch();

        assertTrue(await(() -> server.events("___repro___get_remote_config").size() == 2));
        assertEquals("red", remoteConfig.get("banner_color").asString());
        assertEquals("hello", remoteConfig.get("welcome").asString());
        // A key found neither on the server nor among the defaults gives a value whose string is
        // null, not an exception.
        assertNull(remoteConfig.get("missing").asString());
        assertEquals("blue", remoteConfig.getLocalDefaultValue("banner_color").asString());
        // Only "feature.rooms" and "feature.lounge" match the prefix; "banner_color" does not.
        assertEquals(2, remoteConfig.getAllValuesWithPrefix("feature.").size());
        assertEquals("off", remoteConfig.getAllValues().get("feature.lounge").asString());

        AtomicReference<RemoteConfigListener.FetchStatus> status = new AtomicReference<>();
        remoteConfig.fetch(1000, status::set);
        assertTrue(await(() -> status.get() != null));
        assertEquals(RemoteConfigListener.FetchStatus.ALREADY_FETCHED, status.get());

        remoteConfig.forceReset();
        // forceReset clears both the server's "red" and the default "blue", so the key now gives
        // null.
        assertNull(remoteConfig.get("banner_color").asString());
        remoteConfig.setDefaultsFromMap(Collections.singletonMap("welcome", "again"));
        assertEquals("again", remoteConfig.get("welcome").asString());
        status.set(null);
        // With the values reset, this fetch is no longer ALREADY_FETCHED and is expected to run
        // out its 200 ms limit.
        remoteConfig.fetch(200, status::set);
        assertTrue(await(() -> status.get() != null));
        assertEquals(RemoteConfigListener.FetchStatus.TIMEOUT_REACHED, status.get());
    }
}
