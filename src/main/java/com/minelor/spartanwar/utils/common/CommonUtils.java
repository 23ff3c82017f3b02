/*
 * Static bridge between the game's native Lua layer and Android. It reports device, app and
 * network details, stores the chosen language, opens URLs and mail, calls the ad and analytics
 * libraries, and drives a web view. Native methods carry lifecycle and back-key events into Lua.
 * Work that touches views is posted to the UI thread. The alert and web-view helpers then block
 * the caller on GLThreadLock until the UI runnable sets isMainThreadFinished and notifies. Calls
 * into Lua are queued on the GL surface's thread. Every path reads the static
 * GameActivity.instance.
 */
package com.minelor.spartanwar.utils.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.alert.CustomAlertDialog;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.webview.WebViewUtils;
import com.melrevik.bravedynasty.R;
import com.melrevik.bravedynasty.ResourceIds;

import java.lang.reflect.Field;

public class CommonUtils {
    private static final String  TAG            = "CommonUtils";
    private static final boolean DEBUG          = true;

    /**
     * Sets up both native bridges; purge releases the same pair later, on the GL thread.
     */
    public static void init() {
        initJNI();
        initWebviewJNI();
    }

    /**
     * Kills the app's own process outright, so no further activity lifecycle callbacks run after
     * this call.
     */
    public static void killSelf() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static String getAppVersion() {
        DebugUtil.LogErr(TAG, String.format("getAppVersion %s ", DeviceInfo.getVersionName()));
        return DeviceInfo.getVersionName();
    }

    public static String getTimeZone() {
        return DeviceInfo.getTimeZone();
    }

    public static String getUDID() {
        return DeviceInfo.getUdid();
    }

    public static String getAndroidId() {
        return DeviceInfo.getAndroidId();
    }

    public static String getMacAddress() {
        // Colons become dashes, e.g. "aa:bb:cc" turns into "aa-bb-cc".
        return DeviceInfo.getMacAddress().replace(":", "-");
    }

    /**
     * Finds a public static int field of that name on ResourceIds by reflection and resolves it as
     * a string resource. An unknown name or any other failure is logged, and the method returns
     * "".
     */
    public static String getXMLStringByName(String name) {
        String value = "";
        try {

            Field field = ResourceIds.class.getField(name);

            if (field != null) {
                value = GameActivity.instance.getString(field.getInt(null));
            }

        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
        return value;
    }

    public static int getDragPixes() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        GameActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Scales a 6-pixel drag threshold, defined at 132 dpi, to the screen's vertical density
        // and truncates it; e.g. ydpi 320 gives 6 * 320 / 132 ≈ 14.5, so 14.
        int dragPixes = (int) (6F * displayMetrics.ydpi / 132F);
        DebugUtil.LogDebug(TAG,
                String.format("x.dpi: %f, y.dpi: %f, dragPixes: %d", displayMetrics.xdpi, displayMetrics.ydpi, dragPixes));
        return dragPixes;
    }

    public static String getGameName() {
        return DeviceInfo.getAppName();
    }

    public static String getDeviceLanguage() {
        return DeviceInfo.getLanguage();
    }

    public static int getAndroidDeviceMem() {
        // Clamps the long total to int range, so a value above Integer.MAX_VALUE returns
        // Integer.MAX_VALUE instead of wrapping negative in the cast.
        return (int) Math.min(DeviceInfo.getTotalMem(), Integer.MAX_VALUE);
    }

