/*
 * Turns text into UTF-8 bytes and then into one-line Base64, since NO_WRAP adds no line breaks;
 * "hi" becomes "aGk=".
 */
package cn.belratec.voip;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Base64 text coding of SMS bodies, the form the service's SMS gateway reads. */
public class MSBase64Coder {
	public static String encodeString(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
