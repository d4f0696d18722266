/*
 * Runs the screen for an outgoing call. onCreate checks the number taken from the launching
 * intent, records the call start in shared preferences and in the shared call info, starts and
 * binds the main service, and puts the call layout up as a system overlay window. A background
 * thread asks a callback server to place the call and reports the result to the main thread
 * through handler messages. Those messages either play a dialing tone through the bound service or
 * show a dialog and hang up. Timer tasks feed the same handler: one refreshes the status text
 * every 200 ms, and another polls the shared phone state every 500 ms and schedules a finish once
 * the state is idle. A broadcast receiver shows the overlay or removes it after a delay, and
 * onDestroy undoes all of this unless onCreate ended early.
 */
package cn.belratec.voip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Handler.Callback so that handleMessage is the one place where timer threads and the
 * callback thread reach the views; everything they need done on screen is posted as a message.
 */
public class ActivityIncallScreen extends Activity implements Handler.Callback {

	private static final String TAG = "ActivityIncallScreen";

	private SharedPreferences preference;

	/**
	 * True from onServiceConnected until doUnbindService; service calls also check mService for
	 * null, because a disconnect clears mService without resetting this flag.
	 */
	private boolean mIsBound;
	/**
	 * Set in onCreate and cleared in onDestroy; handleMessage drops UI messages once it is false,
	 * so late timer or thread messages do not touch a destroyed screen.
	 */
	private boolean isVisible;
	/**
	 * Keeps the overlay from being added or removed twice; stays false if addView threw and the
	 * layout became the content view instead.
	 */
	private boolean isLayoutIncallAdded;
	/**
	 * The same id is used to post and to clear the dialing notification, so each new post replaces
	 * the previous one.
	 */
	private static int NOTIFICATION_INCALL_ID = 8888;

	/**
	 * Message codes dispatched in handleMessage; timers and the callback thread send them so that
	 * all view work runs on the main thread.
	 */
	private static final int WHAT_UPDATE_INCALL_STATUS = 101;

	private static final int WHAT_REMOVE_FAKE_INCALL_LAYER = 102;

	private static final int WHAT_UPDATE_CALL_INFO = 103;

	private static final int WHAT_FINISH = 104;

	private static final int WHAT_PLAY_SOUND = 105;

	private static final int WHAT_SHOW_DIALOG = 106;

	private ImageView ivPhoto;

	private TextView tvNumber;

	private TextView tvNumberLocation;

	private TextView tvSIMProviderName;

	private TextView tvNetworkProvider;

	private LinearLayout layoutIncall;

	private TextView tvStatus;

	private WindowManager mWindowManager;

	/**
	 * One timer runs every timer task; it is cancelled in onDestroy, after which nothing more can
	 * be scheduled on it.
	 */
	private Timer mTimer = new Timer();

	/**
	 * Each task field holds the task currently scheduled, so it can be cancelled before it is
	 * replaced or during teardown.
	 */
	private TimerTask timerTaskUpdateCallStatus;

	private TimerTask timerTaskRemoveFakeInCallLayout;

	private TimerTask timerTaskChkPhoneState;

	private BroadcastReceiver receiver;

	private Handler mHandler;

	private ServiceMain mService = null;

	private AudioManager mAudioManager;

	private final String PHONE_STATE_DIALING = "正在呼叫…";

	/**
	 * Bundle key written on every state save; finding it on re-creation or restore means the
	 * screen was rebuilt during a call, so the call is hung up rather than dialed again.
	 */
	private static final String KILLED_BY_SYSTEM = "killed_by_system";

	/**
	 * Set whenever onCreate finishes before creating the service binding, receiver, overlay and
	 * timers; onDestroy then skips tearing down objects that were never made.
	 */
	private boolean finishAbnormally = false;

	/**
	 * Records a hang-up requested while no service was bound; onServiceConnected carries it out.
	 */
	private boolean hangupPending = false;

