package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

public class MMISShowConfirmDialogFragment extends DialogFragment {

	private int msgId;
	private String posMessage;
	private OnClickListener posListener;
	private String negMessage;
	private OnClickListener negListener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment has lost its fields, so it closes instead of showing a dialog.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Every field is read only here, so set them all before showing. msgId must be a string
	    // resource id, while the button labels are plain strings. The fields are plain members and
	    // not fragment arguments, so a recreated fragment is closed in onCreate.
	    builder.setMessage(msgId)
	           .setPositiveButton(posMessage, posListener)
	           .setNegativeButton(negMessage, negListener);
	    // Create the AlertDialog object and return it
	    return builder.create();
	}
	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	public String getPosMessage() {
		return posMessage;
	}
	public void setPosMessage(String posMessage) {
		this.posMessage = posMessage;
	}
	public OnClickListener getPosListener() {
		return posListener;
	}
	public void setPosListener(OnClickListener posListener) {
		this.posListener = posListener;
	}
	public String getNegMessage() {
		return negMessage;
	}
	public void setNegMessage(String negMessage) {
		this.negMessage = negMessage;
	}
	public OnClickListener getNegListener() {
		return negListener;
	}
	public void setNegListener(OnClickListener negListener) {
		this.negListener = negListener;
	}
}
