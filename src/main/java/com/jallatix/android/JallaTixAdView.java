package com.jallatix.android;

import android.content.Context;
import android.widget.FrameLayout;

import com.msagecore.c.d;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Base of the library's ad views. It keeps the slot's settings, gives each view its own slot
 * token, and calls back the app's listener objects by method name.
 */
abstract class JallaTixAdView extends FrameLayout {

	Context mContext;
	String mSlotId;
	// Unique to each view and unlike its slot id.
	String mSlotToken;
	int mDisplayType;
	int mIntervalTime;
	int mScreenOrientation;
	int mAnimeType;
	String mAffiliateId;
	int mAffiliateSourceType;

	JallaTixAdView(Context context, String adSlotId, int adType, int displayType,
			int loadImage, int intervalTime, int orientation, byte reserved) {
		super(context);
		mContext = context;
		mSlotId = adSlotId;
		mSlotToken = UUID.randomUUID().toString();
		mDisplayType = displayType;
		mIntervalTime = intervalTime;
		mScreenOrientation = orientation;
		// Runs before the subclass's own field initializers.
		initJallaTixAdView();
	}

	protected void initJallaTixAdView() {
	}

	protected abstract void sendAdvInfo();

	void onDestroy() {
	}

	public void destroyAdView() {
	}

	/**
	 * Calls the listener's public method of that name with the given arguments. A listener that
	 * lacks the method, or whose method throws, is logged and does not reach the app.
	 */
	final void invokeMethod(Object listener, String name, Object... args) {
		try {
			for (Method method : listener.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
					method.setAccessible(true);
					method.invoke(listener, args);
					return;
				}
			}
			throw new NoSuchMethodException(listener.getClass().getName() + "." + name);
		} catch (Exception e) {
			d.a(getClass(), e);
		}
	}
}
