package com.raldalio.client;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IntentService subclass whose onStartCommand is overridden without calling the superclass.
 * Intents are therefore handled directly on the calling thread, and the worker-thread
 * onHandleIntent receives nothing. Bound clients reach the service itself through
 * AttractiveServiceInstance.
 */
public class AttractiveService extends IntentService
{
    /**
     * One HTTP client held as a static field, so every instance shares it. The constructor sets
     * its user agent and onDestroy cancels its requests, which affects requests started by any
     * instance.
     */
    public  static  AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Playlist that was in the cache before the current reply, reloaded from
     * Cache.readFilePlaylist() by the response handlers. It is the fallback when the new playlist
     * yields no playable items, and the keep-list when pruning after a pack that needed no
     * downloads.
     */
    public      JSONArray                   pls_old = null;
    /**
     * Playlist array from the latest reply. It is emptied on failure or when the reply lacks it,
     * and walked at the end of the download chain to decide which items are playable.
     */
    private     JSONArray                   pls_new = new JSONArray();
    /**
     * Server-time record read from DB just before a newer server time is stored, so it holds the
     * previous sync. Its "server" value is the threshold that each queued file's "upd" time is
     * compared against to decide on a re-download.
     */
    private     JSONObject                  last_horacerta = null;
    /**
     * Created while the service is constructed, so it posts to that thread's looper.
     * runnableDownload and RunnableReporty both run through it, which serialises the download
     * steps.
     */
    protected   Handler                     handler = new Handler();
    /**
     * Screen dimensions loaded once from DB in iniciar(). While this is null or lacks "w" or "h",
     * downloaded images skip the resize step.
     */
    protected   JSONObject                  screen = null;
    /**
     * Client id from the DB configs, passed to Functions.isLoadingURL to recognise loading images.
     * It stays null until iniciar() has run.
     */
    private     String                      cid = null;
    /**
     * Cleared when a new playlist is accepted and set once the first pass of runnableDownload
     * finds pending files. It is sent as the "updated" extra of every ResponseBackground
     * broadcast.
     */
    private     boolean                     updated = false;
    /**
     * Download queue keyed "0", "1", ... in insertion order by add(). Each value holds "url",
     * "file" (the target path) and "upd" (a time string). It is replaced with a new object before
     * each refill and when the chain ends.
     */
    JSONObject                              download = new JSONObject();
    /**
     * Cursor into download, pointing at the next entry to fetch. It is incremented before the
     * async request starts, so during progress callbacks it is one past the file in flight.
     */
    int                                     downloadIndex = 0;
    /**
     * Whole-queue progress text, computed when a file is taken from the queue and reused by that
     * file's completion messages.
     */
    String                                  progress = null;
    /**
     * The single Binder handed out by onBind for every bind.
     */
    private IBinder binder = new AttractiveServiceInstance();

    /**
     * Set by a clean_* server command or by the "download_force" intent. In this class it is read
     * only to fill the "force" extra of ResponseBackground.
     */
    protected boolean                       download_force = false;
    /**
     * Blocks a new pack request in onStartCommand and makes clearCacheModules, clearCachePlaylist
     * and clearCacheSongs return without touching files. It is cleared when the chain ends, when
     * no file is pending, or when a reply brings nothing to download.
     */
    protected boolean                       download_in_progress = false;
    protected boolean                       download_stop = false;
    protected boolean                       background_process = false;
    /**
     * Set by a down_pack reply and cleared by a RunnableReporty reply or a finished chain. The
     * cache-pruning steps in runnableDownload run only while it is true, so chains started by
     * RunnableReporty do not prune.
     */
    public    boolean                       is_down_pack = false;

    /**
     * Consecutive failed pack requests counted in down_pack.onFailure and compared with
     * Configs.server_repeat_connect. It is reset by a successful reply or when the no-cache retry
     * branch starts.
     */
    public int repeat = 0;
    /**
     * Multiplier for the empty-playlist wait at the end of runnableDownload, which lasts this
     * value times 60 seconds. It grows by one as each such countdown reaches zero and is reset to
     * 1 once a non-empty result is kept; down_pack.onSuccess sets it to 0.
     */
    public int pls_empty_repeat = 1;
    //seconds to wait before asking again for an empty playlist
    public int pls_empty_wait = 0;

