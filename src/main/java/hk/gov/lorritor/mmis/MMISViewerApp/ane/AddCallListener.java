/*
 * Native function that starts call-state monitoring. It binds the shared PHONE_STATE_LISTENER to
 * the calling FREContext and registers it with TelephonyManager for call-state changes. The
 * listener is a static instance so RemoveCallListener can later unregister the same object. On any
 * exception the listener's context is cleared, so it dispatches no events.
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

public class AddCallListener implements FREFunction {
	
	public static final PhoneCallListener PHONE_STATE_LISTENER = new PhoneCallListener();

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		initPhoneStateListener(ctx);
		return null;
	}

	private void initPhoneStateListener(FREContext ctx) {
		Log.i(ANE_LOG, "AddPhoneStateListener");
		
		try {
			Context appContext = ctx.getActivity().getApplicationContext();
			// Set before registering, so events can be dispatched from the first callback on.
			PHONE_STATE_LISTENER.setContext(ctx);
			TelephonyManager mTM = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			mTM.listen(PHONE_STATE_LISTENER, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			Log.i(ANE_LOG, "Adding phone state listener failed: " + e.toString());
			PHONE_STATE_LISTENER.setContext(null);
		}
	}
	
}
