/*
 * Construction posts one "advRequest" whose slot entry asks for adCounts ads. The observer
 * registered in initJallaTixAdView waits for an "advEvent" whose command is "noticeAdvResponse".
 * On success it builds one child flow per returned ad, or a single child when the response is a
 * slide, then queues a group-success message. Each child receives the response's "data" string, so
 * its own constructor posts an "advSlot" request with that preloaded data. mHandler, on the main
 * looper, turns the two message codes into listener calls, and onDestroy destroys every child.
 */
package com.jallatix.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.msagecore.c.b;
import com.msagecore.c.d;
import com.msagecore.c.h;
import com.msagecore.c.k;
import com.msagecore.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests up to mAdsMaxCount ads in one call and wraps each returned ad in its own
 * JallaTixAdCoreNativeFlow, kept in mAdCoreNatives.
 */
final class JallaTixAdCoreNativeFlowFactory extends JallaTixAdView{

	Object mDevListener;
	private int mWidth = 0;
	
	private int mHeight = 0;
	/**
	 * Sent as "adsMaxCount"; the response's own "count", not this value, decides how many children
	 * are built.
	 */
	private int mAdsMaxCount;
	private h.b mNativeObserver;
	/**
	 * Each successful response appends to this list; it is not emptied between responses.
	 */
	ArrayList mAdCoreNatives = new ArrayList(10);
	private final static int MSG_NOTICE_CONTENT_SUCCESS		= 1;
	private final static int MSG_NOTICE_CONTENT_ERROR   	= 2;
	HashMap mOptions;
	private String[] mAdTag;
	private int mInverse = 0;
	private HashMap mCustomTag;
	
	/**
	 * The public constructor passes displayType 0, loadImage 1, intervalTime 1 and orientation 1.
	 */
	private JallaTixAdCoreNativeFlowFactory(Context context, String adSlotId, int adCounts,
			int displayType, int loadImage, int intervalTime, int orientation) {
		super(context, adSlotId, 8, displayType, loadImage, intervalTime, orientation, (byte) 0);
		this.mAdsMaxCount = adCounts;
	}
	
	public JallaTixAdCoreNativeFlowFactory(Context context,
			String adSlotId, int adCounts,
			int width, int height, HashMap options, String[] tag, int inverse, HashMap customTag) {

		this(context, adSlotId, adCounts, 0, 1, 1, 1);
		// More than 9 tags stops construction after logging, so no request is sent and the group
		// listener is never called.
		if(tag != null && tag.length > 9){
			Log.e("", "tag长度过长");
			return ;
		}else{
			mWidth = width;
			mHeight = height;
			this.mOptions = options;
			this.mAdTag = tag;
			this.mInverse = inverse;
			this.mCustomTag = customTag;
			sendAdvInfo();
		}
	}

	public final void setJallaTixAdNativeGroupListener(Object ob) {
		mDevListener = ob;
	}
	