    /**
     * Handler for the ping-pack request made by iniciar(), downloadPack() and its own retry
     * timers. On success it parses the pack, applies server time and commands, stores the playlist
     * and starts runnableDownload. On failure it retries on a timer or falls back to the cached
     * playlist.
     */
    public AsyncHttpResponseHandler down_pack = new AsyncHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] response)
        {
            Log.out("down_pack.onSuccess()");

            // Marks this chain as pack-driven so runnableDownload may prune cache files when it
            // finishes. Both retry counters restart from zero on any successful reply.
            is_down_pack = true;
            if(repeat > 0) repeat = 0;
            if(pls_empty_repeat > 0) pls_empty_repeat = 0;

            try
            {
                JSONObject resp;

                try
                {
                    // A body that is empty or not valid JSON becomes an empty object, so the code
                    // below falls through to the empty-playlist checks instead of throwing.
                    String strResp = new String(response, "UTF-8");
                    if(strResp.isEmpty() || strResp.equals("")) resp = new JSONObject();
                    else resp = new JSONObject(strResp);
                }
                catch(Exception e){resp = new JSONObject();}

                try
                {
                    // The cached playlist is read before it can be overwritten below. A missing,
                    // empty or unparsable file counts as an empty old playlist.
                    String data = Cache.readFilePlaylist();
                    if(data==null || data.isEmpty() || data.equals(""))
                        pls_old = new JSONArray();
                    else
                        pls_old = new JSONArray(data);
                }
                catch(Exception e)
                {
                    pls_old = new JSONArray();
                }

                try
                {
                    if(resp.has("Playlist"))
                        pls_new = resp.getJSONArray("Playlist");
                    else
                        pls_new = new JSONArray();

                    Log.out("Download do Pack Concluído:");
                }
                catch(Exception e)
                {
                    pls_new = new JSONArray();
                }

                // The previous server time is kept in last_horacerta before the new one is stored,
                // because files whose "upd" is later than that previous sync count as changed. For
                // example, with a previous sync of 1600, an entry with upd 1700 is fetched again
                // even though its file exists.
                if(resp.has("time") && !resp.isNull("time") && !resp.getString("time").isEmpty())
                {
                    try
                    {
                        DB db = new DB();
                        last_horacerta = db.getHoraCerta();
                        db.setHoraCerta(resp.getLong("time"));
                        Log.out("---- Hora Sincronizada");

                    }
                    catch(Exception e){Log.out("ERROR Deu Erro No DB Hora Certa: "+e.getMessage());}
                }

                // Server commands run before the playlist is handled. The three clean_* commands
                // clear part of the cache and set download_force, and processing continues. reset,
                // login and stop send their broadcast or message and return, which skips both the
                // playlist and the fallback broadcasts at the end.
                if(resp.has("cmd") && !resp.isNull("cmd"))
                {
                    //**********************************************
                    //******************* CMD **********************
                    //**********************************************
                    String cmd = resp.getString("cmd");

                    Log.out("down_pack CMD: "+cmd);

                    if(cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all"))
                        download_force = true;

                    if(cmd.equals("clean_modules"))
                        Cache.clear("modules");

                    else if(cmd.equals("clean_playlist"))
                        Cache.clear("playlist");

                    else if(cmd.equals("clean_all"))
                        Cache.clear("all");

                    else if(cmd.equals("reset"))
                    {
                        // Uninstalls and wipes the cache, then sends the UI back to the login
                        // result.
                        Cache.unistall();
                        Cache.clear("reset");
                        Response("login");

                        return;
                    }
                    else if(cmd.equals("login"))
                    {
                        Response("login");

                        return;
                    }
                    else if(cmd.equals("stop"))
                    {
                        // Only a message is shown here: no download starts and no updating_process
                        // broadcast follows.
                        Msg("Congelado!");

                        return;
                    }
                }

                try
                {
                    // Only a non-empty playlist starts a download; an empty or missing one drops
                    // to the checks after this try. updated is cleared so the first pass of
                    // runnableDownload can set it again when something is pending.
                    if(resp.has("Playlist") && Functions.hasContent(resp.getJSONArray("Playlist")))
                    {
                        updated = false;

                        if(Cache.createFilePlaylist(resp.getJSONArray("Playlist").toString()))
                        {
                            // The pid shifts only when the playlist file was written, so
                            // playlistUpdated() can tell whether this pack brought a different
                            // playlist. For example, after a first pack with pid "p1", last is ""
                            // and current is "p1".
                            playlist_last = playlist_current;
                            playlist_current = resp.has("pid") ? resp.getString("pid") : "";

                            //create info of playlist
                            JSONObject info = new JSONObject();
                            try
                            {
                                //save pid of playlist downloaded
                                info.put("pid", resp.has("pid") ? resp.getString("pid") : "");
                                info.put("pid_cli", resp.has("pid_cli") ? resp.getString("pid_cli") : "");
                                info.put("count", resp.has("count") ? resp.getString("count") : "");
                                Cache.createFileInfoPlaylist(info.toString());
                            }
                            catch (Exception e) {}

                            Log.out("---- Arquivo de playlist criado");
                        }

                        // isNull is also true for a missing key. A reply without "Songs", or a
                        // failed write, therefore removes any existing songs.json and clears the
                        // songs cache.
                        if(!resp.isNull("Songs") && Cache.createFileSongs(resp.getJSONArray("Songs").toString()))
                            Log.out("---- Arquivo do MediaPlayer criado");

                        else
                        {
                            File file = new File(Cache.path+"songs.json");
                            if (file.exists())
                            {
                                if(file.delete())
                                {
                                    Log.out("Arquivo do MediaPlayer excluído!");
                                    Cache.clearSongs();
                                }
                            }
                        }

                        // The queue and its cursor are reset before refilling, so entries from an
                        // earlier chain cannot mix with this one.
                        download = new JSONObject();
                        downloadIndex = 0;
                        JSONObject      files = resp.isNull("Download") ? new JSONObject() : resp.getJSONObject("Download");
                        // modules are queued first and go to the modules/ subdirectory of
                        // Cache.path.
                        JSONArray       modules = files.isNull("modules") ? new JSONArray() : files.getJSONArray("modules");

                        if((modules!=null) && (modules.length()>0))
                            for(int i=0, l=modules.length(); i<l; i++)
                            {
                                String module = modules.getString(i);
                                if(module!=null && !module.isEmpty())
                                    add(module, Cache.path+"modules/");
                            }


                        // The other Download keys are read as "0".."n-1" next to an optional
                        // "modules" key, so the count leaves that key out. For example,
                        // {"0":a,"1":b,"modules":[...]} has length 3 and reads "0" and "1". MP3
                        // URLs go to Cache.path_songs and the rest to Cache.path.
                        if((files!=null) && (files.length()>0))
                            for(int i=0, l=files.length()-(files.has("modules") ? 1 : 0); i<l; i++)
                            {
                                String url = files.isNull(String.valueOf(i)) ? "" : files.getString(String.valueOf(i));
                                if(!url.isEmpty())
                                {
                                    if(Cache.isMP3(url))
                                        add(url, Cache.path_songs); //mp3
                                    else
                                        add(url, Cache.path); //regular
                                }
                            }

                        Msg("Iniciando Download da Playlist...");
                        // The chain continues on the handler. The return keeps the end-of-method
                        // fallback broadcasts from firing while downloads run.
                        handler.post(runnableDownload);

                        return;
                    }
                }
                catch(Exception e)
                {
                    Log.out("ERROR PACK 1 (URL):"+e.getMessage());
                }
            }
            catch(Exception e)
            {
                Log.out("ERROR PACK 2"+e.getMessage());
            }

            //verificando se as playlists nova e antiga estão vazias
            if((!Functions.hasContent(pls_new)) && (!Functions.hasContent(pls_old)))
            {
                // Reached when nothing was queued. If neither a new nor a cached playlist has
                // content, the pack request is repeated once after 5*60000 ms with no status
                // broadcast. The tick equals the whole length and onTick is empty.
                Msg("Playlist Vazia!\nEm alguns instantes tentaremos novamente");

                new CountDownTimer(5*60000, 5*60000)
                {
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish()
                    {
                        client.post("http://server.example/midiaindoor/", Configs.getPostPingPack(), down_pack);
                    }
                }.start();

                return;
            }

            // Otherwise a cached playlist exists or processing threw. The download is marked
            // finished and both receivers are told the update step is over.
            download_in_progress = false;
            ResponseBackground("updating_process");
            Response("updating_process");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
        {
            Log.out("ERROR down_pack.onFailure()");

            // pls_old is refreshed so the fallback below can tell whether a cached playlist
            // exists. pls_new is emptied because this reply brought none.
            try
            {
                String data = Cache.readFilePlaylist();
                if(data==null || data.isEmpty() || data.equals(""))
                    pls_old = new JSONArray();
                else
                    pls_old = new JSONArray(data);
            }
            catch(Exception err) {pls_old = new JSONArray();}
            pls_new = new JSONArray();

            // Retries while repeat is below Configs.server_repeat_connect. A 12-second timer ticks
            // each second, counting down from Configs.server_repeat_interval and switching to a
            // connecting message (with attempt number repeat+1) at 0. It then repeats the pack
            // request with this same handler.
            if(repeat<Configs.server_repeat_connect)
            {
                repeat++;
                new CountDownTimer(12000, 1000)
                {
                    int sec = Configs.server_repeat_interval;

                    public void onTick(long millisUntilFinished)
                    {
                        if(sec==0) Msg("Conectando-se ao servidor["+(repeat+1)+"]...");
                        else Msg("Falha na conexão... Tentando novamente em "+sec+" segundos");

                        sec--;
                    }

                    public void onFinish()
                    {
                        client.post("http://server.example/midiaindoor/", Configs.getPostPingPack(), down_pack);
                    }
                }.start();
            }
            else if(Functions.hasContent(pls_old))
            {
                // After the retries, a non-empty cached playlist is played directly with a "play"
                // result. repeat is not reset here, so later failures come straight back to this
                // branch until a successful reply zeroes the counter.
                Msg("Não foi possível se Conectar ao Servidor. Iniciando Cache...");
                Response("play");
            }
            else
            {
                // With no cache at all, the counter is reset and one request is retried after 60
                // seconds. If that request fails too, a fresh round of timed retries begins.
                Msg("No momento não foi possível se conectar ao servidor! Verifique sua conexão com a internet!\nEm alguns instantes tentaremos novamente!");

                repeat = 0;
                new CountDownTimer(60000, 60000)
                {
                    public void onTick(long millisUntilFinished) {}

                    public void onFinish()
                    {
                        Msg("Conectando-se ao servidor...");
                        client.post("http://server.example/midiaindoor/", Configs.getPostPingPack(), down_pack);
                    }
                }.start();
            }
        }
    };

    /**
     * Time of the last status ping sent while downloading, in milliseconds. It is set at the start
     * of each chain, so the first ping comes one Configs.player_interval_ping after that start.
     */
    Long last_status_time = 0L;
    JSONArray update_file_duration = new JSONArray();
    /**
     * One step of the download chain. Each run prepares the queue (at downloadIndex 0), sends a
     * periodic status ping, finishes the chain, or starts one file. The asynchronous callbacks
     * post it again, so one file is in flight per chain.
     */
    Runnable runnableDownload = new Runnable()
    {
        public void run()
        {
            // Removes pending copies of this runnable from the handler queue. Overlapping posts
            // from callbacks then collapse into this run instead of running the step twice.
            handler.removeCallbacks(this);

            // First pass: counts the entries that still need fetching, using the same rule as the
            // per-file step further down.
            if(downloadIndex==0)
            {
                try
                {
                    last_status_time = System.currentTimeMillis();
                    //checking and counting files to download
                    int pendentes = 0;
                    for(int i=0, l=download.length(); i<l; i++)
                    {
                        JSONObject _file = download.getJSONObject(String.valueOf(i));
                        String url = _file.getString("url");
                        String name = _file.getString("file");
                        Long date_update = Long.valueOf(_file.getString("upd"));
                        File file = new File(name);

                        // Threshold for "changed on the server": the previous sync time if known,
                        // otherwise 0, so any positive upd counts as newer. Loading images use the
                        // locally stored loading date instead.
                        Long data_target = 0L;

                        //servidor ultima sincronização com o smartphone
                        if(last_horacerta!=null && !last_horacerta.isNull("server"))
                            data_target = last_horacerta.getLong("server");

                        //se o item é um loading, trocar por data local de último loading
                        if(Functions.isLoadingURL(url, cid))
                        {
                            Long data_loading = Cache.getDateLoading();

                            if(data_loading!=null)
                                data_target = data_loading;
                        }

                        // An entry is pending when its local file is missing, or when a server
                        // URL's upd is newer than the threshold. Files from other URLs are fetched
                        // only when absent.
                        if((!file.exists())||(Functions.isServerUrl(url) && date_update>data_target))
                            pendentes++;
                    }

                    // With work to do, download_process is reported and control falls through to
                    // the per-file step below, which takes entry 0.
                    if(pendentes!=0)
                    {
                        download_in_progress = true;
                        ResponseBackground("download_process");
                        Log.out("Fila de Download: "+pendentes);

                        if(!updated) updated = true;
                    }
                    else
                    {
                        Log.out("Nenhuma mídia para ser baixada");

                        download_in_progress = false;

                        //LIMPANDO AS PLAYLISTS ANTIGAS PARA REMOVER ARQUIVOS DE ITENS REMOVIDOS
                        if(is_down_pack)
                        {
                            // After a pack with nothing to fetch, regular files in Cache.path that
                            // no pls_old item (with both module and url) maps to are deleted.
                            // playlist.json and songs.json are kept, and subdirectories are not
                            // entered.
                            final int len = pls_old.length();
                            JSONObject files = new JSONObject();

                            //listar midias que realmente serão utilizadas
                            for(int i=0; i<len; i++)
                            {
                                try
                                {
                                    if(pls_old.getJSONObject(i).has("module") && pls_old.getJSONObject(i).has("url"))
                                    {
                                        // The name kept is the part after the last slash of the
                                        // cache URL, matching the getName() values of the
                                        // directory listing below.
                                        String url = Functions.getUrlCache(Functions.toURL(pls_old.getJSONObject(i).getString("url")));
                                        if(url!=null)
                                            files.put(url.substring(url.lastIndexOf("/")+1), "1");
                                    }
                                }
                                catch(Exception err) {Log.out("ERROR runnableDownload(verificando midias usadas): "+err.getMessage());err.printStackTrace();}
                            }

                            File[] list = new File(Cache.path).listFiles();
                            for(int i=0, l=list.length; i<l; i++)
                            {
                                String filename = list[i].getName();

                                if((!list[i].isFile()) || (filename.equalsIgnoreCase("playlist.json")) || (filename.equalsIgnoreCase("songs.json")))
                                    continue;

                                String ok = null;
                                try{ok = files.getString(filename);}
                                catch(Exception e){}

                                if(ok==null)
                                {
                                    if(list[i].delete())
                                        Log.out("Arquivo:\""+filename+"\" excluido!");
                                    else
                                        Log.out("Arquivo:\""+filename+"\" impossível excluir!");
                                }
                            }
                        }

                        // download_finish is reported when the pack's pid differs from the
                        // previous one, download_empty otherwise. updating_process then closes the
                        // update step on the UI side.
                        if(playlistUpdated())
                            ResponseBackground("download_finish");
                        else
                            ResponseBackground("download_empty");

                        //close downloads
                        Response("updating_process");

                        return;
                    }


                }
                catch(Exception e)
                {
                    Log.out("ERROR runnableDownload.downloads: "+e.getMessage());
                }
            }
            else
            {
                //enviar status download processes(a cada 5 minutos)
                if((System.currentTimeMillis()>(last_status_time + Configs.player_interval_ping)))
                {
                    // Between files, once Configs.player_interval_ping milliseconds have passed
                    // since the last ping, a status ping goes first. Either callback posts the
                    // chain again, and because downloadIndex is unchanged the next file starts
                    // then.
                    last_status_time = System.currentTimeMillis();

                    try
                    {
                        client.post("http://server.example/midiaindoor/", Configs.getPostPing(), new AsyncHttpResponseHandler()
                        {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response)
                            {
                                Log.out(Now()+" Confirmando Status do Player");
                                handler.post(runnableDownload);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                            {
                                Log.out(Now()+" Status do Player não Confirmado");
                                handler.post(runnableDownload);
                            }
                        });
                    }
                    catch(Exception err){err.printStackTrace();handler.post(runnableDownload);}

                    return;
                }
            }

            //terminando os downloads e atualizando os media
            try
            {
                // End of the queue. The media ids to report and the playable items are collected.
                // The playlist is then rewritten, restored or waited on, and unused files are
                // pruned.
                if(download.length()==downloadIndex)
                {
                    Log.out("runnableDownload: end");

                    //mids of the playlist items, sent to the server when finished
                    JSONArray files = new JSONArray();
                    //playlist items that can be played
                    JSONArray items = new JSONArray();

                    try
                    {
                        int len = pls_new.length();
                        // used collects the cache file names referenced by the new playlist for
                        // the later prune. files collects each kept item's "mid", and items keeps
                        // entries whose module template is already cached.
                        JSONObject used = new JSONObject();
                        for(int i=0; i<len; i++)
                        {
                            try
                            {
                                if(pls_new.getJSONObject(i).has("module"))
                                {
                                    String url = null;

                                    if(pls_new.getJSONObject(i).has("url"))
                                    {
                                        url = Functions.getUrlCache(Functions.toURL(pls_new.getJSONObject(i).getString("url")));
                                        if(url!=null)
                                            used.put(url.substring(url.lastIndexOf("/")+1), "1");
                                    }

                                    // An item whose url has no cache mapping is dropped entirely:
                                    // its mid is not reported and it is not playable.
                                    if((pls_new.getJSONObject(i).has("url")) && (url==null))
                                        continue;

                                    if(pls_new.getJSONObject(i).has("mid"))
                                        files.put(pls_new.getJSONObject(i).getString("mid"));

                                    // Only items whose module template is already in the cache can
                                    // be played, so these form the filtered playlist.
                                    if(Cache.hasTemplate(pls_new.getJSONObject(i).getString("module")))
                                        items.put(pls_new.getJSONObject(i));
                                }
                            }
                            catch(Exception err) {Log.out("ERROR runnableDownload(verificando midias usadas): "+err.getMessage());err.printStackTrace();}
                        }

                        // If the new playlist yields nothing playable, the old one is used
                        // instead. used is rebuilt from pls_old so the prune keeps the old media.
                        // The old playlist is written back to the cache file whether or not it has
                        // playable items; the two branches below differ only in their log.
                        if(!Functions.hasContent(items) && Functions.hasContent(pls_old))
                        {
                            //listar midias que realmente serão utilizadas
                            len = pls_old.length();
                            used = new JSONObject();
                            for(int i=0; i<len; i++)
                            {
                                try
                                {
                                    if(pls_old.getJSONObject(i).has("module"))
                                    {
                                        String url = null;

                                        if(pls_old.getJSONObject(i).has("url"))
                                        {
                                            url = Functions.getUrlCache(Functions.toURL(pls_old.getJSONObject(i).getString("url")));
                                            if(url!=null)
                                                used.put(url.substring(url.lastIndexOf("/")+1), "1");
                                        }

                                        if((!pls_old.getJSONObject(i).has("url")) || (url!=null))
                                        {
                                            if(Cache.hasTemplate(pls_old.getJSONObject(i).getString("module")))
                                                items.put(pls_old.getJSONObject(i));
                                        }
                                    }
                                }
                                catch(Exception err) {Log.out("ERROR runnableDownload(verificando midias usadas): "+err.getMessage());err.printStackTrace();}
                            }

                            //recuperar a playlist antiga
                            if(Functions.hasContent(items) && items.length()>0)
                            {
                                if(Cache.createFilePlaylist(pls_old.toString()))
                                    Log.out("Arquivo de playlist recuperado com "+items.length()+" itens!");

                                else Log.out("Não foi possível recuperar a playlist antiga!");
                            }
                            else
                            {
                                if(Cache.createFilePlaylist(pls_old.toString()))
                                    Log.out("Arquivo de playlist recuperado com "+pls_old.length()+" itens!");

                                else Log.out("Não foi possível recuperar a playlist antiga!");
                            }

                        }

                        //salvando a playlist filtrada
                        if(Functions.hasContent(items) && (items.length()>0) && (len>items.length()))
                        {
                            // The playlist is rewritten with just the playable items when some
                            // were dropped. len is the size of whichever playlist was scanned
                            // last; for example, 10 entries with 7 cached templates are saved as
                            // 7.
                            if(Cache.createFilePlaylist(items.toString()))
                                Log.out("Novo arquivo de playlist criado! De "+len+" para "+items.length());

                            else Log.out("Não foi possível criar o arquivo!");
                        }
                        else if(!Functions.hasContent(pls_old) && !Functions.hasContent(pls_new))
                        {
                            // Neither playlist has content, so the next request waits
                            // pls_empty_repeat minutes. With pls_empty_repeat 2, the wait is 120 s
                            // and the timer runs 122000 ms, ticking from 120 down; at 0 the
                            // multiplier grows to 3 for the next round. The return skips the prune
                            // and the final report.
                            pls_empty_wait = pls_empty_repeat * 60;
                            new CountDownTimer((pls_empty_wait * 1000)+2000, 1000)
                            {
                                int sec = pls_empty_wait;

                                public void onTick(long millisUntilFinished)
                                {
                                    if(sec==0)
                                    {
                                        pls_empty_repeat++;
                                        Msg("Conectando-se ao servidor...");
                                    }
                                    else
                                    {
                                        Msg("Playlist Vazia!\nConectando-se novamente em "+sec+" segundos");
                                    }

                                    sec--;
                                }

                                public void onFinish()
                                {
                                    client.post("http://server.example/midiaindoor/", Configs.getPostPingPack(), down_pack);
                                }
                            }.start();

                            return;
                        }

                        //limpar itens não pendentes
                        pls_empty_repeat = 1;
                        // After resetting the empty-wait multiplier, a pack-driven chain deletes
                        // the regular files in Cache.path that are not named in used, again
                        // sparing playlist.json and songs.json.
                        if(is_down_pack)
                        {
                            File[] list = new File(Cache.path).listFiles();
                            for(int i=0, l=list.length; i<l; i++)
                            {
                                String filename = list[i].getName();

                                if((!list[i].isFile()) || (filename.equalsIgnoreCase("playlist.json")) || (filename.equalsIgnoreCase("songs.json")))
                                    continue;

                                String ok = null;
                                try{ok = used.getString(filename);}
                                catch(Exception e){}

                                if(ok==null)
                                {
                                    if(list[i].delete())
                                        Log.out("Arquivo:\""+filename+"\" excluido!");
                                    else
                                        Log.out("Arquivo:\""+filename+"\" impossível excluir!");
                                }
                            }
                        }
                    }
                    catch(Exception err)
                    {
                        Log.out("ERROR FIM: "+err.getMessage());
                    }


                    //marcar todos os dowloads como ok se a playlist esta correta

                    download = new JSONObject();
                    // The queue is cleared before reporting. FinalizaDownloadAndNotify posts the
                    // collected mids, and its callbacks clear download_in_progress and
                    // is_down_pack and broadcast the end of the update.
                    FinalizaDownloadAndNotify(files);

                    // download is now empty, so this resets the cursor only when it is already 0.
                    // The reply handlers set downloadIndex to 0 themselves before queuing a new
                    // chain.
                    if(download.length()>=downloadIndex)
                        downloadIndex = 0;

                    return;
                }
                else if(download.length()>0)
                {
                    // The entry at the cursor is taken and the cursor advanced before the request,
                    // so callbacks that post the chain again move on to the next entry.
                    JSONObject _file = download.getJSONObject(String.valueOf(downloadIndex));
                    downloadIndex++;

                    final String url  = _file.getString("url");
                    String      name = _file.getString("file");
                    Long        upd  = Long.valueOf(_file.getString("upd"));

                    // Percentage of queue entries started. For example, with 3 entries, taking the
                    // second gives (2*100)/3 = 66%.
                    progress = String.valueOf((downloadIndex*100)/download.length())+"%";

                    final File  f    = new File(name);
                    // f is the final path. ft is one fixed temp file in Cache.path, reused for
                    // each fetch because the chain fetches one file at a time, and renamed onto f
                    // only after the checks pass.
                    final File  ft   = new File(Cache.path+"raldalio.download");

                    Long data_target = 0L;

                    //servidor ultima sincronização com o smartphone
                    if(last_horacerta!=null && !last_horacerta.isNull("server"))
                        data_target = last_horacerta.getLong("server");

                    //se o item é um loading, trocar por data local de último loading
                    if(Functions.isLoadingURL(url, cid))
                    {
                        Long data_loading = Cache.getDateLoading();

                        if(data_loading!=null)
                            data_target = data_loading;
                    }

                    //download do item
                    if((!f.exists())||(Functions.isServerUrl(url) && upd>data_target))
                    {
                        // Same rule as the first pass: fetch when the file is missing or newer on
                        // the server. The onSuccess and onFailure callbacks below end by posting
                        // the chain again.
                        FileAsyncHttpResponseHandler fileAsyncHttpResponseHandler = new FileAsyncHttpResponseHandler(ft)
                        {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, File file)
                            {
                                Msg("Download iniciado... "+progress+" concluído!");
                                // filename is the final path, not the temp file. extension is null
                                // when MimeType does not recognise the type, and a null extension
                                // rejects the file.
                                String filename       = f.toString();
                                String extension      = MimeType.getFileExtensao(filename, headers);
                                String mimetype       = MimeType.getMime(headers);

                                Log.out("Download Concluído:\n---- URL: "+url+"\n---- MimeType: "+mimetype+"\n---- Tamanho: "+formatBytes(file.length())+"["+(extension==null?"Não Suportado":"OK")+"]");

                                // Empty bodies and unsupported types are discarded by deleting the
                                // temp file, leaving f as it was.
                                if(file.length()==0)
                                {
                                    //delete temp file
                                    if(file.exists())
                                    {
                                        if(file.delete())
                                            Log.out("---- Arquivo Vazio Excluído: "+file);
                                        else
                                            Log.out("---- ERROR Não foi possível Excluir o Arquivo Vazio: "+file);
                                    }
                                    else
                                        Log.out("---- ERROR Inesperado Arquivo Baixado: " + file + " Não encontrado!");
                                }
                                else if(extension==null)
                                {
                                    //types not supported
                                    //delete temp file
                                    if(file.exists())
                                    {
                                        if(file.delete())
                                            Log.out("---- Arquivo Não Suportado Excluído: "+file);
                                        else
                                            Log.out("---- ERROR Não foi possível Excluir o Arquivo Não Suportado: "+file);
                                    }
                                    else
                                        Log.out("---- ERROR Inesperado Arquivo Baixado: " + file + " Não encontrado!");
                                }
                                else
                                {
                                    try
                                    {
                                        // Before a changed file replaces its old copy, older
                                        // versions are removed. That means up to three loading
                                        // images (getUrlImageLoading is asked again after each
                                        // delete), the cached song, or the cached template or
                                        // component image for this URL.
                                        if(Functions.isLoadingURL(url, cid))
                                        {
                                            String loading = Cache.getUrlImageLoading();
                                            if(!loading.isEmpty())
                                            {
                                                if(new File(loading).delete())
                                                {
                                                    Log.out("Imagem loading: "+loading+" excluida!!!"); loading = Cache.getUrlImageLoading();
                                                    if(!loading.isEmpty() && new File(loading).delete())
                                                    {
                                                        Log.out("Imagem loading: "+loading+" excluida!!!"); loading = Cache.getUrlImageLoading();
                                                        if(!loading.isEmpty() && new File(loading).delete())
                                                        {
                                                            Log.out("Imagem loading: "+loading+" excluida!!!");
                                                        }
                                                    }

                                                }
                                                else Log.out("Não foi possível excluir a imagem de loading: "+loading+"!!!");
                                            }
                                        }
                                        else if(Functions.isSongCache(f.toString()))
                                        {
                                            Cache.deleteSongFile(url); //remove file to fetching differences of file
                                        }
                                        else if(Functions.isComponentUrl(url))
                                        {
                                            //remove file to fetching differences of file
                                            if(Functions.isTemplateURL(url))
                                                Cache.deleteTemplateFile(url);
                                            else //remove
                                                Cache.deleteImageFile(url);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        Log.out("ERROR Loading: " + e.getMessage());
                                        e.printStackTrace();
                                    }

                                    //checking video corrupted
                                    if(Cache.isVideo(url))
                                    {
                                        //recuperar duração do video
                                        String time;
                                        // Videos are probed for a duration first. A probe
                                        // exception yields "-1", and the temp file is then deleted
                                        // as corrupt; a null duration is accepted and the file
                                        // renamed.
                                        try
                                        {
                                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                            retriever.setDataSource(file.toString());
                                            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                            retriever.release();
                                        }
                                        catch(Exception e){e.printStackTrace();time = "-1";}

                                        Log.out("---- Duracao: " + time);
                                        // time is parsed with Integer.valueOf. A negative value
                                        // marks the file as corrupt, and any other value leads to
                                        // the rename onto f.
                                        if(time!=null && Integer.valueOf(time)<=-1)
                                        {
                                            //if has time and time of duration is less (-1), file is corrupted

                                            if(file.delete())
                                                Log.out("---- ERROR Arquivo Corrompido excluído com sucesso");
                                            else
                                                Log.out("---- ERROR Arquivo Corrompido não foi possível excluí-lo");
                                        }
                                        else
                                        {
                                            //rename temp file
                                            if(file.renameTo(f))
                                                Log.out("---- Renomeando arquivo para: " + filename);
                                            else
                                                Log.out("---- ERROR Não foi possível renomear o Arquivo: " + file + " Para: " + filename);

                                        }
                                    }
                                    else //checkings images failed/good
                                    {
                                        // Non-video files are renamed onto f without a content
                                        // check here; images get theirs in the processing step
                                        // below.
                                        if(file.renameTo(f))
                                            Log.out("---- Renomeando arquivo para: " + filename);
                                        else
                                            Log.out("---- ERROR Não foi possível renomear o Arquivo: " + file + " Para: " + filename);
                                    }
                                }

                                //Image Processing
                                try
                                {
                                    // Works on the final path f. If the rename above failed, the
                                    // reads below fail and the not-found branches log it.
                                    if((screen!=null) && (!screen.isNull("w") && !screen.isNull("h")) && (Cache.isImage(filename)))
                                    {
                                        // Target longest side is the larger screen dimension,
                                        // capped at 1280 below. For example, a 1920x1080 screen
                                        // gives 1280 and an 800x480 one gives 800.
                                        int maxSize = Math.max(screen.getInt("w"), screen.getInt("h")); //optimizing big images

                                        if(maxSize>1280)
                                        {
                                            maxSize = 1280;
                                        }

                                        Bitmap bitmap = null;
                                        boolean error = false;
                                        // File size before any re-encoding. It drives the 512 KiB
                                        // threshold and the before/after logs.
                                        long     size = f.length();
                                        Log.out("---- Processando imagem:");
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // The first decode only reads dimensions, without
                                        // allocating pixels. Zero or negative dimensions mean the
                                        // file is not a readable image, and it is deleted.
                                        options.inJustDecodeBounds = true;

                                        //verificar se imagem é válida(Dimensões)
                                        try
                                        {
                                            BitmapFactory.decodeFile(filename, options);
                                            // inSampleSize comes from calculateInSampleSize, so
                                            // the full decode below produces a bitmap whose
                                            // longest side is reduced toward maxSize.
                                            options.inSampleSize = calculateInSampleSize(options, maxSize, filename);
                                            if((options.outWidth<=0) || (options.outHeight<=0))
                                            {
                                                //delete image corrupted
                                                if(f.exists())
                                                {
                                                    if(f.delete())
                                                        Log.out("-------- ERROR na leitura da imagem! Arquivo excluído com sucesso!");
                                                    else
                                                        Log.out("-------- ERROR na leitura da imagem! Não foi possível excluir o arquivo!");
                                                }
                                                else
                                                    Log.out("-------- ERROR Inesperado Arquivo de Imagem: '"+filename+"' não encontrado!");

                                                bitmap = null;
                                                error  = true;
                                            }
                                            else
                                            {
                                                //decode the image already reduced by inSampleSize
                                                options.inJustDecodeBounds = false;
                                                try
                                                {
                                                    // Real decode at the reduced size. The bitmap stays
                                                    // in memory for re-encoding below, and the log
                                                    // multiplies the decoded size by inSampleSize to
                                                    // show the original dimensions.
                                                    bitmap = BitmapFactory.decodeFile(filename, options);
                                                    if((bitmap!=null) && (options.outWidth>0) && (options.outHeight>0))
                                                    {
                                                        Log.out("-------- Dimensão: "+(options.outWidth * options.inSampleSize)+"x"+(options.outHeight * options.inSampleSize)+"\n-------- Redimencionar: "+(options.inSampleSize>1 ? options.inSampleSize+" vezes" : "Não"));
                                                    }
                                                    else
                                                    {
                                                        //delete image corrupted
                                                        if(f.exists())
                                                        {
                                                            if(f.delete())
                                                                Log.out("-------- ERROR na leitura da imagem! Arquivo excluído com sucesso!");
                                                            else
                                                                Log.out("-------- ERROR na leitura da imagem! Não foi possível excluir o arquivo!");
                                                        }
                                                        else
                                                            Log.out("-------- ERROR Inesperado Arquivo de Imagem: '"+filename+"' não encontrado!");

                                                        error = true;
                                                    }
                                                }
                                                catch (Exception e)
                                                {
                                                    //delete image corrupted
                                                    if(f.exists())
                                                    {
                                                        if(f.delete())
                                                            Log.out("-------- ERROR Exception na leitura da imagem! Arquivo excluído com sucesso! "+e.getMessage());
                                                        else
                                                            Log.out("-------- ERROR Exception na leitura da imagem! Não foi possível excluir o arquivo! "+e.getMessage());
                                                    }
                                                    else
                                                        Log.out("-------- ERROR Exception Inesperado Arquivo de Imagem: '"+filename+"' não encontrado! "+e.getMessage());

                                                    e.printStackTrace();
                                                    error = true;
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            //delete image corrupted
                                            if(f.exists())
                                            {
                                                if(f.delete())
                                                    Log.out("-------- ERROR Exception na leitura da imagem! Arquivo excluído com sucesso!");
                                                else
                                                    Log.out("-------- ERROR Exception na leitura da imagem! Não foi possível excluir o arquivo!");
                                            }
                                            else
                                                Log.out("-------- ERROR Exception Inesperado Arquivo de Imagem: '"+filename+"' não encontrado!");

                                            e.printStackTrace();
                                            bitmap = null;
                                            error = true;
                                        }

                                        // Images are re-encoded only outside
                                        // Cache.path_components, and only when they needed
                                        // downsampling or are larger than 1024*512 = 524288 bytes.
                                        if(!error)
                                        {
                                            boolean resize = true;

                                            if(filename.indexOf(Cache.path_components)!=-1) //cache components
                                                resize = false;

                                            if(resize==true && ((options.inSampleSize > 1) || (size > (1024*512))))
                                            {
                                                Log.out("---- Compactando imagem:");

                                                // Opening a FileOutputStream on filename truncates
                                                // the file. This works because the decoded bitmap is
                                                // already in memory, and the compressed output
                                                // replaces the original under the same name.
                                                if(resize)
                                                {
                                                    //processing image(reduce/resize)
                                                    FileOutputStream filecnt = new FileOutputStream(filename);
                                                    boolean compress = false;

                                                    // GIFs are first written as WEBP at quality 90 over
                                                    // the same path and then checked again; other images
                                                    // go to the JPEG branch.
                                                    if(Cache.isGIF(filename))
                                                    {
                                                        try
                                                        {
                                                            compress = bitmap.compress(Bitmap.CompressFormat.WEBP, 90, filecnt);
                                                            Log.out("-------- Redimencionando[GIF]: " + ((options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) + "(" + options.inSampleSize + ") para " + options.outWidth + "x" + options.outHeight+" ]\n-------- Comprimindo: "+(compress?"OK => "+formatBytes(size)+" to "+formatBytes(f.length()):"ERROR")));

                                                            filecnt.flush();
                                                            filecnt.close();

                                                        }
                                                        catch(Exception e)
                                                        {
                                                            filecnt.close();

                                                            if(f.exists())
                                                            {
                                                                if(f.delete())
                                                                    Log.out("-------- ERROR Exception ao redimencionar[GIF]. Arquivo excluído com sucesso!");
                                                                else
                                                                    Log.out("-------- ERROR Exception ao redimencionar[GIF]. Não foi possível excluir o arquivo!");
                                                            }
                                                            else
                                                                Log.out("-------- ERROR Exception Inesperado ao redimencionar[GIF]: '"+filename+"' não encontrado!");
                                                        }

                                                        // A failed WEBP write deletes the file and stops
                                                        // processing. A successful one reloads the new size
                                                        // and dimensions from disk.
                                                        if(!compress)
                                                        {
                                                            f.delete();
                                                            error = true;
                                                        }
                                                        else
                                                        {
                                                            size = f.length();

                                                            options = new BitmapFactory.Options();
                                                            options.inJustDecodeBounds = true;
                                                            BitmapFactory.decodeFile(filename, options);

                                                            //verificar se imagem é válida(Dimensões)
                                                            if((options.outWidth<=0) || (options.outHeight<=0))
                                                            {
                                                                //delete image corrupted
                                                                if(f.exists())
                                                                {
                                                                    if(f.delete())
                                                                        Log.out("-------- ERROR na compressão do arquivo: '"+filename+"'("+formatBytes(size)+")! Arquivo excluído com sucesso!");
                                                                    else
                                                                        Log.out("-------- ERROR na compressão do arquivo: '"+filename+"'("+formatBytes(size)+")! Não foi possível excluir o arquivo!");
                                                                }
                                                                else
                                                                    Log.out("-------- ERROR Inesperado na compressão do arquivo: '"+filename+"'("+formatBytes(size)+") não encontrado!");

                                                                error  = true;
                                                            }
                                                            else
                                                                Log.out("-------- Compressão[GIF] realizada com Sucesso!");

                                                            //reduce the image with small filesize
                                                            options.inSampleSize = calculateInSampleSize(options, maxSize, filename);
                                                            // The sample size is recomputed from the re-encoded
                                                            // file. If it is still above 1, the file is decoded
                                                            // at the reduced size and written again as PNG,
                                                            // which is lossless, so Bitmap.compress ignores the
                                                            // quality value 0.
                                                            if(!error && options.inSampleSize > 1)
                                                            {
                                                                Log.out("-------- Compactando[GIF]...");
                                                                options.inJustDecodeBounds = false;
                                                                bitmap = BitmapFactory.decodeFile(filename, options);

                                                                if((bitmap==null) || (options.outWidth<=0) || (options.outHeight<=0))
                                                                {
                                                                    //delete image corrupted
                                                                    if(f.exists())
                                                                    {
                                                                        if(f.delete())
                                                                            Log.out("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '"+filename+"'("+formatBytes(size)+")! Arquivo excluído com sucesso!");
                                                                        else
                                                                            Log.out("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '"+filename+"'("+formatBytes(size)+")! Não foi possível excluir o arquivo!");
                                                                    }
                                                                    else
                                                                        Log.out("-------- ERROR Exception Inesperado na conversão do arquivo[GIF to PNG]: '"+filename+"'("+formatBytes(size)+") não encontrado!");

                                                                    error = true;
                                                                }
                                                                else
                                                                {
                                                                    //convert gif to png and checking the filesize
                                                                    FileOutputStream outputStream = new FileOutputStream(filename);
                                                                    try
                                                                    {
                                                                        compress = bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                                                                        Log.out("-------- Convertendo [GIF] para [PNG]: "+(compress?"OK("+formatBytes(size)+" para "+formatBytes(f.length())+")":"ERROR"));

                                                                        outputStream.flush();
                                                                        outputStream.close();
                                                                    }
                                                                    catch(Exception e)
                                                                    {
                                                                        outputStream.close();

                                                                        //delete image corrupted
                                                                        if(f.exists())
                                                                        {
                                                                            if(f.delete())
                                                                                Log.out("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '"+filename+"'("+formatBytes(size)+")! Arquivo excluído com sucesso!");
                                                                            else
                                                                                Log.out("-------- ERROR Exception na conversão do arquivo[GIF to PNG]: '"+filename+"'("+formatBytes(size)+")! Não foi possível excluir o arquivo!");
                                                                        }
                                                                        else
                                                                            Log.out("-------- ERROR Exception Inesperado na conversão do arquivo[GIF to PNG]: '"+filename+"'("+formatBytes(size)+") não encontrado!");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        //processing image(reduce/resize)
                                                        try
                                                        {
                                                            // Non-GIF images, whatever their extension, are
                                                            // re-encoded as JPEG at quality 90 into the same
                                                            // path.
                                                            compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, filecnt);
                                                            Log.out("-------- Redimencionando[JPG]: " + ((options.outWidth * options.inSampleSize) + "x" + (options.outHeight * options.inSampleSize) + "(" + options.inSampleSize + ") para " + options.outWidth + "x" + options.outHeight+"\n-------- Comprimindo: "+(compress?"OK => "+formatBytes(size)+" to "+formatBytes(f.length()):"ERROR")));

                                                            filecnt.flush();
                                                            filecnt.close();

                                                        }
                                                        catch(Exception e)
                                                        {
                                                            filecnt.close();

                                                            File image = new File(filename);

                                                            if(image.exists())
                                                            {
                                                                if(image.delete())
                                                                    Log.out("-------- ERROR Exception ao redimencionar[JPG]'"+filename+"'("+formatBytes(size)+"). Arquivo excluído com sucesso!");
                                                                else
                                                                    Log.out("-------- ERROR Exception ao redimencionar[JPG]'"+filename+"'("+formatBytes(size)+"). Não foi possível excluir o arquivo!");
                                                            }
                                                            else
                                                                Log.out("-------- ERROR Exception Inesperado ao redimencionar[JPG]: '"+filename+"'("+formatBytes(size)+") não encontrado!");

                                                            error = true;
                                                        }
                                                        // A JPEG write that returned false deletes the file,
                                                        // so the entry is missing and counts as pending on
                                                        // the next pass.
                                                        if(!compress)
                                                            f.delete();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch(JSONException e1)
                                {
                                    // Failures in the image step are logged and caught here, so
                                    // the post below still runs and the chain continues.
                                    Log.out("ERROR Teste[2]: "+e1.getMessage()); e1.printStackTrace();
                                }
                                catch(FileNotFoundException e2)
                                {
                                    Log.out("ERROR Teste[3]: "+e2.getMessage()); e2.printStackTrace();
                                }
                                catch(IOException e3)
                                {
                                    Log.out("ERROR Teste[4]: "+e3.getMessage()); e3.printStackTrace();
                                }
                                catch(Exception e)
                                {
                                    Log.out("ERROR (AttractiveServiceException) => "+e.getMessage());
                                }

                                //limpar memória apos processamento das imagens
                                System.gc();

                                // Continues with the next queue entry, since downloadIndex was
                                // already advanced; memory from the decoded bitmaps is released
                                // first through System.gc().
                                handler.post(runnableDownload);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, File file)
                            {
                                // A failed fetch logs the status and response headers, removes the
                                // partial temp file and moves on. f is unchanged, so the entry
                                // counts as pending again on the next pack.
                                Log.out("ERROR DOWNLOAD -> statusCode: " + statusCode + " | Throwable: " + e.getMessage() + "\nHeader Info START\nURL: "+url);

                                if(headers!=null)
                                    for (Header header : headers)
                                        Log.out(header.getName() + ": " + header.getValue());

                                Log.out("Header Info END");

                                //deleting temp file
                                if(file.exists())
                                    file.delete();

                                Msg("Download iniciado... "+progress+" concluído!");
                                handler.post(runnableDownload);
                            }

                            @Override
                            public void onProgress(int progress, int max)
                            {
                                // Bytes received are scaled to 0..100 through a long product, so a
                                // large byte count times 100 cannot overflow int; out-of-range
                                // results show 0. The overall figure adds 100 per finished entry,
                                // so entry 2 of 3 at 50% gives (1*100+50)/3 = 50%.
                                int onlyProgress = (int)(((long)progress*100)/max);
                                if((onlyProgress<0) || (onlyProgress>100))
                                    onlyProgress = 0;

                                Msg("Download iniciado... "+(((((downloadIndex-1)*100)+onlyProgress)<=0)?"0":String.valueOf(((((downloadIndex-1)*100)+onlyProgress))/download.length()))+"% concluído!");
                            }
                        };

                        // Entries starting with "tpl_" are not fetched from their own address but
                        // by POST to the server with Configs.getServerPOST(url); the rest are
                        // plain GETs. Returning leaves the next step to the callbacks.
                        if(url.indexOf("tpl_")==0)
                            client.post("http://server.example/midiaindoor/", Configs.getServerPOST(url), fileAsyncHttpResponseHandler);
                        else
                            client.get(url, fileAsyncHttpResponseHandler);

                        return;
                    }
                    else
                    {
                        // The file is current, so only progress is shown. A cursor past the end
                        // stops the chain with the end broadcasts; otherwise the chain is posted
                        // again at once.
                        Msg("Download iniciado... "+progress+" concluído!");
                        if(download.length()<downloadIndex)
                        {
                            Log.out("runnable Download: force end");
                            download_in_progress = false;
                            ResponseBackground("updating_process");
                            Response("updating_process");

                            return;
                        }
                    }

                    //force run again(mp3's and others)
                    handler.post(runnableDownload);
                }
            }
            catch (Exception e)
            {
                // An exception in this step is only logged and the runnable is not posted again.
                // The chain then waits for the next pack or report reply to restart it.
                Log.out("ERROR BAIXANDO: "+e.getMessage());
            }
        }
    };

    /**
     * Binder given to bound clients. getService returns the running service, so they can call its
     * public methods and read its fields.
     */
    public class AttractiveServiceInstance extends Binder
    {
        AttractiveService getService() {
            return AttractiveService.this;
        }
    }

    /**
     * Passes the worker name IntentService requires and sets the shared client's user agent from
     * the platform's http.agent property; an exception is only logged.
     */
    public AttractiveService()
    {
        super("AttractiveService");

        try
        {
            client.setUserAgent(System.getProperty("http.agent"));
        }
        catch(Exception e)
        {
            Log.out("ERROR AttractiveService(): "+e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Dispatches on the "cmd" extra and returns START_NOT_STICKY on every path, so the system does
     * not restart the service by itself after killing it. A null intent or a missing or empty cmd
     * does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String cmd = "";
        Bundle extra = null;
        String reporty = null;
        String url = null;

        //load data received
        try
        {
            if(intent!=null) extra = intent.getExtras();
            if(extra!=null)
            {
                if(extra.getString("cmd") != null && !extra.getString("cmd").isEmpty())
                    cmd = extra.getString("cmd");
            }
        }
        catch(Exception e)
        {
            Log.out("ERROR AttractiveService.onHandleIntent()[0]: "+e.getMessage());
            e.printStackTrace();
        }

        try
        {
            if(!cmd.isEmpty())
            {
                if(cmd.equals("start"))
                {
                    // Loads screen and cid on first use, then requests the pack.
                    iniciar();

                    return START_NOT_STICKY;
                }

                // Uses the "url" extra or Configs.getServerPackURL(). While download_in_progress
                // is set, a new request is ignored apart from recording download_force. The flag
                // is set before the request, so a second intent arriving meanwhile is ignored as
                // well.
                if(cmd.equals("download_pack") || cmd.equals("download_force"))
                {
                    if(intent.hasExtra("url")) url = intent.getStringExtra("url");
                    else url = Configs.getServerPackURL();

                    if(cmd.equals("download_force"))
                        download_force = true;

                    if(!download_in_progress)
                    {
                        download_in_progress = true;
                        downloadPack(url);
                    }

                    return START_NOT_STICKY;
                }

                if(cmd.equals("download_stop"))
                {
                    download_stop = true;

                    return START_NOT_STICKY;
                }

                if(cmd.equals("clear_cache"))
                {
                    // Bundle.getBoolean returns false when "force" is absent. In that case the
                    // files referenced by the cached playlist are kept.
                    clearCachePlaylist(extra.getBoolean("force"));

                    return START_NOT_STICKY;
                }

                if(cmd.equals("clear_modules"))
                {
                    clearCacheModules();

                    return START_NOT_STICKY;
                }

                if(cmd.equals("clear_all"))
                {
                    // Modules, playlist cache and songs are all cleared with force, so the cached
                    // playlist protects none of its files.
                    clearCacheAll(true);

                    return START_NOT_STICKY;
                }

                if(cmd.equals("download_ping"))
                {
                    if(intent.hasExtra("reporty"))
                        reporty = intent.getStringExtra("reporty");

                    // The ping data is appended as a query string to the server address and passed
                    // on as url. RunnableReporty builds its own request data from reporty.
                    String post = Configs.getPostPing(reporty).toString();
                    url = "http://server.example/midiaindoor/?"+post;
                    background_process = true;
                    Reporty(reporty, url);

                    return START_NOT_STICKY;
                }

                if(cmd.equals("reporty"))
                {
                    if(intent.hasExtra("reporty"))
                        reporty = intent.getStringExtra("reporty");

                    if(intent.hasExtra("url"))
                        url = intent.getStringExtra("url");
                    else
                        url = "http://server.example/midiaindoor/";

                    // Uses the "url" extra or the default server address, then queues the report
                    // on the handler.
                    Reporty(reporty, url);

                    return START_NOT_STICKY;
                }

                if(cmd.equals("stop"))
                {
                    // Only logged; the service keeps running and returns the same start mode.
                    Log.out("Parando...");
                }
            }
        }
        catch (Exception e)
        {
            Log.out("ERROR AttractiveService.onHandleIntent()[1]: "+e.getMessage());
            e.printStackTrace();
        }

        return START_NOT_STICKY;
    }

    /**
     * Loads screen size and client id from DB only while screen is null, so normally once, then
     * sends the ping-pack request that down_pack handles. A config without "cid" leaves cid null.
     */
    public void iniciar()
    {
        try
        {
            Msg("Conectando-se ao servidor...");

            if(screen==null)
            {
                DB db = new DB(this);
                screen = db.getScreen();

                //receive cid
                JSONObject config = db.getConfigs();
                if(config.has("cid"))
                    cid = config.getString("cid");
            }

            client.post("http://server.example/midiaindoor/", Configs.getPostPingPack(), down_pack);
        }
        catch(Exception e)
        {
            Log.out("ERROR iniciar(): "+e.getMessage());
        }
    }

    /**
     * Required by IntentService. Nothing reaches it because onStartCommand does not call the
     * superclass.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    }

    /**
     * Clears modules, then the playlist files and songs with the given force. Each step returns
     * early while a download is in progress.
     */
    private void clearCacheAll(boolean force)
    {
        clearCacheModules();
        clearCachePlaylist(force);
        clearCacheSongs(force);
    }

    /**
     * Deletes playlist.json, songs.json and every regular file directly under
     * Cache.path_components; skipped while a download runs. If the directory is missing, listFiles
     * returns null and the loop throws, which the catch logs.
     */
    private void clearCacheModules()
    {
        if(download_in_progress)
            return;

        try
        {
            File file = new File(Cache.path+"playlist.json");

            if (file.exists())
            {
                if(file.delete())
                    Log.out("Arquivo:\"playlist.json\" excluido!");

                else
                    Log.out("Arquivo:\"playlist.json\" impossível excluir!");
            }

            file = new File(Cache.path+"songs.json");

            if (file.exists())
            {
                if(file.delete())
                    Log.out("Arquivo:\"songs.json\" excluido!");

                else
                    Log.out("Arquivo:\"songs.json\" impossível excluir!");
            }

            File[] list = new File(Cache.path_components).listFiles();
            Log.out("Iniciando limpeza de módulos...");
            for(int i=0, l=list.length; i<l; i++)
            {
                if((!list[i].isFile()) || (!list[i].exists()))
                    continue;

                if(list[i].delete())
                    Log.out("Arquivo:\""+list[i].getName()+"\" excluido!");
                else
                    Log.out("Arquivo:\""+list[i].getName()+"\" impossível excluir!");
            }
            Log.out("...limpeza de módulos finalizada");


        }
        catch(Exception e)
        {
            Log.out("ERROR FIM: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Without force, keeps the files named by the cached playlist's "url" entries plus
     * playlist.json and songs.json, and deletes the other regular files in Cache.path. With force,
     * the playlist counts as empty, so every regular file there goes, including both JSON files.
     */
    private void clearCachePlaylist(boolean force)
    {
        if(download_in_progress)
            return;

        try
        {
            JSONArray pls;
            try
            {
                String data = Cache.readFilePlaylist();
                if(!force && data!=null && !data.isEmpty() && !data.equals(""))
                    pls = new JSONArray(data);
                else
                    pls = new JSONArray();
            }
            catch(Exception e) {pls = new JSONArray();}

            //listar midias que realmente serão utilizadas
            final int len = pls.length();
            JSONObject files = new JSONObject();
            for(int i=0; i<len; i++)
            {
                String url = null;

                // An entry without "url" throws here and is skipped, so nothing is kept on its
                // behalf.
                try
                {
                    url = Functions.getUrlCache(Functions.toURL(pls.getJSONObject(i).getString("url")));
                }
                catch(Exception err) {}

                if(url!=null)
                    files.put(url.substring(url.lastIndexOf("/")+1), "1");
            }

            File[] list = new File(Cache.path).listFiles();
            Log.out("Iniciando limpeza de cache...");
            for(int i=0, l=list.length; i<l; i++)
            {
                String filename = list[i].getName();

                if(!list[i].isFile())
                    continue;

                if(!force && (filename.equalsIgnoreCase("playlist.json") || filename.equalsIgnoreCase("songs.json")))
                    continue;

                String ok = null;
                try{ok = files.getString(filename);}
                catch(Exception e){}

                if((ok==null) && (list[i].exists()))
                {
                    if(list[i].delete())
                        Log.out("Arquivo:\""+filename+"\" excluido!");
                    else
                        Log.out("Arquivo:\""+filename+"\" impossível excluir!");
                }
            }
            Log.out("...limpeza do cache finalizada");
        }
        catch(Exception e)
        {
            Log.out("ERROR FIM: "+e.getMessage());
        }
    }

    /**
     * Deletes the regular files under Cache.path_songs, but only when forced and no download runs.
     */
    private void clearCacheSongs(boolean force)
    {
        if(download_in_progress)
            return;

        if(!force) return;

        try
        {
            File[] list = new File(Cache.path_songs).listFiles();
            Log.out("Iniciando limpeza de músicas...");
            for(int i=0, l=list.length; i<l; i++)
            {
                if((!list[i].isFile()) || (!list[i].exists()))
                    continue;

                if(list[i].delete())
                    Log.out("Arquivo:\""+list[i].getName()+"\" excluido!");
                else
                    Log.out("Arquivo:\""+list[i].getName()+"\" impossível excluir!");
            }
            Log.out("...limpeza de músicas finalizada");
        }
        catch(Exception e)
        {
            Log.out("ERROR FIM: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Tells the player which report was sent, as result "reporty" on ATTRACTIVE_PLAYER_RECEIVER.
     */
    public void ResponseReporty(String msg)
    {
        Intent              broadcasting = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
        broadcasting.putExtra("result", "reporty");
        broadcasting.putExtra("reporty", msg);
        sendBroadcast(broadcasting);
    }

    /**
     * Player-side status broadcast. Codes starting with "download_" drop that 9-character prefix
     * into "download_status" (for example, "download_finish" becomes "finish"); other codes go in
     * "result". Every broadcast also carries updated and download_force.
     */
    public void ResponseBackground(String code)
    {
        try
        {
            Intent broadcasting = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
            if(code.indexOf("download_")==0)
                broadcasting.putExtra("download_status", code.substring(9));
            else
                broadcasting.putExtra("result", code);
            broadcasting.putExtra("updated", updated);
            broadcasting.putExtra("force", download_force);
            sendBroadcast(broadcasting);
        }
        catch(Exception err)
        {
            Log.out("ERROR ResponseBackground: "+err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * UI-side result broadcast on ATTRACTIVE_RECEIVER, with codes such as "login", "play" or
     * "updating_process".
     */
    public void Response(String code)
    {
        try
        {
            Intent broadcasting = new Intent("ATTRACTIVE_RECEIVER");
            broadcasting.putExtra("result", code);
            sendBroadcast(broadcasting);
        }
        catch(Exception err)
        {
            Log.out("ERROR Response: "+err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * UI status text on ATTRACTIVE_RECEIVER under "msg", used for progress and countdowns.
     */
    public void Msg(String msg)
    {
        try
        {
            Intent broadcasting = new Intent("ATTRACTIVE_RECEIVER");
            broadcasting.putExtra("msg", msg);
            sendBroadcast(broadcasting);
        }
        catch(Exception err)
        {
            Log.out("ERROR Msg: "+err.getMessage());
            err.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            finalize();
            // cancelAllRequests(true) cancels pending and running requests of the shared static
            // client.
            client.cancelAllRequests(true);
            Log.out("Serviço finalizado!");
        }
        catch (Throwable err)
        {
            Log.out("ERROR AttractiveService.onDestroy(): "+err.getMessage());
        }
    }

    /**
     * Turns a queued address into a queue entry whose target path lies inside dir. "tpl_" names,
     * loading images and server URLs have their time part split off with Functions.getTime and
     * clearTime and stored as "upd". Other URLs keep upd "0", so they are fetched only when
     * missing.
     */
    public void add(String url, String dir)
    {
        if(url.equals(null) || url.isEmpty())
            return;

        try
        {
            String filepath;
            String time = "0";

            // "tpl_" entries are saved as dir + name + "_" + time + ".json".
            if(url.indexOf("tpl_")==0)
            {
                time = Functions.getTime(url);
                url = Functions.clearTime(url);
                filepath        = dir+url+"_"+time+".json";
            }
            else if(Functions.isLoadingURL(url, cid))
            {
                time = Functions.getTime(url);
                url = Functions.clearTime(url);
                // Loading images are named "loading_" + time + the lowercased part of the URL
                // starting eight characters after its last slash.
                filepath        = dir+"loading_"+time+url.substring(url.lastIndexOf("/")+8).toLowerCase();
            }
            else if(Functions.isServerUrl(url))
            {
                time = Functions.getTime(url);
                url = Functions.clearTime(url);

                // Component and MP3 files include the time in their hashed name, so a new version
                // lands in a new file. Other server files keep one hashed name per URL.
                if(Functions.isComponentUrl(url) || Cache.isMP3(url))
                    filepath        = dir+Functions.MD5(url, time, true);
                else
                    filepath        = dir+Functions.MD5(url, true);
            }
            else
            {

                // Protocol-relative addresses get an "http:" prefix before hashing and fetching.
                if(url.indexOf("//")==0)
                    url = "http:"+url;

                filepath        = dir+Functions.MD5(url, true);
            }

            // Entries whose resolved path would fall outside dir are logged and not queued.
            if(!isInsideDir(dir, filepath))
            {
                Log.out("ERROR Download.add(): caminho inválido: "+filepath);
                return;
            }

            JSONObject file = new JSONObject();
            file.put("url", url);
            file.put("file", filepath);
            // upd must parse as a long when runnableDownload reads it; otherwise Long.valueOf
            // throws there and that step's try ends.
            file.put("upd", time);

            // The key is the current size, giving consecutive keys "0", "1", ... that
            // runnableDownload reads back with String.valueOf(downloadIndex).
            download.put(String.valueOf(download.length()), file);
        }
        catch(Exception e)
        {
            Log.out("ERROR Download.add():"+e.getMessage());
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The added
     * trailing separator stops a sibling such as /data/c2/x from matching /data/c. For example,
     * dir /data/c with file /data/c/../x resolves to /data/x and is rejected.
     */
    private static boolean isInsideDir(String dir, String filepath) throws IOException
    {
        String base = new File(dir).getCanonicalPath();
        if(!base.endsWith(File.separator))
            base = base + File.separator;
        String target = new File(filepath).getCanonicalPath();
        return target.startsWith(base);
    }

    /**
     * Returns the smallest whole factor that brings the longer side down to reqWidth, which is
     * used for both sides: the ceiling of longer side / reqWidth. A 4000x3000 image with reqWidth
     * 1280 gives 3.125, so 4; 2560 wide gives exactly 2; images within the limit get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, String theFile)
    {
        // Raw height and width of image
        int width = options.outWidth;
        int height = options.outHeight;

        int inSampleSize = 1;

        // Smallest factor that brings the largest side down to the requested size
        if (height > reqWidth || width > reqWidth)
        {
            boolean useHeight = false;

            if(height>width)
                useHeight = true;

            float ratio;
            if(useHeight)
                ratio = (float)height / reqWidth;
            else
                ratio = (float)width / reqWidth;

            // A fractional ratio rounds up, so the longer side divided by the result is at most
            // reqWidth.
            if((ratio>((int)ratio)))
                inSampleSize = (int)ratio + 1;
            else
                inSampleSize = (int)ratio;
        }

        return inSampleSize;
    }

    /**
     * Reports the collected media ids with Configs.getPostDown. Success and failure end the same
     * way, so the chain finishes even when the report fails: download_finish, both flags cleared,
     * and updating_process to both receivers.
     */
    public void FinalizaDownloadAndNotify(final JSONArray files)
    {
        client.post("http://server.example/midiaindoor/", Configs.getPostDown(files.toString()), new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                Msg("Download Concluído!");
                ResponseBackground("download_finish");
                download_in_progress = false;
                is_down_pack = false;
                ResponseBackground("updating_process");
                Response("updating_process");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
            {
                Msg("Download Concluído!");
                ResponseBackground("download_finish");
                download_in_progress = false;
                is_down_pack = false;
                ResponseBackground("updating_process");
                Response("updating_process");
            }
        });
    }




    String playlist_current = "";
    String playlist_last = "";
    /**
     * True when the pid of the last accepted playlist differs from the one before it. Both start
     * as "", so before any playlist is written it returns false; after a first playlist with pid
     * "p1" it returns true.
     */
    public boolean playlistUpdated()
    {
        boolean result = true;

        if(playlist_current.equals(playlist_last))
            result = false;

        return result;
    }

    /**
     * Current local time formatted as hours, minutes and seconds for log lines.
     */
    public static String Now()
    {
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        return today.format("%H:%M:%S");
    }

    /**
     * Local date made of day, month name and year. Time.month is 0-based, matching the array
     * index.
     */
    public static String Date()
    {
        //This is an array that holds the months
        String[] months = {"janeiro", "fevereiro", "março", "abril", "maio", "junho", "julho", "agosto", "setembro", "outubro", "novembro", "dezembro"};
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        return today.format("%d de " + months[today.month] + " de %Y");
    }

    /**
     * Sends a ping pack carrying a report and handles the reply much like down_pack, with these
     * differences. is_down_pack is cleared, so the chain it starts does no pruning, and clean_*
     * commands are forwarded to the player instead of clearing the cache. restart and stop clear
     * the configs, and a reply without "Playlist" forwards its cmd and "Configs" string as a
     * player broadcast.
     */
    class RunnableReporty implements Runnable
    {
        protected String _reporty = null;
        protected String _url = null;

        public RunnableReporty(String reporty, String url)
        {
            handler.removeCallbacks(this);

            _reporty = reporty;
            _url = url;
        }

        public void run()
        {
            client.post("http://server.example/midiaindoor/", Configs.getPostPingPack(_reporty), new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    is_down_pack = false;
                    Log.out("RunnableReporty.onSuccess()");

                    JSONObject resp = new JSONObject();

                    try
                    {
                        // The player is told about the report before the reply is parsed.
                        ResponseReporty(_reporty);

                        try
                        {
                            String strResp = new String(response, "UTF-8");
                            if(strResp.isEmpty() || strResp.equals("")) resp = new JSONObject();
                            else resp = new JSONObject(strResp);
                        }
                        catch(Exception e){resp = new JSONObject();}

                        try
                        {
                            // Everything below, including time sync and command handling, runs
                            // only when the reply contains "Playlist". Otherwise control goes to
                            // the command broadcast at the end.
                            if(resp.has("Playlist"))
                            {
                                try
                                {
                                    String data = Cache.readFilePlaylist();
                                    if(data==null || data.isEmpty() || data.equals(""))
                                        pls_old = new JSONArray();
                                    else
                                        pls_old = new JSONArray(data);
                                }
                                catch(Exception err) {pls_old = new JSONArray();}

                                try
                                {
                                    pls_new = resp.has("Playlist") ? resp.getJSONArray("Playlist") : new JSONArray();
                                    Log.out("Download do Pack Concluído:");
                                }
                                catch(Exception err)
                                {
                                    pls_new = new JSONArray();
                                    Log.out("ERROR ao carregar PACK baixado: "+err.getMessage());
                                    err.printStackTrace();
                                }

                                if(resp.has("time") && !resp.isNull("time") && !resp.getString("time").isEmpty())
                                {
                                    try
                                    {
                                        DB db = new DB();
                                        last_horacerta = db.getHoraCerta();
                                        db.setHoraCerta(resp.getLong("time"));
                                        Log.out("---- Hora Sincronizada");

                                    }
                                    catch(Exception e){Log.out("ERROR Deu Erro No DB Hora Certa: "+e.getMessage());}
                                }

                                if(resp.has("cmd") && !resp.isNull("cmd"))
                                {
                                    //**********************************************
                                    //******************* CMD **********************
                                    //**********************************************
                                    String cmd = resp.getString("cmd");

                                    Log.out("RunnableReporty CMD: "+cmd);

                                    if(cmd.equals("clean_modules") || cmd.equals("clean_playlist") || cmd.equals("clean_all"))
                                    {
                                        download_force = true;
                                        ResponseBackground(cmd);

                                        return;
                                    }
                                    else if(cmd.equals("reset"))
                                    {
                                        Cache.unistall();
                                        Cache.clear("reset");
                                        ResponseBackground("login");

                                        return;
                                    }
                                    else if(cmd.equals("login"))
                                    {
                                        ResponseBackground("login");

                                        return;
                                    }
                                    else if(cmd.equals("restart") || cmd.equals("stop"))
                                    {
                                        Cache.clear("configs");
                                        ResponseBackground("restart");

                                        return;
                                    }
                                }

                                try
                                {
                                    // A non-empty playlist starts the chain as in down_pack, but
                                    // without a starting message. An empty one ends the update
                                    // with the updating_process broadcasts.
                                    if(resp.has("Playlist") && Functions.hasContent(resp.getJSONArray("Playlist")))
                                    {
                                        updated = false;

                                        if(Cache.createFilePlaylist(resp.getJSONArray("Playlist").toString()))
                                        {
                                            playlist_last = playlist_current;
                                            playlist_current = resp.has("pid") ? resp.getString("pid") : "";

                                            //create info of playlist
                                            JSONObject info = new JSONObject();
                                            try
                                            {
                                                //save pid of playlist downloaded
                                                info.put("pid", resp.has("pid") ? resp.getString("pid") : "");
                                                info.put("pid_cli", resp.has("pid_cli") ? resp.getString("pid_cli") : "");
                                                info.put("count", resp.has("count") ? resp.getString("count") : "");
                                                Cache.createFileInfoPlaylist(info.toString());
                                            }
                                            catch (Exception e) {}

                                            Log.out("---- Arquivo de playlist criado");
                                        }

                                        if(!resp.isNull("Songs") && Cache.createFileSongs(resp.getJSONArray("Songs").toString()))
                                            Log.out("---- Arquivo do MediaPlayer criado");

                                        else
                                        {
                                            File file = new File(Cache.path+"songs.json");
                                            if (file.exists())
                                            {
                                                if(file.delete())
                                                {
                                                    Log.out("Arquivo do MediaPlayer excluído!");
                                                    Cache.clearSongs();
                                                }
                                            }
                                        }

                                        download = new JSONObject();
                                        downloadIndex = 0;
                                        JSONObject      files = resp.isNull("Download") ? new JSONObject() : resp.getJSONObject("Download");
                                        JSONArray       modules = files.isNull("modules") ? new JSONArray() : files.getJSONArray("modules");

                                        if((modules!=null) && (modules.length()>0))
                                            for(int i=0, l=modules.length(); i<l; i++)
                                            {
                                                String module = modules.getString(i);
                                                if(module!=null && !module.isEmpty())
                                                    add(module, Cache.path+"modules/");
                                            }


                                        if((files!=null) && (files.length()>0))
                                            for(int i=0, l=files.length()-(files.has("modules") ? 1 : 0); i<l; i++)
                                            {
                                                String url = files.isNull(String.valueOf(i)) ? "" : files.getString(String.valueOf(i));
                                                if(!url.isEmpty())
                                                {
                                                    if(Cache.isMP3(url))
                                                        add(url, Cache.path_songs); //mp3
                                                    else
                                                        add(url, Cache.path); //regular
                                                }
                                            }

                                        handler.post(runnableDownload);

                                        return;
                                    }
                                    else
                                    {
                                        download_in_progress = false;
                                        ResponseBackground("updating_process");
                                        Response("updating_process");

                                        return;
                                    }
                                }
                                catch(Exception err)
                                {
                                    Log.out("ERROR PINGPACK 2.0: "+err.getMessage());
                                }
                            }
                        }
                        catch(Exception err)
                        {
                            Log.out("ERROR PINGPACK 2.1: "+err.getMessage());
                        }
                    }
                    catch (Exception err)
                    {
                        Log.out("ERROR PINGPACK 2.2: "+err.getMessage());
                    }

                    //enviar status de conexão
                    Log.out(Now()+" Confirmando Status do Player");

                    try
                    {
                        // Reached when the reply had no "Playlist" or its processing threw. A
                        // non-null cmd is then forwarded with the "Configs" string as "result" and
                        // "configs" on ATTRACTIVE_PLAYER_RECEIVER.
                        if(!resp.has("cmd")) return;
                        if(resp.isNull("cmd")) return;

                        String cmd = "";
                        String data = "";
                        try
                        {
                            cmd = resp.getString("cmd");
                            data = resp.has("Configs") ? resp.getString("Configs") : "";
                            Log.out("CMD DATA: "+cmd);
                        }
                        catch(Exception err) {Log.out("ERROR PINGPACK 2.3: "+err.getMessage());}

                        Intent broadcasting = new Intent("ATTRACTIVE_PLAYER_RECEIVER");
                        broadcasting.putExtra("result", cmd);
                        broadcasting.putExtra("configs", data);
                        sendBroadcast(broadcasting);
                    }
                    catch(Exception err)
                    {
                        Log.out("ERROR PINGPACK 2.4: "+err.getMessage());
                        err.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    Log.out("ERROR RunnableReporty.onFailure()");
                    // Without a report, the failure is sent as download_error, which arrives as
                    // download_status "error".
                    if((_reporty==null) || (_reporty.equals("")))
                        ResponseBackground("download_error");
                    Log.out(Now()+" Status do Player não Confirmado");
                }
            });
        }
    }

    /**
     * Queues a new RunnableReporty on the handler, so the request is made after the work already
     * on that thread.
     */
    public void Reporty(String reporty, String url)
    {
        handler.post(new RunnableReporty(reporty, url));
    }

    /**
     * Requests the pack from the given URL with down_pack. The retry timers in down_pack send to
     * the fixed server address, not to url.
     */
    public void downloadPack(String url)
    {
        client.post(url, Configs.getPostPingPack(), down_pack);
    }

    /**
     * Human-readable size. Below 1024 bytes it is "n B"; otherwise it is scaled by the largest
     * power of 1024 not above it. For example, 1572864 bytes gives exp 2, prefix M and "1.5 MB",
     * and 2048 gives "2.0 KB", with the decimal separator following the default locale.
     */
    public static String formatBytes(long bytes)
    {
        if (bytes < 1024)
            return bytes + " B";

        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String prefix = "" + ("KMGTPE").charAt(exp-1);

        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), prefix);
    }
}
