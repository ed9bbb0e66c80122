/*
 * Shared base for the screens opened from the More tab menu. On attach it keeps weak references to
 * the host activity, if the activity implements the tab or title-bar interfaces. Subclasses pass
 * their back bar to setBackBarOnclick and call resetTitle after inflating their view. A click on
 * the back bar runs addtlActionOnBackBefore, records the More menu tag as the current tab, swaps
 * the menu fragment back into R.id.main_frame and then runs addtlActionOnBackAfter. switchLanguage
 * restores the More tab title, and subclasses extend it.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android.more;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTabLanguageSwitchInterface;
import hk.gov.lorritor.mmis.MMISViewerApp.android.MMISTitleBarHolder;
import hk.gov.lorritor.mmis.MMISViewerApp.android.R;

import java.lang.ref.WeakReference;

public class BaseMoreTabFragment extends Fragment implements MMISTabLanguageSwitchInterface {

    /**
     * Set only when the host activity implements MMISTabInterface and null otherwise, so readers
     * in this class check for null before calling get(); being weak, it does not keep a destroyed
     * activity alive.
     */
    WeakReference<MMISTabInterface> refTab;
    /**
     * Set only when the host activity implements MMISTitleBarHolder; resetTitle and switchLanguage
     * skip the title update while it is null or cleared.
     */
    WeakReference<MMISTitleBarHolder> refTitleBar;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MMISTabInterface) {
            refTab = new WeakReference<MMISTabInterface>((MMISTabInterface) activity);
        }
        if (activity instanceof MMISTitleBarHolder) {
            refTitleBar = new WeakReference<MMISTitleBarHolder>((MMISTitleBarHolder) activity);
        }
    }


    /**
     * Empty hook that subclasses override; it runs first on a back-bar click, with the clicked bar
     * as vw.
     */
    protected void addtlActionOnBackBefore(View vw) {
    }

    /**
     * Empty hook that subclasses override; it runs last on a back-bar click, even when no tab
     * holder was found and no transaction was committed.
     */
    protected void addtlActionOnBackAfter(View vw) {
    }

    protected void setBackBarOnclick(View vw) {
        vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                addtlActionOnBackBefore(vw);
                // Reuses the menu fragment if the fragment manager still holds one under
                // MORE_FRAGMENT_TAG, and builds a fresh MoreTabFragment otherwise.
                Fragment fg = getFragmentManager().findFragmentByTag(MoreTabFragment.MORE_FRAGMENT_TAG);
                if (fg == null) {
                    Log.d("mmisdev", "recreate HighlightGridFragment");
                    fg = new MoreTabFragment();
                }
                MMISTabInterface mmisti = refTab == null ? null : refTab.get();
                // With no live tab holder, nothing is navigated, but both hooks still run.
                if (mmisti != null) {
                    mmisti.setCurrentTabTag(MoreTabFragment.MORE_FRAGMENT_TAG);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_frame, fg, MoreTabFragment.MORE_FRAGMENT_TAG);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // Putting this replacement on the back stack means the system Back key undoes
                    // it and brings the subscreen back.
                    ft.addToBackStack(null);
                    ft.commit();
                }
                addtlActionOnBackAfter(vw);
            }
        });
    }

    protected void resetTitle() {
        // Sets the More tab title; it does nothing when the host is gone or is not a title-bar
        // holder.
        MMISTitleBarHolder holder = refTitleBar == null ? null : refTitleBar.get();
        if (holder != null) {
            holder.setBarTitle(R.string.title_tab4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);


    }

    @Override
    public void switchLanguage() {
        //override when needed
        MMISTitleBarHolder holder = refTitleBar == null ? null : refTitleBar.get();
        if (holder != null) {
            holder.setBarTitle(R.string.title_tab4);
        }
    }

}
