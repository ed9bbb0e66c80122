/*
 * Resolves an item's viewer url off the main thread, then opens it with an ACTION_VIEW intent
 * started from the parent activity. The activity and the optional dialog holder are held weakly.
 * The holder, set through setRefDialog before execute, shows progress while the lookup runs and an
 * error dialog on failure, and hides the progress when the result arrives. Calling invalidate
 * drops the activity, context and holder, so a late result launches nothing and shows nothing.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MMISViewerLauncher extends AsyncTask<Void, Void, String> {
    String itemId;
    String viewerType;
    WeakReference<Activity> parent;
    Context ctx;
    String callingTag;
    WeakReference<MMISDialogHolderInterface> refDialog;

    public MMISViewerLauncher (Context ctx, String itemId, String viewerType, Activity parent, String callingTag) {
        this.ctx = ctx;
        this.itemId = itemId;
        this.viewerType = viewerType;
        this.parent = new WeakReference<Activity> (parent);
        this.callingTag = callingTag;
    }

    public void setRefDialog (MMISDialogHolderInterface refDialog) {
        this.refDialog = new WeakReference<MMISDialogHolderInterface>(refDialog);
    }

    @Override
    protected String doInBackground(Void... params) {
        String out = null;
        MMISDialogHolderInterface dialog = refDialog == null ? null : refDialog.get();

        if (dialog != null)
            dialog.showProgressDialog(ctx.getResources().getString(R.string.dialog_progress_loading));

        try {
            out = MMISRetrievalUtils.retrieveDownloadUrl(ctx, itemId, viewerType);
        } catch (IOException e) {
            if (dialog != null) dialog.showErrorDialog(R.string.err_access_conn_error);
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Once these are cleared, onPostExecute finds parent and ctx null and the dialog reference
     * empty, so a result that arrives after this is ignored.
     */
    public void invalidate () {
        parent.clear();
        parent = null;
        ctx = null;
        if (refDialog != null) refDialog.clear();
    }

    @Override
    protected void onPostExecute(String result) {
        Boolean withError = false;
        int errMsg = R.string.err_access_conn_error;
        // A null result, as after an IOException, launches nothing and leaves withError false, so
        // only the progress dialog is hidden.
        if (parent != null && ctx != null && result != null && result.length() > 0) {
            if (result.startsWith(MMISRetrievalUtils.ERR_TAG)) {
                withError = true;
                // Only the exact content-unavailable code gets its own message; any other ERR_TAG
                // result shows the connection error.
                if (result.equals(MMISRetrievalUtils.ERR_TAG + MMISRetrievalUtils.ERR_CONTENT_NOT_AVAILABLE))
                    errMsg = R.string.err_content_unavailable;
            }
            if (!withError) {
                // callingTag is added as one more query parameter after '&'.
                if (callingTag != null) result += "&" + MMISUtils.CALLING_INTENT_TAG + "=" + callingTag;
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(result));
                parent.get().startActivity(intent);
            }
        }
        MMISDialogHolderInterface mmisdhi = refDialog == null ? null : refDialog.get();
        if (mmisdhi != null){
            mmisdhi.hideProgressDialog();
            if (withError) mmisdhi.showErrorDialog(errMsg);
        }
        super.onPostExecute(result);
    }
}
