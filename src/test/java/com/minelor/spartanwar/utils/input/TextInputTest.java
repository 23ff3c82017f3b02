/*
 * Drives TextInput through Robolectric: an input is built and shown on the GL thread, then edited
 * on the test's UI thread while the engine calls it makes are checked. The tests cover typing
 * against a maximum length, moving and resizing in scaled pixels, and closing with Done, Back or
 * Enter. They also cover the input type chosen for each keyboard name, and typing while the GL
 * thread is inside setPos. The EditText and the showing flag are static fields shared by every
 * input, so purge runs after each test.
 */
package com.minelor.spartanwar.utils.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.minelor.spartanwar.GameTestCase;
import com.minelor.spartanwar.utils.system.DeviceInfo;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class TextInputTest extends GameTestCase {
    @After
    public void purge() {
        // mEditText and isShowing are static, so without this the text, visibility and listeners
        // left by one test would carry into the next.
        TextInput.purge();
    }

    private TextInput shown(String type, String keyboard, String content) throws Exception {
        // onGlThread hands back the lambda's result, so the input is already shown when the
        // assertions start.
        return onGlThread(() -> {
            TextInput input = new TextInput("name", type, keyboard, content, 0, 0, 200, 40, true, -1, -1, -1);
            input.show();
            return input;
        });
    }

    private static int count(String call) {
        // Counts exact repeats of one recorded engine call, to prove a notification fired once
        // rather than merely at least once.
        return Collections.frequency(engineCalls(), call);
    }

    @Test
    public void showTypeMoveAndCloseWithDoneAndBack() throws Exception {
        TextInput input = shown("TextField", "Default", "ab");
        // With "ab" already present and a limit of 3, one more character fits and the next is
        // rejected.
        input.setMaxLength(3);
        EditText edit = TextInput.mEditText;
        assertSame(activity.getMainLayout(), edit.getParent());
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals("ab", edit.getText().toString());
        assertTrue(edit.isFocused());
        assertTrue(engineTold("TextInput.jniBeginEditing()"));

        edit.append("c");
        assertEquals("abc", edit.getText().toString());
        // The engine gets the character, its index 2 and length 1; the text now fills the limit,
        // and jniDidChange is sent once.
        assertTrue(engineTold("TextInput.jniChangeCharacter(c, 2, 1)"));
        assertEquals(1, count("TextInput.jniDidChange()"));
        edit.append("d");
        // The rejected character is still offered to the engine at index 3, but the field reverts
        // to "abc" and no second jniDidChange follows.
        assertTrue(engineTold("TextInput.jniChangeCharacter(d, 3, 1)"));
        assertEquals("abc", edit.getText().toString());
        assertEquals("abc", input.getText());
        assertEquals(1, count("TextInput.jniDidChange()"));

        onGlThread(() -> {
            input.setPos(100, 50);
            input.setSize(300, 60);
            return null;
        });
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) edit.getLayoutParams();
        // setPos and setSize take unscaled values; the layout uses each value times DeviceInfo's
        // width or height scale, truncated to int. For example, a width scale of 1.5 turns x 100
        // into a left margin of 150.
        assertEquals((int) (100 * DeviceInfo.getWidthScale()), lp.leftMargin);
        assertEquals((int) (50 * DeviceInfo.getHeightScale()), lp.topMargin);
        assertEquals((int) (300 * DeviceInfo.getWidthScale()), lp.width);
        assertEquals((int) (60 * DeviceInfo.getHeightScale()), lp.height);

        // Done hides the field (INVISIBLE, still attached) and reports both the end of editing and
        // the hidden keyboard.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertTrue(engineTold("TextInput.jniEndEditing()") && engineTold("TextInput.jniNotifyKeyboardHidden()"));

        // Showing a new input reuses the same EditText and replaces its text.
        shown("TextField", "Default", "xyz");
        assertEquals("xyz", edit.getText().toString());
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Back reaches the input through the main layout's pre-IME dispatch; both down and up are
        // sent, as with a full key press.
        activity.getMainLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.getMainLayout().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, edit.getVisibility());
        // One close by Done and one by Back give two of each call, so every close notifies exactly
        // once.
        assertEquals(2, count("TextInput.jniEndEditing()"));
        assertEquals(2, count("TextInput.jniNotifyKeyboardHidden()"));
    }

    @Test
    public void typingWhileTheGameMovesTheInput() throws Exception {
        TextInput input = shown("TextField", "Default", "ab");
        CountDownLatch moving = new CountDownLatch(1);
        // The GL thread counts down before calling setPos, so the append below runs while the move
        // may already be waiting on this thread.
        activity.glSurfaceView.queueEvent(() -> {
            moving.countDown();
            input.setPos(100, 50);
        });
        moving.await();
        // The game thread waits in setPos for this (UI) thread, which waits for the game thread to
        // judge the typed character; a stuck wait is interrupted after 5 s.
        ScheduledExecutorService rescue = Executors.newSingleThreadScheduledExecutor();
        rescue.schedule(Thread.currentThread()::interrupt, 5, TimeUnit.SECONDS);
        TextInput.mEditText.append("c");
        // Stopping the executor cancels the pending interrupt once append has returned in time.
        rescue.shutdownNow();
        // Thread.interrupted also clears the flag, so an interrupt that did fire cannot leak into
        // later tests.
        assertFalse(Thread.interrupted());
        // The move is applied later through the UI thread, so the test waits for the scaled margin
        // rather than reading it at once.
        waitUntil(() -> ((RelativeLayout.LayoutParams) TextInput.mEditText.getLayoutParams()).leftMargin
                == (int) (100 * DeviceInfo.getWidthScale()));
        assertEquals("abc", TextInput.mEditText.getText().toString());
    }

    @Test
    public void keyboardTypeEnterAndMaxLengthInCharacters() throws Exception {
        String[][] types = {{"NumberPad", "" + InputType.TYPE_CLASS_NUMBER},
                {"EmailAddress", "" + (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)},
                {"Password", "" + (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)},
                {"NoSuchPad", "" + InputType.TYPE_CLASS_TEXT}};
        for (String[] type : types) {
            new TextInput("name", "TextField", type[0], "", 0, 0, 200, 40, true, -1, -1, -1);
            // The keyboard name selects the EditText input type, and an unknown name falls back to
            // plain text; the name is the assertion message.
            assertEquals(type[0], Integer.parseInt(type[1]), TextInput.mEditText.getInputType());
        }

        // Multi-line: Enter stays in the text; three characters of three UTF-8 bytes each fit a
        // maximum of 3, a fourth character is reverted.
        TextInput input = shown("TextView", "Default", "日本");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, TextInput.mEditText.getInputType());
        input.setMaxLength(3);
        KeyEvent enterUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        // In a TextView, the Enter key-up does not close the input.
        TextInput.mEditText.dispatchKeyEvent(enterUp);
        assertTrue(TextInput.isShowing);
        TextInput.mEditText.append("語");
        TextInput.mEditText.append("x");
        assertEquals("日本語", TextInput.mEditText.getText().toString());
        onGlThread(() -> {
            input.hide();
            return null;
        });

        // Single line: Enter closes the input.
        shown("TextField", "Default", "");
        // In a TextField, the Enter key-up is consumed and hides the field.
        assertTrue(TextInput.mEditText.dispatchKeyEvent(enterUp));
        assertFalse(TextInput.isShowing);
        assertEquals(View.INVISIBLE, TextInput.mEditText.getVisibility());
    }
}
