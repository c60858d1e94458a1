/*
 * Walks through one native ad and one group as an app would. It builds an Activity layout, creates
 * an ad with options, tags and a custom tag, and plays the core's content, success, bind, show and
 * click answers through the registry, draining the looper after each. It then dispatches a group
 * response, prints each child and every recorded command, and destroys both. It prints only.
 */
package com.jallatix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.msagecore.c.h;
import com.msagecore.g;
import com.msagecore.q;
import com.msagecore.t;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library in use, as an app would use it, with the ad core's answers played through the
 * stand-in core. It prints what happens and asserts nothing. Run: mvn -q test -Dtest=NativeAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdExample {

	/** The app's listener: it prints each callback. */
	public static class PrintingListener {
		/**
		 * One listener serves native, status and group callbacks, because each view looks up only
		 * the method names it calls.
		 */
		public void onJallaTixNativeSuccess() { System.out.println("app: ad request succeeded"); }
		public void onJallaTixNativeShow() { System.out.println("app: ad shown"); }
		public void onJallaTixNativeClick() { System.out.println("app: ad clicked"); }
		public void onJallaTixNativeError(String message) { System.out.println("app: ad error: " + message); }
		public void onJallaTixContentSuccess() { System.out.println("app: ad content arrived"); }
		public void onJallaTixContentFailed(String message) { System.out.println("app: ad content failed: " + message); }
		public void updateAdStatus(int id, int status) { System.out.println("app: ad " + id + " download status " + status); }
		public void onJallaTixNativeGroupSuccess() { System.out.println("app: group of ads arrived"); }
		public void onJallaTixNativeGroupError(String message) { System.out.println("app: group error: " + message); }
	}

	/**
	 * Draining the looper right after the dispatch makes the listener's line print before the next
	 * step's output.
	 */
	static void answer(String key, String action, Object data) {
		JallaTixEnviroment.AdvItem item = new JallaTixEnviroment.AdvItem();
		item.mAction = action;
		item.mData = data;
		h.a().dispatch(key, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		// setup() takes the activity through create, start and resume, so the layout it holds is
		// attached to a window.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);
		PrintingListener listener = new PrintingListener();

		System.out.println("== one native ad for slot \"home-feed\"");
		HashMap options = new HashMap();
		options.put("style", "card");
		HashMap customTag = new HashMap();
		customTag.put("section", "news");
		JallaTixAdCoreNativeFlow ad = new JallaTixAdCoreNativeFlow(activity, "home-feed", 320, 50,
				options, null, 0, new String[] {"sports", "local"}, 0, customTag);
		ad.setJallaTixAdNativeListener(listener);
		ad.setJallaTixAdStatusListener(listener);
		layout.addView(ad);
		// Visibility is set before success, so the impression goes out as soon as "11" arrives.
		ad.dispatchWindowVisibilityChanged(View.VISIBLE);

		answer("home-feed", "advContent", new JSONObject("{\"id\":101,\"title\":\"Fresh bread\",\"width\":320,\"height\":50}"));
		System.out.println("content: " + ad.getContent() + ", size " + ad.getAdWidth() + "x" + ad.getAdHeight());
		answer("home-feed", "advEvent", "11");
		// The web view must be registered under its key before the bind names that key; its frame
		// gives 320x50.
		q.put("web-home-feed", new t(activity, new Rect(0, 0, 320, 50)));
		answer("home-feed", "advBind", "web-home-feed");
		System.out.println("bound web view: " + (ad.getChildCount() == 1 ? "in the ad view" : "missing"));
		answer("home-feed", "advEvent", "21");
		// Success and visibility both hold by now, so this click records an adClickEvent.
		ad.handleClick();
		answer("home-feed", "advEvent", "31");
		// adId 101 matches the content id, so the status is stored into this ad's content.
		h.a().dispatch("downloadStatus", new JSONObject("{\"event\":2,\"adId\":101}"));
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("content after download status: " + ad.getContent());

		System.out.println("== a group of two native ads for slot \"home-grid\"");
		JallaTixAdCoreNativeFlowFactory group = new JallaTixAdCoreNativeFlowFactory(activity, "home-grid", 2,
				0, 0, new HashMap(), null, 0, null);
		group.setJallaTixAdNativeGroupListener(listener);
		JallaTixEnviroment.AdvItem response = new JallaTixEnviroment.AdvItem();
		response.mAction = "advEvent";
		response.mJsonData = new JSONObject("{\"command\":\"noticeAdvResponse\",\"params\":{\"success\":true,"
				+ "\"count\":2,\"data\":\"grid-data\",\"adContent\":[{\"id\":201,\"title\":\"Tea\"},{\"id\":202,\"title\":\"Coffee\"}]}}");
		// The group's response goes to its slot id, "home-grid", where the factory observes.
		h.a().dispatch("home-grid", response);
		shadowOf(Looper.getMainLooper()).idle();
		for (Object child : group.getAdNatives())
			System.out.println("child content: " + ((JallaTixAdCoreNativeFlow) child).getContent());

		System.out.println("== commands the stand-in ad core received");
		// Lists every command in order, including each child's advSlot and the show and click
		// events.
		for (JSONObject command : g.a().commands())
			System.out.println(command.getString("command") + " " + command.getJSONObject("params"));

		// Destroying both removes their observers and empties their content and children, as the
		// last line prints.
		ad.destroyAdView();
		group.destroyAdView();
		System.out.println("== destroyed: content " + ad.getContent() + ", group children " + group.getAdNatives().size());
	}
}
