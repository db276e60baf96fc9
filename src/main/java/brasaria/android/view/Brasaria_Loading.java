package brasaria.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;

/**
 * The SDK's one loading dialog (layout brasaria_loading). A new show replaces the one on screen.
 * Both calls run on the UI thread: at once when made there, otherwise posted in call order.
 */
public class Brasaria_Loading {
	private static Dialog mDialog;

	public static void show_Loading(final Activity activity, final String msg, final boolean cancelable) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss();
				mDialog = new Dialog(activity);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(Brasaria_GetResId.GetId(activity, "brasaria_loading", "layout"));
				TextView tv_msg = mDialog.findViewById(Brasaria_GetResId.GetId(activity, "brasaria_loadingmsg", "id"));
				tv_msg.setText(msg);
				mDialog.setCancelable(cancelable);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.show();
			}
		});
	}

	public static void stop_Loading() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		});
	}

	private static void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
