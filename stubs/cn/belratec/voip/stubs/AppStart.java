/*
 * Builds the phone's state: the permissions, two contacts, and two call-log rows dated one and two
 * hours back. It then drives screens from a queue. Each activity is created and, unless it
 * finished in onCreate, brought to visible and printed as the visible texts of its view tree. The
 * intents it started are queued next, and the guide's start button is clicked to get past it. The
 * loop ends after eight screens or when nothing more is started.
 */
package cn.belratec.voip.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.belratec.voip.ActivityScreenGuide;
import cn.belratec.voip.ActivityScreenSplash;
import cn.belratec.voip.R;

/**
 * The app's start on this machine: Robolectric stands in for the phone. It runs the stand-in
 * server and the contacts and call-log stand-in, launches the launcher activity and then every
 * activity the app starts, as the phone would, and prints what each screen shows. Not a test:
 * run it with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void start() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		ServiceServer server = new ServiceServer();
		server.start();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
		PhoneProvider.register(app);
		addContact(1, "张三", "13800001111");
		addContact(2, "李四", "13900002222");
		addCall("13800001111", CallLog.Calls.OUTGOING_TYPE, 3600000);
		addCall("02088889999", CallLog.Calls.MISSED_TYPE, 7200000);

		Deque<Intent> screens = new ArrayDeque<Intent>();
		screens.add(new Intent(app, ActivityScreenSplash.class));
		for (int count = 0; !screens.isEmpty() && count < 8; count++) {
			Intent next = screens.poll();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(next), next)
					.create();
			Activity activity = controller.get();
			if (!activity.isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				idle(1);
				print(activity);
			}
			if (activity instanceof ActivityScreenGuide) {
				activity.findViewById(R.id.btn_start).performClick();
			}
			idle(4);
			List<Intent> started = new ArrayList<Intent>();
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				if (intent.getComponent() != null) {
					started.add(0, intent);
				}
			}
			screens.addAll(started);
		}
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void idle(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void addContact(int id, String name, String number) {
		ContentValues values = new ContentValues();
		values.put("contact_id", id);
		values.put("display_name", name);
		values.put("data1", number);
		values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		values.put("lookup", "lookup" + id);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	private void addCall(String number, int type, long ago) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis() - ago);
		values.put(CallLog.Calls.DURATION, 30);
		values.put(CallLog.Calls.NEW, "0");
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		System.out.println(out.toString().trim());
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				out.append("\n  row: ");
				texts(list.getAdapter().getView(i, null, list), out);
			}
			out.append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(" | ");
		}
	}
}
