/*
 * Turns audio focus changes into status events for the AIR side. Any of the three loss codes
 * dispatches ANE_AUDIO_FOCUS_LOSS and any of the four gain codes dispatches ANE_AUDIO_FOCUS_GAIN,
 * each with a fixed description. Other codes are ignored. RequestAudioFocus sets the context and
 * RemoveAudioFocus clears it, and while it is null every change is dropped silently.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.media.AudioManager;

import com.adobe.fre.FREContext;

public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	private FREContext ctx = null;
	
	private static final String ANE_AUDIO_FOCUS_LOSS = "ANE_AUDIO_FOCUS_LOSS";
	private static final String ANE_AUDIO_FOCUS_GAIN = "ANE_AUDIO_FOCUS_GAIN";
	
	private static final String LOSING_AUDIO_FOCUS_DESC = "Losing audio focus.";
	private static final String GAINING_AUDIO_FOCUS_DESC = "Gaining audio focus.";
	

	@Override
	public void onAudioFocusChange(int focusChange) {
		if(AudioManager.AUDIOFOCUS_LOSS == focusChange 
				|| AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange
				|| AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange) {
			if(ctx != null) {
				ctx.dispatchStatusEventAsync(ANE_AUDIO_FOCUS_LOSS, LOSING_AUDIO_FOCUS_DESC);
			}
		} else if(AudioManager.AUDIOFOCUS_GAIN == focusChange
				|| AudioManager.AUDIOFOCUS_GAIN_TRANSIENT == focusChange
				|| AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK == focusChange
				|| AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE == focusChange) {
			if(ctx != null) {
				ctx.dispatchStatusEventAsync(ANE_AUDIO_FOCUS_GAIN, GAINING_AUDIO_FOCUS_DESC);
			}
		}

	}
	
	/**
	 * Passing null stops dispatching without unregistering from AudioManager.
	 */
	public void setContext(FREContext ctx) {
		this.ctx  = ctx;
	}

}
