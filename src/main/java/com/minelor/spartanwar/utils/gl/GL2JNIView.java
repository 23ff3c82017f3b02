/*
 * Sets up OpenGL ES 2.0 rendering for a native library on an Android GLSurfaceView. It also
 * forwards touch input to that library on the GL thread, paces drawing to about 30 frames per
 * second, and can hand one drawn frame to a listener as a Bitmap. init installs a config chooser,
 * a context factory, a window surface factory and a renderer, and the view calls them in that
 * order: the chooser picks a config, the context factory makes the main context plus any shared
 * extra contexts, and the surface factory makes the window surface. The factories store the EGL
 * handle, display, surfaces and contexts in the view's fields, which setCurrentContext later uses.
 * Slot 0 of the context and surface arrays is the main context with the window surface. Screen
 * capture requests and delivery share the view's monitor.
 */
package com.minelor.spartanwar.utils.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.util.StringTokenizer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView sub-class that performs OpenGL ES 2.0 rendering into a GL
 * Surface.
 * 
 * - A custom context factory creates the 2.0 context and optional extra
 * shared contexts. See ContextFactory class definition below.
 * 
 * - A custom EGLConfigChooser selects an EGLConfig that supports 2.0 by
 * passing EGL_RENDERABLE_TYPE with the EGL_OPENGL_ES2_BIT flag set to
 * eglChooseConfig(). See ConfigChooser class definition below.
 */
public class GL2JNIView extends GLSurfaceView {

	/**
	 * Tag used by every log call in this file, including those in the nested classes.
	 */
	static String TAG = "GL2JNIView";

    private static final boolean DEBUG = false;
    
    private static final boolean DEBUG_TOUCH_EVENT = false;
    
    
    /**
     * Coverage attribute keys. They are listed in the debug dump and queried per config when the
     * chooser picks a coverage sample count.
     */
    static int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    static int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    /**
     * Key and value pair that appears only in the nonlinear config attribute list.
     */
    static int EGL_DEPTH_ENCODING_NV = 0x30E2;
    static int EGL_DEPTH_ENCODING_NONLINEAR_NV = 0x30E3;
    
    
    /**
     * Value passed with EGL_RENDERABLE_TYPE in the chooser's attribute lists so that only configs
     * renderable with ES 2.0 are returned.
     */
    static int EGL_OPENGL_ES2_BIT = 4;
    
    /**
     * Paired with 2 in createContext to request an ES 2.0 context; the same attribute list is
     * reused for every extra context.
     */
    static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    
    /**
     * Attributes for the 1x1 pbuffer surface each extra context is bound with, since
     * eglMakeCurrent needs a surface to pair with the context.
     */
    static int[] s_extraSurfaceAttribs2 = { EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE };

    /**
     * Counts the errors drained within one checkEglError call and is reset to 0 at its end. It
     * stays nonzero only after the over-100 early return, and that makes the next call skip the
     * loop entirely.
     */
    private static int s_eglErrorCount = 0; // Error reporting bug workaround.
    /**
     * mEgl and mDisplay are set by ContextFactory.createContext and cleared by destroyContext.
     * mSurface follows the window surface factory. In both arrays, index 0 is the main context
     * with the window surface, and indices 1..n are extra contexts with their pbuffers.
     */
    EGL10 mEgl = null;
    EGLDisplay mDisplay = null;
    EGLSurface mSurface = null;
    EGLContext mContexts[] = null;
    EGLSurface mSurfaces[] = null;
    
    /**
     * Set by startCaptureScreen and consumed by Renderer.captureScreen; both read and write it
     * while holding the view's lock.
     */
    boolean needCaptureScreen = false;
    
    ScreenCaptureListener mScreenCaptureListener = null;

    /**
     * Layout-inflation constructor; always uses an opaque surface format.
     */
    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Asks the view to keep the EGL context across pause, so the extra contexts and native GL
        // state are not rebuilt on every pause when the device allows it.
        setPreserveEGLContextOnPause(true);
        
