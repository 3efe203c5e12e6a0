/*
 * Runs a fullscreen signage loop that steps through a cached JSON playlist, rendering each item
 * through ViewsControl for its duration while a separate list of background songs plays through
 * MediaPlayer. One Runnable posted on the static handler drives the loop: next() schedules it, and
 * each run picks data[atual], skips expired or unrenderable items, logs a view entry in reporty,
 * then reschedules itself after the item's duration. A CountDownTimer sends a download_ping intent
 * to AttractiveService on a background thread at a set interval. The service answers with
 * broadcasts that AttractiveReceiver turns into the static cmd or into download flags, and the
 * loop acts on these at its next run, possibly swapping in a reloaded playlist. The "login" and
 * "fim" commands end the activity, opening ConfigActivity or MainActivity.
 */
package com.raldalio.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    /**
     * Static, so this handler and anything posted to it are shared by every instance; onDestroy
     * and next() remove the pending loop runnable from it.
     */
    protected static Handler handler = new Handler();
    /**
     * Pending command written by AttractiveReceiver and read and cleared at the start of the next
     * loop run, so a command takes effect only when the current item's delay ends.
     */
    private static String cmd = null;
    private static HoraCerta horacerta = new HoraCerta();
    private static AttractiveService service;
    /**
     * Fetched once from horacerta and kept for the life of the process, because the field is
     * static; it is matched against each item's expires_sweek list.
     */
    private static String week_day = null;
    /**
     * Replaced in onCreate by the device's maximum music stream index; the fades use it as their
     * upper bound.
     */
    protected static int mp_max_volume = 100;
    /**
     * PlaySong sets this to an eighth of mp_max_volume, so a full fade takes eight 100 ms steps.
     * For a maximum of 15 the step is 1.875, giving stream volumes 13, 11, 9 and so on after the
     * int cast.
     */
    protected static float mp_volume_step = 3;
    protected static float mp_volume = 100;
    /**
     * Playback position saved when a fade-out starts, then used by mpPlay's seekTo and reset to 0.
     */
    protected static int mp_position = 0;
    protected static boolean mp_status = false;
    /**
     * True while music is meant to stay paused; onPrepared checks it so that a song which finishes
     * preparing during a pause is paused at once.
     */
    protected static boolean mp_pause = false;

    private RelativeLayout tela;
    private Handler mHideHandler = new Handler();
    private View decorView = null;
    private final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_FULLSCREEN;
    private boolean isBound;
    private AttractiveReceiver receiver;
    private JSONArray data;
    private Reporty reporty = new Reporty();
    /**
     * Index into data of the item the loop will show on its next run.
     */
    private int atual = 0;
    private String last_item = null;
    /**
     * Lets the timer skip its first tick, which comes right after start(), so the first ping goes
     * out one interval after the activity opens.
     */
    private boolean started_time = false;
    /**
     * Last download status sent by the service; while it equals "process", pings and cache-clear
     * requests are both skipped.
     */
    private String download_status = "";
    MediaPlayer mp = new MediaPlayer();
    /**
     * Index into plt of the song that is playing; it wraps to 0 at the end of the list.
     */
    protected int current_plt = 0;
    protected String[] plt = null;
    String pls_pid = "";
    String pls_pid_cli = "";
    String pls_pid_new = "";
    String pls_pid_cli_new = "";
    /**
     * Item count from the playlist info file; pls_pos counts shown items and wraps from pls_count
     * + 1 back to 1.
     */
    int pls_count = 0;
    int pls_pos = 0;
    /**
     * Number of consecutive items that could not be shown; see the loop runnable.
     */
    protected int skipped = 0;


    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The bound service instance is kept in a static field, so it is shared by every
            // instance of this activity.
            service = ((AttractiveService.AttractiveServiceInstance) binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clean);
        Log.out("Tela Player=====================================================================================================");

        AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // From here on the fades scale against this device maximum rather than against 100.
        mp_max_volume = audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


        tela = findViewById(R.id.full);
        decorView = getWindow().getDecorView();

        try {
            decorView.setSystemUiVisibility(uiOptions);
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the user brings the system bars back, they are hidden again
                            // three seconds later by delayedHide.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                delayedHide();
                            }
                        }
                    });
        }catch (Exception e) {
            Log.out("ERROR Player.onCreate.decorView: "+e.getMessage());
        }

        try{
            // A missing, empty or unparsable playlist leaves data empty. The first loop run then
            // finds data.isNull(0) and calls fim().
            String str = Cache.readFilePlaylist();
            if (str != null && !str.isEmpty() && !str.equals("")) {
                data = new JSONArray(str);
                // A view entry with mid "0" and duration "0" marks in reporty that a playlist was
                // loaded.
                JSONObject json = new JSONObject();
                try {
                    json.put("mid", "0");
                    json.put("duration", "0");
                    json.put("time", System.currentTimeMillis());
                    reporty.add("view", json);
                } catch (JSONException e) {
                }
            } else {
                data = new JSONArray();
            }
        }catch(Exception e){
            data = new JSONArray();
        }

        try {
            String str = Cache.readFileInfoPlaylist();
            if (str != null && !str.isEmpty() && !str.equals("")) {
                JSONObject obj = new JSONObject(str);
                pls_pid = obj.has("pid")?obj.getString("pid"):"";
                pls_pid_cli = obj.has("pid_cli")?obj.getString("pid_cli"):"";
                // Starting pls_pid_cli_new equal to pls_pid_cli keeps the id-change test in the
                // loop false until the receiver reads a new id.
                pls_pid_cli_new = pls_pid_cli;
                pls_count = obj.has("count")?obj.getInt("count"):0;
            }
        }catch(Exception e){}

        JSONArray list = new JSONArray();
        try {
            String str = Cache.readFileSongs();
            if (str != null && !str.isEmpty() && !str.equals("")) {
                list = new JSONArray(str);
            }
        } catch (Exception e) {
            list = new JSONArray();
        }

        try {
            // With no songs, plt stays null and no music is started.
            if (list.length() > 0) {
                plt = new String[list.length()];
                String plt_s = "";
                for (int i = 0; i < list.length(); i++) {
                    plt[i] = Functions.getUrlCache(Functions.toURL(list.getString(i)));
                    // Builds a numbered log listing, prefixing "0" to indexes below 10.
                    plt_s += "\n    " + (i < 10 ? "0" : "") + (i + 1) + " " + plt[i];
                }
                Log.out("MediaPlayer List: " + plt_s);
            }
        }catch (Exception e){
            Log.out("ERROR MediaPlayer load Playlist: " + e.getMessage());
        }

        IntentFilter i = new IntentFilter("ATTRACTIVE_PLAYER_RECEIVER");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new AttractiveReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, registerReceiver requires an export flag; RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts sent from this app.
            registerReceiver(receiver, i, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, i);
        }

        started_time = false;
        timer.start();

        // Posts the first loop run with no delay; timer ticks and song playback run alongside it.
        next();
        // PlaySong reads plt[current_plt] itself, so the argument and the field point to the same
        // URL here.
        if(plt != null) PlaySong(plt[current_plt]);
        doBindService();
    }

    private void doBindService() {
        this.bindService(new Intent(this, AttractiveService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as the bind is requested, so doUnbindService will try to unbind even if
        // binding failed.
        isBound = true;
    }
    private void doUnbindService() {
        if (isBound) {
            this.unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Sets mp_pause and restores the stream volume to maximum before fading. If nothing is
     * playing, mpPause does nothing and the flag alone makes the next prepared song pause itself.
     */
    public void mpForcePause(){
        mp_pause = true;
        AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, mp_max_volume, 0);
        mpPause();
    }
    /**
     * Acts only while playing. It raises the stream to maximum, saves the position, then lowers
     * the volume by mp_volume_step every 100 ms and pauses once the volume reaches 0, restoring
     * the stream to maximum afterwards so other sounds are not left muted.
     */
    public void mpPause(){
        if( mp.isPlaying() ){
            mp_volume = mp_max_volume;
            AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mp_volume, 0);
            mp_position = mp.getCurrentPosition();

            // Fades the volume out step by step, then pauses and restores the volume
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mp_volume > 0) {
                        mp_volume -= mp_volume_step;
                        if(mp_volume < 0) mp_volume = 0;
                        AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)mp_volume, 0);
                        Log.out("MediaPlayer: Volume(" + (int)mp_volume + ")");

                        handler.postDelayed(this, 100);
                    }else{
                        // Reached only when mp_volume is already at or below 0, on the run after
                        // the last decrement.
                        if(mp_volume <= 0) {
                            mp.pause();
                            mp_pause = true;
                            Log.out("MediaPlayer: Paused(" + mp_position + ")");
                            AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                            audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, mp_max_volume, 0);
                            Log.out("MediaPlayer: Volume(" + mp_max_volume + ")");
                        }
                    }
                }
            });
        }
    }
    /**
     * Acts only after a pause. It sets the stream to 0, resumes from the saved position, and
     * raises the volume by one step every 100 ms until it reaches mp_max_volume, so the music
     * fades in instead of jumping to full level.
     */
    public void mpPlay(){
        if( mp_pause ){
            mp_volume = 0;
            AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) mp_volume, 0);
            Log.out("MediaPlayer: Playing(" + mp_position + ")");
            mp.seekTo(mp_position);
            mp_position = 0;
            mp.setVolume(100, 100);
            mp.start();

            // Fades the volume back in up to the maximum
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mp_volume < mp_max_volume) {
                        mp_volume += mp_volume_step;
                        if(mp_volume > mp_max_volume) mp_volume = mp_max_volume;
                        AudioManager audio_manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)mp_volume, 0);
                        Log.out("MediaPlayer: Volume(" + (int)mp_volume + ")");

                        handler.postDelayed(this, 100);
                    }
                }
            });
            // Cleared at once, before the fade-in finishes, so a following mpPause sees the player
            // as active.
            mp_pause = false;
        }
    }

    /**
     * Creates a new MediaPlayer for every song and prepares it asynchronously; the start happens
     * in onPrepared. onCompletion releases that player and calls PlaySong again, so the songs loop
     * without end.
     */
    protected void PlaySong(final String url) {
        // Recomputed on each song; with a maximum of 15 the step is 1.875.
        mp_volume_step = (float) mp_max_volume / 8;
        if(! mp_status ) {
            mp_status = true;
        }
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mp.setDataSource(plt[current_plt]);
            mp.prepareAsync();
            mp.setVolume(100,100);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    String d = "0";
                    try {
                        int t = mp.getDuration();
                        // Formats the length as mm:ss. For example, t = 200000 ms gives m = 3 and
                        // s = 200 - 180 = 20, so "03:20".
                        int m = (int) Math.floor(t / 1000 / 60);
                        int s = (t / 1000) - (m * 60);
                        d = String.format("%02d", m) + ":" + String.format("%02d", s);
                    }catch (Exception e){}
                    Log.out("MediaPlayer[" + (current_plt + 1) + "/" + plt.length + "]: " + ((plt.length > current_plt?plt[current_plt]:"null") + " | " + (mp == null?"null":d)));
                    // Covers a pause requested while the song was still preparing.
                    if(mp_pause){
                        mp.pause();
                        Log.out("MediaPlayer: Paused(start)");
                    }
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    try{
                        mp.stop();
                        mp.release();
                        // Moves to the next song. At the end of the list it wraps to 0 and reads
                        // the songs file again, so song changes take effect only at a list
                        // boundary.
                        current_plt += 1;
                        if (current_plt >= plt.length) {
                            current_plt = 0;
                            JSONArray list = new JSONArray();
                            try {
                                String str = Cache.readFileSongs();
                                if (str != null && !str.isEmpty() && !str.equals("")) {
                                    list = new JSONArray(str);
                                }
                            } catch (Exception e) {
                                list = new JSONArray();
                            }
                            try {
                                // An empty or unreadable songs file keeps the previous plt, so
                                // playback goes on with the old list.
                                if (list.length() > 0) {
                                    String[] tmp_list = new String[list.length()];
                                    String plt_s = "";
                                    for (int i = 0; i < list.length(); i++) {
                                        tmp_list[i] = Functions.getUrlCache(Functions.toURL(list.getString(i)));
                                        plt_s += "\n    " + (i < 10 ? "0" : "") + (i + 1) + " " + tmp_list[i];
                                    }
                                    Log.out("MediaPlayer List: " + plt_s);
                                    plt = tmp_list;
                                }
                            } catch (Exception e) {
                                Log.out("ERROR MediaPlayer load Playlist[2]: " + e.getMessage());
                            }
                        }
                        // A failure here is only logged, which ends the song loop until something
                        // calls PlaySong again.
                        PlaySong(plt[current_plt]);
                    }catch (Exception e){
                        Log.out("     ERROR onCompletion: [" + current_plt + "]: "+e.getMessage()+" | "+plt.length+" | "+plt[current_plt]);
                    }
                }
            });
        } catch (Exception e) {
            Log.out("    ERROR: " + e.getMessage());
        }
    }

    public class AttractiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This local cmd hides the static field; results are written back through
            // PlayerActivity.cmd.
            String cmd = intent.hasExtra("result")? intent.getStringExtra("result") : "";

            if (cmd.equals("login")) {
                PlayerActivity.cmd = "login";
            } else if (cmd.equals("reporty")) {
                try {
                    // A missing or malformed reporty extra becomes a parse error that is
                    // swallowed, leaving reporty unchanged.
                    JSONArray response = new JSONArray(intent.hasExtra("reporty")? intent.getStringExtra("reporty") : "");
                    reporty.clean(response);
                } catch (Exception e) {
                }
            }else if (cmd.equals("restart")
                    || cmd.equals("clean_modules")
                    || cmd.equals("clean_playlist")
                    || cmd.equals("clean_all")
                    || cmd.equals("reset")
                    || cmd.equals("stop")
                    ) {
                // The three clean commands first send the matching clear request to the service
                // with force set; all six commands then end the activity at the next loop run.
                if (cmd.equals("clean_modules")
                    || cmd.equals("clean_playlist")
                    || cmd.equals("clean_all")) {
                    clearCachePlaylist(cmd, true);
                }
                PlayerActivity.cmd = "fim";
            }
            else{
                // Any other result is read as a download status update.
                if (intent.hasExtra("download_status")) {
                    download_status = intent.getStringExtra("download_status");
                    Log.out("download status: " + download_status);
                    if (!download_status.isEmpty()) {
                        if (download_status.equals("finish")) {
                            // "finish" sets updating_playlist, which stops duration counting and
                            // lets the loop swap in the new playlist. The new ids read here decide
                            // when that swap happens.
                            updating_playlist = true;
                            try {
                                String str = Cache.readFileInfoPlaylist();
                                if (str != null && !str.isEmpty() && !str.equals("")) {
                                    JSONObject obj = new JSONObject(str);
                                    pls_pid_new = obj.has("pid") ? obj.getString("pid") : "";
                                    pls_pid_cli_new = obj.has("pid_cli") ? obj.getString("pid_cli") : "";
                                    Log.out("INFO NEW: \n-- pls_pid: " + pls_pid + "\n-- pls_pid_new: " + pls_pid_new + "\n--pls_pid_cli: " + pls_pid_cli + "\n--pls_pid_cli_new: " + pls_pid_cli_new + "\n--pls_count: " + pls_count);
                                }
                            } catch (Exception e) {
                            }
                        } else if (download_status.equals("error")) {
                            // "error" makes the next ping ask for a new download and send an empty
                            // report.
                            update_playlist = true;
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns null when atual is past the end or its entry is not an object.
     */
    protected JSONObject getCurrent(){
        JSONObject obj = null;
        try {
            if (!data.isNull(atual)) {
                obj = data.getJSONObject(atual);
            }
        }catch(Exception e){}
        return obj;
    }
    /**
     * Returns "" when there is no current item (the null access is caught) or when the key is
     * missing or null.
     */
    protected String getCurrent(String key){
        String str = "";
        try {
            JSONObject current = getCurrent();
            if (!current.isNull(key)) {
                return current.getString(key);
            }
        }catch(Exception e){}
        return str;
    }
    /**
     * Same lookup as getCurrent but at atual + 1, so it returns null for the last item.
     */
    protected JSONObject getNext(){
        JSONObject next = null;
        try {
            if (!data.isNull(atual + 1)) {
                next = data.getJSONObject(atual + 1);
            }
        }catch(Exception e){}
        return next;
    }
    protected String getNext(String key){
        String str = "";
        try {
            JSONObject obj = getNext();
            if(!obj.isNull(key)){
                str = obj.getString(key);
            }
        }catch(Exception e){}
        return str;
    }

    /**
     * Runs for 18000000 ms (five hours) and restarts itself in onFinish, so it keeps ticking until
     * cancel() is called. Each tick after the first starts a thread named "Ping".
     */
    private CountDownTimer timer = new CountDownTimer(18000000, Configs.player_interval_ping) {
        public void onTick(long millisUntilFinished) {
            try {
                    if (!started_time) {
                        started_time = true;
                        return;
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            updatePlaylistAndPing();
                        }
                    }, "Ping").start();

            } catch (Exception e) {
                Log.out("ERROR PING("+e.getCause()+"): " + e.getMessage());
            }
        }

        public void onFinish() {
            start();
        }
    };

    /**
     * Runs on the Ping thread. When update_playlist is set, it sends an empty report string
     * instead of reporty's contents, then clears the flag and the duration counter so counting
     * starts again.
     */
    protected void updatePlaylistAndPing() {
        if (download_status.equals("process")) {
            return;
        }
        try  {
            Intent intent = new Intent("ATTRACTIVE_SERVICE", null, this, AttractiveService.class);
            intent.putExtra("cmd", "download_ping");
            intent.putExtra("reporty", ( (! download_status.equals("process") && update_playlist)? "" : reporty.toString()) );
            if(update_playlist) { update_playlist = false; total_duration = 0;}
            startService(intent);
        } catch (Exception e) {
            Log.out("ERROR updatePlaylistAndPing: " + e.getMessage());
        }
    }

    protected void clearCachePlaylist() {
        clearCachePlaylist("clear_cache", false);
    }
    /**
     * Maps receiver command names to service commands and passes any other action through
     * unchanged; for example, the no-argument overload sends "clear_cache" with force false.
     */
    protected void clearCachePlaylist(String action, boolean force) {
        if (download_status.equals("process")) {
            return;
        }
        try {
            Intent intent = new Intent("ATTRACTIVE_SERVICE", null, this, AttractiveService.class);
            String f = null;
            if (action.equals("clean_playlist")) {
                f = "clear_cache";
            } else if (action.equals("clean_modules")) {
                f = "clear_modules";
            } else if (action.equals("clean_all")) {
                f = "clear_all";
            }
            intent.putExtra("cmd", f != null ? f : action);
            intent.putExtra("force", force);
            startService(intent);
        } catch (Exception e) {
            Log.out("ERROR clearCachePlaylist: " + e.getMessage());
        }
    }



    /**
     * Main playback loop. Each run handles a pending command, wraps atual, drops expired items,
     * renders the current item, logs it, and schedules the next run through next(). It rescheduled
     * itself with no delay after a skip, or after the item's duration when something is shown.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (cmd != null) {
                    if (cmd.equals("login")) {
                        cmd = null;
                        login();
                        return;
                    } else if (cmd.equals("fim")) {
                        cmd = null;
                        fim();
                        return;
                    }
                    // Any other command is dropped.
                    cmd = null;
                }
                // Wraps to the first item once the index passes the end, including after a
                // playlist swap.
                if (atual >= data.length()) {
                    atual = 0;
                }

                if (data.isNull(atual)) {
                    fim();
                    return;
                }

                JSONObject obj = data.getJSONObject(atual);

                // Expiry values are epoch seconds and are compared with now / 1000 below; expires
                // takes priority over expires_end.
                long expires = 0;
                try {
                    if (!obj.isNull("expires")) {
                        expires = obj.getLong("expires");
                    } else if (!obj.isNull("expires_end")) {
                        expires = obj.getLong("expires_end");
                    }
                    if (week_day == null) {
                        week_day = horacerta.get("week");
                    }

                    // Items restricted to other weekdays are treated as expired
                    if (week_day != null) {
                        if (!obj.isNull("expires_sweek")) {
                            String sweek = obj.getString("expires_sweek");
                            // Wrapping in commas makes the match exact. For "1,3" the test looks
                            // for ",3," inside ",1,3,", so a week value of "13" would not match. A
                            // value of 1 lies in the past, so the item is skipped.
                            sweek = "," + sweek + ",";
                            if (sweek.indexOf("," + week_day + ",") == -1) {
                                expires = 1;
                            }
                        }
                    }
                }catch (Exception e){
                    // Any parse error marks the item as not expiring, which also drops a weekday
                    // restriction.
                    expires = 0;
                }

                Long now = System.currentTimeMillis();
                Long now_ext = 0L;
                try {
                    now_ext = Long.valueOf(horacerta.get());
                    // The horacerta time is used only when it is not earlier than the device
                    // clock.
                    if(now_ext >= now) now = now_ext;
                } catch (Exception e1) {
                    Log.out("ERROR HoraCerta(expires): " + e1.getMessage());
                    e1.printStackTrace();
                }

                if (expires > 0 && (int) (now / 1000) >= expires) {
                    // Expired items are skipped with no delay and are not counted in skipped.
                    atual += 1;
                    next();
                    return;
                }

                String module = obj.getString("module");
                final ViewsControl view = new ViewsControl(PlayerActivity.this, tela);
                PlayerActivity.this.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // Short-circuit order means CreateViews builds the item's views only after the
                // template and device-clock expiry checks pass.
                if (!Cache.hasTemplate(module)
                        || (!obj.isNull("expires") && (int)(System.currentTimeMillis()/1000) >= obj.getLong("expires"))
                        || !view.CreateViews(module, obj)
                ) {
                    // skipped counts consecutive items that could not be shown, and any success
                    // resets it. Once it reaches the playlist length, the cached playlist and song
                    // list are deleted and the player exits.
                    atual += 1;
                    skipped += 1;
                    // Every item failed: drop the cached playlist and songs
                    if( skipped >= data.length() ){
                        File file = new File(Cache.path + "playlist.json");
                        if (file.exists()) {
                            if (file.delete()) {
                                Log.out("Arquivo:\"playlist.json\" excluido!");
                            } else {
                                Log.out("Arquivo:\"playlist.json\" impossível excluir!");
                            }
                        }
                        File file2 = new File(Cache.path + "songs.json");
                        if (file2.exists()) {
                            if (file2.delete()) {
                                Log.out("Arquivo:\"songs.json\" excluido!");
                            } else {
                                Log.out("Arquivo:\"songs.json\" impossível excluir!");
                            }
                        }
                        fim();
                        return;
                    }
                    next();
                    return;
                } else {
                    // A shown item resets the run of consecutive failures.
                    if( skipped > 0 ) skipped = 0;
                    int duration = 0;
                    last_item = module;
                    // These four module names count as video items, which get the video duration
                    // and an extra 30 seconds.
                    boolean play_video = last_item.equalsIgnoreCase("raldalio_video")
                            || last_item.equalsIgnoreCase("raldalio_groupvideo")
                            || last_item.equalsIgnoreCase("default_video")
                            || last_item.equalsIgnoreCase("default_groupvideo");

                    // An item whose mudo is "1" plays without background music. A muted video at
                    // index 0 forces a pause, because no earlier item scheduled one.
                    boolean mp_play = !getCurrent("mudo").equals("1");

                    if (mp_play) {
                        mpPlay();
                    }else{
                        if(play_video && atual == 0) {
                            mpForcePause();
                        }
                    }
                    String next_module = getNext("module");
                    // Inverted flag: "0" means the next item has mudo "1". So when the next item
                    // is a muted video, the music fades out just before the current item ends. For
                    // duration 10 the delay is (10 - 1) * 1000 - 300 = 8700 ms.
                    String next_mudo = getNext("mudo").equals("1") ? "0" : "1";
                    String d_duration_current = getCurrent("duration");
                    if (!d_duration_current.isEmpty() && (next_module.equalsIgnoreCase("raldalio_video") || next_module.equalsIgnoreCase("raldalio_groupvideo") || next_module.equalsIgnoreCase("default_video") || next_module.equalsIgnoreCase("default_groupvideo")) && next_mudo.equals("0")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mpPause();
                            }
                        }, (Integer.valueOf(d_duration_current) - 1) * 1000 - 300);
                    }

                    delayedHide();

                    try {
                        duration = obj.getInt("duration") * 1000;
                    } catch (Exception e2) {
                        // Missing or non-numeric durations fall back to 20 seconds.
                        duration = 20000;
                    }
                    // A video's real length, as reported by the views, overrides the configured
                    // duration.
                    if (play_video && view.getDurationVideo() > 0) {
                        duration = view.getDurationVideo();
                    }

                    // Builds an HH:mm:ss label by putting the seconds on today's midnight; lenient
                    // Calendar rolls them over, so 95 s gives "00:01:35".
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH),
                            0, 0, duration / 1000);
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                    String end = sdf.format(calendar.getTime());

                    // Pads the position to the width of the item count, for example "03/12".
                    Log.out(horacerta.get("datetime") + " [" + String.format("%0" + String.valueOf(data.length()).length() + "d", atual + 1) + "/" + data.length() + "] " + end + ": " + last_item);

                    if (play_video) {
                        // Writes the actual video length back to the item so the report below
                        // records it.
                        obj.put("duration", duration / 1000);
                    }

                    JSONObject json = new JSONObject();
                    json.put("time", System.currentTimeMillis());
                    json.put("mid", obj.getString("mid"));
                    json.put("duration", obj.getString("duration"));
                    reporty.add("view", json);

                    atual += 1;
                    pls_pos += 1;
                    if (pls_pos > pls_count) pls_pos = 1;
                    // Video items get 30 extra seconds on top of their length before the next run.
                    next(play_video ? duration + 30000 : duration);

                    prepareUpdate( duration );

                    // Once the shown seconds reach Configs.player_interval_pack, the next ping
                    // asks for a new download.
                    if (!updating_playlist && total_duration >= Configs.player_interval_pack) {
                        update_playlist = true;
                        total_duration = 0;
                    } else if (updating_playlist && (!pls_pid_cli_new.isEmpty()
                            && !pls_pid_cli.equals(pls_pid_cli_new)
                            && pls_pos >= pls_count
                            || atual >= data.length())) {
                        updating_playlist = false;
                        loadUpdatedPlaylist();
                        atual = 0;
                    }
                }
            } catch (Exception e) {
                // Any error in a run ends the activity through fim().
                Log.out("ERROR Thread Next: " + e.getMessage());
                e.printStackTrace();
                fim();
            }
        }
    };

    /**
     * True from a "finish" download status until the new playlist is loaded; while it is set,
     * prepareUpdate stops counting.
     */
    boolean updating_playlist = false;
    boolean update_playlist = false;
    /**
     * Seconds of content shown since the last update request.
     */
    int total_duration = 0;

    // Re-applies the hidden system bars after they have been shown
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                decorView.setSystemUiVisibility(uiOptions);
            } catch (Exception e) {
                Log.out("ERROR 2: " + e.getMessage());
            }
        }
    };

    public void prepareUpdate(int duration ){
        // Stops counting while a finished download waits to be swapped in.
        if(updating_playlist) return;
        total_duration += duration/1000;
    }

    /**
     * Replaces data only when the reread playlist has a non-null first entry; otherwise the old
     * playlist keeps playing. It also reloads the ids and count, and when a download status is
     * known it logs a marker view and sends the default cache-clear request to the service.
     */
    public void loadUpdatedPlaylist(){
        JSONArray json = new JSONArray();
        try {
            String str = Cache.readFilePlaylist();
            if (str != null && !str.isEmpty() && !str.equals("")) {
                json = new JSONArray(str);
            }
        } catch (Exception e) {
            json = new JSONArray();
            Log.out("ERROR loadUpdatedPlaylist: " + e.getMessage());
            e.printStackTrace();
        }
        if(! json.isNull(0) ){
            Log.out("Atualizando Playlist...");
            data = json;

            try {
                String str = Cache.readFileInfoPlaylist();
                if (str != null && !str.isEmpty() && !str.equals("")) {
                    JSONObject obj = new JSONObject(str);
                    pls_pid = obj.has("pid") ? obj.getString("pid") : "";
                    pls_pid_cli = obj.has("pid_cli") ? obj.getString("pid_cli") : "";
                    // pls_pid_cli_new is not updated here, so after the reload it may equal or
                    // differ from pls_pid_cli.
                    pls_count = obj.has("count") ? obj.getInt("count") : 0;
                }
            } catch (Exception e) {
            }

            if (!download_status.isEmpty()) {
                JSONObject json2 = new JSONObject();
                try {
                    json2.put("mid", "0");
                    json2.put("duration", "0");
                    json2.put("time", System.currentTimeMillis());
                    reporty.add("view", json2);
                } catch (Exception e) {
                    Log.out("ERROR loadUpdatedPlaylist: " + e.getMessage());
                    e.printStackTrace();
                }

                clearCachePlaylist();
            }
        }
    }

    public void next() {
        next(0);
    }

    public void next(int time) {
        try {
            // Removing first keeps at most one loop run pending, so an early call replaces the
            // scheduled one.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, time); // define o tempo em milisegundos

        } catch (Exception e) {
            Log.out("ERROR 3: " + e.getMessage());
            fim();
        }
    }

    /**
     * Restarts a three-second countdown before the system bars are hidden again; repeated calls
     * push it back.
     */
    private void delayedHide() {
        try {
            mHideHandler.removeCallbacks(mHideRunnable);
            mHideHandler.postDelayed(mHideRunnable, 3000);
        } catch (Exception e) {
            Log.out("ERROR 3: " + e.getMessage());
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.out("onDestroy: PlayerActivity");
        doUnbindService();
        // The cleanup is posted to the shared handler, so it runs after onDestroy returns.
        // receiver is null when fim() or login() has already unregistered it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                timer.cancel();
                handler.removeCallbacks(runnable);
                mHideHandler.removeCallbacks(mHideRunnable);
                if(mp.isPlaying()) mp.stop();
                if(receiver != null) unregisterReceiver(receiver);
            }
        });
    }

    /**
     * Cancels the timer, unregisters the receiver and nulls it so onDestroy does not unregister it
     * twice, then opens MainActivity with no transition and finishes this activity.
     */
    private void fim() {
        timer.cancel();
        unregisterReceiver(receiver);
        receiver = null;
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Same teardown as fim(), but opens ConfigActivity.
     */
    private void login() {
        timer.cancel();
        unregisterReceiver(receiver);
        receiver = null;
        Intent intent = new Intent(getBaseContext(), ConfigActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

}
