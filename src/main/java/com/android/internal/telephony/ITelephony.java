/*
 * Declares the only two calls used here, hanging up the active call and answering a ringing one;
 * either can fail across the binder with RemoteException.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * The phone's hidden telephony interface, declared here for compiling as old apps did. The device
 * hands its own implementation out through TelephonyManager's hidden getITelephony().
 */
public interface ITelephony {
	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;
}
