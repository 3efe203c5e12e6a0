/*
 * Checks the ping that runs every five minutes while the player is on screen. It covers the report
 * the ping posts and then cleans, a changed playlist downloaded and swapped in, and the login and
 * clean_playlist commands the answer carries.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class PingTest extends AppTest {
    /**
     * Pings are the pack requests that carry an r parameter; the first start's pack request has
     * none.
     */
    private List<Map<String, String>> pings() {
        List<Map<String, String>> packs = server.requests("pack");
        packs.removeIf(p -> p.get("r") == null);
        return packs;
    }

    @Test
    public void everyFiveMinutesTheReportIsSentAndEmptiedByItsEcho() throws Exception {
        downloadPlaylist();
        host.run(5 * 60000 + 1000);
        assertEquals(1, pings().size());
        JSONArray first = new JSONArray(pings().get(0).get("r"));
        // The report holds more than three entries: the first has mid 0, and the second is the
        // view of item 101.
        assertTrue(first.length() > 3);
        assertEquals("0", first.getJSONObject(0).getString("mid"));
        assertEquals("101", first.getJSONObject(1).getString("mid"));
        assertEquals("view", first.getJSONObject(1).getString("type"));

        // Entries echoed back by the first ping are cleaned from the report, so the first report's
        // last entry is absent from the second.
        host.run(5 * 60000);
        assertEquals(2, pings().size());
        JSONArray second = new JSONArray(pings().get(1).get("r"));
        String last = first.getJSONObject(first.length() - 1).toString();
        for (int i = 0; i < second.length(); i++) assertFalse(second.getJSONObject(i).toString().equals(last));
    }

    @Test
    public void aChangedPlaylistIsDownloadedInTheBackgroundAndSwappedIn() throws Exception {
        recordLog();
        downloadPlaylist();
        File playlist = new File(data, "playlists/11.json");
        // Raising pid_cli from 11-1 to 11-2 and putting item 106 first makes the playlist four
        // items long.
        String changed = new String(Files.readAllBytes(playlist.toPath()), "UTF-8").replace("11-1", "11-2")
            .replace("\"items\": [", "\"items\": [{\"mid\": \"106\", \"module\": \"raldalio_image\", \"url\": \"http://media-server.example/midiaindoor/data/7/foto2.jpg\", \"duration\": \"10\"},");
        Files.write(playlist.toPath(), changed.getBytes("UTF-8"));
        host.run(5 * 60000 + 1000);
        assertTrue(log().contains("download status: finish"));
        // The download finishes while the player stays on screen; the log line [1/4] later shows
        // the new list in use.
        assertTrue(host.current() instanceof PlayerActivity);
        host.run(60000);
        assertTrue(log().contains("Atualizando Playlist..."));
        assertTrue(log().contains("[1/4] 00:00:10: raldalio_image"));
    }

    @Test
    public void aLoginCommandInThePingOpensTheLoginForm() {
        downloadPlaylist();
        server.setCommand("7", "login");
        host.run(5 * 60000 + 1000);
        assertTrue(host.runUntilShown(ConfigActivity.class, 20000));
    }

    @Test
    public void cleanPlaylistInThePingClearsTheCacheAndReturnsToTheStartScreen() {
        downloadPlaylist();
        server.setCommand("7", "clean_playlist");
        host.run(5 * 60000 + 1000);
        assertTrue(host.runUntilShown(MainActivity.class, 20000));
        assertFalse(new File(Cache.path + "playlist.json").exists());
        assertEquals(null, Functions.getUrlCache("http://media-server.example/midiaindoor/data/7/foto1.jpg"));
    }
}
