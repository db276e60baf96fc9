package brasaria.android.channels;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.HashMap;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_DispatcherCallBack;

/**
 * A channel's charging class, as Brasaria_Channels_Info names it: Brasaria_Entry hands each call and
 * lifecycle event on to it.
 */
public abstract class Brasaria_Base_Charging {

	public abstract void Init();

	public abstract boolean Login();

	public abstract void SwitchAccount();

	public abstract void logout();

	public abstract void Goto_UserCenter();

	public abstract boolean Exit();

	public abstract void Destroyed();

	/** Takes the channel data of an order; false when it can't be used. */
	public abstract boolean Analysis_ChargrInfo(JSONObject data);

	public abstract boolean Pay();

	/** False when the channel does not handle value's "function_name". */
	public abstract boolean ChannelsDispatcher(Activity activity, HashMap<String, Object> value,
			Brasaria_DispatcherCallBack dispatcherCallBack);

	public abstract String GetEnableInterface();

	public abstract boolean Action_Pause();

	public abstract void ShowFloatFrame();

	public abstract void CloseFloatFrame();

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onRestart();

	public abstract void onConfigurationChanged(Configuration newConfig);

	public void onNewIntent(Intent intent) {
	}
}
