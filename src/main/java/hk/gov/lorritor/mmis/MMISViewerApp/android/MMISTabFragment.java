/*
 * Builds a bar of five tab buttons and keeps the highlight on whichever of the first four is
 * current. onAttach keeps the host activity in a weak reference when it implements
 * MMISTabInterface. A click on tabs one to four then reports a zero-based position to the host and
 * restyles all four, so only the clicked one looks selected. Under MMISMainActivity, the start tab
 * string sets the first highlight without notifying the host. The fifth button opens the portal in
 * a browser, and switchLanguage reloads the labels.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;

import java.lang.ref.WeakReference;

public class MMISTabFragment extends Fragment implements MMISTabLanguageSwitchInterface {

	public static final String MMIS_TAB_FRAGMENT_TAG = "MMIS_TAB_FRAGMENT_TAG";
	WeakReference<MMISTabInterface> refTab;
	
	/**
	 * Selected tabs get one fixed background and lose clickability, so the current tab cannot be
	 * chosen again; unselected ones get another background and become clickable.
	 */
	private void setTabSelected(RelativeLayout vw, boolean selected) {
		vw.setSelected(selected);
		if (selected) {
			vw.setBackgroundColor(Color.argb(255, 208, 75, 28));
			vw.setClickable(false);
		} else {
			vw.setBackgroundColor(Color.argb(255, 85, 85, 85));
			vw.setClickable(true);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mmis_tabs, container, false);
		final RelativeLayout btn1 = (RelativeLayout) view.findViewById(R.id.menu_tab1);
		final RelativeLayout btn2 = (RelativeLayout) view.findViewById(R.id.menu_tab2);
		final RelativeLayout btn3 = (RelativeLayout) view.findViewById(R.id.menu_tab3);
		final RelativeLayout btn4 = (RelativeLayout) view.findViewById(R.id.menu_tab4);
		final RelativeLayout btn5 = (RelativeLayout) view.findViewById(R.id.menu_tab5);
		// Unlike the other four buttons, this one needs no tab host.
		btn5.setOnClickListener(new OnClickListener() {
			
			/**
			 * starts browser intent
			 */
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = 
						new Intent(Intent.ACTION_VIEW, Uri.parse(MMISRetrievalUtils.PORTAL_BASE_URL));
				startActivity(browserIntent);
			}
		});
		btn1.setOnClickListener(new OnClickListener() {
			
			/**
			 * selects the first tab
			 */
			@Override
			public void onClick(View view) {
				Log.d("MMISDebug","click1");
				// With no host from onAttach, the click only logs and the highlight stays as it
				// was.
				if (refTab != null) {
					// Button one reports position 0, button two reports 1, and so on up to 3 for
					// button four.
					refTab.get().onTabSelected(0);
					setTabSelected(btn1, true);
					setTabSelected(btn2, false);
					setTabSelected(btn3, false);
					setTabSelected(btn4, false);
				}
			}
		});
		
		btn2.setOnClickListener(new OnClickListener() {
			
			/**
			 *   selects the second tab
			 */
			@Override
			public void onClick(View view) {
				Log.d("MMISDebug","click2");
				if (refTab != null) {
					refTab.get().onTabSelected(1);
					setTabSelected(btn1, false);
					setTabSelected(btn2, true);
					setTabSelected(btn3, false);
					setTabSelected(btn4, false);
				}
			}
		});
		
		btn3.setOnClickListener(new OnClickListener() {
			
			/**
			 *   selects the third tab
			 */
			@Override
			public void onClick(View view) {
				Log.d("MMISDebug","click3");
				if (refTab != null) {
					refTab.get().onTabSelected(2);
					setTabSelected(btn1, false);
					setTabSelected(btn2, false);
					setTabSelected(btn3, true);
					setTabSelected(btn4, false);
				}
			}
		});
		
		btn4.setOnClickListener(new OnClickListener() {
			
			/**
			 * selects the fourth tab
			 */
			@Override
			public void onClick(View view) {
				Log.d("MMISDebug","click4");
				if (refTab != null) {
					refTab.get().onTabSelected(3);
					setTabSelected(btn1, false);
					setTabSelected(btn2, false);
					setTabSelected(btn3, false);
					setTabSelected(btn4, true);
				}
			}
		});
		//set selected if started from a view link
		if (getActivity() instanceof MMISMainActivity) {
			// This runs after the listeners are set because setOnClickListener makes a view
			// clickable again. Start tab strings are one-based, so "2" highlights button two,
			// which a click reports as position 1; null or any other value leaves the layout's own
			// look.
			String tab = ((MMISMainActivity)getActivity()).getStartTab();
			Log.d("MMISDebug","starttag = " + tab);
		
			if ("1".equals(tab)) {
				setTabSelected(btn1, true);
				setTabSelected(btn2, false);
				setTabSelected(btn3, false);
				setTabSelected(btn4, false);	
				
			} else if ("2".equals(tab)) {
				setTabSelected(btn1, false);
				setTabSelected(btn2, true);
				setTabSelected(btn3, false);
				setTabSelected(btn4, false);	
			} else if ("3".equals(tab)) {
				setTabSelected(btn1, false);
				setTabSelected(btn2, false);
				setTabSelected(btn3, true);
				setTabSelected(btn4, false);	
			} else if ("4".equals(tab)) {
				setTabSelected(btn1, false);
				setTabSelected(btn2, false);
				setTabSelected(btn3, false);
				setTabSelected(btn4, true);	
			} 
		}
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof MMISTabInterface) {
			// The weak reference alone does not keep the activity reachable.
			refTab = new WeakReference<MMISTabInterface>((MMISTabInterface)activity);
		}
		super.onAttach(activity);
	}
	
	@Override
	public void switchLanguage() {
		// Labels are found through the activity rather than this fragment's view; any that are
		// missing are skipped, and the rest are reset from string resources in the current locale.
		TextView tab1 = (TextView) getActivity().findViewById(R.id.menu_tab_text1);
		TextView tab2 = (TextView) getActivity().findViewById(R.id.menu_tab_text2);
		TextView tab3 = (TextView) getActivity().findViewById(R.id.menu_tab_text3);
		TextView tab4 = (TextView) getActivity().findViewById(R.id.menu_tab_text4);
		if (tab1 != null) {
			tab1.setText(R.string.tab_text1);
		}
		if (tab2 != null) {
			tab2.setText(R.string.tab_text2);
		}
		if (tab3 != null) {
			tab3.setText(R.string.tab_text3);
		}
		if (tab4 != null) {
			tab4.setText(R.string.tab_text4);
		}
	}
	
}
