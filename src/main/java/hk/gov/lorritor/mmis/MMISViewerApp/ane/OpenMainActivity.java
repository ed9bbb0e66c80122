/*
 * Native function that starts MMISMainActivity with fromAir=true. The string value of the argument
 * is stored under MMISUtils.CALLING_INTENT_TAG only when exactly one non-null argument is passed.
 * Any other count leaves the extra out. A failed conversion is printed and the activity still
 * starts.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class OpenMainActivity implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG,"OpenMainActivity");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ctx.getActivity().getPackageName(),MMISMainActivity.class.getName()));
		intent.putExtra("fromAir",true);
		if (passedArgs.length == 1 && passedArgs[0] != null) {
			try {
				intent.putExtra(MMISUtils.CALLING_INTENT_TAG,passedArgs[0].getAsString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    ctx.getActivity().startActivity(intent);
	    return null;
	}
}
