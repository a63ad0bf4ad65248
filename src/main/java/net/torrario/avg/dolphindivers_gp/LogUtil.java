/*
 * Sends a debug-level message to the Android log under the tag "avg".
 */
package net.torrario.avg.dolphindivers_gp;

import android.util.Log;

public class LogUtil {
	public static void log(String message) {
		Log.d("avg", message);
	}
}
