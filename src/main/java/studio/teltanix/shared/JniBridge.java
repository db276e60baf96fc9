/*
 * Static accessors that read and write shared values on GlobalVariables.INSTANCE, plus OS version
 * data from Build and a fixed channel string from TargetConfig. The clipboard and toast helpers
 * post their work to the game activity's UI thread with runOnUiThread, so they return before
 * anything is shown or copied. Both need GlobalVariables to already hold the game activity and the
 * application.
 */
package studio.teltanix.shared;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import studio.teltanix.TargetConfig;

public class JniBridge {
    public static String getDeviceId() {
        return GlobalVariables.INSTANCE.getTalkingDataDeviceId();
    }

    public static String getPackageName() {
        return GlobalVariables.INSTANCE.getPackageName();
    }

    public static String getVersionName() {
        return GlobalVariables.INSTANCE.getVersionName();
    }

    public static int getVersionCode() {
        return GlobalVariables.INSTANCE.getVersionCode();
    }

    public static boolean getIsDebuggable() { return GlobalVariables.INSTANCE.isDebuggable(); }

    public static boolean getIsInReview() {
        return GlobalVariables.INSTANCE.isInReview();
    }

    public static void setIsInReview(boolean inReview) {
        GlobalVariables.INSTANCE.setInReview(inReview);
    }

    public static int getAssetVersion() {
        return GlobalVariables.INSTANCE.getAssetVersion();
    }

    public static void setAssetVersion(int assetVersion) {
        GlobalVariables.INSTANCE.setAssetVersion(assetVersion);
    }

    public static String getSource1() {
        return GlobalVariables.INSTANCE.getSource1();
    }

    /**
     * Fixed value from TargetConfig, not read from GlobalVariables like the other getters.
     */
    public static String getDistributionChannel() {
        return TargetConfig.DISTRIBUTION_CHANNEL;
    }

    public static int getOsVersionNumber() {
        // SDK_INT is the integer API level; getOsVersionString returns the user-visible release
        // text instead.
        return Build.VERSION.SDK_INT;
    }

    public static String getOsVersionString() {
        return Build.VERSION.RELEASE;
    }

    public static void copyTextToClipboard(final String text,final String toastText) {
        try{
            // The outer catch only covers failures while posting, such as a null game activity;
            // exceptions thrown inside run() happen later on the UI thread and are caught by the
            // inner catch.
            GlobalVariables.INSTANCE.getGameActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try{
                        ClipboardManager clipboard  =
                                (ClipboardManager)
                                        GlobalVariables.INSTANCE.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
                        // Text is trimmed before copying, so surrounding whitespace never reaches
                        // the clipboard; a null text throws here and is logged by the inner catch.
                        clipboard.setPrimaryClip(
                                ClipData.newPlainText("simple text", text.trim()));
                        // A null toastText copies without showing any confirmation.
                        if(toastText != null) {
                            Toast toast = Toast.makeText(GlobalVariables.INSTANCE.getApplication(), toastText, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }catch (Exception e){
                        Log.e("copyTextToClipboard",e.getMessage());
                    }

                }
            });
        }catch (Exception e){
            Log.e("copyTextToClipboard",e.getMessage());
        }
    }

    public static void showToast(final String text) {
        // No try/catch wraps this call, so unlike copyTextToClipboard a null game activity throws
        // back to the caller.
        GlobalVariables.INSTANCE.getGameActivity().runOnUiThread(new Runnable() {
            public void run() {
				// A null text shows nothing.
				if (text != null) {
                    // Uses LENGTH_LONG, where the clipboard confirmation uses LENGTH_SHORT; both
                    // toasts are centred on screen.
                    Toast toast = Toast.makeText(GlobalVariables.INSTANCE.getApplication(), text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
				}
            }
        });
    }
}
