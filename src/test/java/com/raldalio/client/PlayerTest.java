/*
 * Plays downloaded or hand-written playlists in PlayerActivity. It reads the [n/total] duration:
 * module log lines and the view under R.id.full to see which item is shown, when the song pauses
 * and which items are skipped.
 */
package com.raldalio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class PlayerTest extends AppTest {
    static final String MEDIA = "http://media-server.example/midiaindoor/";

    /**
     * Returns child 0 of R.id.full, the view these tests treat as the current item.
     */
    private View shown() { return ((ViewGroup) host.current().findViewById(R.id.full)).getChildAt(0); }

    @Test
    public void itShowsTheItemsInOrderWithTheSongsInTheBackground() throws Exception {
        recordLog();
        downloadPlaylist();
        // The cached video has its own path, so its 15000 ms duration is registered here; the log
        // shows it as 00:00:15.
        ShadowMediaMetadataRetriever.addMetadata(Functions.getUrlCache(MEDIA + "data/7/video1.mp4"), MediaMetadataRetriever.METADATA_KEY_DURATION, "15000");
        PlayerActivity player = host.current();
        host.run(100);
        assertTrue(shown() instanceof ImageView);
        assertTrue(log().contains("[1/3] 00:00:10: raldalio_image"));
        assertTrue(player.mp.isPlaying());

        // 100 + 9950 = 10050 ms passes the first item's 10 s, so the video is on screen and the
        // song is paused.
        host.run(9950);
        assertFalse("paused for the muted video", player.mp.isPlaying());
        VideoView video = (VideoView) shown();
        assertTrue(log().contains("[2/3] 00:00:15: raldalio_video"));
        assertEquals(Functions.getUrlCache(MEDIA + "data/7/video1.mp4"), shadowOf(video).getVideoPath());

        host.run(15000);
        // The completion is fired by hand. ViewsControl's listener then calls next(), which brings
        // up the 8 s third image and resumes the song.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        host.run(100);
        assertTrue(shown() instanceof ImageView);
        assertTrue(log().contains("[3/3] 00:00:08: raldalio_image"));
        assertTrue(player.mp.isPlaying());
    }

    @Test
    public void itSkipsExpiredItemsAndLeavesWhenNoneCanBeShown() throws Exception {
        recordLog();
        downloadPlaylist();
        host.current().finish();
        new HoraCerta();
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // other is the next day of the week, wrapping 7 to 1; for example, today 3 gives 4, so it
        // never equals today.
        String other = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1);
        String foto = MEDIA + "data/7/foto1.jpg?1";
        // Only items 4 and 5 may show: item 1 carries expires, item 2 an expires_sweek of another
        // day, and item 3 the raldalio_rss module.
        JSONArray items = new JSONArray()
            .put(new JSONObject().put("mid", "1").put("module", "raldalio_image").put("url", foto).put("duration", "5").put("expires", "1000000000"))
            .put(new JSONObject().put("mid", "2").put("module", "raldalio_image").put("url", foto).put("duration", "5").put("expires_sweek", other))
            .put(new JSONObject().put("mid", "3").put("module", "raldalio_rss").put("url", foto).put("duration", "5"))
            .put(new JSONObject().put("mid", "4").put("module", "raldalio_image").put("url", MEDIA + "data/7/foto2.jpg?1").put("duration", "5"))
            .put(new JSONObject().put("mid", "5").put("module", "raldalio_image").put("url", foto).put("duration", "5").put("expires_sweek", today));
        Cache.createFilePlaylist(items.toString());
        host.launch(PlayerActivity.class);
        host.run(20000);
        assertTrue(log().contains("[4/5] 00:00:05: raldalio_image"));
        assertTrue(log().contains("[5/5] 00:00:05: raldalio_image"));
        for (int i = 1; i <= 3; i++) assertFalse(log().contains("[" + i + "/5]"));

        host.current().finish();
        // A list of items 1 and 3 only, neither of which shows, makes the player leave for
        // MainActivity and delete playlist.json and songs.json.
        Cache.createFilePlaylist(new JSONArray().put(items.get(0)).put(items.get(2)).toString());
        host.launch(PlayerActivity.class);
        assertTrue(host.runUntilShown(MainActivity.class, 1000));
        assertFalse(new File(Cache.path + "playlist.json").exists());
        assertFalse(new File(Cache.path + "songs.json").exists());
    }
}
