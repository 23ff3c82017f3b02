/*
 * Static AES (PKCS7 padding), Base64, URL and MD5 helpers that log failures through DebugUtil
 * instead of throwing. The string-level helpers convert text and call the byte-level
 * aesEncrypt/aesDecrypt with a new 16-byte IV, which selects CBC mode. When no key is given, the
 * key comes from NetUtils.fuck(). On failure the byte methods return null and the string methods
 * return "".
 */
package com.minelor.spartanwar.utils.network;

import android.util.Base64;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
    private static final String TAG = "SecurityUtils";

    public static String aesDefaultDecrypt(byte[] src) {
        String decryptedStr = "";
        try {
            // If aesDecrypt fails it returns null, and building a String from null throws
            // NullPointerException; that is caught, so the result stays "".
            decryptedStr = new String(aesDecrypt(src, NetUtils.fuck().getBytes(), new byte[16]), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG, e);
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG, e);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        // A decrypted text of exactly "null" is also turned into "", so callers cannot tell it
        // apart from a failure.
        if (decryptedStr.equals("null"))
            decryptedStr = "";
        return decryptedStr;
    }

    public static String aesDecryptFromBase64(byte[] src, byte[] key) {
        String decryptedStr = "";
        try {
            // src holds Base64 text, which is decoded first; malformed Base64 throws and is caught
            // below.
            byte[] decoded = Base64.decode(src, Base64.DEFAULT);
            decryptedStr = new String(aesDecrypt(decoded, key, new byte[16]), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG, e);
        } catch (NullPointerException e) {
            DebugUtil.LogException(TAG, e);
        }  catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        if (decryptedStr.equals("null"))
            decryptedStr = "";
        return decryptedStr;
    }

    public static byte[] aesDecrypt(byte[] src, byte[] key, byte[] iv) {
        // AES needs a 16-, 24- or 32-byte key. A 20-byte key is logged and gives null without any
        // attempt to decrypt.
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            DebugUtil.LogErr(TAG, "key's bit length is not 128/192/256");
        }
        else if (iv != null && iv.length != 16) {
            DebugUtil.LogErr(TAG, "iv's bit length is not 16");
        }
        else {
            try {
                SecretKeySpec sKeySpec;
                Cipher c;
                // A non-null IV selects CBC, and a null IV selects ECB.
                if (iv != null) {
                    sKeySpec = new
                            SecretKeySpec(key, "AES/CBC/PKCS7Padding");

                    c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    c.init(Cipher.DECRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
                }
                else {
                    sKeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");

                    c = Cipher.getInstance("AES/ECB/PKCS7Padding");
                    c.init(Cipher.DECRYPT_MODE, sKeySpec);
                }
                // A wrong key or a corrupt last block makes doFinal throw a padding error, which
                // is logged, and null is returned.
                return c.doFinal(src);
            } catch (Exception e){
                DebugUtil.LogException(TAG, e);
            }
        }
        return null;
    }

    public static String aesDefaultEncrypt(String src, String key){
        String encryptString = "";
        // A null or empty key falls back to the native key.
        if (key == null || key.length() == 0)
            key = NetUtils.fuck();
		try {
			// Both strings are turned into bytes in the default charset, so the key must come to
			// exactly 16, 24 or 32 bytes, not characters.
			byte[] encrypted = aesEncrypt(src.getBytes(), key.getBytes(), new byte[16]);
            encryptString = Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // URL-encoding escapes the Base64 symbols, e.g. "+" becomes "%2B" and "=" becomes
            // "%3D", so the text can go into a query string.
            encryptString = urlEncode(encryptString);
		} catch (NullPointerException e) {
            DebugUtil.LogException(TAG, e);
		} catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        if (encryptString.equals("null"))
            encryptString = "";
        return encryptString;
    }

    public static byte[] aesEncrypt(byte[] src, byte[] key, byte[] iv) {
        byte[] result = null;
        // Same key and IV rules as aesDecrypt, but a rejected key or IV returns null without
        // logging.
        if (key != null && (key.length == 16 || key.length == 24 || key.length == 32)) {
            if (iv == null || iv.length == 16) {
                try {
                    SecretKeySpec sKeySpec;
                    Cipher c;
                    if (iv != null) {
                        sKeySpec = new
                                SecretKeySpec(key, "AES/CBC/PKCS7Padding");

                        c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        c.init(Cipher.ENCRYPT_MODE, sKeySpec, new IvParameterSpec(iv));
                    }
                    else {
                        sKeySpec = new SecretKeySpec(key, "AES/ECB/PKCS7Padding");

                        c = Cipher.getInstance("AES/ECB/PKCS7Padding");
                        c.init(Cipher.ENCRYPT_MODE, sKeySpec);
                    }

                    result = c.doFinal(src);
                } catch (Exception e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
        return result;
    }

    public static String urlEncode(String src) {
        String encodeString = src;
        try {
            // Uses the platform default charset, and a space becomes "+".
            encodeString = URLEncoder.encode(encodeString);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return encodeString;
    }
    public static String urlDecode(String src) {
        String decodeString = src;
        try {
            // A malformed "%" sequence throws; it is caught, and the input is returned unchanged.
            decodeString = URLDecoder.decode(decodeString);
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return decodeString;
    }

    public static String encodeBase64(String src) {
        return Base64.encodeToString(src.getBytes(), Base64.NO_WRAP);
    }

    public static String md5Encode(String src) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
            // Gives "" if no MD5 digest is available.
            return "";
        }
        byte[] digest = md5.digest(src.getBytes(StandardCharsets.UTF_8));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Masking turns the signed byte into 0..255, e.g. (byte) -1 becomes 255, which is
            // "ff".
            int intValue = digest[i] & 0xff;
            // Values below 16 get a leading zero, e.g. 10 becomes "0a", so the 16-byte digest
            // always gives 32 hex characters.
            if (intValue < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(intValue));
        }
        return sb.toString().toUpperCase();
    }
}
