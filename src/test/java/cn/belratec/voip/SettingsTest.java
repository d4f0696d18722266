/*
 * Exercises the settings screen and its sub-screens for a ServiceServer user bound into the
 * preferences through bind. Most tests wait with idleUntil until a server reply has reached the
 * preferences or a view, then check texts, preference keys, toasts and the intents read through
 * nextStarted. click idles the main looper once after each click, so work it posts has run before
 * the checks.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends Harness {
	private static final String ME = "13800000001", OTHER = "13900000002";

	/** Settings for ME bound with 12.5, after its user query has stored the server's balance. */
	private ActivitySetting settings() {
		bind(ME, "12.5");
		ActivitySetting activity = launch(ActivitySetting.class);
		// The server answers with two decimals, so 12.50 in the preferences shows the user query
		// has finished and stored its answer.
		idleUntil(() -> "12.50".equals(prefs.getString("balance", null)));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsBoundUserHidesNumberAndRebindClearsTheBinding() {
		ActivitySetting activity = settings();
		assertEquals("12.50", text(activity, R.id.summary_balance));
		assertEquals("剩余费用", text(activity, R.id.title_balance));
		assertEquals(ME, text(activity, R.id.summary_phone_number));

		click(activity, R.id.chk_hide_phone_number);
		assertTrue(prefs.getBoolean("hide_own_number", false));

		click(activity, R.id.btn_rebind);
		// Rebinding removes all three binding keys, opens the first registration step and resets
		// both summaries to a dash with the button relabelled to bind.
		assertFalse(prefs.contains("userid") || prefs.contains("usermo") || prefs.contains("balance"));
		assertEquals(".ActivityRegisterStep1", nextStartedClass());
		assertEquals("-", text(activity, R.id.summary_balance));
		assertEquals("-", text(activity, R.id.summary_phone_number));
		assertEquals(app.getString(R.string.str_bind), text(activity, R.id.btn_rebind));
	}

	@Test
	public void rowsOpenTheSubScreensWithTheFeeMode() {
		ActivitySetting activity = settings();
		click(activity, R.id.layout_share);
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, share.getAction());
		assertEquals("smsto", share.getData().getScheme());
		assertFalse(share.getStringExtra("sms_body").isEmpty());
		int[] rows = { R.id.layout_about, R.id.layout_help, R.id.layout_fee_info, R.id.layout_call_log,
				R.id.layout_charge_log, R.id.layout_transfer, R.id.layout_balance };
		// In the same order as rows; each new screen is checked by short class name.
		String[] screens = { "About", "Help", "FeeInfo", "CallLog", "ChargeLog", "Transfer", "Balance" };
		for (int i = 0; i < rows.length; i++) {
			click(activity, rows[i]);
			Intent intent = nextStarted();
			assertEquals(".ActivitySetting" + screens[i], intent.getComponent().getShortClassName());
			// Only Help, FeeInfo and CallLog get the syfy extra, and with no remaining preference
			// it is 1.
			if (i >= 1 && i <= 3) {
				assertEquals(screens[i], 1, intent.getIntExtra("syfy", -1));
			}
		}
	}

	@Test
	public void daysModeShowsDaysAndTheBalanceRowOpensNothing() {
		// Setting remaining switches the screen to days: the summary shows that value, the title
		// changes, the balance row opens nothing and syfy becomes 0.
		prefs.edit().putString("remaining", "30").commit();
		ActivitySetting activity = settings();
		assertEquals("30", text(activity, R.id.summary_balance));
		assertEquals("剩余天数", text(activity, R.id.title_balance));
		click(activity, R.id.layout_balance);
		assertNull(nextStarted());
		click(activity, R.id.layout_help);
		assertEquals(0, nextStarted().getIntExtra("syfy", -1));
	}

	@Test
	public void rowsNeedingABindingSendAnUnboundUserToBind() {
		ActivitySetting activity = launch(ActivitySetting.class);
		assertEquals("-", text(activity, R.id.summary_balance));
		assertEquals(app.getString(R.string.str_bind), text(activity, R.id.btn_rebind));
		// These rows need a binding; without one each shows a toast and opens the first
		// registration step.
		for (int row : new int[] { R.id.layout_call_log, R.id.layout_charge_log, R.id.layout_transfer,
				R.id.layout_balance }) {
			click(activity, row);
			assertEquals(".ActivityRegisterStep1", nextStartedClass());
			assertEquals("请先绑定手机号", toast());
			// Cleared after each row so the next check sees only its own intent and toast.
			shadowOf(app).clearNextStartedActivities();
			ShadowToast.reset();
		}
	}

	@Test
	public void openingSettingsStoresAndShowsTheServersBalance() {
		bind(ME, "12.5");
		// The server now answers 20 while the preferences still hold 12.5, so 20.00 in both places
		// proves the result was stored and shown.
		server.addUser(ME, "20");
		ActivitySetting activity = launch(ActivitySetting.class);
		idleUntil(() -> "20.00".equals(prefs.getString("balance", null)));
		assertEquals("20.00", prefs.getString("balance", null));
		assertEquals("20.00", text(activity, R.id.summary_balance));
	}

	@Test
	public void balanceScreenShowsTheServersBalance() {
		bind(ME, "12.5");
		server.addUser(ME, "7.3");
		ActivitySettingBalance activity = launch(ActivitySettingBalance.class);
		idleUntil(() -> text(activity, R.id.tv_remain).equals("7.30"));
		assertEquals("7.30", text(activity, R.id.tv_remain));
		assertEquals("7.30", prefs.getString("balance", null));
	}

	@Test
	public void balanceScreenReportsUnknownUserAndNoNetwork() {
		// A user id the server does not know: the balance screen shows a failure toast and
		// finishes.
		prefs.edit().putLong("userid", 999999).putString("usermo", ME).commit();
		ActivitySettingBalance failed = launch(ActivitySettingBalance.class);
		idleUntil(failed::isFinishing);
		assertTrue(failed.isFinishing());
		assertEquals("查询失败！", toast());

		// With no active network the balance screen shows the network hint instead.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch(ActivitySettingBalance.class);
		idleUntil(() -> app.getString(R.string.network_not_avail_hint).equals(toast()));
		assertEquals(app.getString(R.string.network_not_avail_hint), toast());
	}

	@Test
	public void aboutShowsVersionAndChecksForUpdates() {
		ActivitySettingAbout activity = launch(ActivitySettingAbout.class);
		assertEquals(app.getString(R.string.fxvoip_app_name) + " V1.0.0(2036)", text(activity, R.id.summary_0));

		// A newer version makes the check store new_edition_exists, ask to upgrade and show the
		// new-edition mark; with the flag stored, a fresh About screen's version row opens the
		// download link directly.
		server.setLatestVersion(2, "新", "http://update.example/app2.apk");
		click(activity, R.id.version_info);
		idleUntil(() -> prefs.getBoolean("new_edition_exists", false));
		assertTrue(prefs.getBoolean("new_edition_exists", false));
		assertEquals("检测到新版本，确认升级？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_new_edition).getVisibility());
		click(launch(ActivitySettingAbout.class), R.id.version_info);
		assertEquals("http://update.example/app2.apk", nextStarted().getDataString());

		// Version 1 brings the up-to-date toast and writes the flag back as false; reading it with
		// true as default proves the key was written, not removed.
		server.setLatestVersion(1, "当前", "http://update.example/app.apk");
		click(activity, R.id.version_info);
		idleUntil(() -> "当前已是最新版本".equals(toast()));
		assertEquals("当前已是最新版本", toast());
		assertFalse(prefs.getBoolean("new_edition_exists", true));
	}

	@Test
	public void aboutRowsCallTheHotlineOpenTheWebsiteAndShowTheUserId() {
		long userid = bind(ME, "1");
		ActivitySettingAbout activity = launch(ActivitySettingAbout.class);
		// A long press on the wechat icon shows the bound user id.
		activity.findViewById(R.id.iv_wechat).performLongClick();
		assertEquals("用户ID为 " + userid, toast());
		((View) activity.findViewById(R.id.title_2).getParent()).performClick();
		// The rows are the parents of the title views: title_2's row opens the website and
		// title_1's dials the hotline.
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.company.example", web.getDataString());
		((View) activity.findViewById(R.id.title_1).getParent()).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void helpAndFeeInfoShowTheirTexts() {
		ActivitySettingHelp help = launch(ActivitySettingHelp.class);
		assertEquals(app.getString(R.string.str_fxip_help), text(help, R.id.tv_title));
		assertFalse(text(help, R.id.tv).isEmpty());
		click(help, R.id.btn_back);
		assertTrue(help.isFinishing());

		Intent fee = new Intent(app, ActivitySettingFeeInfo.class);
		// The same intent is reused, with putExtra replacing syfy; the text names minutes for 1
		// and days for 0.
		assertTrue(text(launch(ActivitySettingFeeInfo.class, fee.putExtra("syfy", 1)), R.id.tv).contains("分钟"));
		assertTrue(text(launch(ActivitySettingFeeInfo.class, fee.putExtra("syfy", 0)), R.id.tv).contains("天"));
	}

	@Test
	public void transferMovesTheAmountToAnotherUser() {
		long me = bind(ME, "10");
		long other = server.addUser(OTHER, "0");
		ActivitySettingTransfer activity = launch(ActivitySettingTransfer.class);
		assertEquals("10.00", text(activity, R.id.tv_remain));
		((TextView) activity.findViewById(R.id.et_phone_num)).setText(OTHER);
		((TextView) activity.findViewById(R.id.charge_num)).setText("3.5");
		click(activity, R.id.btn_enter);
		idleUntil(activity::isFinishing);
		// 3.5 moves from 10 to the other user on the server, the local balance follows, and a
		// user_info broadcast is sent.
		assertEquals("6.50", server.balance(me));
		assertEquals("3.50", server.balance(other));
		assertEquals("6.50", prefs.getString("balance", null));
		assertEquals("转账成功", toast());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "cn.belratec.voip.action.user_info".equals(i.getAction())));
	}

	@Test
	public void transferRejectsBadFieldsAndReportsTheServersRefusal() {
		long me = bind(ME, "10");
		server.addUser(OTHER, "0");
		ActivitySettingTransfer activity = launch(ActivitySettingTransfer.class);
		TextView phone = activity.findViewById(R.id.et_phone_num), amount = activity.findViewById(R.id.charge_num);
		// A ten-digit number, an empty amount and a zero amount are each refused with a toast, and
		// no dialog appears for any of them.
		String[][] cases = { { "1390000000", "1", "请输入有效的手机号码！" }, { OTHER, "", "请输入有效的金额" },
				{ OTHER, "0", "请输入有效的金额" } };
		for (String[] c : cases) {
			// Reset per case so toast() returns this case's message, not an earlier one.
			ShadowToast.reset();
			phone.setText(c[0]);
			amount.setText(c[1]);
			click(activity, R.id.btn_enter);
			assertEquals(c[2], toast());
		}
		assertNull(ShadowDialog.getLatestDialog());

		// 11 exceeds the balance of 10, so the server refuses: its reason appears in the toast,
		// the balance stays and the screen stays open.
		amount.setText("11");
		click(activity, R.id.btn_enter);
		idleUntil(() -> toast().startsWith("转账失败"));
		assertEquals("转账失败（转账金额无效）", toast());
		assertEquals("10.00", server.balance(me));
		assertFalse(activity.isFinishing());
	}
}
