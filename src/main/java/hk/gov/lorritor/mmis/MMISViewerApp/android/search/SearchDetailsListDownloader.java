/*
 * Fetches one batch of search results off the UI thread and feeds them into a
 * SearchDetailsListAdapter. The caller builds the task with either a topic id or a search string.
 * It may then set a page number, a row count, a dialog holder, a highlight fragment and a
 * completion listener before calling execute. doInBackground picks one of four MMISRetrievalUtils
 * calls from topicId, searchString and pageNo. onPostExecute fills the adapter, reports the total
 * to the listener and hides the progress dialog. Every collaborator is held weakly, and
 * invalidateDownloader clears them so a superseded task finishes without touching the UI.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

import android.content.Context;
import android.os.AsyncTask;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.HighlightDetailsFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class SearchDetailsListDownloader extends AsyncTask<Void,Void,Vector<SearchItemDetail>>{
	
	WeakReference<Context> refCtx;
	WeakReference<MMISDialogHolderInterface> refDialog;
	WeakReference<SearchDetailsListAdapter> refAdapter;
	
	WeakReference<MMISThreadDownloaderInterface> refDownloader;
	WeakReference<HighlightDetailsFragment> refHighLightFrag;
	String topicId;
	String pageNo;
	String searchString;
	/**
	 * Passed to the topic retrieval calls and read in onPostExecute, where an empty builder leaves
	 * the fragment's back text alone; search-string requests pass null instead, so it stays empty
	 * for them.
	 */
	StringBuilder sbTopic;
	/**
	 * Created only for paged requests, so onPostExecute reports a null total to the listener for
	 * unpaged ones.
	 */
	StringBuilder sbMaxCount = null;
	/**
	 * Row count forwarded to the paged retrieval calls only; stays null unless setDownloadCount
	 * was called.
	 */
	String downloadCount = null;

	public synchronized void setRefDownloader(
			WeakReference<MMISThreadDownloaderInterface> refDownloader) {
		this.refDownloader = refDownloader;
	}

	public SearchDetailsListDownloader(Context refCtx, SearchDetailsListAdapter refAdapter, String topicId,String searchString){
		this.refCtx = new WeakReference<Context> (refCtx);		
		this.refAdapter = new WeakReference<SearchDetailsListAdapter> (refAdapter);
		this.topicId = topicId;
		this.searchString = searchString;
	}
	
	public synchronized void setDownloadCount(String value){
		this.downloadCount = value;
	}
	
	public void setPageNo(String pageNo){
		this.pageNo = pageNo;
	}
	
	public void setRefHighLightFrag(WeakReference<HighlightDetailsFragment> refHighLightFrag){
		this.refHighLightFrag = refHighLightFrag;
	}
	
	public void setRefDialog(MMISDialogHolderInterface refDialog){		
		this.refDialog = new WeakReference<MMISDialogHolderInterface> (refDialog);
	}
	
	/**
	 * Clearing every reference makes the rest of the task a no-op: if doInBackground has not
	 * started, the cleared context makes it skip retrieval and return null, and the cleared
	 * adapter, fragment, listener and dialog make onPostExecute skip every UI update.
	 */
	public void invalidateDownloader(){
		refCtx.clear();
		refAdapter.clear();
		
		if (refHighLightFrag != null){
			refHighLightFrag.clear();
		}
		
		if (refDialog != null){
			refDialog.clear();
		}
		
		if (refDownloader != null){
			refDownloader.clear();
		}
	}
	
	@Override
	protected Vector<SearchItemDetail> doInBackground(Void... params) {
		Context ctx = ((refCtx == null) ? null : refCtx.get());
		MMISDialogHolderInterface dialog = ((refDialog == null) ? null : refDialog.get());
		Vector<SearchItemDetail> result = null;
		sbTopic = new StringBuilder();
		
		if (ctx != null){
			if (dialog != null)
				dialog.showProgressDialog(ctx.getResources().getString(R.string.dialog_progress_retrieving));
			
			// Starting from an empty vector means an IOException still yields an empty, non-null
			// result; only a missing context returns null.
			result = new Vector<SearchItemDetail>();
			try {
				if (ctx != null){					
					if (topicId != null){
						if (pageNo != null && pageNo.length() > 0){
							sbMaxCount = new StringBuilder();
							result = MMISRetrievalUtils.retrieveSearchDetails(ctx, true, topicId, null, sbTopic,pageNo,sbMaxCount,downloadCount);
						}
						else{
							result = MMISRetrievalUtils.retrieveSearchDetails(ctx, true, topicId, null, sbTopic);
						}
					}
					else if (searchString != null){
						if (pageNo != null && pageNo.length() > 0){						
							sbMaxCount = new StringBuilder();
							result = MMISRetrievalUtils.retrieveSearchDetails(ctx, true, null, searchString, null,pageNo,sbMaxCount,downloadCount);
						}
						else{
							result = MMISRetrievalUtils.retrieveSearchDetails(ctx, true, null , searchString, null);						
						}
					}
				}
			} catch (IOException e) {
				// On a connection failure the progress dialog is swapped for an error dialog, and
				// the empty result still reaches onPostExecute.
				if (dialog != null)
					{					
					dialog.hideProgressDialog();
					dialog.showErrorDialog(R.string.err_search_conn_error);
					}
				e.printStackTrace();
			}
		}
		return result;
		
	}

	@Override
	protected void onPostExecute(Vector<SearchItemDetail> result) {		
		SearchDetailsListAdapter adapter = ((refAdapter == null) ? null : refAdapter.get());
		HighlightDetailsFragment frag =((refHighLightFrag == null) ? null : refHighLightFrag.get());
		
		if (frag != null && sbTopic != null && sbTopic.length() > 0){
			frag.setBackText(sbTopic.toString());
		}
		
		if (adapter != null && result != null ){
			// Page 1 or an unpaged request replaces the list; any other page, such as "2", is
			// appended after the rows already shown.
			if (pageNo == null || (pageNo != null && pageNo.equals("1")))
				adapter.clear();
			
			for (int ct=0; ct < result.size();ct++){
				adapter.addItem(result.get(ct));
			}
			adapter.notifyDataSetChanged();
		}		
		
		// The listener is told of completion even when the result is null, so the caller's
		// in-flight state is released after a failed fetch too.
		MMISThreadDownloaderInterface dlref = ((refDownloader == null) ? null : refDownloader.get());
		
		if (dlref != null){
			dlref.doFinishDownload( (sbMaxCount == null ? null : sbMaxCount.toString()));
		}

		MMISDialogHolderInterface mmisdhi = ((refDialog == null) ? null : refDialog.get());
				
		if (mmisdhi != null)
			mmisdhi.hideProgressDialog();
		super.onPostExecute(result);
	}
	
}
