/*
 * Shows one WebView that loads the "url" extra and, when a "varsUrl" extra is also given, runs
 * that extra as script once the initial page finishes, then reports later page loads to the FRE
 * context as ANE_WEBVIEW_COMPLETE events. Each event's second argument is a URL followed by
 * "$vuuid" and the vuuid extra. The MMISJSAPI bridge lets page script report its own location
 * after an about:blank load. Back press sends the page to "about:blank#;" so that load produces a
 * final event before the activity finishes.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.fre.FREContext;

import hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE;

public class InlineWebViewActivity extends Activity {
	/**
	 * Event code for every report; the second argument is the URL plus "$vuuid" plus vuuid, e.g.
	 * "about:blank#$vuuidabc" for a vuuid of "abc".
	 */
	private static final String ANE_WEBVIEW_COMPLETE = "ANE_WEBVIEW_COMPLETE";
	private static final String ANE_WEBVIEW_COMPLETE_DESC = "Webview page load complete...";
	/**
	 * Set from the "vuuid" extra; it stays null, and is appended as the text "null", when the
	 * extra is absent.
	 */
	private String vuuid = null;
	
	/**
	 * Exposed to page script as window.MMISJSAPI; WebView calls its annotated methods on a
	 * background thread, not the UI thread.
	 */
	class MMISJSAPI {
		
		@JavascriptInterface
		public void onURLChange(String url) {
			Log.i("ANELog", "js check url change" + url);
			FREContext ctx = ViewerAppANE.getFREContext();
			if (ctx != null) {
				ctx.dispatchStatusEventAsync(ANE_WEBVIEW_COMPLETE, url  + "$vuuid" + vuuid);
			}

		}
	}

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.inline_webview_screen);
		WebView wv = (WebView) findViewById(R.id.inline_web_view);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);

		// These setters exist only from API 16; older releases keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ws.setAllowFileAccessFromFileURLs(false);
			ws.setAllowUniversalAccessFromFileURLs(false);
		}
		// The name must match window.MMISJSAPI in the scripts injected below.
		wv.addJavascriptInterface(new MMISJSAPI(), "MMISJSAPI");

		wv.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.i("ANELog", "js console: " + consoleMessage.message() + " " + consoleMessage.lineNumber() + " " + consoleMessage.messageLevel() + " " + consoleMessage.sourceId());
				return super.onConsoleMessage(consoleMessage);
			}
		});
		final Bundle xtra = this.getIntent().getExtras();
		final String initURL;
		if (xtra != null && xtra.containsKey("url")) {
			initURL = xtra.getString("url");
			Log.i("ANELog", "url :" + initURL);
			if (xtra != null && xtra.containsKey("vuuid")) {
				vuuid = xtra.getString("vuuid");
			}
			if (xtra != null && xtra.containsKey("varsUrl")) {
				final String varsUrl = xtra.getString("varsUrl");
				Log.i("ANELog", "varsUrl :" + varsUrl);
				// Installed only when varsUrl is present, so without it no load events are
				// reported and links are not intercepted here.
				wv.setWebViewClient(new WebViewClient() {

					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						Log.i("ANELog", "js on page finished" + url);
						// Only a load whose URL equals initURL runs the varsUrl script; a redirect
						// to another URL skips it, and every reload of initURL runs it again.
						if (initURL.equals(url)) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								Log.i("ANELog", "js evaluate javascript" + url);
								view.evaluateJavascript(varsUrl, null);
							} else{
								Log.i("ANELog", "js load url" + url);
								view.loadUrl("javascript:" + varsUrl);
							}
						} else {
							final FREContext ctx = ViewerAppANE.getFREContext();
							if (ctx != null) {
								boolean urlCheck = false;
								// A plain about:blank asks the page for location.href through the
								// bridge, which sends the event itself; about:blank with a '#', as
								// set on back press, and every other URL are reported directly
								// with view.getUrl().
								if (url != null && url.indexOf("about:blank") > -1 && url.indexOf("#") == -1) {
									urlCheck = true;
									Log.i("ANELog", "js check url" + url);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
										view.evaluateJavascript("window.MMISJSAPI.onURLChange(window.location.href);", null);
									} else{
										view.loadUrl("javascript:window.MMISJSAPI.onURLChange(window.location.href);");
									}
								}
								if (!urlCheck) {
									ctx.dispatchStatusEventAsync(ANE_WEBVIEW_COMPLETE, view.getUrl() + "$vuuid" + vuuid);
								}
							}
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean out = false;
						if (url != null && url.indexOf("about:blank") > -1) {
							out = false;
						} else {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
							out = true;
						}
						return out;
					}

				});
			} else {
				Log.i("ANELog", "no varsUrl");
			}
			wv.loadUrl(initURL);
		} else{
			Log.i("ANELog", "no url");
		}

	}

	@SuppressLint("NewApi") @Override
	public void onBackPressed() {
		final FREContext ctx = ViewerAppANE.getFREContext();
		if (ctx != null) {
			WebView wv = (WebView) findViewById(R.id.inline_web_view);
			if (wv != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					wv.evaluateJavascript("window.location.href='about:blank#;'", null);
				} else{
					wv.loadUrl("javascript:window.location.href='about:blank#;'");
				}
			} else {
				ctx.dispatchStatusEventAsync(ANE_WEBVIEW_COMPLETE, "about:blank#" + "$vuuid" + vuuid);
			}
			try {
				// wait() needs the monitor of the object it is called on, so the synchronized
				// block avoids IllegalMonitorStateException; this pauses the current thread for up
				// to 100 ms.
				synchronized (Thread.currentThread()) {
					Thread.currentThread().wait(100);				
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
		finish();
		super.onBackPressed();
	}
}
