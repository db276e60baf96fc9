/*
 * Sends a handler's answer back to the page script that called it.
 */
package brasaria.android.utils.jsbridge;

public interface CallBackFunction {
	void onCallBack(String data);
}
