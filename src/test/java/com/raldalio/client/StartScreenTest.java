package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartScreenTest extends AppTest {
    @Test
    public void withConfigsItStartsTheServiceAfterTwoSecondsAndShowsItsMessages() throws Exception {
        saveConfigs("11", "a1b2c3");
        recordLog();
        host.launch(MainActivity.class);
        // 1900 ms is just short of the two-second delay, so there is no pack request and textView1
        // is still empty; the next 200 ms cross it, reaching 2100 ms.
        host.run(1900);
        assertEquals(0, server.requests("pack").size());
        assertEquals("", text(R.id.textView1));
        host.run(200);
        assertEquals(1, server.requests("pack").size());
        // Msg() logs each text only after showing it in textView1.
        assertTrue(log().contains("Conectando-se ao servidor...\n"));
        assertTrue(log().contains("Iniciando Download da Playlist...\n"));
    }

    @Test
    public void aCachedLoadingImageReplacesTheBundledOne() throws Exception {
        saveConfigs("11", "a1b2c3");
        host.launch(MainActivity.class);
        ImageView bundled = (ImageView) host.current().findViewById(R.id.imageView1);
        assertNull(bundled.getDrawable());
        assertNotNull(bundled.getBackground());

        File loading = new File(Cache.path_components, "loading_1797443085135.jpg");
        Files.copy(new File(data, "www/midiaindoor/data/7/loading.jpg").toPath(), loading.toPath());
        // A second launch, after the file is in the cache, shows it as the image's drawable with
        // no background, the reverse of the first launch.
        host.launch(MainActivity.class);
        ImageView cached = (ImageView) host.current().findViewById(R.id.imageView1);
        assertNotNull(cached.getDrawable());
        assertNull(cached.getBackground());
    }
}
