/*
 * Native function that starts InlineWebViewActivity from the AIR activity, marking the intent with
 * fromAir=true. Up to three optional string arguments are copied into extras: index 0 as url, 1 as
 * varsUrl and 2 as vuuid. Each one is checked separately for presence and a non-null value, so any
 * can be skipped without affecting the others. Conversion errors are logged and the activity still
 * starts.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.android.InlineWebViewActivity;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class OpenInlineWebViewActivity implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG,"OpenInlineWebViewActivity");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ctx.getActivity().getPackageName(),InlineWebViewActivity.class.getName()));
		intent.putExtra("fromAir",true);
		// With CLEAR_TOP, if an InlineWebViewActivity is already in the task, the activities above
		// it are closed and the intent goes to that one instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The length checks keep missing indexes from being read; for example, a call with one
		// argument sets only url and leaves varsUrl and vuuid out.
		if (passedArgs.length > 0 && passedArgs[0] != null) {
			try {
				Log.i(ANE_LOG,"OpenInlineWebViewActivity args[0]:"+passedArgs[0].getAsString());
				if (passedArgs[0].getAsString() != null)
					intent.putExtra("url", passedArgs[0].getAsString());
			} catch (Exception e) {
				Log.e(ANE_LOG,"error",e);
			}
		}
		if (passedArgs.length > 1 && passedArgs[1] != null) {
			try {
				Log.i(ANE_LOG,"OpenInlineWebViewActivity args[1]:"+passedArgs[1].getAsString());
				if (passedArgs[1].getAsString() != null)
					intent.putExtra("varsUrl", passedArgs[1].getAsString());
			} catch (Exception e) {
				Log.e(ANE_LOG,"error",e);
			}
		}
		if (passedArgs.length > 2 && passedArgs[2] != null) {
			try {
				Log.i(ANE_LOG,"OpenInlineWebViewActivity args[2]:"+passedArgs[2].getAsString());
				if (passedArgs[2].getAsString() != null) {
					intent.putExtra("vuuid", passedArgs[2].getAsString());
				}
			} catch (Exception e) {
				Log.e(ANE_LOG,"error",e);
			}
		}
	    ctx.getActivity().startActivity(intent);
	    return null;
	}
}
