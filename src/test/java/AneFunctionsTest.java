/*
 * Drives each native function of the AIR extension by name, as AIR would, inside a
 * Robolectric-simulated Android app. It then checks what each call leaves behind: started
 * activities, scheduled alarms, status events sent to AIR, log lines, toasts, stored preferences
 * and cache files. Each test starts from AirStart.startAir, and the portal URL comes from the
 * mmis.portal.url system property. Most tests call a function through AirStart.call and then read
 * the screen, AirStart.leftApp (the intents the app sent out) or AirHostActivity.STATUS_EVENTS.
 * Helpers at the end open the splash screen by hand, read resource names, seed shelf items and
 * cache files, and capture what is printed to System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.adobe.air.AirHostActivity;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import air.hk.gov.hkpl.mmis.MMISViewerApp.GetVersionCode;
import hk.gov.lorritor.mmis.MMISViewerApp.android.InlineWebViewActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.android.SplashActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.db.MMISDBHelper;
import hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The extension's functions, called through ViewerAppContext.getFunctions() as AIR calls them. */
@RunWith(RobolectricTestRunner.class)
public class AneFunctionsTest {
	Application app;
	/**
	 * Base URL of the portal. Tests append paths such as topics or item/101 directly to it, so it
	 * has to end with a slash.
	 */
	String portal;

	@Before
	public void startAir() throws Exception {
		// Runs before the application and the portal URL are read, so every test starts from a
		// freshly started AIR host.
		AirStart.startAir();
		app = RuntimeEnvironment.getApplication();
		portal = System.getProperty("mmis.portal.url");
	}

	@Test
	public void openSplashScreenShowsSplashClearsSessionThenMainScreen() {
		// A session is stored first so the test can show that opening the splash removes it.
		storeSession("JSESSIONID=OLD");
		SplashActivity splash = openSplash();
		// No language is set in this test, so the traditional-Chinese launch image is the one
		// expected.
		assertEquals("launch_tc", splashImage(splash));
		assertNull(MMISNetworkUtils.getSessionIdUserPref(app));
		// The main screen must not start before 2 s. At 1.9 s nothing has started yet, and the
		// further 0.1 s reaches the 2 s timer, so only then is MMISMainActivity started and the
		// splash finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MMISMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashImageFollowsStoredLanguage() {
		// The stored user locale, not the device's, picks the image: simplified Chinese gives
		// launch_sc and English gives launch_en.
		MMISUtils.setUserLocale(app, Locale.SIMPLIFIED_CHINESE);
		assertEquals("launch_sc", splashImage(openSplash()));
		MMISUtils.setUserLocale(app, Locale.ENGLISH);
		assertEquals("launch_en", splashImage(openSplash()));
	}

	@Test
	public void openMainMenuLinksToPortalAndMainScreen() {
		AirStart.call("OpenMainMenuActivity");
		Activity menu = AirStart.frontActivity();
		assertTrue(AirStart.screen(), AirStart.screen().contains("[image main_menu_ttl_img_tc]"));
		// The site link must send the portal URL out of the app as a view intent. The app link
		// then opens the main screen in front and finishes the menu.
		AirStart.click("@main_menu_site_link", 1);
		assertView(portal, last(AirStart.leftApp));
		AirStart.click("@main_menu_app_link", 1);
		assertEquals(MMISMainActivity.class, AirStart.frontActivity().getClass());
		assertTrue(menu.isFinishing());
	}

	@Test
	public void openMainActivityShowsHighlightsByDefault() {
		AirStart.call("OpenMainActivity");
		assertEquals(MMISMainActivity.class, AirStart.frontActivity().getClass());
		// 港照片 is part of a highlight topic's title, so finding it shows that the highlights tab
		// was chosen.
		assertTrue(AirStart.screen(), AirStart.screen().contains("港照片"));
	}

	@Test
	public void openMainActivityOpensShelfSearchOrTopic() {
		// The argument's prefix picks the tab. SF- opens the shelf, where its 編輯 button shows.
		// SR-harbour searches for harbour and fills the field. HG-1 opens the items of topic 1.
		AirStart.call("OpenMainActivity", "SF-");
		assertTrue(AirStart.screen(), AirStart.screen().contains("[button 編輯]"));
		AirStart.call("OpenMainActivity", "SR-harbour");
		assertTrue(AirStart.screen(), AirStart.screen().contains("[field harbour]"));
		assertTrue(AirStart.screen(), AirStart.screen().contains("Harbour View No. 1"));
		AirStart.call("OpenMainActivity", "HG-1");
		assertTrue(AirStart.screen(), AirStart.screen().contains("珍本書籍"));
		assertTrue(AirStart.screen(), AirStart.screen().contains("A Walk Through the Old Town"));
	}

