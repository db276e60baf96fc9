package brasaria.android.pay.gw;

import android.app.Activity;
import android.app.Dialog;

/** The official-site pay dialog; the pay types only close it. */
public class Brasaria_GW_ShowDialog extends Dialog {

	public Brasaria_GW_ShowDialog(Activity activity) {
		super(activity);
	}

	public void closeDialog() {
		dismiss();
	}
}
