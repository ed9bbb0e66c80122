/*
 * Native function that starts SplashActivity with fromAir=true, adding NEW_TASK and CLEAR_TOP. If
 * the splash activity is already in the task, the activities above it are closed. The extraParams
 * extra is set only when exactly one non-null argument arrives, and a failed conversion is printed
 * without stopping the launch.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.android.SplashActivity;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class OpenSplashScreen implements FREFunction {
  @Override
  public FREObject call(FREContext ctx, FREObject[] passedArgs) {
    Log.i(ANE_LOG,"OpenSplashScreen");
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(ctx.getActivity().getPackageName(),SplashActivity.class.getName()));
      intent.putExtra("fromAir",true);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
