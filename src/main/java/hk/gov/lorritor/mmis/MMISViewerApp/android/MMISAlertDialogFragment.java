/*
 * Builds one-button alert dialogs from a message resource id and a type code. The factories store
 * both in the fragment arguments, which survive re-creation of the fragment, and onCreateDialog
 * reads them back to pick the title: 1 warning, 2 error, 3 info.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MMISAlertDialogFragment extends DialogFragment {
	
	/**
	 * Shared listener that only dismisses the dialog it is attached to.
	 */
	public static DialogInterface.OnClickListener DISMISS_LISTENER = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
	};
	
	public static DialogFragment newWarningInstance(int msgId) {
		MMISAlertDialogFragment out = new MMISAlertDialogFragment();
		Bundle bd = new Bundle();
		bd.putInt("message", msgId);
		bd.putInt("type", 1);
		out.setArguments(bd);
		return out;
	}

	public static DialogFragment newErrorInstance(int msgId) {
		MMISAlertDialogFragment out = new MMISAlertDialogFragment();
		Bundle bd = new Bundle();
		bd.putInt("message", msgId);
		bd.putInt("type", 2);
		out.setArguments(bd);
		return out;
	}

	/**
	 * type must be 1, 2 or 3; any other value makes onCreateDialog return null.
	 */
	public static DialogFragment newInstance(int msgId, int type) {
		MMISAlertDialogFragment out = new MMISAlertDialogFragment();
		Bundle bd = new Bundle();
		bd.putInt("message", msgId);
		bd.putInt("type", type);
		out.setArguments(bd);
		return out;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog out;
		int msg = getArguments().getInt("message");
		int type = getArguments().getInt("type");
		switch (type) {
			case 1 :
				out = new AlertDialog.Builder(this.getActivity())
				.setPositiveButton(R.string.dialog_ok, DISMISS_LISTENER)
				.setMessage(msg)
				.setTitle(R.string.dialog_title_warn)
				.create();
				// Touching outside does not close the dialog, so the user must press OK or use the
				// back key.
				out.setCanceledOnTouchOutside(false);
			break;
			case 2 :
				out = new AlertDialog.Builder(this.getActivity())
				.setPositiveButton(R.string.dialog_ok, DISMISS_LISTENER)
				.setMessage(msg)
				.setTitle(R.string.dialog_title_error)
				.create();
				out.setCanceledOnTouchOutside(false);
			break;
			case 3 :
				out = new AlertDialog.Builder(this.getActivity())
				.setPositiveButton(R.string.dialog_ok, DISMISS_LISTENER)
				.setMessage(msg)
				.setTitle(R.string.dialog_title_info)
				.create();
				out.setCanceledOnTouchOutside(false);
			break;
			default :
				out = null;
		}
		return out;
	}
}
