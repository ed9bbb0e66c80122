/*
 * Native function that shows a confirm-close dialog fragment over the AIR activity. It reads the
 * user's locale and applies it to both the application context and the activity before the
 * fragment is created. It then hands the FREContext to the fragment and shows it under the tag
 * "confirm".
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.util.Locale;

import static hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE.ANE_LOG;

public class ConfirmCloseDialog implements FREFunction {
  @Override
  public FREObject call(FREContext ctx, FREObject[] passedArgs) {
    Log.i(ANE_LOG,"OpenSplashScreen");
      Locale userLocale = MMISUtils.getUserLocale(ctx.getActivity().getApplicationContext());
      MMISUtils.setDeviceLocale(ctx.getActivity().getApplicationContext(),userLocale);
      MMISUtils.updateActivityContextLocale(ctx.getActivity(),userLocale);
      MMISConfirmCloseDialogFragment confirmDialog = new MMISConfirmCloseDialogFragment();
      // The context is set before show, so the fragment already holds it when displayed.
      confirmDialog.setCtx(ctx);
      confirmDialog.show(ctx.getActivity().getFragmentManager(),"confirm");
      return null;
  } 
}
