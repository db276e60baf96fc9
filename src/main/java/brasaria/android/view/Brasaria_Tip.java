/*
 * Builds a modal message dialog whose layout and view ids are looked up by name through
 * Brasaria_GetResId. The constructor does all the work: it fills in the message and button texts,
 * hides the cancel button when oneButton is set, and wires both buttons so that each closes the
 * dialog before calling the matching listener method.
 */
package brasaria.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import brasaria.android.pay.Brasaria_GetResId;

/**
 * A message dialog on layout brasaria_tip with a confirm button and, unless oneButton is set, a
 * cancel button. Each button closes the tip first, then tells the listener.
 */
public class Brasaria_Tip extends Dialog {

	public interface OnTipClickListener {
		void onClickConfirm();

		void onClickCancel();
	}

	public Brasaria_Tip(Activity activity, boolean oneButton, String confirmText, String cancelText, String msg, final OnTipClickListener listener) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Brasaria_GetResId.GetId(activity, "brasaria_tip", "layout"));
		// Back presses and outside taps can't close the tip, so a button click is the only way
		// out.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		TextView tv_msg = findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_msg", "id"));
		Button btn_confirm = findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_confirm_btn", "id"));
		Button btn_cancel = findViewById(Brasaria_GetResId.GetId(activity, "brasaria_tip_cancel_btn", "id"));

		tv_msg.setText(msg);
		// A null confirmText keeps the layout's own button text, while a null cancelText falls
		// back to the brasaria_dialog_cancel string.
		if (confirmText != null) {
			btn_confirm.setText(confirmText);
		}
		if (cancelText == null) {
			cancelText = Brasaria_GetResId.GetString(activity, "brasaria_dialog_cancel");
		}
		btn_cancel.setText(cancelText);
		// GONE takes the cancel button out of the layout, so confirm is the only way to close the
		// tip.
		if (oneButton) {
			btn_cancel.setVisibility(View.GONE);
		}

		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tip is closed before the listener runs; with a null listener a click only
				// closes it.
				dismiss();
				if (listener != null) {
					listener.onClickConfirm();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClickCancel();
				}
			}
		});
	}
}
