// Stand-in for the ad core's web view (the real ad core can't be had). It loads nothing; it only
// knows the frame that the core gave it.
package com.msagecore;

import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebView;

public class t extends WebView {

	private final Rect mFrame;

	public t(Context context, Rect frame) {
		super(context);
		mFrame = new Rect(frame);
	}

	/** The frame of the ad in this view. */
	public Rect h() {
		return new Rect(mFrame);
	}
}
