/*
 * Exposes a fixed table of named native functions to the Adobe AIR runtime and follows the host
 * activity's lifecycle through the activity wrapper. The constructor registers this context as a
 * state listener, and dispose() unregisters it and drops the wrapper. When the activity is
 * destroyed, the names of downloaded thumbnails belonging to shelf items are gathered from the
 * database and handed to the file clean-up routine.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.res.Configuration;
import android.util.Log;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ViewerAppContext extends FREContext implements StateChangeCallback {

	/**
	 * Fetched once when the field is initialised; dispose() sets it to null, which is how a later
	 * dispose() knows the listener is already gone.
	 */
	private AndroidActivityWrapper aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();

	public ViewerAppContext() {
		// From here on onActivityStateChanged is called for every lifecycle change until dispose()
		// removes the listener.
		aaw.addActivityStateChangeListner(this); 
	}

	@Override
	public void dispose() {
		// The null check makes dispose() idempotent, so calling it twice does not try to
		// unregister twice.
		if(aaw!=null)
		{
			aaw.removeActivityStateChangeListner(this);
			aaw = null;
		}
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// A fresh map is built on each call; the string keys are the names the AIR side uses to
		// call each function.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

		functionMap.put("OpenMainActivity", new OpenMainActivity());
		functionMap.put("Log", new Logger());
		functionMap.put("CloseAirActivity", new CloseAirActivity());
		functionMap.put("AddCallListener", new AddCallListener());
		functionMap.put("RemoveCallListener", new RemoveCallListener());
		functionMap.put("RequestAudioFocus", new RequestAudioFocus());
		functionMap.put("RemoveAudioFocus", new RemoveAudioFocus());
		functionMap.put("OpenSplashScreen", new OpenSplashScreen());
		functionMap.put("OpenMainMenuActivity", new OpenMainMenuActivity());
		functionMap.put("Toast", new Toaster());
		functionMap.put("OpenLauncherActivity", new OpenLauncherActivity());
		functionMap.put("RelaunchAir", new RelaunchAir());
		functionMap.put("ClearSessionId", new ClearSessionId());
		functionMap.put("OpenInlineWebViewActivity", new OpenInlineWebViewActivity());
		functionMap.put("SendURLRequest", new SendURLRequest());
		functionMap.put("ConfirmCloseDialog", new ConfirmCloseDialog());

		return functionMap;
	}

	@Override
	public void onActivityStateChanged(AndroidActivityWrapper.ActivityState activityState) {
		// Only DESTROYED does work; every other state is ignored.
		if (activityState == AndroidActivityWrapper.ActivityState.DESTROYED) {
			Log.d ("ANELog", "Air activity destroyed. Cleaning up files.");
			MMISDBHelper db = new MMISDBHelper(getActivity().getApplicationContext());
			Vector<SearchItemDetail> items = db.retrieveShelfItems();
			// Names of downloaded thumbnails that belong to shelf items
			ArrayList<String> dthumb = new ArrayList<String>();
			for(int ct=0;ct<items.size();ct++)
			{	
				File thumb = MMISRetrievalUtils.getDownloadedThumbnail(getActivity().getApplicationContext(), "search", items.get(ct).getThumbnailURL());
				// A thumbnail name is listed only if the file exists and is non-empty, so a
				// missing or zero-length download adds no name.
				if(thumb!=null && thumb.exists() && thumb.length()>0)
					dthumb.add(thumb.getName());
			}
			db.closeDatabase();
			MMISUtils.cleanUpFiles(getActivity(), dthumb);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
	}
}
