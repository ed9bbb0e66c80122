/*
 * Native function that abandons the audio focus held through the shared listener from
 * RequestAudioFocus and logs whether the system reported success. The listener's context is
 * cleared on both the normal path and the exception path. After this call, focus changes therefore
 * produce no events on the AIR side.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class RemoveAudioFocus implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			AudioManager mAM = (AudioManager) ctx.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// The same listener instance used in the request is passed, so AudioManager can match
			// it to the earlier request.
			if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(RequestAudioFocus.AUDIO_FOCUS_LISTENER)) {
				Log.i(ANE_LOG, "Request for removal of audio focus succeeded.");
				
			} else {
				Log.i(ANE_LOG, "Request for removal of Audio focus failed.");
			}
			
			RequestAudioFocus.AUDIO_FOCUS_LISTENER.setContext(null);
		} catch (Exception e) {
			Log.i(ANE_LOG, "Removing audio focus listener failed: " + e.toString());
			RequestAudioFocus.AUDIO_FOCUS_LISTENER.setContext(null);
		}
		
		return null;
	}

}
