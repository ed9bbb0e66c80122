// Stand-in for the Adobe AIR runtime's AndroidActivityWrapper: holds the activity AIR runs in and
// tells the registered listeners of its state changes.
package com.adobe.air;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {

	public enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

	private static final AndroidActivityWrapper WRAPPER = new AndroidActivityWrapper();

	private final List<StateChangeCallback> listeners = new ArrayList<StateChangeCallback>();
	private Activity activity;

	public static AndroidActivityWrapper GetAndroidActivityWrapper() {
		return WRAPPER;
	}

	public Activity getActivity() {
		return activity;
	}

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void addActivityStateChangeListner(StateChangeCallback callback) {
		listeners.add(callback);
	}

	public void removeActivityStateChangeListner(StateChangeCallback callback) {
		listeners.remove(callback);
	}

	void onStateChanged(ActivityState state) {
		for (StateChangeCallback callback : new ArrayList<StateChangeCallback>(listeners)) {
			callback.onActivityStateChanged(state);
		}
	}
}
