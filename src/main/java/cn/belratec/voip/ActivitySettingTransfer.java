/*
 * Balance transfer screen: it shows the stored balance, checks the target number and amount, then
 * TaskTransfer sends the request on a pool thread and handles the comma-separated reply on the
 * main thread. On success it stores the new balance, refreshes the label, broadcasts the user-info
 * action and closes.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/** Transfers part of the balance to another mobile number. */
public class ActivitySettingTransfer extends Activity {

	private static final String TAG = "ActivitySettingTransfer";

	private SharedPreferences preference;
	private TextView tvRemain;
	private EditText etPhoneNum;
	private EditText etAmount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_transfer);
		preference = PreferenceManager.getDefaultSharedPreferences(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.str_remain_transfer);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvRemain = (TextView) findViewById(R.id.tv_remain);
		// Shows the balance cached in the preferences, not a fresh value from the server.
		showBalance();
		etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
		etAmount = (EditText) findViewById(R.id.charge_num);
		findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transfer();
			}
		});
	}

	private void showBalance() {
		// "0" when no balance is stored; a parsable value is shown with two decimals, e.g. "12.5"
		// as "12.50", anything else as stored.
		String balance = preference.getString("balance", "0");
		try {
			tvRemain.setText(Utils.formatMoney(Double.parseDouble(balance)));
		} catch (NumberFormatException e) {
			tvRemain.setText(balance);
		}
	}

	private void transfer() {
		String target = etPhoneNum.getText().toString().trim();
		// Exactly eleven digits: "13800000000" passes, "+8613800000000" or "138 0000 0000" does
		// not.
		if (!target.matches("\\d{11}")) {
			Utils.toast(this, "请输入有效的手机号码！", Toast.LENGTH_SHORT);
			return;
		}
		String amount = etAmount.getText().toString().trim();
		double value;
		try {
			value = Double.parseDouble(amount);
		} catch (NumberFormatException e) {
			// Unparsable text counts as 0 and is rejected below.
			value = 0;
		}
		// Written as !(value > 0) so NaN, which parses from "NaN", is rejected along with zero and
		// negatives.
		if (!(value > 0)) {
			Utils.toast(this, "请输入有效的金额", Toast.LENGTH_SHORT);
			return;
		}
		// The amount goes out as typed, not as the parsed double, so "1.50" is sent as "1.50".
		new TaskTransfer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target, amount);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void log(String text) {
		Log.e(TAG, text);
	}

	/** params: target number, amount. */
	private class TaskTransfer extends AsyncTask<String, Integer, String> {
		private ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			proDialog = ProgressDialog.show(ActivitySettingTransfer.this, null, "正在处理…", true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			long userid = preference.getLong("userid", 0);
			String usermo = preference.getString("usermo", "");
			// Field order follows execute(): params[0] the target, params[1] the amount.
			String param = "act=transfer&userid=" + userid + "&phone=" + usermo + "&to=" + params[0] + "&amount="
					+ params[1];
			String ret = Utils.doget(ActivitySettingTransfer.this, "http://voip.example/vo/voip", param);
			log("transfer ret:" + ret);
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			proDialog.dismiss();
			// Checked before null, since doget returns this marker without a network and null on a
			// failed request.
			if (TextUtils.equals(ret, "network_not_available")) {
				Utils.toast(ActivitySettingTransfer.this, getString(R.string.network_not_avail_hint),
						Toast.LENGTH_SHORT);
				return;
			}
			if (ret == null) {
				Utils.toast(ActivitySettingTransfer.this, "转账失败", Toast.LENGTH_SHORT);
				return;
			}
			String[] arr = ret.split(",");
			// Same reply form as charging: at least five fields, the fifth being the new balance.
			if (TextUtils.equals(arr[0], "OK") && arr.length >= 5) {
				preference.edit().putString("balance", arr[4]).commit();
				// Refreshes the label from the value just committed, before the screen closes.
				showBalance();
				Utils.toast(ActivitySettingTransfer.this, "转账成功", Toast.LENGTH_SHORT);
				sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
				finish();
			} else {
				// Any other reply, an OK with fewer than five fields included, shows the second
				// field as the reason.
				Utils.toast(ActivitySettingTransfer.this, "转账失败（" + (arr.length > 1 ? arr[1] : "") + "）",
						Toast.LENGTH_SHORT);
			}
		}
	}
}
