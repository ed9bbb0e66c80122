/*
 * Native function that asks MMISNetworkUtils to clear the stored session id, using the application
 * context of the activity hosting the FREContext; arguments are ignored and null is returned.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class ClearSessionId implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG, "ClearSessionId");
		MMISNetworkUtils.clearSessionId(ctx.getActivity().getApplicationContext());
		return null;
	}

}
