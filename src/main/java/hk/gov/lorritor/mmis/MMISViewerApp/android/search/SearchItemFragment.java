/*
 * Shows a search box and a paged result list, and starts a SearchDetailsListDownloader whenever
 * the query needs loading: on the search button, the keyboard's done action, onResume, a language
 * switch, and on scrolling to the end of the list. Each run URL-encodes the box text, registers
 * this fragment as the completion listener and invalidates the previous downloader, so only the
 * newest request changes the list. Paging state is shared between these handlers and
 * doFinishDownload: downloadingPage marks a request in flight, currPage is the last page loaded
 * and maxCount the reported total. The fragment also opens viewers for tapped items, shares links
 * and updates download-progress text in visible rows.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.search;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTitleBarHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.EbookDownloadStarterInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDLProgressReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SearchItemFragment extends Fragment implements MMISShareLinkInterface,MMISTabLanguageSwitchInterface,MMISViewerCallerInterface,MMISThreadDownloaderInterface,MMISEbookDLProgressReceiver{
	public static final String SEARCH_ITEM_FRAGMENT_TAG = "SEARCH_ITEM_FRAGMENT_TAG";
	WeakReference<Context> refappCtx;	
	WeakReference<MMISTitleBarHolder> refTitleBar;
	WeakReference<MMISDBHolder> refDBHolder;
	WeakReference<ListView> refListView;
	WeakReference<EbookDownloadStarterInterface> refEbookDownload;
	SearchDetailsListAdapter hdAdapter;
	/**
	 * The only downloader allowed to change the list; each new request invalidates and replaces
	 * it.
	 */
	SearchDetailsListDownloader currDownloader;
	MMISViewerLauncher currViewerCaller;
	/**
	 * Total row count from the last paged response, as text; null means unknown and lets lazy
	 * loading continue.
	 */
	String maxCount;
	/**
	 * Query text to put into the box once, then cleared; set in onCreate and consumed by onResume
	 * or the first lazy load.
	 */
	String previousSearch;
	/**
	 * Page number of the request in flight, or null when idle; lazy loading starts only while it
	 * is null.
	 */
	String downloadingPage;
	/**
	 * Last page whose rows are in the list; starts at "1" and takes the value of downloadingPage
	 * when a request finishes.
	 */
	String currPage = "1";	
		
	public synchronized String getDownloadingPage() {
		return downloadingPage;
	}

	public synchronized void setDownloadingPage(String downloadingPage) {
		this.downloadingPage = downloadingPage;
	}

	private synchronized MMISViewerLauncher getCurrViewerCaller() {
		return currViewerCaller;
	}

	private synchronized void setCurrViewerCaller(
			MMISViewerLauncher currViewerCaller) {
		this.currViewerCaller = currViewerCaller;
	}
	
	public synchronized SearchDetailsListDownloader getCurrDownloader() {
		return currDownloader;
	}

	public synchronized void setCurrDownloader(
			SearchDetailsListDownloader currDownloader) {
		this.currDownloader = currDownloader;
	}

	/**
	 * The text goes under the "search" key that onCreate reads; with null no arguments are set and
	 * onCreate falls back to the activity's extra parameter.
	 */
	public static SearchItemFragment newInstance(String searchString){
		SearchItemFragment frag = new SearchItemFragment();		
		if (searchString!=null){
			Bundle bd = new Bundle();
			bd.putString("search", searchString);
			frag.setArguments(bd);
		}
		return frag;
	}
	
	private void setLazyLoading(ListView lv){
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// load the next page once the end of the list is reached
				if (totalItemCount > 0 && (firstVisibleItem+visibleItemCount == totalItemCount)){
					// An unknown total counts as unlimited, so paging goes on until a response
					// supplies one.
					Integer currMaxCt =  ((maxCount== null) ? Integer.MAX_VALUE : Integer.valueOf(maxCount));										

					// Loads another page only when idle and the pages loaded so far fall short of
					// the total; for example, with ROW_DOWNLOAD_MAX at 20, currPage 3 and maxCount
					// 50, 60 is not below 50 so nothing is fetched, while maxCount 70 fetches page
					// 4.
					if (getDownloadingPage() == null && ((Integer.valueOf(currPage)) * (Integer.valueOf(MMISRetrievalUtils.ROW_DOWNLOAD_MAX)) < currMaxCt)){
						EditText searchText =  (EditText)getActivity().findViewById(R.id.search_text);
						String searchString;
						// A restored query not yet shown is put into the box first, so the next
						// page is requested for that query.
						if (previousSearch != null){
							searchText.setText(previousSearch);
							previousSearch = null;
						}
						try {
							searchString = URLEncoder.encode(searchText.getText().toString(),"utf-8");
						} catch (UnsupportedEncodingException e) {
							// Falls back to the platform default encoding if UTF-8 is reported as
							// unsupported.
							searchString = URLEncoder.encode(searchText.getText().toString());
						}						
							
						SearchDetailsListDownloader downloader = new SearchDetailsListDownloader(refappCtx.get(), hdAdapter, null, searchString);	
						String nextPage = String.valueOf((Integer.valueOf(currPage)) + 1);
										
						downloader.setPageNo(nextPage);
						downloader.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(SearchItemFragment.this));
						// Marked before execute so further scroll events during the fetch fail the
						// idle check and start no duplicate request.
						setDownloadingPage(nextPage);
						Activity activity = getActivity();
						
						if (activity instanceof MMISDialogHolderInterface)
							downloader.setRefDialog((MMISDialogHolderInterface)activity);
						
						// The older task is cut off so its late result can neither append to nor
						// clear the list.
						if (getCurrDownloader() != null){
							getCurrDownloader().invalidateDownloader();
						}
						
						setCurrDownloader(downloader);
						downloader.execute();
					}
				}
			}
		});
	}
	/**
	 * A saved query takes precedence over the text given to newInstance, which takes precedence
	 * over the activity's extra parameter. The saved value is the URL-encoded text written by
	 * onSaveInstanceState, decoded here. It is applied to the search box in onResume or on the next
	 * lazy load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Activity activity = getActivity();
		if (savedInstanceState != null && savedInstanceState.containsKey("search"))
			previousSearch = URLDecoder.decode(savedInstanceState.getString("search"));
		else if (getArguments() != null && getArguments().containsKey("search"))
			previousSearch = getArguments().getString("search");
		else{
			if (activity instanceof MMISMainActivity){		
				String param =((MMISMainActivity)activity).getExtraParam();
				if (param != null)
					previousSearch = param;					
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_list, container,false);
		ListView lv = (ListView) view.findViewById(R.id.search_listview);
		refListView = new WeakReference<ListView> (lv);
		EditText searchText =  (EditText)view.findViewById(R.id.search_text);
		// A new adapter is made for each view; the dereferences below rely on onAttach having
		// found an activity that implements MMISDBHolder and EbookDownloadStarterInterface.
		hdAdapter = new SearchDetailsListAdapter();
		hdAdapter.setContext(refappCtx.get());
		hdAdapter.setRefShare(this);
		hdAdapter.setRefDB(refDBHolder.get().getMMISDB());
		hdAdapter.setRefEbookDownloader(refEbookDownload.get());
		hdAdapter.setViewerCaller(this);
		
		if (getActivity() instanceof MMISDialogHolderInterface){
			hdAdapter.setRefDialogCaller(new WeakReference<MMISDialogHolderInterface>((MMISDialogHolderInterface)getActivity()));
		}
		lv.setAdapter(hdAdapter);			
		setLazyLoading(lv);
		
		TextView searchButton = (TextView) view.findViewById(R.id.search_button);
		
		searchButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Empties the list at once, before the new results arrive; the downloader clears
				// it again for page 1.
				hdAdapter.clear();
				hdAdapter.notifyDataSetChanged();
				String searchString;
				try {
					searchString = URLEncoder.encode(searchText.getText().toString(),"utf-8");
				} catch (UnsupportedEncodingException e) {
					searchString = URLEncoder.encode(searchText.getText().toString());
				}
				SearchDetailsListDownloader downloader = new SearchDetailsListDownloader(refappCtx.get(), hdAdapter, null, searchString);
				downloader.setPageNo("1");
				downloader.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(SearchItemFragment.this));
				// A new query restarts paging at page 1, and the old total stays until this
				// response replaces it, while the in-flight marker keeps lazy loading off
				// meanwhile.
				setDownloadingPage("1");
				currPage = "1";				
				Activity activity = getActivity();
				
				if (activity instanceof MMISDialogHolderInterface)
				downloader.setRefDialog((MMISDialogHolderInterface)activity);			
				if (getCurrDownloader() != null){
					getCurrDownloader().invalidateDownloader();
					}
					
				setCurrDownloader(downloader);
				downloader.execute();
				
				// Hides the soft keyboard after submitting so the results are visible.
				InputMethodManager imm = (InputMethodManager) refappCtx.get().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				// Only the done action starts a search and consumes the event; any other action
				// returns false and keeps its default handling.
				if (EditorInfo.IME_ACTION_DONE == actionId ) {
					hdAdapter.clear();
		        	hdAdapter.notifyDataSetChanged();
		        	String searchString;
		        	try {
						searchString = URLEncoder.encode(searchText.getText().toString(),"utf-8");
					} catch (UnsupportedEncodingException e) {
						searchString = URLEncoder.encode(searchText.getText().toString());
					}
					SearchDetailsListDownloader downloader = new SearchDetailsListDownloader(refappCtx.get(), hdAdapter, null,searchString);
					downloader.setPageNo("1");
					downloader.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(SearchItemFragment.this));
					setDownloadingPage("1");
					currPage = "1";
			        Activity activity = getActivity();
				
					if (activity instanceof MMISDialogHolderInterface)
					downloader.setRefDialog((MMISDialogHolderInterface)activity);			
					if (getCurrDownloader() != null){
						getCurrDownloader().invalidateDownloader();
					}
					
					setCurrDownloader(downloader);
					downloader.execute();
					
					InputMethodManager imm = (InputMethodManager) refappCtx.get().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        	result=true;
		        }
				return result;
			}
		});
		
		MMISTitleBarHolder holder = ((refTitleBar == null) ? null: refTitleBar.get());
		if (holder != null){
			holder.setBarTitle(R.string.title_tab3);
		}
		
		return view;
	}

	@Override
	public void onResume() {		
		super.onResume();
		
		EditText searchText =  (EditText)getActivity().findViewById(R.id.search_text);
		String searchString;
		// Applies a restored query once; later resumes search with whatever text the box already
		// holds.
		if (previousSearch != null){
			searchText.setText(previousSearch);
			previousSearch = null;
		}
		try {
			searchString = URLEncoder.encode(searchText.getText().toString(),"utf-8");
		} catch (UnsupportedEncodingException e) {
			searchString = URLEncoder.encode(searchText.getText().toString());
		}
	
		SearchDetailsListDownloader downloader = new SearchDetailsListDownloader(refappCtx.get(),hdAdapter, null,searchString);
		downloader.setPageNo("1");
		downloader.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(SearchItemFragment.this));
		// reload all pages loaded so far in one request
		downloader.setDownloadCount(String.valueOf((Integer.valueOf(currPage)) * (Integer.valueOf(MMISRetrievalUtils.ROW_DOWNLOAD_MAX))) );
		// Keeping currPage as the page in flight means doFinishDownload leaves it unchanged; after
		// three pages, for example, the list is rebuilt from page 1 with three pages' worth of
		// rows, and further scrolling asks for page 4.
		setDownloadingPage(currPage);							
		Activity activity = getActivity();
			
		if (activity instanceof MMISDialogHolderInterface)
		downloader.setRefDialog((MMISDialogHolderInterface)activity);			
		if (getCurrDownloader() != null){
			getCurrDownloader().invalidateDownloader();
			}
			
		setCurrDownloader(downloader);
		downloader.execute();		
	}
	
	@Override
	public void onAttach(Activity activity) {
	
		// The application context is kept rather than the activity, and each optional collaborator
		// is captured only when the activity implements its interface.
		refappCtx = new WeakReference<Context>(activity.getApplicationContext());
		
		if (activity instanceof MMISDBHolder)
			refDBHolder = new WeakReference<MMISDBHolder>((MMISDBHolder)activity);
		
		if (activity instanceof EbookDownloadStarterInterface)
			refEbookDownload = new WeakReference<EbookDownloadStarterInterface> ((EbookDownloadStarterInterface)activity);
		
		if (activity instanceof MMISTitleBarHolder)
			refTitleBar = new WeakReference<MMISTitleBarHolder> ((MMISTitleBarHolder)activity);
		
		// On first attach the adapter does not exist yet; onCreateView gives it the dialog caller
		// then.
		if (hdAdapter != null && activity instanceof MMISDialogHolderInterface){
			hdAdapter.setRefDialogCaller(new WeakReference<MMISDialogHolderInterface>((MMISDialogHolderInterface)activity));
		}
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		// Drops the context so it is not held after detachment; doUpdateProgress checks for this
		// null.
		refappCtx = null;
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		EditText searchText =  (EditText)getActivity().findViewById(R.id.search_text);
		if (searchText != null){			
			String searchString;
			try {
				searchString = URLEncoder.encode(searchText.getText().toString(),"utf-8");
			} catch (UnsupportedEncodingException e) {
				searchString = URLEncoder.encode(searchText.getText().toString());
			}		
			
			// Stored URL-encoded; onCreate decodes it before use.
			outState.putString("search", searchString);		
		}
	}

	@Override
	public void doShareLink(String url) {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
		i.putExtra(Intent.EXTRA_TEXT, url);		 
		getActivity().startActivity(Intent.createChooser(i, "Share URL"));		
	}

	@Override
	public void switchLanguage() {
		View vw = getActivity().findViewById(R.id.search_ll_searchbar);
		TextView tv = (TextView) getActivity().findViewById(R.id.search_text);
		// The hint is reset only while the search bar is visible, but the query is rerun whenever
		// the text view exists.
		if (vw != null && vw.getVisibility() == View.VISIBLE){			
			if (tv != null){
				tv.setHint(R.string.search_hint_text);
			}
		}
		
		if (tv != null){
			String searchString;
			try {				
				searchString = URLEncoder.encode(tv.getText().toString(),"utf-8");
			} catch (UnsupportedEncodingException e) {
				searchString = URLEncoder.encode(tv.getText().toString());
			}
			
			// Reruns the current text from page 1 so the whole list is rebuilt after the language
			// change.
			SearchDetailsListDownloader downloader = new SearchDetailsListDownloader(refappCtx.get(), hdAdapter, null,searchString);
			downloader.setPageNo("1");
			downloader.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(SearchItemFragment.this));
			setDownloadingPage("1");
			currPage = "1";
			Activity activity = getActivity();
			
			if (activity instanceof MMISDialogHolderInterface)
			downloader.setRefDialog((MMISDialogHolderInterface)activity);			
			if (getCurrDownloader() != null){
				getCurrDownloader().invalidateDownloader();
			}
				
			setCurrDownloader(downloader);
			downloader.execute();
		}
		
		MMISTitleBarHolder holder = ((refTitleBar == null) ? null: refTitleBar.get());
		if (holder != null){
			holder.setBarTitle(R.string.title_tab3);
		}
	}
	
	@Override
	public void callMMISViewer(String itemId,String viewerType) {
		Activity activity = getActivity();
		TextView tv = (TextView) getActivity().findViewById(R.id.search_text);
		// The launcher gets the search-tab calling tag followed by the raw, unencoded box text;
		// the previous launcher is invalidated so only the latest tap opens a viewer.
		MMISViewerLauncher launcher = new MMISViewerLauncher(activity.getApplicationContext(), itemId,viewerType,activity,MMISUtils.CALLING_INTENT_TAB_SEARCH + tv.getText());
				
		if (activity instanceof MMISDialogHolderInterface)
			launcher.setRefDialog((MMISDialogHolderInterface)activity);
		
		if (getCurrViewerCaller() != null){
			getCurrViewerCaller().invalidate();
		}
		
		setCurrViewerCaller(launcher);
		launcher.execute();		
	}
	
	@Override
	public void callOfflineEbookViewer(String itemId) {
		TextView tv = (TextView) getActivity().findViewById(R.id.search_text);
		// Uses the same calling tag as callMMISViewer, built into the offline ebook viewer's URI.
		Intent i = new Intent (Intent.ACTION_VIEW,MMISUtils.getEbookOfflineViewer(getActivity().getApplicationContext(), itemId,MMISUtils.CALLING_INTENT_TAB_SEARCH + tv.getText()));
		getActivity().startActivity(i);		
	}
	
	@Override
	public void doFinishDownload(String maxCount) {
		// A failed request reports an empty total, which keeps the last one.
		if (!"".equals(maxCount))
			this.maxCount = maxCount;
		// Promotes the finished page to the current one and clears the in-flight marker, which
		// lets lazy loading run again; a null total from an unpaged request resets maxCount to
		// unknown.
		currPage = getDownloadingPage();
		setDownloadingPage(null);
	}

	@Override
	public void doUpdateProgress(Intent intent) {
		String itemId = intent.getStringExtra("ITEM_ID");
		ListView lv;
		if (refListView != null)
			lv = refListView.get();
		else
			lv = null;
		
		if (lv != null){
			// Rows are found by tag, so an item with no visible row is skipped.
			View vw = lv.findViewWithTag("shelf_list_item_" + itemId);
			
			if (vw != null){
				Context ctx = ((refappCtx == null) ? null : refappCtx.get());
				String disp = MMISUtils.getSharedPreference(ctx,"DOWNLOAD_"+itemId);
				TextView percentTv = (TextView) vw.findViewById(R.id.sr_download_percent_txt);
				Button dlButton = (Button)vw.findViewById(R.id.sr_btn_download);
				MMISDBHolder db = (refDBHolder == null) ? null : refDBHolder.get();
				
				String errCode = intent.getStringExtra("ERROR_CODE");
				
				// An error code takes precedence: the percentage is hidden and the download button
				// is made clickable again.
				if (errCode != null && errCode.length() > 0){
					percentTv.setVisibility(View.GONE);	
					dlButton.setClickable(true);
					dlButton.setSelected(false);
				}
				else if (db != null && db.getMMISDB().itemDownloaded(itemId)){															
					if (percentTv != null ){						
							percentTv.setVisibility(View.GONE);			
					}					
				}
				else{
					if (disp != null && percentTv != null){
						percentTv.setText(disp + "%");
					}
				}	
			}
		}
	}	
	
}
