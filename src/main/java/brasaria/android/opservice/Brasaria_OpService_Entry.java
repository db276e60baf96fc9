/*
 * Gives the game one shared entry to customer service. The page address comes only from the
 * platform's init answer, so nothing opens before Brasaria_Init has succeeded.
 */
package brasaria.android.opservice;

import android.widget.Toast;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.view.Brasaria_Toast;
import brasaria.android.view.Brasaria_Webview_Base;
import brasaria.tools.android.logs.Logs;

public class Brasaria_OpService_Entry {
	private static Brasaria_OpService_Entry mInstance;

	public static Brasaria_OpService_Entry getInstance() {
		// Created on first use without a lock; later calls return the same object.
		if (mInstance == null) {
			mInstance = new Brasaria_OpService_Entry();
		}
		return mInstance;
	}

	/** Opens the customer-service page from the platform's init data in the SDK's web view dialog. */
	public void EnterServiceQuestion() {
		String url = null;
		if (Brasaria_Entry_Model.getInstance().netInitData != null) {
			url = Brasaria_Entry_Model.getInstance().netInitData.getService_Url();
		}
		Logs.i("info", "EnterServiceQuestion url = " + url);
		// A missing or empty address shows a short error toast and opens nothing.
		if (url == null || "".equals(url)) {
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_net_usercenterurl_error"), Toast.LENGTH_SHORT);
			return;
		}
		new Brasaria_Webview_Base(Brasaria_Entry_Model.mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).show_webview(url);
	}
}
