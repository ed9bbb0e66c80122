/*
 * Native function that writes the first argument, read as a string, under the ActionScript log
 * tag. A missing argument or a failed conversion is caught and logged as an error instead of
 * reaching the caller.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ACTION_SCRIPT_LOG;

public class Logger implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		try {
			Log.i(ACTION_SCRIPT_LOG, passedArgs[0].getAsString());			
		} catch(Exception e) {
			Log.i(ACTION_SCRIPT_LOG, "Error logging", e);
		}
		return null;
	}
}
