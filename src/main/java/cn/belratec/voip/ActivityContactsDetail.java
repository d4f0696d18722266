/*
 * Shows one contact's phone numbers, each row with call and SMS buttons. The screen is driven by
 * intent extras: when "lookup_key" is given, the phone rows for that contact are read from the
 * contacts Data table, and a number that Utils.comparePhoneNum matches to one already listed is
 * skipped; otherwise only the "number" extra is shown, with an empty type. On Honeycomb and later
 * the picture from "photo_uri" is loaded. PhoneNumListAdapter renders listItem; a row tap and the
 * call button both call Utils.call, and the SMS button goes to Utils.showSMSToSend.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityContactsDetail extends Activity {
	private PhoneNumListAdapter adapter;
	/**
	 * For phone rows, DATA1 is the number, DATA2 the type code and DATA3 the custom label.
	 */
	private final String[] DATA_PROJECTION = {
			ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
			ContactsContract.Data.DATA3 };
	/**
	 * The lookup key is bound as a query argument, and the MIME type is written into the text so
	 * that only phone-number rows match.
	 */
	private final String SELECTION = ContactsContract.Data.LOOKUP_KEY + "=? AND "
	+ ContactsContract.Data.MIMETYPE + " ='"
	+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' ";
	private static final String TAG = "ActivityContactsDetail";
	private TextView tvTitle;
	private Button btnBack;
	private String lookupKey;
	private ImageView ivPhoto;
	private List<PhoneNumListItem> listItem = new ArrayList<PhoneNumListItem>();

	/**
	 * Must run after setContentView. It also creates the adapter, which loadContactDetail uses
	 * when it calls notifyDataSetChanged, so it has to come before that call.
	 */
	private void findViewAndSetListeners() {
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getIntent().getStringExtra("name"));
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes this screen and starts the contact list again, with its animation.
				finish();
				Utils.startActivityInAnimation(ActivityContactsDetail.this,
						new Intent(ActivityContactsDetail.this, ActivityContact.class));
			}
		});
		ivPhoto = (ImageView) findViewById(R.id.iv);
		ListView list = (ListView) findViewById(R.id.list);
		adapter = new PhoneNumListAdapter();
		list.setAdapter(adapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreate("+savedInstanceState+")");
		setContentView(R.layout.activity_contacts_detail);
		findViewAndSetListeners();
		lookupKey = getIntent().getStringExtra("lookup_key");
		if(lookupKey != null){
			loadContactDetail();
		} else{
			String number = getIntent().getStringExtra("number");
			listItem.add(new PhoneNumListItem(number, ""));
		}
		// Photo loading is limited to API 11 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			loadPhoto(getIntent().getStringExtra("photo_uri"));
		}
	}

	@SuppressWarnings("deprecation")
	private void loadContactDetail(){
		Cursor cursor = getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, 
				DATA_PROJECTION,
				SELECTION,
				new String[] {
			        lookupKey
			    }, null);
		// When the query returns null, listItem is left as it was and no rows are added.
		if (cursor != null) {
			listItem.clear();
			while (cursor.moveToNext()) {
				String dataNum = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1));
				int dataType = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA2));
				String label = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA3));
				// Utils.convertPhoneType turns the type code and the custom label into the text
				// shown in the row.
				String type = Utils.convertPhoneType(dataType, label);
				// 跳过已存在的号码
				boolean isExist = false;
				for(PhoneNumListItem nums : listItem){
					if(Utils.comparePhoneNum(nums.number, dataNum) == true){
						isExist = true;
						break;
					}
				}
				if(isExist == false){
					listItem.add(new PhoneNumListItem(dataNum, type));
				}
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();
	}
	
	@SuppressWarnings("deprecation")
	private void loadPhoto(String photoUri){
		if (!TextUtils.isEmpty(photoUri)) {
			Uri uri = Uri.parse(photoUri);
			if (uri != null) {
				InputStream is = null;
				try {
					is = getContentResolver().openInputStream(uri);
					ivPhoto.setImageURI(uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally{
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * On API 11 and later this opens the full-size display photo through an asset file descriptor
	 * and returns null on an IOException; on older versions it uses openContactPhotoInputStream
	 * for the contact URI.
	 */
	public InputStream openDisplayPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				contactId);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Uri photoUri = Uri.withAppendedPath(contactUri,
					ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
			AssetFileDescriptor fd = null;
			try {
				fd = getContentResolver().openAssetFileDescriptor(photoUri, "r");
				return fd.createInputStream();
			} catch (IOException e) {
			}
		} else {
			return ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
					contactUri);
		}
		return null;
	}

	private void log(String text){
		Log.e(TAG, text);
	}
	
	private static class ViewHolder {
		RelativeLayout userInfo;
		TextView type;
		TextView number;
		ImageButton call;
		ImageButton sms;
	}

	/**
	 * type is display text; it is empty when the item comes only from the "number" extra.
	 */
	class PhoneNumListItem{
		public String number;
		public String type;
		public PhoneNumListItem(String number, String type) {
			this.number = number;
			this.type = type;
		}
	}
    
    public class PhoneNumListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public PhoneNumListAdapter() {
            inflater = LayoutInflater.from(ActivityContactsDetail.this);
        }
        @Override
        public int getCount() {
            return listItem.size();
        }
        @Override
        public Object getItem(int position) {
            return listItem.get(position);
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contacts_phone_num_list_item, null);
                holder = new ViewHolder();
                holder.userInfo = (RelativeLayout) convertView.findViewById(R.id.user_info_area);
                holder.number = (TextView) convertView.findViewById(R.id.tv_number);
                holder.type = (TextView) convertView.findViewById(R.id.tv_type);
                holder.call = (ImageButton) convertView.findViewById(R.id.ibtn_call);
                holder.sms = (ImageButton) convertView.findViewById(R.id.ibtn_sms);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final PhoneNumListItem item = listItem.get(position);
            holder.number.setText(item.number);
            holder.type.setText(item.type);
            // Tapping the info area does the same as the call button.
            holder.userInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	Utils.call(ActivityContactsDetail.this, item.number);
                }
            });
            holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                	Utils.call(ActivityContactsDetail.this, item.number);
				}
			});
            holder.sms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                	Utils.showSMSToSend(ActivityContactsDetail.this, item.number, null);
				}
			});
            return convertView;
        }
	}
    
}
