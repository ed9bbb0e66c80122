package hk.gov.lorritor.mmis.MMISViewerApp.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Fetches one thumbnail into its cache file (MMISRetrievalUtils.getDownloadedThumbnail) and then
 * tells the adapter, so the row is redrawn with it. The context and adapter are held weakly.
 */
public class MMISThumbnailDownloader extends AsyncTask<Void, Void, Boolean> {
	WeakReference<Context> refCtx;
	WeakReference<BaseAdapter> refAdapter;
	String url;
	String prefix;

	public MMISThumbnailDownloader(Context ctx, BaseAdapter adapter, String url, String prefix) {
		this.refCtx = new WeakReference<Context>(ctx);
		this.refAdapter = new WeakReference<BaseAdapter>(adapter);
		this.url = url;
		this.prefix = prefix;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Context ctx = refCtx.get();
		File thumb = ctx == null ? null : MMISRetrievalUtils.getDownloadedThumbnail(ctx, prefix, url);
		if(thumb == null)
			return false;
		// Written under a temporary name first, so a row drawn meanwhile never reads half a file.
		// The temporary name still matches what MMISUtils.cleanUpFiles removes.
		File part = new File(thumb.getParentFile(), thumb.getName().replace(".png", ".part.png"));
		try {
			MMISNetworkUtils.retrieveFileFromURL(url, null, part);
			return part.renameTo(thumb);
		} catch (Exception e) {
			Log.d(MMISThumbnailDownloader.class.toString(), "Problem downloading thumbnail " + url, e);
			part.delete();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		BaseAdapter adapter = refAdapter.get();
		if(result && adapter != null)
			adapter.notifyDataSetChanged();
	}
}
