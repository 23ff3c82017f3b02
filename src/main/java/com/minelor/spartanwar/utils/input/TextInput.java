/*
 * Drives one shared Android EditText as a text field that native game code controls. The
 * constructor sets the field up on the UI thread, and show, hide and setPos are called from the
 * game thread and block until the UI thread has done its part. Each user edit goes from the
 * TextWatcher callbacks to the native side on the game (GL) thread, and the UI thread waits for
 * the native verdict before it keeps or reverts the text. The two threads hand work over through
 * nativeTask, glSurfaceView.queueEvent and wait/notify on the shared block locks, with completion
 * flags as wait conditions. init must run before any instance is shown, a constructor's init must
 * finish before show continues, and hide, Done, Enter or IME back end a session.
 */
package com.minelor.spartanwar.utils.input;

import android.content.Context;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;
import com.melrevik.bravedynasty.R;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance listens to the shared EditText for text, key and editor-action events, and to the
 * main layout for the IME back key. show attaches these listeners and releaseSelf detaches them.
 */
public class TextInput implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, TextView.OnEditorActionListener, MyRelativeLayout.IMEBackKeyListener {
    /**
     * 日志信息
     */
    private static final String  TAG                                  = "TextInput";
    private static final boolean DEBUG                                = false;
    private static final boolean DEBUG_TEXT_INPUT                     = false;
    private static final boolean DEBUG_INIT_INFO                      = false;
    private static final boolean DEBUG_EDIT_ACTION                    = false;
    private static final boolean DEBUG_KEYBOARD_ACTION                = false;

    /**
     * 操作逻辑控制变量
     */
    private static final int     EXTRA_BOTTOM_PADDING                 = 15;                      //单行模式兼容键盘大小
    private static final boolean USE_COMPATIBLE_MODE_NO_MOVE          = true;                    //不移动兼容模式
    private static final boolean USE_EXTRA_BOTTOM_PADDING             = false;
    private static final boolean USE_SYS_DEFAULT_KEYBOARD_ADJUST = false; //系统默认处理键盘的方式
    /**
     * 常量
     */
    private static final float   FONTSIZE_IOS_TO_ANDROID_SCALE        = 0.66666669f;
    /**
     * Text size in sp, applied only when the shared EditText is first created.
     */
    private static final int     FIXED_FONT_SIZE                      = 22;
    private static final int     COLOR_ALPHA                          = 0x77FFFFFF;
    private static final int     COLOR_OPAQUE                         = 0xFFFFFFFF;
    /**
     * About 1/7 of the screen height for a single-line field. For a 1080 px screen, (int)(1080 *
     * 0.14285715) gives 154 px.
     */
    private static final float   FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO      = 0.14285715f;
    /**
     * A multi-line field gets a quarter of the screen height, so 270 px on a 1080 px screen.
     */
    private static final float   FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.25f;
    private static final float   SHOW_KEYBOARD_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.6666667f;
    /**
     * 等待标志位
     */
    volatile boolean isInitComplete = false;
    /**
     * 控制变量
     */
    private String  mInputName         = null;
    private boolean isMultiLine        = false;
    private int     mCursorPosition    = 0;
    /**
     * Set false before a task is handed to the game thread and set true by that task. Every wait
     * loop for native work spins on it.
     */
    volatile boolean isNativeComplete = false;
    /**
     * Set true by the UI-thread runnable in show, hide and setPos, and each game-thread wait loop
     * blocks until it is.
     */
    volatile boolean isUIComplete = false;
    /**
     * 控制变量
     */
    private volatile boolean isEndEditing    = false;
    /**
     * 控制变量
     */
    boolean isFromSetSize = false;
    /**
     * Copied into the EditText's enabled state when show runs.
     */
    boolean enabled = true;
    /**
     * The length check in nativeAfterTextChanged applies only when this is greater than 0, so 0 or
     * a negative value means no limit.
     */
    private int     maxLength    = 0;
    /**
     * Last text that was accepted, or the initial content. revertText restores it when an edit is
     * refused.
     */
    private volatile String currentTxt   = "";
    /**
     * True only while revertText is rewriting the Editable, so the watcher callbacks that rewrite
     * fires are ignored.
     */
    private boolean isFromSelfReverse = false;
    private static final int     ADD_LISTENER_DELAY = 500;
    /**
     * 持有的类实例
     */
    public static EditText           mEditText     = null;
    public static InputMethodManager imeManager    = null;
    private static ClipboardManager clipManager;
    /**
     * Static gate for all listener callbacks. It is true from the end of show until releaseSelf
     * clears it.
     */
    public static boolean            isShowing     = false;
    public static Timer     keyboardTimer     = null;
    public static TimerTask keyboardTimerTask = null;
    /**
     * 用于线程同步的类变量
     */
    String textInputBlock = "";
    /**
     * Native verdict from jniChangeCharacter, read in nativeAfterTextChanged for the same edit.
     */
    volatile boolean canTextChange = false;
    String showBlock = "";
    String hideBlock = "";
    String setPosBlock = "";
    /**
     * The game-thread task the UI thread waits for. A game thread that waits for the UI thread
     * runs it meanwhile (runNativeTask), so the two never wait for each other. The blocks above are
     * all the one interned "" object, so the UI thread's notifyAll on its block wakes a game thread
     * waiting in show, hide or setPos to run the task.
     */
    static volatile Runnable nativeTask = null;

