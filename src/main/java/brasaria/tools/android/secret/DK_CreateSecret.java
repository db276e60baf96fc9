/*
 * Encrypts and decrypts UTF-8 text with DES in ECB mode and PKCS5 padding, carrying the cipher
 * text as Base64 without line breaks. Both public methods go through the same DES helper, and each
 * turns any exception into a printed stack trace and a null result.
 */
package brasaria.tools.android.secret;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The platform's cipher: DES/ECB/PKCS5Padding with an 8 character key, as Base64 text.
 * A text that can't be encrypted or decrypted gives null.
 */
public class DK_CreateSecret {

	private static byte[] DES(int mode, byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the UTF-8 key. Extra bytes are ignored, and a
		// shorter key throws, which the callers turn into null.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes("UTF-8"))));
		return cipher.doFinal(data);
	}

	public static String EncryptByDESFromStringKey(String text, String key) {
		try {
			return Base64.encodeToString(DES(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8"), key), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String DecryptByDESFromStringKey(String text, String key) {
		try {
			return new String(DES(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
