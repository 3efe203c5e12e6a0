/*
 * Booting with no saved configs must end on ConfigActivity with its login form visible.
 */
package com.raldalio.client;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest extends AppTest {
    @Test
    public void bootWithoutConfigsEndsOnTheLoginForm() {
        host.boot();
        assertTrue(host.runUntilShown(ConfigActivity.class, 5000));
        assertTrue(host.current().findViewById(R.id.frmLogin).isShown());
    }
}
