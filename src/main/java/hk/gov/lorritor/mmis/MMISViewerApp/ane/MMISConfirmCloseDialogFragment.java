/*
 * A dialog fragment whose onCreateDialog builds a yes/no alert; setCtx must come before the user
 * answers for Yes to reach AIR.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.ane;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.adobe.fre.FREContext;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;

/**
 * Asks AIR's user to confirm closing. Yes tells AIR ANE_STATUS_CLOSE through the context set with
 * setCtx, as MMISMainActivity.onBackPressed does; No only dismisses.
 */
public class MMISConfirmCloseDialogFragment extends DialogFragment {

	/**
	 * Null until setCtx; with null, Yes closes the dialog without telling AIR.
	 */
	private FREContext ctx;

	public void setCtx(FREContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Needs the fragment attached, since the builder uses the host activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.confirm_close)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ctx != null) {
							// The event is queued for AIR, so the dismiss below does not wait on
							// it.
							ctx.dispatchStatusEventAsync(MMISMainActivity.ANE_STATUS_CLOSE, MMISMainActivity.ANE_STATUS_CLOSE_DESC);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}
}
