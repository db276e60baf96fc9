/*
 * Connects the Cocos2d-x JavaScript game layer to the Brasaria account and payment SDK through
 * static methods and shared static state. Game-side calls such as init, login and pay check that
 * state, then run the SDK call on the UI thread. The SDK answers through the two listener objects,
 * which update the session fields and call brasaria functions in JavaScript on the GL thread. init
 * must first lead to Brasaria_InitSuccess before any other call does more than show a toast, and
 * pay and setCharacterData also need a stored session.
 */
package studio.teltanix;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Objects;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import brasaria.android.callback.Brasaria_CallBackListener;
import brasaria.android.callback.Brasaria_PaymentCallBack;

import studio.teltanix.shared.GlobalVariables;
import studio.teltanix.shared.JniBridge;

public class BrasariaBridge {
  private static final String TAG = "BrasariaBridge";
  /**
   * Set only by the init callbacks and not by init itself, so it stays false until the SDK reports
   * success.
   */
  private static boolean sdkInitializationOk;
  /**
   * token and userInfo together form the cached session, which login replays instead of calling
   * the SDK again.
   */
  private static String token;
  private static String userInfo;
  private static String enabledFeatures;
  private static String serviceId;

  private static void evalString(final String script) {
    // Every script from the listeners goes through here and is posted to the GL thread rather than
    // run on the calling thread; this throws if no GameActivity instance exists.
    Objects.requireNonNull(GameActivity.Companion.getInstance()).runOnGLThread(new Runnable() {
      @Override
      public void run() {
        Cocos2dxJavascriptJavaBridge.evalString(script);
      }
    });
  }

