/*
 * Root layout that catches the back key before the input method sees it while text input is
 * showing, and caps its measured height to the screen height during text input unless a movie has
 * been requested.
 */
package com.minelor.spartanwar.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;

public class MyRelativeLayout extends RelativeLayout {

    public static final String TAG = "MyRelativeLayout";
    public static final boolean DEBUG = false;

    /**
     * With no listener set, the back key goes through normal pre-IME dispatch.
     */
    private IMEBackKeyListener imeBackKeyListener = null;

    public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRelativeLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // All three must hold: the text input is showing, a listener is set and the key is back.
        if (TextInput.isShowing && imeBackKeyListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            KeyEvent.DispatcherState state = getKeyDispatcherState();
            if (state != null) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        // Only the first down event starts tracking; auto-repeat downs fall
                        // through to normal dispatch.
                        if (event.getRepeatCount() == 0) {
                            state.startTracking(event, this);
                            return true;
                        }
                        break;

                    case KeyEvent.ACTION_UP:
                        // The listener fires only on an up whose down was tracked here and that
                        // was not canceled, so a stray or canceled up does not close the input.
                        if (!event.isCanceled() && state.isTracking(event)) {
                            imeBackKeyListener.onIMEBackKeyPressed();
                            return true;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Every key this layout did not consume takes the default path.
        return super.dispatchKeyEventPreIme(event);
    }

    public IMEBackKeyListener getImeBackKeyListener() {
        return imeBackKeyListener;
    }

    public void setImeBackKeyListener(IMEBackKeyListener imeBackKeyListener) {
        this.imeBackKeyListener = imeBackKeyListener;
    }

    /**
     * IME back key listener. Only triggered when press back key.
     */
    public interface IMEBackKeyListener {
        public void onIMEBackKeyPressed();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int newHeightMeasureSpec = heightMeasureSpec;
        // AT_MOST lets the layout be shorter than the screen but never taller; for example, on a
        // 720-pixel-high screen it is measured at 720 pixels or less, whatever height the parent
        // offered.
        if (TextInput.isShowing && !VideoEngine.needPlayMovie) {
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(DeviceInfo.getScreenHeight(), MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
