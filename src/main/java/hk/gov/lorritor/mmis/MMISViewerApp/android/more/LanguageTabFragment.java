/*
 * Language settings screen: a list backed by LanguageBaseAdapter, plus the back bar and More title
 * from the base class. When the adapter reports a switch, switchLanguage resets the title. It also
 * relabels the language link text if that view is in the activity, and asks MMISMainActivity to
 * relabel its tabs.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISMainActivity;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 */
public class LanguageTabFragment extends BaseMoreTabFragment {

    /**
     * Tag that MoreTabFragment uses when it adds this screen and also passes as the current tab
     * tag.
     */
    public static final String LANGUAGE_TAB_FRAGMENT_TAG = "LANGUAGE_TAB_FRAGMENT_TAG";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_screen, container, false);
        final ListView lv = (ListView) view.findViewById(R.id.lang_listview);
        // The adapter holds this fragment weakly and calls switchLanguage after a language is
        // picked.
        LanguageBaseAdapter adapter = new LanguageBaseAdapter(this);
        lv.setAdapter(adapter);

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.lang_back_bar);
        setBackBarOnclick(ll);
        resetTitle();

        return view;
    }

    @Override
    public void switchLanguage() {
        super.switchLanguage();
        // Searches the whole activity view hierarchy; the text is set only when the view is found.
        TextView ll = (TextView) getActivity().findViewById(R.id.lang_bar_text);
        if (ll != null) {
            ll.setText(R.string.more_lang_link);
        }
        // update language on tabs
        Activity activity = getActivity();
        if (activity != null) {
            // Tab labels are refreshed only when the host is an MMISMainActivity.
            if (activity instanceof MMISMainActivity) {
                MMISMainActivity a = (MMISMainActivity) activity;
                a.updateTabLanguage();
            }
        }
    }

}
