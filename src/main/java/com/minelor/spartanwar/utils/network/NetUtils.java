/*
 * Static helpers that mostly forward to SecurityUtils for AES, URL, Base64 and MD5 work, plus
 * native setup and teardown. The native fuck() result is what SecurityUtils uses as the AES key
 * when none is given. init runs initJNI; purge releases native state later, by queueing releaseJNI
 * onto the GL view's event queue rather than running it on the caller's thread.
 */
package com.minelor.spartanwar.utils.network;

import android.util.Log;

import com.minelor.spartanwar.GameActivity;

public class NetUtils {
    private static final String TAG = "NetUtils";

    public native static String fuck();

    public static void init() {
        initJNI();
    }

    private native static void initJNI();

    static native void releaseJNI();

    public static String aesDefaultDecrypt(byte[] src){
        return SecurityUtils.aesDefaultDecrypt(src);
    }

    public static byte[] aesDecrypt(byte[] src, byte[] key, byte[] iv){
        return SecurityUtils.aesDecrypt(src, key, iv);
    }

    public static String aesDecryptFromBase64(byte[] src, String key){
        // The key's characters become bytes in the platform default charset; a null key throws
        // here, before SecurityUtils can catch anything.
        return SecurityUtils.aesDecryptFromBase64(src, key.getBytes());
    }

    public static String aesDefaultEncrypt(String src, String key) {
        Log.d(TAG, "NetUtils src: " + src);
        // A key longer than 32 characters keeps only its first 32. A 40-character key becomes a
        // 32-character one, while a 10-character key passes unchanged and then fails the 16/24/32
        // byte check.
        if (key != null && key.length() > 32)
            key = key.substring(0,32);
        return SecurityUtils.aesDefaultEncrypt(src, key);
    }

    public static byte[] aesEncrypt(byte[] src, byte[] key, byte[] iv) {
        return SecurityUtils.aesEncrypt(src, key, iv);
    }

    public static String urlEncode (String src) {
        return SecurityUtils.urlEncode(src);
    }
    public static String urlDecode (String src) {
        return SecurityUtils.urlDecode(src);
    }

    public static String md5Encode(String src) {
        return SecurityUtils.md5Encode(src);
    }

    public static String encodeBase64(String src){
        return SecurityUtils.encodeBase64(src);
    }

    // Native resources are released on the GL thread
    public static void purge() {
        // Needs GameActivity.instance and its glSurfaceView to be set when purge is called, or
        // this throws.
        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });
    }
}
