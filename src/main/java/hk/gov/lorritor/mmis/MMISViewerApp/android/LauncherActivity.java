/*
 * On every resume, if the intent carries an APP_URL extra, schedules an ACTION_VIEW of that URL
 * 500 ms later through AlarmManager and sends "ANE_EXIT" to the FRE context. Without the extra the
 * activity just finishes.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.adobe.fre.FREContext;

import hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE;

public class LauncherActivity extends Activity {
	public static final String APP_URL = "APP_URL";

	protected void onResume() {
		super.onResume();
		Log.i(LauncherActivity.class.getCanonicalName(),
				"LauncherActivity onResume");
		if (getIntent().hasExtra(APP_URL)) {
			Log.i(LauncherActivity.class.getCanonicalName(),
					"LauncherActivity hasIntent");
			String url = getIntent().getExtras().getString(APP_URL);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TASK takes effect only together with NEW_TASK, so the viewer starts in a fresh
			// task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			AlarmManager mgr = (AlarmManager) this
					.getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm does not wake a sleeping device; FLAG_ONE_SHOT lets the pending intent
			// fire once.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
					PendingIntent.getActivity(this.getApplicationContext(), 0,
							intent, PendingIntent.FLAG_ONE_SHOT));
			final FREContext ctx = ViewerAppANE.getFREContext();
			if (ctx != null) {
				ctx.dispatchStatusEventAsync("ANE_EXIT", "ANE_EXIT");
			}
		} else {
			finish();
		}
	}

}
