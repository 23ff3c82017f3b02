/*
 * Checks the device and app facts the engine reads through CommonUtils and DeviceInfo under
 * Robolectric's default device. A test that changes a source of those facts calls
 * DeviceInfo.init() again before reading: the Android ID, the memory info or the screen
 * qualifiers. Network, string and language checks go straight to CommonUtils, DataUtils and
 * LocaleUitls.
 */
package com.minelor.spartanwar.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DeviceFactsTest extends GameTestCase {
    @Test
    public void engineReadsTheDeviceAndAppFacts() throws Exception {
        // The ID is written first and init rerun so both getAndroidId and getUDID see it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        DeviceInfo.init();
        assertEquals("1.0", CommonUtils.getAppVersion());
        assertEquals("com.melrevik.bravedynasty", CommonUtils.getBundleIdentifier());
        assertEquals("Game", CommonUtils.getGameName());
        assertEquals(Build.VERSION.RELEASE, CommonUtils.getOSVersion());
        assertEquals(Build.BRAND + "_" + Build.MODEL + "_" + Build.PRODUCT, CommonUtils.getDeviceVersion());
        assertEquals(TimeZone.getDefault().getID(), CommonUtils.getTimeZone());
        assertEquals("a1b2c3", CommonUtils.getAndroidId());
        // The expected UDID is the MD5 of the Android ID followed by Build.SERIAL as UTF-8,
        // printed as 32 zero-padded hex digits. It is compared in lower case.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("a1b2c3" + Build.SERIAL).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), CommonUtils.getUDID().toLowerCase());
        assertEquals("02-00-00-00-00-00", CommonUtils.getMacAddress());
        assertEquals(7, CommonUtils.getDragPixes()); // 6 * 160 dpi / 132
        assertEquals("en", CommonUtils.getDeviceLanguage());
        assertEquals("GooglePlay", CommonUtils.getChannel());
        // the engine is told these folders and finds its data there
        assertEquals(DeviceInfo.getAppPath(), CommonUtils.getAppPath());
        assertEquals(DeviceInfo.getDocPath(), CommonUtils.getDocPath());
        assertTrue(new File(CommonUtils.getAppPath(), "config.lua").isFile());
        // With Robolectric's default connectivity the engine sees a network but no Wi-Fi.
        assertEquals(0, CommonUtils.isReachableWifi());
        assertEquals(1, CommonUtils.isNetConnected());
        // 320x470 portrait: the 640x960 stage
        assertEquals(0.5f, DeviceInfo.getWidthScale(), 1e-6);
        assertEquals(470f / 960, DeviceInfo.getHeightScale(), 1e-6);
    }

    @Test
    public void memoryFiguresAreHeldAtTheIntRange() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes (3 GiB) is past Integer.MAX_VALUE, so the int getter returns MAX_VALUE;
        // 300 << 20 = 314572800 fits and comes back as is.
        info.availMem = 3L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        DeviceInfo.init();
        assertEquals(Integer.MAX_VALUE, CommonUtils.getAndroidDeviceAvailMem());
        info.availMem = 300L << 20;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        DeviceInfo.init();
        assertEquals(314572800, CommonUtils.getAndroidDeviceAvailMem());
        // the total is the machine's own, from /proc/meminfo
        assertTrue(DeviceInfo.getTotalMem() > 0);
        // The total is capped the same way.
        assertEquals(Math.min(DeviceInfo.getTotalMem(), Integer.MAX_VALUE), CommonUtils.getAndroidDeviceMem());
    }

    @Test
    public void netChecksTryMobileThenWifi() {
        // Mobile down with Wi-Fi up still counts as connected; with Wi-Fi down as well both checks
        // return 0.
        ConnectivityManager cm = DeviceInfo.getConnectManager();
        setNet(cm, ConnectivityManager.TYPE_MOBILE, false);
        setNet(cm, ConnectivityManager.TYPE_WIFI, true);
        assertEquals(1, CommonUtils.isNetConnected());
        assertEquals(1, CommonUtils.isReachableWifi());
        setNet(cm, ConnectivityManager.TYPE_WIFI, false);
        assertEquals(0, CommonUtils.isNetConnected());
        assertEquals(0, CommonUtils.isReachableWifi());
    }

    /**
     * Arguments are the detailed state, the type, subtype 0, available true and the connected
     * flag.
     */
    private static void setNet(ConnectivityManager cm, int type, boolean connected) {
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected));
    }

    @Test
    public void stageFollowsTheScreenShapeInEitherOrientation() {
        // Landscape 1280×720 dp gives widths over 1136 and heights over 640; portrait 768×1024 dp
        // gives exactly 1 on both axes.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp");
        DeviceInfo.init();
        assertEquals(1280f / 1136, DeviceInfo.getWidthScale(), 1e-6);
        assertEquals(720f / 640, DeviceInfo.getHeightScale(), 1e-6);
        RuntimeEnvironment.setQualifiers("w768dp-h1024dp");
        DeviceInfo.init();
        assertEquals(1f, DeviceInfo.getWidthScale(), 1e-6);
        assertEquals(1f, DeviceInfo.getHeightScale(), 1e-6);
    }

    @Test
    public void stringsByNameComeFromThePinnedIds() {
        assertEquals("Do you want to exit the game?", CommonUtils.getXMLStringByName("dialog_msg_exit_game"));
        assertEquals("OK", CommonUtils.getXMLStringByName("ok"));
        // An unknown name yields an empty string rather than an exception.
        assertEquals("", CommonUtils.getXMLStringByName("no_such_string"));
    }

    @Test
    public void engineSetsTheGameLanguage() {
        // cn maps to zh_Hans, jp to ja and an unknown code to en. Setting en afterwards logs that
        // it is already set, so the language kept after "xx" is the mapped en.
        String[][] cases = {{"cn", "zh_Hans"}, {"jp", "ja"}, {"xx", "en"}};
        for (String[] c : cases) {
            CommonUtils.setLocale(c[0]);
            assertEquals(c[1], DataUtils.getGameSetLanguageCode());
        }
        CommonUtils.setLocale("en");
        assertTrue(ShadowLog.getLogsForTag("CommonUtils").stream()
                .anyMatch(l -> l.msg.equals("Already set to language: en, do nothing")));
    }

    @Test
    public void languageMappingFallsBackToEnglishAndTheChineseResource() {
        // Codes from Lua are case-sensitive: zh gives zh_Hant and CN falls back to en, as does an
        // empty code. Codes from Java accept ZH for zh_Hans and pass fr through.
        assertEquals("zh_Hant", LocaleUitls.getIOSLanguageCodeFromLua("zh"));
        assertEquals("en", LocaleUitls.getIOSLanguageCodeFromLua("CN"));
        assertEquals("en", LocaleUitls.getIOSLanguageCodeFromLua(""));
        assertEquals("zh_Hans", LocaleUitls.getIOSLanguageCodeFromJava("ZH"));
        assertEquals("fr", LocaleUitls.getIOSLanguageCodeFromJava("fr"));
    }
}
