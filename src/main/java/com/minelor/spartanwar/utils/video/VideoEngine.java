/*
 * Static front end for a single MoviePlayer. init creates the player and runs native setup.
 * playMovie and stop post their player calls to the UI thread, and callers poll isMovieFinished to
 * learn when playback has ended. needPlayMovie is set when a movie is requested and cleared once
 * it counts as finished.
 */
package com.minelor.spartanwar.utils.video;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.File;

public class VideoEngine {

    private static final String TAG = "VideoEngine";

    private static final boolean DEBUG = false;

    static MoviePlayer moviePlayer = null;
    public static boolean needPlayMovie = false;
    // True from playMovie until the UI thread has started the movie, so it does not count as
    // finished before then.
    static volatile boolean moviePending = false;

    public static void init() {
        moviePlayer = new MoviePlayer(GameActivity.instance);

        initJNI();
    }

    public static void playMovie(final String path, final boolean hasSkip) {
        // Set even when the file is missing; the next isMovieFinished call then finds no pending
        // movie and no view, and clears it.
        needPlayMovie = true;

        File file = new File(path);
        if (file.exists()) {
            moviePending = true;
            GameActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    moviePlayer.playMovie(path, hasSkip);
                    moviePending = false;
                }
            });
        } else {
            DebugUtil.LogErr(TAG, path + " does not exists!");
        }
    }

    public static boolean isMovieFinished() {
        // Both checks are needed: before the posted start runs, the player has no view and would
        // already report finished.
        boolean isFinished = !moviePending && moviePlayer.isMovieFinished();
        if (isFinished)
        {
            needPlayMovie = false;
        }
        
        return isFinished;
    }

    public static void pause() {
        // Unlike playMovie and stop, pause and resume call the player on the caller's thread.
        moviePlayer.pause();
    }

    public static void resume() {
        moviePlayer.resume();
    }

    public static void stop() {
        GameActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                moviePlayer.stop();
            }
        });
    }

    public static void purge() {
        // releaseJNI is queued on the GL thread, while the player is purged and dropped right
        // away, so every other method needs init to be called again first.
        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseJNI();
            }
        });

        moviePlayer.purge();
        moviePlayer = null;
    }

    private static native void initJNI();
    static native void releaseJNI();
}
