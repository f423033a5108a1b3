package magic;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible string encryption for stored secrets: AES over UTF-8 with a key made from the MD5 of
 * the given key, Base64 text. Bad input gives null.
 */
public class CryptoUtil {

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Md5Util.md5(key.getBytes("UTF-8")), "AES"));
        return cipher;
    }

    public static String encrypt(String text, String key) {
        if (TextUtils.isEmpty(text) || key == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String text, String key) {
        if (TextUtils.isEmpty(text) || key == null) {
            return null;
        }
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(out, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
