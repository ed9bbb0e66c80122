/*
 * Shows a bundled HTML help page in a WebView, picked to match the user's chosen language,
 * together with the shared back bar and the More tab title.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.util.Locale;

/**
 * A simple {@link android.app.Fragment} subclass.
 */
public class MoreAccessFragment extends BaseMoreTabFragment {

    /**
     * Tag that MoreTabFragment uses when it adds this screen and also passes as the current tab
     * tag.
     */
    public static final String MORE_ACCESS_FRAGMENT_TAG = "MORE_ACCESS_FRAGMENT_TAG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.more_access_web_screen, container, false);

        // Load the help page matching the user's language
        WebView wv = (WebView) view.findViewById(R.id.more_access_web_view);
        // Matches the Locale exactly; any locale other than the two Chinese ones, for example
        // Locale.ENGLISH, gets the English page.
        if (MMISUtils.getUserLocale(getActivity().getApplicationContext()).equals(Locale.TRADITIONAL_CHINESE)) {
            wv.loadUrl("file:///android_asset/help_page/help_tc.htm");
        } else if (MMISUtils.getUserLocale(getActivity().getApplicationContext()).equals(Locale.SIMPLIFIED_CHINESE)) {
            wv.loadUrl("file:///android_asset/help_page/help_sc.htm");
        } else {
            wv.loadUrl("file:///android_asset/help_page/help_en.htm");
        }

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.access_back_bar);
        setBackBarOnclick(ll);
        resetTitle();

        return view;
    }
}