	@Test
	public void inlineWebViewRunsVarsReportsPagesAndSendsLinksOut() {
		// The arguments are the URL to load, a script to evaluate on it and an id that is echoed
		// back in status events.
		AirStart.call("OpenInlineWebViewActivity", portal, "document.title", "uuid-1");
		WebView wv = webView();
		assertEquals(portal, shadowOf(wv).getLastLoadedUrl());
		assertEquals("document.title", shadowOf(wv).getLastEvaluatedJavascript());
		// Neither file-URL access setting may be on for pages in this web view.
		assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs() || wv.getSettings().getAllowUniversalAccessFromFileURLs());
		finishPage(wv, portal + "topics");
		// The finished page's URL is reported to AIR with the id appended after $vuuid, e.g.
		// portal + topics$vuuiduuid-1.
		assertEquals(Arrays.asList("ANE_WEBVIEW_COMPLETE " + portal + "topics$vuuiduuid-1"), AirHostActivity.STATUS_EVENTS);
		// Returning true means the web view does not load item/101 itself. After settle, the URL
		// shows up instead as a view intent that left the app.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, portal + "item/101"));
		AirStart.settle();
		assertView(portal + "item/101", last(AirStart.leftApp));
		AirStart.back();
		// Back first makes the page go to about:blank#; by script and only then closes the screen.
		assertEquals("window.location.href='about:blank#;'", shadowOf(wv).getLastEvaluatedJavascript());
		assertFalse(AirStart.frontActivity() instanceof InlineWebViewActivity);
		wv.loadUrl("about:blank#;"); // the script's page finishes in the closed screen's web view
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank#;");
		AirStart.settle();
		// The closed screen's web view still reports its finished page to AIR with the same id.
		assertEquals("ANE_WEBVIEW_COMPLETE about:blank#;$vuuiduuid-1", last(AirHostActivity.STATUS_EVENTS));
	}

	@Test
	public void inlineWebViewAsksAboutBlankPageForItsUrl() throws Exception {
		AirStart.call("OpenInlineWebViewActivity", portal, "document.title", "uuid-2");
		WebView wv = webView();
		// about:blank is loaded in place rather than sent out of the app.
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "about:blank"));
		finishPage(wv, "about:blank");
		// For about:blank the client does not report at once. It asks the page for its URL through
		// the MMISJSAPI bridge, so no event and no outside intent exist yet.
		assertEquals("window.MMISJSAPI.onURLChange(window.location.href);", shadowOf(wv).getLastEvaluatedJavascript());
		assertTrue(AirHostActivity.STATUS_EVENTS.isEmpty() && AirStart.leftApp.isEmpty());
		// The page's answer is simulated by invoking the bridge's onURLChange by reflection, as
		// the page's script would. Only after that does the completion event reach AIR.
		Object api = shadowOf(wv).getJavascriptInterface("MMISJSAPI");
		Method onURLChange = api.getClass().getMethod("onURLChange", String.class);
		onURLChange.setAccessible(true);
		onURLChange.invoke(api, "about:blank");
		AirStart.settle();
		assertEquals(Arrays.asList("ANE_WEBVIEW_COMPLETE about:blank$vuuiduuid-2"), AirHostActivity.STATUS_EVENTS);
	}

	@Test
	public void openLauncherSchedulesViewingTheUrlAndTellsAirToExit() {
		// Instead of starting the viewer at once, exactly one alarm is scheduled whose pending
		// intent views the URL, and AIR is told to exit.
		AirStart.call("OpenLauncherActivity", portal + "item/101");
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertView(portal + "item/101", shadowOf(alarms.get(0).operation).getSavedIntent());
		assertEquals(Arrays.asList("ANE_EXIT ANE_EXIT"), AirHostActivity.STATUS_EVENTS);
	}

	@Test
	public void openLauncherWithoutExactlyOneUrlOnlyFinishes() {
		// Neither zero URLs nor two URLs schedule an alarm or send an event; the AIR activity
		// stays in front.
		AirStart.call("OpenLauncherActivity");
		AirStart.call("OpenLauncherActivity", portal + "item/101", portal + "item/102");
		assertEquals(AirHostActivity.class, AirStart.frontActivity().getClass());
		assertTrue(alarms().isEmpty());
		assertTrue(AirHostActivity.STATUS_EVENTS.isEmpty());
	}

	@Test
	public void relaunchAirSchedulesAirActivityAndTellsAirToExit() {
		// The single alarm's pending intent restarts the AIR activity, and AIR is told to exit in
		// the meantime.
		AirStart.call("RelaunchAir");
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		Intent relaunch = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(AirHostActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(Arrays.asList("ANE_EXIT ANE_EXIT"), AirHostActivity.STATUS_EVENTS);
	}

	@Test
	public void closeAirActivityFinishesAirsActivity() {
		Activity air = AirStart.frontActivity();
		// Finishes AIR's own activity, so no activity is left in front.
		AirStart.call("CloseAirActivity");
		assertTrue(air.isFinishing());
		assertNull(AirStart.front());
	}

	@Test
	public void logAndToastShowTheText() {
		// The log text is found under the extension's ActionScript log tag, and the toast shows
		// its text unchanged.
		AirStart.call("Log", "logged line");
		AirStart.call("Toast", "toasted line");
		assertTrue(logged("logged line"));
		assertEquals("toasted line", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logAndToastWithoutTextLogTheErrorInstead() {
		// Without an argument, each function logs its own error message instead, and no toast
		// appears.
		AirStart.call("Log");
		AirStart.call("Toast");
		assertTrue(logged("Error logging") && logged("Error making a toast"));
		assertEquals(0, shadowOf(app).getShownToasts().size());
	}

	@Test
	public void callStatesReachAirUntilListenerRemoved() {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		AirStart.call("AddCallListener");
		// Registering reports the current idle state at once, as the transient test also shows, so
		// that event is cleared first.
		AirHostActivity.STATUS_EVENTS.clear();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		AirStart.settle();
		// Ringing maps to ACTIVE and idle to INACTIVE, sent in the order the states happened.
		assertEquals(Arrays.asList("ANE_PHONE_CALL_ACTIVE Phone state is ringing.", "ANE_PHONE_CALL_INACTIVE Phone state is idle."), AirHostActivity.STATUS_EVENTS);
		// After removal, a further ringing state adds nothing, so the count stays at two.
		AirStart.call("RemoveCallListener");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		AirStart.settle();
		assertEquals(2, AirHostActivity.STATUS_EVENTS.size());
	}

	@Test
	public void audioFocusChangesReachAirUntilFocusRemoved() {
		AudioManager am = app.getSystemService(AudioManager.class);
		AirStart.call("RequestAudioFocus");
		// The listener is taken from the last focus request so the test can feed focus changes
		// into it directly.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(am).getLastAudioFocusRequest().listener;
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		AirStart.settle();
		assertEquals(Arrays.asList("ANE_AUDIO_FOCUS_LOSS Losing audio focus.", "ANE_AUDIO_FOCUS_GAIN Gaining audio focus."), AirHostActivity.STATUS_EVENTS);
		AirStart.call("RemoveAudioFocus");
		// Removal abandons focus with that same listener, and a later loss is no longer passed on
		// to AIR.
		assertEquals(listener, shadowOf(am).getLastAbandonedAudioFocusListener());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		AirStart.settle();
		assertEquals(2, AirHostActivity.STATUS_EVENTS.size());
	}

	@Test
	public void transientFocusKindsAndOffHookMapOntoLossGainAndActive() {
		AirStart.call("RequestAudioFocus");
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
		// Both transient losses count as a loss and a transient gain as a gain. Off-hook, further
		// down, counts as a call being active.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		AirStart.call("AddCallListener");
		// The idle event sent on registering is dropped so that only the off-hook event is
		// compared.
		AirHostActivity.STATUS_EVENTS.remove("ANE_PHONE_CALL_INACTIVE Phone state is idle.");
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		AirStart.settle();
		assertEquals(Arrays.asList("ANE_AUDIO_FOCUS_LOSS Losing audio focus.", "ANE_AUDIO_FOCUS_LOSS Losing audio focus.",
				"ANE_AUDIO_FOCUS_GAIN Gaining audio focus.", "ANE_PHONE_CALL_ACTIVE Phone state is offhook."), AirHostActivity.STATUS_EVENTS);
	}

	@Test
	public void refusedAudioFocusSendsNothing() {
		AudioManager am = app.getSystemService(AudioManager.class);
		// When the request is refused, the listener still gets the change, but nothing is sent to
		// AIR.
		shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		AirStart.call("RequestAudioFocus");
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		AirStart.settle();
		assertTrue(AirHostActivity.STATUS_EVENTS.isEmpty());
	}

	@Test
	public void clearSessionIdForgetsStoredSession() {
		storeSession("JSESSIONID=OLD");
		// The stored session is restored before clearing. Saving after the clear still stores
		// nothing, so the clear covers the restored session as well as the preference.
		MMISNetworkUtils.restoreSessionId(app);
		AirStart.call("ClearSessionId");
		assertNull(MMISNetworkUtils.getSessionIdUserPref(app));
		MMISNetworkUtils.saveSessionId(app);
		assertNull(MMISNetworkUtils.getSessionIdUserPref(app));
	}

	@Test
	public void sendURLRequestPostsAndKeepsTheSessionCookie() {
		MMISNetworkUtils.clearSessionId(app);
		// The portal prints the session it received on each POST, and that is captured here.
		String printed = printedBy(() -> AirStart.call("SendURLRequest", portal + "anything"));
		assertTrue(printed, printed.contains("[post] session="));
		// Worked example: for the text [post] session=ABC x, indexOf finds session=, +8 skips
		// those 8 characters, and split keeps ABC.
		String session = printed.substring(printed.indexOf("session=") + 8).split(" ")[0];
		MMISNetworkUtils.saveSessionId(app);
		// The cookie seen by the portal is what gets saved, with a JSESSIONID= prefix.
		assertEquals("JSESSIONID=" + session, MMISNetworkUtils.getSessionIdUserPref(app));
	}

	@Test
	public void confirmCloseDialogAsksInUsersLanguageAndYesTellsAirToClose() {
		MMISUtils.setUserLocale(app, Locale.ENGLISH);
		// With the locale set to English, the question appears in English.
		AirStart.call("ConfirmCloseDialog");
		assertTrue(AirStart.screen(), AirStart.screen().contains("Close the app?"));
		// No dismisses the dialog without any status event; Yes sends exactly one close event and
		// removes the dialog.
		AirStart.click("No", 1);
		assertTrue(AirHostActivity.STATUS_EVENTS.isEmpty());
		AirStart.call("ConfirmCloseDialog");
		AirStart.click("Yes", 1);
		assertEquals(Arrays.asList("ANE_STATUS_CLOSE Closing native applicatin"), AirHostActivity.STATUS_EVENTS);
		assertFalse(AirStart.screen().contains("Close the app?"));
	}

	@Test
	public void airActivityDestroyedRemovesCacheFilesButKeepsShelfThumbnails() throws Exception {
		File cache = app.getExternalCacheDir();
		// A shelf item with a one-byte thumbnail, set up before the activity is destroyed.
		File shelfThumb = shelve("101", new byte[] { 1 });
		// Cache files named by pattern: highlight and search thumbnails, an ebook text file and
		// the various cache text files. Each must be gone after the AIR activity is destroyed.
		List<File> caches = Arrays.asList(file(cache, "hgthumb1.png"), file(cache, "searchthumb2.png"), file(cache, "ebook_101.txt"),
				file(cache, "tc_highlight_cache.txt"), file(cache, "usage_stat_cache.txt"), file(cache, "url_cache.txt"));
		// A folder named after the item id, which must survive the destroy along with the shelf
		// thumbnail.
		File itemDir = new File(cache, "101");
		itemDir.mkdirs();
		AirStart.call("CloseAirActivity");
		for (File f : caches) assertFalse(f.getName(), f.exists());
		assertTrue(shelfThumb.exists() && itemDir.exists());
	}

	@Test
	public void airActivityStoppedKeepsFilesAndDestroyedDropsEmptyShelfThumbnails() throws Exception {
		File cache = file(app.getExternalCacheDir(), "url_cache.txt");
		File emptyThumb = shelve("102", new byte[0]);
		// Stopping alone removes nothing. Only destroying removes the URL cache and also an empty
		// thumbnail, even though its item is on the shelf.
		AirStart.front().pause().stop();
		assertTrue(cache.exists() && emptyThumb.exists());
		AirStart.front().destroy();
		assertFalse(cache.exists() || emptyThumb.exists());
	}

	@Test
	public void getVersionCodePrintsTheAppVersion() throws Exception {
		// main prints the package's versionName, not a numeric code.
		String printed = printedBy(() -> GetVersionCode.main(new String[0]));
		// trim allows for a line break after the printed value.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, printed.trim());
	}

	/** AIR's call with no time let pass, so the splash is up and its 2 s timer not yet run. */
	private SplashActivity openSplash() {
		// Calls the function straight through the FRE context rather than AirStart.call, so no
		// time passes. The started intent is then built into the splash activity by hand, and
		// setup takes it through create, start and resume.
		FREContext ctx = ViewerAppANE.getFREContext();
		ctx.getFunctions().get("OpenSplashScreen").call(ctx, new FREObject[0]);
		return Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	private static String splashImage(SplashActivity splash) {
		ImageView image = splash.findViewById(R.id.splash_img_vw);
		// Turns the resource id the drawable was made from into its entry name, e.g. launch_tc, so
		// tests compare names rather than ids.
		return splash.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	private void storeSession(String session) {
		// Writes the preferences file and key that the app's session code reads. It commits at
		// once so the next read sees the value.
		app.getSharedPreferences("mmisViewer", 0).edit().putString("Session", session).commit();
	}

	private static WebView webView() {
		// Only valid while an InlineWebViewActivity is the front activity.
		return (WebView) AirStart.frontActivity().findViewById(R.id.inline_web_view);
	}

	/** The shown web view goes to url; the start then tells its client that the page finished. */
	private static void finishPage(WebView wv, String url) {
		wv.loadUrl(url);
		// The page-finished checks after this call depend on settle having run.
		AirStart.settle();
	}

	private static void assertView(String url, Intent intent) {
		// Checks only the action and the data string; extras are ignored.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list, which fails the test with an error.
		return list.get(list.size() - 1);
	}

	private List<ScheduledAlarm> alarms() {
		// Alarms still held by the shadow alarm manager, each with its pending intent.
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private static boolean logged(String text) {
		// True when any line under the ActionScript log tag matches the text exactly.
		return ShadowLog.getLogsForTag(ViewerAppANE.ACTION_SCRIPT_LOG).stream().anyMatch(l -> l.msg.equals(text));
	}

	/** A shelf item whose downloaded thumbnail holds the given bytes. */
	private File shelve(String itemId, byte[] thumbBytes) throws Exception {
		// Item 101 gives portal + thumbs/item101.png. The same URL goes into the database row and
		// is used to find the thumbnail's file.
		String thumbUrl = portal + "thumbs/item" + itemId + ".png";
		MMISDBHelper db = new MMISDBHelper(app);
		db.createShelfItem("author", portal + "item/" + itemId, "title", "ebook", "place", "desc", "ebook", itemId, "1932",
				thumbUrl, "publisher", "N", "1", MMISUtils.getCurrentDate());
		db.closeDatabase();
		// Asks the app for the path of this URL's search thumbnail, so the bytes land where the
		// app's cleanup looks for them.
		File thumb = MMISRetrievalUtils.getDownloadedThumbnail(app, "search", thumbUrl);
		try (FileOutputStream out = new FileOutputStream(thumb)) {
			out.write(thumbBytes);
		}
		return thumb;
	}

	private static File file(File dir, String name) throws Exception {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// One byte, so the file is not empty.
			out.write('x');
		}
		return f;
	}

	/**
	 * Like Runnable, but it may throw checked exceptions, so lambdas calling main or AirStart.call
	 * can be passed in.
	 */
	private interface Action {
		void run() throws Exception;
	}

	/** What is printed to System.out while the action runs (the server stand-in prints there too). */
	private static String printedBy(Action action) {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Auto-flush and UTF-8 on both sides, so non-ASCII text decodes back unchanged.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} catch (Exception e) {
			// Checked exceptions are wrapped so callers need not declare them.
			throw new RuntimeException(e);
		} finally {
			// System.out is put back even when the action throws.
			System.setOut(old);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
