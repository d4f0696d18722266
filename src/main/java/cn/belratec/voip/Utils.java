/*
 * Static helpers used across the app: toasts that work from any thread, HTTP GET and download
 * built on one shared httpGet, activity starts with animations or from non-activity contexts,
 * phone number cleanup and formatting, call-log labels, notifications and telephony lookups. doget
 * and dohttpdownload check connectivity first, then call httpGet, which returns null on any
 * non-200 reply; doget reports that as null and a missing network as "network_not_available".
 */
package cn.belratec.voip;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Random;

public class Utils {
	private static final String TAG = "Utils";

	/** Shows a toast; from a background thread it is posted to the main thread. */
	public static void toast(final Context context, final String text, final int duration) {
		// On the main thread it shows at once; elsewhere it is posted there, since a toast needs a
		// Looper thread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, duration).show();
				}
			});
		}
	}

	public static void startActivityInAnimation(Activity activity, Intent intent) {
		activity.startActivity(intent);
		// Must directly follow startActivity to replace that start's transition.
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public static boolean isPermissionGranted(Context context, String permission) {
		// Checks the caller of a binder call or, outside one, this app itself.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static byte[] httpGet(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 20 s per read; a timeout throws and doget turns it into null.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			// Any status other than 200 yields null without reading a body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream; the loop also stops on 0.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			// Disconnects on every path, null returns and exceptions included.
			conn.disconnect();
		}
	}

	/**
	 * GET url?param. Returns the reply body, "network_not_available" without a network, null when
	 * the request fails.
	 */
	public static String doget(Context context, String url, String param) {
		if (!isNetworkAvailable(context)) {
			return "network_not_available";
		}
		try {
			// An empty or null param sends the bare url; otherwise "url?param", with param already
			// in query form.
			byte[] body = httpGet(TextUtils.isEmpty(param) ? url : url + "?" + param);
			// The body is decoded as UTF-8 and trimmed, so a trailing newline doesn't end up in
			// the last comma field.
			return body == null ? null : new String(body, "utf-8").trim();
		} catch (Exception e) {
			Log.e(TAG, "doget " + url, e);
			return null;
		}
	}

	/** Saves url into an app-private file; returns its name for openFileInput, or null. */
	public static String dohttpdownload(Context context, String url) {
		if (TextUtils.isEmpty(url) || !isNetworkAvailable(context)) {
			return null;
		}
		try {
			byte[] body = httpGet(url);
			// The file is named after the url's last path segment, e.g. ".../files/app.apk" gives
			// "app.apk", and MODE_PRIVATE replaces any file of that name.
			String name = Uri.parse(url).getLastPathSegment();
			// Nothing is written when the body or the name is missing.
			if (body == null || TextUtils.isEmpty(name)) {
				return null;
			}
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(body);
			out.close();
			return name;
		} catch (Exception e) {
			Log.e(TAG, "dohttpdownload " + url, e);
			return null;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any failure gives "" instead of throwing.
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Any failure gives 0 instead of throwing.
			return 0;
		}
	}

	/** The SIM's line-1 number, or "". */
	public static String getPhoneNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null line number passes through clearFormatForPhoneNum and becomes "" below;
			// exceptions also give "".
			String num = clearFormatForPhoneNum(tm.getLine1Number());
			return num == null ? "" : num;
		} catch (Exception e) {
			return "";
		}
	}

	private static void start(Context context, Intent intent) {
		// A non-activity context has no task to start into, so NEW_TASK is added.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens the SMS composer; number may be null. */
	public static void showSMSToSend(Context context, String number, String body) {
		// A null number opens the composer with no recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
		intent.putExtra("sms_body", body);
		start(context, intent);
	}

	/** The IP call: the in-call screen asks the service to call back. */
	public static void call(Context context, String number) {
		Intent intent = new Intent(context, ActivityIncallScreen.class);
		// The number travels as a tel: data uri; null becomes an empty number.
		intent.setData(Uri.fromParts("tel", number == null ? "" : number, null));
		start(context, intent);
	}

	/** An ordinary phone call. */
	public static void dialNumber(Context context, String number) {
		// ACTION_CALL places the call at once, without the dialer's confirm step.
		start(context, new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	/** Drops spaces, dashes, brackets and a +86 prefix; null and the call log's "-1" codes stay. */
	public static String clearFormatForPhoneNum(String num) {
		// "-1" style codes match -\d+ and are returned untouched, as is null.
		if (num == null || num.matches("-\\d+")) {
			return num;
		}
		// Removes whitespace, hyphens and ASCII or full-width brackets: "+86 (138) 0000-0000"
		// becomes "+8613800000000", and the prefix drop then gives "13800000000".
		num = num.replaceAll("[\\s\\-()（）]", "");
		return num.startsWith("+86") ? num.substring(3) : num;
	}

	public static boolean comparePhoneNum(String num1, String num2) {
		// A null first number never matches, not even against null.
		return num1 != null && TextUtils.equals(clearFormatForPhoneNum(num1), clearFormatForPhoneNum(num2));
	}

	/** Empty, or one of the call log's negative "unknown / private / pay phone" numbers. */
	public static boolean isUnknowNum(String num) {
		// "-2" counts as unknown, as does any number starting with "-".
		return TextUtils.isEmpty(num) || num.startsWith("-");
	}

	public static String getRandom6() {
		// Always six digits: 100000 plus 0 to 899999 gives 100000 to 999999.
		return String.valueOf(100000 + new Random().nextInt(900000));
	}

	/** Day label of a call-log row: 今天, 昨天, else the date. */
	public static String formatCallTime(long callTime) {
		Time call = new Time();
		call.set(callTime);
		Time now = new Time();
		now.set(System.currentTimeMillis());
		// Compares calendar days, not 24-hour spans: a call at 23:50 yesterday viewed at 00:10
		// gives 1. Each side uses its own UTC offset.
		int days = Time.getJulianDay(now.toMillis(false), now.gmtoff) - Time.getJulianDay(callTime, call.gmtoff);
		if (days == 0) {
			return "今天";
		} else if (days == 1) {
			return "昨天";
		}
		// Month and day within the current year, year, month and day otherwise.
		return call.format(call.year == now.year ? "%m-%d" : "%Y-%m-%d");
	}

	/** Call length as mm:ss. */
	public static String formatInCallTime(long millis) {
		long seconds = millis / 1000;
		// 125000 ms gives 125 s, printed as "02:05"; minutes are not capped at 59.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/** A mobile number as "138 0000 0000"; anything else (names too) unchanged. */
	public static String formatNumber(String num) {
		// Only 11 digits starting with 1 are split 3-4-4.
		if (num != null && num.matches("1\\d{10}")) {
			return num.substring(0, 3) + " " + num.substring(3, 7) + " " + num.substring(7);
		}
		return num;
	}

	/** {SIM operator, network operator}. */
	public static String[] getProviderInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// Without a telephony service both entries are null.
			return new String[] { null, null };
		}
		return new String[] { tm.getSimOperatorName(), tm.getNetworkOperatorName() };
	}

	public static String convertPhoneType(int type, String label) {
		switch (type) {
		case Phone.TYPE_CUSTOM:
			// A custom type shows its own label, or "" when it has none; known types get fixed
			// labels and unknown ones the default.
			return label == null ? "" : label;
		case Phone.TYPE_HOME:
			return "住宅";
		case Phone.TYPE_MOBILE:
			return "手机";
		case Phone.TYPE_WORK:
			return "单位";
		default:
			return "其他";
		}
	}

	/** 1 incoming, 2 outgoing, 3 missed, 41 a contact matched by the dialpad. */
	public static int getCallStatusImageRes(int type) {
		// Status 2 and any unlisted value both get the outgoing icon.
		switch (type) {
		case 1:
			return R.drawable.call_log_status_in_coming;
		case 3:
			return R.drawable.call_log_status_missed;
		case 41:
			return R.drawable.call_log_status_contact;
		default:
			return R.drawable.call_log_status_out_going;
		}
	}

	public static int string2int(String s) {
		try {
			// Trims first, so " 12 " gives 12; null or non-numeric text gives 0.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String formatMoney(double money) {
		// Always two decimals, e.g. 3.5 gives "3.50".
		return new DecimalFormat("0.00").format(money);
	}

	public static void sendNotification(Context context, int icon, String title, String text, Class<?> cls,
			int id, boolean autoCancel) {
		Intent intent = new Intent(context, cls);
		// SINGLE_TOP reuses the target activity if it is already at the top of its task.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_IMMUTABLE keeps whoever fires the PendingIntent from changing its intent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title)
				.setContentText(text).setContentIntent(pi).setAutoCancel(autoCancel).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	/**
	 * Cancels the notification that sendNotification posted under the same id.
	 */
	public static void clearNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/** The phone's hidden telephony interface, or null where the system does not hand it out. */
	public static ITelephony getITelephony(TelephonyManager tm) {
		try {
			// Looked up by reflection because getITelephony is not public on TelephonyManager; any
			// failure, a missing method included, returns null.
			Method method = TelephonyManager.class.getDeclaredMethod("getITelephony");
			method.setAccessible(true);
			return (ITelephony) method.invoke(tm);
		} catch (Throwable e) {
			return null;
		}
	}
}
