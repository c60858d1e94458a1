/*
 * Tests for one native ad view. Each test builds a view for its own slot id and sends the core's
 * items to that key through the observer registry, drains the main looper where listener calls are
 * checked, and reads back the recorded commands. Events reach the app through Recorder, whose
 * method names must match the callbacks the view invokes by name and argument count. The @Before
 * hook empties the shared command list so each test sees only its own commands.
 */
package com.jallatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.msagecore.c.h;
import com.msagecore.g;
import com.msagecore.q;
import com.msagecore.t;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JallaTixAdCoreNativeFlowTest {

	/** An app's listener: each callback is written down with its arguments. */
	public static class Recorder {
		/**
		 * Callbacks append in arrival order, so tests compare the whole list to check both which
		 * callbacks ran and their order.
		 */
		final List<String> calls = new ArrayList<String>();
		public void onJallaTixNativeSuccess() { calls.add("success"); }
		public void onJallaTixNativeShow() { calls.add("show"); }
		public void onJallaTixNativeClick() { calls.add("click"); }
		public void onJallaTixNativeError(String message) { calls.add("error:" + message); }
		public void onJallaTixContentSuccess() { calls.add("content"); }
		public void onJallaTixContentFailed(String message) { calls.add("contentFailed:" + message); }
		public void onJallaTixNativePopupWindow() { calls.add("popup"); }
		public void onJallaTixNativeHideWindow() { calls.add("hide"); }
		/**
		 * Two int arguments; invokeMethod matches on parameter count only, and reflection unboxes
		 * the Integer arguments.
		 */
		public void updateAdStatus(int id, int status) { calls.add("status:" + id + "," + status); }
		public void onJallaTixNativeGroupSuccess() { calls.add("groupSuccess"); }
		public void onJallaTixNativeGroupError(String message) { calls.add("groupError:" + message); }
	}

	/**
	 * The Robolectric application context, shared with the factory test through a static import.
	 */
	static final Context CONTEXT = RuntimeEnvironment.getApplication();

	@Before
	public void clearCommands() {
		g.a().commands().clear();
	}

	static void idle() {
		// Runs every task queued on the main looper; each listener assertion comes after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the item the core would hand an observer and dispatches it to whatever is registered
	 * under the slot id.
	 */
	static void send(String key, String action, Object data, String message) {
		JallaTixEnviroment.AdvItem item = new JallaTixEnviroment.AdvItem();
		item.mAction = action;
		item.mData = data;
		item.mMessage = message;
		h.a().dispatch(key, item);
	}

	/** The params of every command of that name, oldest first. */
	static List<JSONObject> sent(String command) throws Exception {
		// Filters the live command list by name and returns only the params, in the order they
		// were recorded.
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject each : g.a().commands()) {
			if (command.equals(each.getString("command")))
				found.add(each.getJSONObject("params"));
		}
		return found;
	}

	static JallaTixAdCoreNativeFlow flow(String slot, HashMap options) {
		// Width and height 0, no preloaded data, position 0, no tags, inverse 0 and no custom tag,
		// so requests carry only the slot and options.
		return new JallaTixAdCoreNativeFlow(CONTEXT, slot, 0, 0, options, null, 0, null, 0, null);
	}

	static HashMap options(boolean disableToLoad) {
		HashMap options = new HashMap();
		// The disableToLoad flag is what the bind and attach tests turn on and off.
		options.put("disableToLoad", disableToLoad);
		return options;
	}

	@Test
	public void constructorAsksForOneAdOfTheSlot() throws Exception {
		HashMap custom = new HashMap();
		custom.put("k", "v");
		// Height 0 and empty preloaded data: the test expects the request to leave out both
		// "height" and "data".
		JallaTixAdCoreNativeFlow view = new JallaTixAdCoreNativeFlow(CONTEXT, "slot-req", 300, 0,
				options(false), "", 0, new String[] {"a", "b"}, 1, custom);

		List<JSONObject> requests = sent("advSlot");
		assertEquals(1, requests.size());
		JSONObject slot = requests.get(0).getJSONObject("slot-req");
		assertEquals(300, slot.getInt("width"));
		assertFalse(slot.has("height"));
		assertEquals(1, slot.getInt("adsMaxCount"));
		assertEquals(view.mSlotToken, slot.getString("slotToken"));
		// The token is a random UUID set in the base constructor, so it never equals the slot id.
		assertFalse(view.mSlotToken.equals("slot-req"));
		assertFalse(slot.getJSONObject("options").getBoolean("disableToLoad"));
		assertEquals("[\"a\",\"b\"]", slot.getJSONArray("adtag").toString());
		assertEquals(1, slot.getInt("inverse"));
		assertEquals("v", slot.getJSONObject("customtag").getString("k"));
		assertFalse(slot.has("data"));
	}

	@Test
	public void preloadedDataReplacesTagsAndTooManyTagsSendNothing() throws Exception {
		// With preloaded data the request carries {data, position} instead of adtag, inverse and
		// width.
		new JallaTixAdCoreNativeFlow(CONTEXT, "slot-data", 0, 0, null, "preloaded", 3,
				new String[] {"a"}, 1, null);
		JSONObject slot = sent("advSlot").get(0).getJSONObject("slot-data");
		assertEquals(3, slot.getJSONObject("data").getInt("position"));
		assertEquals("preloaded", slot.getJSONObject("data").getString("data"));
		assertFalse(slot.has("adtag") || slot.has("inverse") || slot.has("width"));

		// Ten tags: no advSlot is recorded, so the earlier one is still the only command.
		new JallaTixAdCoreNativeFlow(CONTEXT, "slot-tags", 0, 0, null, null, 0, new String[10], 0, null);
		assertEquals(1, g.a().commands().size());
	}

	@Test
	public void adEventsReachTheAppsListener() {
		JallaTixAdCoreNativeFlow view = flow("slot-events", null);
		Recorder listener = new Recorder();
		view.setJallaTixAdNativeListener(listener);
		// As asserted below, 11 is success, 21 show, 31 click, 10 error, 50 content failure, 41
		// popup and 40 hide. 99 reaches no callback, and the message text is passed only with the
		// error codes.
		for (String code : new String[] {"11", "21", "31", "10", "50", "41", "40", "99"})
			send("slot-events", "advEvent", code, "why " + code);
		idle();
		assertEquals(Arrays.asList("success", "show", "click", "error:why 10", "contentFailed:why 50",
				"popup", "hide"), listener.calls);
	}

	@Test
	public void listenerWithoutTheMethodOrThatThrowsDoesNotCrash() {
		JallaTixAdCoreNativeFlow view = flow("slot-bad", null);
		final List<String> calls = new ArrayList<String>();
		// The anonymous class is not public, so calling its public methods by reflection needs the
		// setAccessible in invokeMethod. It lacks onJallaTixNativeSuccess, and its show method
		// throws; both are logged, and the click still arrives.
		view.setJallaTixAdNativeListener(new Object() {
			public void onJallaTixNativeShow() {
				throw new IllegalStateException("app bug");
			}

			public void onJallaTixNativeClick() {
				calls.add("click");
			}
		});
		for (String code : new String[] {"11", "21", "31"})
			send("slot-bad", "advEvent", code, null);
		idle();
		assertEquals(Arrays.asList("click"), calls);
	}

	@Test
	public void adContentMergesIntoTheContentAndSetsTheSize() throws Exception {
		JallaTixAdCoreNativeFlow view = flow("slot-content", null);
		Recorder listener = new Recorder();
		view.setJallaTixAdNativeListener(listener);
		send("slot-content", "advContent", new JSONObject("{\"id\":7,\"title\":\"old\",\"width\":320,\"height\":50}"), null);
		// The second object merges into the first: id 7 survives and title is replaced. The size
		// comes from the latest object alone, so width reads 640 and height falls to 0 because it
		// is absent.
		send("slot-content", "advContent", new JSONObject("{\"title\":\"new\",\"width\":640}"), null);
		idle();
		assertEquals(7, view.getContent().get("id"));
		assertEquals("new", view.getContent().get("title"));
		assertEquals(640, view.getAdWidth());
		assertEquals(0, view.getAdHeight());
		assertEquals(Arrays.asList("content", "content"), listener.calls);
	}

	@Test
	public void impressionGoesOnceWhenSuccessAndVisibilityBothHold() throws Exception {
		JallaTixAdCoreNativeFlow successFirst = flow("slot-imp1", null);
		send("slot-imp1", "advEvent", "11", null);
		assertTrue(sent("adShowEvent").isEmpty());
		// Becoming visible after success sends the first impression. Going GONE, becoming VISIBLE
		// again and a second 11 send no more, so this view sends exactly one.
		successFirst.dispatchWindowVisibilityChanged(View.VISIBLE);
		successFirst.dispatchWindowVisibilityChanged(View.GONE);
		successFirst.dispatchWindowVisibilityChanged(View.VISIBLE);
		send("slot-imp1", "advEvent", "11", null);

		JallaTixAdCoreNativeFlow visibleFirst = flow("slot-imp2", null);
		visibleFirst.dispatchWindowVisibilityChanged(View.VISIBLE);
		send("slot-imp2", "advContent", new JSONObject("{\"id\":5}"), null);
		send("slot-imp2", "advEvent", "11", null);

		List<JSONObject> shows = sent("adShowEvent");
		assertEquals(2, shows.size());
		assertEquals("slot-imp1", shows.get(0).getString("slotId"));
		// No content was given to this view, so the frame reports width 0.
		assertEquals(0, shows.get(0).getJSONObject("frame").getInt("width"));
		assertEquals("slot-imp2", shows.get(1).getString("slotId"));
		// The content's id is copied into the impression params.
		assertEquals(5, shows.get(1).getInt("id"));
	}

	@Test
	public void clickGoesOnEveryCallOnceSuccessAndVisibilityHold() throws Exception {
		JallaTixAdCoreNativeFlow view = flow("slot-click", null);
		send("slot-click", "advContent", new JSONObject("{\"id\":9}"), null);
		// Neither click before visibility counts, even the one after success; once both hold, each
		// handleClick sends one adClickEvent.
		view.handleClick();
		send("slot-click", "advEvent", "11", null);
		view.handleClick();
		assertTrue(sent("adClickEvent").isEmpty());

		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		view.handleClick();
		view.handleClick();
		List<JSONObject> clicks = sent("adClickEvent");
		assertEquals(2, clicks.size());
		assertEquals("slot-click", clicks.get(1).getString("slotId"));
		assertEquals(9, clicks.get(1).getInt("id"));
	}

	@Test
	public void bindMovesTheCoresWebViewIntoTheAdViewUnlessDisabled() {
		// The frame 10,20 to 330,70 is 320 wide and 50 high, which bind is expected to use as
		// layout params. The view is registered under "web-1" so the bind can find it, and it
		// starts in another parent to check that the bind removes it from there.
		t webView = new t(CONTEXT, new Rect(10, 20, 330, 70));
		q.put("web-1", webView);
		FrameLayout oldParent = new FrameLayout(CONTEXT);
		oldParent.addView(webView);

		JallaTixAdCoreNativeFlow view = flow("slot-bind", null);
		send("slot-bind", "advBind", "web-1", null);
		idle();
		assertSame(view, webView.getParent());
		assertEquals(0, oldParent.getChildCount());
		assertEquals(320, webView.getLayoutParams().width);
		assertEquals(50, webView.getLayoutParams().height);

		// A disableToLoad view ignores the bind, so the web view stays in the first ad view.
		JallaTixAdCoreNativeFlow loadDisabled = flow("slot-bind2", options(true));
		send("slot-bind2", "advBind", "web-1", null);
		idle();
		assertSame(view, webView.getParent());
		assertEquals(0, loadDisabled.getChildCount());
	}

	@Test
	public void attachAndDetachMoveOnlyADisableToLoadView() {
		FrameLayout first = new FrameLayout(CONTEXT);
		FrameLayout second = new FrameLayout(CONTEXT);
		JallaTixAdCoreNativeFlow loadDisabled = flow("slot-attach", options(true));
		loadDisabled.attachToView(first);
		// The second attach moves the view out of the first parent; a plain view ignores both
		// attach and detach.
		loadDisabled.attachToView(second);
		assertSame(second, loadDisabled.getParent());
		assertEquals(0, first.getChildCount());
		loadDisabled.detachFromView();
		assertNull(loadDisabled.getParent());

		JallaTixAdCoreNativeFlow plain = flow("slot-attach2", options(false));
		plain.attachToView(first);
		assertNull(plain.getParent());
		first.addView(plain);
		plain.detachFromView();
		assertSame(first, plain.getParent());
	}

	@Test
	public void downloadStatusIsStoredForTheAdAndHeardForEveryEvent() throws Exception {
		JallaTixAdCoreNativeFlow view = flow("slot-download", null);
		Recorder status = new Recorder();
		view.setJallaTixAdStatusListener(status);
		send("slot-download", "advContent", new JSONObject("{\"id\":42}"), null);
		// Download status is dispatched under the fixed key "downloadStatus", not the slot.
		// adStatus is stored only when adId matches the content id 42, but the status listener
		// hears both events.
		h.a().dispatch("downloadStatus", new JSONObject("{\"event\":3,\"adId\":41}"));
		idle();
		assertFalse(view.getContent().containsKey("adStatus"));
		h.a().dispatch("downloadStatus", new JSONObject("{\"event\":2,\"adId\":42}"));
		idle();
		assertEquals(2, view.getContent().get("adStatus"));
		assertEquals(Arrays.asList("status:41,3", "status:42,2"), status.calls);
		// Destroy removes the view from the shared "downloadStatus" key; otherwise the registry
		// singleton would keep calling it during later tests.
		view.destroyAdView();
	}

	@Test
	public void destroyLeavesNoObserverAndEmptiesTheView() throws Exception {
		HashMap options = options(true);
		JallaTixAdCoreNativeFlow view = flow("slot-destroy", options);
		Recorder listener = new Recorder();
		view.setJallaTixAdNativeListener(listener);
		view.setJallaTixAdStatusListener(listener);
		FrameLayout parent = new FrameLayout(CONTEXT);
		view.attachToView(parent);
		send("slot-destroy", "advContent", new JSONObject("{\"id\":1}"), null);
		idle();
		// Drops the content callback so that only calls made after destroy are counted.
		listener.calls.clear();

		view.destroyAdView();
		assertNull(view.getParent());
		assertTrue(view.getContent().isEmpty());
		// Destroy also empties the options map the caller passed in, not just the view's own
		// state.
		assertTrue(options.isEmpty());
		send("slot-destroy", "advContent", new JSONObject("{\"id\":2}"), null);
		h.a().dispatch("downloadStatus", new JSONObject("{\"event\":1,\"adId\":1}"));
		idle();
		assertTrue(view.getContent().isEmpty());
		assertTrue(listener.calls.isEmpty());
	}
}
