/*
 * Shows the call records for the user stored in preferences over a chosen date range, as a list
 * with a totals row. onCreate wires the views, fills both date fields with a default window and
 * starts a TaskCallRecord, and the query button starts another. Each task reads the user id and
 * phone from default shared preferences and fetches the records off the main thread. It shows a
 * progress dialog through publishProgress and hands the response to showResult, which refills
 * mLogArrayList and the totals. LogListAdapter draws that shared list, and onDateSet edits the
 * bounds that the next task reads when it runs.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingCallLog extends Activity implements
		OnDateSetListener {
	private static final String TAG = "ActivitySettingCallLog";

	/**
	 * Rows backing LogListAdapter; showResult clears and refills it on the main thread before
	 * calling notifyDataSetChanged.
	 */
	private final ArrayList<LogItem> mLogArrayList = new ArrayList<LogItem>();

	private ProgressDialog progressDialog = null;

	private ListView mListView;
	private TextView tvListEmpty;

	private LogListAdapter mLogListAdapter;
	private EditText etBeginTime;
	private EditText etEndTime;
	private Button btnBack;
	private TextView tvTitle;

	private TextView tvTotalData;
	private TextView tvTotalDuration;
	private TextView tvTotalCost;
	private LinearLayout totalInfo;

	/**
	 * Id of the date field that opened the picker, so onDateSet knows which bound to change.
	 */
	private int viewId;
	/**
	 * Read from the intent extra "syfy", 0 when absent; only the value 1 turns on the cost header,
	 * the per-row cost and the total cost.
	 */
	private int i_syfy;
	/**
	 * Bounds as zero-padded year-month-day strings, sent in the request as they are; equal width
	 * is what lets onDateSet compare them as plain strings.
	 */
	private String beginTime;
	private String endTime;
	/**
	 * Range set at startup, which onDateSet restores to both bounds when a pick puts the start
	 * after the end.
	 */
	public String initBeginTime;
	public String initEndTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_call_log);
		// Must be read before findViewAndSetListeners, which decides from it whether the cost
		// header gets its label.
		i_syfy = getIntent().getIntExtra("syfy", 0);
		findViewAndSetListeners();
		// Runs the first query with the default range as soon as the screen opens.
		new TaskCallRecord().execute();
	}

	private void findViewAndSetListeners() {

		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.str_ip_phone_call_list);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The header row is optional in the layout; its cells are found by tag, the same tags the
		// list rows and the totals row use.
		ViewGroup title = (ViewGroup) findViewById(R.id.title_layout);
		if (title != null) {
			((TextView) title.findViewWithTag("date"))
					.setText(R.string.time);
			TextView tvDurationTitle = (TextView) title
					.findViewWithTag("duration");
			tvDurationTitle.setText(getString(R.string.dration) + "（秒）");
			((TextView) title.findViewWithTag("type"))
					.setText(R.string.call_type);
			((TextView) title.findViewWithTag("callnum"))
					.setText(R.string.nuber);
			TextView tvCostTitle = (TextView) title.findViewWithTag("cost");
			if (i_syfy == 1) {
				tvCostTitle.setText(getString(R.string.cost) + "（元）");
			}
		}
		etBeginTime = (EditText) findViewById(R.id.et_date_begin);
		etBeginTime.setOnClickListener(dateViewListener);
		etEndTime = (EditText) findViewById(R.id.et_date_end);
		etEndTime.setOnClickListener(dateViewListener);

		Time time = new Time();
		time.setToNow();
		// Time.format takes strftime codes, so this yields a zero-padded year-month-day string.
		endTime = time.format("%Y-%m-%d");
		initEndTime = endTime;
		etEndTime.setText(endTime);
		// the default range starts six days before today
		time.set(time.toMillis(false) - 86400000 * 6);
		beginTime = time.format("%Y-%m-%d");
		initBeginTime = beginTime;
		etBeginTime.setText(beginTime);
		Button btnQuery = (Button) findViewById(R.id.btn_query);
		btnQuery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TaskCallRecord().execute();
			}
		});

		// The totals row reuses the type, duration and cost tags, so its type cell holds the
		// totals label.
		totalInfo = (LinearLayout) findViewById(R.id.total);

		tvListEmpty = (TextView) findViewById(R.id.list_empty);
		tvListEmpty.setText("没有数据");
		tvListEmpty.setGravity(Gravity.CENTER);
		tvTotalData = (TextView) totalInfo.findViewWithTag("type");
		tvTotalDuration = (TextView) totalInfo.findViewWithTag("duration");
		tvTotalCost = (TextView) totalInfo.findViewWithTag("cost");
		mListView = (ListView) findViewById(R.id.list);
		mLogListAdapter = new LogListAdapter(this);
		mListView.setAdapter(mLogListAdapter);
	}

	/**
	 * Shared by both date fields; the id of the clicked view is what tells them apart.
	 */
	private OnClickListener dateViewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showDatePickerDialog(v);
		}
	};

	/**
	 * The picker always opens on today's date, not on the field's current value, and reports back
	 * to onDateSet because this activity is passed as the listener.
	 */
	private void showDatePickerDialog(View v) {
		viewId = v.getId();
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerdialog = new DatePickerDialog(this, this,
				year, month, day);
		datePickerdialog.show();
	}

	/**
	 * Dismisses any dialog left from an earlier query before showing a new one, so the field
	 * references at most one. The dialog can't be cancelled by the user and stays until showResult
	 * or onDestroy removes it.
	 */
	private void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = ProgressDialog.show(ActivitySettingCallLog.this, null,
				"正在努力加载中……", false, false);
	}

	private void cancelProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		log("onDestroy");
		// Dismisses a dialog that is still showing when the activity goes away.
		cancelProgressDialog();
	}

	/**
	 * Runs on the main thread from onPostExecute. The "network_not_available" result skips parsing
	 * and leaves the previous list and totals untouched. Any other result clears the list first,
	 * so a failed parse keeps only the rows read before the failure.
	 */
	private void showResult(String result) {
		cancelProgressDialog();
		if (TextUtils.equals(result, "network_not_available")) {
			Utils.toast(
					ActivitySettingCallLog.this,
					ActivitySettingCallLog.this.getResources().getString(
							R.string.network_not_avail_hint), Toast.LENGTH_LONG);
		} else {
			mLogArrayList.clear();
			int totalDuration = 0;
			double totalCost = 0;
			try {
				JSONObject obj = new JSONObject(result);
				// rc 0 means success; any other value shows the failure toast and leaves the list
				// empty, and a missing rc throws into the catch below.
				int rc = obj.getInt("rc");

				if (rc == 0) {
					String data = obj.getString("data");
					log(data);
					JSONArray array = new JSONArray(data);
					for (int i = 0; array != null && i < array.length(); i++) {
						JSONObject recordItem = (JSONObject) array.get(i);
						String time = recordItem.getString("starttime");

						// Keeps the first 16 characters of starttime; a shorter value throws, and
						// the generic catch then ends the loop with the rows added so far.
						mLogArrayList.add(new LogItem(time.substring(
								0, 16), recordItem.getString("talktimelen"),
								recordItem.getString("called"), recordItem
										.getString("called"), recordItem
										.getString("show_talkfee")));
						// The row is added before the totals are updated. A fee that doesn't parse
						// as a double throws after its row is in the list, so that row shows but
						// its fee isn't counted in the total.
						int duration = Utils.string2int(recordItem
								.getString("talktimelen"));
						totalDuration += duration;
						totalCost += Double.parseDouble(recordItem
								.getString("show_talkfee"));
					}
				} else {
					String strHint = "查询失败";
					Utils.toast(ActivitySettingCallLog.this, strHint,
							Toast.LENGTH_LONG);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			log("mLogArrayList.size():" + mLogArrayList.size());
			// With no rows the list is hidden and the empty-state text is shown in its place.
			if (mLogArrayList.size() > 0) {
				mListView.setVisibility(View.VISIBLE);
				tvListEmpty.setVisibility(View.GONE);
				mLogListAdapter.notifyDataSetChanged();
			} else {
				mListView.setVisibility(View.GONE);
				tvListEmpty.setVisibility(View.VISIBLE);
			}
			tvTotalData.setText("合计：");
			// The totals are rewritten for every result except the network sentinel, so a failed
			// query shows 0 duration.
			tvTotalDuration.setText(totalDuration + "");
			if (i_syfy == 1) {
				// The pattern "0.00" always prints two decimals, for example 3.5 becomes 3.50.
				// When i_syfy isn't 1 the cost cell keeps its layout text.
				DecimalFormat df = new DecimalFormat("0.00");
				String b = df.format(totalCost);
				tvTotalCost.setText(b);
			}
		}
	}

	private void log(String text) {
		// Every trace line is logged at error level under TAG.
		Log.e(TAG, text);
	}

	/**
	 * The params and progress types go unused except for one publishProgress call, which moves
	 * showing the dialog onto the main thread.
	 */
	private class TaskCallRecord extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			log("TaskCallRecord doInBackground()");
			publishProgress(1);

			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(ActivitySettingCallLog.this);
			// Falls back to 0 and an empty phone when the preferences hold no user.
			long userid = preference.getLong("userid", 0);
			String usermo = preference.getString("usermo", "");
			String url = "http://vp.service.example/vo/list";
			// The bounds are read when the task runs, so each query uses whatever onDateSet last
			// stored.
			String param = "act=listtalk&userid=" + userid + "&phone=" + usermo
					+ "&st=" + beginTime + "&et=" + endTime;
			// Utils.doget returns its response directly, which is why it is called here in
			// doInBackground rather than on the main thread.
			String ret = Utils.doget(ActivitySettingCallLog.this, url, param);
			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			log("TaskCallRecord onPostExecute()");
			// Runs on the main thread, where showResult may touch the views.
			showResult(result);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		log("onDateSet(" + view + "," + year + "," + month + "," + day + ")");
		// The picker's month is zero-based, so it is shifted and padded; month 2 and day 5 become
		// "03" and "05".
		String strMonth = String.valueOf((month + 1));
		if (strMonth.length() == 1) {
			strMonth = "0" + strMonth;
		}
		String strDay = String.valueOf(day);
		if (strDay.length() == 1) {
			strDay = "0" + strDay;
		}
		if (viewId == R.id.et_date_begin) {
			beginTime = year + "-" + strMonth + "-" + strDay;
			etBeginTime.setText(beginTime);
		} else if (viewId == R.id.et_date_end) {
			endTime = year + "-" + strMonth + "-" + strDay;
			etEndTime.setText(endTime);
		}
		// Checked only after a bound changes; a start later than the end resets both bounds and
		// both fields to the startup range, not only the edited one.
		if (beginTime.compareTo(endTime) > 0) {
			Utils.toast(this, "起始时间不能大于结束时间！", Toast.LENGTH_SHORT);
			beginTime = initBeginTime;
			endTime = initEndTime;
			etBeginTime.setText(beginTime);
			etEndTime.setText(endTime);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Reads mLogArrayList of the enclosing activity directly; getItem and getItemId both return
	 * the position itself.
	 */
	private class LogListAdapter extends BaseAdapter {
		public LogListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			return mLogArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is rebound in place; each cell below is set on every bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivitySettingCallLog.this)
						.inflate(R.layout.settings_call_log_detail_list_item,
								parent, false);
			}

			LogItem info = mLogArrayList.get(position);
			TextView tvDate = (TextView) convertView.findViewWithTag("date");
			// Every dash is removed from the stored date text before it is shown.
			tvDate.setText(info.date.replace("-", ""));
			TextView tvDuration = (TextView) convertView
					.findViewWithTag("duration");
			// talktimelen goes through Utils.string2int and back to a string, so the cell shows
			// its integer form.
			tvDuration.setText(Utils.string2int(info.duration) + "");
			TextView tvCallNum = (TextView) convertView
					.findViewWithTag("callnum");

			// strip the leading dialing prefix from the called number
			String calledNumber = info.callnum;
			// Five-digit prefixes must go before their four-digit forms. For "008701234",
			// stripping "0087" first would leave "01234", while this order gives "1234".
			calledNumber = calledNumber.replaceFirst("^00870", "");
			calledNumber = calledNumber.replaceFirst("^00830", "");
			calledNumber = calledNumber.replaceFirst("^0083", "");
			calledNumber = calledNumber.replaceFirst("^0087", "");
			calledNumber = calledNumber.replaceFirst("^0086", "");
			
			// Each pattern is anchored with ^, so a number that starts with none of these prefixes
			// is shown unchanged.
			tvCallNum.setText(calledNumber);
			((TextView) convertView.findViewWithTag("type")).setText("IP");
			TextView tvCost = (TextView) convertView.findViewWithTag("cost");
			// Cost is parsed to a double and formatted by Utils.formatMoney only when i_syfy is 1.
			if (i_syfy == 1) {
				tvCost.setText(Utils
						.formatMoney(Double.parseDouble(info.cost)));
			}
			return convertView;
		}
	}

	/**
	 * Holds one record's fields as the raw strings from the response; they are parsed only when a
	 * row is drawn or totalled.
	 */
	private class LogItem {
		public LogItem(String date, String duration, String callnum,
				String type, String cost) {
			super();
			this.date = date;
			this.duration = duration;
			this.callnum = callnum;
			this.type = type;
			this.cost = cost;
		}

		String date;
		String duration;
		String callnum;
		String type;
		String cost;
	}
}
