/*
 * Exercises the call-back flow. Dialing opens the in-call screen, which checks the user, balance
 * and network with the server and shows a window-manager layer with the callee's contact details.
 * Phone-state changes fed through the shadow TelephonyManager move Global's voipPhoneState: 1
 * while waiting, 2 once the call-back rings, and 0 after hang-up or idle. The answered call-back
 * is rewritten in the call log as an outgoing call to the dialed number. Each test creates a fresh
 * ServiceMain, binds it in place of the real service, and destroys it afterwards.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class CallTest extends Harness {
	private static final String CALLED = "13912345678";
	/**
	 * Created for each test; the in-call screen binds to this instance.
	 */
	private ServiceMain service;

	@Before
	public void startService() {
		// A static flag outlives a test within one JVM, so it is cleared before each new service
		// is created.
		ServiceMain.observerDone = false;
		service = Robolectric.setupService(ServiceMain.class);
		// Makes bindService for ServiceMain hand back this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMain.class),
				service.onBind(null));
	}

	@After
	public void stopService() {
		service.onDestroy();
	}

	private ActivityIncallScreen dial(String number) {
		// Utils.call records a start intent, and the screen is launched from it.
		Utils.call(app, number);
		return launch(ActivityIncallScreen.class, nextStarted());
	}

	private Global global() {
		return Global.getInstance(app);
	}

	/** The in-call layer the screen added to the window manager, or null. */
	private View layer() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			// Only the in-call layer contains a hang-up view, which picks it out among other
			// windows.
			if (v.findViewById(R.id.tv_hang_up) != null) {
				return v;
			}
		}
		return null;
	}

	/** "type number name" of each call-log row, oldest first. */
	private String calls() {
		StringBuilder rows = new StringBuilder();
		// Sorted by _id, so rows come out in insertion order.
		try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { "type", "number", "name" }, null, null, "_id")) {
			while (c.moveToNext()) {
				// Type 2 is CallLog.Calls.OUTGOING_TYPE; a row reads like "2 13912345678 王小明;".
				rows.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(';');
			}
		}
		return rows.toString();
	}

	private void setCallState(int state, String number) {
		// The shadow also notifies registered phone-state listeners, which is what drives the
		// service in these tests.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
	}

	@Test
	public void boundUserGetsTheCallBackAndHangingUpLogsTheUnansweredCall() {
		long userid = bind("13800000000", "12.5");
		// The stored number has spaces but still matches the dialed digits, and the layer shows it
		// as stored.
		addContact(1, "王小明", "139 1234 5678", 2);
		ActivityIncallScreen screen = dial(CALLED);
		assertEquals(1, global().voipPhoneState);
		View layer = layer();
		TextView name = layer.findViewById(R.id.tv_number);
		// The server's balance 12.5 is stored reformatted to two decimals, as 12.50.
		idleUntil(() -> "王小明".contentEquals(name.getText()) && "12.50".equals(prefs.getString("balance", null)));
		assertEquals("王小明", name.getText().toString());
		assertEquals("139 1234 5678", ((TextView) layer.findViewById(R.id.tv_location)).getText().toString());
		assertEquals("12.50", prefs.getString("balance", null));
		assertEquals(CALLED, prefs.getString("phone_num", null));

		// After 1.5 s no refusal dialog has appeared, and the screen is still waiting for the
		// call-back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1, global().voipPhoneState);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(screen.isFinishing());

		layer.findViewById(R.id.tv_hang_up).performClick();
		// Hanging up resets the state synchronously; closing the screen and logging the call
		// follow asynchronously.
		assertEquals(0, global().voipPhoneState);
		idleUntil(() -> screen.isFinishing() && !calls().isEmpty());
		assertTrue(screen.isFinishing());
		// The unanswered call is logged as one outgoing row for the dialed number, with the
		// contact's name.
		assertEquals("2 " + CALLED + " 王小明;", calls());
		assertTrue(server.hangUp(userid, 30));
	}

	@Test
	public void answeredCallBackIsLoggedAsTheOutgoingCallAndIdleEndsIt() {
		bind("13800000000", "12.5");
		addContact(1, "王小明", CALLED, 2);
		addContact(2, "李四", "13711112222", 2);
		ActivityIncallScreen screen = dial(CALLED);
		idleUntil(() -> "12.50".equals(prefs.getString("balance", null)) && prefs.contains("contact_name"));

		// The call-back rings from a number unrelated to the callee; this moves the state to 2 and
		// stores the connected time in both Global and the preferences.
		setCallState(TelephonyManager.CALL_STATE_RINGING, "02088886666");
		assertEquals(2, global().voipPhoneState);
		long connected = global().incallInfo.connectedTimeStamp;
		assertTrue(connected > 0);
		assertEquals(connected, prefs.getLong("call_connected_time", 0));
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		// The system's incoming row for the call-back is replaced by one outgoing row for the
		// dialed number.
		addCall("02088886666", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
		idleUntil(() -> calls().startsWith("2 "));
		assertEquals("2 " + CALLED + " 王小明;", calls());

		// A second ring while already at state 2 changes neither the state nor the log.
		setCallState(TelephonyManager.CALL_STATE_RINGING, "13711112222");
		assertEquals(2, global().voipPhoneState);
		assertFalse(DataHelper.getInstance().ignoreCallLogChange);
		assertEquals("2 " + CALLED + " 王小明;", calls());

		// Cleared so the check below sees only broadcasts caused by going idle.
		shadowOf(app).clearBroadcastIntents();
		// Idle ends the call: the state returns to 0, the sound is stopped and the screen closes.
		setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertEquals(0, global().voipPhoneState);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.belratec.voip.action.stop_sound".equals(i.getAction())));
		idleUntil(screen::isFinishing);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void emptyShortAndFreephoneNumbersAreRefusedAtOnce() {
		bind("13800000000", "12.5");
		// Empty input, too few digits, and a 400/800 prefix are each refused locally with a toast,
		// and the screen closes.
		String[][] cases = { { "", "请输入号码！" }, { "138001", "号码太短！如果呼叫固定电话，请输入区号！" },
				{ "4008001234", "无法拨打400或800电话！" } };
		for (String[] c : cases) {
			ActivityIncallScreen screen = dial(c[0]);
			assertEquals(c[1], toast());
			assertTrue(screen.isFinishing());
			assertEquals(0, global().voipPhoneState);
		}
	}

	/** Dials, waits for the refusal dialog, confirms it; returns its message. */
	private String refusal() {
		// Kept so that a dialog left by an earlier refusal in the same test is not taken for this
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		ActivityIncallScreen screen = dial(CALLED);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, dialog);
		// A refused call never adds the in-call layer.
		assertNull(layer());
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued dismiss handling, which closes the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		return message;
	}

	@Test
	public void refusedCallBackShowsWhyInADialogThatClosesTheScreen() {
		// The server refuses a zero balance; the balance it reports is still stored, as 0.00.
		bind("13800000000", "0");
		assertEquals("余额不足,请充值后再使用。", refusal());
		assertEquals("0.00", prefs.getString("balance", null));

		// A userid the server does not know brings its own refusal message.
		prefs.edit().putLong("userid", 987654321L).commit();
		assertEquals("用户不存在", refusal());

		// Offline, the message is the network hint.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(app.getString(R.string.network_not_avail_hint), refusal());
	}

	@Test
	public void unboundUserIsSentToBinding() {
		// With no bound user, the screen sends the user to binding step one instead of calling.
		ActivityIncallScreen screen = dial(CALLED);
		assertEquals(".ActivityRegisterStep1", nextStartedClass());
		assertTrue(screen.isFinishing());
		assertEquals(0, global().voipPhoneState);
	}
}
