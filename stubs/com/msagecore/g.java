// Stand-in for the ad core's command channel (the real ad core can't be had). It sends nothing
// anywhere: it keeps each command with its JSON, in order, for a caller to read back.
package com.msagecore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class g {

	private static final g INSTANCE = new g();

	private final List<JSONObject> mCommands = new ArrayList<JSONObject>();

	public static g a() {
		return INSTANCE;
	}

	/** Keeps the command as {"command": command, "params": params}. */
	public synchronized void a(String command, JSONObject params) {
		try {
			mCommands.add(new JSONObject().put("command", command).put("params", params));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The live list of commands kept so far, oldest first. */
	public synchronized List<JSONObject> commands() {
		return mCommands;
	}
}
