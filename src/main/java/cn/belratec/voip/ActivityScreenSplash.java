/*
 * Shows the splash screen, using a background image file named in preferences when one is set. On
 * first run it opens the guide instead and finishes at once. Otherwise, half a second after each
 * onResume, the handler runs continueInit on the UI thread. That starts the contacts query,
 * initialises Global, shows the version and starts a three-second timer. When the timer ends,
 * ActivityMain opens, ActivityRegisterStep1 is opened on top of it if no "userid" is stored, and
 * the splash closes.
 */
package cn.belratec.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ActivityScreenSplash extends Activity {
	private CountDownTimer countDownTimer;
	private TextView tvVersion;
	private LinearLayout layout;
	private SharedPreferences preference = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		log("onCreate()");

		setContentView(R.layout.screen_splash);

		preference = PreferenceManager.getDefaultSharedPreferences(this);

		// The flag defaults to true when the key is absent; nothing in this class sets it to
		// false.
		boolean firstrun = preference.getBoolean("firstrun", true);
		if (firstrun) {
			Intent intent = new Intent(this, ActivityScreenGuide.class);
			Utils.startActivityInAnimation(ActivityScreenSplash.this, intent);
			// onCreate continues after this, but finishing makes the delayed handler skip
			// continueInit, so the main screen is never opened from here.
			finish(false);
		}

		tvVersion = (TextView) findViewById(R.id.tv_version);
		layout = (LinearLayout) findViewById(R.id.layoutsplash);
		loadNewImage();
	}

	@Override
	protected void onResume() {
		super.onResume();

		log("onResume()");
		
		// 使 onResume() 过后不会马上执行 continueInit()，而是 0.5秒 后才执行
		new Thread() {
			@Override
			public void run() {
				SystemClock.sleep(500);
				// mHandler is created on the main thread during construction, so continueInit runs
				// on the UI thread even though this message comes from a worker thread.
				mHandler.sendEmptyMessage(WHAT_CONTINUE_INIT);
			}
		}.start();
	}
	
	private final int WHAT_CONTINUE_INIT = 101;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message comes half a second after onResume, by which time back may have closed
			// the splash.
			if (!isFinishing()) {
				continueInit();
			}
		}
	};
	
	private void continueInit() {
		DataHelper.getInstance().queryContacts(this);
		
		Global.getInstance(this);
		Global.splashLoaded = true;
		
		tvVersion.setText("V" + Utils.getVersionName(this) + "\n" + getResources().getString(R.string.company_name));

		// Three seconds after initialisation, finish(true) opens the next screens; onDestroy
		// cancels the timer if the splash closes first.
		countDownTimer = new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				finish(true);
			}
		};
		countDownTimer.start();
	}

	@SuppressLint("NewApi")
	private void loadNewImage() {
		// The key holds the name of a file in the app's private storage; an empty value keeps the
		// layout's own background.
		String fileName = preference.getString("new_splash_screen_img_url", "");
		if (!TextUtils.isEmpty(fileName)) {
			InputStream is;
			try {
				is = this.openFileInput(fileName);
				Drawable drawable = Drawable.createFromStream(is, null);
				// setBackground exists only from Jelly Bean; older versions use
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					layout.setBackground(drawable);
				} else {
					layout.setBackgroundDrawable(drawable);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A "userid" of 0, also the default when the key is absent, means no account is bound, so the
	 * registration flow opens.
	 */
	protected void chkIfReg() {
		long userid = preference.getLong("userid", 0);
		if (userid == 0) {
			Intent intent = new Intent(this, ActivityRegisterStep1.class);
			Utils.startActivityInAnimation(ActivityScreenSplash.this, intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	private void finish(boolean chkIfReg) {
		if (chkIfReg) {
			Intent intent = new Intent(this, ActivityMain.class);
			Utils.startActivityInAnimation(ActivityScreenSplash.this, intent);
			// The registration screen is started after ActivityMain, so it appears on top and
			// ActivityMain is what is left when it closes.
			chkIfReg();
		}
		finish();
	}

	@Override
	public void finish() {
		super.finish();

		// Applies to both finish paths, including the first-run one, so every exit from the splash
		// fades.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void log(String string) {
		Log.e(getClass().getSimpleName(), string);
	}
}
