package com.minelor.spartanwar.utils.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * SurfaceView that plays a video from a file descriptor with a MediaPlayer. The player is
 * prepared as soon as the source is set, without waiting for the surface; the surface is attached
 * to the player whenever it becomes available.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VideoView";

    private MediaPlayer mMediaPlayer = null;
    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private MediaPlayer.OnErrorListener mOnErrorListener = null;

    public VideoView(Context context) {
        super(context);
        // The callback keeps mSurfaceHolder current, so a player made later can be attached to the
        // surface.
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Releases any previous player, then creates one for fd and prepares it synchronously. The
     * caller keeps fd open until playback stops. On failure the new player is released and the
     * exception is passed on.
     */
    public void setVideoFD(FileDescriptor fd) throws IOException {
        // The old player is released first; if anything below fails, the view is left with no
        // player.
        releasePlayer();
        MediaPlayer player = new MediaPlayer();
        try {
            // The stored listeners carry over to each new player.
            player.setOnCompletionListener(mOnCompletionListener);
            player.setOnErrorListener(mOnErrorListener);
            player.setDataSource(fd);
            // With no surface yet, surfaceCreated attaches it once it exists.
            if (mSurfaceHolder != null) {
                player.setDisplay(mSurfaceHolder);
            }
            // Blocks the calling thread until the media is ready.
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            throw e;
        }
        // Assigned only after prepare succeeds, so start and pause never see an unprepared player.
        mMediaPlayer = player;
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stops and releases the player. The view can play again only after a new setVideoFD.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            try {
                // stop throws IllegalStateException in some player states; it is only logged so
                // the release still happens.
                mMediaPlayer.stop();
            } catch (IllegalStateException e) {
                DebugUtil.LogException(TAG, e);
            }
        }
        releasePlayer();
    }

    /**
     * Kept for players made later, and passed on to the current player if there is one.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(listener);
        }
    }

    /**
     * Kept for players made later, and passed on to the current player if there is one.
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnErrorListener(listener);
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so a player made afterwards can be given this surface in setVideoFD.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        if (mMediaPlayer != null) {
            // Detached so the player stops drawing to a surface that is going away.
            mMediaPlayer.setDisplay(null);
        }
    }
}
