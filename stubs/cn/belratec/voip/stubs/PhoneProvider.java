// Stand-in for the phone's contacts (com.android.contacts) and call-log (call_log) providers: one
// SQLite-backed ContentProvider answering the URIs, projections, selections and sort orders the app uses.
package cn.belratec.voip.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.robolectric.shadows.ShadowContentResolver;

public class PhoneProvider extends ContentProvider {
	private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final int CALLS = 1, DATA = 2, PHONES = 3, CONTACTS = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
	}

	private SQLiteOpenHelper db;

	/** Creates a provider with an empty database and registers it for both authorities. */
	public static PhoneProvider register(Context ctx) {
		PhoneProvider provider = new PhoneProvider();
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
		provider.attachInfo(ctx.getApplicationContext(), info);
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider);
		ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
		return provider;
	}

	@Override
	public boolean onCreate() {
		// No file name is given, so the database lives in memory and each registered provider
		// starts with empty tables, unlike the device's providers, which keep their rows.
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER DEFAULT 0, type INTEGER, new INTEGER DEFAULT 1, name TEXT,"
						+ " numbertype INTEGER, numberlabel TEXT, geocoded_location TEXT)");
				d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " display_name TEXT, data1 TEXT, data2 INTEGER, data3 TEXT, mimetype TEXT,"
						+ " lookup TEXT, sort_key TEXT, photo_id INTEGER DEFAULT 0, photo_uri TEXT,"
						+ " photo_thumb_uri TEXT, is_primary INTEGER DEFAULT 0)");
				d.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, MAX(display_name) AS display_name,"
						+ " MAX(lookup) AS lookup, MAX(photo_id) AS photo_id FROM data GROUP BY contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		};
		return true;
	}

	/** {table, where clause of the uri or null} */
	private static String[] target(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return new String[] { "calls", null };
		case DATA:
			return new String[] { "data", null };
		case PHONES:
			return new String[] { "data", "mimetype='" + PHONE_TYPE + "'" };
		case CONTACTS:
			return new String[] { "contacts", null };
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String where(String extra, String selection) {
		if (TextUtils.isEmpty(extra)) {
			return selection;
		}
		return TextUtils.isEmpty(selection) ? extra : extra + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] t = target(uri);
		// passed through: "date desc limit 1", "sort_key COLLATE LOCALIZED asc" work in this SQLite too
		return db.getReadableDatabase().query(t[0], projection, where(t[1], selection), selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (t[0].equals("data")) {
			if (!v.containsKey("mimetype")) {
				// A data row without a mimetype is stored as a phone number here, whereas the
				// platform's contacts provider rejects a data insert that lacks a mimetype.
				v.put("mimetype", PHONE_TYPE);
			}
			if (!v.containsKey("sort_key")) {
				v.put("sort_key", v.getAsString("display_name"));
			}
		}
		long id = db.getWritableDatabase().insert(t[0], null, v);
		if (id < 0) {
			return null;
		}
		changed(t[0], uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		int n = db.getWritableDatabase().update(t[0], values, where(t[1], selection), selectionArgs);
		if (n > 0) {
			changed(t[0], uri);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] t = target(uri);
		int n = db.getWritableDatabase().delete(t[0], where(t[1], selection), selectionArgs);
		if (n > 0) {
			changed(t[0], uri);
		}
		return n;
	}

	private void changed(String table, Uri uri) {
		if (table.equals("calls")) {
			getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		} else {
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
	}

	@Override
	public String getType(Uri uri) {
		// Every URI reports a null MIME type here, while the platform's contacts and call-log
		// providers return the directory or item types for these URIs.
		return null;
	}
}
