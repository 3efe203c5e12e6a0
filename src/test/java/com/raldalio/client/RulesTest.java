/*
 * Checks single classes against fixed input: MimeType on built headers, Reporty's clean, HoraCerta
 * before a server time is stored, and ViewsControl on a bare PlayerActivity as the template and
 * then the cached media are added.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the jobs rest on: the kept download types, the report, and a template's view. */
public class RulesTest extends AppTest {
    /**
     * Builds one Content-Type header with the given value.
     */
    private static Header[] type(String value) { return new Header[] {new BasicHeader("Content-Type", value)}; }

    @Test
    public void mimeTypeKeepsImagesVideosSongsAndTemplatesOnly() {
        // getMime cuts at the first ';' and trims, so image/jpeg; charset=binary gives image/jpeg.
        assertEquals("image/jpeg", MimeType.getMime(type("image/jpeg; charset=binary")));
        assertNull(MimeType.getMime(new Header[0]));
        assertEquals("jpg", MimeType.getFileExtensao("/x/a.jpg", type("image/jpeg")));
        assertEquals("mp4", MimeType.getFileExtensao("/x/a.mp4", type("video/mp4")));
        assertEquals("mp3", MimeType.getFileExtensao("/x/a.mp3", type("audio/mpeg")));
        assertEquals("json", MimeType.getFileExtensao("/x/tpl_a_1.json", type("application/json")));
        // Any known type other than octet-stream decides alone: text/html gives null even though
        // the name ends in .jpg.
        assertNull(MimeType.getFileExtensao("/x/a.jpg", type("text/html")));
        // octet-stream falls back on the file name, and a.png gives png, a kept extension.
        assertEquals("png", MimeType.getFileExtensao("/x/a.png", type("application/octet-stream")));
        // null headers give no type, and exe is not a kept extension, so the result is null.
        assertNull(MimeType.getFileExtensao("/x/a.exe", null));
    }

    @Test
    public void reportyCleanKeepsTheEntriesAddedAfterTheReportWasSent() throws Exception {
        Reporty reporty = new Reporty();
        reporty.add("view", new JSONObject().put("mid", "101").put("time", 1));
        reporty.add("view", new JSONObject().put("mid", "102").put("time", 2));
        // The snapshot holds two entries, each with the type that add put in.
        JSONArray sent = new JSONArray(reporty.toString());
        assertEquals("view", sent.getJSONObject(0).getString("type"));
        reporty.add("view", new JSONObject().put("mid", "103").put("time", 3));
        // clean matches entries by their JSON text, so 101 and 102 are removed and 103, added
        // after the snapshot, stays.
        reporty.clean(sent);
        JSONArray left = new JSONArray(reporty.toString());
        assertEquals(1, left.length());
        assertEquals("103", left.getJSONObject(0).getString("mid"));
    }

    @Test
    public void theClockAnswersNothingBeforeTheServerTimeIsStored() {
        // With both static timestamps zeroed, DB.HoraCerta answers null, week is null and data
        // reads 0:0.
        HoraCerta.server_timestamp = 0;
        HoraCerta.local_timestamp = 0;
        assertNull(new DB(host.app).HoraCerta());
        HoraCerta clock = new HoraCerta();
        assertNull(clock.get("week"));
        assertEquals("0:0", clock.get("data"));
    }

    @Test
    public void viewsControlShowsACachedImageAndRefusesWhatItCannotShow() throws Exception {
        // Built but not created, the activity serves as the view context and as the PlayerActivity
        // that the video listener expects.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).get();
        RelativeLayout tela = new RelativeLayout(player);
        ViewsControl view = new ViewsControl(player, tela);
        String url = "http://media-server.example/midiaindoor/data/7/foto1.jpg?1";
        JSONObject item = new JSONObject().put("module", "raldalio_image").put("url", url);
        // The folder exists but holds no template yet, so the first call returns false.
        new File(Cache.path_components).mkdirs();
        assertFalse("no template", view.CreateViews("raldalio_image", item));

        Cache.createFile("tpl_raldalio_image_1.json", "modules", "{\"view\": \"image\"}");
        assertFalse("no media", view.CreateViews("raldalio_image", item));

        // Foto1's bytes are placed under Cache.path, named by Functions.MD5 of the URL including
        // its ?1 query. That file counts as the cached media, so the third call succeeds.
        File media = new File(Cache.path + Functions.MD5(url, true));
        Files.copy(new File(System.getProperty("stubs.dir"), "data/www/midiaindoor/data/7/foto1.jpg").toPath(), media.toPath());
        assertTrue(view.CreateViews("raldalio_image", item));
        assertTrue(tela.getChildAt(0) instanceof ImageView);
    }
}
