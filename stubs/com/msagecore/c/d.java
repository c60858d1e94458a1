// Stand-in for the ad core's error log (the real ad core can't be had).
package com.msagecore.c;

import android.util.Log;

public final class d {

	private d() {
	}

	/** Logs the exception under the class's name. */
	public static void a(Class cls, Exception e) {
		Log.e(cls.getName(), String.valueOf(e.getMessage()), e);
	}
}
