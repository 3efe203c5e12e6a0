package com.raldalio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the signage management server, which can't be had here. Not the real server: a
 * small one on 127.0.0.1 port 80 that answers the player from the plain files of a data folder
 * (stubs/data): accounts.json (users, passwords, playlists), playlists/ID.json (items, songs,
 * components), templates/MODULE.json and the media under www/. The hosts file stubs/hosts points
 * signage.example, server.example and media-server.example here.
 */
public class StandInServer {
    private final File data;
    private final HttpServer http;
    private final Map<String, String> commands = new HashMap<>();
    private final Map<String, String> sent = new HashMap<>();
    private final List<Map<String, String>> requests = new ArrayList<>();

    private StandInServer(File data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start(File data) throws Exception { return new StandInServer(data); }

    public void stop() { http.stop(0); }

    /** A command the screen of this cid gets once, with its next pack. */
    public synchronized void setCommand(String cid, String cmd) { commands.put(cid, cmd); }

    /** The parameters of each request of type t (pack, ping, down, login, tpl_..., get for media) so far. */
    public synchronized List<Map<String, String>> requests(String t) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : requests) if (t.equalsIgnoreCase(r.get("t"))) list.add(r);
        return list;
    }

    private void handle(HttpExchange ex) {
        try {
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            parse(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), p);
            String t = p.containsKey("t") ? p.get("t").toLowerCase() : "";
            String path = ex.getRequestURI().getPath();
            if (!t.isEmpty() && (path.startsWith("/api") || path.equals("/midiaindoor/"))) {
                synchronized (this) { requests.add(p); }
                if (t.equals("login")) send(ex, 200, "text/html", login(p));
                else if (t.equals("pack")) send(ex, 200, "application/json", pack(p));
                else if (t.startsWith("tpl_")) sendFile(ex, new File(data, "templates/" + t.substring(4) + ".json"));
                else send(ex, 200, "application/json", "{}");
            } else {
                p.put("t", "get");
                p.put("path", path);
                synchronized (this) { requests.add(p); }
                sendFile(ex, new File(data, "www" + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", ""); } catch (Exception ignored) { }
        }
    }

    private String login(Map<String, String> p) throws Exception {
        for (JSONObject account : accounts()) {
            if (account.getString("user").equals(p.get("user")) && md5(account.getString("password")).equals(p.get("pass"))) {
                JSONObject answer = new JSONObject();
                answer.put("logged", "1");
                answer.put("cid", account.getString("cid"));
                answer.put("user", account.getString("user"));
                JSONArray playlists = account.getJSONArray("playlists");
                for (int i = 0; i < playlists.length(); i++) answer.put(String.valueOf(i), playlists.getJSONObject(i));
                return answer.toString();
            }
        }
        return "";
    }

    private String pack(Map<String, String> p) throws Exception {
        String cid = p.get("u"), id = p.get("c");
        JSONObject playlist = null;
        for (JSONObject account : accounts()) {
            if (!account.getString("cid").equals(cid)) continue;
            JSONArray playlists = account.getJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                JSONObject pl = playlists.getJSONObject(i);
                if (pl.getString("playlist_id").equals(id) && pl.getString("security_key").equals(p.get("s"))) playlist = pl;
            }
        }
        JSONObject answer = new JSONObject();
        if (playlist == null) return answer.put("cmd", "login").toString();

        File file = new File(data, "playlists/" + id + ".json");
        JSONObject pl = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        String version = pl.getString("pid") + ":" + file.lastModified();
        String report = p.get("r");
        boolean changed;
        synchronized (this) {
            changed = !version.equals(sent.put(cid + ":" + id, version));
            String cmd = commands.remove(cid);
            if (cmd != null) answer.put("cmd", cmd);
        }
        JSONArray items = pl.getJSONArray("items");
        answer.put("time", System.currentTimeMillis() / 1000);
        answer.put("pid", pl.getString("pid"));
        answer.put("pid_cli", pl.getString("pid_cli"));
        answer.put("count", items.length());
        if (report != null && !report.isEmpty() && !changed) return answer.toString();

        JSONObject download = new JSONObject();
        JSONArray modules = new JSONArray();
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            File tpl = new File(data, "templates/" + item.getString("module") + ".json");
            String entry = "tpl_" + item.getString("module") + "?" + tpl.lastModified();
            if (tpl.isFile() && !modules.toString().contains(entry)) modules.put(entry);
            item.put("url", versioned(item.getString("url")));
            if (item.getString("url").contains("/modules/")) modules.put(item.getString("url"));
            else download.put(String.valueOf(download.length()), item.getString("url"));
            list.put(item);
        }
        JSONArray songs = pl.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            songs.put(i, versioned(songs.getString(i)));
            download.put(String.valueOf(download.length()), songs.getString(i));
        }
        String loading = "http://media-server.example/midiaindoor/data/" + cid + "/loading.jpg";
        if (new File(data, "www/midiaindoor/data/" + cid + "/loading.jpg").isFile()) modules.put(versioned(loading));
        if (modules.length() > 0) download.put("modules", modules);
        answer.put("Playlist", list);
        answer.put("Songs", songs);
        answer.put("Download", download);
        return answer.toString();
    }

    /** A media URL with the modification time in ms of the file it serves. */
    private String versioned(String url) {
        File file = new File(data, "www" + url.replaceFirst("^https?://[^/]+", ""));
        return url + "?" + file.lastModified();
    }

    private List<JSONObject> accounts() throws Exception {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(data, "accounts.json").toPath()), "UTF-8"));
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static void parse(String query, Map<String, String> p) throws Exception {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void sendFile(HttpExchange ex, File file) throws Exception {
        if (!file.isFile()) { send(ex, 404, "text/plain", ""); return; }
        String name = file.getName().toLowerCase(), type = "application/octet-stream";
        String[][] types = {{".jpg", "image/jpeg"}, {".png", "image/png"}, {".gif", "image/gif"}, {".mp4", "video/mp4"},
            {".mp3", "audio/mpeg"}, {".json", "application/json"}, {".pdf", "application/pdf"}};
        for (String[] t : types) if (name.endsWith(t[0])) type = t[1];
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws Exception { send(ex, status, type, body.getBytes("UTF-8")); }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) { OutputStream out = ex.getResponseBody(); out.write(body); }
        ex.close();
    }
}
