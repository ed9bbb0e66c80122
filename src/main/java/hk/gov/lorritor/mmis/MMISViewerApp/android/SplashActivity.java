/*
 * Shows a full-screen splash image picked by the user's locale, clears the stored session id, then
 * after a two-second delay starts MMISMainActivity and closes itself.
 */
package hk.gov.lorritor.mmis.MMISViewerApp.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISNetworkUtils;
import hk.gov.lorritor.mmis.MMISViewerApp.utils.MMISUtils;

import java.util.Locale;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE must be requested before setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);
        ImageView im = (ImageView) findViewById(R.id.splash_img_vw);
        // Traditional Chinese gets launch_tc and Simplified Chinese gets launch_sc; any other
        // locale keeps whatever image the splash_screen layout sets.
        if (MMISUtils.getUserLocale(getApplicationContext()).equals(Locale.TRADITIONAL_CHINESE)) {
            im.setImageResource(R.drawable.launch_tc);
        } else if (MMISUtils.getUserLocale(getApplicationContext()).equals(Locale.SIMPLIFIED_CHINESE)) {
            im.setImageResource(R.drawable.launch_sc);
        }
        MMISNetworkUtils.clearSessionId(getApplicationContext());
        // The Handler is created on the UI thread, so the Runnable runs there after 2000 ms, where
        // starting an activity is allowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent tmp = new Intent();
                tmp.setComponent(new ComponentName(SplashActivity.this.getPackageName(), MMISMainActivity.class.getName()));
                SplashActivity.this.startActivity(tmp);
                // Finishing removes the splash from the back stack, so pressing Back in the main
                // activity does not return here.
                SplashActivity.this.finish();
            }
        }, 2000L);
    }
}
