/*
 * Builds the requests the app sends to its single server endpoint: getServerURL and getServerPOST
 * both read cid, sid, security_key and tela from DB.getConfigs and add them, together with a
 * timestamp, the request type and APP_VERSION, as GET query parameters or as RequestParams. Most
 * other getters wrap these two with a fixed type and an optional "r" payload. getContentURL
 * performs a blocking GET and returns the body; Ping, getContentPackURL, loggin and sendResolucao
 * use it. Any field that is not read from DB stays 0 or an empty string.
 */
package com.raldalio.client;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;

import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe de configuração e acesso a dados de leitura e log do servidor.
 */
public class Configs {
	public final static String APP_VERSION = "1.0.0.8";

	/* Configs de conexão com o servidor */
	public final static String server_url = "http://signage.example/api/";
	public final static int server_repeat_connect = 2;
	public final static int server_timeout_connect = 5000;
	public final static int server_timeout_response = 5000;
	public final static int server_repeat_interval = 10;

	public final static String playlist_file = "playlist.json";
	public final static String playlist_info_file = "info.json";
	public final static String songs_file = "songs.json";

	public static final String path = "MidiaIndoor";
	public static final String db = "raldalio";

	public static final String[] suported = {"png", "gif", "jpg", "jpeg", "mp4", "avi",
		"wmv", "mpeg", "mp3", "mpga"};

	/* Configs de server para playlist. */
	public final static int player_interval_pack = 1800;
	/**
	 * 5*60*1000 = 300000 ms, which is five minutes.
	 */
	protected final static int player_interval_ping = 5*60*1000;
	protected final static int player_interval_ping_n = 6;
	protected final static boolean show_log = true;

	public static String getServerPassportURL(String user, String pass){
		// The user name is percent-encoded and the password is sent as its MD5 digest; the base
		// URL already carries a query string, so both are added with '&'.
		return getServerURL("Login") + "&user=" + Uri.encode(user) + "&pass=" + Functions.MD5(pass);
	}

	public static String getServerPackURL(){
		return getServerURL("Pack");
	}

	public static String getServerTemplateURL(String template){
		return getServerURL(template);
	}

	public static String getUrlPing(){
		return getServerURL("ping");
	}

	public static String getUrlPing(String online){
		String url = getServerURL("ping");
		Uri q = Uri.parse(url);
		// Unlike the concatenating builders, appendQueryParameter encodes online, so characters
		// such as '&' or spaces cannot break the query.
		return q.buildUpon().appendQueryParameter("r", online).build().toString();
	}

	public static RequestParams getPostPing(String arquivos){
		RequestParams q = getServerPOST("ping");
		// "r" carries the caller's payload; the ping, down and pack variants differ only in the
		// "t" value that getServerPOST sets.
		q.add("r", arquivos);
		return q;
	}

	public static RequestParams getPostDown(String arquivos){
		RequestParams q = getServerPOST("down");
		q.add("r", arquivos);
		return q;
	}

	public static RequestParams getPostPing(){
		return getServerPOST("ping");
	}

	public static RequestParams getPostPingPack(){
		return getServerPOST("pack");
	}

	public static RequestParams getPostPingPack(String arquivos){
		RequestParams q = getServerPOST("pack");
		q.add("r", arquivos);
		return q;
	}

	public static RequestParams getPostLogin(String user, String pass){
		RequestParams q = getServerPOST("login");
		q.add("user", user);
		q.add("pass", Functions.MD5(pass));
		return q;
	}

	public static void Ping(){
		String url = getServerURL("Ping");
		getContentURL(url);
	}

	public static String getExtra(String extra){
		String url = getServerPackURL();
		// extra is appended without encoding; sendResolucao passes values such as
		// "1920x1080x320.0".
		url += "&e=" + extra;
		return url;
	}

	/**
	 * Unlike getServerPOST, this payload names its fields in full and carries no security_key or
	 * timestamp.
	 */
	public static RequestParams Log(String msg){
		String screen = "";
		int cid = 0;
		int sid = 0;

		try {
			DB db = new DB();
			JSONObject config = db.getConfigs();
			// Without saved configs the message is still built, with cid 0, sid 0 and an empty
			// screen.
			if(config != null) {
				cid = config.getInt("cid");
				sid = config.getInt("sid");
				screen = config.getString("tela");
			}
		}catch(Exception e){
			Log.out("getServerURL: " + e.getMessage());
		}

		RequestParams req = new RequestParams();
		req.put("cid", cid);
		req.put("sid", sid);
		req.put("screen", screen);
		req.put("app_version", APP_VERSION);
		req.put("msg", msg);
		return req;
	}

