/*
 * Drives the viewer app under Robolectric from the command line. main runs the single test, which
 * splits -Dair into a function name, its arguments and user steps, starts AIR's host activity and
 * the extension context, calls the function and then replays each step. After every call or step,
 * settle pumps the main looper, starts pending activities and services and prints whatever is new,
 * until the app goes quiet. startAir resets the static lists and counters, which are shared by
 * every method. find, click and screen all read the windows of the front activity, the last entry
 * of activities, and its shown dialogs.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.air.AirHostActivity;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start. This example plays AIR's part: an activity for AIR (with the wrapper given it),
 * ViewerAppANE.createContext, then the function named in -Dair with its arguments, then the
 * user's steps (click:TEXT, click:TEXT#N, type:ID=TEXT, scroll, back). Robolectric plays Android's:
 * each activity or service the app starts is started, loopers run. It prints what a user would
 * see: screens, dialogs, toasts, intents leaving the app, alarms, notifications and AIR's status
 * events. The catalogue server stand-in is started on a free port unless -Dmmis.portal.url is set.
 */
@RunWith(RobolectricTestRunner.class)
public class AirStart {
	/**
	 * Read once, when the class is initialised; main sets air.print before JUnit runs the test
	 * class.
	 */
	static boolean print = Boolean.getBoolean("air.print");
	/**
	 * Autoflushing UTF-8 stream on the process's own stdout, so printed text does not depend on
	 * the default charset.
	 */
	static PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	/**
	 * Set by startAir; the next startAir disposes it before creating a new one.
	 */
	static FREContext ctx;
	/**
	 * A stack: the last entry is the front activity, and the first is AIR's host activity.
	 */
	static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
	static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
	/**
	 * Counts AsyncTasks queued on startAir's executor that have not finished; settle treats any
	 * count above zero as busy.
	 */
	static final AtomicInteger tasksRunning = new AtomicInteger();
	/** Intents that left the app (browser, viewer, chooser), oldest first. */
	public static final List<Intent> leftApp = new ArrayList<Intent>();
	/**
	 * How many toasts and alarms report has already printed, used as the index of the first new
	 * entry in each list.
	 */
	static int toastsSeen, alarmsSeen;
	/** Notifications printed; each post is a new object, and the manager keeps them by tag and id, not by time. */
	static final List<Notification> notificationsSeen = new ArrayList<Notification>();
	/**
	 * The screen text last shown, so showScreen prints only changes.
	 */
	static String lastScreen = "";
	/**
	 * Last URL each web view was reported as finished with; weak keys let views of destroyed
	 * activities drop out.
	 */
	static final Map<WebView, String> pagesLoaded = new WeakHashMap<WebView, String>();

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("air.print", "true");
		// The exit code is 0 only when the test passed; each failure's trace is printed first.
		Result result = JUnitCore.runClasses(AirStart.class);
		result.getFailures().forEach(f -> out.println("FAILED: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// With no -Dair the default OpenMainActivity is called with no steps.
		List<String> words = new ArrayList<String>(Arrays.asList(System.getProperty("air", "OpenMainActivity").trim().split("\\s+")));
		List<String> args = new ArrayList<String>();
		while (words.size() > 1 && !isStep(words.get(1))) args.add(words.remove(1));
		startAir();
		call(words.remove(0), args.toArray(new String[0]));
		for (String step : words) {
			out.println("> " + step);
			if (step.equals("back")) back();
			else if (step.equals("scroll")) scroll();
			else if (step.startsWith("type:")) type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
			else if (step.contains("#")) click(step.substring(6, step.lastIndexOf('#')), Integer.parseInt(step.substring(step.lastIndexOf('#') + 1)));
			else click(step.substring(6), 1);
		}
	}

	static boolean isStep(String word) {
		return word.equals("back") || word.equals("scroll") || word.startsWith("click:") || word.startsWith("type:");
	}

	/** Starts the server stand-in if none is set, the activity AIR runs in and the extension's context. */
	public static void startAir() throws Exception {
		// A server started on port 0 gets a free port, and its address is published through
		// mmis.portal.url for the code that reads it.
		if (System.getProperty("mmis.portal.url") == null) {
			CatalogueServer server = CatalogueServer.start(0, new File(System.getProperty("mmis.data", "stubs/catalogue/catalogue.txt")));
			System.setProperty("mmis.portal.url", "http://localhost:" + server.getPort() + "/");
		}
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// AsyncTasks run one at a time on a single background thread. The counter goes up before
		// queueing and down in finally, so a failing task still lets settle finish.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			tasksRunning.incrementAndGet();
			executor.execute(() -> {
				try {
					task.run();
				} finally {
					tasksRunning.decrementAndGet();
				}
			});
		});
		// Everything recorded for an earlier run is cleared before the new host activity is set
		// up.
		if (ctx != null) ctx.dispose();
		AirHostActivity.STATUS_EVENTS.clear();
		activities.clear();
		services.clear();
		leftApp.clear();
		toastsSeen = alarmsSeen = 0;
		notificationsSeen.clear();
		lastScreen = "";
		// setup takes the activity through create, start and resume, so it is on screen before the
		// context exists.
		activities.add(Robolectric.buildActivity(AirHostActivity.class).setup());
		ctx = new ViewerAppANE().createContext("");
	}

	/** AIR calls the function by its key in getFunctions(). */
	public static void call(String function, String... args) {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) objects[i] = new FREObject(args[i]);
		if (print) out.println("AIR calls " + function + " " + String.join(" ", args));
		// A name that is not a key of getFunctions gives null here, and the call throws
		// NullPointerException.
		ctx.getFunctions().get(function).call(ctx, objects);
		// Lets the function's effects play out before the first step.
		settle();
	}

	/** Runs the app until nothing is left to do: loopers idle, no task, service or activity start pending. */
	public static void settle() {
		long quietSince = 0;
		// Each round advances fake time by 100 ms. quietSince grows only on rounds with nothing
		// new and an idle looper, so the loop ends after 25 quiet rounds in a row, or after 3000
		// rounds.
		for (int round = 0; round < 3000 && quietSince < 2500; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Non-short-circuit |, so all three helpers run every round even when an earlier one
			// already reports work.
			boolean busy = tasksRunning.get() > 0 | startActivities() | runServices() | report();
			quietSince = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quietSince + 100;
			try {
				// Real time for the executor thread; shorter while quiet.
				Thread.sleep(busy ? 20 : 2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		showScreen();
	}

	/** Prints the screen when it changed since last shown. */
	static void showScreen() {
		String screen = screen();
		if (print && !screen.equals(lastScreen)) out.print(screen);
		// Updated even when printing is off, so the next change is still measured from here.
		lastScreen = screen;
	}

	static boolean startActivities() {
		boolean started = false;
		Intent intent;
		// Drains every activity start recorded since the last round.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started = true;
			String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			// An intent with no component, or one aimed at AIR's host activity, is recorded as
			// leaving the app and is not started.
			if (cls == null || cls.equals(AirHostActivity.class.getName())) {
				leftApp.add(intent);
				if (print) out.println("intent started: " + describe(intent));
				continue;
			}
			ActivityController<?> front = front();
			// Setting lastScreen to AIR's own screen makes showScreen print nothing for it; any
			// other front activity is printed before it is covered.
			if (front.get() instanceof AirHostActivity) lastScreen = screen();
			showScreen();
			front.pause().stop();
			try {
				// Built with the intent, so the new activity's getIntent returns it.
				activities.add(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// Iterates over a copy because finished activities are removed from the list.
		for (ActivityController<?> c : new ArrayList<ActivityController<?>>(activities)) {
			if (c.get().isFinishing()) {
				boolean wasFront = c == front();
				c.pause().stop().destroy();
				activities.remove(c);
				started = true;
				// The activity below a finished front comes back through restart and resume, as
				// when a user returns to it.
				if (wasFront && front() != null) front().restart().resume();
			}
		}
		return started;
	}

	static boolean runServices() {
		boolean busy = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// startCommand ids count up from 1 in the order services were started.
				services.add(Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, services.size() + 1));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		for (ServiceController<?> s : new ArrayList<ServiceController<?>>(services)) {
			if (shadowOf(s.get()).isStoppedBySelf()) {
				s.destroy();
				services.remove(s);
			}
			// Set for every listed service, including one just removed, so settle stays busy while
			// any service is held; one that never stops itself keeps settle going until its round
			// limit.
			busy = true;
		}
		return busy;
	}

	/** Prints toasts, alarms and notifications as they come; true when there was something new. */
	static boolean report() {
		boolean any = false;
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++, any = true) {
			if (print) out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		for (; alarmsSeen < alarms.size(); alarmsSeen++, any = true) {
			// Prints the intent saved in the alarm's PendingIntent.
			if (print) out.println("alarm set: " + describe(shadowOf(alarms.get(alarmsSeen).operation).getSavedIntent()));
		}
		List<Notification> notes = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (Notification n : notes) {
			// contains compares the notification objects; one already printed is skipped.
			if (notificationsSeen.contains(n)) continue;
			notificationsSeen.add(n);
			any = true;
			if (print) out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		// Only web views in the front activity's window are checked.
		if (front() != null) any |= finishPageLoads(frontActivity().getWindow().getDecorView());
		return any;
	}

	/** A web view's page finishes loading (WebViewClient callbacks) once for each URL it loads. */
	static boolean finishPageLoads(View v) {
		boolean any = false;
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			// put returns the URL stored before. Example: the first load of a URL "a" returns null
			// and fires onPageFinished once; later rounds return "a" and fire nothing until
			// another URL is loaded.
			if (url != null && !url.equals(pagesLoaded.put((WebView) v, url))) {
				if (shadowOf((WebView) v).getWebViewClient() != null) shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, url);
				any = true;
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) any |= finishPageLoads(((ViewGroup) v).getChildAt(i));
		}
		return any;
	}

	static String describe(Intent intent) {
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// A chooser is shown by its title and the text of the intent it wraps.
			return "chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" to send " + shared.getStringExtra(Intent.EXTRA_TEXT);
		}
		// Shows the data URI when there is one, otherwise the target class.
		return intent.getAction() + " " + (intent.getData() != null ? intent.getData() : intent.getComponent().getClassName());
	}

	public static ActivityController<?> front() {
		// Null when no activity is held; frontActivity needs a non-null front.
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	public static Activity frontActivity() {
		return front().get();
	}

	/** The windows a user sees, front first: shown dialogs, then the front activity. */
	static List<View> windows() {
		List<View> roots = new ArrayList<View>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Newest dialog first. Dialogs that are no longer showing stay in the shadow's list, so
		// isShowing filters them.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
		}
		if (front() != null) roots.add(frontActivity().getWindow().getDecorView());
		return roots;
	}

	/** The text of what is on screen, one line a view. */
	public static String screen() {
		StringBuilder sb = new StringBuilder("== " + (front() == null ? "" : frontActivity().getClass().getSimpleName()) + " ==\n");
		List<View> roots = windows();
		for (int i = 0; i < roots.size(); i++) {
			// Every root but the last is a dialog; the last is the activity unless none is held,
			// in which case all are dialogs.
			if (i < roots.size() - 1 || front() == null) sb.append("[dialog]\n");
			describe(roots.get(i), sb);
		}
		return sb.toString();
	}

	static void describe(View v, StringBuilder sb) {
		// A hidden view hides its whole subtree.
		if (!v.isShown()) return;
		// EditText and Button are tested before TextView because both extend it.
		if (v instanceof EditText) {
			EditText field = (EditText) v;
			sb.append("  [field").append(field.getText().length() > 0 ? " " + field.getText() : field.getHint() != null ? " (" + field.getHint() + ")" : "").append("]\n");
		} else if (v instanceof Button) {
			// An empty button shows its content description, or the word "null" when it has none.
			String text = ((Button) v).getText().length() > 0 ? ((Button) v).getText().toString() : String.valueOf(v.getContentDescription());
			sb.append("  [button ").append(text).append(v.isSelected() ? ", selected" : "").append(v.isEnabled() ? "" : ", disabled").append("]\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("  ").append(((TextView) v).getText()).append("\n");
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
			// A drawable made from a resource shows that resource's name; any other, such as a
			// downloaded bitmap, shows as "picture".
			sb.append("  [image ").append(res > 0 ? v.getResources().getResourceEntryName(res) : "picture").append("]\n");
		} else if (v instanceof WebView) {
			String js = shadowOf((WebView) v).getLastEvaluatedJavascript();
			sb.append("  [web page ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(js == null ? "" : ", ran " + js).append("]\n");
		}
		// Views inside a web view are not described; the page stands for them.
		if (v instanceof ViewGroup && !(v instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/** The n-th shown view whose text or description is the given one, or whose id has that name. */
	public static View find(String text, int n) {
		List<View> found = new ArrayList<View>();
		for (View root : windows()) collect(root, text, found);
		// n counts from 1, in window order and then depth-first within a window. Example:
		// click:OK#2 takes the second match.
		if (found.size() < n) throw new IllegalStateException("nothing shows \"" + text + "\"");
		return found.get(n - 1);
	}

	static void collect(View v, String text, List<View> found) {
		if (!v.isShown()) return;
		// Views with no id (negative ids) are never matched by "@name".
		boolean named = v.getId() > 0 && ("@" + v.getResources().getResourceEntryName(v.getId())).equals(text);
		// A matching view's children are still searched, so nested matches count too.
		if (named || (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) || text.equals(String.valueOf(v.getContentDescription()))) found.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, found);
		}
	}

	/** Taps the view: its first clickable self or parent, or its row in a list or grid. */
	public static void click(String text, int n) {
		View v = find(text, n);
		// Climbs to the first clickable ancestor. A row of a list or grid gets an item click with
		// its position and id instead.
		while (!v.isClickable()) {
			ViewParent parent = v.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				settle();
				return;
			}
			// Reached the top of the view tree without anything clickable.
			if (!(parent instanceof View)) throw new IllegalStateException("\"" + text + "\" can't be tapped");
			v = (View) parent;
		}
		v.performClick();
		settle();
	}

	public static void type(String idName, String text) {
		((TextView) find("@" + idName, 1)).setText(text);
		settle();
	}

	/** Scrolls every shown list to its end. */
	public static void scroll() {
		for (View root : windows()) scroll(root);
		settle();
	}

	static void scroll(View v) {
		// Selecting the last row brings the end of the list into view.
		if (v instanceof AbsListView && v.isShown()) ((AbsListView) v).setSelection(((AbsListView) v).getCount() - 1);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scroll(((ViewGroup) v).getChildAt(i));
		}
	}

	public static void back() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Only the newest dialog is considered; when it is not showing, back goes to the front
		// activity.
		if (!dialogs.isEmpty() && dialogs.get(dialogs.size() - 1).isShowing()) dialogs.get(dialogs.size() - 1).onBackPressed();
		else frontActivity().onBackPressed();
		settle();
	}
}
