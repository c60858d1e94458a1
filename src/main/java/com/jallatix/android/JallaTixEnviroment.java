package com.jallatix.android;

import org.json.JSONObject;

/**
 * The library's environment: request settings and what the ad core hands each observer.
 */
public final class JallaTixEnviroment {

	private JallaTixEnviroment() {
	}

	/** The refresh time sent as "intervaltime" with every request. */
	static int getAdRefreshTime(int intervalTime) {
		return intervalTime;
	}

	/** One notification from the ad core to an observer. */
	public static class AdvItem {
		/** "advEvent", "advBind" or "advContent". */
		public String mAction;
		/** An event code as a numeric string, a web view's key, or a JSONObject of ad content. */
		public Object mData;
		/** The error text. */
		public String mMessage;
		/** A command from the core: "command" and its "params". */
		public JSONObject mJsonData;
	}
}
