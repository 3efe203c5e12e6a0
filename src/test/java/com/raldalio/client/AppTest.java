/*
 * Base for the Robolectric tests. Before each test it copies the stubs.dir data tree into a new
 * temporary directory, starts StandInServer on that copy, creates a Host and registers a 15000 ms
 * video duration for the download file. After each test it restores System.out, then stops the
 * host and the server. Tests change what the server answers by editing files under data.
 */
package com.raldalio.client;

import com.raldalio.stub.Host;
import com.raldalio.stub.StandInServer;

import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The stand-in server on a copy of stubs/data, and the host's part, around each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected File data;
    protected StandInServer server;
    protected Host host;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new directory, so files one test edits or deletes under data do not
        // carry over to the next.
        data = Files.createTempDirectory("stand-in").toFile();
        Path from = new File(System.getProperty("stubs.dir"), "data").toPath();
        // Files.walk lists a directory before its entries, so each folder is created before any
        // file is copied into it; try-with-resources closes the walk.
        try (Stream<Path> files = Files.walk(from)) {
            // The cast turns the stream into an Iterable, so the loop body can throw the
            // IOException of Files.copy, which a forEach lambda could not.
            for (Path f : (Iterable<Path>) files::iterator) {
                // For example, from/www/a.jpg relativizes to www/a.jpg and is copied to
                // data/www/a.jpg; the root itself maps to data, and createDirectories accepts it
                // though it already exists.
                Path to = data.toPath().resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        server = StandInServer.start(data);
        host = new Host();
        // What the host's media framework reads of the downloaded video.
        ShadowMediaMetadataRetriever.addMetadata(Cache.path + "raldalio.download", MediaMetadataRetriever.METADATA_KEY_DURATION, "15000");
    }

    @After
    public void stopServer() {
        // Restored first, so output after the test no longer goes into this test's log.
        System.setOut(stdout);
        host.stop();
        server.stop();
    }

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** The app's log from here on, still printed as well. */
    protected void recordLog() throws Exception {
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();
            @Override public synchronized void write(int b) {
                synchronized (log) { log.write(b); }
                line.write(b);
                // A line goes to the console only once its newline arrives, so multibyte UTF-8
                // characters are decoded whole; a last line with no newline is recorded but never
                // printed.
                if (b == '\n') { stdout.print(new String(line.toByteArray(), StandardCharsets.UTF_8)); line.reset(); }
            }
        }, true, "UTF-8"));
    }

    protected String log() { synchronized (log) { return new String(log.toByteArray(), StandardCharsets.UTF_8); } }

    /** Downloads playlist 11 through the app, as a screen with saved configs does at start. */
    protected void downloadPlaylist() {
        saveConfigs("11", "a1b2c3");
        host.launch(MainActivity.class);
        assertTrue(host.runUntilShown(PlayerActivity.class, 60000));
    }

    protected String text(int id) { return ((TextView) host.current().findViewById(id)).getText().toString(); }

    /** The configs that ConfigActivity saves for the account "loja" and one of its playlists. */
    protected void saveConfigs(String playlist, String key) {
        new DB(RuntimeEnvironment.getApplication()).setConfigs("7", playlist, key, "1280x720x160.0x160.0x160.0");
    }
}