    /**
     * 构造函数
     * 共用的EditText正在显示时延迟初始化，否则在UI线程中初始化。
     *
     * @param inputName: 编辑的名字
     * @param type: 编辑的类型
     * @param keyboardType: 编辑的键盘类型
     * @param content: 编辑的内容
     * @param x: 编辑的X坐标
     * @param y: 编辑的Y坐标
     * @param w: 编辑的宽度
     * @param h: 编辑的高度
     * @param enable: 编辑是否可用
     * @param alpha: 编辑的透明度
     * @param fontSize: 编辑中字符的字词大小
     * @param fontColor: 编辑中字符的颜色
     */
    public TextInput(final String inputName, final String type, final String keyboardType, final String content, final int x, final int y, final int w, final int h, final boolean enable, final int alpha, final int fontSize, final int fontColor) {
        // Cleared first so that show blocks until the posted init below has run.
        isInitComplete = false;
        // If the shared EditText is still visible (another input is showing), init is posted with
        // a 1000 ms delay instead of being run on the UI thread right away.
        if (mEditText != null && mEditText.getVisibility() != View.INVISIBLE) {
            GameActivity.handler.postDelayed(() -> {
                synchronized (showBlock) {
                    // isShowing is cleared before initInput calls setText, so any TextWatcher
                    // still attached returns early and sends nothing to native.
                    isShowing = false;
                    initInput(inputName, type, keyboardType, content, x, y, w, h, enable, alpha, fontSize, fontColor);
                    isInitComplete = true;
                    // Wakes show(), which waits on showBlock until isInitComplete is true.
                    showBlock.notify();
                }
            }, 1000L);
        } else {
            // No visible field: init runs on the UI thread as soon as it is scheduled.
            GameActivity.instance.runOnUiThread(() -> {
                synchronized (showBlock) {
                    isShowing = false;
                    initInput(inputName, type, keyboardType, content, x, y, w, h, enable, alpha, fontSize, fontColor);
                    isInitComplete = true;
                    showBlock.notify();
                }
            });
        }
    }


    /**
     * 初始化函数
     */
    public static void init() {
        // These services are read by show, hide, onEditorAction, onIMEBackKeyPressed and copyStr,
        // so init must have run first.
        imeManager = (InputMethodManager) GameActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        clipManager = (ClipboardManager) GameActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        initJNI();
    }

