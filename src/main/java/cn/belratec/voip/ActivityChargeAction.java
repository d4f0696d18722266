/*
 * Charging screen: onCreate picks the method label and amount list from the provider extra,
 * charge() checks the card fields and starts TaskCharge, which sends the request on a pool thread
 * and parses the comma-separated reply on the main thread. A successful charge stores the new
 * balance in the default preferences, broadcasts the user-info action and closes the screen. The
 * provider field is set once in onCreate and read both when building the form and when building
 * the request.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Charges the account. "service_provider" picks the method: 1 China Mobile, 2 China Unicom and 3
 * China Telecom cards, -10 the service's own card, -11 Alipay (no card number or password).
 */
public class ActivityChargeAction extends Activity {

	private static final String TAG = "ActivityChargeAction";
	private static final int PROVIDER_ALIPAY = -11;

	private SharedPreferences preference;
	private int provider;
	private Spinner spinnerAmount;
	private EditText etSerial;
	private EditText etPwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_action);
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		// With no extra the provider is -10, which lands in the default branch of the switch
		// below.
		provider = getIntent().getIntExtra("service_provider", -10);
		log("onCreate() provider:" + provider);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.tab_charge);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		int nameRes;
		int amountsRes;
		// Any value other than 1, 2, 3 and PROVIDER_ALIPAY gets the service card's label and
		// amounts, so an unknown provider still shows a full form.
		switch (provider) {
		case 1:
			nameRes = R.string.select_card_type_china_mobile;
			amountsRes = R.array.charge_china_mobile;
			break;
		case 2:
			nameRes = R.string.select_card_type_china_unicom;
			amountsRes = R.array.charge_china_unicom;
			break;
		case 3:
			nameRes = R.string.select_card_type_china_telecom;
			amountsRes = R.array.charge_china_telecom;
			break;
		case PROVIDER_ALIPAY:
			nameRes = R.string.select_card_type_alipay;
			amountsRes = R.array.charge_alipay;
			break;
		default:
			nameRes = R.string.select_card_type_fx;
			amountsRes = R.array.charge_fx;
			break;
		}
		TextView tvMethod = (TextView) findViewById(R.id.tv_charge_method_name);
		tvMethod.setText(nameRes);
		spinnerAmount = (Spinner) findViewById(R.id.charge_num);
		ArrayAdapter<CharSequence> amounts = ArrayAdapter.createFromResource(this, amountsRes,
				android.R.layout.simple_spinner_item);
		spinnerAmount.setAdapter(amounts);

		etSerial = (EditText) findViewById(R.id.charge_seial);
		etPwd = (EditText) findViewById(R.id.charge_pwd);
		CheckBox chkShowPwd = (CheckBox) findViewById(R.id.checkBox_show_pwd);
		chkShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					etPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else {
					etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		// Hides the card rows; charge() skips reading them for this provider, so the request
		// carries an empty card number and password.
		if (provider == PROVIDER_ALIPAY) {
			findViewById(R.id.tablerow_serial).setVisibility(View.GONE);
			findViewById(R.id.tablerow_pwd).setVisibility(View.GONE);
			findViewById(R.id.tablerow_chk_pwd).setVisibility(View.GONE);
		}

		findViewById(R.id.confrim_Recharge_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				charge();
			}
		});
	}

	private void charge() {
		String serial = "";
		String pwd = "";
		// Only card methods need serial and password; both are trimmed, so input of spaces alone
		// counts as empty and stops with a toast before any request.
		if (provider != PROVIDER_ALIPAY) {
			serial = etSerial.getText().toString().trim();
			pwd = etPwd.getText().toString().trim();
			if (TextUtils.isEmpty(serial)) {
				Utils.toast(this, "请输入充值卡序列号", Toast.LENGTH_SHORT);
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				Utils.toast(this, "请输入充值卡密码", Toast.LENGTH_SHORT);
				return;
			}
		}
		// The amount is the selected spinner entry's text, sent as it is.
		String amount = String.valueOf(spinnerAmount.getSelectedItem());
		// Runs on the thread pool instead of the default serial executor, so this request never
		// waits behind other AsyncTasks.
		new TaskCharge().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, amount, serial, pwd);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void log(String text) {
		Log.e(TAG, text);
	}

	/** params: amount, card number, card password. */
	private class TaskCharge extends AsyncTask<String, Integer, String> {
		private ProgressDialog proDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancelable, so the user can't dismiss it and tap again while
			// the request runs.
			proDialog = ProgressDialog.show(ActivityChargeAction.this, null, "正在处理…", true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			// userid 0 and an empty phone are sent if the preferences hold no bound user.
			long userid = preference.getLong("userid", 0);
			String usermo = preference.getString("usermo", "");
			// Values are joined in the order of the execute() call: amount, card number, card
			// password.
			String param = "act=charge&userid=" + userid + "&phone=" + usermo + "&type=" + provider + "&amount="
					+ params[0] + "&cardno=" + params[1] + "&cardpwd=" + params[2];
			String ret = Utils.doget(ActivityChargeAction.this, "http://voip.example/vo/voip", param);
			log("charge ret:" + ret);
			return ret;
		}

		@Override
		protected void onPostExecute(String ret) {
			// Dismissed first so every outcome below leaves no dialog behind.
			proDialog.dismiss();
			// doget's no-network marker is checked before null, since null alone means the request
			// itself failed.
			if (TextUtils.equals(ret, "network_not_available")) {
				Utils.toast(ActivityChargeAction.this, getString(R.string.network_not_avail_hint), Toast.LENGTH_SHORT);
				return;
			}
			if (ret == null) {
				Utils.toast(ActivityChargeAction.this, "充值失败", Toast.LENGTH_SHORT);
				return;
			}
			String[] arr = ret.split(",");
			// A success reply needs at least five fields and the fifth is the new balance, e.g.
			// "OK,a,b,c,12.50" stores "12.50"; an OK with fewer fields falls to the failure toast.
			if (TextUtils.equals(arr[0], "OK") && arr.length >= 5) {
				// Committed before the broadcast so receivers reading the preferences see the new
				// balance.
				preference.edit().putString("balance", arr[4]).commit();
				Utils.toast(ActivityChargeAction.this, "充值成功，余额 " + arr[4], Toast.LENGTH_SHORT);
				sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
				finish();
			} else if (TextUtils.equals(arr[0], "UNPAID")) {
				Utils.toast(ActivityChargeAction.this, "支付未完成", Toast.LENGTH_SHORT);
			} else {
				// The second field, if there is one, goes in the brackets as the reason; a
				// one-field reply shows empty brackets.
				Utils.toast(ActivityChargeAction.this, "充值失败（" + (arr.length > 1 ? arr[1] : "") + "）",
						Toast.LENGTH_SHORT);
			}
		}
	}
}
