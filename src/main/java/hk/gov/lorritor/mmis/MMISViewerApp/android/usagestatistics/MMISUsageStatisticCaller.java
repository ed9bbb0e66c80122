/*
 * Sends one usage-statistics update for an action and item id off the calling thread. The
 * constructor stores the values, and doInBackground passes them to
 * MMISRetrievalUtils.updateUsageStatistics, printing any IOException and returning nothing.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.usagestatistics;

import android.content.Context;
import android.os.AsyncTask;

import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class MMISUsageStatisticCaller extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a queued task does not keep the context alive, which means get() may return
     * null by the time doInBackground runs.
     */
    WeakReference<Context> ctx;
    String action;
    String itemId;

    public MMISUsageStatisticCaller(Context ctx, String action, String itemId) {
        super();
        this.ctx = new WeakReference<Context>(ctx);
        this.action = action;
        this.itemId = itemId;
    }


    @Override
    protected Void doInBackground(Void... params) {
        try {
            MMISRetrievalUtils.updateUsageStatistics(ctx.get(),action,itemId);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
