/*
 * Listener that gets each DL_PROGRESS intent forwarded by MMISEbookDownloadBroadcastReceiver.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.download;

import android.content.Intent;

public interface MMISEbookDLProgressReceiver{
	void doUpdateProgress(Intent intent);
}
