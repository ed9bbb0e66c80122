/*
 * Native function that requests lasting audio focus on the music stream through one static
 * AudioFocusListener shared with RemoveAudioFocus. The listener is bound to the calling FREContext
 * before the request. It is unbound again if the request is refused or throws, so events reach the
 * AIR side only after a granted request.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class RequestAudioFocus implements FREFunction {
		
	public static final AudioFocusListener AUDIO_FOCUS_LISTENER = new AudioFocusListener();

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		Log.i(ANE_LOG, "Request audioFocus");
		
		try {
			AudioManager mAM = (AudioManager) ctx.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// Set before requestAudioFocus because AudioManager receives the listener in that call
			// and may report changes from then on.
			AUDIO_FOCUS_LISTENER.setContext(ctx);
			if(AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(AUDIO_FOCUS_LISTENER, 
					AudioManager.STREAM_MUSIC, 
					AudioManager.AUDIOFOCUS_GAIN)) {
				Log.i(ANE_LOG, "Request for audio focus succeeded.");
				
			} else {
				Log.i(ANE_LOG, "Request for audio focus failed.");
				AUDIO_FOCUS_LISTENER.setContext(null);
			}
		} catch (Exception e) {
			Log.i(ANE_LOG, "Request audio focus failed: " + e.toString());
			AUDIO_FOCUS_LISTENER.setContext(null);
		}
		return null;
	}
}
