package brasaria.android.account.net;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;

/**
 * One request to the platform's user centre: palm.platform.ucenter.<service> with the session id and
 * the given fields; an accepted answer hands its data to the callback.
 */
public class Brasaria_UserCenter_Net extends Brasaria_Account_Net {

	public Brasaria_UserCenter_Net(Context context, Account_Net_callback CallBack) {
		super(context, CallBack);
	}

	/** keyValues: name, value, name, value ... */
	public void send(String service, String... keyValues) {
		Url = DefineUrl;
		if (!IsUrl()) {
			return;
		}
		try {
			JSONObject req = new JSONObject();
			req.put("service", "palm.platform.ucenter." + service);
			req.put("sessionId", Brasaria_Entry_Model.getInstance().netInitData.getSessionId());
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				req.put(keyValues[i], keyValues[i + 1]);
			}
			startGetdata(req.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean Response(String res) {
		if (!super.Response(res)) {
			return false;
		}
		try {
			mCallback.Success(res, new JSONObject(res).getJSONObject("data"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
}
