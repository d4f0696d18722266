/*
 * Shows the settings tab: a remaining money or days figure, the bound phone number, a switch to
 * hide the user's own number, and rows that open sub-screens. All state comes from the default
 * SharedPreferences. onCreate reads it once, and two receivers for the user_info action re-read it
 * through getBalance and onUserInfoUpdate when that action is broadcast. queryfinished is
 * registered only between onResume and onPause, while receiver stays registered from onCreate to
 * onDestroy. Rows that need a bound account read the stored userid at click time and send unbound
 * users to registration first.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class ActivitySetting  extends Activity implements View.OnTouchListener {

	private final String TAG = "ACTIVITYSETTING";
	
	//left
	private TextView tvDialpad;
	private TextView tvContacts;
	private TextView tvCharge;
	private TextView tvSettings;
	
	//title
	private TextView tvTitleBalance;
	private ImageView ivTitleBalanceEx;
	
	private SharedPreferences preference;

    private TextView summary_balance = null;
    private TextView summary_phone_number = null;
    /**
     * Set to 1 when the "remaining" preference is "0" (money mode) and to 0 otherwise; it is
     * passed on as the "syfy" extra and decides whether the balance row responds.
     */
    private int i_syfy = 0;
    private double d_balance = 0;
    
    private CheckBox chkHidePhoneNum;
    
    private View layout_about = null;
    private View layout_balance = null;
    private View layout_call_log = null;
    private View layout_charge_log = null;
    private View layout_transfer = null;
    private View layout_share = null;
    private View layout_help = null;
    private View layout_fee_info = null;
    
    /**
     * Built near the end of onCreate; onResume registers it, which works because onCreate always
     * runs before the first onResume.
     */
    private BroadcastReceiver queryfinished = null;
    
    private Button btnRebind;
    
    /**
     * Holds the last userid read from preferences; every gated click re-reads it, so 0 always
     * means no bound account at that moment.
     */
    private long userid = 0;
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Pairs with the addTab call made in onCreate.
		Global.getInstance(this).removeTab(this);
	
		// Matches the registration at the end of onCreate, so receiver lives for the whole
		// activity.
		unregisterReceiver(receiver);
    }
    
    @Override
    protected void onPause()
    {
    	// Pairs with the registration in onResume, so queryfinished only reacts while the screen
    	// is in the foreground.
    	unregisterReceiver(queryfinished);
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	registerReceiver(queryfinished, new IntentFilter("cn.belratec.voip.action.user_info")); 
    	super.onResume();
    	// Preferences may have changed while another screen was open, for example after
    	// registration, so the summaries are refreshed on every resume.
    	onUserInfoUpdate();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preference = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.activitysetting);
		
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.tab_settings));

		Global.getInstance(this).addTab(this);
		
		tvDialpad = (TextView)findViewById(R.id.tab_dialpad);
		tvDialpad.setOnTouchListener(this);
		tvContacts = (TextView)findViewById(R.id.tab_contacts);
		tvContacts.setOnTouchListener(this);
		tvCharge = (TextView)findViewById(R.id.tab_charge);
		tvCharge.setOnTouchListener(this);
		tvSettings = (TextView)findViewById(R.id.tab_settings);
		tvSettings.setOnTouchListener(this);
		
		summary_balance = (TextView)findViewById(R.id.summary_balance);
		summary_phone_number = (TextView)findViewById(R.id.summary_phone_number);
		tvTitleBalance = (TextView)findViewById(R.id.title_balance);
		ivTitleBalanceEx = (ImageView)findViewById(R.id.title_balance_ex);
		
		layout_about = findViewById(R.id.layout_about);
		layout_share = findViewById(R.id.layout_share);
		layout_help = findViewById(R.id.layout_help) ;
		layout_fee_info = findViewById(R.id.layout_fee_info);
		layout_balance = findViewById(R.id.layout_balance);
		layout_call_log = findViewById(R.id.layout_call_log);
		layout_charge_log = findViewById(R.id.layout_charge_log);
		layout_transfer = findViewById(R.id.layout_transfer);
		
		// Same test as getBalance; a missing "remaining" key defaults to "0", so it falls into
		// money mode.
		if(preference.getString("remaining", "0").equals("0")){
			tvTitleBalance.setText("剩余费用");
			ivTitleBalanceEx.setVisibility(View.VISIBLE);
			// A stored balance that is not numeric makes Double.parseDouble throw
			// NumberFormatException here.
			d_balance = Double.parseDouble(preference.getString("balance", "0"));
			i_syfy = 1;
		}else {
    		tvTitleBalance.setText("剩余天数");
			ivTitleBalanceEx.setVisibility(View.INVISIBLE);
			i_syfy = 0;
    	}
		
		// Draws every tab as normal, then marks the settings tab as the current one.
		resetTabMenuState();
		
		chkHidePhoneNum = (CheckBox)findViewById(R.id.chk_hide_phone_number);
		boolean bHidePhoneNum = preference.getBoolean("hide_own_number", false);
		chkHidePhoneNum.setChecked(bHidePhoneNum);
		chkHidePhoneNum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously, so the new flag is stored before the listener
				// returns.
				preference.edit().putBoolean("hide_own_number", isChecked).commit();
			}
		});
		
		layout_about.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Utils.startActivityInAnimation(ActivitySetting.this, new Intent(ActivitySetting.this,ActivitySettingAbout.class));
			}
			
		});
		
		layout_share.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String smsBody = "还在为话费发愁吗？下载e唐山手机电话超级省钱，地址www.download.example";
				Utils.showSMSToSend(ActivitySetting.this, null, smsBody);
			}
			
		});
		
		layout_help.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent m_intent = new Intent(ActivitySetting.this,ActivitySettingHelp.class);
				m_intent.putExtra("syfy", i_syfy);
				Utils.startActivityInAnimation(ActivitySetting.this, m_intent);
			}
			
		});
		
		layout_fee_info.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent m_intent = new Intent(ActivitySetting.this,ActivitySettingFeeInfo.class);
				m_intent.putExtra("syfy", i_syfy);
				Utils.startActivityInAnimation(ActivitySetting.this,m_intent);
			}
			
		});
		
		layout_balance.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only responds in money mode; in days mode a tap does nothing.
				if(i_syfy == 1){
					userid = preference.getLong("userid", 0);
        	    	// An unbound user gets a toast and the first registration screen; the call
        	    	// log, transfer and charge log rows repeat this check.
        	    	if(userid == 0){
    					Utils.toast(ActivitySetting.this, "请先绑定手机号", Toast.LENGTH_SHORT);
    					Utils.startActivityInAnimation(ActivitySetting.this,new Intent(ActivitySetting.this, ActivityRegisterStep1.class));
    				}else{
    					Utils.startActivityInAnimation(ActivitySetting.this, new Intent(ActivitySetting.this,ActivitySettingBalance.class));
    				}
					
				}
				
			}
			
		});
		
		layout_call_log.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				userid = preference.getLong("userid", 0);
				if(userid == 0){
					Utils.toast(ActivitySetting.this, "请先绑定手机号", Toast.LENGTH_SHORT);
					Utils.startActivityInAnimation(ActivitySetting.this,new Intent(ActivitySetting.this, ActivityRegisterStep1.class));
				}else{
					Intent m_intent = new Intent(ActivitySetting.this,ActivitySettingCallLog.class);
					m_intent.putExtra("syfy", i_syfy);
					Utils.startActivityInAnimation(ActivitySetting.this, m_intent);
				}
			}
			
		});
		
		layout_transfer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				userid = preference.getLong("userid", 0);
				if(userid == 0){
					Utils.toast(ActivitySetting.this, "请先绑定手机号", Toast.LENGTH_SHORT);
					Utils.startActivityInAnimation(ActivitySetting.this,new Intent(ActivitySetting.this, ActivityRegisterStep1.class));
				}else{
					Utils.startActivityInAnimation(ActivitySetting.this, new Intent(ActivitySetting.this,ActivitySettingTransfer.class));
				}
			}
			
		});
		
		layout_charge_log.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				userid = preference.getLong("userid", 0);
				if(userid == 0){
					Utils.toast(ActivitySetting.this, "请先绑定手机号", Toast.LENGTH_SHORT);
					Utils.startActivityInAnimation(ActivitySetting.this,new Intent(ActivitySetting.this, ActivityRegisterStep1.class));
				}else{
					Utils.startActivityInAnimation(ActivitySetting.this, new Intent(ActivitySetting.this,ActivitySettingChargeLog.class));
				}
			}
			
		});
		
		btnRebind = (Button) findViewById(R.id.btn_rebind);
		btnRebind.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//清除本地参数用于验证是否已经绑定手机号
				SharedPreferences.Editor edit = preference.edit();
				// Once userid is removed, getLong returns 0, so all gated rows redirect to
				// registration and the summaries fall back to "-".
				edit.remove("usermo");
				edit.remove("usermo_input");
				edit.remove("balance");
				edit.remove("userid");
				edit.commit();
				
				// Notifies both receivers. queryfinished shows the unbound state through
				// onUserInfoUpdate, while receiver ignores it because usermo is now empty.
				sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
				
				Intent intent = new Intent(ActivitySetting.this, ActivityRegisterStep1.class);
				Utils.startActivityInAnimation(ActivitySetting.this,intent);
			}
			
		});
		
		userid = preference.getLong("userid", 0);
    	
    	// For a bound user, UserqueryThread is started with this activity, and the cached phone
    	// number and balance are shown straight away.
    	if(userid > 0){
    		UserqueryThread userQueryThread = new UserqueryThread(this);
    		userQueryThread.start();
			String phonenumber = preference.getString("usermo", "");
			summary_balance.setText(getBalance());
			summary_phone_number.setText(phonenumber);
			btnRebind.setText(R.string.str_rebind);
    	}else{
    		summary_balance.setText("-");
			summary_phone_number.setText("-");
			btnRebind.setText(R.string.str_bind);
    	}
	
    	queryfinished = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				onUserInfoUpdate();
			}
    		
    	};
    	
        // receiver listens for the same action as queryfinished but stays registered while the
        // activity is paused.
        registerReceiver(receiver, new IntentFilter("cn.belratec.voip.action.user_info"));
    }
     
	/**
	 * Returns the figure for summary_balance and also resets the title text, the extra icon and
	 * i_syfy to match the mode. With "remaining" = "0" and "balance" = "12.5", it formats with
	 * "#0.00" and returns "12.50", setting i_syfy = 1. With "remaining" = "30", it returns "30"
	 * unchanged and sets i_syfy = 0.
	 */
	private String getBalance(){
		String s = "";
		if(preference.getString("remaining", "0").equals("0")){
			tvTitleBalance.setText("剩余费用");
			ivTitleBalanceEx.setVisibility(View.VISIBLE);
			DecimalFormat df = new DecimalFormat("#0.00");
			d_balance = Double.parseDouble(preference.getString("balance", "0"));
			i_syfy = 1;
			s = df.format(d_balance);
		}else {
    		tvTitleBalance.setText("剩余天数");
			ivTitleBalanceEx.setVisibility(View.INVISIBLE);
			i_syfy = 0;
			s = preference.getString("remaining", "0");
    	}
		return s;
	}

	/**
	 * Shows the bound or unbound state from preferences. A stored number that is not exactly 11
	 * characters, such as a 7-digit one, is shown as "-". When userid is 0, both summaries become
	 * "-" and the button offers binding instead of rebinding.
	 */
	protected void onUserInfoUpdate() {
		String phonenumber = preference.getString("usermo", "");
		long userId = preference.getLong("userid", 0);
		if(phonenumber.length() != 11){
    		phonenumber = "-";
    	}
		
		if(userId>0){
			btnRebind.setText(R.string.str_rebind);
			summary_phone_number.setText(phonenumber);
			summary_balance.setText(getBalance());
		}else{
			btnRebind.setText(R.string.str_bind);
			summary_phone_number.setText("-");
			summary_balance.setText("-");
		}
		
	}
	
	/**
	 * Resets all four tabs to their normal background and icon, then gives the settings tab its
	 * pressed icon, since this activity is that tab.
	 */
	public void resetTabMenuState(){
		Drawable bd_normal = getResources().getDrawable(R.drawable.tab_menu_bg_normal);
		tvDialpad.setBackgroundDrawable(bd_normal);
		tvContacts.setBackgroundDrawable(bd_normal);
		tvCharge.setBackgroundDrawable(bd_normal);
		tvSettings.setBackgroundDrawable(bd_normal);
		
		Drawable d_normal = getResources().getDrawable(R.drawable.tab_dialpad_normal);
		tvDialpad.setCompoundDrawablesWithIntrinsicBounds(null, d_normal, null, null);
		d_normal = getResources().getDrawable(R.drawable.tab_contacts_normal);
		tvContacts.setCompoundDrawablesWithIntrinsicBounds(null, d_normal, null, null);
		d_normal = getResources().getDrawable(R.drawable.tab_charge_normal);
		tvCharge.setCompoundDrawablesWithIntrinsicBounds(null, d_normal, null, null);
		d_normal = getResources().getDrawable(R.drawable.tab_settings_normal);
		tvSettings.setCompoundDrawablesWithIntrinsicBounds(null, d_normal, null, null);
		
		d_normal = getResources().getDrawable(R.drawable.tab_settings_pressed);
		tvSettings.setCompoundDrawablesWithIntrinsicBounds(null, d_normal, null, null);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Acts on ACTION_DOWN without waiting for release. Returning true consumes every event, so
		// the tab views never receive click events.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if(v.getId() == R.id.tab_dialpad){
				Utils.startActivityInAnimation(ActivitySetting.this,new Intent(this, ActivityMain.class));
			}else if(v.getId() == R.id.tab_contacts){
				Utils.startActivityInAnimation(ActivitySetting.this,new Intent(this, ActivityContact.class));
			}else if(v.getId() == R.id.tab_charge){
				Utils.startActivityInAnimation(ActivitySetting.this,new Intent(this, ActivityCharge.class));
			}else if(v.getId() == R.id.tab_settings){
				
			}
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back finishes this activity and calls Global.finish4Tab; every other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			Global.getInstance(this).finish4Tab();
			handled = true;
        }
		if(!handled){
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	/**
	 * Updates the summaries only when a phone number is stored, so unlike onUserInfoUpdate it
	 * never blanks them to "-".
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String phonenumber = preference.getString("usermo", "");
			if(TextUtils.isEmpty(phonenumber) == false){
				summary_phone_number.setText(phonenumber);
				summary_balance.setText(getBalance());
			}
		}
		
	};
	
	private void log(String s){
		Log.e(TAG, s);
	}
}
