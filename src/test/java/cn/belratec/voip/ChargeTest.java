/*
 * Covers recharging. Each row of ActivityCharge opens ActivityChargeAction with a service_provider
 * code. That screen either submits a card serial and password to the fake server or, for online
 * payment, hides the card fields. A valid card adds its value to the balance in the preferences
 * and on the server, toasts the new balance and broadcasts user_info. Missing fields, a wrong
 * password or an unfinished payment change nothing and keep the screen open. Rows first require a
 * bound number and a network.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChargeTest extends Harness {
	/**
	 * Opens the recharge screen directly with a provider code, skipping the card list.
	 */
	private ActivityChargeAction recharge(int provider) {
		return launch(ActivityChargeAction.class,
				new Intent(app, ActivityChargeAction.class).putExtra("service_provider", provider));
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void eachCardRowOpensRechargeWithItsProvider() {
		bind("13800000001", "5.00");
		ActivityCharge charge = launch(ActivityCharge.class);
		int[] rows = { R.id.card_type_china_mobile, R.id.card_type_china_unicom, R.id.card_type_china_telecom,
				R.id.card_type_fx, R.id.card_type_alipay };
		// The code each row puts in service_provider, in row order: 1 to 3 for the three carrier
		// rows, then -10 and -11.
		int[] codes = { 1, 2, 3, -10, -11 };
		for (int i = 0; i < rows.length; i++) {
			charge.findViewById(rows[i]).performClick();
			// Takes each started intent in turn, so every click is checked against its own intent.
			Intent started = nextStarted();
			assertEquals(".ActivityChargeAction", started.getComponent().getShortClassName());
			assertEquals(codes[i], started.getIntExtra("service_provider", 0));
		}
	}

	@Test
	public void cardRowNeedsABoundNumberAndNetwork() {
		ActivityCharge charge = launch(ActivityCharge.class);
		// Unbound, a row toasts and sends the user to binding step one; no recharge screen
		// follows.
		charge.findViewById(R.id.card_type_china_mobile).performClick();
		assertEquals("请先绑定手机号", toast());
		assertEquals(".ActivityRegisterStep1", nextStartedClass());
		assertNull(nextStarted());

		bind("13800000001", "5.00");
		// The bound state is read at click time, so binding after launch is enough; offline, the
		// row is refused with a network toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		charge.findViewById(R.id.card_type_fx).performClick();
		assertEquals("网络不可用", toast());
		assertNull(nextStarted());
	}

	@Test
	public void validCardAddsTheSelectedAmountAndFinishes() {
		long userid = bind("13800000001", "5.00");
		// Serial S100 with password P100, worth 50.
		server.addCard("S100", "P100", 50);
		ActivityChargeAction action = recharge(1);
		assertEquals(app.getString(R.string.select_card_type_china_mobile), text(action.getWindow().getDecorView(), R.id.tv_charge_method_name));
		Spinner amounts = action.findViewById(R.id.charge_num);
		// For provider 1 the amount choices come from the charge_china_mobile array, in order.
		String[] expected = app.getResources().getStringArray(R.array.charge_china_mobile);
		assertEquals(expected.length, amounts.getCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], String.valueOf(amounts.getItemAtPosition(i)));
		}
		amounts.setSelection(1);
		((EditText) action.findViewById(R.id.charge_seial)).setText("S100");
		((EditText) action.findViewById(R.id.charge_pwd)).setText("P100");
		action.findViewById(R.id.confrim_Recharge_Button).performClick();
		idleUntil(action::isFinishing);

		assertTrue(action.isFinishing());
		// 55.00 is the 5.00 start plus the card's 50, both in the preferences and on the server.
		assertEquals("55.00", prefs.getString("balance", null));
		assertEquals("55.00", server.balance(userid));
		assertEquals("充值成功，余额 55.00", toast());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.belratec.voip.action.user_info".equals(i.getAction())));
	}

	@Test
	public void missingFieldsSendNothingAndWrongPasswordFails() {
		long userid = bind("13800000001", "5.00");
		server.addCard("S100", "P100", 30);
		ActivityChargeAction action = recharge(1);
		EditText serial = action.findViewById(R.id.charge_seial);
		EditText pwd = action.findViewById(R.id.charge_pwd);
		View confirm = action.findViewById(R.id.confrim_Recharge_Button);

		// An empty serial is checked first, then the password; both checks fail locally.
		confirm.performClick();
		assertEquals("请输入充值卡序列号", toast());
		serial.setText("S100");
		confirm.performClick();
		assertEquals("请输入充值卡密码", toast());
		// No dialog was shown, since no request was made for the incomplete form.
		assertNull(ShadowDialog.getLatestDialog());

		pwd.setText("WRONG");
		// With both fields filled the request reaches the server, which rejects the password; the
		// balance stays 5.00 and the screen stays open.
		confirm.performClick();
		idleUntil(() -> toast().startsWith("充值失败"));
		assertEquals("充值失败（卡号或密码错误）", toast());
		assertEquals("5.00", prefs.getString("balance", null));
		assertEquals("5.00", server.balance(userid));
		assertFalse(action.isFinishing());
	}

	@Test
	public void showPasswordToggleRevealsAndHidesThePassword() {
		bind("13800000001", "5.00");
		ActivityChargeAction action = recharge(2);
		CheckBox show = action.findViewById(R.id.checkBox_show_pwd);
		EditText pwd = action.findViewById(R.id.charge_pwd);
		// The first click reveals the password and the second masks it again.
		show.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		show.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void onlinePaymentHidesCardRowsAndStaysUnpaid() {
		long userid = bind("13800000001", "5.00");
		// -11 is the code the last row of the card list passes.
		ActivityChargeAction action = recharge(-11);
		assertEquals(app.getString(R.string.select_card_type_alipay), text(action.getWindow().getDecorView(), R.id.tv_charge_method_name));
		for (int id : new int[] { R.id.tablerow_serial, R.id.tablerow_pwd, R.id.tablerow_chk_pwd }) {
			assertEquals(View.GONE, action.findViewById(id).getVisibility());
		}
		// Confirming starts the payment, which never completes here, so nothing is added.
		action.findViewById(R.id.confrim_Recharge_Button).performClick();
		idleUntil(() -> "支付未完成".equals(toast()));
		assertEquals("支付未完成", toast());
		assertEquals("5.00", prefs.getString("balance", null));
		assertEquals("5.00", server.balance(userid));
		assertFalse(action.isFinishing());
	}
}
