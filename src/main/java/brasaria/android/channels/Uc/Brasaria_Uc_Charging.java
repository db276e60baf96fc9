/*
 * Connects the UC game SDK to the Brasaria charging framework: it starts the SDK, logs in, pays
 * and exits, and relays SDK events to Brasaria_Statics or to a dispatcher callback. Init() and
 * ChannelsDispatcher() both reach initUc, but each registers a different receiver, so the caller's
 * path decides where init results go. Game ids come from manifest meta-data, and payment fields
 * come from Analysis_ChargrInfo, which must succeed before Pay. The static isInit flag and the
 * per-instance isLogin flag link init, login and teardown across these calls.
 */
package brasaria.android.channels.Uc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCLogLevel;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import java.util.HashMap;

import org.json.JSONObject;

import brasaria.android.callback.Brasaria_DispatcherCallBack;
import brasaria.android.channels.Brasaria_Base_Charging;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Uc_Charging extends Brasaria_Base_Charging {


	/**
	 * Filled only by Analysis_ChargrInfo and read by Pay; they stay null until a parse succeeds.
	 */
	private String sign, accountId, amount, notifyUrl;

	/**
	 * Set by Login and cleared by eventReceiver's login events; if it is still set when
	 * eventReceiver reports init success, the login is retried.
	 */
	private boolean isLogin = false;
	/**
	 * Static, so it is shared by every instance. True after ChannelsDispatcher has started an
	 * init, which makes Init() report success without calling initSdk.
	 */
	private static boolean isInit;
	private Brasaria_DispatcherCallBack mDispatcherCallBack;

	// Receiver used when the SDK is initialised through ChannelsDispatcher
	private SDKEventReceiver eventReceiverLogo = new SDKEventReceiver() {
		@Subscribe(event = 1)
		private void onInitSucc() {
			Logs.i("info", "eventReceiverLogo init success");
			// SDK events are moved onto the UI thread of Brasaria_Entry_Model.mActivity before any
			// framework callback runs.
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Null-checked because only ChannelsDispatcher assigns the callback.
					if (mDispatcherCallBack != null) {
						mDispatcherCallBack.onFinished("INIT_SUCCESS");
					}
				}
			});

		}

		@Subscribe(event = 2)
		private void onInitFial() {
			Logs.i("info", "init onInitFial");
			// The SDK is not initialised, so a later Init() has to start it again.
			isInit = false;
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mDispatcherCallBack != null) {
						mDispatcherCallBack.onFinished("INIT_FAIL");
					}
				}
			});
		}

		// Replaces the login map with a new one holding just the sid, then asks Brasaria_Statics
		// to check it against the fixed platform id.
		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {
			Logs.i("info", "eventReceiverLogo onLoginSucc");
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Brasaria_Statics.mHashMap_Login = new HashMap<String, Object>();
					Brasaria_Statics.mHashMap_Login.put("sid", sid);
					Brasaria_Statics.loginCheck(userPlatformId);
				}
			});
		}

		@Subscribe(event = 5)
		private void onLoginFailed(String desc) {
			Logs.i("info", "eventReceiverLogo onLoginFailed");
			Logs.i("info", "desc=" + desc);
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Code 10 is the same failure code that Login's exception path uses.
					Brasaria_Statics.LoginFail(10);
				}
			});
		}

		// Only logs amount, order id and pay way; the payment result comes through event 8.
		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo orderInfo) {
			if (orderInfo != null) {
				String txt = orderInfo.getOrderAmount() + ","
						+ orderInfo.getOrderId() + "," + orderInfo.getPayWay();
				Logs.i("info", txt);

			}
		}

		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo) {
			// Unlike the other handlers, this one runs on the SDK's calling thread. A non-null
			// order counts as success; a null order reports code 103 here, while eventReceiver
			// uses 102.
			if (orderInfo != null) {

				String txt = orderInfo.getOrderAmount() + ","
						+ orderInfo.getOrderId() + "," + orderInfo.getPayWay();
				Logs.i("info", txt);

				Brasaria_Statics.PaymentOrderSuccess();
			} else {
				Brasaria_Statics.PaymentFail(103);
			}
		}

		@Subscribe(event = 15)
		private void onExitSucc() {
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Brasaria_Statics.exitGame();
				}
			});
		}

		@Subscribe(event = 16)
		private void onExitCanceled() {
		}
	};

	// Receiver used when the SDK is initialised through Init()
	private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
		@Subscribe(event = 1)
		private void onInitSucc() {
			Logs.i("info", "eventReceiver init success");
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Null-checked here, but the already-initialised branch in Init() calls the
					// listener without a check.
					if (Brasaria_Statics.mCallBackListener != null) {
						Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
					}

					// a login requested before init finished is retried now
					if (isLogin) {
						isLogin = false;
						Login();
					}
				}
			});

		}

		@Subscribe(event = 2)
		private void onInitFial() {
			Logs.i("info", "init onInitFial");
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Brasaria_Statics.mCallBackListener != null) {
						Brasaria_Statics.mCallBackListener.Brasaria_InitFail(0);
					}
				}
			});
		}

		@Subscribe(event = 4)
		private void onLoginSucc(String sid) {
			Logs.i("info", "eventReceiver onLoginSucc");
			// Cleared so that a later init success does not start a second login.
			isLogin = false;
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Brasaria_Statics.mHashMap_Login = new HashMap<String, Object>();
					Brasaria_Statics.mHashMap_Login.put("sid", sid);
					Brasaria_Statics.loginCheck(userPlatformId);
				}
			});
		}

		@Subscribe(event = 5)
		private void onLoginFailed(String desc) {
			// Cleared on failure too, so a retry needs an explicit Login().
			isLogin = false;
			Logs.i("info", "desc=" + desc);
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Brasaria_Statics.LoginFail(10);
				}
			});

		}

		@Subscribe(event = 7)
		private void onCreateOrderSucc(OrderInfo orderInfo) {
			if (orderInfo != null) {
				String txt = orderInfo.getOrderAmount() + ","
						+ orderInfo.getOrderId() + "," + orderInfo.getPayWay();
				Logs.i("info", txt);
			}
		}

		@Subscribe(event = 8)
		private void onPayUserExit(OrderInfo orderInfo) {
			if (orderInfo != null) {

				String txt = orderInfo.getOrderAmount() + ","
						+ orderInfo.getOrderId() + "," + orderInfo.getPayWay();
				Logs.i("info", txt);

				Brasaria_Statics.PaymentOrderSuccess();
			} else {
				// This receiver reports a null order as code 102, the same code Pay uses for
				// exceptions.
				Brasaria_Statics.PaymentFail(102);
			}
		}

		@Subscribe(event = 15)
		private void onExitSucc() {
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 退出
					Brasaria_Statics.exitGame();
				}
			});
		}

		@Subscribe(event = 16)
		private void onExitCanceled() {
		}

	};

	@Override
	public void Init() {
		// The first call starts the SDK with eventReceiver. If ChannelsDispatcher has already
		// started it, success is reported at once.
		if (!isInit) {
			System.out.println("uc init()");
			initUc(Brasaria_Entry_Model.mActivity, eventReceiver);
		} else {
			Brasaria_Statics.mCallBackListener.Brasaria_InitSuccess();
		}
	}

	/** 支付 */
	@Override
	public boolean Pay() {
		try {
			// Sends the parsed charge fields plus the current order id with a fixed MD5 sign type.
			// The outcome arrives later as event 8, so the return value is always true, even after
			// an exception has reported code 102.
			SDKParams sdkParams = new SDKParams();
			sdkParams.put("amount", amount);
			sdkParams.put("cpOrderId", Brasaria_Entry_Model
					.getInstance().mChargeInfo.getOrderId());
			sdkParams.put("accountId", accountId);
			sdkParams.put("notifyUrl", notifyUrl);
			sdkParams.put("signType", "MD5");
			sdkParams.put("sign", sign);
			Logs.i("info", "sdkParams=" + sdkParams.toString());
			UCGameSdk.defaultSdk().pay(Brasaria_Entry_Model.mActivity, sdkParams);
		} catch (Exception e) {
			e.printStackTrace();
			Brasaria_Statics.PaymentFail(102);
		}
		return true;
	}

	@Override
	public boolean ChannelsDispatcher(Activity activity,
			HashMap<String, Object> value,
			Brasaria_DispatcherCallBack dispatcherCallBack) {
		// value must not be null. Any function name other than channelsinit returns false and
		// leaves all state unchanged.
		Object function = value.get("function_name");
		Logs.i("info", "ChannelsDispatcher function = " + function
				+ "  activity = " + activity);
		if (function != null && function.toString().equals("channelsinit")) {
			mDispatcherCallBack = dispatcherCallBack;
			// Set before initUc so that a later Init() skips initSdk and reports success straight
			// away. An init failure (event 2) or Destroyed() clears it again.
			isInit = true;
			initUc(activity, eventReceiverLogo);
			return true;
		}
		return false;
	}

	/**
	 * Read from meta-data by readGameID; both stay 0 if the keys are missing.
	 */
	private int cpid;
	private int gameid;


	/**
	 * Passed to loginCheck after every successful login.
	 */
	private static final String userPlatformId = "0153";

	/**
	 * Set when the launching activity was only brought to front. After that, the lifecycle hooks
	 * just log.
	 */
	public boolean mRepeatCreate = false;
	private void initUc(final Activity context,
			final SDKEventReceiver mSdkEventReceiver) {
		readGameID(context);
		// 对于repeat activity的回调处理
		if ((context.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			mRepeatCreate = true;
			Logs.i("info", "mRepeatCreate = " + mRepeatCreate);
			context.finish();
			return;
		}
		final Intent intent = context.getIntent();
		// This is null when the launch intent carries no data URI, and it is passed on as
		// pullup_info unchanged.
		String pullupInfo = intent.getDataString();
		System.out.println("pullupInfo=" + pullupInfo);
		Logs.i("info", "pullupInfo = " + pullupInfo);

		final ParamInfo gameParamInfo = new ParamInfo();
		// 设置游戏id
		gameParamInfo.setGameId(gameid);
		// 设置控制屏幕方向的参数
		if (Brasaria_Statics.IsLANDSCAPE()) {
			gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
		} else {
			gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
		}

		final SDKParams sdkParams = new SDKParams();
		sdkParams.put("pullup_info", pullupInfo);
		sdkParams.put("logLevel", UCLogLevel.DEBUG);
		// Debug mode is off even though the log level is DEBUG; the two are set independently.
		sdkParams.put("debugMode", false);
		// 游戏参数信息
		sdkParams.put("gameParams", gameParamInfo);

		try {
			// The SDK calls run on the UI thread of Brasaria_Entry_Model.mActivity, which need not
			// be the context passed in. Exceptions are only printed, so a failed init gives no
			// callback.
			Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						UCGameSdk.defaultSdk().registerSDKEventReceiver(
								mSdkEventReceiver);
						UCGameSdk.defaultSdk().initSdk(context, sdkParams);
					} catch (AliLackActivityException e) {
						e.printStackTrace();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean Login() {
		// Set before the call, so a login requested while init is still pending is retried on the
		// init-success event.
		isLogin = true;
		Logs.i("info",
				"Login！！！！！！！！！！！！！！！！！！！！！！");

		try {
			UCGameSdk.defaultSdk().login(Brasaria_Entry_Model.mActivity, null);
			// Cleared only when the login call returns without throwing.
			Brasaria_Statics.IsExecute = false;
		} catch (Exception e) {
			e.printStackTrace();
			Brasaria_Statics.LoginFail(10);
		}
		return true;
	}

	@Override
	public void Destroyed() {
		Logs.i("info", "Destroy_Channel");
		// Both receivers are removed whichever one was registered.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiverLogo);
		// With no receiver left, the next Init() registers its own and starts the SDK again.
		isInit = false;
	}

	@Override
	public boolean Exit() {
		try {
			// The exit result comes back as event 15, which calls exitGame. Exceptions are only
			// printed.
			UCGameSdk.defaultSdk().exit(Brasaria_Entry_Model.mActivity, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void SwitchAccount() {
	}

	@Override
	public void Goto_UserCenter() {
	}

	@Override
	public void logout() {
	}

	@Override
	public boolean Analysis_ChargrInfo(JSONObject data) {
		// All four keys are required. A missing key throws partway through and returns false, but
		// fields assigned before it keep their new values; for example, if accountId is missing,
		// sign is already updated.
		try {
			Logs.i("info", "data=" + data);
			sign = data.getString("sign");
			accountId = data.getString("accountId");
			amount = data.getString("amount");
			notifyUrl = data.getString("notifyUrl");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public String GetEnableInterface() {
		String res = null;
		// Any exception is swallowed, so callers can receive null.
		try {
			res = Brasaria_Statics.GetEnableInterface(false, false, false);
		} catch (Exception e) {
		}
		Logs.i("info", "res=" + res);
		return res;
	}

	@Override
	public boolean Action_Pause() {
		// Always false: this channel does nothing on pause.
		return false;
	}

	@Override
	public void ShowFloatFrame() {
	}

	@Override
	public void CloseFloatFrame() {
	}

	@Override
	public void onStart() {
		// These lifecycle hooks only log, and only for a repeated activity.
		if (mRepeatCreate) {
			Logs.i("info", "onStart is repeat activity!");
		}
	}

	@Override
	public void onResume() {
		if (mRepeatCreate) {
			Logs.i("info", "onResume is repeat activity!");
		}
	}

	@Override
	public void onPause() {
		if (mRepeatCreate) {
			Logs.i("info", "onPause is repeat activity!");
		}
	}

	@Override
	public void onStop() {
		if (mRepeatCreate) {
			Logs.i("info", "onStop is repeat activity!");
		}
	}

	@Override
	public void onRestart() {
		if (mRepeatCreate) {
			Logs.i("info", "onRestart is repeat activity!");
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Returns early for a repeated activity; otherwise there is still nothing to do.
		if (mRepeatCreate)
			return;
	};

	@Override
	public void onNewIntent(android.content.Intent intent) {
		// The base handling always runs, even for a repeated activity.
		super.onNewIntent(intent);
		if (mRepeatCreate)
			return;

	}

	private void readGameID(Activity mActivity) {
		try {
			// If metaData is null, the exception is caught and cpid and gameid keep their earlier
			// values. If a key is missing, Bundle.getInt returns 0.
			ApplicationInfo appInfo = mActivity.getPackageManager()
					.getApplicationInfo(mActivity.getPackageName(),
							PackageManager.GET_META_DATA);
			cpid = appInfo.metaData.getInt("uc_cpid");
			gameid = appInfo.metaData.getInt("uc_gameid");
			Logs.i("info", "Init_UC, cpid == " + cpid + ", gameid == " + gameid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
