/*
 * Keeps one instance through which the game reaches the platform and the channel. Brasaria_Init
 * builds the channel's charging class by reflection and reads the local ids from the settings
 * file. It then posts billing interface 0001 on a worker thread and, back on the UI thread, stores
 * the platform's options and starts the channel. Brasaria_Pay builds an order, posts interface
 * 0002 the same way and hands the returned channel data to the charging class. Role reports and
 * gift codes go to the user centre instead. Methods that call mCharging directly need
 * Brasaria_Init to have run first.
 */
package brasaria.android.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.account.net.Brasaria_Account_Net;
import brasaria.android.account.net.Brasaria_UserCenter_Net;
import brasaria.android.account.prompt.Brasaria_Prompt_Protocol_Webview;
import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_DispatcherCallBack;
import brasaria.android.callback.Brasaria_GiftExchangeCallBack;
import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.callback.Brasaria_SpreadsCallBack;
import brasaria.android.channels.Brasaria_Base_Charging;
import brasaria.android.channels.Info.Brasaria_Channels_Info;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * The SDK's front door, one instance: the game's calls go to the platform and to the channel's
 * charging class, and their results come back through the game's callbacks.
 */
public class Brasaria_Entry {

	private static Brasaria_Entry mInstance;
	/**
	 * Built by each Brasaria_Init and null before it; the lifecycle methods guard against that,
	 * while the other forwarding methods assume it is set.
	 */
	private Brasaria_Base_Charging mCharging;
	/**
	 * The result callback in Brasaria_Channel_Spreads calls this, so set it before any spread is
	 * dispatched.
	 */
	private Brasaria_SpreadsCallBack mSpreadsCallBack;

	private Brasaria_Entry() {
	}

	/** Keeps the activity; touches nothing else of it, as it may not be attached yet. */
	public static synchronized Brasaria_Entry getInstance(Activity activity) {
		// Replaced on every call, not just the first, so Brasaria_Entry_Model.mActivity holds the
		// activity passed most recently.
		Brasaria_Entry_Model.mActivity = activity;
		if (mInstance == null) {
			mInstance = new Brasaria_Entry();
		}
		return mInstance;
	}

	public void SetLogs(boolean log) {
		Logs.SetLogs(log);
	}

