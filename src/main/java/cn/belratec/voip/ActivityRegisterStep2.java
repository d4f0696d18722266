/*
 * Binds the phone number saved by step 1 by means of a verification code. On start, a "sendvcode"
 * request obtains a session id and starts a 60-second resend countdown, whose ticks reach the UI
 * through Handler messages. The six-character code is then sent with that session id in a
 * "checkvcode" request. On success the reply's user id, number and balance are stored, and a
 * user_info broadcast closes both steps. Instead of typing the code, the user can send an SMS
 * carrying the encoded session id and leave the check to ServiceMain. A code can also arrive as a
 * "vercode" extra through onCreate or onNewIntent. While the screen is paused, or after the user
 * skips it, the session id is published in DataHelper.vericodeSessionId, and onResume clears it
 * again.
 */
package cn.belratec.voip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

public class ActivityRegisterStep2 extends Activity implements Handler.Callback {
	private static final String TAG = "ActivityRegisterStep2";

	private SharedPreferences preference;

	private EditText etVeriCode;

	private Button btnEnter;
	
	private LinearLayout layoutSendSms;

	private Button btnDone;

	/**
	 * Only one register task runs at a time: register() cancels the previous one before starting a
	 * new one, and onDestroy cancels whatever is left.
	 */
	private TaskRegister taskRegister;

	/**
	 * Drives the resend button's countdown text; it is cancelled whenever a code arrives, the user
	 * goes back, or the activity is destroyed.
	 */
	private CountDownTimer countDownTimer;

	private TaskGetVeriCode taskGetVeriCode;

	/**
	 * Set only from the third field of a successful "sendvcode" reply, and used by the code check,
	 * the SMS body, ServiceMain and DataHelper; it stays null until such a reply arrives.
	 */
	private String vericodeSessionId;

	/**
	 * Message whose arg1 carries the seconds left; 0 re-enables the resend button.
	 */
	private static final int WHAT_VERCODE_COUNTDOWN = 101;

	private Handler mHandler;

	private static final int WHAT_SHOW_LAYOUT_SEND_SMS = 102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");

		setContentView(R.layout.activity_reg_step2);

		preference = PreferenceManager.getDefaultSharedPreferences(this);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("绑定手机号");
		
