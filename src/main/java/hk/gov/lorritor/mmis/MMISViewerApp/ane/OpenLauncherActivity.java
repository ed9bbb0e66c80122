/*
 * Native function that starts LauncherActivity with fromAir=true. The APP_URL extra is added only
 * when exactly one non-null argument is passed. With zero, two or more arguments it is left out. A
 * conversion failure is printed and the activity starts anyway.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.android.LauncherActivity;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class OpenLauncherActivity implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG,"OpenTempActivity");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ctx.getActivity().getPackageName(),LauncherActivity.class.getName()));
		intent.putExtra("fromAir",true);
		if (passedArgs.length == 1 && passedArgs[0] != null) {
			try {
				intent.putExtra("APP_URL",passedArgs[0].getAsString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    ctx.getActivity().startActivity(intent);
	    return null;
	}
}
