package com.raldalio.client;

import com.raldalio.stub.Host;
import com.raldalio.stub.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        data = Files.createTempDirectory("stand-in").toFile();
        Path from = new File(System.getProperty("stubs.dir"), "data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        server = StandInServer.start(data);
        host = new Host();
    }

    @After
    public void stopServer() {
        host.stop();
        server.stop();
    }

    /** The configs that ConfigActivity saves for the account "loja" and one of its playlists. */
    protected void saveConfigs(String playlist, String key) {
        new DB(RuntimeEnvironment.getApplication()).setConfigs("7", playlist, key, "1280x720x160.0x160.0x160.0");
    }
}
