/*
 * Shows the recharge records for the user stored in preferences over a chosen date range. onCreate
 * wires the views, sets both date fields to today and starts a TaskChargeLog, and the query button
 * starts another. Each task reads the user id and phone from default shared preferences, fetches
 * the records off the main thread and shows a progress dialog through publishProgress. It then
 * passes the response to showResult, which refills mLogArrayList. LogListAdapter draws that list
 * and marks gifted charges, and onDateSet edits the bounds the next task sends.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingChargeLog extends Activity implements
		OnDateSetListener {
    private static final String TAG = "ActivitySettingChargeLog";

    public static final String LOG_STYLE_KEY = "logstyle";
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

    /**
     * Id of the date field that opened the picker, so onDateSet knows which bound to change.
     */
    private int viewId;
    /**
     * Bounds as zero-padded year-month-day strings, read by the task when it runs and compared as
     * plain strings in onDateSet.
     */
    String beginTime;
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
        setContentView(R.layout.activity_settings_charge_log);
        findViewAndSetListeners();
        // Runs the first query with the default range as soon as the screen opens.
        new TaskChargeLog().execute();
    }

    private void findViewAndSetListeners() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.str_recharge_list);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The header row is optional in the layout; its cells are found by the same tags the list
        // rows use.
        ViewGroup title = (ViewGroup) findViewById(R.id.title_layout);
        if (title != null) {
            ((TextView) title.findViewWithTag("date"))
                    .setText(R.string.time);
            TextView tvMoneyTitle = (TextView) title
                    .findViewWithTag("money");
            tvMoneyTitle.setText(getString(R.string.money) + "（元）");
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
        time.set(1, time.month, time.year);
        // The default range is a single day, with start and end both set to today's string.
        beginTime = endTime;
        initBeginTime = beginTime;
        etBeginTime.setText(beginTime);
        Button btnQuery = (Button) findViewById(R.id.btn_query);
        btnQuery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new TaskChargeLog().execute();
            }
        });

        tvListEmpty = (TextView) findViewById(R.id.list_empty);
        tvListEmpty.setText("没有数据");
        tvListEmpty.setGravity(Gravity.CENTER);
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
     * The picker always opens on today's date and reports back to onDateSet because this activity
     * is passed as the listener.
     */
    public void showDatePickerDialog(View v) {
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
     * Dismisses any dialog left from an earlier query before showing a new one. The new dialog
     * can't be cancelled by the user and stays until showResult or onDestroy removes it.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(
                ActivitySettingChargeLog.this, null, "正在努力加载中……",
                false, false);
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

        // Dismisses a dialog that is still showing when the activity goes away.
        cancelProgressDialog();
    }

    /**
     * Runs on the main thread from onPostExecute. The "network_not_available" result skips parsing
     * and keeps the previous list. Any other result clears the list first, and here a parse
     * failure also shows the failure toast.
     */
    private void showResult(String result) {
        cancelProgressDialog();
        if (TextUtils.equals(result, "network_not_available")) {
            Utils.toast(ActivitySettingChargeLog.this, ActivitySettingChargeLog.this.getResources()
                    .getString(R.string.network_not_avail_hint), Toast.LENGTH_LONG);
        } else {
            mLogArrayList.clear();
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
                        String time = recordItem.getString("chargetime");

                        // Keeps the first 10 characters of chargetime. A shorter value throws into
                        // the generic catch, which ends the loop and keeps the rows already added.
                        // The soc field is stored as the row's source.
                        mLogArrayList.add(new LogItem(time.substring(0, 10),
                                recordItem.getString("show_chargefee"),
                                recordItem.getString("soc")));
                    }
                } else {
                    String strHint = "查询失败";
                    Utils.toast(ActivitySettingChargeLog.this,
                            strHint, Toast.LENGTH_LONG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.toast(ActivitySettingChargeLog.this, "查询失败", Toast.LENGTH_LONG);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.toast(ActivitySettingChargeLog.this, "查询失败", Toast.LENGTH_LONG);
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
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void log(String text) {
        Log.e(TAG, text);
    }

    /**
     * The params and progress types go unused except for one publishProgress call, which moves
     * showing the dialog onto the main thread.
     */
    private class TaskChargeLog extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            log("TaskChargeLog doInBackground()");
            publishProgress(1);

            SharedPreferences preference = PreferenceManager
                    .getDefaultSharedPreferences(ActivitySettingChargeLog.this);
            // Falls back to 0 and an empty phone when the preferences hold no user.
            long userid = preference.getLong("userid", 0);
            String usermo = preference.getString("usermo", "");
            String url = "http://vp.service.example/vo/list";
            // The URL is the same as the call log's; act=listcharge selects recharge records, and
            // the bounds are read when the task runs.
            String param = "act=listcharge&userid=" + userid + "&phone=" + usermo
                    + "&st=" + beginTime + "&et=" + endTime;
            // Utils.doget returns its response directly, which is why it is called here in
            // doInBackground.
            String ret = Utils.doget(ActivitySettingChargeLog.this,
                    url, param);
            return ret;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            log("TaskChargeLog onPostExecute()");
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
        // both fields to the startup range.
        if (beginTime.compareTo(endTime) > 0) {
            Utils.toast(this, "起始时间不能大于结束时间！", Toast.LENGTH_SHORT);
            beginTime = initBeginTime;
            endTime = initEndTime;
            etBeginTime.setText(beginTime);
            etEndTime.setText(endTime);
        }
    }

    /**
     * Reads mLogArrayList of the enclosing activity directly and keeps the context only to inflate
     * rows; getItem and getItemId both return the position.
     */
    private class LogListAdapter extends BaseAdapter {
        private Context mContext;

        public LogListAdapter(Context context) {
            mContext = context;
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
            // A recycled row is rebound in place, so each cell below must be set on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.settings_charge_detail_list_item, parent,
                        false);
            }

            LogItem info = mLogArrayList.get(position);
            TextView tvDate = (TextView) convertView.findViewWithTag("date");
            // Every dash is removed from the 10-character date before it is shown.
            tvDate.setText(info.date.replace("-", ""));
            TextView tvMoney = (TextView) convertView.findViewWithTag("money");
            // The stored fee string is parsed to a double and formatted by Utils.formatMoney.
            tvMoney.setText(Utils.formatMoney(Double
                    .parseDouble(info.money)));
            // source "2" marks a gifted charge
            TextView tvGift = (TextView) convertView
                    .findViewWithTag("gift");
            // Hidden first because rows are reused; without it, a recycled row that showed a gift
            // label would keep it on an ordinary charge.
            tvGift.setVisibility(View.GONE);
            if (TextUtils.equals(info.source, "2")) {
                tvGift.setText(R.string.settings_ip_call_as_gift);
                 tvGift.setTextColor(Color.RED);
                tvGift.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Holds one record's fields as the raw strings from the response; money is parsed only when
     * the row is drawn.
     */
    private class LogItem {
        public LogItem(String date, String money, String source) {
            this.date = date;
            this.money = money;
            this.source = source;
        }

        String date;
        String money;
        String source;
    }
}
