/*
 * Checks the call-record and charge-record screens against history built on the ServiceServer
 * through the app's own Utils.doget requests. call places and ends a call-back call, records opens
 * a screen with a syfy extra and waits until its list is visible, and row and cell read one
 * freshly inflated row's texts by view tag.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

public class RecordsTest extends Harness {
	private static final String ME = "13800000001";
	/**
	 * yyyyMMdd, the form the record rows print dates in.
	 */
	private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

	/** A call-back call from userid to called that lasts seconds on the server. */
	private void call(long userid, String called, int seconds) {
		Utils.doget(app, "http://voip-server.example/vo/callback",
				"id=" + userid + "&mo=" + ME + "&ca=" + called + "&tp=1&ver=1");
		// hangUp returning false fails the test here, before any list check.
		assertTrue(server.hangUp(userid, seconds));
	}

	private <T extends Activity> T records(Class<T> cls, int syfy) {
		T activity = launch(cls, new Intent(app, cls).putExtra("syfy", syfy));
		idleUntil(() -> activity.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static String cell(View parent, String tag) {
		return ((TextView) parent.findViewWithTag(tag)).getText().toString();
	}

	private static View row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.list);
		// Fails with a clear assertion when the list holds fewer rows than asked for.
		assertTrue(list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void callRecordsListTheCallsWithCostsAndTotals() {
		long userid = bind(ME, "10");
		call(userid, "15900863721", 125);
		// The leading 0086 is dropped in the list, while the 0086 inside the first number stays.
		call(userid, "008613712340001", 30);
		ActivitySettingCallLog activity = records(ActivitySettingCallLog.class, 1);
		View first = row(activity, 0);
		assertTrue(cell(first, "date").startsWith(TODAY + " "));
		assertEquals("125", cell(first, "duration"));
		assertEquals("a prefix's digits inside the number stay", "15900863721", cell(first, "callnum"));
		assertEquals("13712340001", cell(row(activity, 1), "callnum"));
		assertEquals("IP", cell(first, "type"));
		assertEquals("0.30", cell(first, "cost"));
		View total = activity.findViewById(R.id.total);
		assertEquals("合计：", cell(total, "type"));
		assertEquals("155", cell(total, "duration"));
		// Totals add the rows: 125 + 30 = 155 seconds, and 0.40 less the first row's 0.30 leaves
		// 0.10 for the 30-second call.
		assertEquals("0.40", cell(total, "cost"));
	}

	@Test
	public void daysModeLeavesCostsEmptyAndAnInvertedRangeReverts() {
		long userid = bind(ME, "10");
		call(userid, "13900000002", 125);
		ActivitySettingCallLog activity = records(ActivitySettingCallLog.class, 0);
		// With syfy 0 durations are still listed and summed, but every cost cell, the total
		// included, stays empty.
		assertEquals("", cell(row(activity, 0), "cost"));
		View total = activity.findViewById(R.id.total);
		assertEquals("125", cell(total, "duration"));
		assertEquals("", cell(total, "cost"));

		TextView begin = activity.findViewById(R.id.et_date_begin), end = activity.findViewById(R.id.et_date_end);
		String initBegin = begin.getText().toString(), initEnd = end.getText().toString();
		LocalDate earlier = LocalDate.now().minusDays(3);
		end.performClick();
		// onDateSet takes a zero-based month, hence the minus one; the field then shows the ISO
		// date.
		activity.onDateSet(null, earlier.getYear(), earlier.getMonthValue() - 1, earlier.getDayOfMonth());
		assertEquals(earlier.toString(), end.getText().toString());
		begin.performClick();
		// A begin date in the next year is after the end, so it is refused and both fields return
		// to their values at launch, undoing the earlier end change too.
		activity.onDateSet(null, LocalDate.now().getYear() + 1, 0, 1);
		assertEquals("起始时间不能大于结束时间！", toast());
		assertEquals(initBegin, begin.getText().toString());
		assertEquals(initEnd, end.getText().toString());
	}

	@Test
	public void chargeRecordsMarkTheBindingGift() {
		// The session id is the third comma-separated field of the send reply, and the user id the
		// third field of the check reply.
		String sid = Utils.doget(app, "http://voip-service.example/vo/voip", "act=sendvcode&phone=" + ME + "&pid=2036")
				.split(",")[2];
		String[] bound = Utils.doget(app, "http://voip-service.example/vo/voip",
				"act=checkvcode&sid=" + sid + "&vcode=" + server.lastCode(ME)).split(",");
		long userid = Long.parseLong(bound[2]);
		prefs.edit().putLong("userid", userid).putString("usermo", ME).commit();
		server.addCard("S1", "P1", 20);
		Utils.doget(app, "http://voip-service.example/vo/voip",
				"act=charge&userid=" + userid + "&cardno=S1&cardpwd=P1&amount=20");

		// Row 0 is the gift credited on binding, row 1 the 20 charged by card.
		ActivitySettingChargeLog activity = records(ActivitySettingChargeLog.class, 1);
		View gift = row(activity, 0);
		assertEquals(TODAY, cell(gift, "date"));
		assertEquals("5.00", cell(gift, "money"));
		assertEquals(View.VISIBLE, gift.findViewWithTag("gift").getVisibility());
		assertEquals(app.getString(R.string.settings_ip_call_as_gift), cell(gift, "gift"));
		ListView list = activity.findViewById(R.id.list);
		View card = list.getAdapter().getView(1, gift, list); // the gift row's view, reused as on a scroll
		assertEquals("20.00", cell(card, "money"));
		// Binding a card row into the recycled gift view must hide the gift label again.
		assertEquals(View.GONE, card.findViewWithTag("gift").getVisibility());
	}
}
