/*
 * Shows the details of one call-log entry. The launching Intent supplies the entry's id, number,
 * call type, date and "new" flag, and the screen lists every call with the same type, flag and
 * number made on the same calendar day. Three jobs run on plain background threads: the same-day
 * query, the contacts lookup for the phone type, and deletion. Each reports back by posting a
 * message to mHandler, and handleMessage then updates listItem or the label, or finishes the
 * screen. onCreate must fill phoneNum and the day bounds before it calls findViewAndSetListeners
 * and queryCallLogDetail, because both read them.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActivityCallLogDetail extends Activity implements
		Handler.Callback {
	private static final String TAG = "ActivityCallLogDetail";

	private Handler mHandler;
	/**
	 * Message codes posted from the worker threads; each one selects one branch of handleMessage.
	 */
	private final static int WHAT_DEL_OK = 101;
	private final static int WHAT_DEL_ERROR = 102;
	private final static int WHAT_PHONE_TYPE_NAME = 103;
	private final static int WHAT_UPDATE_LIST = 104;

	private Button btnBack;
	private Button btnDel;
	private TextView tvTitle;

	/**
	 * Call-log _id from the Intent, 0 when absent. For an unknown number it alone identifies the
	 * row to show and to delete.
	 */
	private int id;
	private String phoneNum;
	private int type;
	private long callDate;
	/**
	 * Passed unchanged as the "new" selection argument of the same-day query.
	 */
	private String callNew;
	private String phoneLabel;

	private PhoneNumListAdapter adapter;

	/**
	 * Replaced only in handleMessage on the main thread; the adapter reads it directly for its
	 * count and rows.
	 */
	private List<CallLogItem2> listItem = new ArrayList<CallLogItem2>();
	private TextView tvName;
	private TextView tvLocation;
	private TextView tvLabel;
	private TextView tvPhoneNum;

	private void findViewAndSetListeners() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("通话详情");
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes first, then starts ActivityMain, so Back always lands on the dial pad.
				ActivityCallLogDetail.this.finish();
				Utils.startActivityInAnimation(ActivityCallLogDetail.this, new Intent(
						ActivityCallLogDetail.this, ActivityMain.class));
			}
		});

		btnDel = (Button) findViewById(R.id.btn_del);
		btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The rows are copied here, on the main thread that replaces listItem.
				final List<CallLogItem2> items = new ArrayList<CallLogItem2>(listItem);
				// For a known number every listed row is deleted by id; for an unknown number only
				// the row from the Intent is deleted.
				new Thread() {
					@Override
					public void run() {
						int delRows;
						if (!Utils.isUnknowNum(phoneNum)) {
							// Ids 5 and 7 give "( _id = 5 or _id = 7 or"; cutting the last two
							// characters and adding ")" leaves "( _id = 5 or _id = 7 )".
							String where = "(";
							for (CallLogItem2 item : items) {
								where += " _id = " + item.id + " or";
							}
							if (where.endsWith("or")) {
								where = where.substring(0,
										where.length() - 2);
							}
							where += ")";
							log("删除：" + where);

							// With no listed rows there is nothing to delete, and "()" is no clause.
							delRows = items.isEmpty() ? 0 : getContentResolver().delete(
									android.provider.CallLog.Calls.CONTENT_URI,
									where,
									null);
						} else {
							delRows = getContentResolver().delete(
									android.provider.CallLog.Calls.CONTENT_URI,
									"_id =? ",
									new String[] { id + "" });
						}
						// Zero deleted rows, including the empty-list case, counts as failure and
						// leaves the screen open.
						if (delRows > 0) {
							mHandler.sendEmptyMessage(WHAT_DEL_OK);
						} else {
							mHandler.sendEmptyMessage(WHAT_DEL_ERROR);
						}
					}
				}.start();
			}
		});

		ListView list = (ListView) findViewById(R.id.list);
		adapter = new PhoneNumListAdapter();
		list.setAdapter(adapter);

		tvName = (TextView) findViewById(R.id.tv_contact_name);
		tvLocation = (TextView) findViewById(R.id.tv_contact_location);
		tvLocation.setText(getIntent().getStringExtra("geocoded_location"));

		tvPhoneNum = (TextView) findViewById(R.id.tv_number);
		tvLabel = (TextView) findViewById(R.id.tv_type);

		RelativeLayout userInfo = (RelativeLayout) findViewById(R.id.user_info_area);
		userInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.call(ActivityCallLogDetail.this, phoneNum);
			}
		});

		ImageView ibtnCall = (ImageView) findViewById(R.id.ibtn_call);
		ibtnCall.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.call(ActivityCallLogDetail.this, phoneNum);
			}
		});
		ImageView ibtnSms = (ImageView) findViewById(R.id.ibtn_sms);
		ibtnSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showSMSToSend(ActivityCallLogDetail.this, phoneNum, "");
			}
		});
		
		// Shows the unknown-number text, otherwise the "name" extra, and falls back to the number
		// itself when the name is empty.
		String displayName = getIntent().getStringExtra("name");
		if (Utils.isUnknowNum(phoneNum)) {
			tvName.setText(getResources().getString(
					R.string.unknown_number));
		} else {

			if (TextUtils.isEmpty(displayName)) {
				tvName.setText(phoneNum);
			} else {
				tvName.setText(displayName);
			}
		}

		if (Utils.isUnknowNum(phoneNum)) {
			tvPhoneNum.setText(getResources().getString(
					R.string.unknown_number));
		} else {
			tvPhoneNum.setText(phoneNum);
			// The phone type is looked up only for a known number, so an unknown number keeps the
			// layout's label text.
			getPhoneType();
		}
	}

	/**
	 * Matches contacts data rows whose DATA1 equals the cleaned number and uses only the first
	 * row's TYPE and LABEL. When nothing matches, no message is posted and the label stays
	 * unchanged. The cursor is closed in both cases.
	 */
	private void getPhoneType() {
		new Thread() {
			@Override
			public void run() {
				Cursor cursor = getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { Phone.TYPE, Phone.LABEL },
						ContactsContract.Data.DATA1 + " =? ",
						new String[] { phoneNum }, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
					phoneLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));

					String phoneTypeName = Utils.convertPhoneType(
							phoneType, phoneLabel);

					Message msg = new Message();
					msg.obj = phoneTypeName;
					msg.what = WHAT_PHONE_TYPE_NAME;
					mHandler.sendMessage(msg);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_log_detail);
		log("onCreate(" + savedInstanceState + ")");

		// The Handler is built on the main thread with this activity as its callback, so
		// handleMessage runs there and may touch views.
		mHandler = new Handler(this);
		id = getIntent().getIntExtra("id", 0);
		// The number is cleaned so that it compares equal to call-log numbers, which
		// queryCallLogDetail cleans the same way.
		phoneNum = Utils.clearFormatForPhoneNum(getIntent().getStringExtra(
				"number"));
		type = getIntent().getIntExtra("type", Calls.OUTGOING_TYPE);
		callDate = getIntent().getLongExtra("date", 0);
		callNew = getIntent().getStringExtra("new");
		log("-->id:" + id);

		// Day bounds: the call time is reset to local 00:00 of its day, giving dateBegin, and 24
		// hours are added to give dateEnd. A call at 15:30 thus covers 00:00 that day up to 00:00
		// the next. Both are strings because they serve as selection arguments.
		Time time = new Time();
		time.set(callDate);
		time.set(0, 0, 0, time.monthDay, time.month, time.year);
		dateBegin = time.toMillis(false) + "";
		time.set(time.toMillis(false) + 24 * 60 * 60 * 1000);
		dateEnd = time.toMillis(false) + "";

		findViewAndSetListeners();

		queryCallLogDetail();
	}

	private String dateBegin;
	private String dateEnd;

	/**
	 * The query does not filter on number, so rows for other numbers are dropped in the loop. The
	 * unknown-number case reads only the single row id.
	 */
	private void queryCallLogDetail() {
		new Thread() {
			public void run() {
				Cursor callLog;
				if (!Utils.isUnknowNum(phoneNum)) {
					callLog = getContentResolver()
							.query(android.provider.CallLog.Calls.CONTENT_URI,
									new String[] { "_id", "number",
										"date", "duration" },
									"type =? and new = ? and (date >= ? and date <?  )",
									new String[] { type + "",
											callNew,
											dateBegin,
											dateEnd },
											"date desc ");
				} else {
					callLog = getContentResolver().query(
							android.provider.CallLog.Calls.CONTENT_URI,
							new String[] { "date", "duration" },
							"_id =? ",
							new String[] { id + "" },
							null);
				}

				List<CallLogItem2> tempList = new LinkedList<CallLogItem2>();
				if (callLog != null) {
					while (callLog.moveToNext()) {
						// Defaults to the Intent's id, which is kept for the unknown-number row
						// because its projection has no _id.
						long id = ActivityCallLogDetail.this.id;
						if (!Utils.isUnknowNum(phoneNum)) {
							String phoneNumber = Utils
									.clearFormatForPhoneNum(callLog.getString(callLog
											.getColumnIndex(Calls.NUMBER)));
							if (!TextUtils.equals(phoneNumber, phoneNum)) {
								continue;
							}
							id = callLog.getLong(callLog
									.getColumnIndex(Calls._ID));
						}

						long date = callLog.getLong(callLog
								.getColumnIndex(Calls.DATE));

						long duration = callLog.getLong(callLog
								.getColumnIndex(Calls.DURATION));
						tempList.add(
								new CallLogItem2(id,
										date,
										duration));
					}
					callLog.close();
				}

				// A list is posted even when the cursor is null, so the screen then shows an empty
				// list.
				Message msg = mHandler.obtainMessage(WHAT_UPDATE_LIST);
				msg.obj = tempList;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Takes seconds: 125 gives "2分5秒" and 30 gives "30秒". Exactly 60 gives "60秒" because the test
	 * is strictly greater than 60.
	 */
	public CharSequence formatDuration(long duration) {
		String strDur = "";
		if (duration > 60) {
			strDur += (duration / 60) + "分";
			duration = duration % 60;
		}
		strDur += duration + "秒";
		return strDur;
	}

	/**
	 * Renders local time as year, month, day, hour and minute, with Chinese unit characters.
	 */
	public CharSequence formatTime(long timeMillis) {
		Time time = new Time();
		time.set(timeMillis);
		return time.format("%Y年%m月%d日 %H:%M");
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == WHAT_DEL_OK) {
			Utils.toast(this,"删除成功", Toast.LENGTH_SHORT);
			finish();
		} else if (msg.what == WHAT_DEL_ERROR) {
			Utils.toast(this,"删除失败", Toast.LENGTH_SHORT);
		} else if (msg.what == WHAT_PHONE_TYPE_NAME) {
			String phoneTypeName = (String) msg.obj;
			tvLabel.setText(phoneTypeName);
		} else if (msg.what == WHAT_UPDATE_LIST) {
			List<CallLogItem2> tempList = (List<CallLogItem2>) msg.obj;
			// The list is cleared and refilled in place, so the adapter keeps the same list
			// object.
			listItem.clear();
			for (int i = 0; tempList != null && i < tempList.size(); i++) {
				CallLogItem2 item = tempList.get(i);

				listItem.add(item);
			}
			adapter.notifyDataSetChanged();
		}
		// Returning false reports the message as not handled here.
		return false;
	}

	public class PhoneNumListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public PhoneNumListAdapter() {
			inflater = LayoutInflater.from(ActivityCallLogDetail.this);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return listItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, so every position reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered, and caches its child views in
			// a ViewHolder tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.call_log_detail_list_item, null);

				holder = new ViewHolder();
				holder.ivType = (ImageView) convertView
						.findViewById(R.id.call_type);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.call_time);
				holder.tvDuration = (TextView) convertView
						.findViewById(R.id.call_duration);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CallLogItem2 item = listItem.get(position);

			// Every row shows the icon for the activity-wide type, because all listed calls were
			// selected by that type.
			holder.ivType
			.setImageResource(Utils.getCallStatusImageRes(type));
			holder.tvTime.setText(formatTime(item.date));
			holder.tvDuration.setText(formatDuration(item.duration));

			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView ivType;
		TextView tvTime;
		TextView tvDuration;
	}

	/**
	 * One listed call: its call-log id, its date in milliseconds and its duration in seconds.
	 */
	class CallLogItem2 {
		long id;
		long date;
		long duration;

		public CallLogItem2(long id, long date,
				long duration) {
			super();
			this.id = id;
			this.date = date;
			this.duration = duration;
		}
	}

	/**
	 * Every finish, including after a delete and from the back button, fades out.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void log(String text) {
		Log.e(TAG, text);
	}
}