	public ServiceMain getService() {
		return mService;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			log("onServiceConnected(" + className + "," + service + ")");
			ServiceMain.ServiceBinder binder = (ServiceMain.ServiceBinder) service;
			mService = binder.getService();
			mIsBound = true;
			// A hang-up asked for before the service was bound is done now.
			if (hangupPending) {
				hangupPending = false;
				mService.hangup();
			}
		}

		// Clears mService and binds again; until the new connection arrives, hangup2 treats the
		// service as absent and defers.
		public void onServiceDisconnected(ComponentName className) {
			log("onServiceDisconnected(" + className + ")");
			mService = null;
			doBindService();
		}
	};

	/**
	 * BIND_AUTO_CREATE creates the service if needed, but the binder arrives later in
	 * onServiceConnected, so mService stays null until then.
	 */
	private void doBindService() {
		log("doBindService()");
		bindService(new Intent(this, ServiceMain.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only while bound, because unbindService on a connection that is not bound throws
	 * IllegalArgumentException.
	 */
	private void doUnbindService() {
		log("doUnbindService()");
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate(" + savedInstanceState + ")");
		isVisible = true;
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		// A zero userid means no registered user; the final else branch opens registration and
		// finishes.
		if (preference.getLong("userid", 0) != 0) {
			Global.getInstance(this).incallInfo = new InCallInfo();
			Global.getInstance(this).incallInfo.phoneNum = parsePhoneNum(getIntent());
			if (TextUtils.isEmpty(Global.getInstance(this).incallInfo.phoneNum)) {
				Utils.toast(this, "请输入号码！", Toast.LENGTH_SHORT);
				finishAbnormally=true;
				finish();
			} else {
				// Checks run in order: empty, shorter than 10 characters, starting with 400 or
				// 800; each failure shows a toast and finishes. For example, a 9-digit number is
				// rejected, a 10-digit one is dialed after a warning toast, and an 11-digit one is
				// dialed without any warning.
				if (Global.getInstance(this).incallInfo.phoneNum
						.length() < 10) {
					Utils.toast(
							this,
							"号码太短！如果呼叫固定电话，" + "请输入区号！",
							Toast.LENGTH_SHORT);
					finishAbnormally=true;
					finish();
				} else if (Global.getInstance(this).incallInfo.phoneNum
						.startsWith("400")
						|| Global.getInstance(this).incallInfo.phoneNum
								.startsWith("800")) {
					Utils.toast(this, "无法拨打400或800电话！", Toast.LENGTH_SHORT);
					finishAbnormally=true;
					finish();
				} else {
					if (Global.getInstance(this).incallInfo.phoneNum.length() != 11) {
						Utils.toast(this, "如果呼叫固定电话，请输入区号！", Toast.LENGTH_SHORT);
					}
					{
						// dialing
						Global.getInstance(this).voipPhoneState = 1;
						Global.getInstance(this).incallInfo.beginTime = System
								.currentTimeMillis();
						String[] providerInfo = Utils.getProviderInfo(this);
						Global.getInstance(this).incallInfo.callerSIMProviderName = providerInfo[0];
						Global.getInstance(this).incallInfo.callerNetProviderName = providerInfo[1];
						SharedPreferences.Editor edit = preference.edit();
						// commit writes the call start time and number synchronously before the
						// service is started.
						edit.putLong("call_begin_time",
								System.currentTimeMillis());
						edit.putString("phone_num",
								Global.getInstance(this).incallInfo.phoneNum);
						edit.putLong("incall_begin_time",
								System.currentTimeMillis());
						edit.commit();

						// Starting the service before binding keeps it running after this screen
						// unbinds.
						startService(new Intent(this, ServiceMain.class));
						mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						mWindowManager = (WindowManager) getApplicationContext()
								.getSystemService(WINDOW_SERVICE);
						doBindService();
						// Created on the main thread, so every message sent from timers or worker
						// threads is handled there by handleMessage.
						mHandler = new Handler(this);

						// Views are inflated and looked up once; the first labels show the
						// formatted number and location, with a placeholder for provider names
						// that are empty.
						if (layoutIncall == null) {
							layoutIncall = (LinearLayout) LayoutInflater
									.from(this).inflate(R.layout.incall_screen,
											null);
							tvNumber = (TextView) layoutIncall
									.findViewById(R.id.tv_number);
							tvNumberLocation = (TextView) layoutIncall
									.findViewById(R.id.tv_location);
							tvSIMProviderName = (TextView) layoutIncall
									.findViewById(R.id.tv_sim_provider_name);
							tvNetworkProvider = (TextView) layoutIncall
									.findViewById(R.id.tv_network_provider_name);
							tvStatus = (TextView) layoutIncall
									.findViewById(R.id.tv_status);

							tvNumber.setText(Utils
									.formatNumber(Global
											.getInstance(this).incallInfo.phoneNum));

							tvNumberLocation
									.setText(Global.getInstance(this).incallInfo.location);

							String tempSIMName = TextUtils
									.isEmpty(Global.getInstance(this).incallInfo.callerSIMProviderName) ? "未知"
									: Global.getInstance(this).incallInfo.callerSIMProviderName;
							tvSIMProviderName.setText(tempSIMName);

							String s = TextUtils
									.isEmpty(Global.getInstance(this).incallInfo.callerNetProviderName) ? "未知"
									: Global.getInstance(this).incallInfo.callerNetProviderName;

							tvNetworkProvider.setText(s);
							tvSIMProviderName.setVisibility(View.VISIBLE);
							tvNetworkProvider.setVisibility(View.VISIBLE);

							final TextView tvHangUp = (TextView) layoutIncall
									.findViewById(R.id.tv_hang_up);
							tvHangUp.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// Disabling the button stops repeated taps from sending
									// repeated hang-ups.
									tvHangUp.setEnabled(false);
									hangup();
								}
							});

							ivPhoto = (ImageView) layoutIncall
									.findViewById(R.id.iv_photo);

							if (Global.getInstance(this).incallInfo.photo != null) {
								ivPhoto.setImageBitmap(Global.getInstance(this).incallInfo.photo);
							}
						}
						// Adding the overlay also starts the 200 ms status refresh, so the status
						// shows before the server answers.
						addFakeIncomingLayer();
						// After a system kill, hang up instead of sending a second callback
						// request.
						if (savedInstanceState != null
								&& savedInstanceState
										.getBoolean(KILLED_BY_SYSTEM)) {
							hangup();
						} else {
							new CallingBackThread(this).start();
						}
						// The contact lookup runs alongside the callback request and refreshes the
						// labels through WHAT_UPDATE_CALL_INFO when it finds a match.
						loadContactDetail();
						// "show" defaults to true. A show cancels a pending removal if there is
						// one, and otherwise adds the overlay. A hide schedules removal 2000 ms
						// later and replaces any pending removal, so a hide followed by a show
						// within 2 s leaves the overlay up.
						receiver = new BroadcastReceiver() {
							public void onReceive(Context context, Intent intent) {
								if (layoutIncall != null) {
									boolean show = intent.getBooleanExtra(
											"show", true);
									if (show) {
										if (timerTaskRemoveFakeInCallLayout != null) {
											timerTaskRemoveFakeInCallLayout
													.cancel();
											timerTaskRemoveFakeInCallLayout = null;
										} else {
											addFakeIncomingLayer();
										}
									} else {
										if (timerTaskRemoveFakeInCallLayout != null) {
											timerTaskRemoveFakeInCallLayout
													.cancel();
											timerTaskRemoveFakeInCallLayout = null;
										}

										timerTaskRemoveFakeInCallLayout = new TimerTask() {
											@Override
											public void run() {
												mHandler.sendEmptyMessage(WHAT_REMOVE_FAKE_INCALL_LAYER);
											}
										};
										mTimer.schedule(
												timerTaskRemoveFakeInCallLayout,
												2000);
									}
								}
							}
						};
						registerReceiver(
								receiver,
								new IntentFilter(
										"cn.belratec.voip.action.show_incall_layout_or_not"));
						// Each tick that finds state 0 (idle) posts its own finish message delayed
						// by 2000 ms; the first one to run finishes the screen.
						timerTaskChkPhoneState = new TimerTask() {
							public void run() {
								// idle
								if (Global.getInstance(ActivityIncallScreen.this).voipPhoneState == 0) {
									mHandler.sendEmptyMessageDelayed(WHAT_FINISH, 2000);
								}
							}
						};
						mTimer.scheduleAtFixedRate(timerTaskChkPhoneState, 0, 500);
					}
				}
			}
		}else{
			Utils.startActivityInAnimation(this, new Intent(this,ActivityRegisterStep1.class));
			finishAbnormally=true;
			finish();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		log("onRestoreInstanceState(" + savedInstanceState + ")");
		if (savedInstanceState.getBoolean(KILLED_BY_SYSTEM)) {
			hangup();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log("onSaveInstanceState(" + outState + ")");
		// Set on every save, so any re-creation from saved state, whatever the cause, leads to a
		// hang-up.
		outState.putBoolean(KILLED_BY_SYSTEM, true);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The photo id column is requested only on Honeycomb and later; PHONES_PHOTO_ID_INDEX is read
	 * only under the same version check, so index 3 is never read from the shorter projection.
	 */
	private static final String[] PHONES_PROJECTION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
			? new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
					Phone.CONTACT_ID, Photo.PHOTO_ID }
			: new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
					Phone.CONTACT_ID };
	// 联系人显示名称
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	// 电话号码
	private static final int PHONES_NUMBER_INDEX = 1;
	// 联系人的ID
	private static final int PHONES_CONTACT_ID_INDEX = 2;
	// 头像ID
	private static final int PHONES_PHOTO_ID_INDEX = 3;

	/**
	 * Runs on a background thread. It scans every phone row, normalizes each number and compares
	 * it with the dialed number. The first match stores the name and photo in the shared call info
	 * and posts WHAT_UPDATE_CALL_INFO. contact_name is then saved, as null when nothing matched,
	 * and any exception is printed and ends the scan.
	 */
	private void loadContactDetail() {
		new Thread() {
			public void run() {
				try {
					boolean r = Utils.isPermissionGranted(
							ActivityIncallScreen.this,
							Manifest.permission.READ_CONTACTS);
					// Without the contacts permission it only shows a toast and leaves
					// contact_name unwritten.
					if (!r) {
						Utils.toast(ActivityIncallScreen.this, "读取联系人的权限被禁止，请检查！",
								Toast.LENGTH_LONG);
					} else {
						String contactName = null;
						ContentResolver resolver = getContentResolver();
						Cursor phoneCursor = resolver.query(
								Phone.CONTENT_URI, PHONES_PROJECTION, null,
								null, null);
						if (phoneCursor != null) {
							while (phoneCursor.moveToNext()) {
								// 得到手机号码
								String phoneNumber = phoneCursor
										.getString(PHONES_NUMBER_INDEX);
								// 当手机号码为空的或者为空字段 跳过当前循环
								if (TextUtils.isEmpty(phoneNumber))
									continue;
								// 得到联系人名称
								String tempContactName = phoneCursor
										.getString(PHONES_DISPLAY_NAME_INDEX);
								// 得到联系人ID
								Long contactid = phoneCursor
										.getLong(PHONES_CONTACT_ID_INDEX);
								Bitmap photo = null;
								// 得到联系人头像ID
								{
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										Long photoid = phoneCursor
												.getLong(PHONES_PHOTO_ID_INDEX);
										// A photo is decoded only when the row has a positive
										// photo id; the stream is opened by contact id, not photo
										// id.
										if (photoid > 0) {
											// 得到联系人头像Bitamp
											Uri uri = ContentUris
													.withAppendedId(
															ContactsContract.Contacts.CONTENT_URI,
															contactid);
											InputStream input = ContactsContract.Contacts
													.openContactPhotoInputStream(
															resolver, uri);
											photo = BitmapFactory
													.decodeStream(input);
											if (input != null) {
												input.close();
											}
										}
									}
								}
								if (phoneNumber != null) {
									phoneNumber = Utils
											.clearFormatForPhoneNum(phoneNumber);
								}

								if (Utils
										.comparePhoneNum(
												phoneNumber,
												Global.getInstance(ActivityIncallScreen.this).incallInfo.phoneNum)) {
									Global.getInstance(ActivityIncallScreen.this).incallInfo.contactName = tempContactName;
									Global.getInstance(ActivityIncallScreen.this).incallInfo.photo = photo;
									log("Global.getInstance(this).incallInfo.contactName:"
											+ Global.getInstance(ActivityIncallScreen.this).incallInfo.contactName);
									contactName = tempContactName;
									mHandler.sendEmptyMessage(WHAT_UPDATE_CALL_INFO);
									// Stops at the first match; the cursor is closed after the
									// loop in both cases.
									break;
								}
							}
							phoneCursor.close();
						}
						log("--->contactName:" + contactName);
						SharedPreferences.Editor edit = preference.edit();
						edit.putString("contact_name", contactName);
						edit.commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Decodes the intent data and strips "tel:" and spaces before normalizing. For example,
	 * "tel:138%200000" decodes to "tel:138 0000" and becomes "1380000". If decoding fails, the raw
	 * string continues; missing data goes straight to clearFormatForPhoneNum.
	 */
	private String parsePhoneNum(Intent intent) {
		String tempPhoneNum = intent.getDataString();
		if (!TextUtils.isEmpty(tempPhoneNum)) {
			try {
				tempPhoneNum = URLDecoder.decode(tempPhoneNum, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			tempPhoneNum = tempPhoneNum.replace("tel:", "");
			tempPhoneNum = tempPhoneNum.replace(" ", "");
		}
		return Utils.clearFormatForPhoneNum(tempPhoneNum);
	}

	/**
	 * The finish is scheduled 2000 ms ahead whether the service hangs up now or later, so the
	 * screen always closes.
	 */
	protected void hangup() {
		log("hangup()");
		mHandler.sendEmptyMessageDelayed(WHAT_FINISH, 2000);
		hangup2();
	}

	/**
	 * Hangs up at once when bound, otherwise defers until the connection arrives. The callback
	 * thread calls this directly because it shows its own dialog, whose buttons finish the screen.
	 */
	private void hangup2() {
		log("hangup2()");
		if (mIsBound && mService != null) {
			mService.hangup();
		} else {
			hangupPending = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		log("onPause()");

	}

	@Override
	protected void onDestroy() {
		// The notification is cleared and the timer cancelled in every case; the other teardown
		// runs only when onCreate completed, and the stop_sound broadcast is sent then too.
		super.onDestroy();
		log("onDestroy()");
		isVisible = false;
		Utils.clearNotification(this, NOTIFICATION_INCALL_ID);
		if(!finishAbnormally){
			doUnbindService();
			removeFakeIncomingLayer();
			sendBroadcast(new Intent("cn.belratec.voip.action.stop_sound"));
			unregisterReceiver(receiver);
			if (timerTaskChkPhoneState != null) {
				timerTaskChkPhoneState.cancel();
				timerTaskChkPhoneState = null;
			}
			if (timerTaskRemoveFakeInCallLayout != null) {
				timerTaskRemoveFakeInCallLayout.cancel();
				timerTaskRemoveFakeInCallLayout = null;
			}
		}
		mTimer.cancel();
	}

	/**
	 * Adds the layout as a full-screen TYPE_PHONE window at most once, re-syncing the speaker
	 * toggle and audio routing with the saved isSpeakerOn each time. It always restarts the status
	 * refresh.
	 */
	private void addFakeIncomingLayer() {
		log("addFakeIncomingLayer()");
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.gravity = Gravity.TOP;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;

		if (layoutIncall != null && isLayoutIncallAdded == false) {
			try {
				ToggleButton tbtnSpeaker = (ToggleButton) layoutIncall
						.findViewById(R.id.tbtn_speaker);
				boolean isSpeakerOn = Global.getInstance(this).incallInfo.isSpeakerOn;
				tbtnSpeaker.setChecked(isSpeakerOn);
				if (mAudioManager != null) {
					mAudioManager.setSpeakerphoneOn(isSpeakerOn);
				}
				tbtnSpeaker
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								// Only with the audio settings permission are the saved flag and
								// the speaker routing updated.
								boolean r = Utils
										.isPermissionGranted(
												ActivityIncallScreen.this,
												Manifest.permission.MODIFY_AUDIO_SETTINGS);
								if (!r) {
									Utils.toast(ActivityIncallScreen.this,
											"设置扬声器的权限被禁止，请检查！",
											Toast.LENGTH_LONG);
								} else {
									if (mAudioManager != null) {
										Global.getInstance(ActivityIncallScreen.this).incallInfo.isSpeakerOn = isChecked;
										mAudioManager.setSpeakerphoneOn(isChecked);
									}
								}
							}
						});
				mWindowManager.addView(layoutIncall, params);
				isLayoutIncallAdded = true;
			} catch (Exception e) {
				e.printStackTrace();
				// Without the overlay the screen itself shows the call and its hang-up control.
				setContentView(layoutIncall);
			}
			// Visible in both cases, whether the layout went into the overlay or into the content
			// view.
			layoutIncall.setVisibility(View.VISIBLE);
		}
		// Cancelling the old task first keeps two refresh tasks from running at once when this is
		// called again.
		if (timerTaskUpdateCallStatus != null) {
			timerTaskUpdateCallStatus.cancel();
		}
		timerTaskUpdateCallStatus = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(WHAT_UPDATE_INCALL_STATUS);
			}
		};
		mTimer.schedule(timerTaskUpdateCallStatus, 0, 200);
	}

	/**
	 * Removes the overlay and stops both the status refresh and any pending removal. An
	 * IllegalArgumentException from removeView is ignored, and the added flag then stays true.
	 */
	private void removeFakeIncomingLayer() {
		log("removeFakeIncomingLayer()");
		if (layoutIncall != null && isLayoutIncallAdded) {
			try {
				mWindowManager.removeView(layoutIncall);
				isLayoutIncallAdded = false;
			} catch (IllegalArgumentException e) {
				// ignore
			}

		}
		if (timerTaskUpdateCallStatus != null) {
			timerTaskUpdateCallStatus.cancel();
			timerTaskUpdateCallStatus = null;
		}
		if (timerTaskRemoveFakeInCallLayout != null) {
			timerTaskRemoveFakeInCallLayout.cancel();
			timerTaskRemoveFakeInCallLayout = null;
		}
	}

	@SuppressLint("NewApi")
	private void showDialog(String title, String msg, boolean isAlert) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Replaces the plain builder with one using the device default dark theme on Ice Cream
		// Sandwich and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		}
		builder.setMessage(msg);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		if (!isAlert) {
			builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
		}
		AlertDialog d = builder.create();
		d.show();
	}

	public class CallingBackThread extends Thread {
		private Context context;
		private final String TAG = "CALLINGBACK";

		CallingBackThread(Context context) {
			this.context = context;
			// Resets the static ServiceMain.observerDone before each request.
			ServiceMain.observerDone = false;
		}

		@Override
		public void run() {
			try {
				SharedPreferences preference = PreferenceManager
						.getDefaultSharedPreferences(context);
				long userid = preference.getLong("userid",
						0);
				boolean bHidePhoneNum = preference.getBoolean(
						"hide_own_number", false);
				// tp is sent as 0 when the user hides their own number and 1 otherwise.
				int type = bHidePhoneNum ? 0 : 1;
				String usermo = preference.getString(
						"usermo", "");
				String target = Global.getInstance(
						ActivityIncallScreen.this).incallInfo.phoneNum;

				String url = "http://voip-server.example/vo/callback";
				String param = "id=" + userid + "&mo=" + usermo + "&ca="
						+ target + "&tp=" + type + "&ver="
						+ Utils.getVersionCode(ActivityIncallScreen.this);
				String ret = Utils.doget(context, url, param);

				log(url + "," + param);
				log("ret:" + ret);

				// A null reply or network_not_available maps to the networknotready dialog
				// followed by a hang-up.
				if (ret == null
						|| TextUtils.equals(ret,
								"network_not_available")) {
					Message msg = mHandler.obtainMessage(WHAT_SHOW_DIALOG,
							"networknotready");
					mHandler.sendMessage(msg);
					hangup2();
				} else {
					// The reply is comma separated, with the status in the first field. OK and
					// FEELESS carry the balance in the fifth field; other statuses carry a
					// URL-encoded message in the second. For example, "OK,a,b,c,12.5" saves
					// balance "12.5" and plays the tone after 1000 ms. A reply too short for these
					// fields throws and lands in the serverror branch.
					String[] retarr = ret.split("\\,");
					if (TextUtils.equals(retarr[0], "OK")) {
						preference.edit()
								.putString("balance", retarr[4])
								.commit();
								mHandler.sendEmptyMessageDelayed(WHAT_PLAY_SOUND,1000);
					} else if (TextUtils.equals(retarr[0],
							"FEELESS")) {
						preference.edit()
								.putString("balance", retarr[4])
								.commit();
						Message msg = mHandler.obtainMessage(
								WHAT_SHOW_DIALOG, "feeless");
						mHandler.sendMessage(msg);
						hangup2();
					} else {
						String str = retarr[1];
						try {
							str = URLDecoder.decode(str, "utf-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message msg = mHandler.obtainMessage(
								WHAT_SHOW_DIALOG, str);
						mHandler.sendMessage(msg);
						hangup2();
					}
				}
			} catch (Exception e) {
				Message msg = mHandler.obtainMessage(WHAT_SHOW_DIALOG,
						"serverror");
				mHandler.sendMessage(msg);
				hangup2();

				e.printStackTrace();
			}
			// Sent after every outcome, including failures and exceptions.
			Intent intent = new Intent("cn.belratec.voip.action.user_info");
			context.sendBroadcast(intent);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == WHAT_UPDATE_INCALL_STATUS) {
			if (!isVisible) {
				return true;
			}
			String activityName = null;
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Compares the top activity's lowercased name against "incall". When it matches, the
			// overlay is shown and the notification cleared; otherwise the overlay is hidden and
			// the dialing notification is posted on every 200 ms tick.
			if (am != null && am.getRunningTasks(1).size() > 0) {
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				activityName = cn == null ? null : cn.toString()
						.toLowerCase(Locale.US);
				if (activityName != null && activityName.indexOf("incall") >= 0) {
					layoutIncall.setVisibility(View.VISIBLE);
					Utils.clearNotification(this, NOTIFICATION_INCALL_ID);
				} else {
					layoutIncall.setVisibility(View.GONE);
					notifyPhoneStateDialing(R.drawable.aaaa_fxip_ic_ip_call,
							getDisplayName(), getClass());
				}
			}
			if (layoutIncall != null) {
				long lastingTime = 0;
				// lastingTime stays 0 until a connection time stamp is set.
				if (Global.getInstance(this).incallInfo.connectedTimeStamp > 0) {
					lastingTime = System.currentTimeMillis()
							- Global.getInstance(this).incallInfo.connectedTimeStamp;
				}
				// 2: in call, 0: idle
				if (Global.getInstance(this).voipPhoneState == 2
						&& lastingTime > 0) {
					tvStatus.setText(Utils.formatInCallTime(lastingTime));

				} else if (Global.getInstance(this).voipPhoneState == 0) {
					tvStatus.setText("正在挂断…");
				} else {
					tvStatus.setText("正在呼叫…");
				}
			}
		} else if (msg.what == WHAT_REMOVE_FAKE_INCALL_LAYER) {
			removeFakeIncomingLayer();
		} else if (msg.what == WHAT_FINISH) {
			finish();
		} else if (msg.what == WHAT_UPDATE_CALL_INFO) {
			if (!isVisible) {
				return true;
			}
			// Without a contact match, the top line shows the number and the second line the
			// location; with a match, they show the name and the number.
			if (Global.getInstance(this).incallInfo.contactName == null) {
				tvNumber.setText(Utils.formatNumber(Global
						.getInstance(this).incallInfo.phoneNum));
				tvNumberLocation.setText(Global
						.getInstance(this).incallInfo.location);
			} else {
				tvNumber.setText(Utils.formatNumber(Global
						.getInstance(this).incallInfo.contactName));
				tvNumberLocation.setText(Utils.formatNumber(Global
						.getInstance(this).incallInfo.phoneNum));
			}
			if (Global.getInstance(this).incallInfo.photo != null) {
				ivPhoto.setImageBitmap(Global.getInstance(this).incallInfo.photo);
			}
		} else if (msg.what == WHAT_PLAY_SOUND) {
			if (!isVisible) {
				return true;
			}
			log("bound service status:" + mIsBound);
			if (mIsBound && mService != null) {
				// Passes the dialing sound type and 120000L to the service; when no service is
				// bound, nothing plays and only a log line is written.
				mService.playSoundThenHangUp(
						Consv.SOUND_TYPE.DiALING_DU_DU_DU, 120000L);
			} else {
				log("无法播放嘟都声");
			}
		} else if (msg.what == WHAT_SHOW_DIALOG) {
			if (!isVisible) {
				return true;
			}
			// networknotready and serverror both show the network hint, and feeless shows the
			// low-balance message. Any other text came from the server and is shown as it is. The
			// overlay is removed first in every case so the dialog can be seen.
			String state = (String) msg.obj;
			if ("networknotready".equals(state)
					|| "serverror".equals(state)) {
				removeFakeIncomingLayer();
				showDialog("提示",
						getResources().getString(
								R.string.network_not_avail_hint), true);
			} else if ("feeless".equals(state)) {
				removeFakeIncomingLayer();
				showDialog("提示", "余额不足,请充值后再使用。", true);
			} else {
				removeFakeIncomingLayer();
				showDialog("提示", state, true);
			}
		}
		return false;
	}

	private void log(String text) {
		Log.e(TAG, text);
	}

	/**
	 * Prefers the contact name and falls back to the number when the name is empty or null.
	 */
	private String getDisplayName() {
		return TextUtils.isEmpty(Global.getInstance(this).incallInfo.contactName) ? Global
				.getInstance(this).incallInfo.phoneNum
				: Global.getInstance(this).incallInfo.contactName;
	}

	/**
	 * Posts only while a number is set and the state is 1 (dialing); the fixed id makes repeated
	 * posts replace one another.
	 */
	private void notifyPhoneStateDialing(int idIcon, String calledContactName,
			Class<?> incallscreen) {
		if (!TextUtils.isEmpty(Global.getInstance(this).incallInfo.phoneNum)) {
			// dialing
			if (Global.getInstance(this).voipPhoneState == 1) {
				Utils.sendNotification(this, idIcon, calledContactName,
						PHONE_STATE_DIALING, incallscreen,
						NOTIFICATION_INCALL_ID, false);
			}
		}
	}

}
