/*
 * Background balance refresh: run() reads the bound user from the default preferences, asks the
 * server, and on an OK reply with at least five fields stores the fifth as the balance and
 * broadcasts the user-info action; any other reply is only logged.
 */
package cn.belratec.voip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/** Asks the server for the bound user's balance, stores it and announces the new user info. */
public class UserqueryThread extends Thread {
	private static final String TAG = "UserqueryThread";
	private final Context context;

	public UserqueryThread(Context context) {
		// Keeps the application context, so the thread holds no activity alive while the request
		// runs.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		long userid = preference.getLong("userid", 0);
		String usermo = preference.getString("usermo", "");
		String ret = Utils.doget(context, "http://voip.example/vo/voip", "act=userqry&userid=" + userid + "&phone="
				+ usermo);
		Log.e(TAG, "ret:" + ret);
		// Null, the no-network marker and failure replies all fail this test and change nothing.
		if (ret != null && ret.startsWith("OK")) {
			String[] retarr = ret.split(",");
			if (retarr.length >= 5) {
				preference.edit().putString("balance", retarr[4]).commit();
				context.sendBroadcast(new Intent("cn.belratec.voip.action.user_info"));
			}
		}
	}
}
