/*
 * A Java handler that page script calls by name; it answers through function.
 */
package brasaria.android.utils.jsbridge;

public interface BridgeHandler {
	void handler(String data, CallBackFunction function);
}
