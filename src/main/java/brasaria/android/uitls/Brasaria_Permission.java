/*
 * Asks, in one system request, only for the listed permissions not yet granted; below Android 6 it
 * returns at once, because permissions there are granted at install.
 */
package brasaria.android.uitls;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class Brasaria_Permission {

	/** Asks the user for those of the permissions not granted yet (run-time permissions, API 23+). */
	public static void checkPermission(Activity activity, String... permissions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		List<String> list = new ArrayList<String>();
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				list.add(permission);
			}
		}
		if (!list.isEmpty()) {
			// Request code 1; the answer arrives at the activity's onRequestPermissionsResult.
			activity.requestPermissions(list.toArray(new String[list.size()]), 1);
		}
	}
}