  private static Brasaria_CallBackListener cbListener = new Brasaria_CallBackListener() {

    @Override
    public void Brasaria_PayInventorySuccess(String data, String extra) {

    }

    @Override
    public void Brasaria_LogoutSuccess() {
      Log.w(TAG, "Brasaria_LogoutSuccess");
      // Clearing the session makes the next login call go to the SDK again.
      token = null;
      userInfo = null;
      evalString("brasaria.onLogoutSuccess();");
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void Brasaria_LogoutFail(int state) {
      Log.e(TAG, "Brasaria_LogoutFail: " + state);
      evalString(String.format("brasaria.onLogoutFailed(%d);", state));
    }

    @Override
    public void Brasaria_LoginSuccess(String _token, String _userInfo) {
      Log.w(TAG, "Brasaria_LoginSuccess");
      token = _token;
      userInfo = _userInfo;
      // The token is quoted but userInfo is inserted as raw script, so it must already be a
      // JavaScript expression; e.g. token abc and userInfo {"id":1} give
      // brasaria.onLoginSuccess("abc", {"id":1});
      evalString(String.format("brasaria.onLoginSuccess(\"%s\", %s);", token, userInfo));
      serviceId = Objects.requireNonNull(GameActivity.Companion.getInstance()).getBrasariaEntry().getServiceId();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void Brasaria_LoginFail(int state) {
      Log.e(TAG, "Brasaria_LoginFail: " + state);
      token = null;
      userInfo = null;
      evalString(String.format("brasaria.onLoginFailed(%d);", state));
    }

    @Override
    public void Brasaria_InitSuccess() {
      Log.w(TAG, "Brasaria_InitSuccess");
      sdkInitializationOk = true;
      // getEnabledFeatures returns null until this runs.
      enabledFeatures = Objects.requireNonNull(GameActivity.Companion.getInstance()).getBrasariaEntry().Brasaria_GetEnableInterface();
      Log.w(TAG, "enabledFeatures: " + enabledFeatures);
    }

    @Override
    public void Brasaria_InitFail(int state) {
      Log.e(TAG, "Brasaria_InitFail: " + state);
      // Leaving the flag false lets a later init call try again.
      sdkInitializationOk = false;
    }

    @Override
    public void Brasaria_ExitGame() {
      Log.e(TAG, "Brasaria_ExitGame");
      Objects.requireNonNull(GameActivity.Companion.getInstance()).finish();
    }

    @Override
    public void Brasaria_SwitchingAccount(boolean isSuc, String _token, String _userInfo) {
      Log.e(TAG, "Brasaria_SwitchingAccount: " + isSuc);
      // The game learns of a switch through the logout callbacks; on failure the stored session is
      // kept and no state code is passed.
      if (isSuc) {
        token = _token;
        userInfo = _userInfo;
        evalString("brasaria.onLogoutSuccess();");
      } else {
        evalString("brasaria.onLogoutFailed();");
      }
    }
  };

  private static Brasaria_PaymentCallBack paymentCallBack = new Brasaria_PaymentCallBack() {

    @SuppressLint("DefaultLocale")
    @Override
    public void Brasaria_PaymentSuccess(int state, String vpid, String strVpidName) {
      Log.i(TAG, "支付成功 code: " + state + ", ssid: " + vpid + ", pdid: " + strVpidName);
      // Both payment outcomes reach JavaScript with the state code and the two strings quoted,
      // e.g. state 0, ids p1 and Gem give brasaria.onPaySuccess(0, "p1", "Gem");
      evalString(String.format("brasaria.onPaySuccess(%d, \"%s\", \"%s\");", state, vpid, strVpidName));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void Brasaria_PaymentFail(int state, String vpid, String strVpidName) {
      Log.e(TAG, "支付失败 code: " + state + ", ssid: " + vpid + ", pdid: " + strVpidName);
      evalString(String.format("brasaria.onPayFailed(%d, \"%s\", \"%s\");", state, vpid, strVpidName));
    }

    @Override
    public void Brasaria_OrderSuccess(int state, String vpid, String strVpidName) {
      // Order creation is only logged, and JavaScript is not notified.
      Log.i(TAG, "下单成功 code: " + state + ", ssid: " + vpid + ", pdid: " + strVpidName);
    }
  };

  public static void init() {
    Log.w(TAG, "init");
    // A repeated init after success is ignored, but a pending one is not, so two calls made before
    // the callback both reach the SDK.
    if (sdkInitializationOk) {
      return;
    }

    // The asset version becomes a string by concatenation, and the outcome arrives later through
    // cbListener.
    Objects.requireNonNull(GameActivity.Companion.getInstance()).getBrasariaEntry().Brasaria_Init("1", GlobalVariables.INSTANCE.getVersionName(), "" + GlobalVariables.INSTANCE.getAssetVersion(), cbListener);
  }

  public static void login() {
    Log.w(TAG, "login");
    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }
    GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    // With a cached session the SDK is skipped and onLoginSuccess is replayed straight to
    // JavaScript.
    if (token != null && userInfo != null) {
      evalString(String.format("brasaria.onLoginSuccess(\"%s\", %s);", token, userInfo));
    } else {
      gameActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            gameActivity.getBrasariaEntry().Brasaria_Login();
          } catch (Exception e) {
            Log.e("login", e.getMessage());
          }
        }
      });
    }
  }

  public static void logout() {
    Log.w(TAG, "logout");
    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }
    GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    // Only when both session fields are null is the user treated as already logged out, whereas
    // pay requires both to be set.
    if (token == null && userInfo == null) {
      JniBridge.showToast("无需重复注销。");
    } else {
      gameActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            gameActivity.getBrasariaEntry().Brasaria_Logout();
          } catch (Exception e) {
            Log.e("logout", e.getMessage());
          }
        }
      });
    }
  }

  public static void switchAccount() {
    Log.w(TAG, "switchAccount");
    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }
    GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    // Same session test as logout, with a prompt to log in again.
    if (token == null && userInfo == null) {
      JniBridge.showToast("已注销，请重新登录。");
    } else {
      gameActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            gameActivity.getBrasariaEntry().Brasaria_SwitchAccount();
          } catch (Exception e) {
            Log.e("switchAccount", e.getMessage());
          }
        }
      });
    }
  }

  public static void openUserCenter() {
    Log.w(TAG, "openUserCenter");
    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }
    GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    if (token == null && userInfo == null) {
      JniBridge.showToast("已注销，请重新登录。");
    } else {
      gameActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            gameActivity.getBrasariaEntry().Brasaria_GoCenter();
          } catch (Exception e) {
            Log.e("openUserCenter", e.getMessage());
          }
        }
      });
    }
  }

  public static void exitGame() {
    Log.w(TAG, "exitGame");
    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }
    // Exit needs only initialisation, not a session.
    GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    gameActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          gameActivity.getBrasariaEntry().Brasaria_ExitGame(true);
        } catch (Exception e) {
          Log.e("exitGame", e.getMessage());
        }
      }
    });
  }

  /**
   * Holds the string fetched in Brasaria_InitSuccess, or null before that.
   */
  public static String getEnabledFeatures() {
    return enabledFeatures;
  }

  public static void pay(final String productId, String priceByCent, final String productName, String cbUrl, final String extraParam, final String characterLevel, final String vipLevel) {
    Log.w(TAG, "pay");
    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }

    // Payment needs both token and userInfo, so a half-cleared session also blocks it.
    if (token == null || userInfo == null) {
      JniBridge.showToast("会话失效，请重新登录后进行支付。");
      return;
    }
    final GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    gameActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          // productName is passed twice and priceByCent goes through as a string, and the results
          // arrive through paymentCallBack.
          gameActivity.getBrasariaEntry().Brasaria_Pay(productId, priceByCent, "1", productName, "1", productName,
              cbUrl,
              extraParam,
              paymentCallBack, characterLevel, vipLevel);
        } catch (Exception e) {
          Log.e("pay", e.getMessage());
        }
      }
    });
  }

  public static void setCharacterData(final int type, final String gameServerName, final String gameServerId, final String charName, final String charId, final String charLevel, final String charVipLevel) {
    // Every field is logged before the checks, so the values appear in the log even when the call
    // is refused.
    Log.w(TAG, "setCharacterData type: " + type);
    Log.w(TAG, "setCharacterData gameServerName: " + gameServerName);
    Log.w(TAG, "setCharacterData gameServerId: " + gameServerId);
    Log.w(TAG, "setCharacterData charName: " + charName);
    Log.w(TAG, "setCharacterData charId: " + charId);
    Log.w(TAG, "setCharacterData charLevel: " + charLevel);
    Log.w(TAG, "setCharacterData charVipLevel: " + charVipLevel);

    if (!sdkInitializationOk) {
      JniBridge.showToast("SDK 未初始化完成。");
      return;
    }

    // Same session rule as pay.
    if (token == null || userInfo == null) {
      JniBridge.showToast("会话失效，请重新登录。");
      return;
    }

    final GameActivity gameActivity = Objects.requireNonNull(GameActivity.Companion.getInstance());
    gameActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          gameActivity.getBrasariaEntry().Brasaria_SetGameInfo(type, gameServerName, gameServerId, charName, charId, charLevel, charVipLevel);
        } catch (Exception e) {
          Log.e("setCharacterData", e.getMessage());
        }
      }
    });
  }
}
