/*
 * Shows a paged list of entries for one topic, whose id comes from the fragment arguments under
 * "topic_id". onAttach keeps weak references to the services the host activity implements.
 * onCreateView and switchLanguage build a SearchDetailsListAdapter and start a
 * SearchDetailsListDownloader for page 1. The scroll listener asks for the next page once the list
 * end is visible. doFinishDownload then records the total count and turns the in-flight page into
 * the current one. The fragment tracks one downloader and one viewer launcher, each replacing and
 * invalidating the previous. doUpdateProgress redraws the download state of a visible row from
 * broadcast extras.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTitleBarHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.EbookDownloadStarterInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDLProgressReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISShareLinkInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISThreadDownloaderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISViewerCallerInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISViewerLauncher;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.SearchDetailsListAdapter;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.SearchDetailsListDownloader;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.lang.ref.WeakReference;

/**
 * Acts as share target, viewer caller, page-download callback and ebook progress receiver for the
 * rows its adapter draws.
 */
public class HighlightDetailsFragment extends Fragment implements
                                                     MMISShareLinkInterface,
                                                     MMISTabLanguageSwitchInterface,
                                                     MMISViewerCallerInterface,
                                                     MMISThreadDownloaderInterface,
                                                     MMISEbookDLProgressReceiver
{
    
    /**
     * Tag under which the host adds this fragment, so it can be found again by tag.
     */
    public static final String HIGHLIGHT_DETAILS_FRAGMENT_TAG = "HIGHLIGHT_DETAILS_FRAGMENT_TAG";
    
    /**
     * Application context taken in onAttach and cleared in onDetach; handed to the adapter and to
     * each downloader.
     */
    Context appCtx;
    SearchDetailsListAdapter hdAdapter;
    /**
     * The activity-backed collaborators are held weakly. Each is set only if the activity
     * implements that interface, and otherwise stays null.
     */
    WeakReference<MMISDBHolder> refDBHolder;
    WeakReference<ListView> refListView;
    WeakReference<MMISTabInterface> refTab;
    WeakReference<EbookDownloadStarterInterface> refEbookDownload;
    WeakReference<MMISTitleBarHolder> refTitleBar;
    
    /**
     * Last page fully loaded, as a decimal string; it is parsed with Integer.valueOf, so it must
     * stay numeric.
     */
    String currPage = "1";
    /**
     * Total row count reported by the downloader. It is null until the first non-empty report, and
     * the scroll listener then treats it as unlimited.
     */
    String maxCount;
    
    /**
     * Page whose download is in flight, or null when idle; it gates the lazy loader so that only
     * one page request runs at a time.
     */
    String downloadingPage;
    
    public synchronized String getDownloadingPage()
    {
        return downloadingPage;
    }
    
    public synchronized void setDownloadingPage(String downloadingPage)
    {
        this.downloadingPage = downloadingPage;
    }
    
    MMISViewerLauncher currViewerCaller;
    
    private synchronized MMISViewerLauncher getCurrViewerCaller()
    {
        return currViewerCaller;
    }
    
    private synchronized void setCurrViewerCaller(MMISViewerLauncher currViewerCaller)
    {
        this.currViewerCaller = currViewerCaller;
    }
    
    /**
     * Updates the back-bar label only when it differs; val must be non-null because equals is
     * called on it.
     */
    public synchronized void setBackText(String val)
    {
        TextView tview = (TextView)getActivity().findViewById(R.id.hd_bar_text);
        if ( tview != null && !val.equals(tview.getText()) )
            tview.setText(val);
    }
    
    SearchDetailsListDownloader currDownloader;
    
    private synchronized SearchDetailsListDownloader getCurrDownloader()
    {
        return currDownloader;
    }
    
    private synchronized void setCurrDownloader(SearchDetailsListDownloader currDownloader)
    {
        this.currDownloader = currDownloader;
    }
    
    
    /**
     * Stores the topic id in the arguments, which every later download and viewer call reads back.
     */
    public static HighlightDetailsFragment newInstance(String topicId)
    {
        HighlightDetailsFragment hf = new HighlightDetailsFragment();
        
        Bundle argument = new Bundle();
        argument.putString("topic_id", topicId);
        
        hf.setArguments(argument);
        
        return hf;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstance)
    {
        View fragView = inflator
          .inflate(R.layout.highlight_details, container, false);
        
        // The list view is held weakly so doUpdateProgress can find rows without keeping the view
        // alive after it is destroyed.
        ListView lview = (ListView)fragView.findViewById(R.id.hd_listview);
        refListView = new WeakReference<ListView>(lview);
        hdAdapter = new SearchDetailsListAdapter();
        hdAdapter.setContext(appCtx);
        hdAdapter.setRefShare(this);
        // Relies on onAttach having found an MMISDBHolder and an EbookDownloadStarterInterface,
        // since both references are dereferenced here without a check.
        hdAdapter.setRefDB(refDBHolder.get().getMMISDB());
        hdAdapter.setRefEbookDownloader(refEbookDownload.get());
        hdAdapter.setViewerCaller(this);
        if ( hdAdapter != null && getActivity() instanceof MMISDialogHolderInterface )
            hdAdapter.setRefDialogCaller(new WeakReference<MMISDialogHolderInterface>(
              (MMISDialogHolderInterface)getActivity()));
        
        lview.setAdapter(hdAdapter);
        setLazyLoading(lview);
        
        // Tapping the title bar returns to the topic grid. It reuses a grid fragment already
        // registered under its tag, or creates one, and adds the swap to the back stack so Back
        // comes here.
        LinearLayout bar_button = (LinearLayout)fragView.findViewById(R.id.hd_bar_title);
        bar_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                Fragment frag = getFragmentManager()
                  .findFragmentByTag(HighlightGridFragment.HIGHLIGHT_GRID_FRAG_TAG);
                if ( frag == null )
                {
                    frag = new HighlightGridFragment();
                }
                
                // The tab tag is set before the transaction so the tab state matches the fragment
                // being shown.
                refTab.get()
                  .setCurrentTabTag(HighlightGridFragment.HIGHLIGHT_GRID_FRAG_TAG);
                
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.replace(R.id.main_frame, frag,
                  HighlightGridFragment.HIGHLIGHT_GRID_FRAG_TAG);
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                trans.addToBackStack(null);
                trans.commit();
            }
        });
        
        SearchDetailsListDownloader dwnldr = new SearchDetailsListDownloader(
          appCtx,
          hdAdapter,
          getArguments().getString("topic_id"),
          null);
        dwnldr.setRefHighLightFrag(new WeakReference<HighlightDetailsFragment>(this));
        dwnldr.setPageNo("1");
        dwnldr.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(this));
        // Marks page 1 as in flight before execute, so scrolling cannot request page 2 until
        // doFinishDownload clears the mark.
        setDownloadingPage("1");
        currPage = "1";
        if ( getActivity() instanceof MMISDialogHolderInterface )
            dwnldr.setRefDialog((MMISDialogHolderInterface) getActivity());
        
        // Invalidates any earlier downloader, so only the newest one is tracked as current.
        if ( getCurrDownloader() != null )
            getCurrDownloader().invalidateDownloader();
        setCurrDownloader(dwnldr);
        
        dwnldr.execute();
        
        MMISTitleBarHolder titleHolder = null;
        if ( refTitleBar != null )
            titleHolder = refTitleBar.get();
        if ( titleHolder != null )
            titleHolder.setBarTitle(R.string.title_tab2);
        
        return fragView;
    }
    
    /**
     * The adapter can outlive a detach, so on re-attach its context, database, ebook downloader
     * and dialog caller are refreshed from the new activity.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        appCtx = activity.getApplicationContext();
        if ( activity instanceof MMISDBHolder )
            refDBHolder = new WeakReference<MMISDBHolder>((MMISDBHolder)activity);
        if ( activity instanceof MMISTabInterface )
            refTab = new WeakReference<MMISTabInterface>((MMISTabInterface)activity);
        if ( activity instanceof EbookDownloadStarterInterface )
            refEbookDownload = new WeakReference<EbookDownloadStarterInterface>(
              (EbookDownloadStarterInterface)activity);
        if ( activity instanceof MMISTitleBarHolder )
            refTitleBar = new WeakReference<MMISTitleBarHolder>((MMISTitleBarHolder)activity);
        
        if ( hdAdapter != null )
        {
            if ( appCtx != null )
                hdAdapter.setContext(appCtx);
            if ( refDBHolder != null && refDBHolder.get() != null )
            {
                if ( refDBHolder.get().getMMISDB() != null )
                    hdAdapter.setRefDB(refDBHolder.get().getMMISDB());
            }
            if ( refEbookDownload != null && refEbookDownload.get() != null )
                hdAdapter.setRefEbookDownloader(refEbookDownload.get());
            if ( activity instanceof MMISDialogHolderInterface )
                hdAdapter.setRefDialogCaller(new WeakReference<MMISDialogHolderInterface>(
                  (MMISDialogHolderInterface)activity));
        }
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Only the fragment's field is cleared; the adapter keeps the context it was last given.
        appCtx = null;
    }
    
    /**
     * Offers the short URL to any app that accepts plain-text sends, through a chooser.
     */
    @Override
    public void doShareLink(String shortURL)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shortURL);
        getActivity().startActivity(
          Intent.createChooser(sendIntent, "Share URL"));
    }
    
    /**
     * Resets the back label in the current language and reloads from page 1, so rows fetched in
     * the old language are replaced. It repeats the onCreateView sequence, including the in-flight
     * mark and the invalidation of the old downloader.
     */
    @Override
    public void switchLanguage()
    {
        TextView tview;
        tview = (TextView)getActivity().findViewById(R.id.hd_bar_text);
        tview.setText(R.string.text_back_topics);
        
        SearchDetailsListDownloader dwnldr = new SearchDetailsListDownloader(
          appCtx,
          hdAdapter,
          getArguments().getString("topic_id"),
          null);
        dwnldr.setRefHighLightFrag(new WeakReference<HighlightDetailsFragment>(this));
        dwnldr.setPageNo("1");
        dwnldr.setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(this));
        setDownloadingPage("1");
        currPage = "1";
        if ( getActivity() instanceof MMISDialogHolderInterface )
            dwnldr.setRefDialog((MMISDialogHolderInterface) getActivity());
        
        if ( getCurrDownloader() != null )
            getCurrDownloader().invalidateDownloader();
        setCurrDownloader(dwnldr);
        
        dwnldr.execute();
        
        MMISTitleBarHolder titleHolder = null;
        if ( refTitleBar != null )
            titleHolder = refTitleBar.get();
        if ( titleHolder != null )
            titleHolder.setBarTitle(R.string.title_tab2);
    }
    
    /**
     * Starts a viewer launcher whose calling tag is CALLING_INTENT_TAB_HIGLIGHT followed by the
     * topic id, e.g. topic "42" gives that prefix plus "42". Any launcher still running is
     * invalidated first, so only the latest tap is tracked.
     */
    @Override
    public void callMMISViewer(String viewerUrl, String viewerType)
    {
        Activity act = getActivity();
        MMISViewerLauncher caller = new MMISViewerLauncher(
          act.getApplicationContext(),
          viewerUrl,
          viewerType,
          act,
          MMISUtils.CALLING_INTENT_TAB_HIGLIGHT + getArguments().getString("topic_id"));
        
        if ( act instanceof MMISDialogHolderInterface )
            caller.setRefDialog((MMISDialogHolderInterface)act);
        
        if ( getCurrViewerCaller() != null )
            getCurrViewerCaller().invalidate();
        setCurrViewerCaller(caller);
        caller.execute();
    }
    
    @Override
    public void callOfflineEbookViewer(String viewerUrl)
    {
        // Opens the offline ebook viewer URI with the same calling tag used for online viewing.
        Intent intent = new Intent(Intent.ACTION_VIEW, MMISUtils.getEbookOfflineViewer(
          getActivity()
            .getApplicationContext(),
          viewerUrl,
          MMISUtils.CALLING_INTENT_TAB_HIGLIGHT + getArguments().getString("topic_id")));
        
        getActivity().startActivity(intent);
    }
    
    // Loads the next page when the list is scrolled to its end
    private void setLazyLoading(ListView lview)
    {
        lview.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1)
            {
                
            }
            
            @Override
            public void onScroll(AbsListView view,
              int firstVisibleItem,
              int visibleItemCount,
              int totalItemCount)
            {
                // True once the last row is visible, e.g. first visible 15, visible 5, total 20.
                // An empty list never triggers loading.
                if ( totalItemCount > 0
                  && firstVisibleItem + visibleItemCount == totalItemCount )
                {
                    Integer iTotal = null;
                    // With no total known yet, the limit is Integer.MAX_VALUE, so loading
                    // continues until a count arrives; a non-numeric maxCount would throw here.
                    if ( maxCount == null )
                        iTotal = Integer.MAX_VALUE;
                    else
                        iTotal = Integer.valueOf(maxCount);
                    // Skips the scroll while a page is still downloading; onScroll fires
                    // repeatedly, and without this it would start duplicate requests.
                    if ( getDownloadingPage() == null )
                    {
                        // Rows loaded so far, assuming full pages. If ROW_DOWNLOAD_MAX were 20,
                        // currPage "2" gives 40: with maxCount "45" page 3 is requested, and with
                        // "40" nothing more loads.
                        int p = Integer.valueOf(currPage)
                          * Integer.valueOf(MMISRetrievalUtils.ROW_DOWNLOAD_MAX);
                        if ( p < iTotal )
                        {
                            SearchDetailsListDownloader dwnldr = new SearchDetailsListDownloader(
                              appCtx,
                              hdAdapter,
                              getArguments().getString("topic_id"),
                              null);
                            dwnldr.setRefHighLightFrag(new WeakReference<HighlightDetailsFragment>(
                              HighlightDetailsFragment.this));
                            String pageNo = String
                              .valueOf(Integer.valueOf(currPage) + 1);
                            dwnldr.setPageNo(pageNo);
                            dwnldr
                              .setRefDownloader(new WeakReference<MMISThreadDownloaderInterface>(
                                HighlightDetailsFragment.this));
                            // Set before execute so that further onScroll calls in the same
                            // gesture see a page in flight.
                            setDownloadingPage(pageNo);
                            if ( getActivity() instanceof MMISDialogHolderInterface )
                                dwnldr.setRefDialog((MMISDialogHolderInterface)getActivity());
                            
                            if ( getCurrDownloader() != null )
                                getCurrDownloader().invalidateDownloader();
                            setCurrDownloader(dwnldr);
                            
                            dwnldr.execute();
                        }
                    }
                }
            }
        });
    }
    
    @Override
    public void doFinishDownload(String maxCount)
    {
        // A failed request reports an empty total, which keeps the last one.
        if ( !"".equals(maxCount) )
            this.maxCount = maxCount;
        // Must be read before the in-flight mark is cleared. Otherwise currPage would become null
        // and the next Integer.valueOf(currPage) in the scroll listener would fail.
        currPage = getDownloadingPage();
        
        setDownloadingPage(null);
    }
    
    /**
     * ITEM_ID names the row to update; the row's text comes from the stored percentage rather than
     * from the DONE and TOTAL extras.
     */
    @Override
    public void doUpdateProgress(Intent msg)
    {
        String itemId = msg.getStringExtra("ITEM_ID");
        String done = msg.getStringExtra("DONE");
        String total = msg.getStringExtra("TOTAL");
        
        ListView lview = null;
        if ( refListView != null )
            lview = refListView.get();
        if ( lview != null )
        {
            // Only rows currently on screen carry this tag. Off-screen items are skipped and show
            // their state when next bound by the adapter.
            View targetView = lview.findViewWithTag("shelf_list_item_" + itemId);
            
            if ( targetView != null )
            {
                // Percentage stored under "DOWNLOAD_" plus the item id, e.g. "37" is shown as
                // "37%".
                String disp = MMISUtils.getSharedPreference(
                  appCtx,
                  "DOWNLOAD_" + itemId);
                
                TextView tv = (TextView)targetView.findViewById(R.id.sr_download_percent_txt);
                Button btnDl = (Button)targetView.findViewById(R.id.sr_btn_download);
                
                MMISDBHolder dbhold = null;
                if ( refDBHolder != null )
                {
                    dbhold = refDBHolder.get();
                }
                
                String errCode = msg.getStringExtra("ERROR_CODE");
                String errMsg = msg.getStringExtra("ERROR_MESSAGE");
                
                // On an error the percentage is hidden and the download button becomes tappable
                // and unselected again, so the user can retry.
                if ( errCode != null && errCode.length() > 0 )
                {
                    tv.setVisibility(View.GONE);
                    btnDl.setClickable(true);
                    btnDl.setSelected(false);
                }
                else if ( dbhold != null
                  && dbhold.getMMISDB()
                    .itemDownloaded(itemId)
                  && tv != null )
                    tv.setVisibility(View.GONE);
                else if ( disp != null && tv != null )
                    tv.setText(disp + "%");
            }
        }
    }
}
