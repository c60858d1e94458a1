/*
 * Tests for the group factory. Each test builds a factory with a Recorder listener and plays a
 * "noticeAdvResponse" command to the factory's slot id through the observer registry. It then
 * drains the main looper so posted callbacks run, and checks the children, the commands recorded
 * by the channel and the listener's calls. CONTEXT, idle, sent and Recorder come from the
 * single-ad test class.
 */
package com.jallatix.android;

import static com.jallatix.android.JallaTixAdCoreNativeFlowTest.CONTEXT;
import static com.jallatix.android.JallaTixAdCoreNativeFlowTest.idle;
import static com.jallatix.android.JallaTixAdCoreNativeFlowTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jallatix.android.JallaTixAdCoreNativeFlowTest.Recorder;
import com.msagecore.c.h;
import com.msagecore.g;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JallaTixAdCoreNativeFlowFactoryTest {

	@Before
	public void clearCommands() {
		// The command list lives in a process-wide singleton, so without this clear every size
		// check would also count commands left by earlier tests.
		g.a().commands().clear();
	}

	/**
	 * Builds the core's response as an "advEvent" item whose mJsonData is {command, params}.
	 * JSONObject accepts the single-quoted, unquoted-key text the tests pass, and dispatch hands
	 * the item to every observer registered under the key, here the factory's slot id.
	 */
	static void respond(String key, String params) throws Exception {
		JallaTixEnviroment.AdvItem item = new JallaTixEnviroment.AdvItem();
		item.mAction = "advEvent";
		item.mJsonData = new JSONObject().put("command", "noticeAdvResponse").put("params", new JSONObject(params));
		h.a().dispatch(key, item);
	}

	/**
	 * Asks for two ads with an empty options map and no tags; the listener is set after
	 * construction, so the construction's own request is already recorded.
	 */
	static JallaTixAdCoreNativeFlowFactory factory(String slot, Recorder listener) {
		JallaTixAdCoreNativeFlowFactory factory = new JallaTixAdCoreNativeFlowFactory(CONTEXT, slot, 2,
				0, 0, new HashMap(), null, 0, null);
		factory.setJallaTixAdNativeGroupListener(listener);
		return factory;
	}

	@Test
	public void constructorAsksForTheGroupUnlessTooManyTags() throws Exception {
		new JallaTixAdCoreNativeFlowFactory(CONTEXT, "group-req", 3, 0, 250, null, new String[] {"x"}, 1, null);
		JSONObject slot = sent("advRequest").get(0).getJSONObject("group-req");
		assertEquals(3, slot.getInt("adsMaxCount"));
		assertEquals(250, slot.getInt("height"));
		assertEquals("[\"x\"]", slot.getJSONArray("adtag").toString());
		assertEquals(1, slot.getInt("inverse"));

		// Ten tags: the test expects no request for this factory, so the list still holds only the
		// first factory's single advRequest.
		new JallaTixAdCoreNativeFlowFactory(CONTEXT, "group-tags", 3, 0, 0, null, new String[10], 0, null);
		assertEquals(1, g.a().commands().size());
	}

	@Test
	public void responseGivesOneChildAnAd() throws Exception {
		Recorder listener = new Recorder();
		JallaTixAdCoreNativeFlowFactory factory = factory("group-ok", listener);
		// The response has count 2 and two adContent entries; 'shared' is the data the test
		// expects each child's advSlot to carry.
		respond("group-ok", "{success:true,count:2,data:'shared',adContent:"
				+ "[{id:1,title:'one',width:300},{id:2,title:'two'}]}");
		// Listener calls are posted to the main looper, so listener.calls would still be empty
		// without this drain.
		idle();

		List natives = factory.getAdNatives();
		assertEquals(2, natives.size());
		JallaTixAdCoreNativeFlow second = (JallaTixAdCoreNativeFlow) natives.get(1);
		assertEquals("two", second.getContent().get("title"));
		// The first child's width, 300, comes from the width field of its own adContent entry.
		assertEquals(300, ((JallaTixAdCoreNativeFlow) natives.get(0)).getAdWidth());
		List<JSONObject> slots = sent("advSlot");
		assertEquals(2, slots.size());
		// Each child's advSlot params are keyed by the factory's slot token, while the inner
		// slotToken is the child's own, so index 1 belongs to the second child.
		JSONObject slot = slots.get(1).getJSONObject(factory.mSlotToken);
		assertEquals(second.mSlotToken, slot.getString("slotToken"));
		assertEquals("shared", slot.getJSONObject("data").getString("data"));
		assertEquals(0, slot.getJSONObject("data").getInt("position"));
		assertEquals(Arrays.asList("groupSuccess"), listener.calls);

		// An isSlide response adds to the list rather than replacing it: two children plus one
		// gives 3. The new child keeps its entry, id 3, under a "contents" key.
		respond("group-ok", "{success:true,isSlide:true,count:2,data:'d',adContent:[{id:3},{id:4}]}");
		idle();
		assertEquals(3, natives.size());
		JSONObject contents = (JSONObject) ((JallaTixAdCoreNativeFlow) natives.get(2)).getContent().get("contents");
		assertEquals(3, contents.getInt("id"));
	}

	@Test
	public void failedOrBrokenResponseCallsTheGroupError() throws Exception {
		Recorder listener = new Recorder();
		JallaTixAdCoreNativeFlowFactory factory = factory("group-err", listener);
		respond("group-err", "{success:false,error:'no fill'}");
		// This response claims count 2 but carries only one adContent entry; the test expects
		// "json error", and the one child from that entry stays in the list.
		respond("group-err", "{success:true,count:2,data:'d',adContent:[{id:1}]}");
		idle();
		assertEquals(Arrays.asList("groupError:no fill", "groupError:json error"), listener.calls);
		assertEquals(1, factory.getAdNatives().size());
	}

	@Test
	public void destroyDestroysEveryChildAndEmptiesTheList() throws Exception {
		Recorder listener = new Recorder();
		JallaTixAdCoreNativeFlowFactory factory = factory("group-destroy", listener);
		respond("group-destroy", "{success:true,count:1,data:'d',adContent:[{id:1}]}");
		idle();
		JallaTixAdCoreNativeFlow child = (JallaTixAdCoreNativeFlow) factory.getAdNatives().get(0);

		// After destroy, the list and the child's content are empty, and a later response to the
		// same key adds no child and reaches no listener.
		factory.destroyAdView();
		assertTrue(factory.getAdNatives().isEmpty());
		assertTrue(child.getContent().isEmpty());
		respond("group-destroy", "{success:true,count:1,data:'d',adContent:[{id:2}]}");
		idle();
		assertTrue(factory.getAdNatives().isEmpty());
		assertEquals(Arrays.asList("groupSuccess"), listener.calls);
	}
}
