// Stand-in for the Adobe AIR runtime's FREContext: AIR is the host program that loads this
// extension and is not rebuilt here. Status events go to AirHostActivity, which plays AIR's side.
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adobe.air.AirHostActivity;
import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** The activity AIR runs in. */
	public Activity getActivity() {
		return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
	}

	/** Hands the event to AIR's side on the main thread, after the caller returns. */
	public void dispatchStatusEventAsync(final String code, final String level) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AirHostActivity.onStatusEvent(code, level);
			}
		});
	}
}
