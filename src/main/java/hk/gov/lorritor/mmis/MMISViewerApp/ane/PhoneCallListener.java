/*
 * Maps call-state changes to status events for the AIR side. Ringing and off-hook both dispatch
 * ANE_PHONE_CALL_ACTIVE, differing only in the description, and idle dispatches
 * ANE_PHONE_CALL_INACTIVE. Every one of these states is also logged. The single instance lives in
 * AddCallListener, which sets the context when registering, and RemoveCallListener clears it.
 * While the context is null, states are only logged.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.adobe.fre.FREContext;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class PhoneCallListener extends PhoneStateListener {
	private FREContext ctx = null;
	
	private static final String ANE_PHONE_CALL_ACTIVE = "ANE_PHONE_CALL_ACTIVE";
	private static final String ANE_PHONE_CALL_INACTIVE = "ANE_PHONE_CALL_INACTIVE";

	
	private static final String PHONE_STATE_IS_RINGING_DESC = "Phone state is ringing.";
	private static final String PHONE_STATE_IS_OFFHOOK_DESC = "Phone state is offhook.";
	private static final String PHONE_STATE_IS_IDLE_DESC = "Phone state is idle.";

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		if(TelephonyManager.CALL_STATE_RINGING == state) {
			Log.i(ANE_LOG, "PHONE RINGING, number: " + incomingNumber);
			if(ctx != null) {
				ctx.dispatchStatusEventAsync(ANE_PHONE_CALL_ACTIVE, PHONE_STATE_IS_RINGING_DESC);
			}
		} else if(TelephonyManager.CALL_STATE_OFFHOOK == state) {
			Log.i(ANE_LOG, "PHONE OFFHOOK");
			if(ctx != null) {
				ctx.dispatchStatusEventAsync(ANE_PHONE_CALL_ACTIVE, PHONE_STATE_IS_OFFHOOK_DESC);
			}
		} else if(TelephonyManager.CALL_STATE_IDLE == state) {
			Log.i(ANE_LOG, "PHONE CALL OFFHOOK");
			if(ctx != null) {
				ctx.dispatchStatusEventAsync(ANE_PHONE_CALL_INACTIVE, PHONE_STATE_IS_IDLE_DESC);
			}
		}
	}
	
	/**
	 * Null disables dispatching but leaves the telephony registration in place.
	 */
	public void setContext(FREContext ctx) {
		this.ctx = ctx;
	}
	
}
