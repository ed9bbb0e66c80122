/*
 * Hosts a tab bar fragment in tab_frame and the content fragment of the selected tab in
 * main_frame. tabs maps indexes 0 to 3 to the fragment tag shown for each tab; onTabSelected
 * reuses a fragment found by that tag or creates one with getNewFragment. onCreate chooses the
 * first tab from saved state or the intent tag, and records a one-based startTab and an optional
 * extraParam that the getters each hand out once. A "DL_PROGRESS" receiver is registered only
 * between onResume and onPause.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.adobe.fre.FREContext;

import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.EbookDownloadStarterInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEBookDowloadService;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDLProgressReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDownloadBroadcastReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.HighlightDetailsFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.HighlightGridFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.android.more.MoreTabFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.popular.PopularItemFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.search.SearchItemFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.shelf.ShelfListFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

public class MMISMainActivity extends Activity implements MMISDBHolder, MMISTabInterface, MMISTitleBarHolder, EbookDownloadStarterInterface, MMISDialogHolderInterface {
	public static final String ANE_STATUS_CLOSE = "ANE_STATUS_CLOSE";
	public static final String ANE_STATUS_CLOSE_DESC = "Closing native applicatin";
	
	/**
	 * Created in onCreate, then closed and set to null in onDestroy; fragments reach it through
	 * getMMISDB.
	 */
	MMISDBHelper db;
	/**
	 * Holds weak references to db and the application context, so it keeps neither alive.
	 */
	MMISEbookDownloadBroadcastReceiver dlReceiver;
	/**
	 * setCurrentTabTag can replace a tab's entry, so a tab may later reopen on a different
	 * fragment tag.
	 */
	HashMap<Integer, String> tabs = new HashMap<Integer, String>();
	/**
	 * Index of the last tab that onTabSelected accepted; saved as "currentTab".
	 */
	Integer currTab = 0;
	String extraParam = null;
	String startTab = null;


	/**
	 * Returns the pending value and clears it, so a second call returns null.
	 */
	public String getExtraParam() {
		String out = this.extraParam;
		if (this.extraParam != null) {
			this.extraParam = null;
		}
		return out;
	}

	public String getStartTab() {
		String out = this.startTab;
		if (this.startTab != null) {
			this.startTab = null;
		}
		return out;
	}

	/**
	 * Acts only when loc differs from the device locale, so repeated calls with an unchanged
	 * locale do nothing.
	 */
	private void switchAppLocale(Locale loc) {
		Locale currLocale = MMISUtils.getDeviceLocale(this.getApplicationContext());
		if (!currLocale.equals(loc)) {
			MMISUtils.setDeviceLocale(this.getApplicationContext(), loc);
			MMISUtils.updateActivityContextLocale(this, loc);
			MMISUtils.setUserLocale(this.getApplicationContext(), loc);
			switchLanguage();
		}
	}

	private void switchLanguage() {
		this.updateTabLanguage();
		Fragment fragCurr = this.getFragmentManager().findFragmentById(R.id.main_frame);
		// Fragments that do not implement the interface keep their old text until they are
		// recreated.
		if (fragCurr != null && fragCurr instanceof MMISTabLanguageSwitchInterface) {
			((MMISTabLanguageSwitchInterface) fragCurr).switchLanguage();
		}
	}

	public void updateTabLanguage() {
		final Fragment fragTabs = getFragmentManager().findFragmentByTag(MMISTabFragment.MMIS_TAB_FRAGMENT_TAG);
		// The cast is unchecked, so the tab fragment must implement
		// MMISTabLanguageSwitchInterface.
		if (fragTabs != null) {
			((MMISTabLanguageSwitchInterface) fragTabs).switchLanguage();
		}
	}

	/**
	 * Resets the map to 0 shelf, 1 highlight, 2 search and 3 more, discarding any tag set through
	 * setCurrentTabTag.
	 */
	private void initTabControls() {
		tabs.clear();
		tabs.put(Integer.valueOf(0), ShelfListFragment.SHELF_LIST_FRAG_TAG);
		tabs.put(Integer.valueOf(1), HighlightGridFragment.HIGHLIGHT_GRID_FRAG_TAG);
		tabs.put(Integer.valueOf(2), SearchItemFragment.SEARCH_ITEM_FRAGMENT_TAG);
		tabs.put(Integer.valueOf(3), MoreTabFragment.MORE_FRAGMENT_TAG);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		MMISTabFragment tabFragment = new MMISTabFragment();
		ft.replace(R.id.tab_frame, tabFragment, MMISTabFragment.MMIS_TAB_FRAGMENT_TAG);
		ft.commit();
	}

	/**
	 * An unknown tag returns null; param reaches only the search and highlight-details fragments.
	 */
	private Fragment getNewFragment(String tag, String param) {
		Fragment frag;
		if (ShelfListFragment.SHELF_LIST_FRAG_TAG.equals(tag)) {
			frag = new ShelfListFragment();
		} else
			if (HighlightGridFragment.HIGHLIGHT_GRID_FRAG_TAG.equals(tag)) {
				frag = new HighlightGridFragment();
			} else
				if ("POPULAR_ITEM_FRAGMENT_TAG".equals(tag)) {
					frag = new PopularItemFragment();
				} else
					if (SearchItemFragment.SEARCH_ITEM_FRAGMENT_TAG.equals(tag)) {
						frag = SearchItemFragment.newInstance(param);
					} else
						if (HighlightDetailsFragment.HIGHLIGHT_DETAILS_FRAGMENT_TAG.equals(tag)) {
							frag = HighlightDetailsFragment.newInstance(param);
						} else 
							if (MoreTabFragment.MORE_FRAGMENT_TAG.equals(tag)) {
								frag = new MoreTabFragment();
							} else {
								frag = null;
							}
		return frag;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", currTab);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout inflates in the user's chosen language.
		switchAppLocale(MMISUtils.getUserLocale(getApplicationContext()));
		MMISNetworkUtils.restoreSessionId(getApplicationContext());
		db = new MMISDBHelper(this.getApplicationContext());
		boolean customTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mmis_main);
		// setFeatureInt is called only when the custom title was granted; otherwise the title view
		// is absent.
		if (customTitle)
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);

		initTitleBar();
		initTabControls();
		// Needs db, so it must follow the helper's creation.
		dlReceiver = new MMISEbookDownloadBroadcastReceiver(new WeakReference<MMISDBHelper>(db), new WeakReference<Context>(this.getApplicationContext()));
		if (savedInstanceState != null && savedInstanceState.containsKey("currentTab")) {
			this.onTabSelected(savedInstanceState.getInt("currentTab"));
			// startTab is one-based, so a saved index of 2 gives "3".
			startTab = String.valueOf(savedInstanceState.getInt("currentTab") + 1);
		} else {
			String tag;
			Bundle xtra = getIntent().getExtras();
			if (xtra != null) {
				tag = xtra.getString(MMISUtils.CALLING_INTENT_TAG);
			} else {
				tag = null;
			}
			// The prefix picks the tab, and whatever follows the first three characters becomes
			// extraParam; a non-empty tag matching no prefix selects no tab and leaves startTab
			// null.
			if ((xtra != null) && (tag != null) && (tag.length() > 0)) {
				if (tag.startsWith(MMISUtils.CALLING_INTENT_TAB_SHELF)) {
					this.onTabSelected(0);
					startTab = "1";
				} else if (tag.startsWith(MMISUtils.CALLING_INTENT_TAB_SEARCH)) {
					extraParam = tag.substring(3);
					this.onTabSelected(2);
					startTab = "3";
				} else if (tag.startsWith(MMISUtils.CALLING_INTENT_TAB_HIGLIGHT)) {
					extraParam = tag.substring(3);
					this.onTabSelected(1);
					startTab = "2";
				}
			} else {
				this.onTabSelected(1);
				startTab = "2";
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		this.unregisterReceiver(dlReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.registerReceiver(dlReceiver, new IntentFilter("DL_PROGRESS"));
		// Reapplies the stored locale in case it changed while the activity was paused.
		switchAppLocale(MMISUtils.getUserLocale(this.getApplicationContext()));
		if (this.db != null) {
			// Each shelf item whose downloaded flag is "D" has its status refreshed through
			// MMISUtils.
			Vector<SearchItemDetail> tmp = db.retrieveShelfItems();
			for (SearchItemDetail item : tmp) {
				if ("D".equals(item.getDownloaded())) {
					this.checkEbookDownloadStatus(item.getItemId());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// After this, getMMISDB returns null.
		db.closeDatabase();
		db = null;
		MMISNetworkUtils.saveSessionId(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public MMISDBHelper getMMISDB() {
		return db;
	}

	@Override
	/**
	 * Set the tag corresponding to current tab 
	 */
	public void setCurrentTabTag(String tag) {
		// Keyed by currTab, so the next selection of this tab looks up the new tag.
		tabs.remove(currTab);
		tabs.put(currTab, tag);
	}

	public void addMMISEbookDLProgressReceiver(MMISEbookDLProgressReceiver receiver) {
		dlReceiver.addReceiver(receiver);
	}


	@Override
	public void onTabSelected(Integer tabIndex) {
		// An index missing from the map is ignored and currTab keeps its old value.
		if (tabs.containsKey(tabIndex)) {
			this.currTab = tabIndex;
			// A fragment still held by the manager under this tag is reused with its state.
			Fragment frag = this.getFragmentManager().findFragmentByTag(tabs.get(tabIndex));
			if (frag == null) {
				frag = this.getNewFragment(tabs.get(tabIndex), null);
			}
			if (frag instanceof MMISEbookDLProgressReceiver) {
				this.addMMISEbookDLProgressReceiver((MMISEbookDLProgressReceiver)frag);
			}
			initTitleBar();
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			ft.replace(R.id.main_frame, frag, tabs.get(tabIndex));
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// Each selection adds a back stack entry.
			ft.addToBackStack(null);
			ft.commit();

		}
	}

	@Override
	public void initTitleBar() {
		// Hidden and disabled on every tab change; a fragment that needs the button re-enables it
		// through getTitleButton1.
		Button btn1 = (Button)findViewById(R.id.ttlbar_btn_1);
		btn1.setVisibility(View.INVISIBLE);
		btn1.setClickable(false);
	}

	private void setLocaleButton(Button btn) {
		btn.setClickable(true);
		final Context ctx = this.getBaseContext();
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				Locale next, curr;
				curr = MMISUtils.getDeviceLocale(ctx);
				// Cycles English to simplified Chinese, then to traditional Chinese, then back to
				// English; any other locale goes to simplified Chinese.
				if (Locale.TRADITIONAL_CHINESE.equals(curr)) {
					next = Locale.ENGLISH;
				} else if (Locale.SIMPLIFIED_CHINESE.equals(curr)) {
					next = Locale.TRADITIONAL_CHINESE;							
				} else {
					next = Locale.SIMPLIFIED_CHINESE;
				}
				switchAppLocale(next);
			}
		});
	}

	@Override
	public Button getTitleButton1() {
		return (Button)findViewById(R.id.ttlbar_btn_1);
	}

	@Override
	public void downloadEbook(String itemId) {
		Intent i = new Intent(this, MMISEBookDowloadService.class);
		i.putExtra("ITEM_ID", itemId);
		String title = db.getItemTitle(itemId);
		// TITLE is sent only when the database has a non-empty title; ITEM_ID is always sent.
		if (title != null && title.length() > 0) {
			i.putExtra("TITLE", title);
		}
		startService(i);
	}


	@Override
	public void onBackPressed() {
		// Back only asks for confirmation and does not call super. Yes sends ANE_STATUS_CLOSE,
		// pauses up to 100 ms, then finishes; No only dismisses.
		String yes = this.getResources().getText(R.string.dialog_yes).toString();
		String no = this.getResources().getText(R.string.dialog_no).toString();
		this.showConfirmDialog(R.string.confirm_close,
				yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final FREContext ctx = ViewerAppANE.getFREContext();
						if (ctx != null) {
							ctx.dispatchStatusEventAsync(MMISMainActivity.ANE_STATUS_CLOSE, MMISMainActivity.ANE_STATUS_CLOSE_DESC);
							try {
								synchronized (Thread.currentThread()) {
									Thread.currentThread().wait(100);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
						finish();
					}

				}, no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}

				});
		Log.i("ANELog", "backPressed");
	}

	@Override
	public void showWarningDialog(int msgId) {
		MMISAlertDialogFragment.newWarningInstance(msgId).show(getFragmentManager(), "warning"); 
	}

	@Override
	public void showErrorDialog(int msgId) {
		MMISAlertDialogFragment.newErrorInstance(msgId).show(getFragmentManager(), "error"); 
	}

	@Override
	public void showConfirmDialog(int msgId, String posMessage,
			DialogInterface.OnClickListener posListener, String negMessage,
			DialogInterface.OnClickListener negListener) {
		MMISShowConfirmDialogFragment confirmDialog = new MMISShowConfirmDialogFragment();
		confirmDialog.setMsgId(msgId);
		confirmDialog.setPosMessage(posMessage);
		confirmDialog.setPosListener(posListener);
		confirmDialog.setNegMessage(negMessage);
		confirmDialog.setNegListener(negListener);
		confirmDialog.show(getFragmentManager(), "confirm");
	}

	@Override
	public void showProgressDialog(String msg) {
		// Dismissing first keeps at most one "progress" fragment.
		this.hideProgressDialog();
		MMISProgressDialogFragment progressDialog = new MMISProgressDialogFragment();
		progressDialog.setMsg(msg);
		progressDialog.show(this.getFragmentManager(), "progress");
	}

	@Override
	public void hideProgressDialog() {
		final Fragment frag = this.getFragmentManager().findFragmentByTag("progress");
		if (frag != null) {
			((DialogFragment)frag).dismiss();
		}
	}

	@Override
	public void finish() {
		Log.i("ANELog", "finish");
		super.finish();
	}

	@Override
	public void setBarTitle(int resId) {
		// The view lives in the custom title layout, so the call does nothing when that title was
		// not granted.
		TextView tv = (TextView) getWindow().findViewById(R.id.ttlbar_txt_title);
		if (tv != null) {
			tv.setText(resId);
		}		
	}

	public void checkEbookDownloadStatus(String itemId) {
		MMISUtils.updateDownloadStatus(getApplicationContext(), this.db, itemId);
	}
}