    public static void showExitGameDialog() {
        // showDialog must run on the UI thread, so it is posted there; GameActivity decides what
        // dialog id 1 builds.
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                GameActivity.instance.showDialog(1);
            }
        });
    }

    public static void showMoreApps() {
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                Chartboost.showMoreApps("Default");
            }
        });
    }

    public static void showInterstitial(final String pid) {
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                Chartboost.showInterstitial(pid);
            }
        });
    }

    /**
     * Formats the URL first, then opens it from a runnable posted to GameActivity.handler. Market
     * links go straight to their handler, and any other URL goes through a chooser titled with
     * open_url_tip.
     */
    public static void openURL(final String url) {
        if (DEBUG)
            DebugUtil.LogDebug(TAG, "openURL: " + url);
        final String formatUrl = ExtHttpConnection.formatUrl(url);
        GameActivity.handler.post(new Runnable() {
            public void run() {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(formatUrl));

                    if (formatUrl.indexOf("market://") != -1) {
                        GameActivity.instance.startActivity(intent);
                    } else {
                        GameActivity.instance.startActivity(Intent.createChooser(intent,
                                GameActivity.instance.getString(R.string.open_url_tip)));
                    }
                } catch (Exception e) {
                    // no market app: fall back to the Play Store web page
                    if (formatUrl.indexOf("market://") != -1) {
                        String webUrl = "http://play.google.com/store/apps/details?"
                                + formatUrl.substring("market://details?".length());
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                        GameActivity.instance.startActivity(Intent.createChooser(intent,
                                GameActivity.instance.getString(R.string.open_url_tip)));
                    } else {
                        DebugUtil.LogException(TAG, e);
                    }
                }
            }
        });
    }

    public static int getAndroidDeviceAvailMem() {
        // Same clamp as getAndroidDeviceMem, so an oversized available-memory value reads as
        // Integer.MAX_VALUE.
        return (int) Math.min(DeviceInfo.getAvailMem(), Integer.MAX_VALUE);

    }

    public static String getBundleIdentifier() {
        return DeviceInfo.getPackageName();
    }

    public static String getDeviceVersion() {
        return DeviceInfo.getDeviceVersion();
    }

    public static String getOSVersion() {
        return DeviceInfo.getOsVersion();
    }

    public static void disableIdleTimer(boolean flag) {
        // 1004 disables the idle timer, 1005 enables it again
        if (flag) {
            GameActivity.handler.sendEmptyMessage(1004);
        } else {
            GameActivity.handler.sendEmptyMessage(1005);
        }
    }

    /**
     * Returns 1 only when a Wi-Fi network exists and is connected; a missing NetworkInfo counts as
     * 0.
     */
    public static int isReachableWifi() {
        boolean isConnected = false;
        ConnectivityManager cm = DeviceInfo.getConnectManager();
        if (cm.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            NetworkInfo network = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (network != null) {
                isConnected = network.isConnected();
            }
        }
        return isConnected ? 1 : 0;
    }

    /**
     * Checks the mobile network first and consults Wi-Fi only when mobile is not connected; the
     * result is 1 if either one is connected, otherwise 0.
     */
    public static int isNetConnected() {
        boolean isConnected = false;
        if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_MOBILE)) {
            NetworkInfo network = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (network != null) {
                isConnected = network.isConnected();
            }
        }
        if (!isConnected) {
            if (ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
                NetworkInfo network = DeviceInfo.getConnectManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (network != null) {
                    isConnected = network.isConnected();
                }
            }
        }
        return isConnected ? 1 : 0;
    }

    // alertview
    static volatile boolean isMainThreadFinished = false;
    /**
     * Monitor object used by both sides of each handshake.
     */
    static String           GLThreadLock         = "";

    /**
     * Blocks only until the dialog has been shown, not until the user dismisses it. The dismissal
     * reaches Lua later through callLuaOnAlertViewCanceled with the same tag.
     */
    public static void showAlertView(final String message, final int tag) {
        isMainThreadFinished = false;
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (GLThreadLock) {
                    CustomAlertDialog dialog = new CustomAlertDialog(GameActivity.instance);
                    // A null message shows as empty text. The dialog is not cancelable, so the OK
                    // button is the only way it reports back.
                    dialog.setAlertTag(tag).setMessageTxt((message == null) ? "" : message)
                            .setPositiveBtn(GameActivity.instance.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reads the tag back from the dialog instance that was
                                    // clicked, not from the captured argument.
                                    final int alertTag = ((CustomAlertDialog) dialog).getAlertTag();
                                    // The Lua callback is queued on the GL thread, so it runs in
                                    // order with the other calls into native code.
                                    GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
                                        @Override
                                        public void run() {
                                            callLuaOnAlertViewCanceled(alertTag);
                                        }
                                    });
                                }
                            }).setCancelable(false);
                    dialog.show();
                    isMainThreadFinished = true;
                    GLThreadLock.notify();
                }
            }
        });
        // Waits until the UI runnable has shown the dialog; an interrupt is logged and the loop
        // keeps waiting.
        synchronized (GLThreadLock) {
            while (!isMainThreadFinished) {
                try {
                    GLThreadLock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * Returns true as soon as the chooser activity has been started; it says nothing about whether
     * any mail was sent.
     */
    public static boolean sendMail(String to, String subject, String content) {
        final Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_EMAIL, new String[] {
            to
        });
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, content);
        GameActivity.instance
                .startActivity(Intent.createChooser(email, GameActivity.instance.getString(R.string.send_mail_tip)));
        return true;
    }

    public static void setLocale(String languageCode) {
        DebugUtil.LogInfo(TAG, "from lua set language: " + languageCode);
        // Maps the Lua short code to the iOS-style code, e.g. "jp" becomes "ja", then hands it to
        // the two-argument overload for saving.
        String logicLanguageCode = LocaleUitls.getIOSLanguageCodeFromLua(languageCode);
        setLocale(GameActivity.instance, logicLanguageCode);

    }

    native static void callLuaOnAlertViewCanceled(int tag);

    native static void callLuaOnPause();

    native static void callLuaOnResume();

    native static boolean backKeyPressed();

    public native static void callLuaHandleWebViewURL(String url);

    private native static void initJNI();

    native static void releaseJNI();

    private native static void initWebviewJNI();

    native static void releaseWebviewJNI();

    public native static void restartGame();

    public static String getChannel() {
        return GameActivity.getChannel();
    }

    public static String getAppPath() {
        if (DataUtils.getSharedPreferences().getBoolean("KEY_UNNAGETIVE_DATA", false)) {
            // Builds the path under DataUtils' external cache directory.
            return DataUtils.getExternalCacheDir() + "/Tommy/BD/AppOriginalData";
        } else {
            return DataUtils.getExternalCacheDir() + "/Tommy/BD/AppOriginalData";
        }
    }

    public static String getDocPath() {
        if (DataUtils.getSharedPreferences().getBoolean("KEY_UNNAGETIVE_DATA", false)) {
            return DataUtils.getExternalCacheDir() + "/Tommy/BD/Documents";
        } else {

            return DataUtils.getExternalCacheDir() + "/Tommy/BD/Documents";
        }
    }

    public static void setLocale(Activity activity, String languageCode) {
        // Writes KEY_USER_SET_LANGUAGE only when the code differs from the one DataUtils currently
        // reports; an equal code is only logged.
        if (languageCode.equals(DataUtils.getGameSetLanguageCode())) {
            DebugUtil.LogWarn(TAG, String.format("Already set to language: %s, do nothing", languageCode));
        } else {
            DataUtils.saveStringValue("KEY_USER_SET_LANGUAGE", languageCode);
        }

    }

    // webview
    public static boolean createWebview(final String html, final int x, final int y, final int w, final int h) {
        // Blocks until WebViewUtils has created the view on the UI thread, using the same
        // handshake as showAlertView. The return value is always true once the wait ends.
        isMainThreadFinished = false;
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (GLThreadLock) {
                    WebViewUtils.createWebView(html, x, y, w, h);
                    isMainThreadFinished = true;
                    GLThreadLock.notify();
                }
            }

        });
        synchronized (GLThreadLock) {
            while (!isMainThreadFinished) {
                try {
                    GLThreadLock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
        return true;
    }

    public static void hideWebview(final boolean hide) {
        // Same blocking handshake: returns only after the show or hide change has run on the UI
        // thread.
        isMainThreadFinished = false;
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (GLThreadLock) {
                    WebViewUtils.hideWebView(hide);
                    isMainThreadFinished = true;
                    GLThreadLock.notify();
                }
            }
        });
        synchronized (GLThreadLock) {
            while (!isMainThreadFinished) {
                try {
                    GLThreadLock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    public static void destroyWebview() {
        // Same blocking handshake: returns only after the web view has been destroyed on the UI
        // thread.
        isMainThreadFinished = false;
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (GLThreadLock) {
                    WebViewUtils.destroyWebView();
                    isMainThreadFinished = true;
                    GLThreadLock.notify();
                }
            }
        });
        synchronized (GLThreadLock) {
            while (!isMainThreadFinished) {
                try {
                    GLThreadLock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    public static void moveWebview(final int x, final int y) {
        // Same blocking handshake: returns only after the move has been applied on the UI thread.
        isMainThreadFinished = false;
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                synchronized (GLThreadLock) {
                    WebViewUtils.moveWebView(x, y);
                    isMainThreadFinished = true;
                    GLThreadLock.notify();
                }
            }
        });
        synchronized (GLThreadLock) {
            while (!isMainThreadFinished) {
                try {
                    GLThreadLock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * Logs the error locally, then reports it to Flurry from the UI thread.
     */
    public static void addFlurryError(final String errorId, final String message, final String errorStr) {
        DebugUtil
                .LogDebug(TAG, String.format("addFlurryError, errorId: %s, message: %s, errorStr: %s", errorId, message,
                        errorStr));
        GameActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.onError(errorId, message, errorStr);
            }
        });

    }

    public static void runOnUiThread(Runnable runnable) {
        GameActivity.instance.runOnUiThread(runnable);
    }

    /**
     * Drops the runnable without running it when the GL surface view does not exist yet.
     */
    public static void runOnGLThread(Runnable runnable) {
        if (GameActivity.instance.glSurfaceView != null) {
            GameActivity.instance.glSurfaceView.queueEvent(runnable);
        }

    }

    public static void onLuaResume() {
        // Queued so the native resume call runs on the GL thread.
        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                callLuaOnResume();
            }
        });
    }

    public static void onLuaPause() {
        // Queued so the native pause call runs on the GL thread.
        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                callLuaOnPause();
            }
        });
    }

    public static void purge() {
        // Releases both native bridges on the GL thread, after any events already queued there.
        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
                releaseWebviewJNI();

            }
        });

    }

    /**
     * Asks Lua whether it handled the back key. When there is no activity or surface yet, the key
     * press is ignored.
     */
    public static void onBackKeyPressed() {
        if ((GameActivity.instance != null) && (GameActivity.instance.glSurfaceView != null)) {
            GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // A false result from Lua falls back to the activity's own handling. That
                    // fallback then runs on the GL thread, not the UI thread.
                    if (!backKeyPressed()) {
                        GameActivity.instance.onBackKeyNotHandled();
                    }
                }
            });

        }
    }

}
