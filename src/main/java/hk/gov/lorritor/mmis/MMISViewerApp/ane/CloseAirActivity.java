/*
 * Native function that logs the class of the activity hosting the AIR context and then finishes
 * that activity; arguments are ignored and null is returned.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class CloseAirActivity implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG,"CloseAirActivity");
		Log.i(ANE_LOG,ctx.getActivity().getClass().toString());
		ctx.getActivity().finish();
		return null;
	}
}