	public static RequestParams getServerPOST(String tipo){
		String screen = "";
		int cid = 0;
		int sid = 0;
		String security_key = "";

		try {
			DB db = new DB();
			JSONObject config = db.getConfigs();
			if (config != null) {
				cid = config.getInt("cid");
				sid = config.getInt("sid");
				security_key = config.getString("security_key");
				screen = config.getString("tela");
			}
		} catch (Exception e) {
			Log.out("getServerURL: " + e.getMessage());
		}

		RequestParams req = new RequestParams();
		// The current epoch time in milliseconds, so the parameters differ on every request.
		req.put("tm", System.currentTimeMillis());
		req.put("u", cid);
		req.put("c", sid);
		req.put("s", security_key);
		req.put("t", tipo);
		req.put("v", APP_VERSION);
		req.put("e", screen);
		return req;
	}

	public static String getServerURL(String tipo){
		String screen = "";
		int cid = 0;
		int sid = 0;
		String security_key = "";

		try {
			DB db = new DB();
			JSONObject config = db.getConfigs();
			// With nothing saved, this returns the same shape as the final line, using the
			// defaults.
			if(config == null)
				return server_url+"?tm="+System.currentTimeMillis()+"&u="+cid+"&c="+sid+"&s="+security_key+"&t="+tipo+"&v="+APP_VERSION+"&e="+screen;

			cid = config.getInt("cid");
			sid = config.getInt("sid");
			security_key = config.getString("security_key");
			screen = config.getString("tela");
		}catch(Exception e){
			Log.out("getServerURL: " + e.getMessage());
		}

		return server_url+"?tm="+System.currentTimeMillis()+"&u="+cid+"&c="+sid+"&s="+security_key+"&t="+tipo+"&v="+APP_VERSION+"&e="+screen;
	}

	public static String getContentPackURL(){
		String url = getServerPackURL();
		return getContentURL(url);
	}

	public static JSONObject loggin(String user, String pass){
		// Unlike getServerPassportURL, the builder encodes user and the MD5 password as query
		// parameters.
		Uri.Builder req = Uri.parse(Configs.getServerURL("Login")).buildUpon().appendQueryParameter("user", user);
		String url = req.appendQueryParameter("pass", Functions.MD5(pass)).build().toString();

		JSONObject json;
		try {
			json = new JSONObject(getContentURL(url));
		}catch (JSONException | NullPointerException e) {
			json = new JSONObject();
		}
		return json;
	}

	/**
	 * Blocking GET with 60 s connect and read timeouts; returns the body with line breaks dropped
	 * on status 200, an empty string on any other status, and null on any exception.
	 */
	public static String getContentURL(String url)
	{
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpRequest = new HttpGet(url);

			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT,60000); //milliseconds.
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,60000); //milliseconds.

			HttpResponse mHttpResponse = httpClient.execute(httpRequest);

			HttpEntity httpEntity = mHttpResponse.getEntity();

			StringBuilder builder = new StringBuilder();
			if(mHttpResponse.getStatusLine().getStatusCode()==200)
			{
				InputStream is = httpEntity.getContent();

				BufferedReader rd = new BufferedReader(new InputStreamReader(is,"UTF-8"));

				String line;
				while ((line = rd.readLine()) != null) {
					builder.append(line);
				}
			}

			return builder.toString();
		}catch(Exception e){
			Log.out("ERRO: loadURL: " + url + "\r\n" + e.getMessage());
			return null;
		}
	}

	public static void sendResolucao(Activity act){
		// densityDpi is an int but is stored in a float, so it prints as, for example, "320.0".
		float den = act.getResources().getDisplayMetrics().densityDpi;

		int r_w = 0;
		int r_h = 0;

		Display display = act.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		try {
			Point realSize = new Point();
			// getRealSize is looked up by reflection; if that fails the exception is printed and
			// width and height stay 0, which sends "0x0x320.0".
			Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
			r_w = realSize.x;
			r_h = realSize.y;
		} catch (IllegalArgumentException e) {e.printStackTrace();
		} catch (IllegalAccessException e) {e.printStackTrace();
		} catch (InvocationTargetException e) {e.printStackTrace();
		} catch (NoSuchMethodException e) {e.printStackTrace();}

		String r = r_w+"x"+r_h+"x"+den;
		// The reply is ignored, and the call blocks the calling thread for up to the 60 s
		// timeouts.
		getContentURL(getExtra(r));
	}
}
