/*
 * Shows a grid of highlight items and lets the user open one in a details screen. The list is
 * fetched by a background HighlightListDownloader each time the view is built or the language
 * switches. onAttach must run first, because it sets the application context and the weak
 * references to the activity's tab and title-bar roles that later steps read. The fragment tracks
 * only the newest downloader in currDownloader. Starting a new one invalidates the old one, so a
 * late result from the old task cannot refill the shared adapter.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTitleBarHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Vector;

public class HighlightGridFragment extends Fragment implements MMISTabLanguageSwitchInterface {
	public static String HIGHLIGHT_GRID_FRAG_TAG = "HIGHLIGHT_GRID_FRAG_TAG";
	/**
	 * Application context taken in onAttach and handed to every downloader; it can also be set
	 * from outside through setAppCtx.
	 */
	Context appCtx;


	HighlightGridAdapter hgAdapter;
	
	WeakReference<MMISTabInterface> refTab;
	WeakReference<MMISTitleBarHolder> refTitleBar;
	
	/**
	 * Newest downloader started by onCreateView or switchLanguage; read and written only through
	 * the synchronized accessors below.
	 */
	HighlightListDownloader currDownloader = null;
	
	synchronized private HighlightListDownloader getCurrDownloader() {
		return currDownloader;
	}

	synchronized private void setCurrDownloader(HighlightListDownloader currDownloader) {
		this.currDownloader = currDownloader;
	}

	public void setAppCtx(Context appCtx) {
		this.appCtx = appCtx;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The application context outlives the activity, so the downloader does not hold the
		// activity itself through it.
		this.appCtx = activity.getApplicationContext();

		// Each reference is set only when the activity plays that role; otherwise it stays null,
		// and later code must check for that.
		if(activity instanceof MMISTabInterface) {
			refTab = new WeakReference<>((MMISTabInterface) activity);
		}
		if(activity instanceof MMISTitleBarHolder) {
			refTitleBar = new WeakReference<>((MMISTitleBarHolder) activity);
		}
	}
	

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Activity activity = getActivity();

		super.onCreate(savedInstanceState);

		// get passed in parameters
		if(activity instanceof MMISMainActivity) {
			// A non-null extra parameter is passed to HighlightDetailsFragment.newInstance, so the
			// details screen replaces the grid in main_frame at once. Because it is added to the
			// back stack, Back returns to the grid.
			String param = ((MMISMainActivity) activity).getExtraParam();
			if(param!=null) {
				refTab.get().setCurrentTabTag(HighlightDetailsFragment.HIGHLIGHT_DETAILS_FRAGMENT_TAG);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				HighlightDetailsFragment hlf = HighlightDetailsFragment.newInstance(param);
				ft.replace(R.id.main_frame, hlf, HighlightDetailsFragment.HIGHLIGHT_DETAILS_FRAGMENT_TAG);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack(null);
				ft.commit();
				((MMISMainActivity)activity).addMMISEbookDLProgressReceiver(hlf);
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// inflate the layout
		View view = inflater.inflate(R.layout.highlight_grid_view, container, false);
		
		// set an listener to GridView
		GridView gview = (GridView) view.findViewById(R.id.hg_grid_view);
		HighlightGridAdapter adapter = new HighlightGridAdapter(gview.getContext());
		// Kept in a field so the click listener, the downloaders and getHgAdapter all use the same
		// adapter that the grid shows.
		hgAdapter = adapter;
		gview.setAdapter(adapter);
		gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
				// check if this is the tailor-made card for website
				HighlightGridItem curr = (HighlightGridItem) hgAdapter.getItem(position);
				// The special card opens the portal's more-topic page in an external browser
				// instead of a details screen.
				if (curr.isMoreTopicItem()) {
					Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW,
									Uri.parse(MMISRetrievalUtils.PORTAL_BASE_URL + MMISRetrievalUtils.MORE_TOPIC_URL));
					startActivity(browserIntent);
				} else {
					refTab.get().setCurrentTabTag(HighlightDetailsFragment.HIGHLIGHT_DETAILS_FRAGMENT_TAG);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					// Regular items open details for their topic id, in the same way as the launch
					// parameter path in onCreate.
					HighlightDetailsFragment hlf = HighlightDetailsFragment.newInstance(((HighlightGridItem) hgAdapter.getItem(position)).getTopicId());
					ft.replace(R.id.main_frame, hlf, HighlightDetailsFragment.HIGHLIGHT_DETAILS_FRAGMENT_TAG);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.addToBackStack(null);
					ft.commit();
					Activity activity = getActivity();
					if (activity instanceof MMISMainActivity) {
						((MMISMainActivity) activity).addMMISEbookDLProgressReceiver(hlf);
					}
				}
			}
		});
		
		// fill up data into grid
		HighlightListDownloader hld = new HighlightListDownloader(appCtx, hgAdapter);
    	Activity activity = getActivity();
    	if(activity instanceof MMISDialogHolderInterface) {
    		hld.setRefDialog((MMISDialogHolderInterface) activity);
    	}
    	
		// Invalidating the previous task nulls its adapter and context references, so its
		// onPostExecute leaves the grid alone. Only the task stored next fills it.
		if(getCurrDownloader()!=null) {
			getCurrDownloader().invalidateDownloader();
		}
		setCurrDownloader(hld);
		hld.execute();

		// set title
		MMISTitleBarHolder holder = refTitleBar==null?null:refTitleBar.get();
		if(holder!=null) {
			holder.setBarTitle(R.string.title_tab2);
		}

		return view;
	}
	
	public HighlightGridAdapter getHgAdapter() {
		return hgAdapter;
	}
	
	@Override
	public void switchLanguage() {
		// This repeats the reload from onCreateView, so items are fetched again and the more-topic
		// card image is picked again from the current user locale.
		HighlightListDownloader hld = new HighlightListDownloader(appCtx, hgAdapter);
    	Activity activity = getActivity();
    	if(activity instanceof MMISDialogHolderInterface) {
    		hld.setRefDialog((MMISDialogHolderInterface) activity);
    	}
    	
		if(getCurrDownloader()!=null) {
			getCurrDownloader().invalidateDownloader();
		}
		setCurrDownloader(hld);
		hld.execute();

		if(activity instanceof MMISTitleBarHolder) {
			((MMISTitleBarHolder) activity).setBarTitle(R.string.title_tab2);
		}
	}

	/**
	 * Fetches highlights off the UI thread and refills the adapter afterwards. It holds only weak
	 * references, and those can be dropped early through invalidateDownloader.
	 */
	private class HighlightListDownloader extends AsyncTask<Void, Void, Vector<HighlightGridItem>> {
		WeakReference<HighlightGridAdapter> refAdapter;
		WeakReference<Context> refCtx;
		WeakReference<MMISDialogHolderInterface> refDialog;
		public HighlightListDownloader(Context ctx, HighlightGridAdapter adapter) {
			refAdapter = new WeakReference<>(adapter);
			refCtx = new WeakReference<>(ctx);
		}
		
		public void setRefDialog(MMISDialogHolderInterface refDialog) {
			this.refDialog = new WeakReference<>(refDialog);
		}

		/**
		 * Once this is called, doInBackground finds no context and skips retrieval if it has not
		 * run yet. onPostExecute skips the adapter, and the cleared dialog reference stops any
		 * further dialog calls.
		 */
		public void invalidateDownloader() {
			refAdapter = null;
			refCtx = null;
			if(refDialog!=null) {
				refDialog.clear();
			}
		}
		
		@Override
		protected Vector<HighlightGridItem> doInBackground(Void... arg0) {
			// Starts empty, so a missing context or a failed retrieval still returns a non-null
			// list. The grid then shows only the more-topic card.
			Vector<HighlightGridItem> out = new Vector<>();
			MMISDialogHolderInterface dialog = refDialog==null?null:refDialog.get();
			Context ctx = refCtx==null?null:refCtx.get();

			if(dialog!=null && ctx!=null) {
				dialog.showProgressDialog(ctx.getResources().getString(R.string.dialog_progress_retrieving)); 
			} 
			
			if(ctx!=null) {
				try {
					out = MMISRetrievalUtils.retrieveHighlights(ctx, true);
				} catch (IOException e) {
					if(dialog!=null) {
						dialog.hideProgressDialog();
						// The reference is read again after hiding, because invalidateDownloader
						// may have cleared it in the meantime.
						dialog = refDialog==null?null:refDialog.get();
						if(dialog!=null) {
							dialog.showErrorDialog(R.string.err_search_conn_error);
						}
					} 
					
					e.printStackTrace();
				}
			}
			return out;
		}

		@Override
		protected void onPostExecute(Vector<HighlightGridItem> result) {
			// The more-topic card always goes first. For example, 3 retrieved items give 4 adapter
			// entries, with the card at position 0 and the topics at positions 1 to 3.
			if(refAdapter != null && refCtx != null) {
				HighlightGridAdapter adapter = refAdapter.get();
				if (adapter != null) {
					adapter.clearItems();
					adapter.addItem(createMoreTopicItem());
					for (int i = 0; i < result.size(); i++) {
						adapter.addItem(result.get(i));
					}
					adapter.notifyDataSetChanged();
				}
			}
			// The progress dialog is hidden even when the adapter update was skipped.
			MMISDialogHolderInterface dialogHolder = refDialog==null?null:refDialog.get();
			if(dialogHolder!=null) {
				dialogHolder.hideProgressDialog();
			}
			super.onPostExecute(result);
		}

		private HighlightGridItem createMoreTopicItem () {
			String thumbnailUrl = MMISRetrievalUtils.MORE_TOPIC_EN_IMG_URL;

			// Traditional Chinese selects the TC image and Simplified Chinese the SC image. Any
			// other locale keeps the English default. The card uses the id "-1" and null for the
			// other two fields.
			if (MMISUtils.getUserLocale(refCtx.get()).equals(Locale.TRADITIONAL_CHINESE)) {
				thumbnailUrl = MMISRetrievalUtils.MORE_TOPIC_TC_IMG_URL;
			} else if (MMISUtils.getUserLocale(refCtx.get()).equals(Locale.SIMPLIFIED_CHINESE)) {
				thumbnailUrl = MMISRetrievalUtils.MORE_TOPIC_SC_IMG_URL;
			}
			return (new HighlightGridItem("-1", null, null, thumbnailUrl));
		}
	}

	
	
}
