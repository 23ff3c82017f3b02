/*
 * Checks the GL view's link to the engine. Touches and accelerometer readings become logged
 * GL2JNILib calls. A screen capture turns GL's pixel rows into one Bitmap. The view's config
 * chooser picks among EGL configs, and GL2JNILib.getResource reads classpath resources. The
 * capture test drives the view's renderer by hand with a proxy GL10. The chooser test uses Egl and
 * Config, which answer the chooser's config queries from a fixed list. Engine calls are read back
 * from the log and filtered by prefix.
 */
package com.minelor.spartanwar.utils.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.minelor.spartanwar.GameTestCase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class GL2JNIViewTest extends GameTestCase {
    /**
     * Builds a MotionEvent from x, y pairs, one pointer per pair, with each pointer's id equal to
     * its index; times, meta state, buttons, device, edges, source and flags are zero and both
     * precisions one.
     */
    private static MotionEvent event(int action, int... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static List<String> calls(String prefix) {
        return engineCalls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void touchesAndAccelerometerReachTheEngine() {
        GL2JNIView view = activity.glSurfaceView;
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        assertTrue(view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20)));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 11, 21));
        // Waits for the final up call first, so the list compared next is complete.
        assertTrue(engineTold("GL2JNILib.touchEvent(0, 1, 11, 21)"));
        // The first argument is 1 for down, 2 for move and 0 for up; the second is the pointer id
        // plus one. A move reports every pointer, and a pointer up reports only the pointer
        // leaving.
        assertEquals(Arrays.asList("GL2JNILib.touchEvent(1, 1, 10, 20)", "GL2JNILib.touchEvent(1, 2, 30, 40)",
                "GL2JNILib.touchEvent(2, 1, 11, 21)", "GL2JNILib.touchEvent(2, 2, 31, 41)",
                "GL2JNILib.touchEvent(0, 2, 31, 41)", "GL2JNILib.touchEvent(0, 1, 11, 21)"), calls("GL2JNILib.touch"));

        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Once enabled, each sensor event gives one accelerometerEvent with its x, y and z;
        // disabling unregisters the view's listener, leaving none.
        GL2JNILib.enableAccelerometer(true, 50);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-4.5f, 0, 9.8f}).build());
        assertTrue(engineTold("GL2JNILib.accelerometerEvent(-4.5, 0.0, 9.8)"));
        GL2JNILib.enableAccelerometer(false, 0);
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(Arrays.asList("GL2JNILib.accelerometerEvent(1.0, 2.0, 3.0)",
                "GL2JNILib.accelerometerEvent(-4.5, 0.0, 9.8)"), calls("GL2JNILib.accel"));
    }

    @Test
    public void screenCaptureHandsOneUprightFrame() throws Exception {
        // GL reads rows bottom-up, each pixel as R, G, B, A bytes (an int 0xAABBGGRR here).
        int[] glRows = {0xFF332211, 0xFF665544, 0xFFCCBBAA, 0xFF0000FF};
        // The proxy answers only glReadPixels, filling its seventh argument, the pixel buffer,
        // with glRows; every other call returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (p, m, a) -> {
            if (m.getName().equals("glReadPixels")) {
                ((IntBuffer) a[6]).put(glRows);
            }
            return null;
        });
        List<Bitmap> captured = new ArrayList<>();
        // A capture is requested, then the view's private renderer is taken by reflection so the
        // test can call it without a GL thread; 2 × 2 sets the size that is read.
        activity.glSurfaceView.startCaptureScreen(captured::add);
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(activity.glSurfaceView);
        renderer.onSurfaceChanged(gl, 2, 2);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // Two frames are drawn but one bitmap arrives, so a request yields a single capture.
        assertEquals(1, captured.size());
        int[] argb = new int[4];
        captured.get(0).getPixels(argb, 0, 2, 0, 0, 2, 2);
        // The bitmap's top row is GL's second row and its bottom row the first, and red and blue
        // trade places: 0xFFCCBBAA becomes 0xFFAABBCC and 0xFF0000FF becomes 0xFFFF0000.
        assertArrayEquals(new int[] {0xFFAABBCC, 0xFFFF0000, 0xFF112233, 0xFF445566}, argb);
    }

    /** A config with red, green, blue, alpha, depth, stencil, coverage buffers, coverage samples. */
    static class Config extends EGLConfig {
        /**
         * The values, in the same order as Egl.KEYS.
         */
        final int[] v;

        Config(int... v) {
            this.v = v;
        }
    }

    /**
     * The EGL calls the config chooser makes, over a list of configs. (A Proxy can't stand in:
     * making one initializes EGL10, whose native EGLImpl is missing here.)
     */
    static class Egl implements EGL10 {
        /**
         * The attributes in the order of Config's values; eglGetConfigAttrib turns an attribute
         * into its index here.
         */
        static final int[] KEYS = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE,
                EGL_STENCIL_SIZE, 0x30E0, 0x30E1};
        final List<Config> configs = new ArrayList<>();

        /**
         * The extension list the chooser sees, which names EGL_NV_coverage_sample.
         */
        public String eglQueryString(EGLDisplay d, int name) {
            return "EGL_KHR_image EGL_NV_coverage_sample";
        }

        public int eglGetError() {
            return EGL_SUCCESS;
        }

        /**
         * With a null array only the count is reported, the call that sizes the array; given an
         * array, the configs are copied into it in list order.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] count) {
            if (out != null) {
                configs.toArray(out);
            }
            count[0] = configs.size();
            return true;
        }

        /**
         * Searches KEYS one by one; an attribute not in KEYS runs past its end, so the chooser
         * must ask only for these eight.
         */
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            int i = 0;
            while (KEYS[i] != attribute) {
                i++;
            }
            value[0] = ((Config) config).v[i];
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object o) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object o, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int w) { return null; }
        public EGLDisplay eglGetDisplay(Object o) { return null; }
        public boolean eglInitialize(EGLDisplay d, int[] a) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface s, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int n, int[] a) { return false; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int n, int[] a) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int e, Object o) { return false; }
    }

    @Test
    public void configChooserKeepsExactColourEnoughDepthAndNearestCoverage() throws Exception {
        Egl egl = new Egl();
        // The first four each break one rule, as their comments say; the last two differ only in
        // depth, 16 against 24, and coverage samples, 16 against 2.
        egl.configs.addAll(Arrays.asList(
                new Config(5, 6, 5, 0, 24, 8, 1, 4), // colour differs
                new Config(8, 8, 8, 8, 24, 8, 1, 4), // alpha where none is asked
                new Config(8, 8, 8, 0, 8, 8, 1, 4), // depth too small
                new Config(8, 8, 8, 0, 24, 0, 1, 4), // stencil too small
                new Config(8, 8, 8, 0, 16, 8, 1, 16),
                new Config(8, 8, 8, 0, 24, 8, 1, 2)));
        // ConfigChooser is a private nested class, so it is built through its no-argument
        // constructor by reflection.
        Constructor<?> make = Class.forName(GL2JNIView.class.getName() + "$ConfigChooser").getDeclaredConstructor();
        make.setAccessible(true);
        GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) make.newInstance();
        // The view settings are static and the chooser reads them; the finally block puts them
        // back to 16, 16, 0, 0, 0 so later tests start from those.
        GL2JNILib.setViewSettings(24, 16, 8, 4, 0);
        try {
            // Index 5, with depth 24 and 2 samples, wins over index 4, with depth 16 and 16
            // samples.
            assertSame(egl.configs.get(5), chooser.chooseConfig(egl, null));
            // A config equal to index 5 but with 2 in the coverage-buffer slot is chosen over it.
            egl.configs.add(new Config(8, 8, 8, 0, 24, 8, 2, 2));
            assertSame(egl.configs.get(6), chooser.chooseConfig(egl, null));
        } finally {
            GL2JNILib.setViewSettings(16, 16, 0, 0, 0);
        }
    }

    @Test
    public void engineGetsAResourceWholeOrNull() throws Exception {
        // The "./" path is read from the classpath root, giving the same bytes as
        // /robolectric.properties; a missing resource gives null rather than an exception.
        byte[] whole = GL2JNILib.class.getResourceAsStream("/robolectric.properties").readAllBytes();
        assertArrayEquals(whole, GL2JNILib.getResource("./robolectric.properties"));
        assertNull(GL2JNILib.getResource("./no_such_resource"));
    }
}
