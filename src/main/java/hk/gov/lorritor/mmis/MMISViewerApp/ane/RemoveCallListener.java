/*
 * Native function that stops call-state monitoring. It registers the shared listener from
 * AddCallListener again with LISTEN_NONE, which unsubscribes it from TelephonyManager, and then
 * clears its context. The context is cleared even if the system call throws.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class RemoveCallListener implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		disposePhoneStateListener(ctx);
		return null;
	}

	private void disposePhoneStateListener(FREContext ctx) {
		Log.i(ANE_LOG, "RemovePhoneStateListener");

		try {
			TelephonyManager mTM = (TelephonyManager) ctx.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// This must be the same static instance that AddCallListener registered; a different
			// listener object would leave the original subscribed.
			mTM.listen(AddCallListener.PHONE_STATE_LISTENER, PhoneStateListener.LISTEN_NONE);
			AddCallListener.PHONE_STATE_LISTENER.setContext(null);
		} catch(Exception e) {
			Log.i(ANE_LOG, "Removing phone state listener failed: " + e.toString());
			AddCallListener.PHONE_STATE_LISTENER.setContext(null);
		}
	}

}
