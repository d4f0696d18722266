/*
 * Shows the user's remaining call balance, fetched from the VoIP server as soon as the screen
 * opens. onCreate binds the views and starts TaskGetRemainBalance, which shows a progress dialog
 * and sends a query built from the stored userid and usermo. It then parses the balance out of the
 * reply. The progressDialog field belongs to the activity, so both the task and onDestroy can
 * close it through cancelProgressDialog. The Double result uses sentinels: -2 means no network, -1
 * any other failure, anything else is the balance.
 */
package cn.belratec.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class ActivitySettingBalance extends Activity {

	/**
	 * Built from the runtime class name, so each instance computes the same tag.
	 */
	private final String TAG = this.getClass().getName();
	private SharedPreferences preference;

	private Button btnBack;
	private TextView tvTitle;
	private TextView tvRemainingBalance, tvYiFanHuan, tvDaiFanHuan,
			tvCurrentMonthCost, tvCurrentTaocan;

	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_balance);
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		findViewAndSetListeners();
		getRemainData();
	}

	private void findViewAndSetListeners() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.str_ip_phone_balance);

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvRemainingBalance = (TextView) findViewById(R.id.tv_remain);
		tvYiFanHuan = (TextView) findViewById(R.id.tv_yi_fanhuan);
		tvDaiFanHuan = (TextView) findViewById(R.id.tv_dai_fanhuan);
		tvCurrentMonthCost = (TextView) findViewById(R.id.tv_current_month_cost);
		tvCurrentTaocan = (TextView) findViewById(R.id.tv_current_taocan);
	}

	@SuppressLint("NewApi")
	private void getRemainData() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TaskGetRemainBalance().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			new TaskGetRemainBalance().execute(new Void[] {});
		}
	}

	private void cancelProgressDialog() {
		if (progressDialog != null) {
			// Nulls the field after dismissing, so a second call, such as onDestroy after
			// onPostExecute, does nothing.
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		log("onPause()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		// Covers the case where the activity is destroyed while the task's dialog is still
		// showing.
		cancelProgressDialog();
	}

	private void log(String text) {
		Log.e(TAG, text);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	class TaskGetRemainBalance extends AsyncTask<Void, Integer, Double> {
		@Override
		protected Double doInBackground(Void... urls) {
			publishProgress(1);
			// Stays -1 unless a well-formed reply is parsed, so an exception or malformed reply
			// ends in the failure branch.
			double balance = -1;
			try {
				// Defaults are 0 and an empty string when nothing was stored.
				long userid = preference.getLong("userid", 0);
				String usermo = preference.getString("usermo", "");
				String url = "http://voip.example/vo/voip";
				String param = "act=userqry&userid=" + userid + "&phone="
						+ usermo;
				String ret = Utils
						.doget(ActivitySettingBalance.this, url, param);
				Log.i(TAG, url + "," + param + "," + ret);
				Log.e(TAG, "ret:" + ret);
				// Utils.doget returns this marker string when offline; it maps to the -2 sentinel.
				if (TextUtils.equals(ret, "network_not_available")) {
					balance = -2;
				} else {
					// comma separated reply; the fifth field holds the balance
					if(ret!=null && ret.length()>=10 && ret.indexOf("OK")>-1){
						// The reply must be non-null, at least 10 characters long and contain OK.
						// For example "OK,a,b,c,12.5" splits into five fields and yields 12.5.
						String[] retarr = ret.split(",");
						if(retarr.length>=5){
							balance = Double.parseDouble(retarr[4]);
							// The raw server text is stored, not the formatted value shown on
							// screen.
							preference.edit().putString("balance", retarr[4]).commit();
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			return balance;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Replaces any dialog already open so only one is shown; the last argument makes it
			// non-cancelable by the user.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = ProgressDialog.show(ActivitySettingBalance.this,
					null, "正在努力加载中……", false, false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancelProgressDialog();
			Utils.toast(ActivitySettingBalance.this, "查询中断", Toast.LENGTH_LONG);
			// An interrupted query closes the screen instead of leaving it without a balance.
			finish();
		}

		@Override
		protected void onPostExecute(Double balance) {
			cancelProgressDialog();
			//更新一下用户信息。
			sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
			if (balance == -2) {
				Utils.toast(
						ActivitySettingBalance.this,
						getResources().getString(
								R.string.network_not_avail_hint),
						Toast.LENGTH_LONG);
			} else if (balance != -1) {
				// "#0.00" keeps at least one integer digit and exactly two decimals: 12.5 shows as
				// 12.50 and 0.3 as 0.30.
				DecimalFormat df = new DecimalFormat("#0.00");
				String balancestr = df.format(balance);
				tvRemainingBalance.setText(balancestr);
			} else {
				Utils.toast(ActivitySettingBalance.this, "查询失败！",
						Toast.LENGTH_LONG);
				// A failed query closes the screen after the toast.
				finish();
			}
		}
	}
}
