/*
 * Shared constants: a time-of-day format and the sound types, each naming a raw resource by its
 * value.
 */
package cn.belratec.voip;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Consv {
	/** Time of a call-log row, e.g. "14:05". */
	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm", Locale.CHINA);

	/** Sounds played during an IP call; value is the raw resource's name. */
	public enum SOUND_TYPE {
		DiALING_DU_DU_DU("du_du_du"), BUSY_DU_DU_DU("busy_du_du_du");

		public final String value;

		SOUND_TYPE(String value) {
			this.value = value;
		}
	}
}
