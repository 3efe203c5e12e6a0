package com.raldalio.client;

import java.util.HashSet;
import java.util.Set;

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
		Set<String> reported = new HashSet<String>();
		for (int j = 0; j < sent.length(); j++) { if (sent.optJSONObject(j) != null) reported.add(sent.optJSONObject(j).toString()); }
		JSONArray kept = new JSONArray();
		for (int i = 0; i < entries.length(); i++) {
			if (!reported.contains(entries.optJSONObject(i).toString())) kept.put(entries.optJSONObject(i));
		}
		entries = kept;
	}

	@Override
	public synchronized String toString() { return entries.toString(); }
}
