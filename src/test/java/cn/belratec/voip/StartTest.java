/*
 * Checks the app's start in three cases. On a first run, the splash hands over to the guide, and
 * the guide's start button clears "firstrun" and returns to the splash. On later runs, the splash
 * shows the version and company name, then starts the registration step and the main screen. An
 * image that ServiceMain fetches on the download action becomes the splash background. The
 * later-run tests write "firstrun" as false before launching, because the splash branches on it.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class StartTest extends Harness {
	@Test
	public void firstRunShowsTheGuideWhoseStartButtonReturnsToTheSplash() {
		launch(ActivityScreenSplash.class);
		assertEquals(".ActivityScreenGuide", nextStartedClass());

		ActivityScreenGuide guide = launch(ActivityScreenGuide.class);
		guide.findViewById(R.id.btn_start).performClick();
		assertFalse(prefs.getBoolean("firstrun", true));
		assertEquals(".ActivityScreenSplash", nextStartedClass());
		// After the click, the guide is finishing, so the splash it started does not stack above a
		// live guide.
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterRunShowsVersionAndOpensMainAndBindingWhenNotBound() {
		prefs.edit().putBoolean("firstrun", false).commit();
		ActivityScreenSplash splash = launch(ActivityScreenSplash.class);
		TextView version = splash.findViewById(R.id.tv_version);
		// The version text is filled in after launch, so the test waits until it is non-empty
		// before comparing the whole string.
		idleUntil(() -> version.getText().length() > 0);
		assertEquals("V1.0.0\n" + app.getString(R.string.company_name), version.getText().toString());
		idleUntil(splash::isFinishing);
		assertEquals(".ActivityRegisterStep1", nextStartedClass());
		assertEquals(".ActivityMain", nextStartedClass());
	}

	@Test
	public void splashShowsTheImageThatTheServiceDownloaded() throws Exception {
		prefs.edit().putBoolean("firstrun", false).commit();
		// The bytes are registered under the same path that the url extra below names, and the
		// stored preference keeps only the last segment of that path.
		server.putFile("/files/splash.png", java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"));
		ServiceMain service = org.robolectric.Robolectric.setupService(ServiceMain.class);
		service.onStartCommand(new android.content.Intent("cn.belratec.voip.action.download_splash_screen_image")
				.putExtra("url", "http://voip-service.example/files/splash.png"), 0, 1);
		// The test waits until the service has written the preference, since the download is not
		// done when onStartCommand returns.
		idleUntil(() -> prefs.contains("new_splash_screen_img_url"));
		assertEquals("splash.png", prefs.getString("new_splash_screen_img_url", null));

		ActivityScreenSplash splash = launch(ActivityScreenSplash.class);
		assertNotNull(splash.findViewById(R.id.layoutsplash).getBackground());
	}
}
