/*
 * Tests the local push path. NotificationUtils stores pushes and per-category switches, builds a
 * start intent of parallel content and time arrays, and starts or stops LocalNotificationService.
 * The service posts each due entry with a java.util.Timer and stops itself after the last.
 * Services are built by Robolectric controllers from those intents, and postings are read from the
 * shadow NotificationManager. The cases cover timing and ids, replacement by a later start,
 * posting without a running GameActivity, and how switches and past times decide whether the
 * service runs at all.
 */
package com.minelor.spartanwar.utils.notification;

import static android.app.Service.START_FLAG_REDELIVERY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.GameTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationServiceTest extends GameTestCase {
    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /** Starts the service with the intent, then destroys it (dropping its timer); true if it stopped itself. */
    private static boolean stopsAtOnce(Intent intent, int flags) {
        ServiceController<LocalNotificationService> c = Robolectric.buildService(LocalNotificationService.class, intent);
        // Start id 1 with the given flags; isStoppedBySelf is true only if the service called
        // stopSelf while handling the start.
        boolean stopped = shadowOf(c.create().startCommand(flags, 1).get()).isStoppedBySelf();
        c.destroy();
        return stopped;
    }

    /** The service's Timer runs on real time, so the pushes are one and two seconds ahead. */
    @Test
    public void postsEachFuturePushAtItsTimeAndStopsAfterTheLast() {
        long now = System.currentTimeMillis();
        NotificationUtils.addLocalPush("Farm built", now + 1000);
        NotificationUtils.addLocalPush("Army ready", now + 2000);
        // A past time is left out, so only two notifications appear in total.
        NotificationUtils.addLocalPush("Old news", now - 5000);
        NotificationUtils.setLocalPushSwitch("COMBAT", false);
        // With one category switched on, the service still starts and posts both future pushes.
        NotificationUtils.setLocalPushSwitch("BUILD", true);
        // Clearing earlier recorded starts makes getNextStartedService return the one from
        // startLocalPushService.
        shadowOf(activity).clearStartedServices();
        NotificationUtils.startLocalPushService();
        // Robolectric only records the start, so the service is built and started here from the
        // recorded intent.
        LocalNotificationService service = Robolectric.buildService(LocalNotificationService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1).get();

        // Nothing is posted before the first push is due.
        assertEquals(0, notifications().size());
        waitUntil(() -> notifications().size() == 1);
        assertTrue(System.currentTimeMillis() >= now + 1000);
        // Ids begin at 200 and rise by one per posting, and the title is fixed as Game.
        Notification first = notifications().getNotification(200);
        assertEquals("Game", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Farm built", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(shadowOf(service).isStoppedBySelf());

        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(System.currentTimeMillis() >= now + 2000);
        assertEquals("Army ready", notifications().getNotification(201).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notifications().size());

        NotificationUtils.stopLocalPushService();
        // Stopping the service also cancels the notifications it posted.
        assertEquals(0, notifications().size());
        assertEquals(LocalNotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    private Intent push(String content, long time) {
        return new Intent(activity, LocalNotificationService.class)
                .putExtra(LocalNotificationService.KEY_NOTIFICATION_CONTENTS, new String[] {content})
                .putExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES, new long[] {time});
    }

    /** A later start replaces the earlier schedule; neither posting needs a running game. */
    @Test
    public void aSecondStartReplacesTheFirstAndNoGameIsNeeded() {
        long now = System.currentTimeMillis();
        ServiceController<LocalNotificationService> c = Robolectric.buildService(LocalNotificationService.class,
                push("Old", now + 3000)).create().startCommand(0, 1);
        // A second start with id 2 and a new intent; the service stops after New, one second
        // ahead, so Old's three-second timer no longer counts.
        c.withIntent(push("New", now + 1000)).startCommand(0, 2);
        // Clearing the static instance shows posting works without a game; finally restores it for
        // later tests.
        GameActivity.instance = null;
        try {
            NotificationUtils.generateNotification(activity, "Hi", null);
            waitUntil(() -> shadowOf(c.get()).isStoppedBySelf());
        } finally {
            GameActivity.instance = activity;
        }
        c.destroy();
        // The two postings are Hi and New; Old would have made a third.
        assertEquals(2, notifications().size());
        assertEquals("New", notifications().getNotification(200).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void switchesAndPastEntriesDecideWhetherTheServiceRuns() {
        NotificationUtils.addLocalPush("Old news", System.currentTimeMillis() - 5000);
        // Only past entries exist, so no intent is built and nothing would start.
        assertNull(NotificationUtils.getStartLocalPushIntent());

        NotificationUtils.addLocalPush("Farm built", System.currentTimeMillis() + 60000);
        NotificationUtils.setLocalPushSwitch("BUILD", false);
        NotificationUtils.setLocalPushSwitch("COMBAT", false);
        // With both switches off, there is no intent even though a future push exists.
        assertNull(NotificationUtils.getStartLocalPushIntent());
        NotificationUtils.setLocalPushSwitch("COMBAT", true);
        Intent intent = NotificationUtils.getStartLocalPushIntent();
        // The intent carries only the future entry; the past one is dropped.
        assertEquals(1, intent.getLongArrayExtra(LocalNotificationService.KEY_NOTIFICATION_TIMES).length);

        // A redelivered start checks the switches again; a fresh one does not.
        assertFalse(stopsAtOnce(intent, START_FLAG_REDELIVERY));
        NotificationUtils.setLocalPushSwitch("COMBAT", false);
        assertTrue(stopsAtOnce(intent, START_FLAG_REDELIVERY));
        assertFalse(stopsAtOnce(intent, 0));
        NotificationUtils.cancelAllLocalPush();
        NotificationUtils.setLocalPushSwitch("BUILD", true);
        // After cancelAllLocalPush, no entries remain, so even with a switch on there is no
        // intent.
        assertNull(NotificationUtils.getStartLocalPushIntent());
    }
}
