/*
 * Tests the main screen's tabs (highlights, topic details, search, shelf, language, contact, about
 * and the portal tab), opening it through OpenMainActivity and then clicking, typing and scrolling
 * through AirStart. startAir tees System.out into serverOut so tests can read what the portal
 * printed, such as usage reports with their session, bookmarks and feedback; restoreOut puts
 * System.out back after each test. Three places point MMISRetrievalUtils.PORTAL_BASE_URL at a port
 * nothing listens on to force connection errors, restoring it in finally each time.
 * ShadowPausedAsyncTask's executor is swapped to hold a background task, so a screen can be
 * recreated while the task is still pending. Static helpers read the app, cache directory,
 * preferences, database, lists and notifications.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.air.AirHostActivity;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.HighlightGridItem;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The main screen (MMISMainActivity), opened through OpenMainActivity as AIR opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The original System.out, kept so output still reaches it and can be restored after the test.
	 */
	PrintStream systemOut;
	/**
	 * A copy of everything printed during the test; server() decodes it as UTF-8.
	 */
	ByteArrayOutputStream serverOut = new ByteArrayOutputStream();

	@Before
	public void startAir() throws Exception {
		AirStart.startAir();
		// The server stand-in prints usage reports and feedback; keep a copy to check them.
		systemOut = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(byte[] b, int off, int len) {
				systemOut.write(b, off, len);
				serverOut.write(b, off, len);
			}

			@Override
			public void write(int b) {
				// Single bytes go through the array write, so both copies stay in step.
				write(new byte[] { (byte) b }, 0, 1);
			}
		}, true, StandardCharsets.UTF_8));
	}

	@After
	public void restoreOut() {
		System.setOut(systemOut);
	}

	@Test
	public void highlightsShowTopicsOfUserLanguageWithMoreTopicsFirstAndCachedThumbnails() {
		AirStart.call("OpenMainActivity");
		AbsListView grid = list("@hg_grid_view");
		// Five cards: the more-topics card first, then the topics.
		assertEquals(5, grid.getCount());
		assertTrue(((HighlightGridItem) grid.getItemAtPosition(0)).isMoreTopicItem());
		assertEquals("海港照片", ((HighlightGridItem) grid.getItemAtPosition(3)).getTitle());
		// One cached thumbnail per card. Their times are set to 1000 so that any refetch would
		// show as a changed time.
		File[] thumbs = thumbnails("hg");
		assertEquals(5, thumbs.length);
		for (File thumb : thumbs) thumb.setLastModified(1000);

		// The first thumbnail is the more-topics card, and clicking it sends the portal's topics
		// page out of the app.
		AirStart.click("@hg_thumbnail", 1);
		assertEquals(MMISRetrievalUtils.PORTAL_BASE_URL + "topics", lastLeft().getDataString());

		MMISUtils.setUserLocale(app(), Locale.ENGLISH);
		AirStart.call("OpenMainActivity");
		grid = list("@hg_grid_view");
		assertEquals("Harbour Photographs", ((HighlightGridItem) grid.getItemAtPosition(3)).getTitle());
		// Only the English "more topics" card is new; the topic thumbnails are not fetched again.
		assertEquals(6, thumbnails("hg").length);
		for (File thumb : thumbs) assertEquals(1000, thumb.lastModified());

		// Rotated twice while the topics load: the first load ends after its fragment has gone.
		List<Runnable> held = new ArrayList<Runnable>();
		// The executor only collects tasks, so the topics load started by this recreate does not
		// run yet.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AirStart.front().recreate();
		// Later tasks run at once again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		held.get(0).run();
		AirStart.front().recreate();
		AirStart.settle();
		// The grid must still hold five cards after both recreates and the late load.
		assertEquals(5, list("@hg_grid_view").getCount());
	}

	@Test
	public void topicDetailsPageByTwentyUpToTheTotalAndBarGoesBackToGrid() {
		AirStart.call("OpenMainActivity", "HG-3");
		// The bar shows topic 3's title.
		assertEquals("海港照片", ((TextView) AirStart.find("@hd_bar_text", 1)).getText().toString());
		AbsListView items = list("@hd_listview");
		// Results come in pages of 20, and one scroll adds the remaining 5 of 25.
		assertEquals(20, items.getCount());
		AirStart.scroll();
		assertEquals(25, items.getCount());
		File cache = new File(cache(), "topic_items_highlight_cache.txt");
		// The cache file is deleted so that a further page fetch would show up as the file being
		// written again.
		cache.delete();
		AirStart.scroll();
		assertFalse("no page asked past the 25 items", cache.exists());

		// The bar title leads back to the five-card grid.
		AirStart.click("@hd_bar_title", 1);
		assertEquals(5, list("@hg_grid_view").getCount());
	}

	@Test
	public void searchByButtonOrDonePagesByTwentyAndKeepsTextOnResume() {
		AirStart.call("OpenMainActivity");
		AirStart.click("@menu_tab3", 1);
		AirStart.type("search_text", "古城");
		AirStart.click("@search_button", 1);
		// 古城 finds a single item, id 102.
		assertEquals("102", itemAt("@search_listview", 0).getItemId());
		assertEquals(1, list("@search_listview").getCount());

		EditText field = (EditText) AirStart.find("@search_text", 1);
		field.setText("harbour");
		// The keyboard's Done action searches just as the button does.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		AirStart.settle();
		assertEquals(20, list("@search_listview").getCount());
		AirStart.scroll();
		assertEquals(25, list("@search_listview").getCount());

		File cache = new File(cache(), "search_items_highlight_cache.txt");
		cache.delete();
		// Pause then resume runs the search again (its cache file comes back). The text is kept,
		// and all 25 results are there again, not just the first 20.
		AirStart.front().pause();
		AirStart.front().resume();
		AirStart.settle();
		assertEquals("harbour", ((EditText) AirStart.find("@search_text", 1)).getText().toString());
		assertTrue("results reloaded", cache.exists());
		assertEquals(25, list("@search_listview").getCount());

		// Recreated, e.g. rotated: the text comes back as typed.
		((EditText) AirStart.find("@search_text", 1)).setText("古城 詩");
		AirStart.front().recreate();
		AirStart.settle();
		assertEquals("古城 詩", ((EditText) AirStart.find("@search_text", 1)).getText().toString());
	}

	@Test
	public void viewItemOpensViewerAsksOverTwentyMiBAndShowsUnavailable() {
		AirStart.call("OpenMainActivity", "HG-1");
		// Item 101 opens the portal viewer as a view intent, with the tab it came from as MMISTAB,
		// and the portal receives a view report for it.
		AirStart.click("@sr_text_title", 1);
		assertEquals(MMISRetrievalUtils.PORTAL_BASE_URL + "viewer?type=ebook&item=101&MMISTAB=HG-1", lastLeft().getDataString());
		assertEquals(Intent.ACTION_VIEW, lastLeft().getAction());
		assertTrue(server().contains("action=view itemId=101"));

		// Gazetteer's item is over 20 MiB, so a confirmation comes first and nothing leaves the
		// app until Yes is clicked.
		search("gazetteer");
		AirStart.click("@sr_text_title", 1);
		assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.confirm_view_overlimit)));
		assertEquals(1, AirStart.leftApp.size());
		AirStart.click(str(R.string.dialog_yes), 1);
		assertEquals(MMISRetrievalUtils.PORTAL_BASE_URL + "viewer?type=ebook&item=103&MMISTAB=SR-gazetteer", lastLeft().getDataString());

		// The directory item is unavailable: an error shows and no intent leaves, so the count
		// stays at 2.
		search("directory");
		AirStart.click("@sr_text_title", 1);
		assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.err_content_unavailable)));
		assertEquals(2, AirStart.leftApp.size());
	}

	@Test
	public void shareSendsPortalLinkOfItem() {
		AirStart.call("OpenMainActivity", "SR-古城");
		// Share wraps a send intent in a chooser, and its text is the portal link item/102.
		AirStart.click("@sr_button_share", 1);
		assertEquals(Intent.ACTION_CHOOSER, lastLeft().getAction());
		Intent shared = lastLeft().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MMISRetrievalUtils.PORTAL_BASE_URL + "item/102", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void bookmarkPutsItemOnShelfAndReportsUsage() {
		AirStart.call("OpenMainActivity", "SR-古城");
		// Favourite selects the button, shelves 102 and reports a bookmark. The shelf tab then
		// lists the item's title.
		AirStart.click("@sr_btn_favorite", 1);
		assertTrue(AirStart.find("@sr_btn_favorite", 1).isSelected());
		assertTrue(db().itemShelved("102"));
		assertTrue(server().contains("action=bookmark itemId=102"));
		AirStart.click("@menu_tab1", 1);
		assertEquals("古城詩選", ((TextView) AirStart.find("@shelf_list_title", 1)).getText().toString());
	}

	@Test
	public void downloadFetchesEveryFileWithProgressAsksOverTwentyMiBAndMarksFailure() throws Exception {
		AirStart.call("OpenMainActivity", "SR-walk");
		List<String> percents = new ArrayList<String>();
		// On each DL_PROGRESS broadcast, records what the percent label shows at that moment, or
		// gone when it is hidden.
		BroadcastReceiver progress = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				View percent = AirStart.frontActivity().findViewById(R.id.sr_download_percent_txt);
				percents.add(percent.getVisibility() == View.VISIBLE ? ((TextView) percent).getText().toString() : "gone");
			}
		};
		app().registerReceiver(progress, new IntentFilter("DL_PROGRESS"));
		// Clicked directly, with settle only after the check, so the in-between downloading state
		// can be seen.
		AirStart.find("@sr_btn_download", 1).performClick();
		assertTrue("marked downloading", db().itemDownloading("101"));
		AirStart.settle();
		app().unregisterReceiver(progress);
		// Three files give 1/3 = 33% and 2/3 = 67%; after the last file the label is hidden.
		assertEquals(Arrays.asList("33%", "67%", "gone"), percents);
		assertTrue(db().itemDownloaded("101"));
		String[] files = new File(cache(), "101").list();
		Arrays.sort(files);
		// The item folder holds the three downloaded files plus a success marker.
		assertArrayEquals(new String[] { "downloadsuccess.tmp", "walk-chapter1.xhtml", "walk-chapter2.xhtml", "walk-cover.png" }, files);
		assertEquals("A Walk Through the Old Town - " + str(R.string.notif_dl_completed), lastNotification());

		search("gazetteer");
		AirStart.click("@sr_btn_download", 1);
		// Over 20 MiB: a confirmation shows, and nothing is shelved until Yes is clicked.
		assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.confirm_download_overlimit)));
		assertFalse(db().itemShelved("103"));
		AirStart.click(str(R.string.dialog_yes), 1);
		assertTrue(db().itemDownloaded("103"));

		// From the shelf: the first file of 104 fails, so after its retries it is not downloaded.
		search("letters");
		Thread.sleep(1100); // bookmark times are kept to the second: 104 comes first
		AirStart.click("@sr_btn_favorite", 1);
		AirStart.click("@menu_tab1", 1);
		// Newest bookmark first, so 104 heads the shelf.
		assertEquals("104", ((SearchItemDetail) list("@shelf_grid_view").getItemAtPosition(0)).getItemId());
		AirStart.click("@shelf_list_download", 1);
		// After the failure the item is not downloaded, a failure marker exists, a failed
		// notification is posted and the button is not selected.
		assertEquals("N", shelfItem("104").getDownloaded());
		assertTrue(new File(cache(), "104/faileddownload.tmp").exists());
		assertEquals("Letters from the Hill Station - " + str(R.string.notif_dl_failed), lastNotification());
		assertFalse(AirStart.find("@shelf_list_download", 1).isSelected());
	}

	@Test
	public void shelfListsNewestFirstDeletesInEditModeAndOpensOfflineOrOnline() throws Exception {
		AirStart.call("OpenMainActivity", "SR-古城");
		// Downloading also puts 102 on the shelf, which is why the shelf holds two items after
		// only 201 is bookmarked.
		AirStart.click("@sr_btn_download", 1);
		Thread.sleep(1100); // bookmark times are kept to the second
		search("harbour");
		AirStart.click("@sr_btn_favorite", 1);
		AirStart.click("@menu_tab1", 1);
		AbsListView shelf = list("@shelf_grid_view");
		assertEquals(2, shelf.getCount());
		// 201 was bookmarked last, so it comes first.
		assertEquals("201", ((SearchItemDetail) shelf.getItemAtPosition(0)).getItemId());

		AirStart.click("古城詩選", 1);
		String offline = lastLeft().getDataString();
		// A downloaded item opens offline through the mmis scheme. Only the start and end of the
		// URL are checked.
		assertTrue(offline, offline.startsWith("mmis://play?type=ebook&from_app=true&MMISTAB=SF-&src=offlineMode%3DY") && offline.endsWith("&item=102"));
		AirStart.click("Harbour View No. 1", 1);
		// An item that was not downloaded opens the portal viewer online.
		assertEquals(MMISRetrievalUtils.PORTAL_BASE_URL + "viewer?type=image&item=201&MMISTAB=SF-", lastLeft().getDataString());

		File thumb = MMISRetrievalUtils.getDownloadedThumbnail(app(), "search", MMISRetrievalUtils.PORTAL_BASE_URL + "thumbs/item102.png");
		assertTrue(thumb.exists());
		// A downloading marker in 201's folder, used to show that deleting 201 leaves an
		// in-progress download's files in place.
		File downloading = new File(cache(), "201/downloading.tmp");
		downloading.getParentFile().mkdirs();
		downloading.createNewFile();
		// The title-bar button enters edit mode, shown as a selected Done button.
		AirStart.click("@ttlbar_btn_1", 1);
		assertTrue(AirStart.screen().contains("[button " + str(R.string.btn_ct_done) + ", selected]"));
		// The second delete button belongs to 102. Deleting it removes its thumbnail and its
		// downloaded folder.
		AirStart.click("@shelf_delete", 2);
		assertEquals(1, shelf.getCount());
		assertFalse(thumb.exists());
		assertFalse(new File(cache(), "102").exists());
		AirStart.click("@shelf_delete", 1);
		assertEquals(0, shelf.getCount());
		assertTrue("mid-download files stay", downloading.exists());
		// Clicking again leaves edit mode.
		AirStart.click("@ttlbar_btn_1", 1);
		assertFalse(AirStart.find("@ttlbar_btn_1", 1).isSelected());
	}

	@Test
	public void languageChoiceRelabelsTabsAndIsKeptForNextStart() {
		AirStart.call("OpenMainActivity");
		AirStart.click("@menu_tab4", 1);
		AirStart.click("@more_lang_rl", 1);
		assertEquals(3, list("@lang_listview").getCount());
		AirStart.click("English", 1);
		String screen = AirStart.screen();
		// Both the More tab's list and the tab labels switch to English.
		assertTrue(screen, screen.contains("  More\n  Language\n") && screen.contains("  My Shelf\n  Highlights\n  Search\n  More\n"));
		// The choice is stored under Locale as LANG_EN_GB.
		assertEquals(MMISUtils.LANG_EN_GB, prefs().getString("Locale", null));

		AirStart.back();
		AirStart.click("Yes", 1);
		// Even with the device set to traditional Chinese, the next start shows English: the
		// stored choice wins over the device locale.
		MMISUtils.setDeviceLocale(app(), Locale.TRADITIONAL_CHINESE);
		AirStart.call("OpenMainActivity");
		assertTrue(AirStart.screen(), AirStart.screen().contains("  My Shelf\n  Highlights\n  Search\n  More\n"));
		assertEquals("Harbour Photographs", ((HighlightGridItem) list("@hg_grid_view").getItemAtPosition(3)).getTitle());
	}

	@Test
	public void contactUsSendsFeedbackOnlyWithTextAndShowsSuccessOrError() throws Exception {
		AirStart.call("OpenMainActivity");
		AirStart.click("@menu_tab4", 1);
		AirStart.click("@more_contact_rl", 1);
		// Disabled while the field is empty, and clicking it then sends nothing.
		assertFalse(AirStart.find("@feedback_btn", 1).isEnabled());
		AirStart.click("@feedback_btn", 1);
		assertFalse(server().contains("[feedback]"));
		AirStart.type("feedback_txt_fld", "Thanks");
		assertTrue(AirStart.find("@feedback_btn", 1).isEnabled());
		AirStart.click("@feedback_btn", 1);
		// On success a notice shows, the feedback reaches the portal and the field is emptied.
		assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.feedback_notif)));
		assertTrue(server().contains("feedback=Thanks"));
		assertEquals("", ((EditText) AirStart.find("@feedback_txt_fld", 1)).getText().toString());
		AirStart.click(str(R.string.dialog_ok), 1);

		String portal = MMISRetrievalUtils.PORTAL_BASE_URL;
		// With the portal unreachable, an error shows and the text is kept for another try.
		MMISRetrievalUtils.PORTAL_BASE_URL = closedPortUrl();
		try {
			AirStart.type("feedback_txt_fld", "Again");
			AirStart.click("@feedback_btn", 1);
		} finally {
			MMISRetrievalUtils.PORTAL_BASE_URL = portal;
		}
		assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.err_access_conn_error)));
		assertEquals("Again", ((EditText) AirStart.find("@feedback_txt_fld", 1)).getText().toString());
		AirStart.click(str(R.string.dialog_ok), 1);

		// Rotated while sending: the send ends after its screen has gone, and the waiting
		// dialog can still be cancelled.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		// The send task is held rather than run.
		AirStart.click("@feedback_btn", 1);
		// The held send runs before the recreate.
		held.get(0).run();
		AirStart.front().recreate();
		AirStart.settle();
		assertTrue(server().contains("feedback=Again"));
		// The waiting dialog can still be cancelled after the recreate.
		ShadowDialog.getLatestDialog().cancel();
		AirStart.settle();
		assertFalse(AirStart.screen(), AirStart.screen().contains("[dialog]"));
	}

	@Test
	public void aboutAndAccessibilityShowLocalPageOfUserLanguage() throws Exception {
		AirStart.call("OpenMainActivity");
		AirStart.click("@menu_tab4", 1);
		AirStart.click("@more_about_rl", 1);
		// Traditional-Chinese pages by default. After switching to simplified Chinese, the about
		// page follows straight away.
		assertTrue(AirStart.screen().contains("[web page file:///android_asset/about_page/about_tc.htm]"));
		AirStart.click("@about_back_bar", 1);
		AirStart.click("@more_access_rl", 1);
		assertTrue(AirStart.screen().contains("[web page file:///android_asset/help_page/help_tc.htm]"));

		MMISUtils.setUserLocale(app(), Locale.SIMPLIFIED_CHINESE);
		AirStart.click("@access_back_bar", 1);
		AirStart.click("@more_about_rl", 1);
		assertTrue(AirStart.screen().contains("[web page file:///android_asset/about_page/about_sc.htm]"));
		for (String page : new String[] { "about_page/about_en.htm", "about_page/about_sc.htm", "about_page/about_tc.htm",
				"help_page/help_en.htm", "help_page/help_sc.htm", "help_page/help_tc.htm" }) {
			// Every language's page must exist as an asset, since open throws for a missing one.
			app().getAssets().open(page).close();
		}
	}

	@Test
	public void fifthTabOpensPortalInBrowser() {
		AirStart.call("OpenMainActivity");
		// The fifth tab sends the portal's base URL out as a view intent.
		AirStart.click("@menu_tab5", 1);
		assertEquals(Intent.ACTION_VIEW, lastLeft().getAction());
		assertEquals(MMISRetrievalUtils.PORTAL_BASE_URL, lastLeft().getDataString());
	}

	@Test
	public void backAsksAndYesTellsAirAndCloses() {
		AirStart.call("OpenMainActivity");
		AirStart.back();
		assertTrue(AirStart.screen().contains(str(R.string.confirm_close)));
		AirStart.click(str(R.string.dialog_no), 1);
		assertEquals(MMISMainActivity.class, AirStart.frontActivity().getClass());
		// Rotated while asking: the question closes, and Back asks again.
		AirStart.back();
		AirStart.front().recreate();
		AirStart.settle();
		assertFalse(AirStart.screen().contains(str(R.string.confirm_close)));
		AirStart.back();
		AirStart.click(str(R.string.dialog_yes), 1);
		// Yes sends a close status event first and brings the AIR activity back to the front.
		assertTrue(AirHostActivity.STATUS_EVENTS.toString(), AirHostActivity.STATUS_EVENTS.get(0).startsWith("ANE_STATUS_CLOSE"));
		assertEquals(AirHostActivity.class, AirStart.frontActivity().getClass());
	}

	@Test
	public void sessionCookieIsKeptSavedOnDestroyAndRestoredOnNextStart() {
		MMISNetworkUtils.clearSessionId(app());
		AirStart.call("OpenMainActivity", "SR-古城");
		AirStart.click("@sr_btn_favorite", 1);
		// The session the portal saw on the bookmark report.
		String session = usageSession();
		// Removed, so only saving on destroy can put it back.
		prefs().edit().remove("Session").commit();
		AirStart.back();
		AirStart.click(str(R.string.dialog_yes), 1);
		assertEquals("JSESSIONID=" + session, prefs().getString("Session", null));

		// A stored session is restored on the next start and sent with the next usage report, here
		// RESTORED28.
		prefs().edit().putString("Session", "JSESSIONID=RESTORED28").commit();
		AirStart.call("OpenMainActivity", "SR-古城");
		AirStart.click("@sr_text_title", 1);
		assertEquals("RESTORED28", usageSession());
	}

	@Test
	public void unreachableServerShowsConnectionErrorOnHighlightsAndSearchPaging() throws Exception {
		String portal = MMISRetrievalUtils.PORTAL_BASE_URL;
		MMISRetrievalUtils.PORTAL_BASE_URL = closedPortUrl();
		try {
			AirStart.call("OpenMainActivity");
			assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.err_search_conn_error)));
			// With topics unreachable, a single card remains.
			assertEquals(1, list("@hg_grid_view").getCount());
		} finally {
			MMISRetrievalUtils.PORTAL_BASE_URL = portal;
		}
		AirStart.click(str(R.string.dialog_ok), 1);
		search("harbour");
		MMISRetrievalUtils.PORTAL_BASE_URL = closedPortUrl();
		try {
			AirStart.scroll();
			assertTrue(AirStart.screen(), AirStart.screen().contains(str(R.string.err_search_conn_error)));
		} finally {
			MMISRetrievalUtils.PORTAL_BASE_URL = portal;
		}
		// The failed page adds nothing, and the first 20 results stay.
		assertEquals(20, list("@search_listview").getCount());
		AirStart.click(str(R.string.dialog_ok), 1);
		AirStart.scroll();
		// With the portal back and the error closed, scrolling again keeps the search text.
		assertEquals("harbour", ((EditText) AirStart.find("@search_text", 1)).getText().toString());
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File cache() {
		return app().getExternalCacheDir();
	}

	static String str(int id) {
		return app().getString(id);
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(MMISUtils.MMIS_SHARED_PREF, Context.MODE_PRIVATE);
	}

	static MMISDBHelper db() {
		// Casts the front activity, so this works only while the main screen is in front.
		return ((MMISMainActivity) AirStart.frontActivity()).getMMISDB();
	}

	static SearchItemDetail shelfItem(String itemId) {
		// A linear scan of the shelf; null when the item is not on it.
		for (SearchItemDetail item : db().retrieveShelfItems()) {
			if (item.getItemId().equals(itemId)) return item;
		}
		return null;
	}

	static AbsListView list(String id) {
		return (AbsListView) AirStart.find(id, 1);
	}

	static SearchItemDetail itemAt(String listId, int position) {
		return (SearchItemDetail) list(listId).getItemAtPosition(position);
	}

	static Intent lastLeft() {
		return AirStart.leftApp.get(AirStart.leftApp.size() - 1);
	}

	static File[] thumbnails(String prefix) {
		// Cached thumbnails named prefix + thumb and ending in .png, e.g. hgthumb1.png for the
		// prefix hg.
		return cache().listFiles((dir, name) -> name.startsWith(prefix + "thumb") && name.endsWith(".png"));
	}

	static String lastNotification() {
		List<Notification> notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		Notification n = notes.get(notes.size() - 1);
		// The title and text of the most recent notification, joined by a dash.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Searches on the search tab, opening it first when needed. */
	static void search(String text) {
		// The Search button's presence tells whether the search tab is already shown.
		if (!AirStart.screen().contains("[button " + str(R.string.search) + "]")) AirStart.click("@menu_tab3", 1);
		AirStart.type("search_text", text);
		AirStart.click("@search_button", 1);
	}

	String server() {
		return new String(serverOut.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The session of the last usage report the server received. */
	String usageSession() {
		Matcher m = Pattern.compile("\\[usage\\] session=(\\S+)").matcher(server());
		String session = null;
		while (m.find()) session = m.group(1);
		return session;
	}

	static String closedPortUrl() throws Exception {
		// Port 0 gets a free port. The socket is closed on return, so nothing listens there and
		// connections fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://localhost:" + socket.getLocalPort() + "/";
		}
	}
}
