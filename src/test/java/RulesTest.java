/*
 * Tests under Robolectric the rules the viewer's download, locale, session, URL and cache code
 * must keep, by calling the utilities, the shelf database, the broadcast receiver and the download
 * service directly and checking shared preferences, files in the external cache dir and the
 * database. The setup runs before each test and clears the stored session, so requests carry only
 * the session a test sets up. The session and file tests either talk to the portal named by
 * mmis.portal.url or start a loopback HttpServer that records each request's path and query, so
 * the exact URLs the client sends can be compared. Small helpers shelve items, build progress
 * intents and parameter maps, and read, write and list files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEBookDowloadService;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDLProgressReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.android.download.MMISEbookDownloadBroadcastReceiver;
import hk.gov.lorritor.mmis.MMISViewerApp.android.highlightgrid.SearchItemDetail;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/** The rules, branches and error paths the jobs rest on: download status, locale, session, files. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	Context ctx;
	/**
	 * The external cache dir, where item folders (cache/<itemId>) and the cache files that
	 * cleanUpFiles removes both live.
	 */
	File cache;
	/**
	 * Same property as MMISRetrievalUtils.PORTAL_BASE_URL, so it ends in "/" and paths are
	 * appended directly.
	 */
	String portal;

	@Before
	public void startAir() throws Exception {
		AirStart.startAir();
		ctx = RuntimeEnvironment.getApplication();
		cache = ctx.getExternalCacheDir();
		portal = System.getProperty("mmis.portal.url");
		// Clearing here keeps a session saved by one test out of the request URLs that a later
		// test asserts.
		MMISNetworkUtils.clearSessionId(ctx);
	}

	// Download status and progress

	@Test
	public void progressIsRoundedOnlyGrowsAndEndsInAStatus() {
		MMISDBHelper db = new MMISDBHelper(ctx);
		shelve(db, "101", "D", "20240101000000");
		shelve(db, "102", "D", "20240101000000");
		MMISEbookDownloadBroadcastReceiver receiver = new MMISEbookDownloadBroadcastReceiver(
				new WeakReference<MMISDBHelper>(db), new WeakReference<Context>(ctx));
		List<Intent> told = new ArrayList<Intent>();
		// The listener is registered twice below; the count asserted at the end, six, equals the
		// number of onReceive calls in this test.
		MMISEbookDLProgressReceiver listener = told::add;
		receiver.addReceiver(listener);
		receiver.addReceiver(listener);

		// 2 of 3 is 66.67 percent and is kept as "67", so the value is rounded, not cut off; 3 of
		// 4 gives exactly "75".
		receiver.onReceive(ctx, progress("101", 2, 3));
		assertEquals("67", MMISUtils.getSharedPreference(ctx, "DOWNLOAD_101"));
		receiver.onReceive(ctx, progress("101", 3, 4));
		assertEquals("75", MMISUtils.getSharedPreference(ctx, "DOWNLOAD_101"));
		// 1 of 3 would be 33, lower than the stored 75, so the stored progress stays and the item
		// is still downloading.
		receiver.onReceive(ctx, progress("101", 1, 3));
		assertEquals("75", MMISUtils.getSharedPreference(ctx, "DOWNLOAD_101"));
		assertTrue(db.itemDownloading("101"));
		// Reaching the total marks the item downloaded in the database and removes its progress
		// preference.
		receiver.onReceive(ctx, progress("101", 3, 3));
		assertTrue(db.itemDownloaded("101"));
		assertNull(MMISUtils.getSharedPreference(ctx, "DOWNLOAD_101"));

		receiver.onReceive(ctx, progress("102", 1, 2));
		// An intent with ERROR_CODE and no counts resets the item: neither downloaded nor
		// downloading, and no progress left behind.
		receiver.onReceive(ctx, new Intent("DL_PROGRESS").putExtra("ITEM_ID", "102").putExtra("ERROR_CODE", "ERR-0001"));
		assertFalse(db.itemDownloaded("102"));
		assertFalse(db.itemDownloading("102"));
		assertNull(MMISUtils.getSharedPreference(ctx, "DOWNLOAD_102"));
		assertEquals(6, told.size());
	}

	@Test
	public void markerFilesGiveTheFinalStatusOnce() throws Exception {
		MMISDBHelper db = new MMISDBHelper(ctx);
		// When both markers exist (101) success wins; a failed marker alone (102) clears the
		// status; an item already at "Y" (103) is left as it is with its progress untouched, which
		// is the "once" of the name; downloading.tmp alone (104) keeps the item downloading.
		String[][] cases = { // item, status before, markers
				{ "101", "D", "downloadsuccess.tmp faileddownload.tmp" },
				{ "102", "D", "faileddownload.tmp" },
				{ "103", "Y", "faileddownload.tmp" },
				{ "104", "D", "downloading.tmp" } };
		for (String[] c : cases) {
			shelve(db, c[0], c[1], "20240101000000");
			// Markers live in the item's own folder, cache/<itemId>.
			for (String marker : c[2].split(" "))
				write(new File(new File(cache, c[0]), marker), "");
			MMISUtils.setSharedPreference(ctx, "DOWNLOAD_" + c[0], "50");
			MMISUtils.updateDownloadStatus(ctx, db, c[0]);
		}
		assertTrue(db.itemDownloaded("101"));
		assertNull(MMISUtils.getSharedPreference(ctx, "DOWNLOAD_101"));
		assertFalse(db.itemDownloaded("102") || db.itemDownloading("102"));
		assertNull(MMISUtils.getSharedPreference(ctx, "DOWNLOAD_102"));
		assertTrue(db.itemDownloaded("103"));
		assertEquals("50", MMISUtils.getSharedPreference(ctx, "DOWNLOAD_103"));
		assertTrue(db.itemDownloading("104"));
		assertEquals("50", MMISUtils.getSharedPreference(ctx, "DOWNLOAD_104"));
	}

	@Test
	public void serviceRetriesAFailedItemCleanAndSkipsADownloadedOne() throws Exception {
		// Item 101 failed earlier and holds a stale part plus a subfolder; item 102 already has
		// its success marker.
		File failedBefore = new File(cache, "101");
		write(new File(failedBefore, "faileddownload.tmp"), "");
		write(new File(failedBefore, "walk-chapter1.xhtml"), "stale part");
		write(new File(failedBefore, "pages/keep.txt"), "kept");
		File doneBefore = new File(cache, "102");
		write(new File(doneBefore, "downloadsuccess.tmp"), "");

		ctx.startService(new Intent(ctx, MMISEBookDowloadService.class).putExtra("ITEM_ID", "101"));
		ctx.startService(new Intent(ctx, MMISEBookDowloadService.class).putExtra("ITEM_ID", "102"));
		AirStart.settle();

		// After the service, 101 holds a fresh success marker, its failed marker is gone, the
		// stale file has the server's content again, and the pages subfolder is still there.
		assertEquals(Arrays.asList("downloadsuccess.tmp", "pages", "walk-chapter1.xhtml", "walk-chapter2.xhtml", "walk-cover.png"),
				names(failedBefore));
		assertEquals("File walk-chapter1.xhtml (page) of item 101\n", read(new File(failedBefore, "walk-chapter1.xhtml")));
		// The downloaded item is untouched, and no progress is broadcast for it.
		assertEquals(Arrays.asList("downloadsuccess.tmp"), names(doneBefore));
		List<String> progress = new ArrayList<String>();
		// Robolectric's shadow of the application records every sent broadcast in order, so the
		// progress list shows 101 counting 1 to 3 of its three files.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("DL_PROGRESS".equals(i.getAction()))
				progress.add(i.getStringExtra("ITEM_ID") + ":" + i.getStringExtra("DONE") + "/" + i.getStringExtra("TOTAL"));
		assertEquals(Arrays.asList("101:1/3", "101:2/3", "101:3/3"), progress);
	}

	// Locale

	@Test
	public void userLocaleKeepsThreeLanguagesAndFallsBackToTraditionalChinese() {
		// No stored locale and an unknown stored one ("fr_FR") both give Traditional Chinese.
		assertEquals(Locale.TRADITIONAL_CHINESE, MMISUtils.getUserLocale(ctx));
		MMISUtils.setSharedPreference(ctx, "Locale", "fr_FR");
		assertEquals(Locale.TRADITIONAL_CHINESE, MMISUtils.getUserLocale(ctx));
		MMISUtils.setUserLocale(ctx, Locale.ENGLISH);
		// English is stored as "en_GB" yet read back as Locale.ENGLISH.
		assertEquals("en_GB", MMISUtils.getSharedPreference(ctx, "Locale"));
		assertEquals(Locale.ENGLISH, MMISUtils.getUserLocale(ctx));
		MMISUtils.setUserLocale(ctx, Locale.SIMPLIFIED_CHINESE);
		assertEquals(Locale.SIMPLIFIED_CHINESE, MMISUtils.getUserLocale(ctx));
		MMISUtils.setUserLocale(ctx, Locale.FRENCH);
		// A language other than the three is stored as Traditional Chinese.
		assertEquals("zh_TW", MMISUtils.getSharedPreference(ctx, "Locale"));
	}

	@Test
	public void offlineViewerUriCarriesTabSourceAndLanguage() {
		MMISUtils.setUserLocale(ctx, Locale.ENGLISH);
		// The tab name holds CJK text, a space and "&" yet comes back intact from
		// getQueryParameter, so it has to be encoded inside the URI.
		Uri uri = MMISUtils.getEbookOfflineViewer(ctx, "101", "SR-古城 & co");
		assertEquals("mmis://play", uri.getScheme() + "://" + uri.getHost());
		assertEquals("ebook", uri.getQueryParameter("type"));
		assertEquals("SR-古城 & co", uri.getQueryParameter("MMISTAB"));
		assertEquals("101", uri.getQueryParameter("item"));
		// src is a single parameter that carries its own query: the offline flag, the item folder,
		// the item id and the locale tag.
		assertEquals("offlineMode=Y&folderPath=" + new File(cache, "101").getAbsolutePath() + "&item=101&locale=en_GB",
				uri.getQueryParameter("src"));
		MMISUtils.setUserLocale(ctx, Locale.SIMPLIFIED_CHINESE);
		assertTrue(MMISUtils.getEbookOfflineViewer(ctx, "101", "SF-").getQueryParameter("src").endsWith("&locale=zh_CN"));
		MMISUtils.setUserLocale(ctx, Locale.TRADITIONAL_CHINESE);
		assertTrue(MMISUtils.getEbookOfflineViewer(ctx, "101", "SF-").getQueryParameter("src").endsWith("&locale=zh_TW"));
	}

	// Session

	@Test
	public void firstSessionCookieIsKeptAndSentInLowerCase() throws Exception {
		// The request is expected to return false, but its answer still sets the session cookie
		// that saveSessionId then stores.
		assertFalse(MMISNetworkUtils.sendRequest(portal + "api/feedback", params("feedback", ""), false));
		MMISNetworkUtils.saveSessionId(ctx);
		String first = MMISNetworkUtils.getSessionIdUserPref(ctx);
		assertTrue(first, first.matches("JSESSIONID=[0-9A-F]{32}"));
		// Without our session the server answers with a new cookie, which must not replace it.
		MMISNetworkUtils.retrieveFileFromURL(portal + "api/usage", null, new File(cache, "usage_stat_cache.txt"), true);

		List<String> asked = new ArrayList<String>();
		HttpServer local = localServer(asked, null);
		try {
			String base = "http://127.0.0.1:" + local.getAddress().getPort();
			// substring(11) drops the 11 characters of "JSESSIONID=", so the first request must
			// carry the first session as a lower-case ";jsessionid=" path parameter ahead of the
			// query; that it is still the first cookie shows the noSession answer above did not
			// replace it. The noSession request carries no session.
			MMISNetworkUtils.retrieveFileFromURL(base + "/a", params("k", "v"), new File(cache, "a.txt"), false);
			MMISNetworkUtils.retrieveFileFromURL(base + "/b", params("k", "v"), new File(cache, "b.txt"), true);
		} finally {
			local.stop(0);
		}
		assertEquals(Arrays.asList("/a;jsessionid=" + first.substring(11) + "?k=v", "/b?k=v"), asked);
	}

	@Test
	public void storedSessionIsRestoredSavedAndCleared() throws Exception {
		List<String> asked = new ArrayList<String>();
		HttpServer local = localServer(asked, null);
		try {
			String base = "http://127.0.0.1:" + local.getAddress().getPort();
			MMISUtils.setSharedPreference(ctx, "Session", "JSESSIONID=STORED");
			MMISNetworkUtils.restoreSessionId(ctx);
			MMISNetworkUtils.retrieveFileFromURL(base + "/a", null, new File(cache, "a.txt"));
			// Nothing stored: the session in memory stays.
			MMISUtils.removeSharedPreference(ctx, "Session");
			MMISNetworkUtils.restoreSessionId(ctx);
			MMISNetworkUtils.retrieveFileFromURL(base + "/b", null, new File(cache, "b.txt"));
			// A stored session is not replaced by the update, but is by the save on destroy.
			MMISUtils.setSharedPreference(ctx, "Session", "JSESSIONID=OTHER");
			MMISNetworkUtils.updateSessionIdUserPref(ctx);
			assertEquals("JSESSIONID=OTHER", MMISNetworkUtils.getSessionIdUserPref(ctx));
			MMISNetworkUtils.saveSessionId(ctx);
			assertEquals("JSESSIONID=STORED", MMISNetworkUtils.getSessionIdUserPref(ctx));
			MMISNetworkUtils.clearSessionId(ctx);
			assertNull(MMISNetworkUtils.getSessionIdUserPref(ctx));
			MMISNetworkUtils.retrieveFileFromURL(base + "/c", null, new File(cache, "c.txt"));
		} finally {
			local.stop(0);
		}
		// After clearSessionId the third request goes out with no session.
		assertEquals(Arrays.asList("/a;jsessionid=STORED", "/b;jsessionid=STORED", "/c"), asked);
	}

	// URLs and files

	@Test
	public void paramsAreAppendedWithoutReplacingTheQuery() {
		Map<String, String> p = params("a", "2", "b", null);
		// A null value is sent as an empty value.
		assertEquals("http://h/x?a=2&b=", MMISNetworkUtils.appendParamMapToURL("http://h/x", p));
		// An existing query stays: a=1 is kept, a=2 is not added, and b follows with "&".
		assertEquals("http://h/x?a=1&b=", MMISNetworkUtils.appendParamMapToURL("http://h/x?a=1", p));
		assertEquals("http://h/x", MMISNetworkUtils.appendParamMapToURL("http://h/x", null));
	}

	@Test
	public void ebookFileIsNamedByTheServerAndFetchedOnce() throws Exception {
		File dir = new File(cache, "102");
		dir.mkdirs();
		String url = portal + "files/102/1";
		// The name comes from the portal's answer, not from the URL's last segment "1".
		File got = MMISNetworkUtils.retrieveEbookFile(url, null, dir);
		assertEquals(new File(dir, "poems-part1.xhtml"), got);
		assertEquals("File poems-part1.xhtml (page) of item 102\n", read(got));
		// null means the file was already present and was not fetched again.
		assertNull(MMISNetworkUtils.retrieveEbookFile(url, null, dir));
		// An empty file left by an earlier attempt is fetched again.
		new FileOutputStream(got).close();
		assertEquals(got, MMISNetworkUtils.retrieveEbookFile(url, null, dir));
		assertEquals("File poems-part1.xhtml (page) of item 102\n", read(got));
		// Without Content-Disposition the URL names the file.
		HttpServer local = localServer(new ArrayList<String>(), null);
		try {
			// The local answer sends no Content-Disposition, so its body "OK" lands under the
			// URL's last path segment.
			MMISNetworkUtils.retrieveEbookFile("http://127.0.0.1:" + local.getAddress().getPort() + "/files/poems-notes.txt", null, dir, true);
		} finally {
			local.stop(0);
		}
		assertEquals("OK", read(new File(dir, "poems-notes.txt")));
	}

	@Test
	public void ebookFileNamedOutsideItsFolderIsRefused() throws Exception {
		File dir = new File(cache, "book");
		dir.mkdirs();
		// The Content-Disposition name climbs out of the item folder; the download must fail with
		// an IOException naming it and write nothing in the parent dir.
		HttpServer local = localServer(new ArrayList<String>(), "../book-escape.txt");
		try {
			MMISNetworkUtils.retrieveEbookFile("http://127.0.0.1:" + local.getAddress().getPort() + "/f", null, dir, true);
			fail("a name outside the folder was accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("../book-escape.txt"));
		} finally {
			local.stop(0);
		}
		assertFalse(new File(cache, "book-escape.txt").exists());
	}

	@Test
	public void cleanUpRemovesOnlyCacheFilesOutsideItemFolders() throws Exception {
		// Thumbnails named with a prefix and "thumb" and ending in .png, ebook_<id>.txt lists and
		// the answer caches of the catalogue requests go.
		List<String> removed = Arrays.asList("hgthumb1.png", "searchthumb2.png", "ebook_101.txt", "tc_highlight_cache.txt",
				"usage_stat_cache.txt", "url_cache.txt");
		// A thumbnail on the keep list, a .jpg thumbnail, other extensions and names, and anything
		// inside an item folder stay.
		List<String> kept = Arrays.asList("searchthumb3.png", "hgthumb4.jpg", "ebook_101.xhtml", "notes.txt", "101/ebook_1.txt");
		for (String name : removed)
			write(new File(cache, name), "x");
		for (String name : kept)
			write(new File(cache, name), "x");
		MMISUtils.cleanUpFiles(ctx, new ArrayList<String>(Arrays.asList("searchthumb3.png")));
		for (String name : removed)
			assertFalse(name, new File(cache, name).exists());
		for (String name : kept)
			assertTrue(name, new File(cache, name).exists());
	}

	// Shelf

	@Test
	public void shelfListsNewestFirstWithItsStatus() {
		MMISDBHelper db = new MMISDBHelper(ctx);
		// Dates are yyyyMMddHHmmss strings, and the shelf lists 102 (2025), then 101, then 103
		// (2023).
		shelve(db, "101", "Y", "20240101120000");
		shelve(db, "102", "D", "20250101120000");
		// A null status means shelved but neither downloaded nor downloading.
		shelve(db, "103", null, "20231231235959");
		Vector<SearchItemDetail> items = db.retrieveShelfItems();
		assertEquals("102 101 103", items.get(0).getItemId() + " " + items.get(1).getItemId() + " " + items.get(2).getItemId());
		assertEquals("Y", items.get(1).getDownloaded());
		assertEquals("size101", items.get(1).getFileSize());
		assertTrue(db.itemDownloaded("101") && !db.itemDownloading("101"));
		assertTrue(db.itemDownloading("102") && !db.itemDownloaded("102"));
		assertFalse(db.itemDownloaded("103") || db.itemDownloading("103"));
		assertTrue(db.itemShelved("103"));
		db.deleteShelfItem("103");
		assertFalse(db.itemShelved("103"));
		// A later database version starts the shelf afresh.
		db.onUpgrade(db.getWritableDatabase(), 1, 2);
		assertTrue(db.retrieveShelfItems().isEmpty());
	}

	private static void shelve(MMISDBHelper db, String id, String downloaded, String date) {
		// The item id is woven into the cover path, title, thumbnail and size, so the test can
		// tell rows apart (item 101 has size "size101").
		db.createShelfItem("author", "item/" + id, "title" + id, "ebook", "Victoria", "desc", "ebook", id, "1932",
				"thumb" + id, "publisher", downloaded, "size" + id, date);
	}

	private static Intent progress(String id, int done, int total) {
		// Counts go in as strings, the form the receiver reads, and the service's broadcasts are
		// read back the same way.
		return new Intent("DL_PROGRESS").putExtra("ITEM_ID", id).putExtra("DONE", String.valueOf(done))
				.putExtra("TOTAL", String.valueOf(total));
	}

	private static Map<String, String> params(String... keyValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return params;
	}

	/** A local answer on 127.0.0.1 that records each request's path and query; fileName goes into Content-Disposition. */
	private static HttpServer localServer(List<String> asked, String fileName) throws IOException {
		// Port 0 lets the system pick a free port; the test reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			if (fileName != null)
				exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> names(File dir) {
		// dir.list gives no fixed order, so the names are sorted before being compared with a
		// list.
		List<String> names = new ArrayList<String>(Arrays.asList(dir.list()));
		names.sort(null);
		return names;
	}
}
