/*
 * Drives the CommonUtils and ExtHttpConnection calls the engine makes off the UI thread and checks
 * what reaches the window, dialogs, started activities, analytics log and ad SDK. Two helpers run
 * a call on a thread of its own. offUiThread waits while idling the main looper, so posted work
 * completes. offUiThreadNoIdle only joins, leaving posted work queued, so a test can show it was
 * posted to the UI thread rather than run on the caller's. Results are read back through
 * Robolectric shadows and the engine's logged calls.
 */
package com.minelor.spartanwar.utils.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.flurry.sdk.cy;
import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The calls the engine makes from its GL thread that reach the screen or the system. */
public class EngineUiCallsTest extends GameTestCase {
    /** Runs the call on a thread of its own, idling the main looper until it returns and after. */
    private static void offUiThread(Runnable call) {
        // waitUntil idles the main looper while it waits, so a call that blocks on UI-thread work
        // still returns; the idle afterwards runs whatever it posted last.
        Thread thread = new Thread(call);
        thread.start();
        waitUntil(() -> !thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertShowsTheMessageAndOkSendsTheTagBack() {
        // The second case shows that a null message appears as empty text.
        String[] messages = {"Server busy", null};
        int[] tags = {7, 9};
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Taken before the call, so the check below proves a new dialog appeared.
            Dialog before = ShadowDialog.getLatestDialog();
            offUiThread(() -> CommonUtils.showAlertView(messages[n], tags[n]));
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotEquals(before, alert);
            assertTrue(alert.isShowing());
            assertEquals(n == 0 ? "Server busy" : "", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // OK hands the alert's own tag back to the engine, 7 for the first alert and 9 for the
            // second.
            assertTrue(engineTold("CommonUtils.callLuaOnAlertViewCanceled(" + tags[n] + ")"));
        }
    }

    @Test
    public void backKeyTheEngineLeavesOpensTheExitDialog() {
        // The dialog left from unzipping at startup, kept so the exit dialog can be shown to be
        // new.
        Dialog unzip = ShadowDialog.getLatestDialog();
        offUiThread(CommonUtils::showExitGameDialog);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(unzip, exit);
        assertEquals("Do you want to exit the game?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses; the activity keeps running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        // The back key goes to the engine first, whose handler shows the exit dialog again; the
        // positive button then finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(engineTold("CommonUtils.backKeyPressed()"));
        waitUntil(exit::isShowing);
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Takes the next started activity, checks that it is a chooser with the given title and
     * returns the intent it wraps.
     */
    private Intent chosen(String title) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void linksOpenThroughAChooserOrTheStore() {
        offUiThread(() -> CommonUtils.openURL("https://a.example/news"));
        assertEquals("https://a.example/news", chosen("Open with").getDataString());
        offUiThread(() -> ExtHttpConnection.openURL("b.example/help"));
        assertEquals("http://b.example/help", chosen("Open with").getDataString());
        offUiThread(() -> CommonUtils.openURL("market://details?id=com.a"));
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, direct.getAction());
        assertEquals("market://details?id=com.a", direct.getDataString());

        // no app takes market://: the Play Store web page for the same query
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        offUiThread(() -> CommonUtils.openURL("market://details?id=com.b"));
        assertEquals("http://play.google.com/store/apps/details?id=com.b", chosen("Open with").getDataString());
        offUiThread(() -> ExtHttpConnection.openURL("market://details?id=com.c"));
        assertEquals("http://play.google.com/store/apps/details?id=com.c", chosen("Open with").getDataString());
    }

    @Test
    public void mailGoesToASendChooserWithItsExtras() {
        // The second mail shows that an empty body is still sent as EXTRA_TEXT.
        String[][] mails = {{"a@b.example", "Bug", "It broke"}, {"c@d.example", "Hi", ""}};
        for (String[] m : mails) {
            offUiThread(() -> CommonUtils.sendMail(m[0], m[1], m[2]));
            Intent send = chosen("Send mail with");
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertArrayEquals(new String[] {m[0]}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals(m[1], send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals(m[2], send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void idleTimerKeepsTheScreenOnThenLetsItSleep() {
        // true sets FLAG_KEEP_SCREEN_ON on the activity's window and false clears it.
        offUiThread(() -> CommonUtils.disableIdleTimer(true));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);
        offUiThread(() -> CommonUtils.disableIdleTimer(false));
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    /** Runs the call on a thread of its own and waits for it without idling the main looper. */
    private static void offUiThreadNoIdle(Runnable call) throws InterruptedException {
        // Only joins, so anything the call posted to the main looper stays queued until the test
        // idles it.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    @Test
    public void flurryTakesEachErrorOnTheUiThread() throws Exception {
        // Flurry's own log, turned up to verbose with its module lines (its logger in 12.13.0)
        cy.b();
        cy.a(Log.VERBOSE);
        cy.a(true);
        // Both calls return before the main looper has run. isIdle being false shows their work is
        // queued there. The errors appear in Flurry's log only once waitUntil idles it, and no
        // "Invalid call to onError" line may appear.
        offUiThreadNoIdle(() -> CommonUtils.addFlurryError("LuaError", "lua error", "stack"));
        offUiThreadNoIdle(() -> CommonUtils.addFlurryError("NetError", "no network", "timeout"));
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        for (String name : new String[] {"LuaError", "NetError"}) {
            waitUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Adding frame ANALYTICS_ERROR")
                    && l.msg.contains("\"fl.error.name\":\"" + name + "\"")));
        }
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Invalid call to onError")));
    }

    @Test
    public void adsShowThroughTheAdSdkOnTheUiThread() throws Exception {
        // The game's own start must already have started Chartboost.
        assertTrue(Chartboost.isStarted());
        String[] calls = {"moreApps:Default", "interstitial:level_end", "interstitial:shop"};
        for (String call : calls) {
            // The text after the colon is the location passed to showInterstitial; moreApps is
            // expected under Default.
            String pid = call.substring(call.indexOf(':') + 1);
            offUiThreadNoIdle(call.startsWith("moreApps") ? CommonUtils::showMoreApps : () -> CommonUtils.showInterstitial(pid));
            // lastShown changes only after the looper idles, which shows that each ad is shown
            // from the UI thread.
            assertNotEquals(call, Chartboost.lastShown());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(call, Chartboost.lastShown());
        }
    }
}
