/*
 * Checks that GLThreadTask's reflective helpers run a target's named method on the GL thread
 * (immediately, with typed arguments, or after a delay) or on the main thread. It also checks that
 * an unknown method name produces exactly one logged NoSuchMethodException. Target records, under
 * each label it is given, the thread that ran note, and the test compares those recorded threads.
 */
package com.minelor.spartanwar.utils.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelor.spartanwar.GameTestCase;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GLThreadTaskTest extends GameTestCase {
    /** Records the thread each call ran on. */
    public static class Target {
        /**
         * Concurrent because note is called from the GL thread and the main thread; each label is
         * a key, so a label recorded twice counts once.
         */
        final Map<String, Thread> threads = new ConcurrentHashMap<>();

        public void note(String what) {
            threads.put(what, Thread.currentThread());
        }
    }

    @Test
    public void eachFormRunsTheNamedMethodOnItsThread() {
        Target target = new Target();
        Class[] types = {String.class};
        GLThreadTask.performSelectorOnGLThread(target, "note", "gl");
        GLThreadTask.performSelectorOnGLThread(target, "note", types, new Object[] {"gl typed"});
        GLThreadTask.performSelectorOnGLThreadAfterDelay(target, "note", 500, "gl later");
        GLThreadTask.performSelectorOnMainThread(target, "note", types, new Object[] {"main"});
        GLThreadTask.performSelectorOnGLThread(target, "noSuchMethod", "x");
        // Three of the four labelled calls complete without advancing the main looper; the unknown
        // method never adds an entry.
        waitUntil(() -> target.threads.size() == 3);
        // Advancing Robolectric's paused main looper by the 500 ms delay lets the remaining call
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> target.threads.size() == 4);

        assertSame(Looper.getMainLooper().getThread(), target.threads.get("main"));
        Thread gl = target.threads.get("gl");
        assertTrue(gl.getName().startsWith("GLThread"));
        assertSame(gl, target.threads.get("gl typed"));
        assertSame(gl, target.threads.get("gl later"));
        // The failure goes to the log under the GLThreadTask tag with the reflection exception
        // attached, rather than being thrown to the caller.
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("GLThreadTask").get(0);
        assertTrue(error.throwable instanceof NoSuchMethodException);
        assertEquals(1, ShadowLog.getLogsForTag("GLThreadTask").size());
    }
}
