/*
 * Shows the main menu after bringing the device locale in line with the user's saved one. The menu
 * has a localized title image and two links, one to MMISMainActivity and one to the portal site in
 * a browser. Pressing back notifies the native-extension context, when there is one, before
 * closing.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.adobe.fre.FREContext;

import hk.gov.lorritor.mmis.MMISViewerApp.ane.ViewerAppANE;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISRetrievalUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.util.Locale;

public class MainMenuActivity extends Activity {
	
	/**
	 * Status code and description sent to the native-extension context when back is pressed.
	 */
	public static final String ANE_STATUS_CLOSE = "ANE_STATUS_CLOSE";
	public static final String ANE_STATUS_CLOSE_DESC = "Closing native applicatin";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Locale currLocale = MMISUtils.getDeviceLocale(getApplicationContext());
		Locale userLocale = MMISUtils.getUserLocale(getApplicationContext());
		
		
		
		// The locale is fixed before setContentView so that the inflated layout and its strings
		// use the user's locale.
		if (!currLocale.equals(userLocale)) {
			MMISUtils.setDeviceLocale(getApplicationContext(), userLocale);
			MMISUtils.updateActivityContextLocale(this, userLocale);
			MMISUtils.setUserLocale(getApplicationContext(), userLocale);
		} 
		Log.d("MMISDebug", String.valueOf(getResources().getDisplayMetrics().xdpi));
		Log.d("MMISDebug", String.valueOf(getResources().getDisplayMetrics().ydpi));
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				 			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main_menu);
		ImageView im = (ImageView) findViewById(R.id.imv_main_menu_title);
		// Only the two Chinese locales swap the title image; any other locale keeps the layout's
		// own image.
		if (MMISUtils.getUserLocale(getApplicationContext()).equals(Locale.TRADITIONAL_CHINESE)) {
			im.setImageResource(R.drawable.main_menu_ttl_img_tc);
		} else if (MMISUtils.getUserLocale(getApplicationContext()).equals(Locale.SIMPLIFIED_CHINESE)) {
			im.setImageResource(R.drawable.main_menu_ttl_img_sc);
		}
		
		findViewById(R.id.main_menu_app_link).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Starts MMISMainActivity explicitly by component and finishes the menu, so
				// pressing back from there does not return here.
				Intent tmp = new Intent();
				tmp.setComponent(new ComponentName(
						getPackageName(), 
						MMISMainActivity.class.getName()));
				startActivity(tmp);
				finish();
			}
		});
		findViewById(R.id.main_menu_site_link).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = 
						new Intent(Intent.ACTION_VIEW, Uri.parse(MMISRetrievalUtils.PORTAL_BASE_URL));
				startActivity(browserIntent);
			}
		});
	}
	
	
	@Override
	public void onBackPressed() {
		FREContext ctx = ViewerAppANE.getFREContext();
		if (ctx != null) {
			// The event is queued asynchronously. The current thread then waits up to 100 ms
			// inside a block that holds its own monitor, as wait requires.
			ctx.dispatchStatusEventAsync(ANE_STATUS_CLOSE, ANE_STATUS_CLOSE_DESC);
			try {
				synchronized (Thread.currentThread()) {
					Thread.currentThread().wait(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.i("ANELog", "backPressed");		
		finish();
		super.onBackPressed();
	}
}
