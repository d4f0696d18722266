/*
 * Loads the device's phone contacts and call log into shared public lists, filters them by text,
 * and announces each finished load with a broadcast, through one lazily created instance.
 * queryContacts runs an asynchronous contacts query, keeps one entry per lookup key, merges SIM
 * entries on older platforms, sorts by pinyin, broadcasts, then queues queryCalllog. The call-log
 * task runs on a single-thread executor: it groups each day's calls by type, number and new flag,
 * counts repeats, then appends contacts that match the call-log filter. The filter strings
 * contactfilter and calllogfilter are read when each query runs. insertCallLog records a finished
 * outgoing call, and static helpers look up a contact's id, photo, display name and number count.
 */
package cn.belratec.voip;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.sourceforge.pinyin4j.PinyinHelper;

public class DataHelper {
	public static final String TAG = "DataHelper";
	/**
	 * Every message is written at error level under TAG, whatever its importance.
	 */
	private static void log(String log) {
		Log.e(TAG, log);
	}
	
	private DataHelper() {
	}
	
    private static DataHelper instance = null;
    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static DataHelper getInstance() {
        if (instance == null) {
            instance = new DataHelper();
        }
        return instance;
    }
    
    public static String vericodeSessionId = null;
    
    /**
     * These keys are used directly as column names in ContentValues and getColumnIndex, so they
     * must equal the provider's names, e.g. NAME matches CallLog.Calls.CACHED_NAME.
     */
    public static final String CALL_NEW = "new";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String DATE = "date";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String CONTACT_ID = "contacts_id";
    public static final String GEOCODED_LOCATION = "geocoded_location";
    public static final String  SORT_KEY = "sort_key";
    public static final String  PHOTO_THUMBNAIL_URI = "photo_thumbnail_uri";
    public static final String  PHOTO_THUMBNAIL = "photo_thumbnail";
    public static String CONTACTS_DISPLAY_NAME;
    public static final String  LOOKUP_KEY = "lookup_key";
    public static final String  PHOTO_URI = "photo_uri";
    public static final String  RAW_CONTACT_ID = "raw_contact_id";
    public static final String  LABEL = "label";
    
