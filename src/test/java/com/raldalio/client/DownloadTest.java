/*
 * Runs the download job against StandInServer. A first start fetches the pack, modules, song and
 * media, and a later start fetches only what is missing. Further tests cover an unreadable video,
 * a list without modules, a server that is down and an empty playlist.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.raldalio.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class DownloadTest extends AppTest {
    static final String MEDIA = "http://media-server.example/midiaindoor/";

    @Test
    public void startDownloadsThePlaylistAndOpensThePlayer() throws Exception {
        downloadPlaylist();

        // The first start makes a single pack request, and the server clock is stored by then.
        assertEquals(1, server.requests("pack").size());
        assertNotNull(new DB(host.app).HoraCerta());
        assertTrue(new File(Cache.path + "modules/info.json").exists());
        assertNotNull(Cache.readFileSongs());
        assertEquals(3, new JSONArray(Cache.readFilePlaylist()).length());
        // Each kept file is cached: the item media, a module image and the song.
        for (String url : new String[] {"data/7/foto1.jpg", "data/7/video1.mp4", "modules/clima/sol.png", "data/7/musica1.mp3"})
            assertNotNull(url, Functions.getUrlCache(MEDIA + url));
        assertTrue(Cache.hasTemplate("raldalio_image") && Cache.hasTemplate("raldalio_video"));
        assertFalse(Cache.getUrlImageLoading().isEmpty());
        // MimeType keeps no pdf type, so manual.pdf is not cached.
        assertNull(Functions.getUrlCache(MEDIA + "data/7/manual.pdf"));
        assertEquals("[\"101\",\"102\",\"103\",\"105\"]", server.requests("down").get(0).get("r"));

        // The second start adds one pack request and exactly one get, for manual.pdf, the only
        // file the first run did not keep.
        int gets = server.requests("get").size();
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        host.run(10000);
        assertEquals(2, server.requests("pack").size());
        assertEquals(gets + 1, server.requests("get").size());
        assertTrue(server.requests("get").get(gets).get("path").endsWith("manual.pdf"));
    }

    @Test
    public void anUnreadableVideoIsDeletedAndOneWithoutDurationKept() throws Exception {
        // reset drops the duration that AppTest registered, then the retriever is made to throw
        // for the download file, so the video is deleted instead of cached.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Cache.path + "raldalio.download"), new IllegalArgumentException("corrompido"));
        downloadPlaylist();
        assertNull(Functions.getUrlCache(MEDIA + "data/7/video1.mp4"));

        // With the exception gone and no duration registered, the next start fetches the video
        // again and keeps it.
        ShadowMediaMetadataRetriever.reset();
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        host.run(10000);
        assertNotNull(Functions.getUrlCache(MEDIA + "data/7/video1.mp4"));
    }

    @Test
    public void aDownloadListWithoutModulesGetsItsLastFile() throws Exception {
        // The templates and the loading image are removed from the server's copy before playlist
        // 12 is used; the test then waits up to 10 s for a request for foto2.jpg.
        for (File tpl : new File(data, "templates").listFiles()) tpl.delete();
        new File(data, "www/midiaindoor/data/7/loading.jpg").delete();
        saveConfigs("12", "d4e5f6");
        host.launch(MainActivity.class);
        assertTrue(host.runUntil(() -> server.requests("get").stream().anyMatch(r -> r.get("path").endsWith("foto2.jpg")), 10000));
    }

    @Test
    public void withoutServerItRetriesThenPlaysTheCache() throws Exception {
        // The server is down before launch. Within five minutes the screen shows the connection
        // message and the log shows the 10 second retry.
        server.stop();
        saveConfigs("11", "a1b2c3");
        recordLog();
        host.launch(MainActivity.class);
        assertTrue(host.runUntil(() -> text(R.id.textView1).startsWith("No momento não foi possível se conectar ao servidor!"), 5 * 60000));
        assertTrue(log().contains("Falha na conexão... Tentando novamente em 10 segundos"));

        // A new server runs on the same data; assigning the field lets stopServer stop it.
        server = StandInServer.start(data);
        assertTrue(host.runUntilShown(PlayerActivity.class, 120000));

        // The server is down again, but the first download is cached now, so the app starts the
        // player from the cache.
        server.stop();
        host.launch(MainActivity.class);
        assertTrue(host.runUntilShown(PlayerActivity.class, 5 * 60000));
        assertTrue(log().contains("Não foi possível se Conectar ao Servidor. Iniciando Cache..."));
    }

    @Test
    public void anEmptyPlaylistIsAskedForAgainLater() throws Exception {
        File playlist = new File(data, "playlists/11.json");
        Files.writeString(playlist.toPath(), "{\"pid\": \"11\", \"pid_cli\": \"11-2\", \"items\": [], \"songs\": []}");
        saveConfigs("11", "a1b2c3");
        host.launch(MainActivity.class);
        host.run(5000);
        assertEquals("Playlist Vazia!\nEm alguns instantes tentaremos novamente", text(R.id.textView1));
        // After five more minutes, a second pack request asks for the playlist again.
        host.run(5 * 60000);
        assertEquals(2, server.requests("pack").size());
    }
}
