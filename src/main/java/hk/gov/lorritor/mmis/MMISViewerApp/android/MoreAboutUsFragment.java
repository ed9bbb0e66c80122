/*
 * Shows the bundled About page in a web view, choosing traditional Chinese, simplified Chinese or
 * English from the user's saved locale, then wires the back bar through the base class.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import hk.gov.lorritor.mmis.MMISViewerApp.android.more.BaseMoreTabFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.util.Locale;

public class MoreAboutUsFragment extends BaseMoreTabFragment {
	public static final String MORE_ABOUT_US_FRAGMENT_TAG ="MORE_ABOUT_US_FRAGMENT_TAG";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more_about_web_screen, container, false);
		WebView wv = (WebView) view.findViewById(R.id.more_about_web_view);
		
		// Any locale other than the two Chinese ones falls back to the English page.
		if (MMISUtils.getUserLocale(getActivity().getApplicationContext()).equals(Locale.TRADITIONAL_CHINESE)) {
			wv.loadUrl("file:///android_asset/about_page/about_tc.htm");
		} else if (MMISUtils.getUserLocale(getActivity().getApplicationContext()).equals(Locale.SIMPLIFIED_CHINESE)) {
			wv.loadUrl("file:///android_asset/about_page/about_sc.htm");
		} else {
			wv.loadUrl("file:///android_asset/about_page/about_en.htm");
		}
	
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.about_back_bar);
		// Both calls are inherited helpers, and both run before the view is returned.
		setBackBarOnclick(ll);
		resetTitle();
		return view;
	}
	
	
}
