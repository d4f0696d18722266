/*
 * Process-wide singleton holding the IP call state and the list of open tab activities, so any tab
 * can finish all of them at once.
 */
package cn.belratec.voip;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** App-wide state: the IP call under way and the open tab activities. */
public class Global {
	private static Global instance;

	public static boolean splashLoaded = false;

	/** 0 idle, 1 dialing, 2 in call. */
	public int voipPhoneState = 0;

	public InCallInfo incallInfo = new InCallInfo();

	private final List<Activity> tabs = new ArrayList<Activity>();

	public static synchronized Global getInstance(Context context) {
		// Created on first use; synchronized so two threads can't each create one.
		if (instance == null) {
			instance = new Global();
		}
		return instance;
	}

	public void addTab(Activity activity) {
		// A tab added twice is kept once.
		if (!tabs.contains(activity)) {
			tabs.add(activity);
		}
	}

	public void removeTab(Activity activity) {
		tabs.remove(activity);
	}

	/** Finishes every tab activity still open. */
	public void finish4Tab() {
		// Walks a copy so removeTab calls made while finishing can't disturb the iteration.
		for (Activity activity : new ArrayList<Activity>(tabs)) {
			// Skips activities already finishing so none is finished twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
