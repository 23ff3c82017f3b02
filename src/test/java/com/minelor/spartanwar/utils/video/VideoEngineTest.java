/*
 * Exercises VideoEngine's full-screen movies over the game's GL surface with Robolectric's shadow
 * MediaPlayer. Calls are made on the GL thread as the game makes them, then the main looper is
 * idled so the UI work they posted runs before assertions. Setup writes a movie file and maps
 * every opened file descriptor to the media source named in source, so each test chooses what the
 * player sees, either a 10-second movie or a prepare failure. Across the tests, the GL surface is
 * hidden while a movie shows and visible again, with isMovieFinished true, once it ends, is
 * skipped or stopped, or cannot play.
 */
package com.minelor.spartanwar.utils.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageButton;

import com.minelor.spartanwar.GameTestCase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

public class VideoEngineTest extends GameTestCase {
    /**
     * Path of the file written in setup.
     */
    private String movie;
    /**
     * Name the descriptor transform returns for every opened file; a test changes it to switch
     * what the next file plays.
     */
    private String source = "intro";
    /**
     * Shadow of the most recently created player, set by the create listener.
     */
    private ShadowMediaPlayer player;

    @Before
    public void makeMovie() throws Exception {
        File file = new File(activity.getCacheDir(), "intro.mp4");
        // VideoEngine refuses a missing path, so a file must exist; what plays is decided by the
        // source mapping, not by these bytes.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        movie = file.getPath();
        // The player opens the file itself: every descriptor stands for the source named in
        // source, by default this 10-second movie.
        DataSource.setFileDescriptorTransform((fd, offset) -> source);
        // A 10000 ms duration with no preparation delay, so the movie starts at once and completes
        // after ten seconds of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro"), new MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    /** Runs the call on the GL thread, then lets the UI thread run what it posted. */
    private void onGlThread(Runnable call) throws Exception {
        // Executors.callable wraps the runnable as a Callable returning null, for the GL-thread
        // overload.
        onGlThread(Executors.callable(call));
        // Runs the view changes the GL call posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main layout's child of that type, or null. */
    private <T extends View> T child(Class<T> type) {
        // Returns the first child of the type, so it assumes at most one such view is shown.
        for (int i = 0; i < activity.getMainLayout().getChildCount(); i++) {
            if (type.isInstance(activity.getMainLayout().getChildAt(i))) {
                return type.cast(activity.getMainLayout().getChildAt(i));
            }
        }
        return null;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (10, 10) with the same down and event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void playPauseResumeCompleteAndSkip() throws Exception {
        // Polled on the game thread before the UI thread has started it, the movie is not finished.
        onGlThread(() -> {
            VideoEngine.playMovie(movie, false);
            assertFalse(VideoEngine.isMovieFinished());
            assertTrue(VideoEngine.needPlayMovie);
        });
        VideoView view = child(VideoView.class);
        assertEquals(View.INVISIBLE, activity.glSurfaceView.getVisibility());
        assertEquals(State.STARTED, player.getState());
        // Played with false, so no skip button is added.
        assertNull(child(ImageButton.class));
        assertFalse(VideoEngine.isMovieFinished());

        onGlThread(VideoEngine::pause);
        assertEquals(State.PAUSED, player.getState());
        // Eleven seconds is longer than the whole movie; the view is still there because a paused
        // player does not complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertSame(view, child(VideoView.class));
        onGlThread(VideoEngine::resume);
        assertEquals(State.STARTED, player.getState());
        // Ten more seconds after resuming reaches the end, and completion removes the view and
        // shows the GL surface again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(child(VideoView.class));
        assertEquals(View.VISIBLE, activity.glSurfaceView.getVisibility());
        assertTrue(VideoEngine.isMovieFinished());
        assertFalse(VideoEngine.needPlayMovie);

        onGlThread(() -> VideoEngine.playMovie(movie, true));
        assertEquals(View.INVISIBLE, activity.glSurfaceView.getVisibility());
        // The skip button shows only after a touch.
        touch(child(VideoView.class), MotionEvent.ACTION_DOWN);
        ImageButton skip = child(ImageButton.class);
        assertTrue(skip.isEnabled());
        assertTrue(skip.performClick());
        assertNull(child(VideoView.class));
        assertNull(child(ImageButton.class));
        assertEquals(View.VISIBLE, activity.glSurfaceView.getVisibility());
        assertTrue(VideoEngine.isMovieFinished());
    }

    @Test
    public void skipButtonFollowsTouchesAndMissingFilePlaysNothing() throws Exception {
        onGlThread(() -> VideoEngine.playMovie(movie, true));
        ImageButton skip = child(ImageButton.class);
        VideoView view = child(VideoView.class);
        // The button starts hidden with zero size.
        assertEquals(0, skip.getLayoutParams().width);
        // A move does not show it; only a down does.
        touch(view, MotionEvent.ACTION_MOVE);
        assertEquals(0, skip.getLayoutParams().width);
        touch(view, MotionEvent.ACTION_DOWN);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, skip.getLayoutParams().height);
        assertTrue(skip.isEnabled());
        // One frame of the fade, then a touch during it hides the button at once.
        skip.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
        touch(view, MotionEvent.ACTION_DOWN);
        assertEquals(0, skip.getLayoutParams().height);
        assertFalse(skip.isEnabled());
        // A second finger shows it again; at the end of the fade it hides itself.
        touch(view, MotionEvent.ACTION_POINTER_DOWN);
        assertTrue(skip.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, skip.getLayoutParams().height);
        assertFalse(skip.isEnabled());
        assertSame(view, child(VideoView.class));

        onGlThread(VideoEngine::stop);
        assertNull(child(VideoView.class));
        assertNull(child(ImageButton.class));
        // A missing path logs its message, adds no view and counts as finished, so the game is not
        // left waiting.
        onGlThread(() -> VideoEngine.playMovie("/no/such.mp4", false));
        assertEquals("/no/such.mp4 does not exists!", ShadowLog.getLogsForTag("VideoEngine").get(0).msg);
        assertNull(child(VideoView.class));
        assertEquals(View.VISIBLE, activity.glSurfaceView.getVisibility());
        assertTrue(VideoEngine.isMovieFinished());
    }

    @Test
    public void fileThatCannotPlayLeavesNothingBehind() throws Exception {
        File notVideo = new File(activity.getCacheDir(), "notes.txt");
        Files.write(notVideo.toPath(), "text".getBytes());
        // The next opened descriptor maps to "notes", whose registered exception makes the player
        // fail to open it.
        source = "notes";
        ShadowMediaPlayer.addException(DataSource.toDataSource("notes"), new IOException("Prepare failed"));
        onGlThread(() -> VideoEngine.playMovie(notVideo.getPath(), true));
        assertNull(child(VideoView.class));
        assertNull(child(ImageButton.class));
        assertEquals(View.VISIBLE, activity.glSurfaceView.getVisibility());
        assertTrue(VideoEngine.isMovieFinished());

        // Switching back shows that the failed attempt does not stop the next movie; stopping at
        // the end removes its views.
        source = "intro";
        onGlThread(() -> VideoEngine.playMovie(movie, true));
        assertEquals(State.STARTED, player.getState());
        assertEquals(View.INVISIBLE, activity.glSurfaceView.getVisibility());
        onGlThread(VideoEngine::stop);
    }
}
