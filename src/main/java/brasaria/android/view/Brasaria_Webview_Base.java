package brasaria.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.utils.jsbridge.BridgeWebView;

/**
 * A dialog holding the SDK's web view (layout brasaria_ui_baseview_webview) and a close button.
 * Subclasses register their bridge handlers in onCreate after calling super.
 */
public class Brasaria_Webview_Base extends Dialog {
	protected BridgeWebView mWebView;

	public Brasaria_Webview_Base(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		setContentView(Brasaria_GetResId.GetId(context, "brasaria_ui_baseview_webview", "layout"));
		mWebView = findViewById(Brasaria_GetResId.GetId(context, "brasaria_ui_webview", "id"));
		Button btn_close = findViewById(Brasaria_GetResId.GetId(context, "brasaria_ui_webview_closebtn", "id"));
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
	}

	/** Shows the dialog (which builds it through onCreate), then loads the page. */
	public void show_webview(String url) {
		show();
		mWebView.loadUrl(url);
	}

	public void closeDialog() {
		dismiss();
	}
}
