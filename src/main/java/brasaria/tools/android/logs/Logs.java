package brasaria.tools.android.logs;

import android.util.Log;

/**
 * The SDK's log, switched on or off by Brasaria_Entry.SetLogs.
 */
public class Logs {

	private static boolean isLog = false;

	public static void SetLogs(boolean log) {
		isLog = log;
	}

	public static void i(String tag, String msg) {
		if (isLog) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (isLog) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
