package brasaria.tools.android.http;

import android.content.Context;

/**
 * Brasaria_Client for https addresses: HttpURLConnection opens them with the system's trust store.
 */
public class Brasaria_SSLClientProxy_ex extends Brasaria_ClientProxy {

	public Brasaria_SSLClientProxy_ex(Context context) {
		super();
	}
}
