// Stand-in for the Adobe AIR runtime's StateChangeCallback: told of the AIR activity's states.
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback {
	void onActivityStateChanged(AndroidActivityWrapper.ActivityState state);

	void onConfigurationChanged(Configuration config);
}
