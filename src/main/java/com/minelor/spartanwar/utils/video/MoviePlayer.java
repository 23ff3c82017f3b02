/*
 * Plays a movie file full-screen over the game's main layout, with an optional skip button, and
 * tears everything down when playback ends, fails or is skipped. playMovie replaces any current
 * VideoView with a new one, opens the file, hands its descriptor to the view and hides the GL
 * surface. onCompletion, stop and the skip click restore that surface and call removeVideoView,
 * which releases the view and closes the file. mVideoView doubles as the playing flag, so
 * isMovieFinished is true whenever it is null. The skip button stays in the layout at zero size; a
 * touch on the video sizes it to its content and starts a fade-out, and the end of the fade
 * shrinks it again.
 */
package com.minelor.spartanwar.utils.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.melrevik.bravedynasty.R;

import java.io.FileInputStream;
import java.io.IOException;

public class MoviePlayer implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        View.OnClickListener, View.OnTouchListener, Animation.AnimationListener {
    private static final String TAG = "MoviePlayer";
    private static final boolean DEBUG = false;

    private Context mContext = null;
    private boolean mHasSkip = false;

    /**
     * Null means no movie is on screen, which isMovieFinished reports as finished; this includes
     * before the first playMovie.
     */
    private volatile VideoView mVideoView = null;

    private ImageButton mSkipBtn = null;
    private Animation skipFadeoutAnim = null;
    private LayoutParams skipBtnLp = null;
    private LayoutParams videoViewLp = null;

    /**
     * Set and cleared by the animation listener callbacks, so onTouch can tell whether a fade is
     * running.
     */
    private boolean isAnimating = false;

    /**
     * Kept open while the view plays from its descriptor; removeVideoView closes it.
     */
    private FileInputStream mFile = null;

    public MoviePlayer(Context context) {
        this.mContext = context;
        videoViewLp = new LayoutParams(DeviceInfo.getScreenWidth(),
                DeviceInfo.getScreenHeight());
        videoViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // setup skip btn & lp.
        skipBtnLp = new LayoutParams(0, 0);
        // The button starts at zero width and height, so it sits in the layout unseen until
        // showSkipBtn(true) sizes it.
        skipBtnLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        skipBtnLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Integer division, so a 1280-pixel-wide screen gives a right margin of 91 pixels.
        skipBtnLp.rightMargin = DeviceInfo.getScreenWidth() / 14;
        skipBtnLp.bottomMargin = 15;

        skipFadeoutAnim = AnimationUtils.loadAnimation(mContext,
                R.anim.skip_fadeout_anim);
        // Keeps the faded-out look after the animation ends instead of snapping back to full
        // opacity.
        skipFadeoutAnim.setFillAfter(true);
        skipFadeoutAnim.setAnimationListener(this);

        mSkipBtn = new ImageButton(mContext);
        mSkipBtn.setImageResource(R.drawable.skip);
        mSkipBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mSkipBtn.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.movie_skip_btn_shape));
        mSkipBtn.setOnClickListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        int actionMasked = event.getActionMasked();
        // Reacts to the first finger (ACTION_DOWN) and to extra fingers (ACTION_POINTER_DOWN), and
        // only when this movie was started with a skip button.
        if (mHasSkip
                && (action == MotionEvent.ACTION_DOWN
                || (actionMasked == MotionEvent.ACTION_DOWN) || (actionMasked == MotionEvent.ACTION_POINTER_DOWN))) {
            // A touch during the fade hides the button at once; otherwise it shows the button and
            // restarts the fade, so each tap toggles it.
            if (isAnimating) {
                mSkipBtn.clearAnimation();
                showSkipBtn(false);
            } else {
                showSkipBtn(true);
                mSkipBtn.startAnimation(skipFadeoutAnim);
            }
            // Consumes the touch so it goes no further.
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Hides and disables the button before stop removes the views.
        mSkipBtn.clearAnimation();
        showSkipBtn(false);
        stop();
    }

    @Override
    public void onAnimationStart(Animation animation) {
        isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        isAnimating = false;
        // The fade has finished, so the button drops back to zero size and is disabled.
        showSkipBtn(false);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public void playMovie(String path, boolean hasSkip) {
        // Must run before mHasSkip is overwritten, because removeVideoView uses the flag to decide
        // whether the previous movie's skip button is in the layout.
        removeVideoView();
        mHasSkip = hasSkip;
        addVideoView();
        try {
            mFile = new FileInputStream(path);
            mVideoView.setVideoFD(mFile.getFD());
            mVideoView.requestFocus();
            mVideoView.start();
            // The GL surface is made invisible so the video view is not hidden behind it.
            GameActivity.instance.glSurfaceView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // Taking the views away nulls mVideoView, so isMovieFinished reports true and callers
            // polling for the end stop waiting.
            removeVideoView();
            DebugUtil.LogException(TAG, e);
        }
    }

    private void removeVideoView() {
        if (mVideoView != null) {
            // mHasSkip still holds the value used when these views were added.
            if (mHasSkip)
            {
                GameActivity.instance.getMainLayout().removeView(mSkipBtn);
            }
            mVideoView.stopPlayback();
            GameActivity.instance.getMainLayout().removeView(mVideoView);
            // Clearing the field is what makes isMovieFinished return true.
            mVideoView = null;
            if (mFile != null) {
                try {
                    mFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mFile = null;
            }
            System.gc();
        }
    }

    private void addVideoView() {
        // A fresh VideoView is built for each movie because removeVideoView discards the old one.
        mVideoView = new VideoView(mContext);
        GameActivity.instance.getMainLayout().addView(mVideoView, videoViewLp);
        mVideoView.setOnTouchListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        // Added after the video view, so the RelativeLayout draws the button on top of it.
        if (mHasSkip) {
            GameActivity.instance.getMainLayout().addView(mSkipBtn, skipBtnLp);
        }
    }

    private void showSkipBtn(boolean isShow) {
        // Hides by resizing instead of changing visibility. This relies on the button having
        // layout params, which it gets when addVideoView adds it, and setEnabled keeps a
        // zero-sized button from taking clicks.
        LayoutParams lp = (LayoutParams) mSkipBtn.getLayoutParams();
        if (isShow) {
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = LayoutParams.WRAP_CONTENT;
        } else {
            lp.width = 0;
            lp.height = 0;
        }

        mSkipBtn.setLayoutParams(lp);
        mSkipBtn.setEnabled(isShow);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restores the GL surface before the video view is taken away.
        GameActivity.instance.glSurfaceView.setVisibility(View.VISIBLE);
        removeVideoView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only logs the error kind and ignores extra.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                DebugUtil.LogErr(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                DebugUtil.LogErr(TAG, "MEDIA_ERROR_UNKNOWN");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                DebugUtil.LogErr(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            default:
                break;
        }

        // Playback completion, if onError returns false
        return false;
    }

    public boolean isMovieFinished() {
        return mVideoView == null;
    }

    /**
     * Both pause and resume do nothing when no movie is on screen.
     */
    public void pause() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    public void resume() {
        if (mVideoView != null) {
            // On a paused VideoView, start continues from the paused position.
            mVideoView.start();
        }
    }

    public void stop() {
        // The GL surface is shown again here; removeVideoView then stops playback once more and
        // drops the view.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            GameActivity.instance.glSurfaceView.setVisibility(View.VISIBLE);
            removeVideoView();
        }
    }

    /**
     * The context is dropped, so playMovie must not be called on this player afterwards, since a
     * new VideoView would be built with a null context.
     */
    public void purge() {
        removeVideoView();
        mContext = null;
    }
}
