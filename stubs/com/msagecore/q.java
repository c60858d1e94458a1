// Stand-in for the ad core's web views, kept by key (the real ad core can't be had).
package com.msagecore;

import java.util.HashMap;

public final class q {

	private static final HashMap<String, t> VIEWS = new HashMap<String, t>();

	private q() {
	}

	/** Puts the core's web view under a key, as the core does before it asks for a bind. */
	public static synchronized void put(String key, t view) {
		VIEWS.put(key, view);
	}

	/** Whether a web view is kept under the key. */
	public static synchronized boolean h(String key) {
		return VIEWS.containsKey(key);
	}

	/** The web view kept under the key, or null. */
	public static synchronized t f(String key) {
		return VIEWS.get(key);
	}
}