        init(false);
    }

    public GL2JNIView(Context context, boolean translucent) {
        super(context);
    
        setPreserveEGLContextOnPause(true);
        
        init(translucent);
    }

    /**
     * The factories and chooser must be set before setRenderer, because GLSurfaceView throws
     * IllegalStateException if they are set after the render thread exists.
     */
    private void init(boolean translucent) {
        // Use a translucent surface format if requested.
        if(translucent)
        {
	        // A translucent holder format only takes effect when the chosen config's alpha size is
	        // non-zero, which depends on the pixel size the native side requests.
	        getHolder().setFormat(PixelFormat.TRANSLUCENT); 
        }

        // Pick a custom context factory. See below.
        setEGLContextFactory(new ContextFactory(this));

        // Pick a custom window surface factory. See below.
        setEGLWindowSurfaceFactory(new WindowSurfaceFactory(this));

        // Pick a config chooser (see below).
        setEGLConfigChooser(new ConfigChooser());

        // Set the renderer responsible for frame rendering
        setRenderer(new Renderer(this));
    }
    


    /**
     * Converts touch events into native calls posted to the GL thread: code 2 for a move, 1 for a
     * press and 0 for a release. Pointer ids are offset by 1, so the first finger is id 1, and
     * coordinates are truncated to whole pixels. Other actions, such as ACTION_CANCEL, match
     * neither branch and are dropped. Returning true keeps the rest of the gesture coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	
    	final int event_action_code = event.getAction();
    	
    	final int action          = event_action_code & MotionEvent.ACTION_MASK;
        final int touches_count   = event.getPointerCount();
        // Index of the pointer that changed, taken from the action's index bits. For example, a
        // raw action 0x0105 gives (0x0105 & 0xff00) >> 8 = 1, which is the second finger going
        // down.
        final int pointerIndex = (event_action_code & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;    
        final long time           = event.getEventTime();
    
        if(DEBUG_TOUCH_EVENT){
	        Log.d(TAG, " ==> onTouchEvent - time: " + time);
	        Log.d(TAG, " ==> onTouchEvent - touches_count: " + touches_count);
	        Log.d(TAG, " ==> onTouchEvent - action: " + action);
	        Log.d(TAG, " ==> onTouchEvent - pointerIndex: " + pointerIndex);
        }
        
        // Compared with the raw code, which works because a move carries no index bits. Every
        // pointer gets its own native move call, and historical samples batched into the event are
        // not forwarded.
        if( event_action_code == MotionEvent.ACTION_MOVE )
        {
        	for(int i = 0; i < touches_count; i++)
        	{
        		final int x = (int) event.getX(i);
                final int y = (int) event.getY(i);
                // +1 keeps pointer id 0 from reaching native code as 0; for example, the first
                // finger is reported as id 1.
                final int id = event.getPointerId(i) + 1;
                
                if(DEBUG_TOUCH_EVENT) Log.d(TAG, " ==> onTouchEvent - action: ACTION_MOVE - x: " + x + ", y: " + y + ", id:" + id);
                
                //2 means action_move
            	CommonUtils.runOnGLThread(
                		new Runnable() 
                        {
                            @Override
                            public void run() 
                            {
                            	GL2JNILib.touchEvent(2, id, x, y);
                            }
                        }
                );
                
        	}
        }
        else
        {
            // A down matches either the raw first-finger code or a masked secondary-finger code;
            // both are reported through the same native call.
            final boolean isDown = ((event_action_code == MotionEvent.ACTION_DOWN) || 
            					   (action == MotionEvent.ACTION_POINTER_DOWN));

            final boolean isUp = ((action == MotionEvent.ACTION_UP) || 
            					   (action == MotionEvent.ACTION_POINTER_UP));
            
            if(isDown || isUp)
            {    

	        	// pointerIndex is taken from the action bits. For ACTION_DOWN
	        	// that index is 0.
	        	final int x = (int)event.getX(pointerIndex);
	            final int y = (int)event.getY(pointerIndex);
	            final int id = event.getPointerId(pointerIndex) + 1;
	            
	            // The press flag takes the same first argument slot that a move fills with 2.
	            final int pressed = isDown ? 1 : 0;
	            
	            if(isDown){
	 	           if(DEBUG_TOUCH_EVENT) Log.d(TAG, " ==> onTouchEvent - action: TOUCH_DOWN event - x: " + x + ", y: " + y + ", id:" + id);
	            }else{
	            	if(DEBUG_TOUCH_EVENT) Log.d(TAG, " ==> onTouchEvent - action: TOUCH_UP event - x: " + x + ", y: " + y + ", id:" + id);
	            }
	            
	            CommonUtils.runOnGLThread(
		           		new Runnable() 
	                    {
	                        @Override
	                        public void run() 
	                        {
	                        	GL2JNILib.touchEvent(pressed, id, x, y);
	                        }
	                    }
                );
	            
            }
        
        }
            
        return true;
    }
    
    /**
     * Only one request can be pending: calling again before the next frame replaces the listener.
     * The Bitmap is delivered on the GL thread after the next drawn frame.
     */
    public synchronized void startCaptureScreen(ScreenCaptureListener _listener) {
    	mScreenCaptureListener = _listener;
    	needCaptureScreen = true;
    }
    
    /**
     * A negative index releases whatever context is current on the calling thread, without
     * checking for EGL errors. Any other index binds that slot's context with its surface as both
     * draw and read target. An out-of-range index, or a call before createContext or after
     * destroyContext, throws; the throw is caught here, logged and turned into false.
     */
    public boolean setCurrentContext(final int _ctx) {
    	try
        {
	        boolean ok = false;
	        if( _ctx < 0 )
	        	ok = mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	        else
	        {
	        	ok = mEgl.eglMakeCurrent(mDisplay, mSurfaces[_ctx], mSurfaces[_ctx], mContexts[_ctx]);
	        	checkEglError("setCurrentContext("+_ctx+")", mEgl);
	        	if( !ok )
	        	{
	        		Log.e(TAG, "setCurrentContext("+_ctx+") failed");
	        	}
	        }
	        return ok; 
        }
        catch (Exception e)
        {
            Log.e(TAG, "exception caught in setCurrentContext:");
            Log.e(TAG, Log.getStackTraceString(e));
        }
    	return false; 
    }

    /**
     * Drains every pending EGL error, logs each one, and returns false if there was at least one.
     * The shared counter lets it give up when eglGetError never reports success.
     */
    static boolean checkEglError(String prompt, EGL10 egl) {
    	boolean ok = true;    	
    	if( s_eglErrorCount == 0 )
    	{
	        int error;
	        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
	            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt,
	                error));
	            s_eglErrorCount++;
	            // After more than 100 consecutive errors the loop is abandoned and success is
	            // returned. The counter is left above 0, so the next call skips draining, resets
	            // the counter and also returns true.
	            if( s_eglErrorCount > 100 )
	            {
	            	Log.e(TAG, "eglGetError() bug detected! Further calls will be ignored (forced success)");
	            	return true;
	            }
	            ok = false;
	        }
    	}
        s_eglErrorCount = 0;
        return ok;
    }

    /**
     * Invoked on the GL thread from Renderer.captureScreen, with the frame just drawn.
     */
    public interface ScreenCaptureListener {
    	public void onScreenCaptured(Bitmap bitmap);
    }

    /**
     * Selects an EGLConfig matching the pixel format, depth and stencil sizes
     * requested by the native side, preferring the closest CSAA sample count.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

		/**
		 * Scratch buffer shared by every findConfigAttrib call, so each result must be read before
		 * the next query.
		 */
		private int[] mValue = new int[1];

		/**
		 * EGL treats color sizes as minimums, so these lists only narrow the search to ES 2.0
		 * configs with at least 4 bits per channel; exact sizes are filtered in the second
		 * chooseConfig.
		 */
		private static int[] s_configAttribs_nonlinear = {
	        EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,	    
	        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	        EGL_DEPTH_ENCODING_NV, EGL_DEPTH_ENCODING_NONLINEAR_NV,
	        EGL10.EGL_NONE 
	    };
	
		/**
		 * Same as the nonlinear list but without the depth encoding pair; used when nonlinear
		 * depth is not wanted or not available.
		 */
		private static int[] s_configAttribs_default = {
	        EGL10.EGL_RED_SIZE, 4,
	        EGL10.EGL_GREEN_SIZE, 4,
	        EGL10.EGL_BLUE_SIZE, 4,	 
	        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	        EGL10.EGL_NONE 
	    };
	
		/**
		 * Parallel to s_names: entry i here is printed under name i by printConfig, so both arrays
		 * must gain or lose entries together.
		 */
		private final static int[] s_configAttributes =
	    {
	        EGL10.EGL_BUFFER_SIZE,
	        EGL10.EGL_ALPHA_SIZE,
	        EGL10.EGL_BLUE_SIZE,
	        EGL10.EGL_GREEN_SIZE,
	        EGL10.EGL_RED_SIZE,
	        EGL10.EGL_DEPTH_SIZE,
	        EGL10.EGL_STENCIL_SIZE,
	        EGL10.EGL_CONFIG_CAVEAT,
	        EGL10.EGL_CONFIG_ID,
	        EGL10.EGL_LEVEL,
	        EGL10.EGL_MAX_PBUFFER_HEIGHT,
	        EGL10.EGL_MAX_PBUFFER_PIXELS,
	        EGL10.EGL_MAX_PBUFFER_WIDTH,
	        EGL10.EGL_NATIVE_RENDERABLE,
	        EGL10.EGL_NATIVE_VISUAL_ID,
	        EGL10.EGL_NATIVE_VISUAL_TYPE,
	        0x3030, // EGL_PRESERVED_RESOURCES
	        EGL10.EGL_SAMPLES,
	        EGL10.EGL_SAMPLE_BUFFERS,
	        EGL10.EGL_SURFACE_TYPE,
	        EGL10.EGL_TRANSPARENT_TYPE,
	        EGL10.EGL_TRANSPARENT_RED_VALUE,
	        EGL10.EGL_TRANSPARENT_GREEN_VALUE,
	        EGL10.EGL_TRANSPARENT_BLUE_VALUE,
	        0x3039, // EGL_BIND_TO_TEXTURE_RGB
	        0x303A, // EGL_BIND_TO_TEXTURE_RGBA
	        0x303B, // EGL_MIN_SWAP_INTERVAL
	        0x303C, // EGL_MAX_SWAP_INTERVAL
	        EGL10.EGL_LUMINANCE_SIZE,
	        EGL10.EGL_ALPHA_MASK_SIZE,
	        EGL10.EGL_COLOR_BUFFER_TYPE,
	        EGL10.EGL_RENDERABLE_TYPE,
	        0x3042, // EGL_CONFORMANT
	        EGL_COVERAGE_BUFFERS_NV,
	        EGL_COVERAGE_SAMPLES_NV,
	    };

	    private final static String[] s_names =
	    { 
	        "EGL_BUFFER_SIZE",
	        "EGL_ALPHA_SIZE",
	        "EGL_BLUE_SIZE",
	        "EGL_GREEN_SIZE",
	        "EGL_RED_SIZE",
	        "EGL_DEPTH_SIZE",
	        "EGL_STENCIL_SIZE",
	        "EGL_CONFIG_CAVEAT",
	        "EGL_CONFIG_ID",
	        "EGL_LEVEL",
	        "EGL_MAX_PBUFFER_HEIGHT",
	        "EGL_MAX_PBUFFER_PIXELS",
	        "EGL_MAX_PBUFFER_WIDTH",
	        "EGL_NATIVE_RENDERABLE",
	        "EGL_NATIVE_VISUAL_ID",
	        "EGL_NATIVE_VISUAL_TYPE",
	        "EGL_PRESERVED_RESOURCES",
	        "EGL_SAMPLES", 
	        "EGL_SAMPLE_BUFFERS",
	        "EGL_SURFACE_TYPE",
	        "EGL_TRANSPARENT_TYPE",
	        "EGL_TRANSPARENT_RED_VALUE",
	        "EGL_TRANSPARENT_GREEN_VALUE",
	        "EGL_TRANSPARENT_BLUE_VALUE",
	        "EGL_BIND_TO_TEXTURE_RGB",
	        "EGL_BIND_TO_TEXTURE_RGBA",
	        "EGL_MIN_SWAP_INTERVAL",
	        "EGL_MAX_SWAP_INTERVAL",
	        "EGL_LUMINANCE_SIZE",
	        "EGL_ALPHA_MASK_SIZE",
	        "EGL_COLOR_BUFFER_TYPE",
	        "EGL_RENDERABLE_TYPE",
	        "EGL_CONFORMANT",
	        "EGL_COVERAGE_BUFFERS_NV",
	        "EGL_COVERAGE_SAMPLES_NV",
	    };
	

	    /**
	     * Target sizes filled at the start of chooseConfig from the native settings and then used
	     * as the filter in the second chooseConfig.
	     */
	    protected int mRedSize;
	    protected int mGreenSize;
	    protected int mBlueSize;
	    protected int mAlphaSize;
	    protected int mDepthSize;
	    protected int mStencilSize;
	    protected int mCSAA;
	    
	    /**
	     * Reads the native pixel format request, counts and lists matching configs (preferring
	     * nonlinear depth when asked), then narrows the list to exact color sizes and the closest
	     * coverage sample count.
	     */
	    @Override
	    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
	        // Get views settings if not already initialized
	        GL2JNILib.initGL();
	        // The GL2JNILib static fields read below are only read after these two calls.
	        GL2JNILib.getViewSettings();
	        
	        Log.w(TAG, "EGL Vendor" + egl.eglQueryString(display, EGL10.EGL_VENDOR));
	        Log.w(TAG, "EGL Version: " + egl.eglQueryString(display, EGL10.EGL_VERSION));
	        String extensions = egl.eglQueryString(display, EGL10.EGL_EXTENSIONS);
	        Log.w(TAG, "EGL Extensions:");
	        // The extension string is space-separated; the coverage extension's presence decides
	        // whether coverage attributes are queried later.
	        StringTokenizer tokenizer = new StringTokenizer(extensions);
	        boolean contextSampleExtPresent = false;
	        while(tokenizer.hasMoreTokens()) {
	            String ext = tokenizer.nextToken();
	            Log.w(TAG, "\t" + ext);
	            if( ext.equals("EGL_NV_coverage_sample") ) 
	            	contextSampleExtPresent = true;
	        }

	        checkEglError("chooseConfig (init)", egl);

	     	// Pick the color channel sizes for the pixel size requested by the native side
	     	switch(GL2JNILib.mPixelSize) {
		        default:
		             mRedSize = 5;
		             mGreenSize = 6;
		             mBlueSize = 5;
		             mAlphaSize = 0;
		             break;
		        case 32:
		             mRedSize = 8;
		             mGreenSize = 8;
		             mBlueSize = 8;
		             mAlphaSize = 8;
		             break;
		        case 24:
		             mRedSize = 8;
		             mGreenSize = 8;
		             mBlueSize = 8;
		             mAlphaSize = 0;
		             break;
	     	}
	        
	        // Setup other pixel format properites
	        mDepthSize = GL2JNILib.mDepthSize;
	        mStencilSize = GL2JNILib.mStencilSize;
	        mCSAA = GL2JNILib.mCSAA;
	        
	        // Nonlinear depth is used only when the native value is exactly 1.
	        boolean useNonLinear = GL2JNILib.mDepthNonLinear == 1;

	        // Count the configs supporting nonlinear depth encoding
	        int[] number_of_configs = new int[1];
	        // Counting pass: with a null array and size 0, only the number of matches is written.
	        egl.eglChooseConfig(
	        	display, 
	        	s_configAttribs_nonlinear, 
	        	null, 0, number_of_configs);
	        checkEglError("chooseConfig (get)", egl);
	        int n_configs = number_of_configs[0];

	        // If no config was matched or nonlinear is not wanted, use the default fallback
	        if( n_configs <= 0 || !useNonLinear )
	        {
	            egl.eglChooseConfig(
	            	display, 
	            	s_configAttribs_default, 
	            	null, 0, number_of_configs);
	            checkEglError("chooseConfig (get)", egl);
	            n_configs = number_of_configs[0];
	            
	            useNonLinear = false;
	        }

	        // Thrown on the GL thread that called chooseConfig.
	        if( n_configs <= 0 ) {
	            throw new IllegalArgumentException(
	                "No configs match configSpec" );
	        }

	        // Get all the matching configurations.
	        EGLConfig[] configs = new EGLConfig[n_configs];
	        // Uses the same attribute list that produced n_configs, so the array is filled
	        // exactly.
	        if( useNonLinear )
	        {
	        	egl.eglChooseConfig(
	            		display, 
	            		s_configAttribs_nonlinear, 
		                configs, 
		                n_configs, 
		            	number_of_configs);
	        }
	        else
	        {
	        	egl.eglChooseConfig(
	            		display, 
	            		s_configAttribs_default, 
		                configs, 
		                n_configs, 
		            	number_of_configs);
	        }
	        checkEglError("chooseConfig (list)", egl);

	        // Debug
	        if( DEBUG )
	        {
	        	printConfigs(egl, display, configs);
	        }
	        
	        // Choose best match
	        EGLConfig config = chooseConfig(egl, display,
	                configs, contextSampleExtPresent);
	        checkEglError("chooseConfig (end)", egl);
			return config;
	    }

	  /**
	   * Keeps configs with at least the requested depth and stencil and exactly the requested RGBA
	   * sizes, then picks by coverage samples. For example, with mCSAA = 4 and candidates having
	   * 0, 8 and 2 samples: 0 is skipped, 8 becomes best at distance 4, and 2 replaces it at
	   * distance 2. If no candidate has samples, the first match is kept.
	   */
	  public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
	          EGLConfig[] configs, boolean extraPresent) {
	      // Sized to the input so every candidate can fit without overflow.
	      EGLConfig[] matchingConfigs = new EGLConfig[configs.length];
	      int matchCount = 0;
	
	      // Keep the configs with enough depth/stencil and the exact color sizes.
	      for (EGLConfig candidate : configs) {
	          int d = findConfigAttrib(egl, display, candidate,
	                  EGL10.EGL_DEPTH_SIZE, 0);
	          int s = findConfigAttrib(egl, display, candidate,
	                  EGL10.EGL_STENCIL_SIZE, 0);
	          if ((d >= mDepthSize) && (s >= mStencilSize)) {
	              int r = findConfigAttrib(egl, display, candidate,
	                      EGL10.EGL_RED_SIZE, 0);
	              int g = findConfigAttrib(egl, display, candidate,
	                      EGL10.EGL_GREEN_SIZE, 0);
	              int b = findConfigAttrib(egl, display, candidate,
	                      EGL10.EGL_BLUE_SIZE, 0);
	              int a = findConfigAttrib(egl, display, candidate,
	                      EGL10.EGL_ALPHA_SIZE, 0);
	              if ((r == mRedSize) && (g == mGreenSize)
	                      && (b == mBlueSize) && (a == mAlphaSize) ) {
	                  matchingConfigs[matchCount++] = candidate;
	              }
	          }
	      }

	      // try to find best CSAA match
	      if (matchCount != 0) {
	    	  EGLConfig best = matchingConfigs[0];
	          int bestDistance = Integer.MAX_VALUE;
	          for (int i = 0; i < matchCount; i++) {
	        	  int num_samples = 0;
	        	  // Without the coverage extension every sample count stays 0. If mCSAA is also 0,
	        	  // the first match is an exact hit; otherwise nothing improves on the first
	        	  // match.
	        	  if( extraPresent )
	        	  {
	        		  int coverageBuffers = findConfigAttrib(egl, display, matchingConfigs[i],
	                        EGL_COVERAGE_BUFFERS_NV, 0);
	        		  // Total coverage samples are samples per buffer times the number of buffers;
	        		  // for example, 4 samples and 2 buffers give 8.
	        		  num_samples = findConfigAttrib(egl, display, matchingConfigs[i],
	                        EGL_COVERAGE_SAMPLES_NV, 0) * coverageBuffers;
	        	  }
	        	  
	              if( num_samples == mCSAA ) // found an exact match for total samples target, don't bother looking any further
	              {
	                  best = matchingConfigs[i];
	                  break;
	              }
	              else
	              if( num_samples > 0 && Math.abs(num_samples - mCSAA) < bestDistance ) // try to pick the closest match
	              {
	                  bestDistance = Math.abs(num_samples - mCSAA);
	                  best = matchingConfigs[i];
	              }
	          }

	          return best;
	      }
	      // Null when no config passed the color and depth/stencil filter.
	      return null;
	  }

	  /**
	   * Returns the default when the query fails; every caller passes 0.
	   */
	  private int findConfigAttrib(EGL10 egl, EGLDisplay display,
	            EGLConfig config, int attribute, int defaultValue) {
	
	    if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
	        return mValue[0];
	    }
	    return defaultValue;
	}

	  /**
	   * Only reached when DEBUG is true.
	   */
	  private void printConfigs(EGL10 egl, EGLDisplay display,
	        EGLConfig[] configs) {
	    int numConfigs = configs.length;
	    Log.w(TAG, String.format("%d configurations\n", numConfigs));
	    for (int i = 0; i < numConfigs; i++) {
	        Log.w(TAG, String.format("Configuration %d:\n", i));
	        printConfig(egl, display, configs[i]);
	    }
	}

	private void printConfig(EGL10 egl, EGLDisplay display,
	        EGLConfig config) {
	    int[] value = new int[1];
	    for (int i = 0; i < s_configAttributes.length; i++) {
	        int attribute = s_configAttributes[i];
	        String name = s_names[i];
	        if ( egl.eglGetConfigAttrib(display, config, attribute, value)) {
	            Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
	        } else {
	            // drain pending EGL errors
	            while (egl.eglGetError() != EGL10.EGL_SUCCESS);
	        }
	    }
	}
    }

    /**
     * Creates the main ES 2.0 context and as many shared extra contexts as the native side asks
     * for, fewer if some fail. It records them in the view and tells the native side the final
     * extra count.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory 
    {
	
	final GL2JNIView view;
    
	ContextFactory(GL2JNIView _view) {  
	view = _view; 
	}
	
	/**
	 * Returns the main context even when every extra fails. If the main context fails, the arrays
	 * are left untouched and the result is returned as is. On success, no context is current on
	 * the calling thread when it returns.
	 */
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	    
	    Log.w(TAG, "creating OpenGL ES 2.0 context(s)");
	    checkEglError("Before eglCreateContext", egl);
	    int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2,
	    					 EGL10.EGL_NONE };
	    
	    
	    EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	    // Stored before the extras are built because the test eglMakeCurrent below goes through
	    // the view's fields.
	    view.mDisplay = display;
	    view.mEgl = egl;
	    
	    int nextra = GL2JNILib.getNumExtraContext();
	    boolean mainOk = checkEglError("After eglCreateContext", egl);
	    
	    if( mainOk && context!=null ) 
	    {
	        view.mContexts = new EGLContext[nextra + 1];
	        view.mSurfaces = new EGLSurface[nextra + 1];
	        
	    	view.mContexts[0] = context;
	    	// The window surface is normally created after the context, so
	    	// WindowSurfaceFactory.createWindowSurface fills slot 0 when it runs.
	    	view.mSurfaces[0] = view.mSurface;
	    	
	    	int[] num_config = new int[1];
	    	// Template for the extras' pbuffer config: each 0 is a placeholder replaced with the
	    	// main config's value, and the surface type is fixed to pbuffer.
	    	int[] config = {
	        	EGL10.EGL_ALPHA_SIZE, 0,
	            EGL10.EGL_RED_SIZE, 0,
	            EGL10.EGL_GREEN_SIZE, 0,
	            EGL10.EGL_BLUE_SIZE, 0,
	            EGL10.EGL_DEPTH_SIZE, 0,
	            EGL10.EGL_STENCIL_SIZE, 0,
	            EGL10.EGL_RENDERABLE_TYPE, 0,
	            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
	            EGL10.EGL_NONE
	        };
	    	// copy the main config's values into the zero placeholders
	    	int c = 1;
	    	// Fills placeholders until it reaches the first non-zero value, the pbuffer bit at
	    	// index 15. c takes the values 1, 3, ..., 13, filling seven entries, and ends at 15.
	    	while( config[c] == 0  )
	    	{
	    		egl.eglGetConfigAttrib(display, eglConfig, config[c-1], num_config);
	    		config[c] = num_config[0];
	    		c+=2;
	    	}
			// find all suitable config for extra context
			egl.eglChooseConfig(display, config, null, 0, num_config);
			
			// No pbuffer config matching the main format means no extras are attempted.
			if( !checkEglError("After count config for extra", egl) || num_config[0] <= 0 ) 
			{
				nextra = 0;
			}
			else
			{
				EGLConfig conf[] = new EGLConfig[num_config[0]];
				egl.eglChooseConfig(display, config, conf, conf.length, num_config);
				if( !checkEglError("After choose config for extra", egl) || num_config[0] != conf.length )
				{
					// The listing pass disagreed with the counting pass on the number of configs.
					throw new RuntimeException("something is terribly wrong");
				}
				
				// find matching config index
				int index = -1;
				// With c = 15, maxlen = 13: pairs up to index 11 (alpha, red, green, blue, depth
				// and stencil) must match exactly, and the renderable type value at index 13 is
				// checked separately.
				int maxlen = c - 2; // renderable type, compared as a bit mask below
				for( int i = 0; i < conf.length; i ++ )
				{
					boolean matching = true;
					for( int a = 1; a < maxlen; a += 2 )
					{
						egl.eglGetConfigAttrib(display, conf[i], config[a-1], num_config);
						if( num_config[0] != config[a] )
						{
							matching = false;
							break;
						}
					}
					if( matching )
					{
						egl.eglGetConfigAttrib(display, conf[i], config[maxlen-1], num_config);
						// A config passes if it shares at least one renderable bit with the main
						// config, not only if it equals it.
						if( (config[maxlen] & num_config[0]) != 0)
						{
							index = i;
							break;
						}
					}
				}
				if( index == -1 )
				{
					nextra = 0;
				}
				else
				{
					int i = 0;
					// i counts successes and nextra shrinks on each failure, so the loop ends once
					// successes reach the shrinking target. For example, if nextra is 3 and slot 1
					// fails, nextra drops to 2, slot 1 is retried, and success there ends the loop
					// with 2 extras.
					while( i < nextra )
					{
						EGLSurface surf = egl.eglCreatePbufferSurface(display, conf[index], s_extraSurfaceAttribs2);
						EGLContext ctx = null;
						boolean done = false;
						if( !checkEglError("After eglCreatePbufferSurface for extra " + i, egl) || surf == null || surf == EGL10.EGL_NO_SURFACE ) 
						{
							// pbuffer surface could not be created
						}
						else
						{
							// Passing the main context as the share context lets the extras see
							// the main context's shared GL objects. The context uses the main
							// config, while its surface uses the matched pbuffer config.
							ctx = egl.eglCreateContext(display, eglConfig, context, attrib_list);
							if( !checkEglError("After eglCreateContext extra " + i, egl) || ctx == null || ctx == EGL10.EGL_NO_CONTEXT ) 
							{
								// extra shared context could not be created
							}
							else
							{
								// test that extra context
							    boolean ok = view.mEgl.eglMakeCurrent(view.mDisplay, surf, surf, ctx);
							    if( !checkEglError("After try eglMakeCurrent for extra " + i, egl) || !ok ) 
							    {
							    	// broken as well
							    }
							    else 
							    	done = true;
							}
						}
						if( !done )
						{
							if( surf != null )
								egl.eglDestroySurface(display, surf);
							if( ctx != null )
								egl.eglDestroyContext(display, ctx);
							// retry with one extra context less
							nextra--;
						}
						else
						{
							view.mContexts[i+1] = ctx;
							view.mSurfaces[i+1] = surf;
							i++;
						}
					}
				}
			}
			// Arrays are trimmed and the native side is told the smaller count only when fewer
			// extras than requested were created.
			if( nextra != view.mContexts.length-1 )
			{
				EGLContext[] trimmedContexts = new EGLContext[nextra + 1];
				EGLSurface[] trimmedSurfaces = new EGLSurface[nextra + 1];
				System.arraycopy(view.mContexts, 0, trimmedContexts, 0, trimmedContexts.length);
				System.arraycopy(view.mSurfaces, 0, trimmedSurfaces, 0, trimmedSurfaces.length);
				view.mContexts = trimmedContexts;
				view.mSurfaces = trimmedSurfaces;
				GL2JNILib.setNumExtraContext(nextra);
			}
		    // Releases the last tested extra; GLSurfaceView binds the main context to the window
		    // surface itself after creating that surface.
		    view.mEgl.eglMakeCurrent(view.mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
	    }
	        
	    
	    Log.w(TAG, String.format("created 1 main OpenGL ES 2.0 context and %d extra OpenGL ES 2.0 context(s)", nextra));
        return context;
	}


	/**
	 * Notifies the native side before any context goes away, destroys each extra with its pbuffer,
	 * destroys the main context, clears the view's EGL fields, and finally calls
	 * CommonUtils.killSelf.
	 */
	public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
	    GL2JNILib.stateChanged(false);
	    for( int i = 1; i < view.mContexts.length; i ++ )
        {
    	    Log.w(TAG, String.format("destroying extra OpenGL ES 2.0 context number %d / %d", i, (view.mContexts.length-1)));
    	    egl.eglDestroyContext(display, view.mContexts[i]);
    	    egl.eglDestroySurface(display, view.mSurfaces[i]);
        }
	    Log.w(TAG, "destroying main OpenGL ES 2.0 context");
	    egl.eglDestroyContext(display, context);
	    view.mContexts = null;
	    view.mSurfaces = null;
	    view.mDisplay = null;
	    view.mEgl = null;
	    Log.w(TAG, "Done destroying contexts");
	    CommonUtils.killSelf();
	}
    }

    /**
     * Mirrors the window surface into mSurface and slot 0, so setCurrentContext(0) always pairs
     * the main context with the live window surface.
     */
    private static class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
	
	final GL2JNIView view;
	
    WindowSurfaceFactory(GL2JNIView _view) { view = _view; }
 
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow)
    {
    	checkEglError("Before create window", egl);
        
        EGLSurface result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
        
        checkEglError("After create window", egl);

        view.mSurface = result;
        // The arrays are null before createContext succeeds and after destroyContext.
        if( view.mSurfaces != null )
        	view.mSurfaces[0] = result;
        return result;
    }
    
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) 
    {
    	egl.eglDestroySurface(display, surface);
        view.mSurface = null;
        // Clearing slot 0 keeps setCurrentContext(0) from binding a destroyed surface.
        if( view.mSurfaces != null )
        	view.mSurfaces[0] = null;
    }
    
    
    }

    /**
     * Drives the native library on the GL thread: it forwards resizes and surface creation, steps
     * each frame, and serves pending screen captures.
     */
    private static class Renderer implements GLSurfaceView.Renderer 
    {
	
	final GL2JNIView view;
    private int width;
    private int height;
    
    private long loopStart;
    private long loopEnd;
    private long loopRunTime;
    /**
     * Target frame length; 1000/30 truncates to 33 ms.
     */
    private final int framePeriodMs;
    
    Renderer(GL2JNIView _view) { 
    	view = _view;
        width=0; 
        height=0;
        
        loopStart=0L; 
        loopEnd=0L ; 
        loopRunTime=0L;
        
        // Frame period in milliseconds: 1000/30 = 33 with integer division.
        framePeriodMs = 1000/30;
    }

    
    /**
     * A frame measured at 33 ms or more does not sleep at all, and time lost on slow frames is
     * never made up later.
     */
    public void onDrawFrame(GL10 gl) {
    	loopStart = System.currentTimeMillis();
    	
        GL2JNILib.step();
        
        captureScreen(gl);
        
        loopEnd = System.currentTimeMillis();
        
        loopRunTime = loopEnd - loopStart;
        
        // The wait uses this frame's measured time, taken before the sleep. For example, a frame
        // measured at 5 ms sleeps 28 ms.
        if(loopRunTime < framePeriodMs){
        	//because we want to do 30 FPS.           
            try {
            	
              Thread.sleep(framePeriodMs - loopRunTime);
              
            } catch(InterruptedException e) {
            	
              // An interrupt only ends this frame's wait early.
              e.printStackTrace();
            }
          }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {

    	DebugUtil.LogDebug(TAG, String.format("Renderer::onSurfaceChanged(%d, %d)", width, height));
    	
    	// Kept so captureScreen reads back the full surface; both stay 0 until the first
    	// onSurfaceChanged.
    	this.width = width;
    	this.height = height;
    	
        GL2JNILib.resize(width, height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	DebugUtil.LogInfo(TAG, "Renderer::onSurfaceCreated()");
        // Paired with stateChanged(false) in destroyContext.
        GL2JNILib.stateChanged(true);
    }
    
    private void captureScreen(GL10 gl) {
    	// This runs on the GL thread right after step(), so it reads back the frame just drawn.
    	// The listener is called on this thread. The view's lock keeps a new request from being
    	// cleared along with the one being delivered.
    	synchronized (view) {
        	if (view.needCaptureScreen) {
                Bitmap bmp = GraphicUtils.savePixels(width, height, gl);
            
                if (view.mScreenCaptureListener != null) {
                    view.mScreenCaptureListener.onScreenCaptured(bmp);
                }
            
                // A collection is requested after each delivered capture.
                System.gc();
                // Cleared even when no listener was set, so a request without a listener still
                // costs one readback.
                view.needCaptureScreen = false;
                view.mScreenCaptureListener = null;
            }
    	}
    }
    
    }
}
