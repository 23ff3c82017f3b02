package com.minelor.spartanwar.utils.gl;

import android.os.Handler;
import android.os.Message;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.lang.reflect.Method;

/**
 * Runs methods by name via reflection, either on the GL render thread through queueEvent or on the
 * UI thread. Failures are logged, not thrown.
 */
public class GLThreadTask {
	private static final String TAG = "GLThreadTask";

	/**
	 * Parameter types come from the runtime classes of the arguments, so boxed values resolve to
	 * Integer rather than int, and subclass arguments do not match a supertype parameter. Only
	 * public methods are found. A null argument throws NullPointerException.
	 */
	private static Method getMethod(final Object target, final String methodName, final Object... args) throws NoSuchMethodException {
		final Method method;
		if (args.length == 0) {
			method = target.getClass().getMethod(methodName);
		} else {
			Class[] parameterTypes = new Class[args.length];
			for (int i = 0, size = args.length; i < size; i++) {
				parameterTypes[i] = args[i].getClass();
			}
			method = target.getClass().getMethod(methodName, parameterTypes);
		}
		return method;
	}

	public static void performSelectorOnGLThread(
            final Object target, final String methodName,
            final Object... args) {
        try {
			Method method = getMethod(target, methodName, args);
			performSelectorOnGLThread(target, method, args);
        } catch (Exception e) {
			DebugUtil.LogException(TAG, e);
        }
    }

    private static void performSelectorOnGLThread(
            final Object target, final Method method,
            final Object... args) {
		// The invocation happens later on the GL thread, so exceptions thrown by the target are
		// logged there and never reach the caller.
		GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {

			@Override
			public void run() {
				try {
					method.invoke(target, args);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		});
    }

	public static void performSelectorOnGLThreadAfterDelay(
            final Object target, final String methodName,
            long delay,
            final Object... args) {
		try {
			Method method = getMethod(target, methodName, args);
			performSelectorOnGLThreadAfterDelay(target, method, delay, args);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static void performSelectorOnGLThreadAfterDelay(
            final Object target, final Method method,
            long delay,
            final Object... args) {

		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one. The delay counts until queueing, not until execution.
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				GameActivity.instance.glSurfaceView.queueEvent(new Runnable() {

					@Override
					public void run() {
						try {
							method.invoke(target, args);
						} catch (Exception e) {
							DebugUtil.LogException(TAG, e);
						}
					}
				});
			}
		}.sendEmptyMessageDelayed(0, delay);
	}

	/**
	 * Uses explicit parameter types, which allows primitive or supertype signatures that the
	 * variadic overload can't resolve. args must not be null.
	 */
	public static void performSelectorOnGLThread(
            final Object target,
            final String methodName,
            final Class[] parameterTypes,
            final Object[] args) {
        try {
            Method method;
			if (args.length == 0) {
				method = target.getClass().getMethod(methodName);
			} else {
				method = target.getClass().getMethod(methodName, parameterTypes);
			}
			// getMethod throws rather than returning null, so this check never fails.
			if (method != null) {
				performSelectorOnGLThread(target, method, args);
			}
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

	public static void performSelectorOnMainThread(
            final Object target,
            final String methodName,
            final Class[] parameterTypes,
            final Object[] args) {
        try {
            Method method;
			if (args.length == 0) {
				method = target.getClass().getMethod(methodName);
			} else {
                method = target.getClass().getMethod(methodName, parameterTypes);
            }
			if (method != null) {
				performSelectorOnMainThread(target, method, args);
			}
        } catch (Exception e) {
            DebugUtil.LogException(TAG, e);
        }
    }

	private static void performSelectorOnMainThread(
            final Object target, final Method method,
            final Object... args) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				try {
					method.invoke(target, args);
				} catch (Exception e) {
					DebugUtil.LogException(TAG, e);
				}
			}
		};
		// If the caller is already on the UI thread, runOnUiThread runs the task immediately
		// rather than posting it.
		GameActivity.instance.runOnUiThread(task);
	}
}
