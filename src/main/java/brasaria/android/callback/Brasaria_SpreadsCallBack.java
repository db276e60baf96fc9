/*
 * Receives an event id with the channel dispatcher's result, from Brasaria_Channel_Spreads.
 */
package brasaria.android.callback;

public interface Brasaria_SpreadsCallBack {

	public void Brasaria_Spreads(String eid, String... extend);
}