	public void Brasaria_Init(String resVersion, String gameVersion, String extend,
			final Brasaria_CallBackListener listener) {
		Brasaria_Statics.mCallBackListener = listener;
		Brasaria_Channels_Info info = new Brasaria_Channels_Info();
		try {
			// The class named by the channel info needs an accessible no-argument constructor; a
			// class that is not a Brasaria_Base_Charging fails the cast with ClassCastException,
			// which this catch does not cover.
			mCharging = (Brasaria_Base_Charging) Class.forName(info.getPackageName() + "." + info.getClassName())
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A missing channel class is fatal: the exception reaches the caller of Brasaria_Init
			// and the listener's Brasaria_InitFail is not called.
			throw new IllegalStateException("no charging class " + info.getClassName(), e);
		}
		final Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		Brasaria_Entry_Model.LocalInitData local = new Brasaria_Entry_Model.LocalInitData();
		local.serviceId = Brasaria_Statics.get_cfg_value("serviceId");
		local.channelId = Brasaria_Statics.get_cfg_value("channelId");
		local.deviceGroupId = Brasaria_Statics.get_cfg_value("deviceGroupId");
		local.localeId = Brasaria_Statics.get_cfg_value("localeId");
		model.localInitData = local;
		final Activity activity = Brasaria_Entry_Model.mActivity;
		// Reads the default WebView user agent on the calling thread and keeps it in the shared
		// phone-info map.
		Brasaria_Statics.mMapPhoneInfo.put("p_info_ua", WebSettings.getDefaultUserAgent(activity));

		final JSONObject options = new JSONObject();
		try {
			// A null argument drops its key, since JSONObject.put with a null value removes the
			// name.
			options.put("resVersion", resVersion);
			options.put("gameVersion", gameVersion);
			options.put("extend", extend);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Network I/O may not run on the UI thread, so the request runs on a new thread and the
		// result goes back through runOnUiThread, where the listener and channel calls happen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject answer = Billing("0001", options);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int code = ResultCode(answer);
						Logs.i("info", "Brasaria_Init, code == " + code);
						// Any nonzero code, including -3 for no answer, ends init here;
						// netInitData stays as it was and the channel is not started.
						if (code != 0) {
							listener.Brasaria_InitFail(code);
							return;
						}
						// From here netInitData is set, so Billing switches to the platform's
						// billingUrl and requests can carry its session id.
						model.netInitData = new Brasaria_Entry_Model.NetInitData(answer.optJSONObject("options"));
						Brasaria_Prompt_Protocol_Webview.getAllInfoFromUserCenter(activity);
						mCharging.Init();
					}
				});
			}
		}).start();
	}

	/**
	 * Posts a billing request (interface 0001 init, 0002 order) to the platform; its answer, or null
	 * when there is none.
	 */
	private static JSONObject Billing(String interfaceId, JSONObject options) {
		try {
			Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
			Brasaria_Entry_Model.LocalInitData local = model.localInitData;
			JSONObject common = new JSONObject();
			common.put("interfaceId", interfaceId);
			// pCode joins the four local ids without separators, e.g. serviceId 10, channelId 2,
			// deviceGroupId 3 and localeId 1 give 10231.
			common.put("pCode", local.serviceId + local.channelId + local.deviceGroupId + local.localeId);
			common.put("netSource", "1");
			JSONObject json = new JSONObject();
			json.put("common", common);
			json.put("options", options);
			Logs.i("msg", "Billing jsonstr == " + json.toString());
			// The first init, before netInitData exists, posts to the settings' initBillingUrl;
			// once init has answered, requests go to the platform's billingUrl.
			String billingUrl = model.netInitData == null ? Brasaria_Statics.get_cfg_value("initBillingUrl")
					: model.netInitData.getBilling_Url();
			// The JSON is encrypted with SecretKey and sent as the jsonStr form field, with dk
			// beside it; the answer is decrypted with the same key before parsing.
			String str = "jsonStr=" + DK_CreateSecret.EncryptByDESFromStringKey(json.toString(), Brasaria_Statics.SecretKey)
					+ "&dk=" + Brasaria_Statics.SecretDK;
			String result = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity).Get_HttpString(
					billingUrl + "/webOffical/main.do", str, false, true, Brasaria_Statics.getHeader(), 0);
			// Null here and null from the catch below both mean no answer, which ResultCode turns
			// into -3.
			if (result == null) {
				return null;
			}
			result = DK_CreateSecret.DecryptByDESFromStringKey(result, Brasaria_Statics.SecretKey);
			Logs.i("msg", "Billing result received, interfaceId == " + interfaceId);
			return new JSONObject(result);
		} catch (Exception e) {
			// Any failure on the way, including a decrypt or JSON parse error, is logged and
			// reported as no answer.
			Logs.e("msg", "Billing is error, e == " + e);
			return null;
		}
	}

	/** 0 when the platform accepted; its code when it refused; -3 when it gave no answer. */
	private static int ResultCode(JSONObject answer) {
		JSONObject common = answer == null ? null : answer.optJSONObject("common");
		if (common == null) {
			return -3;
		}
		// Example: status 0 gives 0; status 2 with reset 15 gives 15; status 2 without reset gives
		// -3; a missing status counts as 1, a refusal.
		return common.optInt("status", 1) == 0 ? 0 : common.optInt("reset", -3);
	}

	public String Brasaria_GetEnableInterface() {
		return mCharging.GetEnableInterface();
	}

	public String getServiceId() {
		// Before Brasaria_Init localInitData is null and this throws.
		return Brasaria_Entry_Model.getInstance().localInitData.serviceId;
	}

	/** Shows the agreement first where it has to be shown; agreeing calls back in. */
	private boolean ShowProtocol(int nextAction) {
		// False lets the caller go on at once; true means the action now waits on the agreement
		// page.
		if (!Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(Brasaria_Entry_Model.mActivity)) {
			return false;
		}
		// A static slot, so a second call before the user answers replaces the pending action.
		Brasaria_Prompt_Protocol_Webview.nextAction = nextAction;
		new Brasaria_Prompt_Protocol_Webview(Brasaria_Entry_Model.mActivity)
				.show_webview(Brasaria_Prompt_Protocol_Webview.mUrl_prompt_Protocol);
		return true;
	}

	public void Brasaria_Login() {
		if (ShowProtocol(Brasaria_Prompt_Protocol_Webview.actionLogin)) {
			return;
		}
		// The channel must report through loginCheck or LoginFail, which clear IsExecute; until
		// one of them runs, later logins return here.
		if (Brasaria_Statics.IsExecute) {
			Logs.i("info", "Brasaria_Login, a login is under way");
			return;
		}
		Brasaria_Statics.IsExecute = true;
		mCharging.Login();
	}

	public void Brasaria_SwitchAccount() {
		if (ShowProtocol(Brasaria_Prompt_Protocol_Webview.actionSwitch)) {
			return;
		}
		mCharging.SwitchAccount();
	}

	public void Brasaria_Logout() {
		mCharging.logout();
	}

	public void Brasaria_GoCenter() {
		mCharging.Goto_UserCenter();
	}

	public void Brasaria_ExitGame(boolean showDialog) {
		mCharging.Exit();
	}

	public void Brasaria_Pay(String propId, String price, String currencyType, String propName, String count,
			String desc, String notifyUrl, String extend, Brasaria_PaymentCallBack callBack, String roleLevel,
			String vipLevel) {
		// Stored statically and replaced by each call, so the results of an earlier order still
		// under way go to the newest callback.
		Brasaria_Statics.mChargingResult = callBack;
		final Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		final JSONObject order = new JSONObject();
		try {
			// Before init answers or before login, the missing session id or token leaves that key
			// out of the order.
			order.put("sessionId", model.netInitData == null ? null : model.netInitData.getSessionId());
			order.put("token", model.mToken);
			order.put("propId", propId);
			order.put("price", price);
			order.put("currencyType", currencyType);
			order.put("propName", propName);
			order.put("count", count);
			order.put("desc", desc);
			order.put("notifyUrl", notifyUrl);
			order.put("extend", extend);
			order.put("roleLevel", roleLevel);
			order.put("vipLevel", vipLevel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The current order lives in the model so Brasaria_Statics can report its order id and
		// prop id when the channel finishes.
		model.mChargeInfo = new Brasaria_Entry_Model.ChargeInfo(order);
		final Activity activity = Brasaria_Entry_Model.mActivity;
		// Not cancelable, so it stays up until the billing answer arrives.
		Brasaria_Loading.show_Loading(activity, Brasaria_GetResId.GetString(activity, "brasaria_tip_loading"), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject answer = Billing("0002", order);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Brasaria_Loading.stop_Loading();
						int code = ResultCode(answer);
						if (code != 0) {
							// The order has no order id yet, so the game gets the code with a null
							// ssid and the prop id.
							Brasaria_Statics.PaymentFail(code);
							return;
						}
						JSONObject options = answer.optJSONObject("options");
						model.mChargeInfo.setOrderId(options.optString("orderId"));
						// Stored before Pay so the later result calls report this order id.
						model.mChargeInfo.setChannelData(options.optJSONObject("channelData"));
						if (mCharging.Analysis_ChargrInfo(model.mChargeInfo.getChannelData())) {
							mCharging.Pay();
						} else {
							Brasaria_Toast.makeText(activity, Brasaria_GetResId.GetString(activity,
									"brasaria_tip_prasecharginfoerror"), Toast.LENGTH_SHORT);
							// -4 marks channel data the channel refused; the game gets it the same
							// way as a platform refusal.
							Brasaria_Statics.PaymentFail(-4);
						}
					}
				});
			}
		}).start();
	}

	/** Reports the role to the user centre: type 1 when it is created, 2 when it enters the game. */
	public void Brasaria_SetGameInfo(int type, String serverName, String serverId, String roleName, String roleId,
			String roleLevel, String vipLevel) {
		// The result is only logged; the game is never told whether the report arrived. The
		// arguments after the service name go as name/value pairs, and a null value, such as the
		// token before login, drops its pair.
		new Brasaria_UserCenter_Net(Brasaria_Entry_Model.mActivity, new Brasaria_Account_Net.Account_Net_callback() {

			@Override
			public void Success(String info, JSONObject json) {
				Logs.i("info", "Brasaria_SetGameInfo, success == " + json);
			}

			@Override
			public void Fail(int code, String error) {
				Logs.e("info", "Brasaria_SetGameInfo, code == " + code + ", error == " + error);
			}
		}).send("gameRoleInfo", "token", Brasaria_Entry_Model.getInstance().mToken, "type", String.valueOf(type),
				"serverName", serverName, "serverId", serverId, "roleName", roleName, "roleId", roleId,
				"roleLevel", roleLevel, "vipLevel", vipLevel);
	}

	public void Brasaria_GiftExchange(String code, String notifyUrl, String extend,
			final Brasaria_GiftExchangeCallBack callBack) {
		new Brasaria_UserCenter_Net(Brasaria_Entry_Model.mActivity, new Brasaria_Account_Net.Account_Net_callback() {

			@Override
			public void Success(String info, JSONObject json) {
				// A missing packageId or extendParams reaches the game as an empty string, since
				// optString defaults to that.
				callBack.Brasaria_Success(json.optString("packageId"), json.optString("extendParams"));
			}

			@Override
			public void Fail(int code, String error) {
				Logs.e("info", "Brasaria_GiftExchange, code == " + code + ", error == " + error);
				callBack.Brasaria_Fail(code);
			}
		}).send("giftExchange", "token", Brasaria_Entry_Model.getInstance().mToken, "code", code,
				"notifyUrl", notifyUrl, "extend", extend);
	}

	public void Brasaria_SetSpreadsCallBack(Brasaria_SpreadsCallBack spreadsCallBack) {
		mSpreadsCallBack = spreadsCallBack;
	}

	/** Hands eid to the channel's dispatcher, whose result reaches the spreads callback. */
	public void Brasaria_Channel_Spreads(final String eid, String... extend) {
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put("function_name", eid);
		// The extend array goes in as one value, unconverted; the return of ChannelsDispatcher,
		// false for an unhandled name, is ignored.
		value.put("extend", extend);
		mCharging.ChannelsDispatcher(Brasaria_Entry_Model.mActivity, value,
				new Brasaria_DispatcherCallBack() {
					@Override
					public void onFinished(String result) {
						// The game sees eid with the dispatcher's result as its only extend value.
						mSpreadsCallBack.Brasaria_Spreads(eid, result);
					}
				});
	}

	/* The lifecycle of the game's activity; before Brasaria_Init there is no channel to tell. */

	public void Brasaria_onStart() {
		if (mCharging != null) {
			mCharging.onStart();
		}
	}

	public void Brasaria_onResume() {
		if (mCharging != null) {
			mCharging.onResume();
		}
	}

	public void Brasaria_onPause() {
		if (mCharging != null) {
			mCharging.onPause();
		}
	}

	public void Brasaria_onStop() {
		if (mCharging != null) {
			mCharging.onStop();
		}
	}

	public void Brasaria_onRestart() {
		if (mCharging != null) {
			mCharging.onRestart();
		}
	}

	public void Brasaria_onDestroy() {
		if (mCharging != null) {
			mCharging.Destroyed();
		}
	}

	public void Brasaria_onConfigurationChanged(Configuration newConfig) {
		if (mCharging != null) {
			mCharging.onConfigurationChanged(newConfig);
		}
	}

	public void Brasaria_onNewIntent(Intent intent) {
		if (mCharging != null) {
			mCharging.onNewIntent(intent);
		}
	}

	/**
	 * Like the three methods after it, this only logs; the channel is not told.
	 */
	public void Brasaria_onActivityResult(int requestCode, int resultCode, Intent data) {
		Logs.i("info", "Brasaria_onActivityResult, requestCode == " + requestCode + ", resultCode == " + resultCode);
	}

	public void Brasaria_onBackPressed() {
		Logs.i("info", "Brasaria_onBackPressed");
	}

	public void onSaveInstanceState(Bundle outState) {
		Logs.i("info", "onSaveInstanceState");
	}

	public void Brasaria_attchBassContext(Context base) {
		Logs.i("info", "Brasaria_attchBassContext");
	}
}
