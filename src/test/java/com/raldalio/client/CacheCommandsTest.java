/*
 * Starts AttractiveService with a cmd extra and checks which cache files each command removes. The
 * commands run in order on one download, so each later command finds what the earlier ones left.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

/** The commands the service takes for its cache. */
public class CacheCommandsTest extends AppTest {
    static final String FOTO = "http://media-server.example/midiaindoor/data/7/foto1.jpg";

    /**
     * force goes as a boolean extra, and the 100 ms run gives the service time to handle the
     * command before the asserts.
     */
    private void command(String cmd, boolean force) {
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", cmd).putExtra("force", force));
        host.run(100);
    }

    @Test
    public void clearCommandsDeleteWhatTheyName() throws Exception {
        downloadPlaylist();
        host.current().finish();
        File stale = new File(Cache.path, "antigo.jpg");
        stale.createNewFile();

        // Without force the stray file is removed, while the cached media and the playlist stay.
        command("clear_cache", false);
        assertFalse(stale.exists());
        assertNotNull(Functions.getUrlCache(FOTO));
        assertNotNull(Cache.readFilePlaylist());

        command("clear_cache", true);
        assertNull(Functions.getUrlCache(FOTO));
        assertNull(Cache.readFilePlaylist());

        // Module files go, while the songs folder keeps its one downloaded song until clear_all.
        command("clear_modules", false);
        assertEquals(0, new File(Cache.path_components).listFiles().length);
        assertEquals(1, new File(Cache.path_songs).listFiles().length);

        command("clear_all", false);
        assertEquals(0, new File(Cache.path_songs).listFiles().length);
    }

    @Test
    public void noClearRunsWhileADownloadIsInProgress() throws Exception {
        saveConfigs("11", "a1b2c3");
        File stale = new File(Cache.path_components, "antigo.png");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // Both intents are queued before the host runs, so clear_all arrives while download_pack
        // is under way; the stray file survives and only one down request is made.
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "download_pack"));
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "clear_all"));
        host.run(0);
        assertTrue(stale.exists());
        assertEquals(1, server.requests("down").size());
    }

    @Test
    public void reportyPostsTheReportItIsGiven() {
        saveConfigs("11", "a1b2c3");
        // The r parameter of the pack request must equal the report string exactly.
        String report = "[{\"mid\":\"101\",\"duration\":\"10\",\"time\":1,\"type\":\"view\"}]";
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "reporty").putExtra("reporty", report));
        host.run(1000);
        assertEquals(report, server.requests("pack").get(0).get("r"));
    }
}