	public final ArrayList getAdNatives(){
		return mAdCoreNatives;
	}

	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_NOTICE_CONTENT_SUCCESS:
				if (mDevListener != null) {
					invokeMethod(mDevListener, "onJallaTixNativeGroupSuccess");
				}
				break;
			case MSG_NOTICE_CONTENT_ERROR:
				if (mDevListener != null) {
					invokeMethod(mDevListener, "onJallaTixNativeGroupError", msg.obj);
				}
				break;
			}
		}
	};
	
	@Override
	public final void destroyAdView() {
		super.destroyAdView(); 
		onDestroy();
	}

	@Override
	protected final void initJallaTixAdView() {
		mNativeObserver = new h.b() {

			private void sendMessage(int what) {
				sendMessage(what, null);
			}

			private void sendMessage(int what, Object obj) {
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(what, obj));
				}
			}

			@Override
			public void update(String bindKey, Object jsonData) {
				// getString, getJSONObject, getBoolean and getInt throw when a key is missing,
				// which lands in the catch below as "json error".
				JallaTixEnviroment.AdvItem item = (JallaTixEnviroment.AdvItem) jsonData;
				try {
					if ("advEvent".equals(item.mAction)
							&& item.mJsonData != null
							&& "noticeAdvResponse".equals(item.mJsonData
									.getString("command"))) {
						JSONObject result = item.mJsonData
								.getJSONObject("params");
						if (result.getBoolean("success")) {
							boolean isSlide = result.optBoolean("isSlide",false);
							int count = result.getInt("count");
							String data = result.getString("data");
							JSONArray adContents = result.getJSONArray("adContent");
							// A slide uses only the first adContent entry and nests it under
							// "contents", so the child's mContent has no top-level "id" for its
							// impression and click events.
							if(isSlide){
								JSONObject jData = adContents.getJSONObject(0);
								int width = jData.optInt("width");
								int height = jData.optInt("height");
								// Children are keyed by this view's mSlotToken rather than
								// mSlotId, and share the same mOptions map.
								JallaTixAdCoreNativeFlow flowNative = new JallaTixAdCoreNativeFlow(
										mContext, mSlotToken, width,
										height, mOptions, data, 0, null, 0, null);
								
								
								HashMap hmContent = new HashMap(8);
								hmContent.put("contents", jData);
								flowNative.saveAdContent(hmContent);
								
								mAdCoreNatives.add(flowNative);
							}else{
								// Reads indexes 0 to count−1. With count 3 and a two-entry array,
								// two children are added, then getJSONObject throws and "json
								// error" is sent while those two stay in the list.
								for(int i = 0; i < count; i++){
									
									JSONObject jData = adContents.getJSONObject(i);
									
									int width = jData.optInt("width");
									int height = jData.optInt("height");
									
									JallaTixAdCoreNativeFlow flowNative = new JallaTixAdCoreNativeFlow(
											mContext, mSlotToken, width,
											height, mOptions, data, 0, null, 0, null);
									
									HashMap hmContent = new HashMap(8);
									
									// Copied flat, so each child's "id" is available to its showAD
									// and handleClick.
									for (Iterator it = jData.keys(); it.hasNext();) {
										String key = it.next().toString();
										hmContent.put(key, jData.opt(key));
									}
									
									flowNative.saveAdContent(hmContent);
									mAdCoreNatives.add(flowNative);
								}
							}
							// Queued only after every child has been built and added.
							sendMessage(MSG_NOTICE_CONTENT_SUCCESS);
						} else {

							// The error text comes from params "error"; if that key is missing,
							// the catch sends "json error" instead.
							sendMessage(MSG_NOTICE_CONTENT_ERROR,
									result.getString("error"));
						}
					}
				} catch (Exception e) {
					d.a(getClass(), e);
					sendMessage(MSG_NOTICE_CONTENT_ERROR, "json error");
				}
			}
		};
		h.a().a(mSlotId, mNativeObserver);
		super.initJallaTixAdView();
	}

	/**
	 * Mirrors the child's request but asks for mAdsMaxCount ads and posts under "advRequest".
	 */
	@Override
	protected final void sendAdvInfo() {

		JSONObject options = new JSONObject();
		JSONObject result = new JSONObject();
		try {
			if (this.mWidth != 0) {
				options.put("width", this.mWidth);
			}
			if (this.mHeight != 0) {
				options.put("height", this.mHeight);
			}
			options.put("options", b.a(mOptions));
			options.put("intervaltime", JallaTixEnviroment.getAdRefreshTime(this.mIntervalTime));
			options.put("adanimation", mAnimeType);
			options.put("displayType", mDisplayType);
			options.put("slotToken", mSlotToken);
			options.put("adsMaxCount", mAdsMaxCount);
			options.put("affiliateId", mAffiliateId);
			options.put("affiliateSourceType", mAffiliateSourceType);
			options.put("orientation", mScreenOrientation);
			JSONArray array = new JSONArray();
			if(this.mAdTag != null){
				for(String tag:mAdTag){
					array.put(tag);
				}
			}
			options.put("adtag", array);
			options.put("inverse", mInverse);
			options.put("customtag", b.a(mCustomTag));
			result.put(mSlotId, options);
		} catch (JSONException j) {
		}
		g.a().a("advRequest", result);

	}
	
	@Override
	final void onDestroy() {
		mDevListener = null;
		h.a().b(mSlotId, mNativeObserver);
		// Each child's destroyAdView unregisters that child's own observers and detaches it.
		for (Object wo : mAdCoreNatives) {
			JallaTixAdCoreNativeFlow nativeFlow = (JallaTixAdCoreNativeFlow) wo;
			nativeFlow.destroyAdView();
		}
		k.a(mAdCoreNatives); 
		k.a(mOptions);
		super.onDestroy();
	}
}
