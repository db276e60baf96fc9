/*
 * Holds the SDK-wide static state (the game's listeners, the login data and the cached settings
 * file) and the functions through which a channel reports login, payment and exit results to the
 * game. Each report checks that the game registered a callback before calling it. The login
 * results clear IsExecute so Brasaria_Login can run again. The payment results stop the loading
 * dialog and read the current order from Brasaria_Entry_Model.
 */
package brasaria.android.pay;

import android.content.res.Configuration;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.account.net.Brasaria_Account_Net;
import brasaria.android.account.net.Brasaria_UserCenter_Net;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.view.Brasaria_Loading;
import brasaria.tools.android.logs.Logs;

/**
 * The SDK's shared state and the results that the channel hands back to the game.
 */
public class Brasaria_Statics {

	/**
	 * Set by Brasaria_Init; each use below is null-checked, so results that arrive before init are
	 * dropped.
	 */
	public static Brasaria_CallBackListener mCallBackListener;
	/**
	 * Replaced by every Brasaria_Pay; payment results go to whichever callback was set last.
	 */
	public static Brasaria_PaymentCallBack mChargingResult;
	/** What the channel's login gave, e.g. "sid". */
	public static HashMap<String, Object> mHashMap_Login = new HashMap<String, Object>();
	public static HashMap<String, String> mMapPhoneInfo = new HashMap<String, String>();
	/** True while a login is under way. */
	public static boolean IsExecute = false;
	public static boolean IsPayWxPay = false;
	/** The key of the platform's cipher and its name. */
	public static final String SecretKey = "Br4s4r1a";
	public static final String SecretDK = "bra001";
	/** The settings file in assets. */
	private static final String ConfigFile = "brasaria_config.properties";
	private static Properties mConfig;

	/** Asks the user centre to check the channel's login; the user's id and name go to the game. */
	public static void loginCheck(String userPlatformId) {
		// The channel must put its sid in mHashMap_Login first; without it, String.valueOf sends
		// the text null.
		new Brasaria_UserCenter_Net(Brasaria_Entry_Model.mActivity, new Brasaria_Account_Net.Account_Net_callback() {

			@Override
			public void Success(String info, JSONObject json) {
				IsExecute = false;
				// Kept in the model before the game hears of the login, because orders, role
				// reports and gift codes send it.
				Brasaria_Entry_Model.getInstance().mToken = json.optString("token");
				if (mCallBackListener != null) {
					mCallBackListener.Brasaria_LoginSuccess(json.optString("token"), json.toString());
				}
			}

			@Override
			public void Fail(int code, String error) {
				Logs.e("info", "loginCheck fail, code == " + code + ", error == " + error);
				// LoginFail also clears IsExecute, so the game can log in again.
				LoginFail(code);
			}
		}).send("loginCheck", "sid", String.valueOf(mHashMap_Login.get("sid")), "userPlatformId", userPlatformId);
	}

	public static void LoginFail(int code) {
		IsExecute = false;
		if (mCallBackListener != null) {
			mCallBackListener.Brasaria_LoginFail(code);
		}
	}

	public static void PaymentSuccess() {
		Brasaria_Loading.stop_Loading();
		if (mChargingResult != null) {
			Brasaria_Entry_Model.ChargeInfo order = Brasaria_Entry_Model.getInstance().mChargeInfo;
			// The ids come from the current order: Brasaria_Pay sets the prop id, and its billing
			// answer sets the order id.
			mChargingResult.Brasaria_PaymentSuccess(0, order.getOrderId(), order.getPropId());
		}
	}

	public static void PaymentFail(int code) {
		Brasaria_Loading.stop_Loading();
		if (mChargingResult != null) {
			Brasaria_Entry_Model.ChargeInfo order = Brasaria_Entry_Model.getInstance().mChargeInfo;
			mChargingResult.Brasaria_PaymentFail(code, order.getOrderId(), order.getPropId());
		}
	}

	public static void PaymentOrderSuccess() {
		Brasaria_Loading.stop_Loading();
		if (mChargingResult != null) {
			Brasaria_Entry_Model.ChargeInfo order = Brasaria_Entry_Model.getInstance().mChargeInfo;
			mChargingResult.Brasaria_OrderSuccess(0, order.getOrderId(), order.getPropId());
		}
	}

	public static void exitGame() {
		if (mCallBackListener != null) {
			mCallBackListener.Brasaria_ExitGame();
		}
	}

	/**
	 * Example: true, false, true gives
	 * {"UserCenter":"Enabled","SwitchAccount":"Disabled","Logout":"Enabled"}, a form a channel's
	 * GetEnableInterface can return.
	 */
	public static String GetEnableInterface(boolean userCenter, boolean switchAccount, boolean logout) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("UserCenter", userCenter ? "Enabled" : "Disabled");
		json.put("SwitchAccount", switchAccount ? "Enabled" : "Disabled");
		json.put("Logout", logout ? "Enabled" : "Disabled");
		return json.toString();
	}

	public static boolean IsLANDSCAPE() {
		// Needs mActivity; square or undefined orientations count as not landscape.
		return Brasaria_Entry_Model.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean IsNull(String value) {
		return value == null || value.length() == 0;
	}

	public static String getNotNull(String value) {
		return value == null ? "" : value;
	}

	public static synchronized String get_cfg_value(String key) {
		// Loaded once under the class lock; a file that can't be read leaves an empty cache, so
		// every key then gives null and the file is never read again.
		if (mConfig == null) {
			Properties config = new Properties();
			try {
				InputStream in = Brasaria_Entry_Model.mActivity.getAssets().open(ConfigFile);
				config.load(in);
				in.close();
			} catch (Exception e) {
				Logs.e("msg", "get_cfg_value, " + ConfigFile + " is error, e == " + e);
			}
			mConfig = config;
		}
		return mConfig.getProperty(key);
	}

	/** The headers of every platform request: the local ids. */
	public static HashMap<String, String> getHeader() {
		HashMap<String, String> header = new HashMap<String, String>();
		Brasaria_Entry_Model.LocalInitData local = Brasaria_Entry_Model.getInstance().localInitData;
		// Before Brasaria_Init the map stays empty; afterwards null ids are sent as empty strings.
		if (local != null) {
			header.put("serviceId", getNotNull(local.serviceId));
			header.put("channelId", getNotNull(local.channelId));
			header.put("deviceGroupId", getNotNull(local.deviceGroupId));
			header.put("localeId", getNotNull(local.localeId));
		}
		return header;
	}

	/** Data handed to a page's script: Base64 of the UTF-8 text. */
	public static String WebViewDataEnCode(String data) {
		// Example: ab gives YWI=; NO_WRAP keeps the text on one line so it can sit inside a
		// script.
		return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
