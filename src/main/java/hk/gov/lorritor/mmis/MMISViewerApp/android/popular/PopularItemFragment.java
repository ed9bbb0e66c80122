package hk.gov.lorritor.mmis.MMISViewerApp.android.popular;

import android.app.Fragment;

/**
 * Fragment for the "POPULAR_ITEM_FRAGMENT_TAG" tag of MMISMainActivity.getNewFragment. No tab maps
 * to that tag, so it has no content of its own.
 */
public class PopularItemFragment extends Fragment {
}
