/*
 * Feeds the language list with three fixed rows: traditional Chinese, simplified Chinese and
 * English. Each row shows its language name. The row for the current user locale is highlighted
 * and has no click listener. Clicking any other row stores that locale on the device, the activity
 * and the user settings, and redraws the list so the highlight moves. It then calls switchLanguage
 * on the owning LanguageTabFragment, so titles and tab labels refresh.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Vector;

public class LanguageBaseAdapter extends BaseAdapter {

    /**
     * Weak reference to the owning fragment, which supplies the activity used for inflating rows
     * and reading and writing the locale.
     */
    WeakReference<LanguageTabFragment> refFrag;

    /**
     * Fixed in the constructor; its order is the order of the rows on screen.
     */
    Vector<MMISLanguage> languages;

    public LanguageBaseAdapter(LanguageTabFragment frag) {
        refFrag = new WeakReference<LanguageTabFragment>(frag);

        languages = new Vector<MMISLanguage>();
        languages.add(new MMISLanguage(R.string.lang_text_chi_trad, Locale.TRADITIONAL_CHINESE));
        languages.add(new MMISLanguage(R.string.lang_text_chi_simpl, Locale.SIMPLIFIED_CHINESE));
        languages.add(new MMISLanguage(R.string.lang_text_eng, Locale.ENGLISH));
    }


    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int ct) {
        return languages.get(ct);
    }

    @Override
    public long getItemId(int ct) {
        // Uses the row's string resource id as its item id, and each of the three rows has a
        // different one.
        return languages.get(ct).getResourceId();
    }

    @Override
    public View getView(int ct, View prevView, ViewGroup parent) {

        View tmp = prevView;
        // Reuses a recycled row view and inflates a new one only when none is passed in.
        if (tmp == null) {
            LayoutInflater inflater = (LayoutInflater) refFrag.get().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            tmp = inflater.inflate(R.layout.language_list_item, parent, false);
        }

        final Locale viewLoc = languages.get(ct).getLocale();
        // The locale is read again for every row, so the redraw after a switch highlights the
        // newly chosen language.
        final Locale currLoc = MMISUtils.getUserLocale(refFrag.get().getActivity().getApplicationContext());

        TextView tv = (TextView) tmp.findViewById(R.id.lang_list_text);
        tv.setText(languages.get(ct).getResourceId());

        // The current language gets the accent colour and no click listener.
        if (currLoc.equals(viewLoc)) {
            tv.setTextColor(Color.argb(255, 208, 75, 28));
            tmp.setOnClickListener(null);


        } else {
            tv.setTextColor(Color.BLACK);
            tmp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vw) {
                    // The locale is applied to the device, the activity and the user setting
                    // before notifyDataSetChanged, so the redrawn rows read the new locale.
                    MMISUtils.setDeviceLocale(refFrag.get().getActivity().getApplicationContext(), viewLoc);
                    MMISUtils.updateActivityContextLocale(refFrag.get().getActivity(), viewLoc);
                    MMISUtils.setUserLocale(refFrag.get().getActivity().getApplicationContext(), viewLoc);
                    notifyDataSetChanged();

                    //all frag language updates
                    LanguageTabFragment fragment = refFrag == null ? null : refFrag.get();

                    if (fragment != null && fragment instanceof MMISTabLanguageSwitchInterface) {
                        MMISTabLanguageSwitchInterface fx = (MMISTabLanguageSwitchInterface) fragment;
                        fx.switchLanguage();
                    }
                }
            });
        }


        return tmp;
    }
}
