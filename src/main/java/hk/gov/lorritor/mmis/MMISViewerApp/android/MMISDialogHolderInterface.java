/*
 * Dialog services an activity offers: warnings and errors by message id, a two-button confirmation
 * with caller labels and listeners, and a progress dialog.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

public interface MMISDialogHolderInterface {
	public void showWarningDialog(int msgId);
	public void showErrorDialog(int msgId);
	public void showConfirmDialog(int msgId, String posMessage, android.content.DialogInterface.OnClickListener posListener, String negMessage, android.content.DialogInterface.OnClickListener negListener);
	public void showProgressDialog(String msg);
	public void hideProgressDialog();
}
