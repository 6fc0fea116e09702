/*
 * Tests the EntryServer bridge module and the application cache behind it. Stored requests read
 * back for JavaScript, and cache entries keep their first creation time and expire when ttlMillis
 * is 0. Sign-in state and config appear as JavaScript sees them. doConnect checks URLs against the
 * test server, and updateVersion opens ReleaseActivity with code and channel extras.
 */
package com.norrelor.living;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.WritableMap;
import com.norrelor.lmkz.ReleaseActivity;
import com.norrelor.lmkz.modules.charon.EntryServerModule;
import com.norrelor.lmkz.util.cache.MemoryCache;

import java.lang.reflect.Field;

import org.junit.Test;

public class EntryServerTest extends AppTest {

    @Test
    public void requestsAreCachedForJs() {
        EntryServerModule entry = module("EntryServer");
        // One stored string comes back from both getRequest and getService under the same key.
        entry.setRequest("lesson", "{\"id\":1}");
        Result request = new Result();
        Result service = new Result();
        entry.getRequest("lesson", request);
        entry.getService("lesson", service);
        assertEquals("{\"id\":1}", request.value);
        assertEquals("{\"id\":1}", service.value);
    }

    @Test
    public void cacheEntriesExpireAndKeepTheirFirstTime() throws Exception {
        // The cache is a private field of MainApplication, so the test reads it by reflection.
        Field field = MainApplication.class.getDeclaredField("cache");
        field.setAccessible(true);
        MemoryCache<String, String> cache = (MemoryCache<String, String>) field.get(app);
        app.putCached("a", "1");
        long created = cache.entries.snapshot().values().iterator().next().createTime;
        // The pause means a new timestamp would differ from the first, so an overwritten
        // createTime would fail the next check.
        Thread.sleep(5);
        app.putCached("a", "2");
        assertEquals(created, cache.entries.snapshot().values().iterator().next().createTime);
        assertEquals("2", app.getCached("a"));

        // With a TTL of 0 an entry is already expired: getCached returns null and the map ends
        // empty.
        cache.ttlMillis = 0;
        app.putCached("a", "3");
        assertNull(app.getCached("a"));
        assertEquals(0, cache.entries.size());
    }

    @Test
    public void stateAndConfigAfterSignIn() throws Exception {
        startServer();
        signIn();
        EntryServerModule entry = module("EntryServer");
        Object[][] state = new Object[1][];
        // getState answers through a callback whose first argument is null and whose second is the
        // state name, here "authpass" after sign-in.
        entry.getState(args -> state[0] = args);
        assertEquals(null, state[0][0]);
        assertEquals("authpass", state[0][1]);

        Result config = new Result();
        entry.getConfig(config);
        WritableMap map = (WritableMap) config.value;
        assertEquals("sample-public-key", map.getString("publicKey"));
        assertEquals("official", map.getString("channel"));
        assertEquals(false, map.toHashMap().get("adSwitch"));
        // 13 entries, as many as ConfigKey has names; adSwitch comes back false from the sample
        // server data.
        assertEquals(13, map.toHashMap().size());
    }

    @Test
    public void doConnectReportsTheConnection() throws Exception {
        startServer();
        EntryServerModule entry = module("EntryServer");
        // Takes the sign-in service that MainActivity started, so the next started service is the
        // one doConnect asks for.
        shadowOf(app).getNextStartedService();
        // doConnect only asks Android to start WebService; runService runs that command. A file
        // the server has answers with 200, which gives CONNECTED.
        entry.doConnect("http://127.0.0.1:18731/files/living-2.apk");
        runService(shadowOf(app).getNextStartedService());
        await(() -> app.getAuthState() == MainApplication.AppState.CONNECTED);

        // A path the server does not have answers with a status other than 200, which WebService
        // reports as CONNECTFAIL.
        entry.doConnect("http://127.0.0.1:18731/files/missing");
        runService(shadowOf(app).getNextStartedService());
        await(() -> app.getAuthState() == MainApplication.AppState.CONNECTFAIL);
    }

    @Test
    public void updateVersionOpensTheReleaseScreen() {
        EntryServerModule entry = module("EntryServer");
        // Version code and channel are passed on unchanged as extras of the ReleaseActivity
        // intent.
        entry.updateVersion("2", "official");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ReleaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("code"));
        assertEquals("official", intent.getStringExtra("channel"));
    }
}
