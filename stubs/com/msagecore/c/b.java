// Stand-in for the ad core's map encoder (the real ad core can't be had).
package com.msagecore.c;

import java.util.HashMap;

import org.json.JSONObject;

public final class b {

	private b() {
	}

	/** The map as a JSON object; null stays null. */
	public static JSONObject a(HashMap map) {
		return map == null ? null : new JSONObject(map);
	}
}
