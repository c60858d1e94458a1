// Stand-in for the ad core's observer registry (the real ad core can't be had). The core's answers
// reach the views through dispatch.
package com.msagecore.c;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class h {

	/** An observer of one key. */
	public interface b {
		void update(String key, Object data);
	}

	private static final h INSTANCE = new h();

	private final HashMap<String, List<b>> mObservers = new HashMap<String, List<b>>();

	public static h a() {
		return INSTANCE;
	}

	/** Adds an observer under the key. */
	public synchronized void a(String key, b observer) {
		List<b> list = mObservers.get(key);
		if (list == null) {
			list = new ArrayList<b>();
			mObservers.put(key, list);
		}
		list.add(observer);
	}

	/** Removes an observer from the key. */
	public synchronized void b(String key, b observer) {
		List<b> list = mObservers.get(key);
		if (list != null) {
			list.remove(observer);
			if (list.isEmpty())
				mObservers.remove(key);
		}
	}

	/** Hands the data to every observer of the key, as the core does with its answers. */
	public void dispatch(String key, Object data) {
		List<b> list;
		synchronized (this) {
			list = mObservers.containsKey(key) ? new ArrayList<b>(mObservers.get(key)) : new ArrayList<b>();
		}
		for (b observer : list) {
			observer.update(key, data);
		}
	}
}
