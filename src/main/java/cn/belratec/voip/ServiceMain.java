/*
 * Runs a background service that drives callback-style IP calls on the phone. It watches the
 * system call state, answers the expected callback ring, rejects other callers, plays prompt tones
 * and hangs up, and rewrites or deletes the call-log rows those calls leave. Phone-number binding
 * is confirmed either by queued background polls started through an intent action or by a matching
 * SMS caught when it arrives. The parts share state through Global's voipPhoneState and
 * incallInfo, DataHelper's one-shot ignoreCallLogChange flag, and preference keys such as
 * call_begin_time, call_connected_time and userid. Delayed work meets on a Handler built in
 * onCreate, whose handleMessage toasts, turns the speaker on and rewrites call-log rows.
 */
package cn.belratec.voip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceMain extends Service implements Handler.Callback {
	private static final String TAG = "ServiceMain";
	private static final int WHAT_UPDATE_LAST_INCOMING_CALLLOG_TO_OUTGOING = 101;
	private static final int WHAT_ENABLE_SPEAKER = 102;
	private static final int WHAT_TOAST_REG_OK = 103;
	private SharedPreferences preference;
	private ITelephony mITelephony;
	private Handler mHandler;
	private ContentObserver observer;
	/**
	 * Holds the one prompt player at a time; every path that makes a new one first releases the
	 * old one, and the synchronized play and stop methods keep those steps from overlapping.
	 */
	private MediaPlayer mp;
	private ServiceBinder serviceBinder = new ServiceBinder();
	/**
	 * Both timer tasks below run on this one Timer; onDestroy cancels it and sets it to null, so
	 * no task can be scheduled on it after that.
	 */
	private Timer mTimer = new Timer();
	private TimerTask timerTaskChkDuDuDu;
	private TimerTask timerTaskWait2Hangup;
	/**
	 * Static, so it is shared by every instance; the observer sets it after its first handled
	 * change and nothing in this class clears it again.
	 */
	public static boolean observerDone;
	private TelephonyManager mTelephonyManager;
	private ExecutorService execChkSMSRegister;
	/**
	 * Counts check tasks that are queued but not yet started: each constructor adds one and each
	 * run takes one away as it begins.
	 */
	private int countTaskChkSMSRegister = 0;

	@Override
	public IBinder onBind(Intent intent) {
		log("onBind(" + intent + ")");
		// Clients reach the running service through this binder's getService().
		return serviceBinder;
	}

	public class ServiceBinder extends Binder {
		public ServiceMain getService() {
			return ServiceMain.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		log("onUnbind(" + intent + ")");
		// Stops any prompt tone when a client unbinds, so playback does not go on with no one
		// bound.
		stopSound();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log("onCreate()");
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		// The Handler is built on the thread that runs onCreate, so handleMessage, the observer's
		// onChange and the toasts posted through it run there, not on worker threads.
		mHandler = new Handler(this);
		observer = new CallLogContentObserver(mHandler);
		mTelephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		if (mTelephonyManager != null) {
			mITelephony = Utils.getITelephony(mTelephonyManager);
		}
		// Watches only the call-log URI itself (descendants false); each change reaches
		// CallLogContentObserver.onChange through mHandler.
		getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, observer);
		registerReceiver(receiver, new IntentFilter("cn.belratec.voip.action.stop_sound"));
		registerReceiver(receiverSMS, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		if (mTelephonyManager != null) {
			// Call-state events go to callStateChanged; onDestroy undoes this with LISTEN_NONE.
			mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		log("onStartCommand(" + intent + "," + flags + "," + startId + ")");
		if (intent != null) {
			if (TextUtils.equals(intent.getAction(), "cn.belratec.voip.action.chk_sms_register")) {
				String vericodeSessionId = intent.getStringExtra("vericode_session_id");
				// A new check request replaces the old one: shutdownNow drops the queued tasks and
				// interrupts a sleeping one before a fresh executor is made.
				if (execChkSMSRegister != null) {
					execChkSMSRegister.shutdownNow();
					execChkSMSRegister = null;
				}
				execChkSMSRegister = Executors.newSingleThreadExecutor();
				// Five tasks on a single thread run one after another. With the counter at 5, the
				// first task checks at 15 s and, on failure, sleeps 45 s more, so later checks
				// land near 75 s, 135 s, 195 s, and the last at 255 s, which skips the extra wait
				// because the counter is then 0.
				for (int i = 0; i < 5; i++) {
					execChkSMSRegister.execute(new TaskChkSMSRegister(vericodeSessionId));
				}
				return START_NOT_STICKY;
			} else if (TextUtils.equals(intent.getAction(), "cn.belratec.voip.action.download_splash_screen_image")) {
				final String url = intent.getStringExtra("url");
				// The download runs on a plain thread because onStartCommand runs on the main
				// thread; the preference is written only when Utils.dohttpdownload gives back a
				// non-empty name.
				new Thread() {
					public void run() {
						String filename = Utils.dohttpdownload(ServiceMain.this, url);
						if (!TextUtils.isEmpty(filename)) {
							preference.edit().putString("new_splash_screen_img_url", filename).commit();
						}
					}
				}.start();
			}
		}
		return START_NOT_STICKY;
	}

	class TaskChkSMSRegister implements Runnable {
		private String vericodeSessionId;

		public TaskChkSMSRegister(String vericodeSessionId) {
			this.vericodeSessionId = vericodeSessionId;
			countTaskChkSMSRegister++;
		}

		@Override
		public void run() {
			log("TaskChkSMSRegister run()");
			// The count is taken before the sleep, so a task sees 0 only when it is the last one
			// queued.
			countTaskChkSMSRegister--;
			SystemClock.sleep(15000);
			if (alreadyRegisterOk() || chkRegister(vericodeSessionId)) {
				log("已成功绑定手机号");
				// Once bound, shutdownNow drops the remaining queued checks; alreadyRegisterOk
				// also makes any check that still runs stop without a network call.
				execChkSMSRegister.shutdownNow();
			} else {// 注册不成功
				if (countTaskChkSMSRegister > 0) {// 还有尚未执行的任务
					SystemClock.sleep(45000);
				}
			}
		}
	}

	/**
	 * Sends the check request, and on a parsed reply stores the user fields, then reports true
	 * only when the first field is OK. The preference writes happen whenever all fields parse,
	 * before the result is tested. Example: reply "OK,x,57,abc,3.5" stores userid 57, usermo "abc"
	 * and balance "3.5" and returns true. A userid of -1 is stored as 0, so alreadyRegisterOk
	 * stays false.
	 */
	public boolean chkRegister(String vericodeSessionId) {
		String url = "http://api.voip-service.example/vo/voip";
		String model = android.os.Build.MODEL;
		try {
			// If encoding fails, the raw model string goes into the query.
			model = URLEncoder.encode(model, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String param = "act=checkvcode&sid=" + vericodeSessionId + "&vcode=" + "111111" + "&model=" + model
				+ "&extra=";
		String ret = Utils.doget(this, url, param);
		log("-->ret:" + ret);
		log("chkRegister:" + url + "," + param + "," + ret);
		// The network-failure sentinel skips parsing and gives false, the same as a failed check.
		if (!TextUtils.equals(ret, "network_not_available")) {
			String result = null;
			try {
				String[] arr = ret.split(",");
				result = arr[0];
				long userid = Long.parseLong(arr[2]);
				userid = userid == -1 ? 0 : userid;
				String usermo = arr[3];
				if (TextUtils.isEmpty(usermo)) {
					usermo = "0";
				}
				SharedPreferences.Editor edit = preference.edit();
				edit.putLong("userid", userid);
				edit.putString("usermo", usermo);
				edit.putString("balance", arr[4]);
				edit.commit();
			} catch (Exception e) {
				// A reply that does not parse in full stores nothing, so it is no success.
				result = null;
			}
			if (TextUtils.equals(result, "OK")) {
				// This runs on the executor thread, so the toast is posted to the Handler rather
				// than shown here.
				mHandler.sendEmptyMessage(WHAT_TOAST_REG_OK);
				sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
				return true;
			}
		}
		return false;
	}

	/**
	 * Binding counts as done only when a positive userid has been stored; the default 0 and a
	 * stored 0 both mean not bound.
	 */
	private boolean alreadyRegisterOk() {
		return preference.getLong("userid", 0) > 0;
	}

	/**
	 * 延时删除通话记录中 立即挂断的回拨来电记录，即未接回拨来电记录
	 */
	private void delUnknowIncomingCallLogDelayed() {
		log("delUnknowIncomingCallLogDelayed()");
		// Before API 16 the needed permission is WRITE_CONTACTS; from JELLY_BEAN on it is
		// WRITE_CALL_LOG. Without it the user gets a toast and nothing is deleted.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !Utils.isPermissionGranted(this, "android.permission.WRITE_CONTACTS"))
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Utils.isPermissionGranted(this,
						"android.permission.WRITE_CALL_LOG"))) {// 修改/删除通讯录的权限被禁止
			Utils.toast(this, "修改通话记录的权限被禁止，请检查！", Toast.LENGTH_LONG);
		} else {
			new Thread() {

				@Override
				public void run() {
					try {
						// The 2 s wait gives the system time to write the row for the call that
						// was just ended before the query looks for it.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						log("延时删除来电记录时在延时时异常中断");
						e.printStackTrace();
					}
					// Takes only the newest row, by date, of the brand-chosen incoming type from
					// getIncomingCallType.
					Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
							new String[] { CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER },
							CallLog.Calls.TYPE + " = " + getIncomingCallType(), null,
							CallLog.Calls.DATE + " desc limit 1");
					if (cursor != null && cursor.moveToFirst()) {
						Long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
						String callId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
						String phoneNum = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
						if (cursor != null) {
							if (!cursor.isClosed()) {
								cursor.close();
							}
							cursor = null;
						}
						log("-->System.currentTimeMillis():" + System.currentTimeMillis());
						log("-->callDate:" + callDate);
						// The row counts as this call's only if it was dated less than 3000 ms
						// ago; for example, a row 1000 ms old passes and one 5000 ms old does not.
						boolean isWithinTime = System.currentTimeMillis() - callDate < 3000;
						log("-->isWithinTime:" + isWithinTime);
						long connectedTimeStamp = preference.getLong("call_connected_time", 0);
						log("-->connectedTime:" + connectedTimeStamp);
						// A stored call_connected_time of 0 means no callback was answered, so the
						// row is one that was hung up at once; rows with known numbers are kept by
						// the check below.
						if (callId != null && callDate != null && isWithinTime && connectedTimeStamp == 0) {// 是立即挂断的回拨来电记录
							log("这是立即挂断的回拨来电记录");
							if (!Utils.isUnknowNum(phoneNum)) {
								log("此来电不是未知来电，不删除通话记录");
								return;
							}
							int delRows = getContentResolver().delete(CallLog.Calls.CONTENT_URI,
									CallLog.Calls._ID + " =? ", new String[] { callId });
							log("-->删除自动挂断后的回拨记录-->删除了" + delRows + "行");
						}
					}
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}

			}.start();
		}
	}

	/**
	 * Turns a call-log change into a delayed WHAT_UPDATE_LAST_INCOMING_CALLLOG_TO_OUTGOING message
	 * that carries the call details read from preferences at the time of the change.
	 */
	private class CallLogContentObserver extends ContentObserver {
		Handler handler;

		public CallLogContentObserver(Handler mHandler) {
			super(mHandler);
			handler = mHandler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			log("onChange(" + selfChange + ")");
			// The flag is one-shot: one change is skipped and the flag is cleared, so the next
			// change is handled.
			if (DataHelper.getInstance().ignoreCallLogChange) {
				DataHelper.getInstance().ignoreCallLogChange = false;
				log("忽略一次");
				return;
			}
			if (!observerDone) {
				String cacheName = preference.getString("contact_name", "");
				long beginTime = preference.getLong("incall_begin_time", 0);
				String phoneNumber = preference.getString("phone_num", "-1");
				Message msg = new Message();
				msg.what = WHAT_UPDATE_LAST_INCOMING_CALLLOG_TO_OUTGOING;
				// Packs name, start time and number as "name,time,number"; handleMessage splits it
				// from the right because the name may hold commas.
				msg.obj = cacheName + "," + beginTime + "," + phoneNumber;
				// The 2 s delay lets the system finish writing the row before handleMessage looks
				// for it.
				handler.sendMessageDelayed(msg, 2000);
				observerDone = true;
			} else {
				log("已执行，跳过");
			}
		}
	}

	/**
	 * 根据手机品牌来判断 未接来电记录的 来电类型 从而得到本次来电的记录就是最近一条的 来电类型 以方便查询数据库
	 */
	private int getIncomingCallType() {
		// The default 1 applies to every brand not listed; the value is matched exactly against
		// Build.BRAND, so case matters.
		int type = 1;
		if (TextUtils.equals(Build.BRAND, "samsung")) {
			type = 5;
		} else if (TextUtils.equals(Build.BRAND, "Huawei")) {
			type = 3;
		} else if (TextUtils.equals(Build.BRAND, "OPPO")) {
			type = 10;
		}
		return type;
	}

	/**
	 * Only forwards each system event to callStateChanged.
	 */
	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			callStateChanged(state, incomingNumber);
		}
	}

	private CallStateListener mCallStateListener = new CallStateListener();

	/** 0=空闲，1=响铃，2=接通 */
	private int lastSystemPhoneState = TelephonyManager.CALL_STATE_IDLE;

	/**
	 * voipPhoneState 1 is taken as an IP call placed and waiting for its callback, and 2 as that
	 * callback answered. During state 2, a known number that is not the current callee is refused
	 * and its call-log change is ignored once. Otherwise, the system state drives the tone, the
	 * in-call layout and auto-answer, and lastSystemPhoneState records the last system state for
	 * the IDLE check.
	 */
	private void callStateChanged(int state, String incomingNumber) {
		log("onCallStateChanged(" + state + "," + incomingNumber + ")");
		if (Global.getInstance(this).voipPhoneState == 2 && !Utils.isUnknowNum(incomingNumber)
				&& !TextUtils.equals(Global.getInstance(this).incallInfo.phoneNum, incomingNumber)) {// 不是这次ip电话的来电，直接拒接
			log("IP电话中的三方来电，直接挂断");
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (endCall()) {
					// The ignore flag is set only when endCall reported success, so a failed
					// hang-up still has its log change handled.
					DataHelper.getInstance().ignoreCallLogChange = true;
				}
			} else {
				DataHelper.getInstance().ignoreCallLogChange = true;
			}
		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			log("CALL_STATE_IDLE");
			// Only a move into IDLE from another state resets voipPhoneState and stops the tone;
			// repeated IDLE events do nothing.
			if (lastSystemPhoneState != TelephonyManager.CALL_STATE_IDLE) {
				lastSystemPhoneState = TelephonyManager.CALL_STATE_IDLE;
				Global.getInstance(this).voipPhoneState = 0;
				sendBroadcast(new Intent("cn.belratec.voip.action.stop_sound"));
			}
		} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
			log("CALL_STATE_OFFHOOK");
			lastSystemPhoneState = TelephonyManager.CALL_STATE_OFFHOOK;
			sendBroadcast(new Intent("cn.belratec.voip.action.stop_sound"));
			if (Global.getInstance(this).voipPhoneState == 2) {
				Intent intentShowInCallLayoutOrNot = new Intent("cn.belratec.voip.action.show_incall_layout_or_not");
				intentShowInCallLayoutOrNot.putExtra("show", true);
				sendBroadcast(intentShowInCallLayoutOrNot);
			}
		} else if (state == TelephonyManager.CALL_STATE_RINGING) {// 响铃
			log("CALL_STATE_RINGING");
			lastSystemPhoneState = TelephonyManager.CALL_STATE_RINGING;
			log("Global.getInstance(ServiceMain.this).voipPhoneState:" + Global.getInstance(this).voipPhoneState);
			// A ring while state is 1 is taken as the expected callback. The time is saved before
			// answering, so the call-log code sees a non-zero call_connected_time and treats the
			// call as answered.
			if (Global.getInstance(this).voipPhoneState == 1) {// 响铃
				Global.getInstance(this).voipPhoneState = 2;
				Global.getInstance(this).incallInfo.connectedTimeStamp = System.currentTimeMillis();
				boolean rs = preference
						.edit()
						.putLong("call_connected_time", Global.getInstance(this).incallInfo.connectedTimeStamp)
						.commit();

				log("保存connectedTime:" + Global.getInstance(this).incallInfo.connectedTimeStamp + "，结果：" + rs);
				answerRingingCall();
				sendBroadcast(new Intent("cn.belratec.voip.action.stop_sound"));
				Intent intentShowInCallLayoutOrNot = new Intent("cn.belratec.voip.action.show_incall_layout_or_not");
				intentShowInCallLayoutOrNot.putExtra("show", false);
				sendBroadcast(intentShowInCallLayoutOrNot);
			} else {// 不是在ip电话呼出过程，则是来电
				Long lastCallBeginTime = preference.getLong("call_begin_time", 0);
				log("-->lastCallBeginTime:" + lastCallBeginTime);
				// A ring within 60 000 ms of call_begin_time is hung up. The key is removed first,
				// so only one ring per stored time is dropped. Example: a call begun 30 s ago
				// qualifies; one begun 90 s ago does not.
				if (System.currentTimeMillis() - lastCallBeginTime < 60000) {
					log("无回拨来电时主动挂断，自动挂断1分钟之内的来电，并删除来电记录");
					preference.edit().remove("call_begin_time").commit();
					autoHangup();
				}
			}
		}
	}

	/**
	 * Copies each entry of the pdus extra into a byte array and builds one SmsMessage per entry,
	 * keeping their order.
	 */
	private final SmsMessage[] getMessagesFromIntent(Intent intent) {
		Object[] messages = (Object[]) intent.getSerializableExtra("pdus");
		byte[][] pduObjs = new byte[messages.length][];
		for (int i = 0; i < messages.length; i++) {
			pduObjs[i] = (byte[]) messages[i];
		}
		byte[][] pdus = new byte[pduObjs.length][];
		int pduCount = pdus.length;
		SmsMessage[] msgs = new SmsMessage[pduCount];
		for (int i = 0; i < pduCount; i++) {
			pdus[i] = pduObjs[i];
			msgs[i] = SmsMessage.createFromPdu(pdus[i]);
		}
		return msgs;
	}

	private BroadcastReceiver receiverSMS = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			log("onReceive(" + intent + ")");
			// SMS bodies are read only while no userid has been stored; once bound, messages are
			// ignored.
			if (preference.getLong("userid", 0) <= 0) {// 没有获取userid
				SmsMessage[] msgs = getMessagesFromIntent(intent);
				for (SmsMessage sms : msgs) {
					log(sms.getOriginatingAddress() + " : " + sms.getDisplayOriginatingAddress() + " : "
							+ sms.getDisplayMessageBody() + " : " + sms.getTimestampMillis());
					String smsContent = sms.getDisplayMessageBody();
					// The body must be at least 19 chars and chars 1 to 4 must match a fixed text.
					// The code is taken as the six chars at indices 13 to 18.
					if (smsContent.length() >= 19 && TextUtils.equals(smsContent.substring(1, 5), "飞讯语音")) {
						String code = smsContent.substring(13, 19);
						log(code);
						if (!TextUtils.isEmpty(code)) {
							String vericodeSessionId = DataHelper.vericodeSessionId;
							log("vericodeSessionId:" + vericodeSessionId);
							// Without a session id, the code is only filled into
							// ActivityRegisterStep2; with one, TaskAutoRegister sends it to the
							// server directly.
							if (TextUtils.isEmpty(vericodeSessionId)) {
								log("自动填充验证码");
								Intent intent2 = new Intent(context, ActivityRegisterStep2.class);
								intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent2.putExtra("vercode", code);
								context.startActivity(intent2);
							} else {
								log("自动验证");
								new TaskAutoRegister().execute(code);
							}
						}
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy");
		// Undoes every registration made in onCreate, then cancels the timer tasks, the Timer and
		// any queued binding checks.
		getContentResolver().unregisterContentObserver(observer);
		unregisterReceiver(receiver);
		unregisterReceiver(receiverSMS);
		if (mTelephonyManager != null) {
			mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (timerTaskChkDuDuDu != null) {
			timerTaskChkDuDuDu.cancel();
			timerTaskChkDuDuDu = null;
		}
		if (timerTaskWait2Hangup != null) {
			timerTaskWait2Hangup.cancel();
			timerTaskWait2Hangup = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (execChkSMSRegister != null) {
			// shutdownNow interrupts a check that is sleeping, so it does not outlive the service.
			execChkSMSRegister.shutdownNow();
		}
	}

	/**
	 * Sends the code from an SMS with the session id stored in DataHelper, then handles the reply
	 * on the main thread.
	 */
	private class TaskAutoRegister extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			publishProgress(1);
			String url = "http://api.voip-service.example/vo/voip";
			String model = android.os.Build.MODEL;
			String vericodeSessionId = DataHelper.vericodeSessionId;
			try {
				model = URLEncoder.encode(model, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With no code given, the task returns null before any request is made.
			if (params.length == 0) {
				return null;
			}
			String param = "act=checkvcode&sid=" + vericodeSessionId + "&vcode=" + params[0] + "&model=" + model
					+ "&extra=";
			String ret = Utils.doget(ServiceMain.this, url, param);
			log("-->ret:" + ret);
			log("TaskAutoRegister:" + url + "," + param + "," + ret);
			return ret;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String ret) {
			super.onPostExecute(ret);
			if (TextUtils.equals(ret, "network_not_available")) {
				Utils.toast(ServiceMain.this, getResources().getString(R.string.network_not_avail_hint),
						Toast.LENGTH_SHORT);
			} else {
				// A null reply, as when no code was given, is not the network sentinel; the split
				// throws, the catch below clears result, and the registration screen opens.
				String result = null;
				try {
					String[] arr = ret.split(",");
					result = arr[0];
					long userid = Long.parseLong(arr[2]);
					userid = userid == -1 ? 0 : userid;
					String usermo = arr[3];
					if (TextUtils.isEmpty(usermo)) {
						// Unlike chkRegister, an empty usermo is stored as an empty string here,
						// not "0".
						usermo = "";
					}
					SharedPreferences.Editor edit = preference.edit();
					edit.putLong("userid", userid);
					edit.putString("usermo", usermo);
					edit.putString("balance", arr[4]);

					edit.commit();
				} catch (Exception e) {
					// A reply that does not parse in full stores nothing, so it is no success.
					result = null;
				}
				if (TextUtils.equals(result, "OK")) {
					Utils.toast(ServiceMain.this, "恭喜，绑定手机号成功！", Toast.LENGTH_SHORT);
					sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
				} else {// 验证码错误或者会话失效，需要重新注册
					Intent intent2 = new Intent(ServiceMain.this, ActivityRegisterStep2.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Any result other than OK, including a reply that will not parse, reopens
					// registration step 2.
					startActivity(intent2);
				}
			}
		}
	}

	/**
	 * Handles the stop_sound broadcast sent by callStateChanged. It stops the tone, then after 500
	 * ms turns the speaker on if the current call asked for it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			stopSound();
			mHandler.sendEmptyMessageDelayed(WHAT_ENABLE_SPEAKER, 500);
		}
	};

	/**
	 * Runs on the Handler's thread for all three message kinds and always returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == WHAT_UPDATE_LAST_INCOMING_CALLLOG_TO_OUTGOING) {// 把接通的回拨电话的来电记录更新成去电记录
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !Utils.isPermissionGranted(this, "android.permission.WRITE_CONTACTS"))
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Utils.isPermissionGranted(this,
							"android.permission.WRITE_CALL_LOG"))) {// 修改/删除通讯录的权限被禁止
				Utils.toast(this, "修改通话记录的权限被禁止，请检查！", Toast.LENGTH_LONG);
			} else {
				final Object msgObj = msg.obj;
				new Thread() {
					@Override
					public void run() {
						log("run()");
						// call_connected_time is set only when a callback was answered in
						// callStateChanged. It is removed before the row is rewritten, so one
						// answered call changes at most one row.
						long connectedTimeStamp = preference.getLong("call_connected_time", 0);
						log("获取connectedTime:" + connectedTimeStamp);
						if (connectedTimeStamp == 0) {// 应该是没有接通的回拨电话
							log("connectedTimeStamp为0，没有接通回拨来电，就是没有回拨记录，跳过");
						} else {
							preference.edit().remove("call_connected_time").commit();
							// Here the filter is the standard INCOMING_TYPE, not
							// getIncomingCallType, and the newest row is chosen by highest _ID
							// rather than by date.
							Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
									new String[] { CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER },
									CallLog.Calls.TYPE + " = " + CallLog.Calls.INCOMING_TYPE, null,
									CallLog.Calls._ID + " desc  limit 1");
							if (cursor != null && cursor.moveToFirst()) {
								Long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
								long callId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
								String phoneNum = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
								log("可能即将被修改的来电记录的号码：" + phoneNum);
								if (cursor != null) {
									if (!cursor.isClosed()) {
										cursor.close();
									}
									cursor = null;
								}
								String msgStr = (String) msgObj;
								// The name may hold commas, so the time and number are the last two fields.
								String[] arr = msgStr.split(",", -1);
								// Example: msgObj "A,B,42,555" gives cacheName "A,B", beginTime 42
								// and phoneNumber "555". If the time field will not parse,
								// beginTime keeps the row's own date.
								String cacheName = msgStr.substring(0,
										msgStr.lastIndexOf(",", msgStr.lastIndexOf(",") - 1));
								long beginTime = callDate;
								try {
									beginTime = Long.parseLong(arr[arr.length - 2]);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
								String phoneNumber = arr[arr.length - 1];
								log("call log beginTime:" + beginTime);
								log("call log phoneNumber:" + phoneNumber);
								if (callId > 0 && callDate > 0) {
									ContentValues values = new ContentValues();
									values.put(CallLog.Calls.DATE, beginTime);
									values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);// 2
									values.put(CallLog.Calls.NUMBER, phoneNumber);
									// Duration is rounded up to whole seconds from the stored
									// begin time; for example, 61 500 ms gives 62.
									values.put(CallLog.Calls.DURATION, Math
											.ceil((System.currentTimeMillis() - beginTime) / 1000D));
									values.put(CallLog.Calls.NEW, "2");
									values.put(CallLog.Calls.CACHED_NUMBER_TYPE, "2");
									values.put(CallLog.Calls.CACHED_NAME, cacheName);
									int rowAffected = getContentResolver().update(CallLog.Calls.CONTENT_URI, values,
											CallLog.Calls._ID + " =? ", new String[] { "" + callId });
									log("-->修改接通后的回拨记录为IP去电记录-->修改了" + rowAffected + "行");
								}
							}
							if (cursor != null) {
								if (!cursor.isClosed()) {
									cursor.close();
								}
							}
						}
					}

				}.start();
			}
		} else if (msg.what == WHAT_ENABLE_SPEAKER) {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// The speaker is turned on only if an incallInfo exists and has isSpeakerOn set; it is
			// never turned off here.
			if (mAudioManager != null && Global.getInstance(this).incallInfo != null
					&& Global.getInstance(this).incallInfo.isSpeakerOn) {
				mAudioManager.setSpeakerphoneOn(true);
			}
		} else if (msg.what == WHAT_TOAST_REG_OK) {
			Utils.toast(this, "恭喜，绑定手机号成功！", Toast.LENGTH_SHORT);
		}
		return false;
	}

	/**
	 * Plays the named raw tone only while voipPhoneState is 1, then hangs up after a set number of
	 * plays. A repeatCount of 0 or -1 loops the tone with no count, so only stopSound, a state
	 * change or an error ends it.
	 */
	protected synchronized void playSoundThenHangUp(Consv.SOUND_TYPE soundType, final int repeatCount) {
		log("playSoundThenHangUp(repeatCount)");
		if (mp != null) {
			mp.release();
			mp = null;
		}
		if (Global.getInstance(this).voipPhoneState == 1) {
			try {
				mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				int dududuResId = this.getApplicationContext().getResources()
						.getIdentifier(soundType.value, "raw", getPackageName());
				// The tone is found by the resource name in soundType.value, and its id is put
				// into an android.resource URI.
				Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + dududuResId);
				mp.setDataSource(this.getApplicationContext(), uri);
				if (repeatCount == -1 || repeatCount == 0) {
					mp.setLooping(true);
				} else {
					mp.setLooping(false);
				}
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a failed setup, mp may still be non-null, and the listeners are still
			// attached.
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					int count = 1;

					@Override
					public void onCompletion(MediaPlayer tempMP) {
						log("onCompletion(" + tempMP + ")");
						// count starts at 1 and goes up after each completion. Example: with
						// repeatCount 3, completions 1 and 2 restart the tone after 100 ms, and
						// completion 3 releases it and hangs up if the call is still in state 1.
						if (count >= repeatCount) {
							if (mp != null) {
								mp.release();
								mp = null;
							}
							if (Global.getInstance(ServiceMain.this).voipPhoneState == 1) {
								hangup();
							}
						} else {
							if (mp != null) {
								new Timer().schedule(new TimerTask() {
									@Override
									public void run() {
										if (mp != null) {
											mp.start();
										}
									}
								}, 100);
							}
						}
						count++;
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer tempMP, int what, int extra) {
						log("onError(" + tempMP + "," + what + "," + extra + ")");
						// A player error ends the tone and, if the call is still in state 1, hangs
						// up.
						if (mp != null) {
							mp.release();
							mp = null;
						}
						if (Global.getInstance(ServiceMain.this).voipPhoneState == 1) {
							hangup();
						}
						return false;
					}
				});
			}
		}
	}

	/**
	 * Loops the tone with no count and leaves the timing to two tasks on mTimer. One hangs up
	 * after lastingTime if the call is still in state 1 or 0. The other checks every 2000 ms,
	 * starting at once: it stops the tone when the state leaves 1 and hangs up when it is 0.
	 */
	protected synchronized void playSoundThenHangUp(Consv.SOUND_TYPE soundType, long lastingTime) {
		log("playSoundThenHangUp(lastingTime)");
		if (mp != null) {
			mp.release();
			mp = null;
		}
		if (Global.getInstance(this).voipPhoneState == 1) {
			try {
				mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				int dududuResId = this.getApplicationContext().getResources()
						.getIdentifier(soundType.value, "raw", getPackageName());
				Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + dududuResId);
				mp.setDataSource(this.getApplicationContext(), uri);
				mp.setLooping(true);
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer tempMP) {
						log("onCompletion(" + tempMP + ")");
					}
				});
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer tempMP, int what, int extra) {
						log("onError(" + tempMP + "," + what + "," + extra + ")");
						return false;
					}
				});
			}
			// Any earlier timer task is cancelled before a new one is scheduled, so only one of
			// each kind is pending.
			if (timerTaskWait2Hangup != null) {
				timerTaskWait2Hangup.cancel();
				timerTaskWait2Hangup = null;
			}
			timerTaskWait2Hangup = new TimerTask() {
				@Override
				public void run() {
					log("timerTaskWait2Hangup run()");
					log("Global.getInstance(ServiceMain.this).voipPhoneState:"
							+ Global.getInstance(ServiceMain.this).voipPhoneState);
					if (Global.getInstance(ServiceMain.this).voipPhoneState == 1
							|| Global.getInstance(ServiceMain.this).voipPhoneState == 0) {
						hangup();
					}
				}
			};
			mTimer.schedule(timerTaskWait2Hangup, lastingTime);
			if (timerTaskChkDuDuDu != null) {
				timerTaskChkDuDuDu.cancel();
				timerTaskChkDuDuDu = null;
			}
			timerTaskChkDuDuDu = new TimerTask() {

				@Override
				public void run() {
					if (Global.getInstance(ServiceMain.this).voipPhoneState != 1) {
						stopSound();
					}
					if (Global.getInstance(ServiceMain.this).voipPhoneState == 0) {
						hangup();
					}
				}
			};
			mTimer.schedule(timerTaskChkDuDuDu, 0, 2000);
		}
	}

	/**
	 * Tries to answer in three separate ways, each in its own try: a headset-hook key down, then
	 * key up, both sent as ordered broadcasts limited to receivers holding CALL_PRIVILEGED, and
	 * then ITelephony.answerRingingCall. A failure in one does not stop the others.
	 */
	private void answerRingingCall() {
		try {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDown);
			getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);
			getApplicationContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mITelephony != null) {
				mITelephony.answerRingingCall();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			log("SecurityException: " + e.getMessage().toString());
			log("上述错误是因为没有权限执行answerRingingCall()");
		} catch (NoSuchMethodError e) {
			log("NoSuchMethodError: " + e.getMessage().toString());
			log("上述错误是因为系统定制修改导致找不到answerRingingCall()方法");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 因为来电而主动挂断电话，以及自动挂断 */
	private void autoHangup() {
		log("autoHangup()");
		// The ignore flag and the delayed log cleanup follow only when endCall reports success.
		if (endCall()) {
			DataHelper.getInstance().ignoreCallLogChange = true;
			delUnknowIncomingCallLogDelayed();
		}
	}

	/** 挂断电话，取消定时器并停止提示音 */
	protected void hangup() {
		log("hangup");
		// The endCall result is not checked: timers, the missed-call log entry, the state reset
		// and the tone stop all happen even if the hang-up failed.
		endCall();
		if (timerTaskWait2Hangup != null) {
			timerTaskWait2Hangup.cancel();
			timerTaskWait2Hangup = null;
		}
		if (timerTaskChkDuDuDu != null) {
			timerTaskChkDuDuDu.cancel();
			timerTaskChkDuDuDu = null;
		}
		// A call never answered gets its own log entry from DataHelper, and the system's change
		// for it is ignored once.
		if (Global.getInstance(this).incallInfo.connectedTimeStamp == 0) {// 未接通的电话
			DataHelper.getInstance().ignoreCallLogChange = true;
			DataHelper.getInstance().insertCallLog(this, Global.getInstance(this).incallInfo);
		}
		Global.getInstance(this).voipPhoneState = 0;
		log("--->Global.getInstance(ServiceMain.this).voipPhoneState:"
				+ Global.getInstance(this).voipPhoneState);
		stopSound();
	}

	/**
	 * Returns true only when CALL_PHONE is granted, mITelephony exists and its endCall reports
	 * success; every other path, including exceptions, gives false.
	 */
	private boolean endCall() {
		if (!Utils.isPermissionGranted(this, "android.permission.CALL_PHONE")) {
			Utils.toast(this, "拨打（挂断）电话的权限被禁止，请检查！", Toast.LENGTH_LONG);
		} else {// 有权限才挂电话
			try {
				if (mITelephony != null) {
					boolean rs = mITelephony.endCall();
					log("-->挂断结果：" + rs);
					return rs;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Cancels the 2 s check task but not timerTaskWait2Hangup, so a scheduled hang-up still fires
	 * after the tone stops.
	 */
	private synchronized void stopSound() {
		log("stopSound()");
		if (mp != null) {
			mp.release();
			mp = null;
		}
		if (timerTaskChkDuDuDu != null) {
			timerTaskChkDuDuDu.cancel();
			timerTaskChkDuDuDu = null;
		}
	}

	private void log(String text) {
		// Every message is logged at error level under the one tag.
		Log.e(TAG, text);
	}
}
