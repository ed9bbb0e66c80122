/*
 * Shows the user's shelf of saved items as a grid and lets the user toggle an edit mode, delete
 * items along with their cached files, start ebook downloads and open viewers. onAttach captures
 * the host activity through weak references in its database, title-bar and download-starter roles.
 * onCreateView then builds the adapter, loads rows through setShelfMode and wires the title-bar
 * button, so it depends on onAttach having set refAppCtx, refDBHolder and refTitleBar. The title
 * button's selected state decides edit mode, and download progress broadcasts reach
 * doUpdateProgress, which refreshes the grid only for tiles currently on screen.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.shelf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISDialogHolderInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTitleBarHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.EbookDownloadStarterInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEBookDowloadService;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDLProgressReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISViewerCallerInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.MMISViewerLauncher;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class ShelfListFragment extends Fragment implements
		MMISTabLanguageSwitchInterface, MMISViewerCallerInterface,
		MMISEbookDLProgressReceiver {

	// Keys for the fragment tags
	public static String SHELF_LIST_FRAG_TAG = "SHELF_LIST_FRAG_TAG";

	/**
	 * Mirrors the title button's selected state and is pushed into the adapter by setShelfMode.
	 */
	boolean deleteMode = false;

	ShelfListAdapter adapter = null;
	/**
	 * These weak references to the host activity's roles are set in onAttach and are null before
	 * it; each of the last three stays null if the activity lacks that interface.
	 */
	WeakReference<Context> refAppCtx = null;
	WeakReference<MMISDBHolder> refDBHolder = null;
	WeakReference<MMISTitleBarHolder> refTitleBar = null;
	WeakReference<EbookDownloadStarterInterface> refEbookDownload = null;

	/**
	 * Kept from onCreateView so doUpdateProgress can find item tiles by their tag.
	 */
	GridView refGridView = null;

	/**
	 * Holds the launcher for the most recent viewer request; its accessors below synchronize on
	 * the fragment.
	 */
	MMISViewerLauncher currViewerCaller = null;

	private synchronized MMISViewerLauncher getCurrViewerCaller() {
		return currViewerCaller;
	}

	private synchronized void setCurrViewerCaller(
			MMISViewerLauncher currViewerCaller) {
		this.currViewerCaller = currViewerCaller;
	}

	/**
	 * Rebuilds the adapter's list from the database on every call. It needs both the adapter and
	 * refDBHolder to exist, so it can only run once onCreateView has created the adapter.
	 */
	public void setShelfMode(boolean inDeleteMode) {
		deleteMode = inDeleteMode;
		adapter.setDeleteMode(deleteMode);

		adapter.clearItems();

		Vector<SearchItemDetail> items = refDBHolder.get().getMMISDB()
				.retrieveShelfItems();

		// Clear the items stored in the adapter
		adapter.clearItems();

		// Put the content in the list
		for (int ct = 0; ct < items.size(); ct++) {
			adapter.addItem(items.get(ct));
		}

		// Redraws the grid so the new mode and the reloaded rows show together.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the item's thumbnail, its cache directory under the external cache dir (unless a
	 * download mark is present), and its database row, then reloads the grid from the database.
	 */
	public void deleteItem(SearchItemDetail dt) {

		// Find the thumbnail cache and delete it
		File thumb = MMISRetrievalUtils.getDownloadedThumbnail(
				refAppCtx.get(), "search", dt.getThumbnailURL());

		// Delete the thumbnail for release the storage
		if (thumb != null && thumb.exists()) {
			thumb.delete();
		}

		// Find the ebook cache file and delete it
		File itemIdDir = new File(refAppCtx.get().getExternalCacheDir(),
				dt.getItemId());
		if (itemIdDir.exists() && itemIdDir.isDirectory()) {
			// The temporary file named by the download service marks an unfinished download; while
			// it exists the directory is left in place.
			File dlMark = new File(itemIdDir, MMISEBookDowloadService.MMIS_EBOOK_DOWNLOAD_TMP_FILE);

			if (!dlMark.exists()) {
				// No downloading mark, delete all cache dir
				for (File child : itemIdDir.listFiles()) {
					if (child.isFile()) {
						try {
							child.delete();
						} catch (Exception ex) {
							try {
								Log.d(this.toString(),
										"Problem in deleting: "
												+ child.getCanonicalPath());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						try {
							Log.d(this.toString(),
									"Unexpected directory: "
											+ child.getCanonicalPath());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				try {
					itemIdDir.delete();
				} catch (Exception ex) {
					try {
						Log.d(this.toString(),
								"Unable to delete: "
										+ itemIdDir.getCanonicalPath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}

		// Remove the entry from database
		refDBHolder.get().getMMISDB().deleteShelfItem(dt.getItemId());

		// Retrieve items
		Vector<SearchItemDetail> items = refDBHolder.get().getMMISDB()
				.retrieveShelfItems();

		// Empty the adapter
		adapter.clearItems();

		// Put the content in the list
		for (int ct = 0; ct < items.size(); ct++) {
			adapter.addItem(items.get(ct));
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Records status "D" for the item before asking the activity to start the download; each step
	 * is skipped on its own if its reference is missing.
	 */
	public void doInitiateEbookDownload(String itemId) {

		// Mark the item as downloading
		MMISDBHolder db = refDBHolder == null ? null : refDBHolder.get();
		if (db != null) {
			db.getMMISDB().updateDownloadStatus(itemId, "D");
		}

		EbookDownloadStarterInterface edsi = null;
		if (refEbookDownload != null)
			edsi = refEbookDownload.get();
		if (edsi != null) {
			edsi.downloadEbook(itemId);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuse the fragment layout
		View view = inflater.inflate(R.layout.shelf_grid_view, container, false);

		// The adapter receives this fragment as its viewer caller, so opening an item comes back
		// to callMMISViewer or callOfflineEbookViewer below.
		adapter = new ShelfListAdapter(refAppCtx.get(), this);
		adapter.setViewerCaller(this);

		// Refer dialog caller if any
		if (adapter != null && getActivity() instanceof MMISDialogHolderInterface) {
			adapter.setRefDialogCaller(new WeakReference<MMISDialogHolderInterface>(
					(MMISDialogHolderInterface) getActivity()));
		}

		if (adapter != null && getActivity() instanceof MMISDBHolder) {
			MMISDBHelper tmpDB = ((MMISDBHolder) getActivity()).getMMISDB();
			if (tmpDB != null)
				adapter.setRefDb(new WeakReference<MMISDBHelper>(tmpDB));
		}

		GridView gridView = (GridView) view.findViewById(R.id.shelf_grid_view);

		// Check the activity layout showing
		setShelfMode(refTitleBar.get().getTitleButton1().isSelected());

		// Attach the adapter to the grid view
		gridView.setAdapter(adapter);
		
		refGridView = gridView;

		initTitleBar();

		return view;
	}

	/**
	 * Resets the activity's title bar for this tab and styles button 1 from its selected state. It
	 * is called from onCreateView and again on every resume, since the bar belongs to the host
	 * activity.
	 */
	private void initTitleBar() {

		MMISTitleBarHolder bar = refTitleBar == null ? null : refTitleBar.get();
		if (bar != null) {
			bar.initTitleBar();
			bar.setBarTitle(R.string.title_tab1);

			// Show the title button on this tab
			Button btn1 = refTitleBar.get().getTitleButton1();
			btn1.setVisibility(View.VISIBLE);
			btn1.setClickable(true);

			if (btn1.isSelected()) {
				// Editing
				btn1.setText(R.string.btn_ct_done);
				btn1.setBackgroundResource(R.drawable.btn_blank_shelf);
				btn1.setContentDescription(getResources().getText(
						R.string.btn_ct_done));
			} else {
				btn1.setBackgroundResource(R.drawable.btn_edit_shelf);
				btn1.setContentDescription(getResources().getText(
						R.string.btn_ct_edit));
				// blank out, displayed on the background image
				btn1.setText("");
			}

			// Setting a new listener replaces the earlier one, so repeated calls leave a single
			// handler.
			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Button btn = (Button) view;
					// Selected means editing, so a click on a selected button leaves edit mode and
					// a click otherwise enters it; setShelfMode then reloads the grid.
					if (view.isSelected()) {
						btn.setBackgroundResource(R.drawable.btn_edit_shelf);
						btn.setText("");
						btn.setContentDescription(getResources().getText(
								R.string.btn_ct_edit));

						view.setSelected(false);
						setShelfMode(false);
					} else {
						btn.setText(R.string.btn_ct_done);
						btn.setBackgroundResource(R.drawable.btn_blank_shelf);
						btn.setContentDescription(getResources().getText(
								R.string.btn_ct_done));

						view.setSelected(true);
						setShelfMode(true);
					}
				}
			});

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		initTitleBar();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// The application context is stored rather than the activity, and it is later used for
		// cache paths and shared preferences.
		refAppCtx = new WeakReference<Context>(activity.getApplicationContext());
		if (activity instanceof MMISDBHolder) {
			refDBHolder = new WeakReference<MMISDBHolder>((MMISDBHolder) activity);
		}
		if (activity instanceof MMISTitleBarHolder) {
			refTitleBar = new WeakReference<MMISTitleBarHolder>(
					(MMISTitleBarHolder) activity);
		}

		if (activity instanceof EbookDownloadStarterInterface) {
			refEbookDownload = new WeakReference<EbookDownloadStarterInterface>(
					(EbookDownloadStarterInterface) activity);
		}
		
		// Refer dialog caller if any
		if (adapter != null && activity instanceof MMISDialogHolderInterface) {
			adapter.setRefDialogCaller(new WeakReference<MMISDialogHolderInterface>(
					(MMISDialogHolderInterface) activity));
		}

		if (adapter != null && activity instanceof MMISDBHolder) {
			MMISDBHelper tmpDB = ((MMISDBHolder) activity).getMMISDB();
			if (tmpDB != null)
				adapter.setRefDb(new WeakReference<MMISDBHelper>(tmpDB));
		}


		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Only the context and database references are cleared here. refTitleBar and refEbookDownload
		// keep their old values.
		refAppCtx = null;
		refDBHolder = null;
		super.onDetach();
	}

	/**
	 * Reapplies the button text, background and tab title after a language change, so the string
	 * resources resolve in the new locale.
	 */
	@Override
	public void switchLanguage() {
		Button btn1 = refTitleBar.get().getTitleButton1();

		Activity activity = getActivity();

		if (btn1.isSelected()) {
			btn1.setText(R.string.btn_ct_done);
			btn1.setBackgroundResource(R.drawable.btn_blank_shelf);
		} else {
			btn1.setBackgroundResource(R.drawable.btn_edit_shelf);
			btn1.setText("");
		}

		if (activity instanceof MMISTitleBarHolder) {
			((MMISTitleBarHolder) activity).setBarTitle(R.string.title_tab1);
		}
	}

	/**
	 * Builds a launcher tagged with the shelf tab. Before recording it, the previous launcher is
	 * invalidated, so only the latest request stays live.
	 */
	@Override
	public void callMMISViewer(String itemId, String viewerType) {

		MMISViewerLauncher launcher = new MMISViewerLauncher(getActivity()
				.getApplicationContext(), itemId, viewerType, getActivity(),
				MMISUtils.CALLING_INTENT_TAB_SHELF);

		// Bind the dialog from the activity if exists
		Activity activity = getActivity();
		if (activity instanceof MMISDialogHolderInterface) {
			launcher.setRefDialog((MMISDialogHolderInterface) activity);
		}

		// Release the previous view, if any
		if (getCurrViewerCaller() != null) {
			getCurrViewerCaller().invalidate();
		}

		setCurrViewerCaller(launcher);
		// Execution starts only after the launcher is recorded, so a following call can invalidate
		// it.
		launcher.execute();
	}

	@Override
	public void callOfflineEbookViewer(String itemId) {
		// Sends an ACTION_VIEW intent with the URI from MMISUtils.getEbookOfflineViewer, to be
		// handled by whichever activity accepts it.
		Intent i = new Intent(Intent.ACTION_VIEW,
				MMISUtils.getEbookOfflineViewer(getActivity()
						.getApplicationContext(), itemId,
						MMISUtils.CALLING_INTENT_TAB_SHELF));
		getActivity().startActivity(i);
	}

	/**
	 * Tiles are found by the tag "shelf_list_item_" plus ITEM_ID; for example, item "A123" looks
	 * for "shelf_list_item_A123". A null result means the tile is not currently in the grid, and
	 * the update is dropped.
	 */
	@Override
	public void doUpdateProgress(Intent intent) {
		// Extract the bundle, more than one progress bundle may drop at the
		// same time
		String itemId = intent.getStringExtra("ITEM_ID");

		// If not shown, skip any update
		View vw = refGridView.findViewWithTag("shelf_list_item_" + itemId);
		Context ctx = refAppCtx == null ? null : refAppCtx.get();
		if (vw != null && ctx != null) {
			TextView percentTv = (TextView) vw
					.findViewById(R.id.shelf_list_item_percent);

			MMISDBHelper database = (refDBHolder != null ? refDBHolder.get()
					: null).getMMISDB();

			if (ctx != null && database != null) {
				updatePercent(adapter,intent, ctx, itemId, percentTv, database);
			}
		}
	}

	/**
	 * Never writes the percentage text itself; percentTv is only checked for presence. The whole
	 * adapter is refreshed in three cases: a non-empty ERROR_CODE extra, the database reporting
	 * the item downloaded, or a "DOWNLOAD_" plus itemId shared preference being present. In every
	 * other case nothing happens.
	 */
	public void updatePercent(BaseAdapter adapter, Intent intent, Context ctx, String itemId,
			TextView percentTv, MMISDBHelper db) {
		// Update the UI
		String errCode = intent.getStringExtra("ERROR_CODE");

		if (errCode != null && errCode.length() > 0) {
			adapter.notifyDataSetChanged();
		} else {

			String disp = MMISUtils.getSharedPreference(ctx, "DOWNLOAD_"
					+ itemId);

			if (db.itemDownloaded(itemId)
					&& percentTv != null) {

				adapter.notifyDataSetChanged();

			} else if (disp != null && percentTv != null) {

				adapter.notifyDataSetChanged();
			}
		}
	}

}
