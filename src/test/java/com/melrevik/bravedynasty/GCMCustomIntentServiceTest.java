/*
 * Robolectric tests that drive the GCM intent service with the broadcasts the GCM host sends, on
 * the activity set up by GameTestCase. They check that the registration id is stored, that
 * messages become notifications, how deleted-message counts, unregister callbacks and error codes
 * are handled, the re-registration after SERVICE_NOT_AVAILABLE, and what the push dialog's OK
 * button does.
 */
package com.melrevik.bravedynasty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.utils.notification.NotificationUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class GCMCustomIntentServiceTest extends GameTestCase {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Broadcasts as the GCM host does and runs the service the receiver starts until it stops. */
    private void deliver(String action, String... extras) {
        Intent host = new Intent(action).addCategory(activity.getPackageName());
        // Extras come as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            host.putExtra(extras[i], extras[i + 1]);
        }
        // Clearing first makes getNextStartedService return the service this broadcast started,
        // not one left over from an earlier step.
        shadowOf(activity).clearStartedServices();
        activity.sendBroadcast(host);
        // Idling the main looper lets the receiver run and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        GCMCustomIntentService service = Robolectric.buildService(GCMCustomIntentService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();
        // The service's work finishes off the test thread, so the test waits until the service
        // stops itself.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // Idling again runs anything the service posted to the main thread, such as dialogs,
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sender of the registration request the game sent to the GCM host. */
    private String registerSender() {
        // get() fails the test if no REGISTER request was started.
        return shadowOf(activity).getAllStartedServices().stream().filter(i -> "com.google.android.c2dm.intent.REGISTER"
                .equals(i.getAction())).findFirst().get().getStringExtra("sender");
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GCMCustomIntentService");
        // Throws if nothing has been logged under this tag.
        return logs.get(logs.size() - 1).msg;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registersAndTurnsMessagesIntoNotifications() {
        // Checked before any delivery, so the registration request was sent while the activity
        // started.
        assertEquals("000000000000", registerSender());

        deliver(REGISTRATION, "registration_id", "reg-42");
        assertEquals("reg-42", GCMRegistrar.getRegistrationId(activity));

        // The markup is stripped, so "<b>Gold</b> doubled" shows as "Gold doubled".
        deliver(RECEIVE, "message", "<b>Gold</b> doubled", "url", "http://127.0.0.1/news");
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gold doubled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("http://127.0.0.1/news", shadowOf(n.contentIntent).getSavedIntent().getDataString());

        // A deleted_messages delivery only logs its count.
        deliver(RECEIVE, "message_type", "deleted_messages", "total_deleted", "3");
        assertEquals("Received deleted messages notification, deleted count: 3", lastLog());
    }

    @Test
    public void unregistrationErrorsAndThePushDialogFollowTheirRules() {
        // While the device is not marked as registered on the server, the unregister callback is
        // only logged; once marked, the same callback clears the flag.
        deliver(REGISTRATION, "unregistered", "x");
        assertEquals("Ignoring unregister callback", lastLog());
        GCMRegistrar.setRegisteredOnServer(activity, true);
        deliver(REGISTRATION, "unregistered", "x");
        assertFalse(GCMRegistrar.isRegisteredOnServer(activity));

        deliver(REGISTRATION, "error", "ACCOUNT_MISSING");
        assertEquals(activity.getString(R.string.dialog_msg_gcm_error_account_missing), dialogMessage());
        deliver(REGISTRATION, "error", "AUTHENTICATION_FAILED");
        assertEquals(activity.getString(R.string.dialog_msg_gcm_error_authentication_failed), dialogMessage());
        // After the reset, the assertNull below shows that neither INVALID_SENDER nor a suppressed
        // error showed a dialog.
        ShadowAlertDialog.reset();
        deliver(REGISTRATION, "error", "INVALID_SENDER");
        GCMCustomIntentService.suppressErrors = true;
        try {
            deliver(REGISTRATION, "error", "ACCOUNT_MISSING");
        } finally {
            // Restoring the static flag keeps it from leaking into other tests.
            GCMCustomIntentService.suppressErrors = false;
        }
        assertEquals("Received error: ACCOUNT_MISSING", lastLog());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        deliver(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
        shadowOf(activity).clearStartedServices();
        // The re-registration is delayed on the main looper; clearing started services first
        // ensures the REGISTER found below comes from this retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("000000000000", registerSender());

        // OK opens the url; without one it starts the game only when none runs.
        NotificationUtils.createAlertDialog(activity, "Hi", "http://127.0.0.1/news").show();
        clickOk();
        assertEquals("http://127.0.0.1/news", shadowOf(activity).getNextStartedActivity().getDataString());
        // A blank url counts as no url, and with a game instance present nothing is started.
        NotificationUtils.createAlertDialog(activity, "Hi", " ").show();
        clickOk();
        assertNull(shadowOf(activity).getNextStartedActivity());
        GameActivity.instance = null;
        // Clicks the same dialog again with no game instance, which starts GameActivity.
        clickOk();
        GameActivity.instance = activity;
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
