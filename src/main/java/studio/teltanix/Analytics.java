/*
 * Sets up TalkingData and Flurry analytics at application start and forwards named events to both.
 * onApplicationCreate initialises TalkingData and reuses its device id as the anonymous
 * TalkingData account, as the Flurry user id and as a value stored in GlobalVariables. logEvent
 * then reports through both SDKs on the game activity's UI thread.
 */
package studio.teltanix;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Objects;

import studio.teltanix.shared.GlobalVariables;

public class Analytics {
  static void onApplicationCreate(Context context) {
    // The channel name carries the build type, e.g. newop-android-debug for a debuggable build.
    TalkingDataGA.init(context, "YOUR_TALKINGDATA_APP_ID", "newop-android-" + (GlobalVariables.INSTANCE.isDebuggable() ? "debug" : "release"));
    String deviceId = TalkingDataGA.getDeviceId(context);
    TDGAAccount.setAccount(deviceId).setAccountType(TDGAAccount.AccountType.ANONYMOUS);
    GlobalVariables.INSTANCE.setTalkingDataDeviceId(deviceId);
    new FlurryAgent.Builder()
        .withLogEnabled(false)
        .withCaptureUncaughtExceptions(true)
        .withPulseEnabled(true)
        .withIncludeBackgroundSessionsInMetrics(true)
        .build(context, TargetConfig.FLURRY_API_KEY);
    FlurryAgent.setReportLocation(false);
    FlurryAgent.setUserId(deviceId);

  }

  static void logEvent(String eventName) {
    // Throws NullPointerException when no game activity is registered, while failures inside the
    // SDK calls are only logged.
    Objects.requireNonNull(GlobalVariables.INSTANCE.getGameActivity()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          TalkingDataGA.onEvent(eventName, new HashMap<>());
          FlurryAgent.logEvent(eventName);
        } catch (Exception e) {
          Log.e("Analytics", e.getMessage());
        }
      }
    });
  }
}