    public static String[] contactsProjection;
    public static String sortOrder;
    public static String[] projection2 ; 
	public static String[] projection3 ; //包含 计费地
    static {
		CONTACTS_DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		
        // Contacts
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            contactsProjection = new String[] {
                CommonDataKinds.Phone._ID,
                CONTACTS_DISPLAY_NAME,
                CommonDataKinds.Phone.NUMBER,
                CommonDataKinds.Phone.LOOKUP_KEY,
                CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                CommonDataKinds.Phone.PHOTO_URI,
                CommonDataKinds.Phone.IS_PRIMARY
            };
        } else {
            contactsProjection = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID,
                CONTACTS_DISPLAY_NAME,
                CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                CommonDataKinds.Phone.IS_PRIMARY
            };
        }
        // Sorting by the lookup column puts all phone rows of one contact next to each other,
        // which the merge in onQueryComplete depends on.
        sortOrder =  " lookup asc";				
		
		projection2 = new String[] {
				CallLog.Calls._ID,
				CallLog.Calls.CACHED_NAME, 
				CallLog.Calls.NUMBER, 
				CallLog.Calls.NEW, 
				CallLog.Calls.DATE, 
				CallLog.Calls.DURATION,
				CallLog.Calls.TYPE
		};

			// Same as projection2 plus GEOCODED_LOCATION; TaskQueryCallLog picks it only when
			// isLocationAvail is true.
			projection3 = new String[] {
					CallLog.Calls._ID,
					CallLog.Calls.CACHED_NAME, 
					CallLog.Calls.NUMBER, 
					CallLog.Calls.NEW,
					CallLog.Calls.GEOCODED_LOCATION,
					CallLog.Calls.DATE, 
					CallLog.Calls.DURATION,
					CallLog.Calls.TYPE
			};
    }
    
    /**
     * One worker thread runs call-log loads one after another in submission order, never two at
     * once; countTaskQueryCallLog holds how many tasks were created but have not yet started.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();
    private final AtomicInteger countTaskQueryCallLog = new AtomicInteger();
    
    public void insertCallLog(final Context context, final InCallInfo info) {
    	log("insertCallLog("+info+")");
		// Writing the call log needs WRITE_CONTACTS before Jelly Bean and WRITE_CALL_LOG from then
		// on; when it is denied the user gets a toast and nothing is written.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (!Utils.isPermissionGranted(context,
					"android.permission.WRITE_CONTACTS")) {
				Utils.toast(context, "修改通话记录的权限被禁止，请检查！",
						Toast.LENGTH_LONG);
				return;
			}
		} else {
			if (!Utils.isPermissionGranted(context,
					"android.permission.WRITE_CALL_LOG")) {
				Utils.toast(context, "修改通话记录的权限被禁止，请检查！",
						Toast.LENGTH_LONG);
				return;
			}
		}
		
    	new Thread(){
    		public void run() {
    			try {
    				ContentResolver resolver = context.getContentResolver();
    				ContentValues values = new ContentValues();
					
					values.put(DATE, info.beginTime);
					values.put(TYPE, CallLog.Calls.OUTGOING_TYPE);
					values.put(NUMBER, info.phoneNum);
					double durationD = 0;
					// Duration is measured now, not at hang-up, and rounded up: a call that began
					// 12.3 s ago is stored as 13 s.
					durationD = Math.ceil((System.currentTimeMillis()-info.beginTime)/1000.0);
					values.put(CallLog.Calls.DURATION, durationD); 
					values.put(CallLog.Calls.NEW, "2");
					values.put(CallLog.Calls.CACHED_NUMBER_TYPE, "2");
					values.put(CallLog.Calls.CACHED_NAME,info.contactName);
    				Uri rs = resolver.insert(CallLog.Calls.CONTENT_URI, values);
    				log("insert calllog rs:"+rs);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			
    		};
    	}.start();
    }

	/**
	 * These lists are cleared and refilled in place by the query callbacks and the executor
	 * thread, so readers see the current load's contents.
	 */
	public ArrayList<ContactItem> contactlists = new ArrayList<ContactItem>();
	public ArrayList<ContactItem> contactstocalllog = new ArrayList<ContactItem>();
	public ArrayList<CallLogItem> callloglists = new ArrayList<CallLogItem>();
	
	/**
	 * An empty filter disables filtering; the values in use when a query runs decide what is kept.
	 */
	public String contactfilter="";
	public String calllogfilter="";
	public boolean ignoreCallLogChange=false;
	
	/**
	 * The query only starts when READ_CONTACTS is granted; otherwise nothing is loaded, no
	 * broadcast is sent and the call log is not queued.
	 */
	public void queryContacts(final Context context){
		log("-------------queryContacts()");
			// 载入联系人
			AsyncQueryHandler asyncQuery = new AsyncQueryHandler(context.getContentResolver()) {
				
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					// The list is cleared when results arrive, not when the query starts, so the
					// previous contents stay visible until then.
					contactlists.clear();	 
					// Seeding with the app name makes the first row count as a new contact unless
					// its lookup key equals that string.
					String lastLookupKey=context.getResources().getString(R.string.fxvoip_app_name);
					// A failed query delivers no cursor, and the list is then left empty.
					while(cursor != null && cursor.moveToNext()){
						ContactItem item = new ContactItem();
						item.contactId=cursor.getLong(cursor.getColumnIndex(CommonDataKinds.Phone._ID));
						item.name = cursor.getString(cursor.getColumnIndex(CONTACTS_DISPLAY_NAME));
						
						item.number = Utils.clearFormatForPhoneNum(cursor.getString(cursor
								.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
						item.numberArray=item.number+",";
						item.lookupKey=cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.LOOKUP_KEY));					
						item.isPrimary = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.Phone.IS_PRIMARY))!=0;
						item.namePinyin = getPinYin2(item.name);
						item.namePinyinInitial = getPinYinInitial(item.name);
						
						// The sort key keeps tone digits; alpha is its first character uppercased,
						// e.g. a name read as zhang1... gets alpha Z.
						item.sortKey = getPinYin(item.name);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							item.photoThumbnailURI= cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
							item.photoURI=cursor.getString(cursor.getColumnIndex(PHOTO_URI));
						} 
						
						boolean includeme = chkIfIncluded(item, contactfilter);
						
						if(includeme){
							// Only the first kept row of a contact becomes an entry; a later
							// primary row only replaces its number. lastLookupKey changes only for
							// included rows, so if a contact's first row is filtered out, its next
							// matching row starts the entry.
							if (TextUtils.equals(lastLookupKey, item.lookupKey)) {
								// same contact again: keep the primary number on the entry already listed
								if (item.isPrimary) { 
									int index = contactlists.size() - 1;
									ContactItem item2 = contactlists.get(index);
									item2.number = item.number;
									contactlists.set(index, item2);
								}
							}else{
								lastLookupKey=item.lookupKey;
								if(null!=item.sortKey){
									item.alpha=item.sortKey.substring(0,1).toUpperCase(Locale.CHINESE);
								} else {
									item.alpha = "";
								}
								contactlists.add(item);
							}
						}
					}
					if (cursor != null) {
						cursor.close();
					}
					

					// Before Honeycomb SIM entries are read synchronously on this thread and added
					// unless an entry with the same name and a matching number is already listed,
					// a linear scan per SIM row.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						Uri simUri = Uri.parse("content://icc/adn");
						Cursor cursorSim = context.getContentResolver().query(simUri,
								null, null, null, null); 
						while (cursorSim != null && cursorSim.moveToNext()) {
							ContactItem item = new ContactItem();
							item.name = cursorSim.getString(cursorSim
									.getColumnIndex("name")); 
							item.number = Utils.clearFormatForPhoneNum(cursorSim
									.getString(cursorSim.getColumnIndex("number")));
							item.numberArray = item.number + ",";
							item.sortKey = getPinYin(item.name);
							item.namePinyin = getPinYin2(item.name);
							item.namePinyinInitial = getPinYinInitial(item.name);

							boolean includeme = chkIfIncluded(item, contactfilter); 
							if (includeme) {
								if (item.sortKey != null) {
									item.alpha = item.sortKey.substring(0, 1).toUpperCase(
											Locale.CHINESE);
								} else {
									item.alpha = "";
								}
								boolean isIncluded = false;
								for (ContactItem item2 : contactlists) {
									if (TextUtils.equals(item2.name, item.name)
											&& Utils
													.comparePhoneNum(item2.number, item.number)) {
										isIncluded = true;
										break;
									}
								}
								if(!isIncluded){
									contactlists.add(item);									
								}
							}
						}
						if (cursorSim != null) {
							cursorSim.close();
						}
					}
					
					if (null != contactlists && contactlists.size() != 0) {
						// Case-insensitive sort on the pinyin sort key, so SIM entries end up
						// interleaved with phone contacts.
						Collections.sort(contactlists, new Comparator<ContactItem>() {
							
							@Override
							public int compare(ContactItem lhs, ContactItem rhs) {
								return lhs.sortKey.compareToIgnoreCase(rhs.sortKey);
							}
						});
					}
					// Each finished contacts load also triggers a call-log load, so both lists
					// refresh together.
					context.sendBroadcast(new Intent("cn.belratec.voip.action.contacts_loaded"));
					queryCalllog(context);
				}
				
			};

        if (Utils.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
			asyncQuery.startQuery(0, null,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					contactsProjection, null, null, sortOrder);
		}

	}
	
	/**
	 * An empty filter includes everything. Otherwise a match is a name or number substring, an
	 * initials substring, or a full-pinyin substring whose first letter is also among the
	 * initials: for pinyin zhangsan and initials zs, filters zs and san match but ang does not.
	 */
	protected boolean chkIfIncluded(ContactItem item,String contactfilter) {
		String filterLower = contactfilter.toLowerCase(Locale.CHINESE);
		boolean includeme=true;
		if (filterLower.length() > 0) {
			if (item.name.toLowerCase(Locale.CHINESE).indexOf(filterLower) > -1
					|| item.number.indexOf(filterLower) > -1
					|| (item.namePinyin.indexOf(filterLower) > -1 && item.namePinyinInitial.indexOf(filterLower.substring(0,1)) > -1)
					|| item.namePinyinInitial.indexOf(filterLower) > -1) {
				includeme=true;
			}else{
				includeme=false;
			}
		}
		return includeme;
	}

    /**
     * Each Chinese character becomes its first pinyin reading with tone digit, any other character
     * is kept as is; characters with several readings always use the first.
     */
    public static String getPinYin(String input) {
		String convert = "";
		char[] cArray = input.toCharArray();
		for (char word : cArray) {
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0];
			} else {
				convert += word;
			}
		}
		return convert;
	}
	
	/**
	 * Tone digits are stripped per syllable, then every non-word character (outside letters,
	 * digits and underscore) is removed, which also drops spaces and unconverted non-ASCII
	 * characters.
	 */
	public static String getPinYin2(String input) {
		String convert = "";
		char[] cArray = input.toCharArray();
		for (char word : cArray) {
			String tempStr = "";
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				tempStr = pinyinArray[0];
				if (!TextUtils.isEmpty(tempStr)) {
					tempStr = tempStr.replaceAll("\\d", "");
				}
				convert += tempStr;
			} else {
				convert += word;
			}
		}
		if (convert != null) {
			convert = convert.replaceAll("\\W", "");
		}
		return convert;
	}
	/**
	 * Chinese characters add only their first letter, but other characters pass through whole, so
	 * for a Latin name such as Tom Lee the initials string is TomLee.
	 */
	public static String getPinYinInitial(String input) {
		String convert = "";
		char[] cArray = input.toCharArray();
		for (char word : cArray) {
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].substring(0, 1);
			} else {
				convert += word;
			}
		}
		if (convert != null) {
			convert = convert.replaceAll("\\W", "");
		}
		return convert;
	}

	/**
	 * Only queues the task and returns at once; results arrive with the calllog_loaded broadcast.
	 */
	public void queryCalllog(
			final Context context 
			) {
		exec.execute(new TaskQueryCallLog(context));
	}
	
	class TaskQueryCallLog implements Runnable{
		private Context context;
		public TaskQueryCallLog(Context context) {
			this.context=context;
			// Counting at construction lets run tell whether newer tasks are already queued behind
			// it.
			countTaskQueryCallLog.incrementAndGet();
		}
		
		@Override
		public void run() {
			// After this decrement the count says how many tasks still wait; the broadcast at the
			// end is sent only when it is zero, so three queued loads give a single broadcast
			// after the last one.
			countTaskQueryCallLog.decrementAndGet();
			contactstocalllog.clear();
			
			Cursor cursor=null;
			// Matching contacts are gathered only when a call-log filter is set and READ_CONTACTS
			// is granted; otherwise contactstocalllog stays empty.
			if (calllogfilter.length() > 0
					&& Utils.isPermissionGranted(context,
							Manifest.permission.READ_CONTACTS)) {
				cursor = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { CommonDataKinds.Phone.DISPLAY_NAME,
								CommonDataKinds.Phone.NUMBER,
								SORT_KEY }, null, null,
						SORT_KEY + " COLLATE LOCALIZED asc");
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) { // 循环检索所有的联系人信息。
							ContactItem item = new ContactItem();
							item.name = cursor.getString(0);
							item.number = Utils.clearFormatForPhoneNum(cursor
									.getString(1));
							// This match is case-sensitive, unlike chkIfIncluded.
							if (item.name.indexOf(calllogfilter) > -1
									|| item.number.indexOf(calllogfilter) > -1) {
								contactstocalllog.add(item);
							}
						}
					}finally {
						cursor.close();					
					}
				}
			}
			
			String[] projection =projection2;
				if (isLocationAvail()) {
					projection = projection3;
				}
				
			// The call log needs READ_CALL_LOG from Jelly Bean on and READ_CONTACTS before; when
			// denied, callloglists keeps its old contents and no broadcast is sent.
			if (
					(  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
					&& Utils.isPermissionGranted(context,
					Manifest.permission.READ_CALL_LOG)
					)||
					(
				Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				&& Utils.isPermissionGranted(context,
						Manifest.permission.READ_CONTACTS)
					)
				) {
				cursor = null;
				try {
					// Newest first, so all calls of one day arrive together, which the per-day
					// grouping below depends on.
					cursor = context.getContentResolver().query(
							CallLog.Calls.CONTENT_URI, projection, null, null,
							"date desc ");
					callloglists.clear();
					String lastDate = null;
					HashMap<String, CallLogItem> mapInOneDate = new HashMap<String, CallLogItem>();

					while (cursor.moveToNext()) {
						CallLogItem item = new CallLogItem();
						item.count = 1;
						item.id = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
						item.cacheName = cursor.getString(cursor
								.getColumnIndex(NAME));
						item.callNumber = Utils.clearFormatForPhoneNum(cursor
								.getString(cursor.getColumnIndex(NUMBER)));

						if (item.cacheName == null) {
							item.cacheName = "";
						}
						if (item.callNumber == null) {
							item.callNumber = "";
						}

						boolean includeme = true;
						if (calllogfilter.length() > 0) {
							if (item.cacheName.indexOf(calllogfilter) > -1
									|| item.callNumber.indexOf(calllogfilter) > -1) {
								includeme = true;
							} else {
								includeme = false;
							}
						}
						if (includeme) {
							item.callStatus = cursor.getInt(cursor
									.getColumnIndex(TYPE));
							item.callTime = cursor.getLong(cursor
									.getColumnIndex(DATE));
							item.timeinfo = Consv.sdf2
									.format(new Date(item.callTime));
							item.callNew = cursor.getString(cursor
									.getColumnIndex(CALL_NEW));
							String geocodedLocation = "";

							int colindex = cursor
									.getColumnIndex(GEOCODED_LOCATION);

							// With projection2 the column is absent and the location stays empty.
							if (colindex == -1) {
								geocodedLocation = "";
							} else {
								geocodedLocation = cursor.getString(colindex);
							}

							// A location is shown only for calls that have no cached name.
							if(TextUtils.isEmpty(item.cacheName) && !TextUtils.isEmpty(geocodedLocation)){
								item.geocodedLocation=geocodedLocation;
							}
						item.dateinfo = Utils.formatCallTime(item.callTime);
							String newDate = getDate(item.callTime);
							
						// Calls of one day with equal type, number and new flag merge into one
						// entry with a count. An unknown number gets a suffix from
						// Utils.getRandom6 appended, so it stays separate unless that value
						// repeats.
						String tag = item.callStatus + "," + item.callNumber+ "," + item.callNew;
							if (Utils.isUnknowNum(item.callNumber)) {// 对未知号码重新给标签
								tag += "," + Utils.getRandom6();
							}

							// A new day flushes the previous day's group into callloglists before
							// this call starts the next group; e.g. rows for two calls today then
							// one yesterday give today's group first.
							if (!TextUtils.equals(lastDate, newDate)) {
								dumpMapInOneDate2(mapInOneDate);
								mapInOneDate.put(tag, item);
								lastDate = newDate;
							} else {
								if (!mapInOneDate.containsKey(tag)) {
									mapInOneDate.put(tag, item);
								} else {
									// The merged entry keeps the fields of the first row seen, the
									// newest one given the sort order; only its count and possibly
									// its name change.
									CallLogItem itemTemp = mapInOneDate.get(tag);
									itemTemp.count++;
									// 如果没有名字
									// 如果新数据有名字
									// 新数据晚于老数据
									// 使用新数据名字
									if (TextUtils.isEmpty(itemTemp.cacheName)
											&& !TextUtils.isEmpty(item.cacheName)
											&& item.callTime > itemTemp.callTime) {
										itemTemp.cacheName = item.cacheName;
									}
									mapInOneDate.put(tag, itemTemp);
								}
							}
						}
					}
					if (cursor!=null) {
						cursor.close();
						cursor=null;
					}
					// The last day's group is never followed by a day change, so it is flushed
					// here.
					dumpMapInOneDate2(mapInOneDate);
					mapInOneDate.clear();
					
					// Matching contacts are appended after all call entries with callStatus 41 and
					// fixed labels instead of a time.
					if(contactstocalllog.size()>0){
						for (ContactItem contact : contactstocalllog) {
							CallLogItem item = new CallLogItem();
							item.callStatus = 41;
							item.cacheName = contact.name;
							item.callNumber = contact.number;
							item.timeinfo = "来自联系人";
							item.callNew = "0"; 
							item.dateinfo = "通讯录匹配";
							callloglists.add(item);
						}
					}
					if(countTaskQueryCallLog.get()==0){
						context.sendBroadcast(new Intent("cn.belratec.voip.action.calllog_loaded"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if (cursor!=null) {
						cursor.close();
					}
				}
			}
		}
	}


	/**
	 * Day key in local time as yyyyMMdd text, so two calls share a group exactly when their
	 * calendar dates match.
	 */
	private String getDate(long callTime) {
		Time t = new Time();
		t.set(callTime);
		return t.format("%Y%m%d");
	}

	/**
	 * The geocoded location column exists in the call log from Jelly Bean MR1 on.
	 */
	private boolean isLocationAvail() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * HashMap order is irrelevant because the group is sorted by CallLogItem's own ordering before
	 * being appended; the map is emptied for reuse.
	 */
	private void dumpMapInOneDate2(HashMap<String, CallLogItem> mapInOneDate) {
		List<CallLogItem> list = new ArrayList<CallLogItem>();
		Iterator<String> it = mapInOneDate.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			CallLogItem item = mapInOneDate.get(key);
			list.add(item);
		}
		Collections.sort(list);
		for (CallLogItem item : list) {
			callloglists.add(item);
		}
		mapInOneDate.clear();
	}

    /**
     * Scans every phone row and returns the contact id of the first whose number
     * PhoneNumberUtils.compare judges equal; 0 when nothing matches or the query fails.
     */
    public static int getContactId(Context context, String number) { 
        Cursor cursor = null; 
        try { 
            cursor = context.getContentResolver().query(
            		CommonDataKinds.Phone.CONTENT_URI, new String[] {
                            ContactsContract.Data.CONTACT_ID,
                            CommonDataKinds.Phone.NUMBER }, 
                        null, null, null); 

            if (cursor != null && cursor.moveToFirst()) { 
                while (!cursor.isAfterLast()) { 
                    if (PhoneNumberUtils.compare(number,
                            cursor.getString(1)
                            )) { 
                        return cursor.getInt(0); 
                    } else { 
                        cursor.moveToNext(); 
                    } 
                } 
            } 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } finally { 
            if (cursor != null) { 
                cursor.close(); 
            } 
        } 
        return 0; 
    }
    /**
     * contactId is appended as a path segment to reach the contact's photo directory; returns null
     * when there is no photo, the query fails or decoding runs out of memory.
     */
    public static Bitmap getContactsPhoto(Context context, String contactId) {
        Cursor c = null; 
        byte[] photoByte = null; 
        Bitmap photoBitmap = null; 

        try { 

            Uri personUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId); 
            Uri photoUri = Uri.withAppendedPath(personUri, Contacts.Photo.CONTENT_DIRECTORY); 
            c = context.getContentResolver().query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null); 
            if (c != null && c.moveToFirst()) 
            { 
                photoByte = c.getBlob(0); 
            } 
        } 
        catch (Exception e) { 
            e.printStackTrace(); 
        } 
        finally { 
            if (c != null) 
                c.close(); 
        } 

        try { 
            if (photoByte != null) 
                photoBitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length); 
        } 
        catch (OutOfMemoryError e) { 
            e.printStackTrace(); 
            System.gc(); 
        } 

        return photoBitmap; 
    } 

	/**
	 * Returns null when no contact has this id or the query fails.
	 */
	public static String getDisplayName(Context context, int contacts_id) {
		Cursor c = null;
		try {
			c = context.getContentResolver()
					.query(Contacts.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME }, Contacts._ID + "=" + contacts_id, null, null);
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			return c.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return null;
	}
	
	/**
	 * Counts the contact's phone rows; 0 when it has none or the query fails.
	 */
	public static int getContactNumberCount(Context context, int contactID) {
		int result = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactID,
					null,
					null);
			if (c == null || !c.moveToFirst()) {
				return 0;
			}
			return c.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}
		return result;
	}

}
