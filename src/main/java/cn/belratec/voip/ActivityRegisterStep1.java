/*
 * Collects the phone number to bind, stores it under "usermo_input" in the default shared
 * preferences, then opens step 2 and closes itself. The field is prefilled from Utils.getPhoneNum,
 * or from the last saved input when that is empty. A receiver registered in onCreate and removed
 * in onDestroy listens for the user_info broadcast and closes this screen once a positive "userid"
 * has been stored.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityRegisterStep1 extends Activity {
	private static final String TAG = "ActivityRegisterStep1";

	private EditText etPhoneNum;
	
	/**
	 * Shared with the receiver, which reads "userid" from the same preferences the registration
	 * step writes.
	 */
	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		preference = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.activity_reg_step1);
		etPhoneNum = (EditText) findViewById(R.id.et_phone_num);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("绑定手机号");
		Button btnDone = (Button) findViewById(R.id.btn_del);
		btnDone.setText("下一步");
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNum = etPhoneNum.getText().toString();
				// Only the length is checked here; any eleven characters pass, and "12345" (five)
				// is rejected with a toast.
				if(phoneNum.length() != 11) {
					Utils.toast(ActivityRegisterStep1.this, "请输入有效的手机号码！", Toast.LENGTH_SHORT);
				} else {
					// Must be written before step 2 starts, because step 2 reads the number from
					// this key in its onCreate.
					preference.edit().putString("usermo_input", etPhoneNum.getText().toString()).commit();
					
					Intent intent = new Intent(ActivityRegisterStep1.this, ActivityRegisterStep2.class);
					Utils.startActivityInAnimation(ActivityRegisterStep1.this, intent);
					finish();
				}
			}
		});
		
		// The stored input is only a fallback: a number from Utils.getPhoneNum wins over what the
		// user typed last time.
		String phoneNum = Utils.getPhoneNum(this);
		if(TextUtils.isEmpty(phoneNum)) {
			phoneNum = preference.getString("usermo_input", "");
		}
		log("phoneNum:" + phoneNum);
		etPhoneNum.setText(phoneNum);
		// Puts the cursor after the prefilled text so the user can edit from the end.
		etPhoneNum.setSelection(etPhoneNum.getText().toString().length());
		
		registerReceiver(receiver, new IntentFilter("cn.belratec.voip.action.user_info"));
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "userid" of 0, the default when the key is absent, means no account is bound yet,
			// so the broadcast alone does not close the screen.
			long userid = preference.getLong("userid", 0);
			if(userid > 0) {
				finish();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		log("onDestroy()");
		
		// Pairs with the registration in onCreate; without it the activity would leak the receiver
		// after it is destroyed.
		unregisterReceiver(receiver);
	}
	
	private void log(String string) {
		Log.e(TAG, string);
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Placed in finish() so every way of closing, including the receiver's, plays the fade
		// transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
