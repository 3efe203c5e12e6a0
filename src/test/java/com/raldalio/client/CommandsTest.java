/*
 * server.setCommand makes the server's answer for account 7 carry a command, and each test checks
 * what the app does with it: clean_all, reset or stop.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

/** Commands a pack answer carries for the screen. */
public class CommandsTest extends AppTest {
    @Test
    public void cleanAllClearsTheCacheAndDownloadsEverythingAgain() throws Exception {
        downloadPlaylist();
        File stale = new File(Cache.path, "antigo.jpg");
        stale.createNewFile();
        // Baseline of file requests from the first download. After clean_all every file is fetched
        // again, so the count doubles; for example, 5 becomes 10.
        int gets = server.requests("get").size();

        server.setCommand("7", "clean_all");
        host.app.startService(new Intent(host.app, AttractiveService.class).putExtra("cmd", "start"));
        host.run(10000);
        assertTrue(!stale.exists());
        assertEquals(2 * gets, server.requests("get").size());
        assertNotNull(Functions.getUrlCache("http://media-server.example/midiaindoor/data/7/foto1.jpg"));
    }

    @Test
    public void resetForgetsTheConfigsAndOpensTheLoginForm() {
        saveConfigs("11", "a1b2c3");
        server.setCommand("7", "reset");
        host.launch(MainActivity.class);
        assertTrue(host.runUntilShown(ConfigActivity.class, 5000));
        // reset deletes the saved configs, so getConfigs answers null.
        assertNull(new DB(host.app).getConfigs());
    }

    @Test
    public void stopFreezesTheStartScreen() {
        saveConfigs("11", "a1b2c3");
        server.setCommand("7", "stop");
        host.launch(MainActivity.class);
        host.run(5000);
        assertEquals("Congelado!", text(R.id.textView1));
        // No get request is made, so with stop nothing is downloaded.
        assertEquals(0, server.requests("get").size());
    }
}
