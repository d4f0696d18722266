/*
 * Dialpad tab and main screen: each key press rewrites the filter kept in DataHelper and asks it
 * to query the call log, and the calllog_loaded broadcast copies DataHelper's result list into
 * listCallLog for the adapter. A ContentObserver re-runs the same query whenever the system call
 * log changes, so the list follows both typing and new calls. The activity registers itself with
 * Global as a tab in onCreate and leaves in onDestroy; back finishes it and every other tab.
 * Touching another tab opens its activity, tapping a row opens a contact or call detail, and the
 * call button hands the typed number to Utils.call.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialpad tab. The typed digits filter the call log shown below them; matching contacts come back
 * from DataHelper as rows with status 41.
 */
public class ActivityMain extends Activity implements View.OnTouchListener {

	private static final String TAG = "ActivityMain";

	private TextView tvDialpad, tvContacts, tvCharge, tvSettings;
	private TextView tvInput;
	private BaseAdapter adapter;
	/**
	 * The adapter reads only this list; the receiver refills it and then notifies, so the list
	 * view sees each change together with notifyDataSetChanged.
	 */
	private ArrayList<CallLogItem> listCallLog = new ArrayList<CallLogItem>();

	/**
	 * Registered without a handler, so onReceive runs on the main thread like the list view.
	 */
	private BroadcastReceiver calllogLoaded = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			listCallLog.clear();
			// Clear then addAll copies the entries, so later changes to DataHelper's list reach
			// the adapter only with the next broadcast.
			listCallLog.addAll(DataHelper.getInstance().callloglists);
			adapter.notifyDataSetChanged();
		}
	};

	/** Any change to the call log re-runs the query with the filter last stored in DataHelper. */
	private ContentObserver observer = new ContentObserver(new Handler()) {
		// The handler is built while the activity is constructed on the main thread, so changes
		// are delivered there.
		@Override
		public void onChange(boolean selfChange) {
			// Leaves the filter alone, so the query uses whatever calllogfilter the dialpad last
			// set.
			DataHelper.getInstance().queryCalllog(ActivityMain.this);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Both listeners were registered in onCreate and are dropped here so they stop calling
		// into a destroyed activity.
		unregisterReceiver(calllogLoaded);
		getContentResolver().unregisterContentObserver(observer);
		// Pairs with addTab in onCreate so finish4Tab no longer reaches this activity.
		Global.getInstance(this).removeTab(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		setContentView(R.layout.activitymain);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.tab_dialpad));

		// Registered as a tab so a back press can finish all tabs through Global.
		Global.getInstance(this).addTab(this);

		tvDialpad = (TextView) findViewById(R.id.tab_dialpad);
		tvDialpad.setOnTouchListener(this);
		tvContacts = (TextView) findViewById(R.id.tab_contacts);
		tvContacts.setOnTouchListener(this);
		tvCharge = (TextView) findViewById(R.id.tab_charge);
		tvCharge.setOnTouchListener(this);
		tvSettings = (TextView) findViewById(R.id.tab_settings);
		tvSettings.setOnTouchListener(this);
		// Needs the four tab views found first, since it sets their backgrounds and icons.
		resetTabMenuState();

		tvInput = (TextView) findViewById(R.id.dialpad_input);
		int[] digitIds = { R.id.dialpad_item_0, R.id.dialpad_item_1, R.id.dialpad_item_2, R.id.dialpad_item_3,
				R.id.dialpad_item_4, R.id.dialpad_item_5, R.id.dialpad_item_6, R.id.dialpad_item_7,
				R.id.dialpad_item_8, R.id.dialpad_item_9 };
		// Array index i types the digit i, e.g. index 7 gives "7", so the id order must match the
		// digits.
		for (int i = 0; i < digitIds.length; i++) {
			setDialKey(digitIds[i], String.valueOf(i));
		}
		setDialKey(R.id.dialpad_item_asterisk, "*");
		setDialKey(R.id.dialpad_item_pound, "#");

		View btnDel = findViewById(R.id.dialpad_btn_del);
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String digits = tvInput.getText().toString();
				// Delete on empty input does nothing; otherwise it drops the last character, "123"
				// becoming "12", and queries again.
				if (digits.length() > 0) {
					setDigits(digits.substring(0, digits.length() - 1));
				}
			}
		});
		btnDel.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setDigits("");
				// Returning true consumes the long press, so no click follows to delete once more.
				return true;
			}
		});
		findViewById(R.id.dialpad_btn_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the typed text as it is, even when empty or holding * and #.
				Utils.call(ActivityMain.this, tvInput.getText().toString());
			}
		});

		ListView listView = (ListView) findViewById(R.id.callhistory);
		// Assigned before the receiver is registered below, since onReceive calls
		// notifyDataSetChanged on it.
		adapter = new CallLogAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match listCallLog indexes because the adapter reads this same list.
				openItem(listCallLog.get(position));
			}
		});

		// Registered before the first queryCalllog below so the reply to that query has a
		// receiver.
		registerReceiver(calllogLoaded, new IntentFilter("cn.belratec.voip.action.calllog_loaded"));
		// true also reports changes under descendant URIs of the call log, such as a single call's
		// row.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, observer);
		startService(new Intent(this, ServiceMain.class));

		// The input starts with the filter DataHelper still holds, so the list and the digits agree.
		tvInput.setText(DataHelper.getInstance().calllogfilter);
		// No setDigits here: the filter is already in DataHelper, so only the query runs.
		DataHelper.getInstance().queryCalllog(this);
	}

	private void setDialKey(int id, final String key) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appends to the current text, so the filter grows one key at a time.
				setDigits(tvInput.getText().toString() + key);
			}
		});
	}

	/** Shows the digits and queries the call log again with them as the filter. */
	private void setDigits(String digits) {
		tvInput.setText(digits);
		// Stored in DataHelper so the observer's re-query and a recreated activity both pick up
		// the same filter.
		DataHelper.getInstance().calllogfilter = digits;
		DataHelper.getInstance().queryCalllog(this);
	}

	private void openItem(CallLogItem item) {
		Intent intent;
		// 41 marks a contact matched by the dialpad, not a call, so it opens contact detail with
		// only name and number; any other status opens the call detail with all call fields.
		if (item.callStatus == 41) {
			intent = new Intent(this, ActivityContactsDetail.class);
			intent.putExtra("name", item.cacheName);
			intent.putExtra("number", item.callNumber);
		} else {
			intent = new Intent(this, ActivityCallLogDetail.class);
			intent.putExtra("id", item.id);
			intent.putExtra("number", item.callNumber);
			intent.putExtra("type", item.callStatus);
			intent.putExtra("date", item.callTime);
			intent.putExtra("new", item.callNew);
			intent.putExtra("name", item.cacheName);
			intent.putExtra("geocoded_location", item.geocodedLocation);
		}
		Utils.startActivityInAnimation(this, intent);
	}

	/** Sets all tabs to their normal look, then marks the dialpad tab as pressed. */
	public void resetTabMenuState() {
		// One drawable instance serves as background for all four tabs.
		Drawable tabBg = getResources().getDrawable(R.drawable.tab_menu_bg_normal);
		tvDialpad.setBackgroundDrawable(tabBg);
		tvContacts.setBackgroundDrawable(tabBg);
		tvCharge.setBackgroundDrawable(tabBg);
		tvSettings.setBackgroundDrawable(tabBg);

		Drawable d = getResources().getDrawable(R.drawable.tab_dialpad_normal);
		tvDialpad.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		d = getResources().getDrawable(R.drawable.tab_contacts_normal);
		tvContacts.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		d = getResources().getDrawable(R.drawable.tab_charge_normal);
		tvCharge.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		d = getResources().getDrawable(R.drawable.tab_settings_normal);
		tvSettings.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

		// Set after the normal icons so the dialpad, this screen's own tab, ends up pressed.
		d = getResources().getDrawable(R.drawable.tab_dialpad_pressed);
		tvDialpad.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts only on ACTION_DOWN, so a tab opens as soon as it is touched, once per touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getId() == R.id.tab_contacts) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivityContact.class));
			} else if (v.getId() == R.id.tab_charge) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivityCharge.class));
			} else if (v.getId() == R.id.tab_settings) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivitySetting.class));
			}
		}
		// Always true, so the tabs consume every touch; touching the dialpad tab matches no branch
		// and does nothing.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes this one, then every tab still listed in Global, so back leaves the whole
			// tab set.
			finish();
			Global.getInstance(this).finish4Tab();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void log(String text) {
		Log.e(TAG, text);
	}

	/**
	 * A row's views, looked up once when the row is inflated and kept as its tag.
	 */
	class ViewHolder {
		ImageView ivStatus;
		TextView tvName;
		TextView tvCount;
		TextView tvTime;
		TextView tvDate;
	}

	class CallLogAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return listCallLog.size();
		}

		@Override
		public Object getItem(int position) {
			return listCallLog.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; rows have no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses its holder; only new rows inflate and look up views.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityMain.this).inflate(R.layout.calllog_item, parent, false);
				holder = new ViewHolder();
				holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_cache_name);
				holder.tvCount = (TextView) convertView.findViewById(R.id.tv_call_count);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_call_time);
				holder.tvDate = (TextView) convertView.findViewById(R.id.tv_dateinfo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CallLogItem item = listCallLog.get(position);
			holder.ivStatus.setImageResource(Utils.getCallStatusImageRes(item.callStatus));
			// The name falls back from the cached contact name to the unknown-number label for
			// empty or negative numbers, then to the formatted number.
			if (!TextUtils.isEmpty(item.cacheName)) {
				holder.tvName.setText(item.cacheName);
			} else if (Utils.isUnknowNum(item.callNumber)) {
				holder.tvName.setText(R.string.unknown_number);
			} else {
				holder.tvName.setText(Utils.formatNumber(item.callNumber));
			}
			// A merged row shows its count only above one, e.g. 3 becomes "(3)".
			holder.tvCount.setText(item.count > 1 ? "(" + item.count + ")" : "");
			holder.tvTime.setText(item.timeinfo);
			// The location is appended to the day label when known.
			if (TextUtils.isEmpty(item.geocodedLocation)) {
				holder.tvDate.setText(item.dateinfo);
			} else {
				holder.tvDate.setText(item.dateinfo + " " + item.geocodedLocation);
			}
			return convertView;
		}
	}
}
