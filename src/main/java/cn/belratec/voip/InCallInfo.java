/*
 * Mutable record of the IP call under way, held by Global as incallInfo, one shared instance for
 * the process; nothing here checks its fields.
 */
package cn.belratec.voip;

import android.graphics.Bitmap;

/** The IP call under way: whom it calls and how far it got. */
public class InCallInfo {
	public String phoneNum;
	public String contactName;
	public String location;
	public String callerSIMProviderName;
	public String callerNetProviderName;
	public Bitmap photo;
	public boolean isSpeakerOn;
	public long beginTime;
	/** When the call-back was answered; 0 while not connected. */
	public long connectedTimeStamp;
}
