/*
 * Charge tab screen. It registers with Global's tab set while alive, draws the four-tab bar with
 * the charge tab highlighted, and opens ActivityChargeAction with a service_provider code for each
 * payment option: 1, 2 and 3 for the three card layouts, -10 and -11 for the fx and alipay
 * layouts. Each option first passes chkAvailableReason. Tab touches start the other tab
 * activities, and Back ends the tab group through Global.finish4Tab.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityCharge extends Activity implements OnTouchListener {
	
	private final String TAG = "ACTIVITYCHARGE";
	private TextView tvDialpad;
	private TextView tvContacts;
	private TextView tvCharge;
	private TextView tvSettings;
	private int retrytimes=0;
	/**
	 * Default shared preferences, read for the stored "userid".
	 */
	private SharedPreferences preference;
	
	
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with addTab in onCreate, so Global no longer holds this activity once it is
		// destroyed.
		Global.getInstance(this).removeTab(this);
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activitycharge);
		Global.getInstance(this).addTab(this);
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(this.getResources().getString(R.string.tab_charge));

		tvDialpad = (TextView) findViewById(R.id.tab_dialpad);
		tvDialpad.setOnTouchListener(this);
		tvContacts = (TextView) findViewById(R.id.tab_contacts);
		tvContacts.setOnTouchListener(this);
		tvCharge = (TextView) findViewById(R.id.tab_charge);
		tvCharge.setOnTouchListener(this);
		tvSettings = (TextView) findViewById(R.id.tab_settings);
		tvSettings.setOnTouchListener(this);

		// Must follow the four findViewById calls, because it draws on those views.
		resetTabMenuState();
		
		Log.d(TAG, "onCreate");
		RelativeLayout chinaMobile = (RelativeLayout) findViewById(R.id.card_type_china_mobile);
		chinaMobile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The five payment layouts differ only in the service_provider code they pass.
				if (chkAvailableReason()) {
					Intent intent = new Intent(ActivityCharge.this, ActivityChargeAction.class);
					Bundle bundle = new Bundle();
					bundle.putInt("service_provider", 1);
					intent.putExtras(bundle);
					Utils.startActivityInAnimation(ActivityCharge.this, intent);
				}
			}
		});

		RelativeLayout chinaUnicom = (RelativeLayout) findViewById(R.id.card_type_china_unicom);
		chinaUnicom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkAvailableReason()) {
					Intent intent = new Intent(ActivityCharge.this, ActivityChargeAction.class);
					Bundle bundle = new Bundle();
					bundle.putInt("service_provider", 2);
					intent.putExtras(bundle);
					Utils.startActivityInAnimation(ActivityCharge.this, intent);
				}
			}
		});

		
		RelativeLayout chinaTelecom = (RelativeLayout) findViewById(R.id.card_type_china_telecom);
		chinaTelecom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkAvailableReason()) {
					Intent intent = new Intent(ActivityCharge.this, ActivityChargeAction.class);
					Bundle bundle = new Bundle();
					bundle.putInt("service_provider", 3);
					intent.putExtras(bundle);
					Utils.startActivityInAnimation(ActivityCharge.this, intent);
				}
			}
		});

		RelativeLayout chinaFx = (RelativeLayout) findViewById(R.id.card_type_fx);
		chinaFx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkAvailableReason()) {
					Intent intent = new Intent(ActivityCharge.this, ActivityChargeAction.class);
					Bundle bundle = new Bundle();
					// Negative codes mark the two options that are not card types.
					bundle.putInt("service_provider", -10);
					intent.putExtras(bundle);
					Utils.startActivityInAnimation(ActivityCharge.this, intent);
				}
			}
		});
		
		RelativeLayout chinaAlipay = (RelativeLayout) findViewById(R.id.card_type_alipay);
		chinaAlipay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (chkAvailableReason()) {
					Intent intent = new Intent(ActivityCharge.this, ActivityChargeAction.class);
					Bundle bundle = new Bundle();
					bundle.putInt("service_provider", -11);
					intent.putExtras(bundle);
					Utils.startActivityInAnimation(ActivityCharge.this, intent);
				}
			}
		});
	
	}
	/**
	 * Returns true only when the network is up and a nonzero userid is stored. Without network it
	 * only shows a toast; without a userid it shows a toast and opens ActivityRegisterStep1.
	 */
	private boolean chkAvailableReason() {
		boolean ret = false;
		if (!Utils.isNetworkAvailable(this)) {
			Utils.toast(this, "网络不可用", Toast.LENGTH_SHORT);
		} else {
			long userid = preference.getLong("userid", 0);
			if (userid == 0) {
				Utils.toast(this, "请先绑定手机号", Toast.LENGTH_SHORT);
				
				Utils.startActivityInAnimation(this, new Intent(this, ActivityRegisterStep1.class));
			} else {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * All four tabs get the normal background and normal icons, and then the charge icon is
	 * replaced by its pressed form to mark the current tab.
	 */
	public void resetTabMenuState() {
		Drawable drawable = this.getResources().getDrawable(R.drawable.tab_menu_bg_normal);
		tvDialpad.setBackgroundDrawable(drawable);
		tvContacts.setBackgroundDrawable(drawable);
		tvCharge.setBackgroundDrawable(drawable);
		tvSettings.setBackgroundDrawable(drawable);

		Drawable drawableTvDialpad = this.getResources().getDrawable(
				R.drawable.tab_dialpad_normal);
		tvDialpad.setCompoundDrawablesWithIntrinsicBounds(null, drawableTvDialpad, null, null);

		Drawable drawableTvContacts = this.getResources().getDrawable(
				R.drawable.tab_contacts_normal);
		tvContacts.setCompoundDrawablesWithIntrinsicBounds(null, drawableTvContacts, null, null);

		Drawable drawableTvCharge = this.getResources().getDrawable(
				R.drawable.tab_charge_normal);
		tvCharge.setCompoundDrawablesWithIntrinsicBounds(null, drawableTvCharge, null, null);

		Drawable drawableTvSettings = this.getResources().getDrawable(
				R.drawable.tab_settings_normal);
		tvSettings.setCompoundDrawablesWithIntrinsicBounds(null, drawableTvSettings, null, null);

		
		Drawable drawableTvChargePressed = this.getResources().getDrawable(
				R.drawable.tab_charge_pressed);
		tvCharge.setCompoundDrawablesWithIntrinsicBounds(null, drawableTvChargePressed, null, null);

	}

	/**
	 * Acts only on ACTION_DOWN, and the charge tab does nothing because this is already its
	 * screen. Returning true consumes every touch event on the tabs.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {

			if (v.getId() == R.id.tab_dialpad) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivityMain.class));
			} else if (v.getId() == R.id.tab_contacts) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivityContact.class));
			} else if (v.getId() == R.id.tab_charge) {
			} else if (v.getId() == R.id.tab_settings) {
				Utils.startActivityInAnimation(this, new Intent(this,ActivitySetting.class));
			}
		}

		return true;
	}
	
	/**
	 * Back finishes this screen and then asks Global to finish the tab group; other keys get the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				Global.getInstance(this).finish4Tab();
				ret=true;
			} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
