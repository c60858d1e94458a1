// Stand-in for the ad core's clean-up helper (the real ad core can't be had).
package com.msagecore.c;

import java.util.Collection;
import java.util.Map;

public final class k {

	private k() {
	}

	/** Empties the map; null is left alone. */
	public static void a(Map map) {
		if (map != null)
			map.clear();
	}

	/** Empties the collection; null is left alone. */
	public static void a(Collection collection) {
		if (collection != null)
			collection.clear();
	}
}
