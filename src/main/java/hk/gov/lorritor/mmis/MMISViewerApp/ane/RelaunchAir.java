/*
 * Native function that schedules the app's own launch intent through AlarmManager to start about
 * 500 ms from now, then dispatches ANE_EXIT to the AIR side. The alarm is set before the event is
 * sent, so the relaunch is already pending whatever the AIR side does on ANE_EXIT.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class RelaunchAir implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG,"OpenMainActivity");
	      
		Intent intent = ctx.getActivity().getPackageManager().getLaunchIntentForPackage(
			      ctx.getActivity().getPackageName());

	      AlarmManager mgr = (AlarmManager)ctx.getActivity().getSystemService(Context.ALARM_SERVICE);
	      // RTC counts in wall-clock time and does not wake a sleeping device. FLAG_IMMUTABLE
	      // keeps the wrapped intent fixed once the PendingIntent is created.
	      mgr.set(AlarmManager.RTC, System.currentTimeMillis()+500,
	              PendingIntent.getActivity(ctx.getActivity().getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
	      if(ctx != null) {
				ctx.dispatchStatusEventAsync("ANE_EXIT", "ANE_EXIT");
			}
	 	     
	    return null;
	}

}
