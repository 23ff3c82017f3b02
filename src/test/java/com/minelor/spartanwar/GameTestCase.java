package com.minelor.spartanwar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts GameActivity as the launcher would and waits until the game data is unzipped and the
 * GL view is in the main layout. The engine stand-in logs each call under the tag GameEngine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected GameActivity activity;

    @Before
    public void startGame() {
        // Clearing the log first means engineCalls() holds only what this start of the game logs.
        ShadowLog.clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // setup() returns before the unzip ends, and glSurfaceView stays null until the GL view is
        // in the layout. Tests that touch the view right away would otherwise see null.
        waitUntil(() -> activity.glSurfaceView != null);
    }

    /** Runs the call on the GL thread, as the engine does, idling the UI thread meanwhile. */
    protected <T> T onGlThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // queueEvent only posts the task. It finishes later, on the GL thread.
        activity.glSurfaceView.queueEvent(task);
        // Polling through waitUntil keeps the main looper idling while the GL thread works. get()
        // then returns at once and rethrows any exception from the call, wrapped in an
        // ExecutionException.
        waitUntil(task::isDone);
        return task.get();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // The condition is checked before the deadline and before any idling, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives other threads time to run between polls instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The calls the engine stand-in has logged so far, such as "GL2JNILib.step()". */
    public static List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameEngine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits until the engine stand-in has logged the call and returns true. */
    public static boolean engineTold(String call) {
        waitUntil(() -> engineCalls().contains(call));
        // This only ever returns true. A call that never comes ends in the timeout AssertionError,
        // so the result can sit inside assertTrue.
        return true;
    }
}
