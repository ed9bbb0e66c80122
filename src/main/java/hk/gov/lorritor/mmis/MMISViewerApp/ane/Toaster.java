/*
 * Native function that shows the first argument as a long toast on the AIR activity. A missing
 * argument or a failed conversion is caught and logged under the ActionScript tag, and null is
 * returned either way.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ACTION_SCRIPT_LOG;

public class Toaster implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		try {
			Log.i(ACTION_SCRIPT_LOG, "Making toast");
	        Toast t = Toast.makeText(ctx.getActivity(), passedArgs[0].getAsString(), Toast.LENGTH_LONG);  
	        t.show();
		} catch(Exception e) {
			Log.i(ACTION_SCRIPT_LOG, "Error making a toast", e);
		}
		
		return null;
	}
}
