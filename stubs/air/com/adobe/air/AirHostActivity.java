// Stand-in for the activity the Adobe AIR runtime runs in, and for AIR's side of the status
// events: it hands itself to the wrapper, reports its states, and prints and keeps each event.
package com.adobe.air;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AirHostActivity extends Activity {

	/** The status events AIR has received, as "code level". */
	public static final List<String> STATUS_EVENTS = new ArrayList<String>();

	public static void onStatusEvent(String code, String level) {
		STATUS_EVENTS.add(code + " " + level);
		System.out.println("AIR status event: " + code + " " + level);
	}

	private void report(AndroidActivityWrapper.ActivityState state) {
		AndroidActivityWrapper.GetAndroidActivityWrapper().onStateChanged(state);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		report(AndroidActivityWrapper.ActivityState.STARTED);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		report(AndroidActivityWrapper.ActivityState.RESTARTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		report(AndroidActivityWrapper.ActivityState.RESUMED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		report(AndroidActivityWrapper.ActivityState.PAUSED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		report(AndroidActivityWrapper.ActivityState.STOPPED);
	}

	@Override
	protected void onDestroy() {
		report(AndroidActivityWrapper.ActivityState.DESTROYED);
		super.onDestroy();
	}
}
