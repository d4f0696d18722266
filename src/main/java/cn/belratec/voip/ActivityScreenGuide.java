/*
 * First-run guide: taps on the flipper step through its pages, and the start button clears the
 * firstrun flag in the default preferences, opens the splash screen and closes itself.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ViewFlipper;

/** First-run guide: a tap shows the next page; the start button marks the guide as seen. */
public class ActivityScreenGuide extends Activity {

	private static final String TAG = "ActivityScreenGuide";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		setContentView(R.layout.screen_guide);

		final ViewFlipper flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		flipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showNext wraps from the last page to the first, so tapping never ends the guide;
				// only the button does.
				flipper.showNext();
			}
		});

		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// commit writes synchronously, so the flag is saved before the splash screen
				// starts.
				PreferenceManager.getDefaultSharedPreferences(ActivityScreenGuide.this).edit()
						.putBoolean("firstrun", false).commit();
				Utils.startActivityInAnimation(ActivityScreenGuide.this,
						new Intent(ActivityScreenGuide.this, ActivityScreenSplash.class));
				finish();
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Must follow super.finish() so the fade replaces the default exit animation.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void log(String text) {
		Log.e(TAG, text);
	}
}
