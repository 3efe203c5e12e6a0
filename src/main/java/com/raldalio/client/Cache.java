/*
 * Keeps a file cache on external storage under a MidiaIndoor folder. Playlist and song JSON sit at
 * the root, module files (images, templates) in modules/, and audio in songs/. Cached entries are
 * found by passing a source URL through Functions.MD5(url, true), cutting off any folder part, and
 * matching either name.ext or name_<digits>.ext, so a numeric suffix still counts as the same
 * entry. getDateFile and getDateLoading read that suffix back as a Long. install prepares folders
 * and reports whether configuration exists, and clear, clearSongs and the delete methods remove
 * files.
 */
package com.raldalio.client;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class Cache {
	/**
	 * The trailing slash is required: every other path here is built by plain string concatenation
	 * onto this one.
	 */
	public final static String path = Environment.getExternalStoragePublicDirectory("MidiaIndoor").toString() + "/";
	public final static String path_components = path + "modules/";
	public final static String path_songs = path + "songs/";

	/**
	 * Gets the Application without a Context argument by reflectively calling the hidden
	 * ActivityThread.currentApplication(), then calls clear and close on a DB built from it; any
	 * exception is swallowed with no log.
	 */
	public static void unistall() {
		Log.out("Limpando banco de dados");
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method method = activityThreadClass.getMethod("currentApplication");
			Application app = (Application) method.invoke(null, (Object[]) null);
			DB db = new DB(app);
			db.clear();
			db.close();
		} catch (Exception e) {}
	}

	/**
	 * Creates the modules and songs folders if absent and returns true only when a DB built from
	 * the current Application returns non-null from getConfigs; a reflection or DB exception is
	 * logged and gives false.
	 */
	public static boolean install(){
		boolean status = false;

		// marca o dir reports para exclusão ao encerrar
		File dir = new File(path + "reports/");
		// deleteOnExit only registers the folder for removal; nothing is deleted here.
		dir.deleteOnExit();

		// verifica a existencia do dir
		dir = new File(path_components);
		// The else pairs with the inner if, so the failure message is logged only when the folder
		// is missing and mkdirs fails.
		if(!dir.exists()) if(dir.mkdirs()) Log.out("Diretório criado: \"" + dir.getName() + "\"");
		else Log.out("Não foi possível criar o diretório: \"" + dir.getAbsolutePath() + "\"");
		
		// verifica a existencia do dir de músicas
		dir = new File(path_songs);
		if(!dir.exists()) if(dir.mkdirs()) Log.out("Diretório criado: \"" + dir.getName() + "\"");
		else Log.out("Não foi possível criar o diretório: \"" + dir.getName() + "\"");

		// Verifica a existencia das informações de configuracao iniciais
		try {
			Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
			Method method = activityThreadClass.getMethod("currentApplication");
			// Same reflective lookup as unistall, so this works from static code with no Context.
			Application app = (Application) method.invoke(null, (Object[]) null);
			DB config = new DB(app);
			if(config.getConfigs() != null){
				status = true;
			}
		} catch (Exception e) { Log.out("ERROR DB: " + e.getMessage()); }

		return status;
	}

	public static boolean createFilePlaylist(String json) { return createFile("playlist.json", json); }
	public static boolean createFileInfoPlaylist(String json) { return createFile("info.json", "modules", json); }
	public static boolean createFileSongs(String json) { return createFile("songs.json", json); }
	public static boolean createFile(String filename, String json){ return createFile(filename, "", json);  }
	/**
	 * Writes json as the file's whole content, replacing any earlier file; an empty dir means the
	 * cache root, otherwise dir is a subfolder, e.g. ("info.json", "modules") writes path +
	 * "modules/info.json". Returns true only if the file exists after writing.
	 */
	public static boolean createFile(String filename, String dir, String json){
		File file = new File(path + dir + (dir.length() > 0 ? "/" : ""), filename);
		try {
			// The delete result is ignored; FileOutputStream truncates an existing file anyway.
			if(file.exists()) file.delete();

			try (FileOutputStream gravar = new FileOutputStream(file)) {
				gravar.write(json.getBytes());
				gravar.flush();
			}

			// Reached only if writing raised nothing; a stream error skips to the catch and yields
			// false.
			if(file.exists()) return true;

		} catch(Exception e) { Log.out("ERRO createFile(" + file.toString() + "): " + e.getMessage()); }
		return false;
	}

	/**
	 * getTemplateFile returns "modules/<name>", relative to the cache root, so passing it as the
	 * filename with an empty dir resolves inside modules/.
	 */
	public static String readFileModule(String filename) { return readFile(getTemplateFile("tpl_"+ filename)); }
	public static String readFilePlaylist() { return readFile("playlist.json"); }
	public static String readFileInfoPlaylist() { return readFile("info.json", "modules"); }
	public static String readFileSongs() { return readFile("songs.json"); }
	public static String readFile(String filename){ return readFile("", filename); }

	/**
	 * Returns null when the file is missing; otherwise the lines joined with no separator, so line
	 * breaks are lost. On a read error it returns whatever was read so far, possibly "".
	 */
	public static String readFile(String dir, String filename){
		String result = "";
		String pathname = dir.equals("") ? dir : "/" + dir;
		File file = new File(path + pathname, filename);
		try {
			if(!file.exists()) return null;

			try (FileReader arq = new FileReader(file); BufferedReader lerArq = new BufferedReader(arq)) {
				// ready() ends the loop once the buffer has nothing immediately available; each
				// readLine drops its line terminator.
				while (lerArq.ready()) { result += lerArq.readLine(); }
			}

		} catch(Exception e) {
			Log.out("readFile(" + file.toString() + "): " + e.getMessage());
		}

		return result;
	}

	/**
	 * Creates only the modules folder; install also covers songs.
	 */
	@SuppressWarnings("unused")
	public static void CreateDirs(){
		File dir = new File(path_components);
		if(dir.mkdirs()) Log.out("Diretório criado: \"" + dir.getName() + "\"");
	}

	/**
	 * origin picks what to delete: "reset" or "all" means everything, "playlist" means root files
	 * and songs, "modules" means the modules folder; any other value deletes nothing.
	 */
	public static void clear(String origin) {
		Log.out("INICIANDO LIMPEZA DE CACHE-------------------------");

		try {
			// Arquivos da playlist e modules
			if(origin.equals("reset")) origin = "all";
			if(origin.equals("all") || origin.equals("playlist")) {
				File file = new File(path + "playlist.json");
				if(file.exists()){ if(file.delete()) Log.out("Arquivo:\"playlist.json\" excluido!");
					else Log.out("Arquivo:\"playlist.json\" impossível excluir!"); }

				file = new File(path + "songs.json");
				if(file.exists()){ if(file.delete()) Log.out("Arquivo:\"songs.json\" excluido!");
					else Log.out("Arquivo:\"songs.json\" impossível excluir!"); }

				// Arquivos da playlist
				file = new File(path);
				// Removes every regular file at the cache root, which already includes
				// playlist.json and songs.json; subfolders are kept. If listFiles returns null the
				// loop throws and the outer catch ends the whole clear.
				File[] deletar = file.listFiles();
				for (int i = 0; i < deletar.length; i++) {
					if (deletar[i].isFile()) {
						if (deletar[i].delete()) Log.out("Arquivo(Playlist):\"" + deletar[i] + "\" excluido!");
						else Log.out("Arquivo(Playlist):\"" + deletar[i] + "\" impossível excluir!");
					}
				}

				// Arquivos das musicas da playlist
				file = new File(path_songs);
				File[] deletarsongs = file.listFiles();
				for (int i = 0; i < deletarsongs.length; i++) {
					if (deletarsongs[i].isFile()) {
						if (deletarsongs[i].delete()) Log.out("Arquivo(Playlist):\"" + deletarsongs[i] + "\" excluido!");
						else Log.out("Arquivo(Playlist):\"" + deletarsongs[i] + "\" impossível excluir!");
					}
				}
			}

			// Arquivos de configuracao e modules
			if(origin.equals("all") || origin.equals("modules")) {
				File file = new File(path_components);
				File[] deletar = file.listFiles();
				// Unlike the loops above there is no isFile check, so subfolders are also passed
				// to delete, which succeeds only for empty ones.
				for (int i = 0; i < deletar.length; i++) {
					if (deletar[i].delete()) Log.out("Arquivo(Modules):\"" + deletar[i] + "\" excluido!");
					else Log.out("Arquivo(Modules):\"" + deletar[i] + "\" impossível excluir!");
				}
			}

		} catch (Exception e) { Log.out("ERRO: Não foi possivel limpar o cache. " + e.getMessage()); }

		Log.out("-------------------------LIMPEZA DE CACHE FINALIZADA");
	}

	public static String getUrlImageLoading() { return getComponentsUrl("loading", "jpg|png|gif"); }
	public static String getUrlImage(String url) { return getComponentsUrl(url, "jpg|png|gif"); }
	public static String getUrlTemplate(String url) { return getComponentsUrl(url, "json"); }
	/**
	 * The extension comes from getExtensao; when the URL has no dot it is null, extensao.indexOf
	 * throws inside the callee, and the result is "".
	 */
	public static String getComponentsUrl(String url) {
		Log.out("Novo: " + url +", "+ getExtensao(url));
		return getComponentsUrl(url, getExtensao(url));
	}
	/**
	 * Returns path_components plus the first file in modules/ whose name contains
	 * url_<digits>.<ext>, or "" if none. For ("loading", "jpg|png|gif") the regex is
	 * loading_\d+\.(jpg|png|gif), which matches "loading_42.png".
	 */
	public static String getComponentsUrl(String url, String extensao) {
		String result;

		try {
			File dir = new File(path_components);
			File[] files = dir.listFiles();
			result = "";
			if(files != null){
				// The group is added only when "|" appears after index 0, so alternatives in
				// extensao bind together instead of splitting the whole pattern.
				Pattern pattern = Pattern.compile(url + "_\\d+\\." + (extensao.indexOf("|") > 0 ? "("+ extensao +")" : extensao));
				for (File f : files) {
					// find() is unanchored, so the match may sit anywhere in the name; with
					// several matches, the first in listFiles order wins, and that order is not
					// specified.
					if (f.isFile() && pattern.matcher(f.getName()).find()) { result = path_components + f.getName(); break; }
				}
			} else result = "";
		} catch(Exception e){
			Log.out("ERROR Cache.getComponentsUrl: " + e.getMessage());
			e.printStackTrace();
			result = "";
		}

		return result;
	}

	/**
	 * Reports whether modules/ holds a template for url; url is prefixed with "tpl_" before
	 * hashing, the same key readFileModule builds.
	 */
	public static boolean hasTemplate(String url) {
		boolean result = false;

		try {
			if(url == null || url.equals("") || url.isEmpty()) return result;

			// From here the flow is shared with getTemplateFile, findFileOfUrl and the delete
			// methods: drop text up to the last "/" (only when it is past index 0), then split at
			// the first dot into name and extension.
			url = Functions.MD5("tpl_" + url, true);
			// remove a pasta
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);

			pos = url.indexOf(".");
			// A dot at index 0 or no dot means no usable name, so the answer is false.
			if(pos <= 0) return result;
			String name = url.substring(0, pos);
			String ext = url.substring(pos + 1);

			if(!ext.equals("json")) return result;

			File dir = new File(path_components);
			File[] files = dir.listFiles();
			if(files != null){
				Pattern pattern = Pattern.compile(name +"_\\d+\\.json");
				for (File f : files) {
					// Accepts both the exact name, e.g. "abc.json", and a suffixed copy, e.g.
					// "abc_12.json".
					if (f.isFile() && (f.getName().equals(name + "."+ ext) || pattern.matcher(f.getName()).find())){
						result = true;
						break;
					}
				}
			}

		} catch(Exception e){
			Log.out("ERROR Cache.hasModule: " + e.getMessage());
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * Removes every matching .json file in modules/, not only the first. No "tpl_" is added here,
	 * so the caller passes the exact key used when the template was stored.
	 */
	public static void deleteTemplateFile(String url) {
		try {
			url = Functions.MD5(url, true);

			// remove a pasta
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);

			pos = url.indexOf(".");
			if(pos <= 0) return;

			String name = url.substring(0, pos);
			String ext = url.substring(pos + 1);

			if(!ext.equals("json")) return;

			File dir = new File(path_components);
			File[] files = dir.listFiles();
			if(files != null){
				Pattern pattern = Pattern.compile(name +"_\\d+\\.json");
				for (File f : files) {
					if(!f.isFile()) continue;
					url = f.getName();
					if (url.equals(name + "."+ ext) || pattern.matcher(url).find()){
						if(f.delete()) Log.out("Arquivo " + url +" excluído com sucesso!");
						else Log.out("Arquivo " + url +" erro ao tentar excluí-lo!");
					}
				}
			}
		} catch(Exception e){
			Log.out("ERROR Cache.deleteTemplateFile: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same matching as deleteTemplateFile but any extension is accepted: a hashed name "abc.png"
	 * removes "abc.png" and "abc_3.png".
	 */
	public static void deleteImageFile(String url) {
		try {
			url = Functions.MD5(url, true);

			// remove a pasta
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);

			pos = url.indexOf(".");
			if(pos <= 0) return;

			String name = url.substring(0, pos);
			String ext = url.substring(pos + 1);

			File dir = new File(path_components);
			File[] files = dir.listFiles();
			if(files != null){
				Pattern pattern = Pattern.compile(name +"_\\d+\\."+ ext);
				for (File f : files) {
					if(!f.isFile()) continue;
					url = f.getName();
					if (url.equals(name + "."+ ext) || pattern.matcher(url).find()){
						if(f.delete()) Log.out("Arquivo " + url +" excluído com sucesso!");
						else Log.out("Arquivo " + url +" erro ao tentar excluí-lo!");
					}
				}
			}
		} catch(Exception e){
			Log.out("ERROR Cache.deleteImageFile: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes each regular file in songs/ and leaves subfolders; each delete result is logged
	 * separately.
	 */
	public static void clearSongs() {
		try {
			File dir = new File(path_songs);
			File[] files = dir.listFiles();
			if(files != null){
				for (File f : files) {
					if(!f.isFile()) continue;
					String url = f.getName();
					if(f.delete()) Log.out("Arquivo " + url +" excluído com sucesso!");
					else Log.out("Arquivo " + url +" erro ao tentar excluí-lo!");
				}
			}
		} catch(Exception e){
			Log.out("ERROR Cache.clearSongs: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Same matching as deleteImageFile, applied to songs/ instead of modules/.
	 */
	public static void deleteSongFile(String url) {
		try {
			url = Functions.MD5(url, true);

			// remove a pasta
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);

			pos = url.indexOf(".");
			if(pos <= 0) return;

			String name = url.substring(0, pos);
			String ext = url.substring(pos + 1);

			File dir = new File(path_songs);
			File[] files = dir.listFiles();
			if(files != null){
				Pattern pattern = Pattern.compile(name +"_\\d+\\."+ ext);
				for (File f : files) {
					if(!f.isFile()) continue;
					url = f.getName();
					if (url.equals(name + "."+ ext) || pattern.matcher(url).find()){
						if(f.delete()) Log.out("Arquivo " + url +" excluído com sucesso!");
						else Log.out("Arquivo " + url +" erro ao tentar excluí-lo!");
					}
				}
			}
		} catch(Exception e){
			Log.out("ERROR Cache.deleteSongFile: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns "modules/<matched name>" for the first template file matching url, or "" when url is
	 * empty, has no extension, is not .json, or nothing matches.
	 */
	public static String getTemplateFile(String url) {
		String result = "";

		try {
			if(url == null || url.equals("") || url.isEmpty()) return result;

			// url is hashed as given; readFileModule is the caller that adds "tpl_".
			url = Functions.MD5(url, true);

			// remove a pasta
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);

			pos = url.indexOf(".");
			if(pos <= 0) return result;
			String name = url.substring(0, pos);
			String ext = url.substring(pos + 1);

			if(!ext.equals("json")) return result;

			File dir = new File(path_components);
			File[] files = dir.listFiles();
			if(files != null){
				Pattern pattern = Pattern.compile(name +"_\\d+\\.json");
				for (File f : files) {
					url = f.getName();
					if (f.isFile() && (url.equals(name + "."+ ext) || pattern.matcher(url).find())){
						result = "modules/" + url;
						break;
					}
				}
			}
		} catch(Exception e){
			Log.out("ERROR Cache.hasModule: " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	public static String findFileOfUrl(String url) { return findFileOfUrl(url, path_components); }
	/**
	 * The path parameter shadows the static field, so any folder can be searched; it must end with
	 * "/" because the result is path + file name.
	 */
	public static String findFileOfUrl(String url, String path) {
		String result = "";

		try {
			// url vazia: retorna vazio
			if(url == null || url.equals("") || url.isEmpty()) return result;

			url = Functions.MD5(url, true);

			// remove a pasta
			int pos = url.lastIndexOf("/");
			if(pos > 0) url = url.substring(pos + 1);

			pos = url.indexOf(".");
			if(pos <= 0) return result;

			String name = url.substring(0, pos);
			String ext = url.substring(pos + 1);

			File dir = new File(path);
			File[] files = dir.listFiles();
			if(files != null){
				Pattern pattern = Pattern.compile(name +"_\\d+\\."+ ext);
				for (File f : files) {
					url = f.getName();
					if (f.isFile() && (url.equals(name + "."+ ext) || pattern.matcher(url).find())){
						result = path + url;
						break;
					}
				}
			}
		} catch(Exception e){
			Log.out("ERROR Cache.getComponentsUrl: " + e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads the numeric suffix of a cached name as a Long. "abc_42.png" splits on "_", takes
	 * "42.png", and parses the "42" before the dot. Values at or below the threshold constant
	 * become null, so 42 yields null.
	 */
	public static Long getDateFile(String file){
		Long time = null;

		try {
			if (!file.equals("")){
				String[] name = file.split("_");
				if (name.length > 0){
					file = name[name.length - 1];
					// A last part with no dot makes substring(0, -1) throw, which the catch turns
					// into a null result.
					time = Long.valueOf(file.substring(0, file.indexOf(".")));
					if(time <= Long.valueOf("1451602800000")) time = null;
				}
			}
		}catch (Exception e){
			Log.out("ERROR Cache.getDateFile: " + e.getMessage());
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Unlike getDateFile this splits the full path of the loading image at its first underscore
	 * with limit 2: ".../loading_42.png" gives "42.png" and then 42, before the same threshold
	 * check.
	 */
	public static Long getDateLoading(){
		Long time = null;

		try {
			String file = getUrlImageLoading();
			if (!file.equals("")){
				String[] name = file.split("_", 2);
				file = name[1];
				time = Long.valueOf(file.substring(0, file.indexOf(".")));
				if(time <= Long.valueOf("1451602800000")) time = null;
			}
		}catch (Exception e){
			Log.out("ERROR Cache.getDateLoading: " + e.getMessage());
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Plain text search on json.toString(): url "a/b.png" is looked for as "\":\"a\\/b.png\"",
	 * i.e. a string value right after a colon with slashes written escaped.
	 */
	public static boolean hasInJson(Object json, String url) {
		if(url.isEmpty()) return false;
		return json.toString().contains("\":\"" + url.replace("/" , "\\/") + "\"");
	}

	/**
	 * Needs a "/" past index 0; a bare file name returns false.
	 */
	public static boolean isMP3(String uri) {
		if(uri == null || uri.isEmpty() || uri.equals("")) return false;
		try {
			int pos = uri.lastIndexOf("/");
			if(pos > 0) {
				uri = uri.substring(pos + 1);
				// This regex finds any digit, so the query string is cut only when the last
				// segment contains one; "x/song.mp3?v=2" becomes "song.mp3".
				Pattern pattern = Pattern.compile("(.*)?(\\d+)");
				if(pattern.matcher(uri).find()){
					pos = uri.indexOf("?");
					if(pos > 0) uri = uri.substring(0, pos);
				}

				pos = uri.indexOf(".");
				if (pos > 0) {
					uri = uri.substring(pos);
					// Keeps at most four chars from the first dot: "song.mp3" gives ".mp3" and
					// true, while "a.b.mp3" gives ".b.m" and false.
					uri = uri.substring(0, (uri.length() < 4 ? uri.length() : 4));
					return (uri.equalsIgnoreCase(".mp3") || uri.equalsIgnoreCase(".wma"));
				}
			}
		} catch (Exception e){ Log.out("ERROR isMP3("+ uri +"): " + e.getMessage()); }
		return false;
	}

	/**
	 * With ext null, accepts .png, .gif, .jpg or .jpeg; otherwise only "." + ext, compared
	 * case-insensitively.
	 */
	public static boolean isImage(String uri, String ext) {
		boolean result = false;

		try {
			// lastIndexOf returns -1 when there is no slash, so +1 keeps the whole string.
			uri = uri.substring(uri.lastIndexOf("/") + 1);
			Pattern pattern = Pattern.compile("(.*)?(\\d+)");
			if(pattern.matcher(uri).find()){
				int pos = uri.indexOf("?");
				if(pos > 0) uri = uri.substring(0, pos);
			}
			// No dot makes indexOf return -1 and substring throw, which the catch turns into
			// false.
			uri = uri.substring(uri.indexOf("."));
			uri = uri + " ";
			// Padding with a space and then trimming lets a four-char extension survive the
			// five-char cut: ".png" becomes ".png " and then ".png", while ".jpeg" stays ".jpeg".
			uri = uri.substring(0, (uri.length() < 5 ? uri.length() : 5));
			uri = uri.trim();

			if(ext == null) {
				if (uri.equalsIgnoreCase(".png") || uri.equalsIgnoreCase(".gif") || uri.equalsIgnoreCase(".jpg") || uri.equalsIgnoreCase(".jpeg")) result = true;
			} else if(uri.equalsIgnoreCase("." + ext)) result = true;
		} catch (Exception e){
			Log.out("ERROR isImage(): " + e.getMessage());
		}

		return result;
	}

	public static boolean isVideo(String uri) { return isVideo(uri, null); }
	/**
	 * Same extraction as isImage, but a "/" past index 0 is required and a missing dot is checked
	 * instead of throwing; ext null accepts .mp4, .mpg, .mpeg, .wmv or .avi.
	 */
	public static boolean isVideo(String uri, String ext) {
		boolean result = false;

		try {
			int pos = uri.lastIndexOf("/");
			if(pos > 0) {
				uri = uri.substring(pos + 1);
				Pattern pattern = Pattern.compile("(.*)?(\\d+)");
				if(pattern.matcher(uri).find()){
					pos = uri.indexOf("?");
					if(pos > 0) uri = uri.substring(0, pos);
				}
				pos = uri.indexOf(".");
				if(pos > 0){
					uri = uri.substring(pos);
					uri = uri + " ";
					uri = uri.substring(0, (uri.length() < 5 ? uri.length() : 5));
					uri = uri.trim();

					if(ext == null){
						if (uri.equalsIgnoreCase(".mp4") || uri.equalsIgnoreCase(".mpg") || uri.equalsIgnoreCase(".mpeg") || uri.equalsIgnoreCase(".wmv") || uri.equalsIgnoreCase(".avi")) result = true;
					} else if(uri.equalsIgnoreCase("." + ext)) result = true;
				}
			}
		} catch (Exception e){
			Log.out("ERROR isVideo(): " + e.getMessage());
		}

		return result;
	}

	/**
	 * Maps .jpg, .jpe and .jpeg to "jpg", plus "png" and "gif"; anything else or a missing dot
	 * gives null. No query is removed, so "a/b.JPEG" gives "jpg".
	 */
	public static String getImageExtensao(String uri){
		String ext = null;

		try {
			uri = uri.substring(uri.lastIndexOf("/") + 1);
			uri = uri.substring(uri.indexOf("."));
			uri = uri + " ";
			uri = uri.substring(0, (uri.length() < 5 ? uri.length() : 5));
			uri = uri.trim();

			if (uri.equalsIgnoreCase(".jpg") || uri.equalsIgnoreCase(".jpe") || uri.equalsIgnoreCase(".jpeg")) ext = "jpg";
			else if (uri.equalsIgnoreCase(".png")) ext = "png";
			else if (uri.equalsIgnoreCase(".gif")) ext = "gif";
		} catch (Exception e){
			Log.out("ERROR getImageExtensao(): " + e.getMessage());
		}

		return ext;
	}

	/**
	 * Returns everything after the first dot of the last path segment, so "a/b.tar.gz" gives
	 * "tar.gz"; no dot, a leading dot or a null uri gives null.
	 */
	public static String getExtensao(String uri){
		String ext = null;

		try {
			int pos = uri.lastIndexOf("/");
			if(pos > 0) uri = uri.substring(pos + 1);
			pos = uri.indexOf(".");
			if(pos > 0) ext = uri.substring(pos + 1);
		} catch (Exception e){
			Log.out("ERROR Cache.getExtensao(): " + e.getMessage());
		}

		return ext;
	}

	public static boolean isImage(String uri) { return isImage(uri, null); }
	public static boolean isGIF(String uri) { return isImage(uri, "gif"); }
	public static boolean isPNG(String uri) { return isImage(uri, "png"); }
	/**
	 * Both spellings are tried because isImage compares the exact extension text.
	 */
	public static boolean isJPG(String uri) {
		if(isImage(uri, "jpg")) return true;
		if(isImage(uri, "jpeg")) return true;
		return false;
	}

	public static Bitmap decodeFile(String path) {
		return decodeFile(path, 1280);
	}

	/**
	 * Decodes in two passes: first only the dimensions, then the pixels with a sample size. A file
	 * that cannot be read is deleted so it is not retried.
	 */
	public static Bitmap decodeFile(String path, int maxWidth) {
		Bitmap b = null;
		String error;
		boolean failed = false;

		BitmapFactory.Options o = new BitmapFactory.Options();
		File file = new File(path);

		try {
			// With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
			// allocates no pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			// Non-positive dimensions mean the file is missing or not a decodable image.
			if(o.outWidth <= 0 || o.outHeight <= 0){
				error = "decodeFile ERROR: ";
				if(file.exists()){ if(file.delete()) error += "Não foi possível ler a imagem! Arquivo excluído com sucesso!";
					else error += "Não foi possível ler a imagem! Não foi possível excluir o arquivo!"; }
				else error += "Imagem '"+ path +"' não encontrada!";
				Log.out(error);

				return null;
			}

			// Must be reset before the second decode, or it would again return no bitmap.
			o.inJustDecodeBounds = false;
			o.inSampleSize = AttractiveService.calculateInSampleSize(o, maxWidth, path);
			b = BitmapFactory.decodeFile(path, o);
			// outWidth and outHeight are checked again because this decode overwrites them.
			if(b == null || o.outWidth <= 0 || o.outHeight <= 0){
				error = "decodeFile ERROR: ";
				if(file.exists()){ if(file.delete()) error += "Não foi possível ler a imagem! Arquivo excluído com sucesso!";
					else error += "Não foi possível ler a imagem! Não foi possível excluir o arquivo!"; }
				else error += "Imagem '"+ path +"' não encontrada!";
				Log.out(error);

				b = null;
				failed = true;
			}
		} catch(Exception e) {
			// Building the log text can itself throw, so the nested catch repeats the report with
			// the new exception. Either way failed forces a null result.
			try {
				error = "decodeFile ERROR Exception: ";
				if(file.exists()){ if(file.delete()) error += "Não foi possível ler a imagem! Arquivo excluído com sucesso! " + e.getMessage();
					else error += "Não foi possível ler a imagem! Não foi possível excluir o arquivo! " + e.getMessage(); }
				else error += "Imagem '"+ path +"' não encontrada! " + e.getMessage();
				Log.out(error);
				e.printStackTrace();

				b = null;
				failed = true;
			} catch (Exception e1){
				// falha ao registrar o erro: tenta novamente com a nova exceção
				error = "decodeFile ERROR Exception: ";
				if(file.exists()){ if(file.delete()) error += "Não foi possível ler a imagem! Arquivo excluído com sucesso! " + e1.getMessage();
					else error += "Não foi possível ler a imagem! Não foi possível excluir o arquivo! " + e1.getMessage(); }
				else error += "Imagem '"+ path +"' não encontrada! " + e1.getMessage();
				Log.out(error);
				e1.printStackTrace();

				failed = true;
			}
		}

		// failed forces null on every failure path, even if b was set.
		return failed ? null : b;
	}
}
