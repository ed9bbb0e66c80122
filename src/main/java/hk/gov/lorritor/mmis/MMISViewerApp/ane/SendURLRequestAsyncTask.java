/*
 * Background task that sends a request to the first URL given to execute through
 * MMISNetworkUtils.sendURLRequest. Empty or null input does nothing, and any exception is logged
 * rather than propagated.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.os.AsyncTask;
import android.util.Log;

import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class SendURLRequestAsyncTask extends AsyncTask<String, Void, Void>{

	@Override
	protected Void doInBackground(String... urls) {
		try {
			if(urls.length > 0 && urls[0] != null) {
				MMISNetworkUtils.sendURLRequest(urls[0]);
			}
		} catch (Exception e) {
			Log.e(ANE_LOG,"error sending request",e);
		}
		return null;
	}
	

}
