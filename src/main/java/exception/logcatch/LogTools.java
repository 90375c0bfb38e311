/*
 * Static wrappers over android.util.Log at four levels; each passes msg through String.valueOf, so
 * a null message is logged as the text null.
 */
package exception.logcatch;

import android.util.Log;

public class LogTools {
	public static void Logv(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void Logd(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void Logi(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void Loge(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
