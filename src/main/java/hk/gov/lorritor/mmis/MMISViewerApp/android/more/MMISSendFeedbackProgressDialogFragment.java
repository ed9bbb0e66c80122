package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Shows a cancellable message dialog while feedback is being sent. It holds the send task and
 * cancels it when the user dismisses the dialog with Back or by tapping outside. Callers set the
 * task and the message before show, since onCreateDialog reads msg when building the dialog.
 */
public class MMISSendFeedbackProgressDialogFragment extends DialogFragment {

    private AsyncTask<String, Void, Boolean> sendFeedback;
    private String msg;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        // Both Back and a touch outside dismiss the dialog, and both lead to onCancel, which stops
        // the send.
        pd.setCancelable(true);
        pd.setCanceledOnTouchOutside(true);
        pd.setMessage(msg);
        return pd;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled AsyncTask skips onPostExecute, so no result dialog appears. A fragment
        // recreated after a rotation holds no task.
        if (sendFeedback != null)
            sendFeedback.cancel(true);
    }

    public AsyncTask<String, Void, Boolean> getSendFeedback() {
        return sendFeedback;
    }

    public void setSendFeedback(AsyncTask<String, Void, Boolean> sendFeedback) {
        this.sendFeedback = sendFeedback;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
