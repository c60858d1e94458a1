/*
 * A native ad view for one slot. Construction builds a JSON description of the slot and posts it
 * under "advSlot" through g.a(). Observers registered in initJallaTixAdView receive updates for
 * mSlotId and "downloadStatus", turn them into message codes and queue them on mHandler, which
 * calls listener methods by name through invokeMethod. An "adShowEvent" impression goes out at
 * most once per instance, when both mIsRequestSuccess (set by event code 11) and mIsShowed (set
 * from window visibility) are true, so whichever of the two arrives second triggers it. mContent
 * holds the ad's fields, and its "id" is attached to impression and click events.
 */
package com.jallatix.android;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.msagecore.c.b;
import com.msagecore.c.d;
import com.msagecore.c.h;
import com.msagecore.c.k;
import com.msagecore.g;
import com.msagecore.q;
import com.msagecore.t;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JallaTixAdCoreNativeFlow extends JallaTixAdView{
	
	/**
	 * True only while the window is VISIBLE; together with mIsRequestSuccess it gates both showAD
	 * and handleClick.
	 */
	boolean mIsShowed = false;
	boolean mIsRequestSuccess = false;
	Object mDevListener;
	Object mDownLoadListener;
	/**
	 * Read from the "disableToLoad" option. When true, bind messages are dropped and
	 * attachToView/detachFromView move this view between parents.
	 */
	boolean mDisableToLoad = false;
	
	/**
	 * Latch set once the impression event has been posted, so later visibility changes do not
	 * repeat it.
	 */
	private boolean mIsSendImpTrack = false;
	
	/**
	 * The ad's fields: filled key by key from "advContent" updates, or replaced wholesale by
	 * saveAdContent; "id" and "adStatus" are read and written by other methods.
	 */
	HashMap mContent = new HashMap(8);
	int mWidth = 0;
	int mHeight = 0;
	private h.b mNativeObserver;
	private h.b mDownloadObserver;
	
	/**
	 * Codes for mHandler; download-status updates use the literal 100 instead of a named constant.
	 */
	private final static int MSG_NOTICE_SUCCESS             = 0;
	private final static int MSG_NOTICE_SHOW                = 1;
	private final static int MSG_NOTICE_CLICK               = 2;
	private final static int MSG_NOTICE_ERROR               = 3;
	private final static int MSG_NOTICE_CONTENT_SUCCESS		= 4;
	private final static int MSG_NOTICE_CONTENT_ERROR   	= 5;
	private final static int MSG_NOTICE_POPUP_WINDOW        = 6;
	private final static int MSG_NOTICE_HIDE_WINDOW         = 7;
	
	private final static int MSG_NOTICE_BINDVIEW            = 8;
	private HashMap mOptions;
	private String[] mAdTag;
	private int mInverse = 0;
	private HashMap mCustomTag;
	
	/**
	 * The public constructor calls this with 1 and 1, so the real width and height reach only
	 * mWidth and mHeight.
	 */
	private JallaTixAdCoreNativeFlow(Context context, String adSlotId,
			int width, int height) {
		super(context, adSlotId, 8, 0, 1, width, height, (byte) 0);
	}
	
	public JallaTixAdCoreNativeFlow(Context context, String adSlotId,
			int width, int height, HashMap options, String initData, int initPosition, String[] tag, int inverse, HashMap customTag) {
		this(context, adSlotId, 1, 1);
		mWidth = width;
		mHeight = height;
		mOptions = options;
		// With more than 9 tags, construction stops after logging: no options are read and no
		// request is sent.
		if(tag != null && tag.length > 9){
			Log.e("", "tag长度过长");
			return ;
		}else{
			// The stored value is cast and unboxed, so it must be a non-null Boolean.
			if (mOptions != null && mOptions.containsKey("disableToLoad"))
				mDisableToLoad = (Boolean) mOptions.get("disableToLoad");
			else
				mDisableToLoad = false;
			this.mAdTag = tag;
			this.mInverse = inverse;
			this.mCustomTag = customTag;
			// Null or empty initData sends a plain slot request; otherwise the request carries the
			// preloaded data and position.
			if (TextUtils.isEmpty(initData))
				sendAdvInfo();
			else {
				sendAdvInfo(initData, initPosition);
				// showAD rechecks both flags and the latch itself, so calling it here and again
				// later cannot send a second impression.
				if(mIsShowed && mIsRequestSuccess){
					showAD();
				}
			}
		}
	}
	
	public final void setJallaTixAdNativeListener(Object ob) {
		mDevListener = ob;
	}

	public final void setJallaTixAdStatusListener(Object ob) {
		mDownLoadListener = ob;
	}
	
	/**
	 * Returns the same map object, not a copy, so callers see later updates and any replacement
	 * made after this call is not reflected.
	 */
	public final HashMap getContent() {
		if (mContent == null)
			Log.e("空", "内部为空");
		Log.e("空", "内部不为空");
		return mContent;
	}

	@Override
	protected final void initJallaTixAdView() {
		// Dispatches on item.mAction: "advEvent" carries a numeric code, "advBind" a view key, and
		// "advContent" a JSON object of ad fields.
		mNativeObserver = new h.b() {

			private void sendMessage(int what) {
				sendMessage(what, null);
			}

			private void sendMessage(int what, Object obj) {
				// mHandler is set by a field initializer, which runs only after the superclass
				// constructor returns; the check drops any update that arrives before then.
				if (mHandler != null) {
					mHandler.sendMessage(mHandler.obtainMessage(what, obj));
				}
			}

			@Override
			public void update(String bindKey, Object jsonData) {
				JallaTixEnviroment.AdvItem item = (JallaTixEnviroment.AdvItem) jsonData;
				if ("advEvent".equals(item.mAction)) {
					// mData must be a numeric string, or parseInt throws; codes other than the
					// seven listed are ignored.
					switch (Integer.parseInt(item.mData.toString())) {
					case 21:
						sendMessage(MSG_NOTICE_SHOW);
						break;
					case 31:
						sendMessage(MSG_NOTICE_CLICK);
						break;
					case 10:
						sendMessage(MSG_NOTICE_ERROR, item.mMessage);
						break;
					case 11:
						sendMessage(MSG_NOTICE_SUCCESS);
						// Set on the observer's calling thread, and showAD is called directly, not
						// through mHandler.
						mIsRequestSuccess = true;
						if(mIsShowed){
							showAD();
						}
						break;
					case 50:
						sendMessage(MSG_NOTICE_CONTENT_ERROR,item.mMessage);
						break;
					case 41:
						sendMessage(MSG_NOTICE_POPUP_WINDOW);
						break;
					case 40:
						sendMessage(MSG_NOTICE_HIDE_WINDOW);
						break;	
					}
				} else if ("advBind".equals(item.mAction)) {
		
					// Dropped when mDisableToLoad is set.
					if (!mDisableToLoad)
						sendMessage(MSG_NOTICE_BINDVIEW, item.mData);
				} else if("advContent".equals(item.mAction)){
					
					// Width and height fall back to 0 when absent; every key overwrites the same
					// key in mContent, and the success callback is queued only if a listener is
					// set.
					JSONObject jData = (JSONObject)item.mData;
					mWidth = jData.optInt("width");
					mHeight = jData.optInt("height");
					for (Iterator it = jData.keys(); it.hasNext();) {
						String key = it.next().toString();
						mContent.put(key, jData.opt(key));
					}
					if(mDevListener != null)
						mHandler.sendEmptyMessage(MSG_NOTICE_CONTENT_SUCCESS);
				}
			}
		};
		
		// Forwards every download update as message 100 without checking the ad id; the handler
		// does that filtering.
		mDownloadObserver = new h.b() {
			
			@Override
			public void update(String key, Object jData) {
				if (mHandler != null) {
					// download status update
					mHandler.sendMessage(mHandler.obtainMessage(100, jData));
				}
			}
		};
		
		// Registered under the same keys that onDestroy later passes to h.a().b to unregister.
		h.a().a(mSlotId, mNativeObserver);
		h.a().a("downloadStatus", mDownloadObserver);
		super.initJallaTixAdView();

	}
	
	/**
	 * A View can have only one parent, so the web view is detached from any previous parent first;
	 * otherwise addView throws IllegalStateException.
	 */
	final void bindWebview(String loadingView){
		if(q.h(loadingView)){
			t webView = q.f(loadingView);
			
			if(webView.getParent() != null){
				((ViewGroup)webView.getParent()).removeView(webView);
			}
			// The view is sized to its own rect and centered, clipped on both axes.
			Rect rect = webView.h();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height(),
					Gravity.CENTER | Gravity.CLIP_HORIZONTAL | Gravity.CLIP_VERTICAL);
			
			addView(webView, params);
		}
	}
	
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		// INVISIBLE or GONE clears mIsShowed, but an impression already sent stays sent.
		mIsShowed = visibility == View.VISIBLE;
		if(mIsShowed && mIsRequestSuccess){
			showAD();
		}
		super.onWindowVisibilityChanged(visibility);
	}
	
	public final int getAdHeight() {
		return mHeight;
	}

	public final int getAdWidth() {
		return mWidth;
	}

	/**
	 * The frame is always all zeros. If mContent has no "id", put receives null, which removes the
	 * key, so the event carries no id.
	 */
	final void showAD(){
		if(mIsRequestSuccess && mIsShowed && !mIsSendImpTrack){
			JSONObject js = new JSONObject();
			JSONObject jFrame = new JSONObject();
			try {
				jFrame.put("top", 0);
				jFrame.put("left", 0);
				jFrame.put("width", 0);
				jFrame.put("height", 0);
				js.put("slotId", mSlotId);
				js.put("frame", jFrame);
				js.put("id", mContent.get("id"));
				g.a().a("adShowEvent", js);
				// Set only after the post; a JSONException leaves the latch false so a later call
				// retries.
				mIsSendImpTrack = true;
			} catch (JSONException e) {
				d.a(getClass(), e);
			}
		}
	}

	/**
	 * Width and height are sent only when non-zero. For example, mWidth 320, mHeight 0 and tags
	 * {"a","b"} give {mSlotId: {"width":320, …, "adsMaxCount":1, "adtag":["a","b"], …}}. A
	 * JSONException is swallowed and the partly filled object is still posted.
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
			options.put("adsMaxCount", 1);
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
		g.a().a("advSlot", result);
	}

	/**
	 * Same fields as sendAdvInfo() without adtag, inverse or customtag, plus "data": {"position",
	 * "data"} carrying the preloaded content.
	 */
	private void sendAdvInfo(String data, int position) {
		JSONObject options = new JSONObject();
		JSONObject result = new JSONObject();
		JSONObject requestData = new JSONObject();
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
			options.put("adsMaxCount", 1);
			options.put("affiliateId", mAffiliateId);
			options.put("affiliateSourceType", mAffiliateSourceType);
			options.put("orientation", mScreenOrientation);
			requestData.put("position", position);
			requestData.put("data", data);
			options.put("data", requestData);
			result.put(mSlotId, options);
		} catch (JSONException j) {
		}
		g.a().a("advSlot", result);

	}

	@Override
	final void onDestroy() {
		// Cleared first, so listener messages still queued on mHandler find it null and are
		// skipped.
		mDevListener = null;
		h.a().b(mSlotId, mNativeObserver);
		h.a().b("downloadStatus", mDownloadObserver);
		detachFromView();
		k.a(mContent); 
		k.a(mOptions);
		super.onDestroy();
	}
	
	/**
	 * Acts only when mDisableToLoad is set, and does nothing if parentVg already holds this view;
	 * the old parent must drop it before addView.
	 */
	final void attachToView(ViewGroup parentVg){
		if (mDisableToLoad) {
			ViewGroup wrapVg = (ViewGroup)this.getParent();
			if (wrapVg != parentVg) {
				if (wrapVg != null)
					wrapVg.removeView(this);
				parentVg.addView(this);
			}
		}
	}
	
	/**
	 * Swaps the map reference; the factory uses this to hand each child its content.
	 */
	final void saveAdContent(HashMap content) {
		mContent = content;
	}
	
	final void detachFromView(){
		if(mDisableToLoad){
			ViewGroup wrapVg = (ViewGroup)this.getParent();
			if(wrapVg != null){
				wrapVg.removeView(this);
			}
		}
	}
	
	@Override
	public final void destroyAdView() {
		// super.destroyAdView runs before onDestroy, which in turn calls super.onDestroy.
		super.destroyAdView(); 
		onDestroy();
	}
	
	/**
	 * Not latched: each call made while both flags are true posts one click event, even if
	 * building the JSON failed partway.
	 */
	final void handleClick(){
		if(mIsRequestSuccess && mIsShowed){
			JSONObject js = new JSONObject();
			try {
				js.put("slotId", mSlotId);
				js.put("id",mContent.get("id"));
			} catch (JSONException e) {
				d.a(getClass(), e);
			}
			g.a().a("adClickEvent", js);
		}
	}
	
	/**
	 * Bound to the main looper, so listener callbacks and bindWebview's view changes run on the UI
	 * thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_NOTICE_SUCCESS:
				if (mDevListener != null) {
					invokeMethod(mDevListener, "onJallaTixNativeSuccess");
				}
				break;
			case MSG_NOTICE_SHOW:
				if (mDevListener != null) {
					invokeMethod(mDevListener, "onJallaTixNativeShow");
				}
				break;
			case MSG_NOTICE_CLICK:
				if (mDevListener != null) {
					invokeMethod(mDevListener, "onJallaTixNativeClick");
				}
				break;
			case MSG_NOTICE_ERROR:
				if (mDevListener != null) {
					invokeMethod(mDevListener, "onJallaTixNativeError", msg.obj);
				}
				break;
			case MSG_NOTICE_CONTENT_SUCCESS:
				if(mDevListener != null){
					invokeMethod(mDevListener,"onJallaTixContentSuccess");
				}
				break;
			case MSG_NOTICE_CONTENT_ERROR:
				if(mDevListener != null){
					invokeMethod(mDevListener,"onJallaTixContentFailed", msg.obj);
				}
				break;
			case MSG_NOTICE_POPUP_WINDOW:
				if(mDevListener != null){
					invokeMethod(mDevListener,"onJallaTixNativePopupWindow");
				}
				break;
			case MSG_NOTICE_HIDE_WINDOW:
				if(mDevListener != null){
					invokeMethod(mDevListener,"onJallaTixNativeHideWindow");
				}
				break;
			case MSG_NOTICE_BINDVIEW:
				bindWebview(msg.obj.toString());
				break;
			case 100:
					if (mDownLoadListener != null) {
							JSONObject jData = (JSONObject) msg.obj;
							int status = jData.optInt("event");
							int id = jData.optInt("adId");
							// For example, with content id 7, {"event":2,"adId":7} stores adStatus
							// 2 and calls updateAdStatus(7, 2); with adId 9 only the listener is
							// called.
							if(mContent != null && mContent.containsKey("id") && ((Integer)mContent.get("id")).intValue() == id){
								mContent.put("adStatus", status);
							}
							invokeMethod(mDownLoadListener,"updateAdStatus",id,status);
					}
				break;
			}
			}
	};
}
