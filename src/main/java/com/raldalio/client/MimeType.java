package com.raldalio.client;

import org.apache.http.Header;

/**
 * Content type of a download answer, and the extension of the types the player keeps.
 */
public class MimeType {
	private static final String[][] kept = {
		{"image/jpeg", "jpg"}, {"image/jpg", "jpg"}, {"image/pjpeg", "jpg"}, {"image/png", "png"}, {"image/gif", "gif"},
		{"video/mp4", "mp4"}, {"video/x-msvideo", "avi"}, {"video/avi", "avi"}, {"video/x-ms-wmv", "wmv"}, {"video/mpeg", "mpg"},
		{"audio/mpeg", "mp3"}, {"audio/mp3", "mp3"}, {"application/json", "json"}};

	/**
	 * The Content-Type of the answer without its parameters, lowercased, or null when there is none.
	 */
	public static String getMime(Header[] headers) {
		if (headers == null) return null;
		for (Header header : headers) {
			if (header != null && header.getName().equalsIgnoreCase("Content-Type") && header.getValue() != null) {
				String mime = header.getValue();
				if (mime.indexOf(";") != -1) mime = mime.substring(0, mime.indexOf(";"));
				return mime.trim().toLowerCase();
			}
		}
		return null;
	}

	/**
	 * The extension for a kept type, or null for any other. A generic or missing type falls back on
	 * the extension of the file name, when that one is kept.
	 */
	public static String getFileExtensao(String filename, Header[] headers) {
		String mime = getMime(headers);
		if (mime != null && !mime.equals("application/octet-stream")) {
			for (String[] type : kept) { if (type[0].equals(mime)) return type[1]; }
			return null;
		}
		String ext = Cache.getExtensao(filename);
		if (ext == null) return null;
		ext = ext.toLowerCase();
		for (String[] type : kept) { if (type[1].equals(ext)) return ext; }
		return null;
	}
}
