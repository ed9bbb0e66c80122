package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.lang.ref.WeakReference;

/**
 * Entry point of the native extension. Each createContext replaces the static reference, so
 * getFREContext sees only the latest context.
 */
public class ViewerAppANE implements FREExtension {

	public static final String ACTION_SCRIPT_LOG = "ActionScriptLog";
	public static final String ANE_LOG = "ANELog";

	/**
	 * Set when the context is created. It is assumed that the FREContext created is a ViewerAppContext.
	 * Do note that this reference is a WeakReference.
	 */
	private static WeakReference<FREContext> ctxRef = null;
	
	/**
	 * Returns null before any context is created or once it has been collected.
	 */
	public synchronized static FREContext getFREContext() {
		return ctxRef == null ? null : ctxRef.get();
	}

	@Override
	public FREContext createContext(String arg0) {
		FREContext ctx = new ViewerAppContext();
		
		ViewerAppANE.ctxRef = new WeakReference<FREContext>(ctx);
		
		return ctx;
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public void initialize() {
	}
}
