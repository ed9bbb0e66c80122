/*
 * Shows a progress dialog whose message comes from a plain field, so setMsg must be called before
 * onCreateDialog runs, since that is the only place it is read.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class MMISProgressDialogFragment extends DialogFragment {
	
	private String msg;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setMessage(msg);
		return pd;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
