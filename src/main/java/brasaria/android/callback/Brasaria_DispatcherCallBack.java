/*
 * Carries a channel dispatcher's result text back; Brasaria_Entry passes it on to the spreads
 * callback.
 */
package brasaria.android.callback;

public interface Brasaria_DispatcherCallBack {

	public void onFinished(String result);
}
