package brasaria.android.view;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import brasaria.android.pay.Brasaria_Entry_Model;

public class Brasaria_Toast {

	public static void makeText(Context context, String msg, int duration) {
		Toast.makeText(context, msg, duration).show();
	}

	/** Shows the toast with the SDK's activity, on its UI thread (callable from any thread). */
	public static void makeText_ex(final String msg, final int duration) {
		final Activity activity = Brasaria_Entry_Model.mActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				makeText(activity, msg, duration);
			}
		});
	}
}
