package com.raldalio.stub;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * STAND-IN start: the stand-in server and the app on Robolectric, started as the system does on a
 * screen (BOOT_COMPLETED to BootUpReceiver), for start.seconds on the app's clock. The app's own
 * log is printed as it runs. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(new File(System.getProperty("stubs.dir"), "data"));
        Host host = new Host();
        try {
            host.boot();
            host.run(Long.parseLong(System.getProperty("start.seconds", "60")) * 1000);
            System.out.println("Tela em frente: " + (host.current() == null ? "nenhuma" : host.current().getClass().getSimpleName()));
        } finally {
            host.stop();
            server.stop();
        }
    }
}
