/*
 * Drives phone-number binding end to end under Robolectric against the fake server. Step one
 * checks the number and stores it in the usermo_input preference. Step two asks the server for a
 * texted code and binds with it. A bind shows up as a positive userid, the usermo and balance
 * preferences, a success toast and a user_info broadcast. Other tests bind through an SMS the user
 * sends to the server, or through the service reading the incoming code SMS itself. A short or
 * wrong code, a reply without a user id, or no network each leave userid at 0.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BindTest extends Harness {
	/**
	 * Eleven digits, the length step one accepts; the fake server also records the code it texts
	 * under this number.
	 */
	private static final String PHONE = "13912345678";
	private static final String OK_TOAST = "恭喜，绑定手机号成功！";

	/** Step 2 opened for PHONE, after the server answered with a session. */
	private ActivityRegisterStep2 stepTwoWithCode() {
		// Step two reads the number from usermo_input when it starts, so it must be written before
		// launch; commit() makes the write visible at once.
		prefs.edit().putString("usermo_input", PHONE).commit();
		ActivityRegisterStep2 step2 = launch(ActivityRegisterStep2.class);
		View layout = step2.findViewById(R.id.layout_send_sms);
		// Waiting here means callers act on an open session instead of racing the code request.
		idleUntil(() -> layout.getVisibility() == View.VISIBLE);
		return step2;
	}

	private String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void stepOneStoresAnElevenDigitNumberAndOpensStepTwo() {
		ActivityRegisterStep1 step1 = launch(ActivityRegisterStep1.class);
		((TextView) step1.findViewById(R.id.et_phone_num)).setText(PHONE);
		// On this screen btn_del submits the number.
		step1.findViewById(R.id.btn_del).performClick();
		assertEquals(PHONE, prefs.getString("usermo_input", null));
		assertEquals(".ActivityRegisterStep2", nextStartedClass());
		assertTrue(step1.isFinishing());
	}

	@Test
	public void stepOneRejectsANumberNotOfElevenDigits() {
		ActivityRegisterStep1 step1 = launch(ActivityRegisterStep1.class);
		((TextView) step1.findViewById(R.id.et_phone_num)).setText("1391234567");
		step1.findViewById(R.id.btn_del).performClick();
		assertEquals("请输入有效的手机号码！", toast());
		// On rejection nothing is stored or started, and the screen stays open.
		assertFalse(prefs.contains("usermo_input"));
		assertNull(nextStarted());
		assertFalse(step1.isFinishing());
	}

	@Test
	public void stepTwoCountsDownAndBindsWithTheTextedCode() {
		ActivityRegisterStep2 step2 = stepTwoWithCode();
		Button enter = step2.findViewById(R.id.btn_enter);
		// While a code is outstanding, the resend button shows a countdown ending in this suffix
		// and is disabled.
		idleUntil(() -> enter.getText().toString().endsWith("秒 后可重新发送"));
		assertTrue(enter.getText().toString().endsWith("秒 后可重新发送"));
		assertFalse(enter.isEnabled());

		((TextView) step2.findViewById(R.id.et_vericode)).setText(server.lastCode(PHONE));
		step2.findViewById(R.id.btn_del).performClick();
		// The bind completes asynchronously; a stored userid above 0 marks its end.
		idleUntil(() -> prefs.getLong("userid", 0) > 0);
		long userid = prefs.getLong("userid", 0);
		assertEquals(PHONE, prefs.getString("usermo", null));
		// The balance is the server's figure for the new user, kept as a two-decimal string.
		assertEquals("5.00", prefs.getString("balance", null));
		assertEquals("5.00", server.balance(userid));
		assertEquals(OK_TOAST, toast());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.belratec.voip.action.user_info".equals(i.getAction())));
		assertTrue(step2.isFinishing());
	}

	@Test
	public void stepTwoRejectsAShortCodeAndAWrongCodeBindsNothing() {
		ActivityRegisterStep2 step2 = stepTwoWithCode();
		TextView code = step2.findViewById(R.id.et_vericode);
		Button done = step2.findViewById(R.id.btn_del);
		// Five digits fail the local check before any request is made, so the button stays
		// enabled.
		code.setText("12345");
		done.performClick();
		assertEquals("请输入有效的验证码", toast());
		assertTrue(done.isEnabled());

		// Picks a six-digit code sure to differ from the issued one: 999999 if the server issued
		// 000000, otherwise 000000.
		code.setText("000000".equals(server.lastCode(PHONE)) ? "999999" : "000000");
		done.performClick();
		// A wrong code closes step two after the server refuses it; the toast gives the reason in
		// brackets and no userid is stored.
		idleUntil(step2::isFinishing);
		assertEquals("很抱歉，绑定手机号失败（验证码错误）！", toast());
		assertEquals(0, prefs.getLong("userid", 0));
	}

	@Test
	public void stepTwoTakesAnOkReplyWithoutAUserIdForAFailure() throws Exception {
		ActivityRegisterStep2 step2 = stepTwoWithCode();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer faulty = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		faulty.createContext("/", ex -> {
			// Status OK and a message, but the third field, where the user id would be, is empty;
			// the number and the balance follow.
			byte[] body = "OK,已处理,,13912345678,5.00".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		faulty.start();
		// Pointing http.proxyPort here makes this handler answer the bind request; the toast below
		// carries this reply's message, which shows the request reached it.
		System.setProperty("http.proxyPort", String.valueOf(faulty.getAddress().getPort()));
		try {
			((TextView) step2.findViewById(R.id.et_vericode)).setText(server.lastCode(PHONE));
			step2.findViewById(R.id.btn_del).performClick();
			idleUntil(step2::isFinishing);
		} finally {
			// Stopped in finally so that a failed wait does not leave the port bound.
			faulty.stop(0);
		}
		// A reply without a user id counts as a failure, and its second field becomes the reason
		// in the toast.
		assertEquals("很抱歉，绑定手机号失败（已处理）！", toast());
		assertFalse(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.belratec.voip.action.user_info".equals(i.getAction())));
	}

	@Test
	public void stepTwoWithoutNetworkToastsAndOffersToAskAgain() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the same network can be restored later in the test.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network is how the app sees being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		prefs.edit().putString("usermo_input", PHONE).commit();
		ActivityRegisterStep2 step2 = launch(ActivityRegisterStep2.class);
		Button enter = step2.findViewById(R.id.btn_enter);
		// Offline, no code is requested; the button switches to the re-request label and is
		// enabled.
		idleUntil(() -> "重新获取".equals(enter.getText().toString()));
		assertEquals("重新获取", enter.getText().toString());
		assertTrue(enter.isEnabled());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.network_not_avail_hint)));
		assertNull(server.lastCode(PHONE));

		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, the same button requests a code, which the server then records.
		enter.performClick();
		idleUntil(() -> server.lastCode(PHONE) != null);
		assertTrue(server.lastCode(PHONE) != null);
	}

	@Test
	public void bindBySmsComposesTheSessionAndTheServicePollsUntilBound() {
		ActivityRegisterStep2 step2 = stepTwoWithCode();
		// btn_send_sms hands over to the SMS composer and closes step two.
		step2.findViewById(R.id.btn_send_sms).performClick();
		assertTrue(step2.isFinishing());
		Intent composer = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, composer.getAction());
		assertEquals("smsto:13800000000", composer.getDataString());
		String body = composer.getStringExtra("sms_body");
		assertTrue(body.endsWith("【请勿修改】"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("cn.belratec.voip.action.chk_sms_register", started.getAction());
		String sid = started.getStringExtra("vericode_session_id");
		// The body is MSBase64Coder.encodeString of "sid=" plus the session id the service was
		// started with, followed by the do-not-modify suffix.
		assertEquals(MSBase64Coder.encodeString("sid=" + sid) + "【请勿修改】", body);

		// Stands in for the user sending the composed text, so the server can match it to the
		// session.
		assertTrue(server.deliverSms(PHONE, body));
		ServiceMain service = Robolectric.setupService(ServiceMain.class);
		// Robolectric only records startService intents, so the recorded intent is delivered by
		// hand to a created service.
		service.onStartCommand(started, 0, 1);
		idleUntil(() -> prefs.getLong("userid", 0) > 0);
		assertEquals(PHONE, prefs.getString("usermo", null));
		assertEquals("5.00", server.balance(prefs.getLong("userid", 0)));
	}

	@Test
	public void smsCodeWithoutASessionOpensStepTwoFilledIn() {
		// Creates the service that handles the incoming code SMS below.
		Robolectric.setupService(ServiceMain.class);
		// Carries a six-digit code while no session is open, since step two was never launched.
		app.sendBroadcast(sms("【飞讯语音】您的验证码为：123456。"));
		idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		assertEquals(".ActivityRegisterStep2", intent.getComponent().getShortClassName());
		// The code is taken from the message text and passed on as the vercode extra.
		assertEquals("123456", intent.getStringExtra("vercode"));

		prefs.edit().putString("usermo_input", PHONE).commit();
		// Launched with the service's intent, so step two starts with the code filled in.
		ActivityRegisterStep2 step2 = launch(ActivityRegisterStep2.class, intent);
		idleUntil(() -> "重新获取".equals(text(step2, R.id.btn_enter)));
		assertEquals("123456", text(step2, R.id.et_vericode));
		assertEquals("重新获取", text(step2, R.id.btn_enter));
		// Because a code is already present, step two requests none: the button offers
		// re-requesting and the server holds no code for the number.
		assertNull(server.lastCode(PHONE));
	}

	@Test
	public void smsCodeWithALeftSessionBindsByItself() {
		ActivityRegisterStep2 step2 = stepTwoWithCode();
		// btn_skip leaves step two while the server-side session stays open.
		step2.findViewById(R.id.btn_skip).performClick();
		Robolectric.setupService(ServiceMain.class);
		// The SMS carries the code issued for that session, so the service binds with no further
		// input.
		app.sendBroadcast(sms("【飞讯语音】您的验证码为：" + server.lastCode(PHONE) + "。"));
		idleUntil(() -> prefs.getLong("userid", 0) > 0);
		assertEquals(PHONE, prefs.getString("usermo", null));
		assertEquals("5.00", server.balance(prefs.getLong("userid", 0)));
		assertEquals(OK_TOAST, toast());
	}

	/** SMS_RECEIVED with one SMS-DELIVER PDU in UCS-2. */
	private static Intent sms(String text) {
		// Eleven digits, an odd count, which exercises the padding below.
		String from = "10690000000";
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// Service-centre address length 0, so no SMSC address precedes the message.
		pdu.write(0x00);
		pdu.write(0x04);
		// The address length counts digits, not bytes: 11 here.
		pdu.write(from.length());
		pdu.write(0x81);
		// An odd digit count is padded with F so the digits fill whole semi-octet pairs.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is swapped into one byte, low nibble first: "10" becomes 0x01, "69"
			// becomes 0x96, and the padded "0F" becomes 0xF0.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		// Data coding scheme 0x08 selects UCS-2, matching the UTF-16BE user data below.
		pdu.write(0x08);
		// Seven bytes filling the service-centre timestamp field.
		for (int b : new int[] { 0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x23 }) {
			pdu.write(b);
		}
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// The user-data length is in octets for UCS-2: the 20-character code message gives 40,
		// well under the 140 one PDU can hold.
		pdu.write(ud.length);
		pdu.write(ud, 0, ud.length);
		// format tells the platform to parse the pdus as 3GPP.
		return new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
	}
}
