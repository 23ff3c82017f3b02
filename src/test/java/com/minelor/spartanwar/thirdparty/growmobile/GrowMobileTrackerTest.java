/*
 * Checks the install-referrer receiver and the tracker's open requests against a local HTTP
 * server. The overridden startGame does several things before the game starts: it starts the
 * server, points the tracker's static trackingUrl at it through reflection and drops any tracker
 * left from an earlier start. It also sets an Android ID and broadcasts a referrer, so the first
 * open request carries that ID and referrer. The server's handler thread fills requests while the
 * test thread reads it, hence a copy-on-write list. stopServer stops the server and puts the saved
 * URL back.
 */
package com.minelor.spartanwar.thirdparty.growmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.minelor.spartanwar.GameTestCase;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GrowMobileTrackerTest extends GameTestCase {
    private static final String REFERRER = "com.android.vending.INSTALL_REFERRER";
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * The trackingUrl found before this test, which stopServer writes back.
     */
    private Object defaultUrl;

    /**
     * Swaps a GrowMobileTracker field by reflection and returns its previous value. Pass null as
     * owner for static fields. A null value leaves the field as it was, which turns the call into
     * a plain read, as the executor lookup below uses.
     */
    private static Object field(Object owner, String name, Object value) throws Exception {
        Field f = GrowMobileTracker.class.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(owner);
        f.set(owner, value == null ? old : value);
        return old;
    }

    /**
     * Sends the referrer as the "referrer" extra of a broadcast, then idles the main looper so the
     * receivers have run before the caller checks anything.
     */
    private static void refer(String action, String referrer) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs with a referrer, points the tracker at a local server, then starts the game. */
    @Before
    @Override
    public void startGame() {
        try {
            // Port 0 lets the system pick a free loopback port, read back below to build the
            // tracker's URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The context also takes paths below /tracking, such as /tracking/open; a response
            // length of -1 sends the 200 with no body.
            server.createContext("/tracking", ex -> {
                requests.add(ex.getRequestURI().toString());
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            server.start();
            defaultUrl = field(null, "trackingUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/tracking");
            // A tracker built by an earlier start is stopped and dropped, so the game start below
            // builds a new one whose requests go to this server.
            if (GrowMobileTracker.instance != null) {
                ((ScheduledExecutorService) field(GrowMobileTracker.instance, "executor", null)).shutdownNow();
                GrowMobileTracker.instance = null;
            }
            // A last open time of zero keeps the throttle from holding back the open request the
            // start sends.
            field(null, "lastOpenTime", 0L);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Percent-encoded referrer with utm_source, click_id and partner_req_id; the first test
        // shows that only the last two are saved.
        refer(REFERRER, "utm_source%3Dplay%26click_id%3Dc-1%26partner_req_id%3D42");
        super.startGame();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
        field(null, "trackingUrl", defaultUrl);
    }

    @Test
    public void referrerKeepsClickIdAndRequestIdOnly() {
        String saved = "{partner_req_id=partner_req_id:42, click_id=c-1}";
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(saved, app.getSharedPreferences("grow_mobile_install_receiver", 0).getAll().toString());
        // A broadcast with another action, handed straight to onReceive, and two later referrers
        // under the real action must all leave the map saved from the install referrer unchanged.
        new GrowMobileInstallReceiver().onReceive(app, new Intent("com.example.OTHER").putExtra("referrer", "click_id%3Dx"));
        refer(REFERRER, "");
        refer(REFERRER, "click_id%3Da%3Db%26x_req_id");
        assertEquals(saved, app.getSharedPreferences("grow_mobile_install_receiver", 0).getAll().toString());
    }

    @Test
    public void startSendsTheSignedOpenRequest() throws Exception {
        // Polls for up to 400 × 50 ms, 20 seconds, because the open request is sent from the
        // tracker's executor rather than this thread.
        for (int i = 0; i < 400 && requests.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Three checks cover the start, a middle stretch and the end of the query, ending with the
        // click_id and partner_req_id saved from the referrer.
        String open = requests.get(0);
        assertTrue(open, open.startsWith("/tracking/open?app_key=placeholder-key&android_id=a1b2c3d4e5f60718"
                + "&android_id_md5=6d7e9146fdc6416658b5e148489e7172&android_id_sha1=63b642923568a42f9247afc1768ea95c72a4d588&"));
        assertTrue(open, open.contains("&model=robolectric&system=15&language=en&country=US&locale=en_US"
                + "&signature=360d5a0f247ec16b84aa4fd759a455272b7bd952&gaid=unknown&"));
        assertTrue(open, open.endsWith("&screen_size=normal&screen_format=normal&screen_density=medium"
                + "&screen_width=320&screen_height=470&click_id=c-1&install_referrer=partner_req_id%3A42"));
    }

    @Test
    public void opensAreThrottledAndFailuresRetriedWithGrowingDelay() throws Exception {
        GrowMobileTracker tracker = GrowMobileTracker.instance;
        List<Long> delays = new ArrayList<>();
        // The executor is replaced by one whose schedule only records the delay and returns null.
        // Each request the tracker would send is therefore counted without running. The previous
        // executor is shut down and awaited so the startup open cannot run alongside the counting.
        ScheduledExecutorService started = (ScheduledExecutorService) field(tracker, "executor",
                new ScheduledThreadPoolExecutor(1) {
                    @Override
                    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                        delays.add(delay);
                        return null;
                    }
                });
        started.shutdownNow();
        assertTrue(started.awaitTermination(20, TimeUnit.SECONDS));
        // With the last open 299 s ago trackOpen schedules nothing; at 301 s it schedules one, so
        // the throttle window ends between the two.
        field(null, "lastOpenTime", System.currentTimeMillis() - 299000);
        GrowMobileTracker.trackOpen();
        assertEquals(0, delays.size());
        field(null, "lastOpenTime", System.currentTimeMillis() - 301000);
        GrowMobileTracker.trackOpen();
        assertEquals(1, delays.size());

        // Binding port 0 and then closing the socket leaves a port with nothing listening, so each
        // RequestTask below fails to connect.
        ServerSocket socket = new ServerSocket(0);
        field(null, "trackingUrl", "http://127.0.0.1:" + socket.getLocalPort());
        socket.close();
        delays.clear();
        // With pendingCount 5, each failed run schedules a retry, after 4 and then 8. With 6, the
        // failure schedules nothing and the count drops to 5.
        tracker.pendingCount = 5;
        new RequestTask(tracker, "open", "").run();
        new RequestTask(tracker, "open", "").run();
        assertEquals("[4, 8]", delays.toString());
        tracker.pendingCount = 6;
        new RequestTask(tracker, "open", "").run();
        assertEquals(2, delays.size());
        assertEquals(5, tracker.pendingCount);
        // Each further failure doubles retryDelay from 32 up to 512, where it stays; a success
        // sets it back to 4.
        for (int delay = 32; delay <= 512; delay *= 2) {
            tracker.updateRetryDelay(false);
            assertEquals(delay, tracker.retryDelay);
        }
        tracker.updateRetryDelay(false);
        assertEquals(512, tracker.retryDelay);
        tracker.updateRetryDelay(true);
        assertEquals(4, tracker.retryDelay);
    }
}
