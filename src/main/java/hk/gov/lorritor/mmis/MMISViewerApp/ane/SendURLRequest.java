/*
 * Native function that passes the first argument, when present and non-null as a string, to a new
 * SendURLRequestAsyncTask, so the request runs off the calling thread. It returns at once and
 * never reports the outcome.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class SendURLRequest implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		Log.i(ANE_LOG, "SendURLRequest");
		
		if(args != null && args.length > 0) {
			try {
				if(args[0].getAsString() != null) {
					new SendURLRequestAsyncTask().execute(args[0].getAsString());
				}
			} catch (Exception e) {
				Log.e(ANE_LOG,"error sending request",e);
			}
		}
		
		return null;
	}
}
