/*
 * Base class every test here extends: before each test it starts a ServiceServer, grants the
 * phone, contacts and call-log permissions, registers PhoneProvider and resets the app's
 * singletons; after it, the server is stopped. Subclasses seed data with bind, addContact and
 * addCall, open screens with launch, wait with idleUntil and read what the app did through
 * nextStarted and toast.
 */
package cn.belratec.voip;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.belratec.voip.stubs.PhoneProvider;
import cn.belratec.voip.stubs.ServiceServer;

/** Host for the tests: the stand-in server and providers, granted permissions, fresh app state. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	protected Application app;
	protected ServiceServer server;
	protected SharedPreferences prefs;

	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		// Lines Robolectric's SystemClock up with the wall clock that Calendar and LocalDate read,
		// so dates the tests derive from today agree with the time the app sees.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		server = new ServiceServer();
		server.start();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.MODIFY_AUDIO_SETTINGS);
		PhoneProvider.register(app);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// DataHelper and Global are singletons that outlive a test, so their filters and phone
		// state are reset; a dialpad filter left from an earlier test would hide rows here.
		DataHelper data = DataHelper.getInstance();
		data.calllogfilter = "";
		data.contactfilter = "";
		data.ignoreCallLogChange = false;
		DataHelper.vericodeSessionId = null;
		Global.getInstance(app).voipPhoneState = 0;
		Global.getInstance(app).incallInfo = new InCallInfo();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Runs the main looper and lets background threads work until the condition holds (5 s at most). */
	protected void idleUntil(BooleanSupplier condition) {
		// Each round advances the main looper by 100 ms of virtual time and sleeps 10 ms of real
		// time for background threads. After 500 rounds it gives up without failing, so callers
		// assert the condition afterwards; an interrupt returns at once, skipping the final idle.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		// Runs whatever is now due, even when the condition already held on entry.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity as the phone would: one that finishes in onCreate is not resumed. */
	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		// An activity that finished in onCreate is still returned, so tests can check isFinishing
		// and its toast.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	/** The activity started last, and so on back. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected String nextStartedClass() {
		Intent intent = nextStarted();
		// Short names are relative to the package, as in .ActivityRegisterStep1.
		return intent == null || intent.getComponent() == null ? null : intent.getComponent().getShortClassName();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A number bound on the server and in the app's preferences. */
	protected long bind(String phone, String balance) {
		long userid = server.addUser(phone, balance);
		// commit writes synchronously, so an activity launched right after reads the binding.
		prefs.edit().putLong("userid", userid).putString("usermo", phone).putString("balance", balance).commit();
		return userid;
	}

	protected void addContact(int id, String name, String number, int type) {
		ContentValues values = new ContentValues();
		values.put("contact_id", id);
		values.put("display_name", name);
		values.put("data1", number);
		values.put("data2", type);
		values.put("lookup", "lookup" + id);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	protected void addCall(String number, int type, long date) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		// Every call added here lasts 30 seconds and is marked not new.
		values.put(CallLog.Calls.DURATION, 30);
		values.put(CallLog.Calls.NEW, "0");
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}
}
