/*
 * Turns media and template URLs into cache file names, tests what kind of URL a string is and
 * finds cached copies, with small time and display helpers besides. getUrlCache is the main path:
 * component and song URLs go to Cache folder lookups, and the rest go through MD5, which names a
 * file by the MD5 hex digest of the URL without its numeric ?version suffix plus an extension
 * taken from the last path segment. The URL kind checks are prefix or substring tests on the raw
 * string.
 */
package com.raldalio.client;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Functions{
	
	/**
	 * True only for a non-empty JSONArray or JSONObject; null and every other type, even a
	 * non-empty String, give false.
	 */
	static boolean hasContent(Object obj){
		if (obj==null) {
			return false;
		}else if(obj instanceof JSONArray){
			return ((JSONArray)obj).length()>0;
		}else if(obj instanceof JSONObject){
			return ((JSONObject)obj).length()>0;
		}else{
			return false;
		}
	}
	
	public static String getExtensao(String file) {
    	try{
    		
    		if (file.length()>0){

    			// Keeps the part after the last slash and turns each non-letter into a space, so
    			// "a/photo.PNG" becomes "photo png "; a Configs.suported token matches when it
    			// sits between spaces after index 0.
    			String file_name=""+file.substring((file.lastIndexOf("/") + 1));
    			String file_char=file_name.replaceAll("[^a-zA-Z]", " ");
    			file_char=file_char.toLowerCase()+" ";
    			
    			for (int i=0; i<Configs.suported.length; i++) {
    				if (file_char.indexOf(" "+(Configs.suported[i])+" ")>0){ file_name="."+(Configs.suported[i]); }
    			}
    			// The input comes back unchanged unless the last segment has neither a dot nor a
    			// supported token, e.g. "img/banner" becomes "img/banner?.jpg". Empty input is
    			// kept, and an error is logged and the input returned.
    			if (file_name.indexOf(".")==-1){ file="".concat(file).concat("?.jpg"); }

    		}
    		
    	}catch(Exception e){
    	    Log.out("getExtensao ERRO:"+e.getMessage());
    	}
    	
    	return file;
    }
	
	public static String MD5(String url,boolean autocache){
    	return MD5(url,"",autocache);
    }
	
    public static String MD5(String url,String mod,boolean autocache){
    	
    	try{
    		
    		if (autocache){
    			
    			// A non-empty mod becomes a suffix such as "_thumb"; with autocache false the
    			// block is skipped and the URL is returned unchanged.
    			mod=( mod!=null && !mod.equals("") && !mod.isEmpty() ? "_"+mod : "" );
    			
    			// Template names are not hashed: "tpl_menu" becomes "tpl_menu" plus the suffix and
    			// ".json".
    			if (isTemplateURL(url)){ return ( url + mod +".json" ); }
    			
    			String ext=url.substring((url.lastIndexOf("/") + 1));
    			String file_char=ext.replaceAll("[^a-zA-Z]", " ");
    			file_char=file_char.toLowerCase()+" ";
    			
    			for (int i=0; i<Configs.suported.length; i++) {
    				if (file_char.indexOf(" "+(Configs.suported[i])+" ")>0){ ext="."+(Configs.suported[i]); }
    			}
    			
    			// The extension is cut to at most three lowercase letters after the first dot,
    			// which is why jpe, mpe and jso map below to jpg, mpg and json; "pic.jpeg" gives
    			// "jpe" and a name ending in ".jpg".
    			if (ext.indexOf(".")!=-1){ ext=(ext.substring( (ext.indexOf(".")+1) )).toLowerCase(); if (ext.length()>3){ ext=(ext.substring(0,3)); } }

    			if (ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("mp4") || ext.equals("avi") || ext.equals("mov") || ext.equals("wmv") || ext.equals("mpg") || ext.equals("mp3") || ext.equals("wma")){
                    url = MD5File(url) + mod + "." + ext;
                }else if (ext.equals("jpe")) {
                    url =  MD5File(url)+mod+".jpg";
                }else if (ext.equals("mpe")) {
                    url =  MD5File(url)+mod+".mpg";
                }else if (ext.equals("jso")) {
                    url =  MD5File(url)+mod+".json";
                }else{
    				// Any other extension, or none at all, is saved under .jpg.
    				url =  MD5File(url)+mod+".jpg";
    			}
    			
    		}
    		
    	}catch(Exception e){
    		// An exception gives an empty name rather than the URL.
    		url="";
    		Log.out("MD5 ERRO:"+e.getMessage());
    	}

    	return url;
    }

    public static String MD5(String md5){
        if (!md5.isEmpty() && md5!=null){
            try {

                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] array = md.digest(md5.getBytes());

                StringBuffer hex_string = new StringBuffer();

                for (int i = 0; i < array.length; ++i) {
                    // OR-ing 0x100 forces three hex digits, so substring(1,3) keeps two with a
                    // leading zero: byte 0x0A gives "10a", then "0a"; 16 bytes make 32 characters.
                    hex_string.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
                }

                md5=hex_string.toString();

            }catch(Exception e){ md5=""; }
        }else{
            md5="";
        }

        return md5;
    }
	
    private static String MD5File(String md5){

        if (!md5.isEmpty() && md5!=null){
            // Dropping a numeric ?version suffix first makes every version of the same file map to
            // one cache name.
            md5 = clearTime(md5);
            try {

                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] array = md.digest(md5.getBytes());

                StringBuffer hex_string = new StringBuffer();

                for (int i = 0; i < array.length; ++i) {
                    hex_string.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
                }

                md5=hex_string.toString();

            }catch(Exception e){ md5=""; }
        }else{
            md5="";
        }

        return md5;
    }

    public static String timestampToDatetime(Long timestamp){

	    // Formats epoch milliseconds in the device's default time zone.
	    Calendar calendar = Calendar.getInstance(); calendar.setTimeInMillis(timestamp);
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	    return formatter.format(calendar.getTime());
    }

    public static String clearTime(String url){

        int time=url.lastIndexOf("?");

        // Only template names and http or https URLs lose their query: "tpl_menu?42" becomes
        // "tpl_menu", while "?0" or "?abc" stay because the value must parse as a positive long.
        if ((url.indexOf("tpl_")!=-1 || isURL(url)) && time>-1){
            try{ if ((Long.valueOf(url.substring( (time+1) ))>0)){ url = url.substring( 0 , time ); } }catch(Exception e){}
        }

	    return url;
    }

    /**
     * "a?15" gives "15"; "a?x", "a?0" or no '?' give "0".
     */
    public static String getTime(String url){

	    String time="0";

        int ilink=url.lastIndexOf("?");

        if (ilink!=-1){
            try {
                Long timelink = Long.valueOf(url.substring( (ilink+1) ));
                if (timelink>0){ time = String.valueOf(timelink); }
            } catch(Exception e){}
        }

	    return time;
    }

    public static String toURL(String url) { return url.replace("\\/","/"); }

    public static boolean isURL(String url) { return ( toURL(url).indexOf("http://")==0 || toURL(url).indexOf("https://")==0 ); }

    public static boolean isTemplateURL(String url){ return (url.indexOf("tpl_")==0 && !isURL(url)); }

    public static String getUrlCache(String url){
        return getUrlCache(url,true);
    }

    private static String getUrlCache(String url,boolean autocache){
        String cache=null;

        // A protocol-relative URL is given an http: scheme first, so it hashes like the full form.
        if ( url.indexOf("//")==0 ){
            url = "http"+ ":" +url;
        }

        // Returns an existing cached path or null: components and songs are looked up by Cache in
        // their own folders, the rest by MD5 name under Cache.path.
        if ( isComponentUrl(url) ){
            cache = (Cache.findFileOfUrl( url, Cache.path_components ));
            if (!cache.equals("")){ return cache; }
        }else if ( Cache.isMP3(url)){
            cache = (Cache.findFileOfUrl( url, Cache.path_songs ));
            if (!cache.equals("")){ return cache; }
        }else{
            cache = Functions.MD5(url,autocache);
            if (new File(Cache.path+cache).exists()){
                return Cache.path+cache;
            }
        }

        return null;
    }

    public static String getResolucao(Activity context) {

        float xdpi=context.getResources().getDisplayMetrics().xdpi;
        float ydpi=context.getResources().getDisplayMetrics().ydpi;
        float dpi=context.getResources().getDisplayMetrics().densityDpi;

        int largura = 0;
        int altura = 0;

        Point point = new Point();

        Display display = context.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // getRealSize is called directly and again through reflection; either way point holds the
        // full display size including system bars.
        display.getRealSize(point);
        largura = point.x; altura = point.y;

        try {
            Method mGetRawH = Display.class.getMethod("getRealSize",Point.class); mGetRawH.invoke(display, point);
            largura = point.x;
            altura = point.y;
        } catch (IllegalArgumentException e) { e.printStackTrace();
        } catch (IllegalAccessException e) {     e.printStackTrace();
        }catch (InvocationTargetException e) { e.printStackTrace();
        }catch (NoSuchMethodException e) {     e.printStackTrace();
        }

        // dpi is a float, so the string reads like "1920x1080x320.0x…"; its five x-separated
        // fields match what DB.getScreen splits.
        return largura+"x"+altura+"x"+dpi+"x"+xdpi+"x"+ydpi;
    }

    public static boolean isLoadingURL(String urlLoading,String folder_write){

        String url = toURL(urlLoading);

        // Only the loading image in the media server's data folder for folder_write counts, and
        // then only jpg, png or gif, compared in lower case.
        if (url.indexOf("http://media-server.example/midiaindoor/data/" + folder_write + "/loading." ) > -1) {

            url=url.substring((url.lastIndexOf("/") + 1)).toLowerCase();
            if ((url.indexOf("loading.jpg")>-1) || (url.indexOf("loading.png")>-1) || (url.indexOf("loading.gif")>-1) ){
                return true;
            }

        }

	return false;
    }

    public static boolean isServerUrl(String url){
	    return (url.indexOf("http://media-server.example/midiaindoor/")!=-1);
    }

    /**
     * Substring test of a local path against Cache's component folder; isSongCache does the same
     * for songs.
     */
    public static boolean isComponentCache(String path){
        return (path.indexOf(Cache.path_components)!=-1);
    }

    public static boolean isSongCache(String path){
        return (path.indexOf(Cache.path_songs)!=-1);
    }

    public static boolean isComponentUrl(String url){
        // Server module urls count as components unless they are videos or under raldalio, rss or
        // default. Any template name also counts.
        return (isServerUrl(url) && url.indexOf("/modules/")!=-1 && !Cache.isVideo(url) && url.indexOf("/modules/raldalio/")==-1 && url.indexOf("/modules/rss/")==-1 && url.indexOf("/modules/default/")==-1) || isTemplateURL(url);
    }
	
}
