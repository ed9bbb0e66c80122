package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MainMenuActivity;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

/**
 * Native function that starts MainMenuActivity with fromAir=true. The argument's string value
 * becomes the extraParams extra only when exactly one non-null argument is passed; other counts
 * leave it out. A failed conversion is printed and the activity still starts.
 */
public class OpenMainMenuActivity implements FREFunction {
	@Override
	public FREObject call(FREContext ctx, FREObject[] passedArgs) {
		Log.i(ANE_LOG,"OpenMainMenuActivity");
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(ctx.getActivity().getPackageName(),MainMenuActivity.class.getName()));
		intent.putExtra("fromAir",true);
		if (passedArgs.length == 1 && passedArgs[0] != null) {
			try {
				intent.putExtra("extraParams",passedArgs[0].getAsString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    ctx.getActivity().startActivity(intent);
	    return null;
	} 
}
