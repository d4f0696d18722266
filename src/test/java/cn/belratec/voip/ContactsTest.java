/*
 * Checks the contact list, its search, the letter index bar and the detail screen, using contacts
 * inserted into the content provider. ActivityContact loads contacts asynchronously into a list
 * sorted by pinyin and shows a letter header only on the first row of each letter. A search filter
 * matches initials, full pinyin, name or number, and hides the headers. Touching the letter bar
 * selects the first row of that letter. The detail screen lists a contact's distinct numbers, each
 * with call and text buttons.
 */
package cn.belratec.voip;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ContactsTest extends Harness {
	/**
	 * Set by openContacts and read by row and rows, so openContacts must run first.
	 */
	private ListView list;

	@Before
	public void resetContacts() {
		// DataHelper is a singleton whose contact list would otherwise keep contacts loaded by an
		// earlier test.
		DataHelper.getInstance().contactlists.clear();
	}

	private ActivityContact openContacts() {
		// Inserted out of order and mixing Chinese and Latin names, so the sorting shows.
		addContact(1, "李四", "13900002222", Phone.TYPE_MOBILE);
		addContact(2, "Alice", "13600003333", Phone.TYPE_MOBILE);
		addContact(3, "张三", "13800001111", Phone.TYPE_MOBILE);
		addContact(4, "Bob", "15000004444", Phone.TYPE_MOBILE);
		addContact(5, "张伟", "18600005555", Phone.TYPE_MOBILE);
		ActivityContact activity = launch(ActivityContact.class);
		list = activity.findViewById(R.id.contactlists);
		// Loading is asynchronous; five rows mean every contact is in.
		idleUntil(() -> list.getAdapter().getCount() == 5);
		return activity;
	}

	private View row(int i) {
		// A null convertView makes the adapter build a fresh row each time.
		return list.getAdapter().getView(i, null, list);
	}

	/** Each row as "name number header", header "-" when hidden. */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(i);
			TextView alpha = v.findViewById(R.id.alpha);
			rows.add(((TextView) v.findViewById(R.id.name)).getText() + " "
					+ ((TextView) v.findViewById(R.id.number)).getText() + " "
					+ (alpha.getVisibility() == View.VISIBLE ? alpha.getText() : "-"));
		}
		return rows;
	}

	@Test
	public void contactsAreSortedByPinyinWithLetterHeadersAndRowOpensDetail() {
		openContacts();
		// 张伟 follows 张三 under Z, so only 张三 carries the Z header.
		assertEquals(List.of("Alice 13600003333 A", "Bob 15000004444 B", "李四 13900002222 L",
				"张三 13800001111 Z", "张伟 18600005555 -"), rows());

		// Row 3 is 张三; clicking it opens the detail with the name, lookup key and number, and no
		// photo.
		row(3).performClick();
		Intent intent = nextStarted();
		assertEquals(".ActivityContactsDetail", intent.getComponent().getShortClassName());
		assertEquals("张三", intent.getStringExtra("name"));
		assertEquals("lookup3", intent.getStringExtra("lookup_key"));
		assertEquals("13800001111", intent.getStringExtra("number"));
		assertEquals(null, intent.getStringExtra("photo_uri"));
	}

	@Test
	public void searchMatchesInitialsFullPinyinNameAndNumberWithoutHeaders() {
		EditText search = openContacts().findViewById(R.id.et_search);
		// "zs" matches initials, "zhang" is a full-pinyin prefix of both 张 names, "Ali" matches a
		// Latin name, "2222" part of a number, and "xyz" nothing.
		String[][] cases = { { "zs", "[张三 13800001111 -]" },
				{ "zhang", "[张三 13800001111 -, 张伟 18600005555 -]" },
				{ "Ali", "[Alice 13600003333 -]" },
				{ "2222", "[李四 13900002222 -]" },
				{ "xyz", "[]" } };
		for (String[] c : cases) {
			search.setText(c[0]);
			idleUntil(() -> rows().toString().equals(c[1]));
			// The query serves as the failure message, naming the case that failed.
			assertEquals(c[0], c[1], rows().toString());
		}
		// Clearing the filter brings back all five rows with their headers.
		search.setText("");
		idleUntil(() -> list.getAdapter().getCount() == 5);
		assertEquals("Alice 13600003333 A", rows().get(0));
	}

	@Test
	public void letterBarTouchSelectsFirstRowOfThatLetter() {
		ActivityContact activity = openContacts();
		LetterListView bar = activity.findViewById(R.id.LetterListView01);
		if (bar.getHeight() == 0) {
			// A bar that was never laid out has height 0; at 270 px over 27 letters each letter
			// gets 10 px.
			bar.measure(View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
			bar.layout(0, 0, 48, 270);
		}
		// letters are #, A..Z: touch L, slide to Z, then to C which has no contact
		touch(bar, MotionEvent.ACTION_DOWN, 12);
		// L is index 12 at y 125 and selects 李四, the only L row, at position 2.
		assertEquals(2, list.getSelectedItemPosition());
		touch(bar, MotionEvent.ACTION_MOVE, 26);
		assertEquals(3, list.getSelectedItemPosition());
		touch(bar, MotionEvent.ACTION_MOVE, 3);
		// C has no contact, so the selection stays on 张三.
		assertEquals(3, list.getSelectedItemPosition());
		touch(bar, MotionEvent.ACTION_UP, 3);
		assertEquals("letter bar shown once contacts are loaded", View.VISIBLE, bar.getVisibility());
	}

	private void touch(View bar, int action, int letter) {
		// The centre of the letter's slot: for letter 26 at height 270, y is 26.5 × 270 / 27 =
		// 265.
		float y = (letter + 0.5f) * bar.getHeight() / 27f;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0);
		bar.dispatchTouchEvent(event);
		event.recycle();
	}

	private void addNumber(String lookup, String name, String number, int type, String label) {
		ContentValues values = new ContentValues();
		// All these rows belong to contact 7 and share one lookup key.
		values.put("contact_id", 7);
		values.put("display_name", name);
		// data1, data2 and data3 hold the phone number, its type and its custom label.
		values.put("data1", number);
		values.put("data2", type);
		values.put("data3", label);
		values.put("lookup", lookup);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private List<String> numbers(ListView numbers) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
			View v = numbers.getAdapter().getView(i, null, numbers);
			rows.add(((TextView) v.findViewById(R.id.tv_number)).getText() + " "
					+ ((TextView) v.findViewById(R.id.tv_type)).getText());
		}
		return rows;
	}

	@Test
	public void detailListsEachNumberOnceWithTypeAndCallsOrTexts() {
		addNumber("lookup7", "王五", "138-0000-1111", Phone.TYPE_MOBILE, null);
		addNumber("lookup7", "王五", "010-62345678", Phone.TYPE_HOME, null);
		// The same digits as the mobile number once the dashes are removed, so it is not listed
		// again.
		addNumber("lookup7", "王五", "13800001111", Phone.TYPE_WORK, null);
		addNumber("lookup7", "王五", "0755-8888", Phone.TYPE_WORK, null);
		// A custom type shows its label as the type text.
		addNumber("lookup7", "王五", "5556", Phone.TYPE_CUSTOM, "宿舍");
		// A different contact, which must not appear in 王五's list.
		addContact(8, "赵六", "13000009999", Phone.TYPE_MOBILE);
		ActivityContactsDetail detail = launch(ActivityContactsDetail.class, new Intent(app, ActivityContactsDetail.class)
				.putExtra("name", "王五").putExtra("lookup_key", "lookup7"));
		assertEquals("王五", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
		ListView numbers = detail.findViewById(R.id.list);
		assertEquals(List.of("138-0000-1111 手机", "010-62345678 住宅", "0755-8888 单位", "5556 宿舍"), numbers(numbers));

		// Row 1 is the home number; the call and text URIs keep its dashes.
		View row = numbers.getAdapter().getView(1, null, numbers);
		row.findViewById(R.id.ibtn_call).performClick();
		Intent call = nextStarted();
		assertEquals(".ActivityIncallScreen", call.getComponent().getShortClassName());
		assertEquals("tel:010-62345678", call.getData().toString());
		row.findViewById(R.id.ibtn_sms).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:010-62345678", sms.getData().toString());
	}

	@Test
	public void detailWithoutLookupKeyListsOnlyTheNumberExtra() {
		ActivityContactsDetail detail = launch(ActivityContactsDetail.class, new Intent(app, ActivityContactsDetail.class)
				.putExtra("name", "13512345678").putExtra("number", "13512345678"));
		// Without a lookup key only the number extra is listed; its type text is empty, hence the
		// trailing space.
		assertEquals(List.of("13512345678 "), numbers(detail.findViewById(R.id.list)));
	}
}
