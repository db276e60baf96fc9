package brasaria.android.sdkjni;

import brasaria.android.pay.Brasaria_Statics;
import brasaria.tools.android.secret.DK_CreateSecret;

/**
 * The cipher calls of the SDK, in plain Java: the same cipher as DK_CreateSecret.
 */
public class brasaria_android_SdkJni {

	public static String EncryptToDESFromKey(String text, String key) {
		return DK_CreateSecret.EncryptByDESFromStringKey(text, key);
	}

	public static String DecryptByDESFromKey(String text) {
		return DK_CreateSecret.DecryptByDESFromStringKey(text, Brasaria_Statics.SecretKey);
	}
}
