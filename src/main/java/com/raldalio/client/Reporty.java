package com.raldalio.client;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's report: one entry a shown item, sent with the ping as a JSON array.
 */
public class Reporty {
	private JSONArray entries = new JSONArray();

	public synchronized void add(String type, JSONObject entry) {
		try {
			JSONObject item = new JSONObject(entry.toString());
			item.put("type", type);
			entries.put(item);
		} catch (Exception e) { Log.out("ERROR Reporty.add(): " + e.getMessage()); }
	}

	/**
	 * Removes the entries the sent report holds, keeping those added since it was sent.
	 */
	public synchronized void clean(JSONArray sent) {
		JSONArray kept = new JSONArray();
		for (int i = 0; i < entries.length(); i++) {
			String entry = entries.optJSONObject(i).toString();
			boolean found = false;
			for (int j = 0; j < sent.length() && !found; j++) {
				JSONObject obj = sent.optJSONObject(j);
				found = obj != null && obj.toString().equals(entry);
			}
			if (!found) kept.put(entries.optJSONObject(i));
		}
		entries = kept;
	}

	@Override
	public synchronized String toString() { return entries.toString(); }
}