		layoutSendSms = (LinearLayout) findViewById(R.id.layout_send_sms);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setText("返回");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityRegisterStep2.this, ActivityRegisterStep1.class);
				Utils.startActivityInAnimation(ActivityRegisterStep2.this, intent);
				// Cancelling stops the ticks from posting messages to this activity's handler
				// after it has finished.
				if(countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				finish();
			}
		});

		// Read once; the resend button and the first request both use this number, while
		// onNewIntent may request a code for a different one.
		String phoneNum = preference.getString("usermo_input", "");
		log("phoneNum:" + phoneNum);

		mHandler = new Handler(this);

		etVeriCode = (EditText) findViewById(R.id.et_vericode);

		btnEnter = (Button) findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getVeriCode(phoneNum);
			}
		});

		Button btnSendSMS = (Button) findViewById(R.id.btn_send_sms);
		btnSendSMS.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		btnSendSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Utils.toast(ActivityRegisterStep2.this, "处理会需要几分钟的时间，请点击发送短信", Toast.LENGTH_LONG);

				// The body is the encoded "sid=" plus the session id, followed by a fixed marker;
				// if no code request has succeeded yet, the concatenation yields "sid=null".
				String body = MSBase64Coder.encodeString("sid=" + vericodeSessionId);
				body += "【请勿修改】";
				Utils.showSMSToSend(ActivityRegisterStep2.this, "13800000000", body);

				// The check continues in ServiceMain with the session id, so this screen can
				// finish right after handing it over.
				Intent intent = new Intent(ActivityRegisterStep2.this, ServiceMain.class);
				intent.setAction("cn.belratec.voip.action.chk_sms_register");
				intent.putExtra("vericode_session_id", vericodeSessionId);
				startService(intent);

				finish();
			}
		});

		Button btnSkip = (Button) findViewById(R.id.btn_skip);
		btnSkip.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				
				// Publishes the session id after finish(); onPause stores the same value as well.
				DataHelper.vericodeSessionId = vericodeSessionId;
			}
		});

		btnDone = (Button) findViewById(R.id.btn_del);
		btnDone.setText("完成");
		btnDone.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				String veriCode = etVeriCode.getText().toString();
				// Only the length is checked; for example "12345" is rejected, while any six
				// characters are sent.
				if (veriCode.length() != 6) {
					Utils.toast(ActivityRegisterStep2.this, "请输入有效的验证码", Toast.LENGTH_SHORT);
				} else {
					// Disabled to prevent duplicate submissions; it is enabled again only when the
					// network is unavailable, because every other outcome finishes the activity.
					btnDone.setEnabled(false);

					register();
				}
			}
		});
		
		// A code delivered with the launching intent is used as is; otherwise a new code is
		// requested at once.
		boolean ret = chkVerCode(getIntent());
		if(!ret) {
			 getVeriCode(phoneNum);
		}
		
		registerReceiver(receiver, new IntentFilter("cn.belratec.voip.action.user_info"));
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long userid = preference.getLong("userid", 0);
			if(userid > 0) {
				finish();
			}
		}
	};

	/**
	 * Cancels any running check and starts a new one; on Honeycomb and later it runs on the thread
	 * pool so it does not queue behind other AsyncTasks, which execute() would run one after
	 * another.
	 */
	@SuppressLint("NewApi")
	protected void register() {
		if (taskRegister != null) {
			taskRegister.cancel(true);
			taskRegister = null;
		}
		taskRegister = new TaskRegister();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskRegister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { etVeriCode.getText().toString() });
		} else {
			taskRegister.execute(new String[] { etVeriCode.getText().toString() });
		}
	}

	private class TaskRegister extends AsyncTask<String, Integer, String> {
		/**
		 * Created on the UI thread in onProgressUpdate and dismissed in onPostExecute or
		 * onDestroy.
		 */
		ProgressDialog proDialog;

		@Override
		protected String doInBackground(String... params) {
			// Posts to the UI thread so the progress dialog appears before the request blocks.
			publishProgress(1);
			String url = "http://voip-service.example/vo/voip";
			String model = Build.MODEL;
			try {
				model = URLEncoder.encode(model, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The device model is URL-encoded, while the code typed by the user is inserted as
			// entered.
			String param = "act=checkvcode&sid=" + vericodeSessionId + "&vcode=" + params[0] + "&model=" + model
					+ "&extra=&ver=" + Utils.getVersionCode(ActivityRegisterStep2.this) + "&pid=2036";
			String ret = Utils.doget(ActivityRegisterStep2.this, url, param);
			log("-->ret:" + ret);
			log("TaskRegister:" + url + "," + ret);
			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			proDialog = ProgressDialog.show(ActivityRegisterStep2.this, null, "正在处理…", true, true, null);
			// The dialog cannot be cancelled, so the user cannot leave the screen while the
			// request runs.
			proDialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(String ret) {
			super.onPostExecute(ret);

			proDialog.dismiss();

			// "network_not_available" is the one outcome that keeps the screen open so the user
			// can retry.
			if (TextUtils.equals(ret, "network_not_available")) {
				Utils.toast(ActivityRegisterStep2.this,
						getResources().getString(R.string.network_not_avail_hint), Toast.LENGTH_SHORT);
				
				btnDone.setEnabled(true);
			} else {
				String result = null;
				String errMsg = "未知";
				try {
					// The reply is split into result, message, user id, phone and balance. For
					// example, "OK,done,-1,,0" stores userid 0, an empty "usermo" and balance "0".
					// Preferences are written whenever all five fields parse, even if the result
					// is not "OK".
					String[] arr = ret.split(",");
					result = arr[0];
					errMsg = arr[1];
					
					long userId = Long.parseLong(arr[2]);
					if(userId == -1) {
						// A user id of -1 is stored as 0, the value this screen and step 1 read as
						// "not bound".
						userId = 0;
					}
					String phoneNum = arr[3];
					if(TextUtils.isEmpty(phoneNum)) {
						phoneNum = "";
					}
					SharedPreferences.Editor edit = preference.edit();
					edit.putLong("userid", userId);
					edit.putString("usermo", phoneNum);
					edit.putString("balance", arr[4]);
					edit.commit();
				} catch (Exception ex) {
					// A reply that does not parse in full stores nothing, so it is no success.
					result = null;
				}
				if (TextUtils.equals(result, "OK")) {
					Utils.toast(ActivityRegisterStep2.this, "恭喜，绑定手机号成功！", Toast.LENGTH_SHORT);

					// Both registration steps listen for this broadcast and close once a positive
					// "userid" is stored.
					sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
				} else {
					Utils.toast(ActivityRegisterStep2.this, "很抱歉，绑定手机号失败（" + errMsg + "）！", Toast.LENGTH_SHORT);
				}

				// The screen closes on both success and failure; only the network case above
				// leaves it open.
				finish();
			}
		}
	}

	@SuppressLint("NewApi")
	private void getVeriCode(String phoneNum) {
		if (taskGetVeriCode != null) {
			taskGetVeriCode.cancel(true);
			taskGetVeriCode = null;
		}
		taskGetVeriCode = new TaskGetVeriCode();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			taskGetVeriCode.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { phoneNum });
		} else {
			taskGetVeriCode.execute(new String[] { phoneNum });
		}
	}

	private class TaskGetVeriCode extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			publishProgress(1);
			String url = "http://voip-service.example/vo/voip";
			String param = "act=sendvcode&phone=" + params[0] + "&pid=2036";
			String ret = Utils.doget(ActivityRegisterStep2.this, url, param);
			log("-->ret:" + ret);
			log("TaskGetVeriCode:" + url + "," + param + "," + ret);
			// Prefixes the phone number so onPostExecute can tell which number the reply belongs
			// to; the first comma separates the two parts.
			return params[0] + "," + ret;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			btnEnter.setText("正在发送…");
			btnEnter.setEnabled(false);
		}

		@Override
		protected void onPostExecute(String ret) {
			super.onPostExecute(ret);

			// For example, "138x,OK,msg,abc" splits into the number "138x" and the reply
			// "OK,msg,abc", from which the session id is "abc".
			String thisPhoneNum = ret.substring(0, ret.indexOf(","));
			log("thisPhoneNum:" + thisPhoneNum);

			ret = ret.substring(ret.indexOf(",") + 1);
			if (TextUtils.equals(ret, "network_not_available")) {
				Utils.toast(ActivityRegisterStep2.this,
						getResources().getString(R.string.network_not_avail_hint), Toast.LENGTH_SHORT);

				Utils.toast(ActivityRegisterStep2.this, "获取验证码失败，请检查网络！", Toast.LENGTH_SHORT);
				btnEnter.setText("重新获取");
				btnEnter.setEnabled(true);
			} else {
				String result = null;
				try {
					String[] arr = ret.split(",");
					result = arr[0];
					vericodeSessionId = arr[2];
				} catch (Exception ex) {
					// Without a session id the code cannot be checked, so the request failed.
					result = null;
				}
				if (TextUtils.equals(result, "OK")) {
					// Shows the SMS and skip options only after a session id exists to send.
					mHandler.sendEmptyMessage(WHAT_SHOW_LAYOUT_SEND_SMS);
					
					if(countDownTimer != null) {
						countDownTimer.cancel();
					}
					// 60200 ms rather than 60000 makes the first tick's integer division give 60
					// instead of 59; onFinish then sends 0.
					countDownTimer = new CountDownTimer(60200, 1000) {
						@Override
						public void onTick(long millisUntilFinished) {
							Message msg = mHandler.obtainMessage(WHAT_VERCODE_COUNTDOWN);
							msg.arg1 = (int) (millisUntilFinished / 1000);
							mHandler.sendMessage(msg);
						}

						@Override
						public void onFinish() {
							Message msg = mHandler.obtainMessage(WHAT_VERCODE_COUNTDOWN);
							msg.arg1 = 0;
							mHandler.sendMessage(msg);
						}
					};
					countDownTimer.start();
				} else {
					Utils.toast(ActivityRegisterStep2.this, "获取验证码失败！", Toast.LENGTH_SHORT);

					// Sending 0 re-enables the button as "retry" without starting a countdown.
					Message msg = mHandler.obtainMessage(WHAT_VERCODE_COUNTDOWN);
					msg.arg1 = 0;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		log("onResume()");
		
		// Cleared while the screen is in the foreground, so DataHelper holds the session id only
		// while this screen is paused or after it is skipped.
		DataHelper.vericodeSessionId = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		log("onPause()");
		
		DataHelper.vericodeSessionId = vericodeSessionId;
	}
	
	/**
	 * Returning false lets the Handler's own handleMessage run as well; a plain Handler does
	 * nothing there.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == WHAT_VERCODE_COUNTDOWN) {
			int value = msg.arg1;
			if (value == 0) {
				btnEnter.setText("重新获取");
				btnEnter.setEnabled(true);
			} else {
				btnEnter.setEnabled(false);
				btnEnter.setText(value + "秒 后可重新发送");
			}
		} else if (msg.what == WHAT_SHOW_LAYOUT_SEND_SMS) {
			layoutSendSms.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent may carry a code, a phone number, or both; a new code is requested only
		// when no code came and a number is given.
		String phoneNum = intent.getStringExtra("phone");
		log("phoneNum:" + phoneNum);

		boolean ret = chkVerCode(intent);
		if(!ret && !TextUtils.isEmpty(phoneNum)) {
			getVeriCode(phoneNum);
		}
	}

	/**
	 * Fills in a delivered code and stops the countdown, but does not submit; the user still has
	 * to press the done button.
	 */
	private boolean chkVerCode(Intent intent) {
		boolean ret = false;
		if(intent != null) {
			String vercode = intent.getStringExtra("vercode");
			log("==========>vercode received:" + !TextUtils.isEmpty(vercode));

			if (!TextUtils.isEmpty(vercode)) {
				etVeriCode.setText(vercode);

				if(countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				Message msg = mHandler.obtainMessage(WHAT_VERCODE_COUNTDOWN);
				msg.arg1 = 0;
				mHandler.sendMessage(msg);
				
				ret = true;
			}
		}
		
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		log("onDestroy()");
		
		unregisterReceiver(receiver);

		// Stops every pending callback so that no timer tick or task result reaches views after
		// the activity is destroyed.
		if(countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		if (taskGetVeriCode != null) {
			taskGetVeriCode.cancel(true);
			taskGetVeriCode = null;
		}
		if (taskRegister != null) {
			// A cancelled task never reaches onPostExecute, which would dismiss its dialog.
			if (taskRegister.proDialog != null) {
				taskRegister.proDialog.dismiss();
			}
			taskRegister.cancel(true);
			taskRegister = null;
		}
	}

	private void log(String string) {
		Log.e(TAG, string);
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
