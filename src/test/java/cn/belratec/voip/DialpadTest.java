/*
 * Drives the dialpad and call-log detail screens against call-log and contact rows inserted
 * through Harness, then reads the screens back as text. rows flattens each adapter item into one
 * string, so a whole list is checked with a single equals once idleUntil has let background
 * loading catch up. Clicks then check the intents the screens start, read through nextStarted.
 * Every call is dated from today()'s midnight, so the day labels do not depend on the hour the
 * tests run.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class DialpadTest extends Harness {
	private static final String A = "13800001111", B = "13900002222";
	private static final long HOUR = 3600000L;

	/**
	 * Local midnight of the current day, so today() plus a few hours falls in today's group and
	 * today() minus 20 hours lands at 04:00 the day before.
	 */
	private static long today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Each row as "status name(count) day", as the dialpad's list shows it. */
	private static List<String> rows(ListView list) {
		// Each view is inflated with a null convertView, so its texts come from the adapter's
		// binding alone. The status is the item's callStatus, which these tests expect to equal
		// the Calls type: 1 incoming, 2 outgoing, 3 missed. An empty count text puts the day right
		// after the name, and a merged group shows its count as in (3).
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((CallLogItem) list.getAdapter().getItem(i)).callStatus + " "
					+ text(row, R.id.tv_cache_name) + text(row, R.id.tv_call_count) + " " + text(row, R.id.tv_dateinfo));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void clickRow(ListView list, int i) {
		// Fires the item-click listener with both position and id set to i, without needing a
		// laid-out row.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void dialpadFiltersTheCallLogAndOpensRowsAndCalls() {
		long t = today() + HOUR;
		addCall(A, Calls.OUTGOING_TYPE, t);
		addCall(B, Calls.INCOMING_TYPE, t + HOUR);
		addContact(1, "张三", "13800005555", 2);
		addContact(2, "李四", "13900006666", 2);
		ActivityMain main = launch(ActivityMain.class);
		ListView list = main.findViewById(R.id.callhistory);
		// Newest first, so B's call an hour after A's is on top; numbers without a contact name
		// show grouped 3-4-4.
		List<String> all = Arrays.asList("1 139 0000 2222 今天", "2 138 0000 1111 今天");
		idleUntil(() -> rows(list).equals(all));
		assertEquals(all, rows(list));
		// Inserted after launch, so only a change seen by the open screen can bring this row to
		// the top.
		addCall("13700003333", Calls.OUTGOING_TYPE, t + 2 * HOUR);
		List<String> logged = Arrays.asList("2 137 0000 3333 今天", "1 139 0000 2222 今天", "2 138 0000 1111 今天");
		idleUntil(() -> rows(list).equals(logged));
		assertEquals("a call logged while the dialpad is open shows at the top", logged, rows(list));

		// The asterisk and pound are typed and then removed by the two deletes, so each delete
		// drops only the last character.
		for (int id : new int[] { R.id.dialpad_item_1, R.id.dialpad_item_3, R.id.dialpad_item_8,
				R.id.dialpad_item_asterisk, R.id.dialpad_item_pound, R.id.dialpad_btn_del, R.id.dialpad_btn_del }) {
			main.findViewById(id).performClick();
		}
		assertEquals("138", text(main.getWindow().getDecorView(), R.id.dialpad_input));
		// With 138 typed, only A's call and the contact whose number starts with 138 remain, and
		// the contact match follows the call rows.
		List<String> filtered = Arrays.asList("2 138 0000 1111 今天", "41 张三 通讯录匹配");
		idleUntil(() -> rows(list).equals(filtered));
		assertEquals(filtered, rows(list));

		// A's call was inserted first, so its _id is 1.
		clickRow(list, 0);
		Intent detail = nextStarted();
		assertEquals(ActivityCallLogDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("id", 0));
		assertEquals(A, detail.getStringExtra("number"));
		assertEquals(Calls.OUTGOING_TYPE, detail.getIntExtra("type", 0));
		assertEquals(t, detail.getLongExtra("date", 0));
		assertEquals("0", detail.getStringExtra("new"));
		clickRow(list, 1);
		Intent contact = nextStarted();
		assertEquals(ActivityContactsDetail.class.getName(), contact.getComponent().getClassName());
		assertEquals("张三", contact.getStringExtra("name"));
		assertEquals("13800005555", contact.getStringExtra("number"));

		// The call button dials the input as typed, here the partial 138.
		main.findViewById(R.id.dialpad_btn_call).performClick();
		Intent call = nextStarted();
		assertEquals(ActivityIncallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("tel:138", call.getDataString());
	}

	@Test
	public void callLogGroupsPerDayAndNeverMergesUnknownNumbers() {
		long t = today();
		addCall(A, Calls.OUTGOING_TYPE, t - 20 * HOUR);
		for (int h = 1; h <= 3; h++) {
			addCall(A, Calls.OUTGOING_TYPE, t + h * HOUR);
		}
		// The -1 and -2 numbers show the unknown-number label.
		addCall("-1", Calls.MISSED_TYPE, t + 4 * HOUR);
		addCall("-1", Calls.MISSED_TYPE, t + 5 * HOUR);
		addCall("-2", Calls.INCOMING_TYPE, t + 6 * HOUR);
		ListView list = launch(ActivityMain.class).findViewById(R.id.callhistory);
		String unknown = app.getString(R.string.unknown_number);
		// Newest first: the -2 call, the two -1 missed calls kept apart although adjacent, A's
		// three calls today merged as (3), then A's call yesterday in its own group.
		List<String> expected = Arrays.asList("1 " + unknown + " 今天", "3 " + unknown + " 今天",
				"3 " + unknown + " 今天", "2 138 0000 1111(3) 今天", "2 138 0000 1111 昨天");
		idleUntil(() -> rows(list).equals(expected));
		assertEquals(expected, rows(list));
	}

	@Test
	public void callLogDetailListsThatDaysMatchingCallsCallsTextsAndDeletesThem() {
		long t = today() + HOUR;
		// Ids follow insertion: 1 and 2 are A's outgoing calls today, 3 is yesterday's, 4 the
		// incoming one, 5 B's and 6 the new one below.
		addCall(A, Calls.OUTGOING_TYPE, t);
		addCall(A, Calls.OUTGOING_TYPE, t + HOUR);
		addCall(A, Calls.OUTGOING_TYPE, t - 24 * HOUR);
		addCall(A, Calls.INCOMING_TYPE, t + 2 * HOUR);
		addCall(B, Calls.OUTGOING_TYPE, t + 3 * HOUR);
		// Inserted directly because addCall always writes NEW as 0.
		ContentValues unread = new ContentValues();
		unread.put(Calls.NUMBER, A);
		unread.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		unread.put(Calls.DATE, t + 4 * HOUR);
		unread.put(Calls.NEW, "1");
		app.getContentResolver().insert(Calls.CONTENT_URI, unread);

		Intent intent = new Intent(app, ActivityCallLogDetail.class).putExtra("id", 2).putExtra("number", A)
				.putExtra("type", Calls.OUTGOING_TYPE).putExtra("date", t + HOUR).putExtra("new", "0")
				.putExtra("name", "").putExtra("geocoded_location", (String) null);
		ActivityCallLogDetail detail = launch(ActivityCallLogDetail.class, intent);
		ListView list = detail.findViewById(R.id.list);
		// Of rows 1 to 6, only 1 and 2 share the number, type and day of the launched row and are
		// not new.
		idleUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, list.getAdapter().getCount());
		// With an empty name the header shows the number.
		assertEquals(A, text(detail.getWindow().getDecorView(), R.id.tv_contact_name));

		detail.findViewById(R.id.ibtn_call).performClick();
		Intent call = nextStarted();
		assertEquals(ActivityIncallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("tel:" + A, call.getDataString());
		detail.findViewById(R.id.ibtn_sms).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + A, sms.getDataString());

		detail.findViewById(R.id.btn_del).performClick();
		idleUntil(detail::isFinishing);
		assertEquals("删除成功", toast());
		assertTrue(detail.isFinishing());
		List<Long> left = new ArrayList<Long>();
		try (Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, new String[] { "_id" }, null, null, "_id")) {
			while (c.moveToNext()) {
				left.add(c.getLong(0));
			}
		}
		// Delete removed exactly the two listed rows, ids 1 and 2.
		assertEquals(Arrays.asList(3L, 4L, 5L, 6L), left);
	}

	@Test
	public void callLogDetailWithNoListedRowsReportsThatNothingWasDeleted() {
		Intent intent = new Intent(app, ActivityCallLogDetail.class).putExtra("id", 1).putExtra("number", A)
				.putExtra("type", Calls.OUTGOING_TYPE).putExtra("date", today() + HOUR).putExtra("new", "0");
		// No call rows exist here, so the detail lists nothing and the delete reports failure.
		ActivityCallLogDetail detail = launch(ActivityCallLogDetail.class, intent);
		detail.findViewById(R.id.btn_del).performClick();
		idleUntil(() -> toast() != null);
		assertEquals("删除失败", toast());
	}

	@Test
	public void tabsSwitchOnTouchDownAndBackFinishesEveryOpenTab() {
		List<Class<? extends Activity>> screens = Arrays.asList(ActivityMain.class, ActivityContact.class,
				ActivityCharge.class, ActivitySetting.class);
		int[] tabs = { R.id.tab_dialpad, R.id.tab_contacts, R.id.tab_charge, R.id.tab_settings };
		for (int i = 0; i < 4; i++) {
			Activity screen = launch(screens.get(i));
			for (int j = 0; j < 4; j++) {
				if (j != i) {
					// A lone ACTION_DOWN, with no ACTION_UP, already starts the tab's screen.
					screen.findViewById(tabs[j]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
					assertEquals(screens.get(j).getName(), nextStarted().getComponent().getClassName());
				}
			}
			Activity other = launch(screens.get((i + 1) % 4));
			// Back on the first screen must finish the other open tab as well as itself.
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(screens.get(i).getSimpleName(), screen.isFinishing() && other.isFinishing());
		}
	}
}
