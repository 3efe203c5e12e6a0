/*
 * Drives ConfigActivity's login form: empty fields, a wrong password and a correct one, the
 * dialogs for an account without playlists and for a server that is down, and the timer that
 * returns to the start screen.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {
    /**
     * Fills in user and password and clicks Entrar but runs nothing; callers run the host so the
     * login request can finish.
     */
    private void login(String user, String pass) {
        ((EditText) host.current().findViewById(R.id.Login)).setText(user);
        ((EditText) host.current().findViewById(R.id.Senha)).setText(pass);
        host.current().findViewById(R.id.Entrar).performClick();
    }

    @Test
    public void loginListsThePlaylistsAndSavesTheChosenOne() throws Exception {
        host.launch(ConfigActivity.class);
        // Empty fields are refused without a request; the form is animated instead.
        login("", "");
        assertNotNull(host.current().findViewById(R.id.frmLogin).getAnimation());
        assertEquals(0, server.requests("login").size());

        // A wrong password costs one request, clears the password field and leaves the form shown.
        login("loja", "errada");
        host.run(1000);
        assertEquals(1, server.requests("login").size());
        assertEquals("", text(R.id.Senha));
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.frmLogin).getVisibility());

        login("loja", "segredo");
        host.run(1000);
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.frmList).getVisibility());
        Spinner list = (Spinner) host.current().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Index 1 is the second playlist, so the saved configs hold sid 12 with its key under
        // account 7.
        list.setSelection(1);
        host.current().findViewById(R.id.Ok).performClick();
        assertTrue(host.runUntilShown(MainActivity.class, 1000));
        JSONObject configs = new DB(host.app).getConfigs();
        assertEquals("7", configs.getString("cid"));
        assertEquals("12", configs.getString("sid"));
        assertEquals("d4e5f6", configs.getString("security_key"));
    }

    @Test
    public void noPlaylistsAndNoConnectionEachShowTheirDialog() {
        host.launch(ConfigActivity.class);
        login("vazia", "segredo");
        host.run(1000);
        assertTrue(dialogMessage().startsWith("Nenhuma playlist foi criada para o ponto."));
        assertNull(new DB(host.app).getConfigs());

        // With the server down, Configs.loggin answers an empty result, which the form turns into
        // the connection dialog.
        server.stop();
        assertEquals(0, Configs.loggin("loja", "segredo").length());
        login("loja", "segredo");
        host.run(1000);
        assertEquals("Não foi possível se conectar ao servidor!", dialogMessage());
        // The button text is back to Entrar after the failed attempt.
        assertEquals("Entrar", text(R.id.Entrar));
    }

    /**
     * Reads the message of the newest AlertDialog, so a dialog must have been shown before this is
     * called.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theLoginFormReturnsToTheStartScreenAfterFiveMinutes() {
        saveConfigs("11", "a1b2c3");
        host.launch(ConfigActivity.class);
        // The form is still ConfigActivity one second before five minutes, then MainActivity
        // within the next two seconds, which brackets the five-minute timer.
        host.run(5 * 60000 - 1000);
        assertTrue(host.current() instanceof ConfigActivity);
        assertTrue(host.runUntilShown(MainActivity.class, 2000));
    }
}
