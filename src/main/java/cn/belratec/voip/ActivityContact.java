/*
 * Shows the device's contacts as a list grouped by initial letter, with a search box, a letter
 * sidebar and a four-tab bar. The contact data lives in the shared DataHelper singleton: the
 * activity stores the search text in its contactfilter and calls queryContacts, and when the
 * "contacts_loaded" broadcast or the WHAT_LOAD_CONTACTS message arrives, showContacts copies
 * DataHelper.contactlists into the adapter's list and rebuilds the letter index. Search edits are
 * debounced through a Timer that posts WHAT_QUERY_CONTACTS to the main-thread handler, and a
 * content observer re-queries whenever the contacts provider changes. Touching a sidebar letter
 * jumps the list and briefly shows that letter in a floating overlay window.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ActivityContact extends Activity implements View.OnTouchListener, View.OnClickListener, Handler.Callback {
	
	private final String TAG = "ACTIVITYCONTACT";
	private WindowManager mWindowManager;
	private TextView tvDialpad, tvContacts, tvCharge, tvSettings;
	private ListView listViewContacts;
	private EditText et_search;
	private TextView overlay;
	private OverlayThread overlayThread;
	private BaseAdapter adapter = null;
	/**
	 * The adapter's own copy of the contacts, replaced only in showContacts on the main thread;
	 * the adapter never reads DataHelper.contactlists directly, so the list changes only when
	 * showContacts runs.
	 */
	private ArrayList<ContactItem> listContacts = new ArrayList<ContactItem>();
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private String[] sections;// 存放存在的汉语拼音首字母
	private ContentObserver observer;
	private LetterListView letterListView;
	private Handler mHandler;
	private BroadcastReceiver queryfinished = null;

	private static final int WHAT_UPDATE_IMAGE = 101;
	private static final int WHAT_LOAD_CONTACTS = 102;
	private static final int WHAT_QUERY_CONTACTS = 103;
	/**
	 * A single Timer shared by all debounced searches; onDestroy cancels it so no query task fires
	 * after the activity is gone.
	 */
	private Timer mTimer = new Timer();
	/**
	 * The one pending debounce task, kept so the next keystroke can cancel it.
	 */
	private TimerTask timerTaskQueryCall;
	private SharedPreferences preference;
	
	/**
	 * Undoes what onCreate set up: the overlay was added straight to the WindowManager and has to
	 * be removed from it, and the receiver, observer and timer have to be released so they stop
	 * calling into this activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		log("onDestroy()");
		if (overlay != null && mWindowManager != null) {
			mWindowManager.removeView(overlay);
		}
		unregisterReceiver(queryfinished);
		getContentResolver().unregisterContentObserver(observer);
		mTimer.cancel();
		Global.getInstance(this).removeTab(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate()");
		preference = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.activitycontact);
		TextView textView=(TextView)findViewById(R.id.tv_title);
		textView.setText(R.string.tab_contacts);
		//添加自己进入栈底容器
		Global.getInstance(this).addTab(this);
		//获取窗口属性
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		//初始化消息机制
		mHandler = new Handler(this);

		et_search = (EditText) findViewById(R.id.et_search);
		tvDialpad = (TextView) findViewById(R.id.tab_dialpad);
		tvDialpad.setOnTouchListener(this);
		tvContacts = (TextView) findViewById(R.id.tab_contacts);
		tvContacts.setOnTouchListener(this);
		tvCharge = (TextView) findViewById(R.id.tab_charge);
		tvCharge.setOnTouchListener(this);
		tvSettings = (TextView) findViewById(R.id.tab_settings);
		tvSettings.setOnTouchListener(this);
			
		// A Runnable posted on mHandler to hide the overlay, not a separate thread.
		overlayThread = new OverlayThread();
		initOverlay();
		
		listViewContacts = (ListView) findViewById(R.id.contactlists);
		listViewContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideInput();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		letterListView = (LetterListView) findViewById(R.id.LetterListView01);
		// The sidebar is hidden while the shared list is empty; showContacts shows it again once a
		// reload brings contacts.
		if(DataHelper.getInstance().contactlists.size() == 0){
			letterListView.setVisibility(View.GONE);
		}
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		
		adapter = new ContactAdapter();
		listViewContacts.setAdapter(adapter);
		// Builds the index from whatever DataHelper already holds, while listContacts stays empty
		// until the queued WHAT_LOAD_CONTACTS message runs showContacts.
		updateAlphaIndexer();
		// Queued rather than called directly, so showContacts runs after onCreate has returned.
		mHandler.sendEmptyMessage(WHAT_LOAD_CONTACTS);
		resetTabMenuState();

		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every text change restarts the 200 ms debounce, so only a pause in typing
				// triggers a query.
				queryContactsedDelay();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		queryfinished = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				showContacts();
			}
		};
        	// This broadcast is the signal that DataHelper has new data; its only effect is to
        	// rebuild the list from it.
        	registerReceiver(queryfinished, new IntentFilter("cn.belratec.voip.action.contacts_loaded"));
		registerObserver();
		if(!Utils.isPermissionGranted(this, "android.permission.READ_CONTACTS")){
			Utils.toast(this, "读取联系人的权限被禁止，请检查！", Toast.LENGTH_LONG);
		}
		// The filter is set from the current search text before the first query, so that query and
		// later observer re-queries use it.
		DataHelper.getInstance().contactfilter = et_search.getText().toString();
		DataHelper.getInstance().queryContacts(this);
	}
	
	/**
	 * Debounces search: any pending task is cancelled before a new one is scheduled, so typing "a"
	 * then "b" 100 ms apart cancels the "a" task and runs one query 200 ms after "b". The task
	 * runs on the timer thread, so it only posts a message, and the query itself happens in
	 * handleMessage on the main thread.
	 */
	protected void queryContactsedDelay() {
		if(timerTaskQueryCall != null){ 
			timerTaskQueryCall.cancel(); 
			timerTaskQueryCall = null; 
		} 
		timerTaskQueryCall = new TimerTask() { 
			@Override 
			public void run() { 
				mHandler.sendEmptyMessage(WHAT_QUERY_CONTACTS);
			} 
		}; 
		mTimer.schedule(timerTaskQueryCall, 200); //200毫秒后开始执行。
	}

	/**
	 * Called on every scroll-state change, so scrolling the list always closes the keyboard and
	 * takes focus off the search box.
	 */
	private void hideInput() {
		Log.e(TAG, "hideInput()");
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		et_search.clearFocus();
	}
	
	/**
	 * The overlay is its own window, not focusable and not touchable, so the letter floats over
	 * the list without taking key or touch input from it; it starts invisible until a sidebar
	 * letter is touched.
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.letter_list_view_overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		mWindowManager.addView(overlay, lp);
	}
	
	/**
	 * Walks DataHelper.contactlists and records the index where each run of equal initial letters
	 * starts. Example: sort keys "Amy", "Bob", "bill", "张" give A→0, B→1, #→3, and sections =
	 * ["A","B",null,"#"]. Because sections has one slot per contact and is filled only at run
	 * starts, sections[i] is non-null exactly at the positions stored in alphaIndexer. If a letter
	 * starts two separate runs, the later index replaces the earlier one.
	 */
	private void updateAlphaIndexer() {
		if(alphaIndexer == null){
			alphaIndexer = new HashMap<String, Integer>();
		}else{
			alphaIndexer.clear();
		}
		sections = new String[DataHelper.getInstance().contactlists.size()];
		for (int i = 0; i < DataHelper.getInstance().contactlists.size(); i++) {
			// 当前汉语拼音首字母
			String currentStr = getAlpha(DataHelper.getInstance().contactlists.get(i).sortKey);
			// 上一个汉语拼音首字母，如果不存在为“ ”
			String previousStr = (i - 1) >= 0 ? getAlpha(DataHelper.getInstance().contactlists.get(i - 1).sortKey) : " ";
			if (!previousStr.equals(currentStr)) {
				alphaIndexer.put(currentStr, i);
				sections[i] = currentStr;
			}
		}
	}

	/**
	 * Passing true also reports changes to URIs below the contacts URI; giving mHandler means
	 * onChange is delivered on the main thread.
	 */
	private void registerObserver() {
		observer = new ContactsContentObserver(mHandler);
		getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				observer);
	}
	
	/**
	 * Returns the upper-cased first character of the trimmed string when it is an ASCII letter,
	 * otherwise "#"; null and blank input also give "#". Examples: " zoe" → "Z", "9x" → "#", "张三"
	 * → "#".
	 */
	private String getAlpha(String str) {
		String  returnStr;
        if (str == null) {
			returnStr = "#";
        	return returnStr;
        } else if (str.trim().length() == 0) {
			returnStr = "#";
        	return returnStr;
        } else {
	        char c = str.trim().substring(0, 1).charAt(0);
	        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
	        if (pattern.matcher(c + "").matches()) {
	            returnStr = (c + "").toUpperCase();
	        } else {
	            returnStr = "#";
	        }
        }
        return returnStr;
	}

	/**
	 * Acts only on ACTION_DOWN, so a tab switches on press rather than on release; the contacts
	 * tab does nothing because it is this screen. Returning true for every event consumes the
	 * touches, so these views never reach click handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getId() == R.id.tab_dialpad) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivityMain.class));
			} else if (v.getId() == R.id.tab_contacts) {
				// 当前页，无需跳转
			} else if (v.getId() == R.id.tab_charge) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivityCharge.class));
			} else if (v.getId() == R.id.tab_settings) {
				Utils.startActivityInAnimation(this, new Intent(this, ActivitySetting.class));
			}
		}
		return true;
	}

	/**
	 * All four tabs are first set to their normal icons, and then the contacts icon is replaced
	 * with its pressed one; the last call for a view wins, so this order marks this tab as the
	 * current one.
	 */
	public void resetTabMenuState() {
		Drawable tabBg = getResources().getDrawable(R.drawable.tab_menu_bg_normal);
		
		tvDialpad.setBackgroundDrawable(tabBg);
		tvContacts.setBackgroundDrawable(tabBg);
		tvCharge.setBackgroundDrawable(tabBg);
		tvSettings.setBackgroundDrawable(tabBg);

		Drawable tab_dialpad = getResources().getDrawable(R.drawable.tab_dialpad_normal);
		tvDialpad.setCompoundDrawablesWithIntrinsicBounds(null, tab_dialpad, null, null);
		Drawable tab_contacts = getResources().getDrawable(R.drawable.tab_contacts_normal);
		tvContacts.setCompoundDrawablesWithIntrinsicBounds(null, tab_contacts, null, null);
		Drawable tab_charge = getResources().getDrawable(R.drawable.tab_charge_normal);
		tvCharge.setCompoundDrawablesWithIntrinsicBounds(null, tab_charge, null, null);
		Drawable tab_settings = getResources().getDrawable(R.drawable.tab_settings_normal);
		tvSettings.setCompoundDrawablesWithIntrinsicBounds(null, tab_settings, null, null);

		Drawable tab_contacts_pressed = getResources().getDrawable(R.drawable.tab_contacts_pressed);
		tvContacts.setCompoundDrawablesWithIntrinsicBounds(null, tab_contacts_pressed, null, null);
	}
	
	/**
	 * Back finishes this activity and also calls Global's finish4Tab, then consumes the key; every
	 * other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Global.getInstance(this).finish4Tab();
			ret = true;
		}else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onClick(View v) {
		Log.i(TAG, "Clicked:" + v.getId());
	}

	/**
	 * Runs on the main thread through the handler and finds the ImageView tagged with the URI
	 * string; if no visible row carries that tag, nothing is set.
	 */
	@SuppressWarnings("deprecation")
	private void loadPhoto(final String photoUri) {
		if(photoUri != null){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Uri uri = Uri.parse(photoUri);
					ImageView ivPhoto = (ImageView) listViewContacts.findViewWithTag(photoUri);
					if(ivPhoto != null){
						ivPhoto.setImageURI(uri);
					}
				}
			});
		}		
	}
	
	private void log(String text){
		Log.e(TAG, text);
	}

	/**
	 * Any change under the contacts URI reruns DataHelper's query with whatever filter was last
	 * stored; the list is updated only when the results come back to showContacts.
	 */
	class ContactsContentObserver extends ContentObserver {

		private Handler handler;

		public ContactsContentObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			DataHelper.getInstance().queryContacts(ActivityContact.this);
		}
	}
	
	/**
	 * Cached row views, stored as the row's tag so a recycled row skips the findViewById calls.
	 */
	class ViewHolder {
		TextView alpha;
		TextView name;
		TextView number;
		ImageView ivPhoto;
	}
	
	/**
	 * cursortkey and presortkey are scratch values for a single getView call and carry nothing
	 * between calls.
	 */
	class ContactAdapter extends BaseAdapter {
		String cursortkey = null;
		String presortkey = null;
		@Override
		public int getCount() {
			return listContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return listContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(ActivityContact.this).inflate(R.layout.contact_item, parent, false);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.number = (TextView) convertView.findViewById(R.id.number);
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.image_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ContactItem item = listContacts.get(position);
			holder.name.setText(item.name);
			holder.number.setText(item.number);
			// Letter headers appear only while the search box is empty. A row shows its alpha when
			// it is non-null and differs, ignoring case, from the previous row's; row 0 is
			// compared with null, so it always shows one. For alphas A, A, B, headers appear on
			// rows 0 and 2.
			if(et_search.getText().toString().length() == 0){
				cursortkey = item.alpha;
				if (position > 0) {
					presortkey = listContacts.get(position - 1).alpha;
				} else {
					presortkey = null;
				}
				if (cursortkey != null && !cursortkey.equalsIgnoreCase(presortkey)) {
					holder.alpha.setVisibility(View.VISIBLE);
					holder.alpha.setText(cursortkey);
				} else {
					holder.alpha.setVisibility(View.GONE);
				}
			}else{
				holder.alpha.setVisibility(View.GONE);
			}
			
			// A new listener is set on each bind so a recycled row opens the contact it now shows,
			// passing name, lookup_key, photo_uri and number to the detail screen.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityContact.this, ActivityContactsDetail.class);
					Bundle data = new Bundle();
					data.putString("name", item.name);
					data.putString("lookup_key", item.lookupKey);
					data.putString("photo_uri", item.photoURI);
					data.putString("number", item.number);
					intent.putExtras(data);
					Utils.startActivityInAnimation(ActivityContact.this, intent);
				}
			});
			return convertView;
		}

	}

	/**
	 * Letters that are missing from alphaIndexer are ignored. Otherwise the list jumps to the
	 * letter's first row, and sections[position] is non-null there because that position starts a
	 * run. Removing the pending hide before posting it again makes the overlay disappear 1.5 s
	 * after the last letter change.
	 */
	private class LetterListViewListener implements LetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				listViewContacts.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				mHandler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				mHandler.postDelayed(overlayThread, 1500);
			}
		}
	}
	
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	
	/**
	 * WHAT_UPDATE_IMAGE expects an InputStream in obj and the target view's tag under "tag" in the
	 * data bundle; the bitmap is set only if that view is still on screen. WHAT_QUERY_CONTACTS is
	 * the end of the search debounce.
	 */
	@Override
	public boolean handleMessage(Message arg0) {
		if(arg0.what == WHAT_UPDATE_IMAGE){
			String tag = arg0.getData().getString("tag");
			View ivPhoto = listViewContacts.findViewWithTag(tag);
			InputStream is = (InputStream) arg0.obj;
			if(ivPhoto != null && is != null){
				try {
					((ImageView) ivPhoto).setImageBitmap(BitmapFactory.decodeStream(is));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if(arg0.what == WHAT_LOAD_CONTACTS){
			showContacts();
		} else if(arg0.what == WHAT_QUERY_CONTACTS){
			DataHelper.getInstance().contactfilter = et_search.getText().toString();
			DataHelper.getInstance().queryContacts(this);
		}
		return false;
	}

	/**
	 * Replaces the adapter's list with DataHelper's current contacts, rebuilds the letter index
	 * from the same data, and shows the sidebar only when there is at least one contact.
	 */
	private void showContacts() {
		listContacts.clear();
		for (ContactItem contactItem : DataHelper.getInstance().contactlists) {
			listContacts.add(contactItem);
		}
		adapter.notifyDataSetChanged();
		updateAlphaIndexer();
		letterListView.setVisibility(DataHelper.getInstance().contactlists.size() == 0 ? View.GONE : View.VISIBLE);
	}

}