    /**
     * 输入框的初始化
     *
     * @param inputName: 编辑的名字
     * @param type: 编辑的类型
     * @param keyboardType: 编辑的键盘类型
     * @param content: 编辑的内容
     * @param x: 编辑的X坐标
     * @param y: 编辑的Y坐标
     * @param w: 编辑的宽度
     * @param h: 编辑的高度
     * @param enable: 编辑是否可用
     * @param alpha: 编辑的透明度
     * @param fontSize: 编辑中字符的字词大小
     * @param fontColor: 编辑中字符的颜色
     */
    final void initInput(final String inputName, final String type, final String keyboardType, final String content,
                         final int x, final int y, final int w, final int h, final boolean enable,
                         final int alpha, final int fontSize, final int fontColor) {
        this.mInputName = inputName;
        this.enabled = enable;
        // Only the type "TextView" turns on multi-line mode. Any other type leaves isMultiLine as
        // it was, which is false for a new instance.
        if (type.equals("TextView")) {
            this.isMultiLine = true;
        }
        float screenHeight = DeviceInfo.getScreenHeight();
        // The height is derived from the screen height alone; the x, y, w and h arguments are not
        // used here.
        int viewHeight = (int) (screenHeight * (isMultiLine ? FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO : FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO));
        // A single static EditText is shared by every TextInput. It is created and added to the
        // main layout only once, then resized on later inits.
        if (mEditText == null) {
            mEditText = new EditText(GameActivity.instance);
            mEditText.setVisibility(View.INVISIBLE);
            //edittext 中的字离左边界会有一些距离，做个修正
            mEditText.setPadding(2, 0, 2, 0);
            mEditText.setGravity(Gravity.TOP | Gravity.LEFT); //左上对齐
            /*初始化EditText的布局*/
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(DeviceInfo.getScreenWidth(), viewHeight);
            // Created at full screen width. Later inits change only its height, so a width set by
            // setSize stays.
            GameActivity.instance.getMainLayout().addView(mEditText, layoutParam);
            /*初始化EditText的键盘动作*/
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEditText.setBackgroundResource(R.drawable.edit_text_shape);
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FIXED_FONT_SIZE);
        } else {
            //修改布局大小
            final ViewGroup.LayoutParams layoutParams = mEditText.getLayoutParams();
            // Reuse path: the existing view keeps its margins and width and gets a new height
            // only.
            layoutParams.height = viewHeight;
            mEditText.setLayoutParams(layoutParams);
        }
        // Stays disabled until show enables it according to the enabled flag.
        mEditText.setEnabled(false);
        mEditText.setText(content);
        // Seeds the revert target so that an edit refused before any accepted edit goes back to
        // the initial content.
        this.currentTxt = content;
        setKeyboardType(keyboardType);
        setFontColor(Color.BLACK);
    }

    /**
     * 设置输入框的背景透明度
     *
     * @param alpha: 透明度
     */
    private void setAlpha(final int alpha) {
        // The alpha is shifted into the top byte over white RGB, so alpha 0x80 gives 0x80FFFFFF. A
        // negative alpha leaves the background unchanged.
        if (alpha >= 0) {
            mEditText.setBackgroundColor((alpha << 24) | 0xFFFFFF);
        }
    }

    /**
     * 设置输入框的字体大小
     *
     * @param fontSize: 字体大小
     */
    private void setFontSize(final int fontSize) {
        if (fontSize >= 0) {
            // Example: fontSize 30 with a height scale of 1.5 gives 30 * 0.6667 * 1.5, which is
            // about 30 sp. A negative size means no change.
            final float fontSizeResult = fontSize * FONTSIZE_IOS_TO_ANDROID_SCALE * DeviceInfo.getHeightScale();
            mEditText.setTextSize(fontSizeResult);
        }
    }

    /**
     * 设置输入框的字体颜色
     *
     * @param fontColor: 字体颜色
     */
    private void setFontColor(final int fontColor) {
        if (fontColor >= 0) {
            mEditText.setTextColor(fontColor);
        }
    }

    /**
     * 设置输入框的键盘类型
     *
     * @param keyboardType: 键盘类型
     */
    private void setKeyboardType(String keyboardType) {
        //缺省为文本模式
        int inputType = InputType.TYPE_CLASS_TEXT;
        // A null or empty type, like any unrecognised name, falls through to the default
        // TYPE_CLASS_TEXT.
        if (keyboardType == null || keyboardType.length() < 1) {
        } else if (keyboardType.equals("ASCIICapable")) {
            //使用缺省文本模式
        } else if (keyboardType.equals("NumbersAndPunctuation")) {
            inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        } else if (keyboardType.equals("URL")) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
        } else if (keyboardType.equals("NumberPad")) {
            inputType = InputType.TYPE_CLASS_NUMBER;
        } else if (keyboardType.equals("PhonePad")) {
            inputType = InputType.TYPE_CLASS_PHONE;
        } else if (keyboardType.equals("NamePhonePad")) {
            //没有对应的Android类型，使用缺省文本模式
        } else if (keyboardType.equals("EmailAddress")) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;//@字符
        } else if (keyboardType.equals("Password")) {
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // The multi-line flag is ORed onto whatever class was chosen, so NumberPad in a TextView
        // becomes TYPE_CLASS_NUMBER | TYPE_TEXT_FLAG_MULTI_LINE.
        if (isMultiLine) {
            inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        mEditText.setInputType(inputType);
    }

    /**
     * 编辑器的动作，收到完成动作时隐藏Input。
     *
     * @param v:      来自的TextView
     * @param action: 对应的动作
     * @param event:  事件触发
     * @return: 始终为false
     */
    @Override
    public boolean onEditorAction(final TextView v, int action, KeyEvent event) {
        // Nothing is done when no input is showing. Returning false lets the EditText's default
        // handling still run.
        if (!isShowing) {
            return false;
        }
        switch (action) {
            case EditorInfo.IME_ACTION_DONE:
                // The keyboard is hidden first. closeInputFromUIThread then blocks this UI thread
                // until native end-editing is finished.
                imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                closeInputFromUIThread();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * 回车键侦听函数，单行模式下抬起回车键时按完成动作处理。
     *
     * @param v:       来自的View
     * @param keyCode: 键代码
     * @param event:   键事件
     * @return 是否已处理
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean consumed = false;
        if (!isShowing) {
            return consumed;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                // Only the key-up of Enter counts, so one press closes the field once. In
                // multi-line mode Enter is not consumed and inserts a newline as usual.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (!isMultiLine) {
                        onEditorAction(mEditText, EditorInfo.IME_ACTION_DONE, event);
                        consumed = true;
                    }
                }
                break;
            default:
                break;
        }
        return consumed;
    }

    /**
     * 焦点侦听器，不做处理
     *
     * @param v:      来自的View
     * @param hasFocus: 是否有焦点
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * IME返回按键值 收到返回键的消息后调用
     */
    @Override
    public void onIMEBackKeyPressed() {
        // Reaches this instance only while show's setImeBackKeyListener(this) is in effect.
        imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        closeInputFromUIThread();
    }

    /**
     * 在UI线程中关闭输入框，并等待native层处理完结束编辑。
     */
    private void closeInputFromUIThread() {
        // The back listener is detached first, so a later back press no longer reaches this
        // instance.
        stopEventLisening();
        isEndEditing = true;
        isNativeComplete = false;
        // The game thread runs this task and notifies hideBlock, which is the same lock that the
        // wait loop below uses.
        nativeTask = new Runnable() {
            public void run() {
                synchronized (TextInput.this.hideBlock) {
                    TextInput.this.jniEndEditing();
                    TextInput.this.jniNotifyKeyboardHidden();
                    isNativeComplete = true;
                    TextInput.this.hideBlock.notify();
                }
            }
        };
        // The queued event makes sure the game thread runs the task even if it is not waiting. A
        // game thread that is already waiting may run it first, and runNativeTask runs it only
        // once.
        GameActivity.instance.glSurfaceView.queueEvent(TextInput::runNativeTask);
        synchronized (hideBlock) {
            // Wakes a game thread parked in show, hide or setPos, so it can run nativeTask instead
            // of both threads waiting on each other.
            hideBlock.notifyAll();
            releaseSelf();
            // The loop guards against spurious wakeups and against notifies that were meant for
            // other waiters on the same lock.
            while (!isNativeComplete) {
                try {
                    hideBlock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * 设置编辑侦听器。
     */
    private void setEditListener() {
        // Called only at the end of show, after isShowing is set, so text set during init does not
        // reach native.
        mEditText.setOnFocusChangeListener(this);
        mEditText.setOnKeyListener(this);
        mEditText.setOnEditorActionListener(this);
        mEditText.addTextChangedListener(this);
    }



    /**
     * 判断是否为setSize引起的变动，并清除该标记。
     *
     * @return: 是否来自setSize
     */
    private boolean isUnconcernedAction() {
        // Reading the flag clears it, so only the first check after a setSize reports it.
        boolean result = false;
        if (isFromSetSize) {
            isFromSetSize = false;
            result = true;
        }
        return result;
    }

    /**
     * 变更前调用,记录下当前的字符串。
     *
     * @param text: 字符串
     * @param start:            起始位置
     * @param count:            被替换的数目
     * @param after:            替换后的数目
     */
    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        if (!isShowing || isFromSelfReverse) {
            return;
        }
        // Snapshot of the text just before this edit. revertText puts it back if the edit is
        // refused.
        currentTxt = text.toString();
    }

    /**
     * 变更时调用，把变化的字符通知native层；删除时传"\b"。
     *
     * @param text: 字符串
     * @param start: 起始位置
     * @param before 被替换的数目
     * @param count     新增的数目
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!isShowing || isFromSelfReverse) {
            return;
        }
        // The start of the last change, readable through getMCursorPosition.
        mCursorPosition = start;
        try {
            // A change with count 0 is a pure deletion and is sent as "\b". Otherwise the text
            // from start to the end of the string is sent. For example, typing X at 1 in "abc"
            // gives "aXbc", start 1, count 1, and sends "Xbc".
            nativeOnTextChanged(count == 0 ? "\b" : text.toString().substring(start), start, count);
        } catch (InterruptedException e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * 改变后调用。
     *
     * @param editable: 可编辑文本
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if (!isShowing || isFromSelfReverse) {
            return;
        }
        try {
            nativeAfterTextChanged(editable);
        } catch (InterruptedException e) {
            DebugUtil.LogException(TAG, e);
        }
    }

    /**
     * 停止监听器。取消IME返回键的侦听。
     */
    private void stopEventLisening() {
        GameActivity.instance.getMainLayout().setImeBackKeyListener(null);
    }

    /**
     * onTextChanged的实现，由native层决定是否允许此次变更。
     *
     * @param text:  字符串
     * @param start: 起始位置
     * @param count: 变化的数目
     * @throws InterruptedException
     */
    private void nativeOnTextChanged(final String text, final int start, final int count) throws InterruptedException {
        // Both flags are reset so that a verdict left over from the previous edit cannot be read.
        this.canTextChange = false;
        isNativeComplete = false;
        runOnGameThreadAndWait(new Runnable() {
            @Override
            public void run() {
                synchronized (TextInput.this.textInputBlock) {
                    // Runs on the game thread. The UI thread stays blocked in
                    // runOnGameThreadAndWait until the notify below.
                    canTextChange = TextInput.this.jniChangeCharacter(text, start, count);
                    isNativeComplete = true;
                    TextInput.this.textInputBlock.notify();
                }
            }
        });
    }

    /**
     * 改变后调用。不允许变更或超出长度上限时还原文本，否则通知native层。
     *
     * @param editable: 可编辑文本
     * @throws InterruptedException
     */
    private void nativeAfterTextChanged(Editable editable) throws InterruptedException {
        // A refusal from native wins over every other check.
        if (!this.canTextChange) {
            revertText(editable);
        } else if ((this.maxLength > 0) && (getStringLengthInUTF8(editable.toString()) > this.maxLength)) {
            //超过字符上限，还原上个字符串。
            revertText(editable);
        } else {
            // The accepted text becomes the new revert target before native is told that the
            // change is done.
            this.currentTxt = editable.toString();
            isNativeComplete = false;
            runOnGameThreadAndWait(new Runnable() {
                @Override
                public void run() {
                    synchronized (TextInput.this.textInputBlock) {
                        jniDidChange();
                        isNativeComplete = true;
                        TextInput.this.textInputBlock.notify();
                    }

                }
            });
        }
    }

    /**
     * Hands task to the game thread as nativeTask and waits until it has set isNativeComplete.
     */
    private void runOnGameThreadAndWait(Runnable task) throws InterruptedException {
        // The task is published before the queue event is posted, so the event always finds it.
        nativeTask = task;
        GameActivity.instance.glSurfaceView.queueEvent(TextInput::runNativeTask);
        synchronized (textInputBlock) {
            // Wakes a game thread waiting in show, hide or setPos, so it runs the task instead of
            // blocking.
            textInputBlock.notifyAll();
            // The caller must have cleared isNativeComplete before calling, or this returns at
            // once.
            while (!isNativeComplete) {
                textInputBlock.wait();
            }
        }
    }

    /**
     * 计算字符串经UTF-8编码再解码后的字符数。
     *
     * @param str: 字符串
     * @return: 字符数
     */
    private int getStringLengthInUTF8(String str) {
        int length = 0;
        try {
            // Counts the characters of a UTF-8 round trip. For well-formed text this equals the
            // UTF-16 length, so "中文" is 6 bytes but 2 characters. On an exception the length is 0,
            // which never exceeds the limit.
            length = Charset.forName("UTF-8").decode(ByteBuffer.wrap(str.getBytes("UTF-8"))).length();
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG, e);
        }
        return length;
    }

    /**
     * 编辑文本还原为上次记录的字符串。
     *
     * @param editable: 可编辑的文本。
     */
    private void revertText(Editable editable) {
        // clear and append each fire the watcher callbacks. The flag makes them return early
        // instead of sending the revert to native.
        this.isFromSelfReverse = true;
        editable.clear();
        editable.append(this.currentTxt);
        this.isFromSelfReverse = false;
    }

    public String getInputName() {
        return this.mInputName;
    }

    /**
     * Called on the game thread. Before each wait it runs any nativeTask, so a UI thread blocked
     * on native work can finish.
     */
    public void show() throws InterruptedException {
        synchronized (showBlock) {
            while (!this.isInitComplete) {
                runNativeTask();
                showBlock.wait();
            }
        }
        // Both flags are reset before the UI work is posted, so the wait below cannot pass on
        // stale state.
        isEndEditing = false;
        isUIComplete = false;
        GameActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TextInput.this.showBlock) {
                    mEditText.setEnabled(enabled);
                    mEditText.requestFocus();
                    mEditText.setVisibility(View.VISIBLE); //将EditText设置成可见的
                    // Puts the cursor at the end of the current text.
                    mEditText.setSelection(mEditText.getText().toString().length());
                    isUIComplete = true;
                    TextInput.this.showBlock.notify();
                }
            }
        });
        synchronized (showBlock) {
            while (!isUIComplete) {
                runNativeTask();
                showBlock.wait();
            }
        }
        // isShowing is set only once the view is visible. The text watcher is attached last, after
        // jniBeginEditing, so native sees begin-editing before any edit.
        isShowing = true;
        //监听器在显示之后再设置
        GameActivity.instance.getMainLayout().setImeBackKeyListener(this);
        imeManager.showSoftInput(mEditText, 0);
        jniBeginEditing();
        setEditListener();
    }

    /**
     * hide(): 隐藏输入框和软键盘，并通知native层结束编辑。
     */
    public void hide() throws InterruptedException {
        // Game-thread path for closing the field. It matches closeInputFromUIThread, but here the
        // UI thread does the releasing and the native calls run on the calling thread.
        stopEventLisening();
        isEndEditing = true;
        isUIComplete = false;
        GameActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TextInput.this.hideBlock) {
                    releaseSelf();
                    imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0); //虚拟键盘的隐藏
                    isUIComplete = true;
                    TextInput.this.hideBlock.notify();
                }
            }
        });
        // jniEndEditing and jniNotifyKeyboardHidden run only after the UI has released the view,
        // and they run while hideBlock is still held.
        synchronized (hideBlock) {
            while (!isUIComplete) {
                runNativeTask();
                hideBlock.wait();
            }
            jniEndEditing();
            jniNotifyKeyboardHidden();
        }
    }


    /**
     * 编辑框大小设置。
     *
     * @param w: 宽度
     * @param h: 高度
     */
    public void setSize(int w, int h) {
        // Does nothing before the first init has created the view.
        if (mEditText != null) {
            //横纵向比例可以不一致
            final int newW = (int) (w * DeviceInfo.getWidthScale()), newH = (int) (h * DeviceInfo.getHeightScale());
            DebugUtil.LogDebug(TAG, String.format("setSize, w %d, h %d, newW %d, newH %d", w, h, newW, newH));
            GameActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marks this layout change for isUnconcernedAction. Unlike setPos, the caller
                    // does not wait for it.
                    TextInput.this.isFromSetSize = true;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
                    lp.width = newW;
                    lp.height = newH;
                    mEditText.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * 编辑框位置设置，等待UI线程设置完成。
     *
     * @param x: 横坐标
     * @param y: 纵坐标
     */
    public void setPos(int x, int y) {
        // The scaled values become the left and top margins inside the RelativeLayout.
        final int newX = (int) (x * DeviceInfo.getWidthScale()), newY = (int) (y * DeviceInfo.getHeightScale());
        isUIComplete = false;
        GameActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (TextInput.this.setPosBlock) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
                    lp.leftMargin = newX;
                    lp.topMargin = newY;
                    mEditText.setLayoutParams(lp);
                    isUIComplete = true;
                    TextInput.this.setPosBlock.notify();
                }
            }
        });
        // Waits for the margins to be applied, running any pending nativeTask first so the UI
        // thread is never left waiting on this thread.
        synchronized (setPosBlock) {
            while (!isUIComplete) {
                runNativeTask();
                try {
                    setPosBlock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * Runs the pending task the UI thread waits for, on the game thread, once: from the game
     * thread's queue, or while the game thread itself waits for the UI thread.
     */
    static void runNativeTask() {
        // The task is read once into a local and cleared before it runs, so a later call finds
        // null and does nothing.
        Runnable task = nativeTask;
        if (task != null) {
            nativeTask = null;
            task.run();
        }
    }

    /**
     * 0 turns the length limit off (see nativeAfterTextChanged).
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Returns the cached text. After addText or setText this is updated before the UI thread has
     * changed the view.
     */
    public String getText() {
        return this.currentTxt;
    }

    public void addText(final String text) {
        // The cache is updated now, and the view is appended on the UI thread afterwards.
        this.currentTxt = this.currentTxt + text;
        GameActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(mEditText.getText().toString() + text);
            }
        });
    }

    public void setText(final String text) {
        this.currentTxt = text;
        GameActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(text);
            }
        });
    }

    public void setCursorPosition(final int pos) {
        if (mEditText != null) {
            GameActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEditText.setSelection(pos);
                }
            });
        }
    }

    public int getCursorPosition() {
        // Reads the shared view's selection directly from the calling thread.
        return mEditText.getSelectionStart();
    }

    public int getMCursorPosition() {
        DebugUtil.LogVerbose(TAG, "getMCursorPosition: " + this.mCursorPosition);
        return this.mCursorPosition;
    }

    public void setMCursorPosition(int mCursorPosition) {
        this.mCursorPosition = mCursorPosition;
    }

    public void release() {
    }


    /**
     * Must run on the UI thread: it is called from hide's posted runnable and from
     * closeInputFromUIThread. isShowing is cleared first, so callbacks fired during teardown are
     * ignored.
     */
    final void releaseSelf() {
        isShowing = false;
        mEditText.clearFocus();
        mEditText.setEnabled(false);
        mEditText.setOnFocusChangeListener(null);
        mEditText.setOnKeyListener(null);
        mEditText.setOnEditorActionListener(null);
        mEditText.removeTextChangedListener(this);
        mEditText.setVisibility(View.INVISIBLE);
    }

    public static void copyStr(final String str) {
        // Needs init to have set clipManager, and purge clears it again.
        clipManager.setText(str);
    }

    private static native void initJNI();

    static native void releaseJNI();
    public native boolean jniChangeCharacter(String text, int start, int count);

    public native void jniDidChange();


    public native void jniNotifyKeyboardShown(int x, int y);
    public native void jniNotifyKeyboardHidden();
    public native void jniEndEditing();

    public native void jniBeginEditing();

    /**
     * releaseJNI is queued to the game thread, and the rest runs on the calling thread. After
     * purge, init must run again before show or hide, and the next constructor creates a new
     * EditText.
     */
    public static void purge() {
        GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() { //在渲染线程中释放native资源
                releaseJNI();
            }
        });
        if (keyboardTimerTask != null) {
            keyboardTimerTask.cancel();
            keyboardTimerTask = null;
        }
        if (keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer.purge();
            keyboardTimer = null;
        }
        // With mEditText null, the next constructor takes the UI-thread path and initInput builds
        // and adds a new view.
        if (mEditText != null) {
            GameActivity.instance.getMainLayout().removeView(mEditText);
            mEditText = null;
        }

        imeManager = null;
        clipManager = null;
    }
}
