/*
 * Lets page script call named Java handlers and get answers back asynchronously. A call from the
 * script arrives on a WebView background thread and is posted to the main thread. There it is
 * looked up in the handler map and answered through a callback that evaluates script in the page.
 */
package brasaria.android.utils.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import brasaria.tools.android.logs.Logs;

/**
 * A WebView whose page script reaches Java handlers by name:
 * BrasariaJsBridge.callHandler(name, data, callbackId). A handler answers through its
 * CallBackFunction, which calls the page's BrasariaJsBridge_onCallBack(callbackId, data).
 */
public class BridgeWebView extends WebView {
	/**
	 * A later registration under the same name replaces the earlier handler.
	 */
	private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(new JsBridge(), "BrasariaJsBridge");
	}

	public void registerHandler(String name, BridgeHandler handler) {
		mHandlers.put(name, handler);
	}

	/** The object the page sees as BrasariaJsBridge. */
	public class JsBridge {
		@JavascriptInterface
		public void callHandler(final String name, final String data, final String callbackId) {
			// Posted because interface methods run on a WebView background thread, while the
			// handlers and evaluateJavascript belong on the main thread.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					BridgeHandler handler = mHandlers.get(name);
					// An unknown name is logged, and the page's callback is never called.
					if (handler == null) {
						Logs.e("info", "BridgeWebView no handler for " + name);
						return;
					}
					handler.handler(data, new CallBackFunction() {
						@Override
						public void onCallBack(String result) {
							evaluateJavascript("BrasariaJsBridge_onCallBack('" + callbackId + "', '" + result + "')", null);
						}
					});
				}
			});
		}
	}
}
