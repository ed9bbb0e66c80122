/*
 * Menu screen of the More tab. Its four rows open the language, contact, about-us and access-help
 * screens. Each row replaces the contents of R.id.main_frame with a new fragment, records that
 * fragment's tag as the current tab and puts the change on the back stack. Like
 * BaseMoreTabFragment, it keeps weak references to the host's tab and title interfaces from
 * onAttach. It sets the More title when its view is built and when the language switches.
 * Subscreens come back here through setBackBarOnclick, which looks this fragment up by
 * MORE_FRAGMENT_TAG.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTitleBarHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MoreAboutUsFragment;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;

import java.lang.ref.WeakReference;

/**
 * A simple {@link Fragment} subclass.
 */
public class MoreTabFragment extends Fragment implements MMISTabLanguageSwitchInterface {

    /**
     * Tag under which this menu is registered when a subscreen returns to it; BaseMoreTabFragment
     * looks it up with this tag and also passes it as the current tab tag.
     */
    public static final String MORE_FRAGMENT_TAG = "MORE_FRAGMENT_TAG";
    /**
     * Set in onAttach only when the host implements MMISTabInterface; the row click handlers call
     * get() on it directly.
     */
    WeakReference<MMISTabInterface> refTab;
    WeakReference<MMISTitleBarHolder> refTitleBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.more_screen, container, false);

        RelativeLayout rl1 = (RelativeLayout) view.findViewById(R.id.more_lang_rl);
        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                // Records the language screen as the current tab, then replaces the frame with a
                // newly built LanguageTabFragment under its own tag.
                refTab.get().setCurrentTabTag(LanguageTabFragment.LANGUAGE_TAB_FRAGMENT_TAG);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                LanguageTabFragment fragment = new LanguageTabFragment();
                ft.replace(R.id.main_frame, fragment, LanguageTabFragment.LANGUAGE_TAB_FRAGMENT_TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Back-stack entry so the system Back key returns from the language screen to this
                // menu.
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        RelativeLayout rl4 = (RelativeLayout) view.findViewById(R.id.more_contact_rl);
        rl4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                // Same sequence for the contact screen: tag recorded first, then a new
                // ContactUsTabFragment replaces the frame and the change goes on the back stack.
                refTab.get().setCurrentTabTag(ContactUsTabFragment.CONTACT_US_TAB_FRAGMENT_TAG);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ContactUsTabFragment fragment = new ContactUsTabFragment();
                ft.replace(R.id.main_frame, fragment, ContactUsTabFragment.CONTACT_US_TAB_FRAGMENT_TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        RelativeLayout rl2 = (RelativeLayout) view.findViewById(R.id.more_about_rl);
        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                // Same sequence for the about-us screen, using MoreAboutUsFragment's tag and a new
                // instance.
                refTab.get().setCurrentTabTag(MoreAboutUsFragment.MORE_ABOUT_US_FRAGMENT_TAG);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                MoreAboutUsFragment fragment = new MoreAboutUsFragment();
                ft.replace(R.id.main_frame, fragment, MoreAboutUsFragment.MORE_ABOUT_US_FRAGMENT_TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
            }
        });


        RelativeLayout rl3 = (RelativeLayout) view.findViewById(R.id.more_access_rl);
        rl3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                // Same sequence for the access-help screen, using MoreAccessFragment's tag and a
                // new instance.
                refTab.get().setCurrentTabTag(MoreAccessFragment.MORE_ACCESS_FRAGMENT_TAG);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                MoreAccessFragment fragment = new MoreAccessFragment();
                ft.replace(R.id.main_frame, fragment, MoreAccessFragment.MORE_ACCESS_FRAGMENT_TAG);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commit();
            }
        });


        // Sets the More title while the view is built; it does nothing if the host is not a
        // title-bar holder or is gone.
        MMISTitleBarHolder holder = refTitleBar == null ? null : refTitleBar.get();
        if (holder != null) {
            holder.setBarTitle(R.string.title_tab4);
        }
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so both references are in place before the title is
        // set and before any row can be clicked.
        if (activity instanceof MMISTabInterface) {
            refTab = new WeakReference<MMISTabInterface>((MMISTabInterface) activity);
        }
        if (activity instanceof MMISTitleBarHolder) {
            refTitleBar = new WeakReference<MMISTitleBarHolder>((MMISTitleBarHolder) activity);
        }
    }

    @Override
    public void switchLanguage() {

        // On a language switch only the bar title is reset here, using the same string as when the
        // view was built.
        MMISTitleBarHolder holder = refTitleBar == null ? null : refTitleBar.get();
        if (holder != null) {
            holder.setBarTitle(R.string.title_tab4);
        }
    }

}
