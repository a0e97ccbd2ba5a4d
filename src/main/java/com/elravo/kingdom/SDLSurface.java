/*
 * Hosts the game's drawing surface and bridges Android callbacks to the native side: touch, key
 * and accelerometer input go to SDLActivity and SDLMain, and surface callbacks report resizes and
 * suspend or restore rendering. Beside the stub renderer given to GLSurfaceView, it builds its own
 * EGL display, context and window surface in initEGL, swaps frames in flipEGL and frees them in
 * destroyEGL. Two volatile flags order these steps across threads, and every wait gives up after
 * 2000 ms.
 */
package com.elravo.kingdom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * SDLSurface. This is what we draw on, so we need to know when it's created
 * in order to do anything useful. 
 */
class SDLSurface extends GLSurfaceView implements
		SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener,
		SensorEventListener
{

	/**
	 * Attribute key for the requested client version in initEGL's context attribute list; the
	 * EGL10 interface has no constant for it.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	// Sensors
	private static SensorManager mSensorManager;
	
	public static boolean mHasFocusNow = true;
		
	/**
	 * Stored together only once initEGL has made its context current; a null mEGLContext makes
	 * flipEGL and destroyEGL return without touching EGL.
	 */
	private EGLDisplay mEGLDisplay;
	private EGLSurface mEGLSurface;
	private EGLContext mEGLContext;
	
	private StubRenderer renderer;
	
	/**
	 * True from construction and again when surfaceDestroyed ends, and cleared by surfaceCreated;
	 * initEGL polls it from another thread, hence volatile.
	 */
	private volatile boolean waitForSurfaceCreation = false;
	/**
	 * Lowered by surfaceDestroyed and raised only when destroyEGL gets past its try block; if a
	 * failed EGL call returns early it stays false, so the waits in surfaceDestroyed and
	 * surfaceCreated run the full 2000 ms.
	 */
	private volatile boolean canContinueFromSurfaceDestroyed = true;
	protected EGLConfig eglConfig = null; 

	protected int redSize = 8;
	protected int greenSize = 8;
	protected int blueSize = 8;
	protected int alphaSize = 8;
	protected int stencilSize = 0;
	protected int depthSize = 24;
	
	// Startup
	public SDLSurface(Context context) {
		super(context);
		
        waitForSurfaceCreation = true;		
		IntLog.d("MC_dev", "SDLSurface()");
		
		getHolder().addCallback(this);
	
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		setOnKeyListener(this); 
		setOnTouchListener(this);  

		renderer = new StubRenderer(); 
		this.setRenderer(renderer);
		
		// If the android version is HONEYCOMB or later, set the UI mode to low profile
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) { 
			this.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
		}
		
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}
	
	/**
	 * Frees in the order EGL requires: unbind the context from the thread, destroy the surface,
	 * then the context. A failed step logs the EGL error and returns with the later fields still
	 * set; a thrown exception is logged and still reaches the flag below.
	 */
	public void destroyEGL() {
		IntLog.d("MC_dev", "destroyEGL()");
		//if null return..
		if (mEGLContext == null) {
			IntLog.d("MC_dev", "destroyEGL() Context already destroyed");
			return;
		}
		try {
			EGL10 egl = (EGL10)EGLContext.getEGL();
			IntLog.d("MC_dev", "Disabling current context");
			if (egl.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT) == false) {
				System.out.println("eglMakeCurrent: " + egl.eglGetError());
				IntLog.d("MC_dev", "Couldn't disable current context");
				return;
			}
			IntLog.d("MC_dev", "Destroying surface");
			if (egl.eglDestroySurface(mEGLDisplay, mEGLSurface) == false) {
				System.out.println("eglDestroySurface: " + egl.eglGetError());
				IntLog.d("MC_dev", "Couldn't destroy surface");
				return;
			}
			mEGLSurface = null;  
			IntLog.d("MC_dev", "Destroying context");
			if (egl.eglDestroyContext(mEGLDisplay, mEGLContext) == false) {
				System.out.println("eglDestroyContext: " + egl.eglGetError());
				IntLog.d("MC_dev", "Couldn't destroy context");
				return;
			}
			mEGLContext = null;
			mEGLDisplay = null;
		} catch (Exception e) {
			IntLog.d("MC_dev", "destroyEGL() failed with:");
			e.printStackTrace();
		}
		canContinueFromSurfaceDestroyed = true;
	}
	
	public void enableSensor(int sensortype, boolean enabled) {
		// TODO: This uses getDefaultSensor - what if we have >1 accels?
		if (enabled) {
			mSensorManager.registerListener(this, 
							mSensorManager.getDefaultSensor(sensortype), 
							SensorManager.SENSOR_DELAY_GAME, null);
		} else {
			mSensorManager.unregisterListener(this, 
						mSensorManager.getDefaultSensor(sensortype));
			
		}
	}
	
	/**
	 * Waits for pending native and GL work, then swaps buffers on the surface initEGL made
	 * current. Skips when no context exists, and exceptions are only logged.
	 */
	public void flipEGL()
	{
		if (mEGLContext == null) {
			IntLog.d("MC_dev", "flipEGL() Context has not been created yet");
			return;
		}

		try {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			// Wait for EGL to sync with the surface
			egl.eglWaitNative(EGL10.EGL_CORE_NATIVE_ENGINE, null);
			egl.eglWaitGL();

			// Flip buffers forth
			egl.eglSwapBuffers(mEGLDisplay, mEGLSurface);

		} catch(Exception e) {
			IntLog.d("MC_dev", "flipEGL(): " + e);
			for (StackTraceElement s : e.getStackTrace()) {
				IntLog.d("MC_dev", s.toString());
			}
		}
	}
	
	/**
	 * Polls every 100 ms, at most 20 times, for surfaceCreated, then continues even if it never
	 * came. The display, config, context and window surface are made current on the calling
	 * thread; false is returned if the surface cannot be created or made current (both destroy
	 * what was made) or if anything throws.
	 */
	public boolean initEGL(int majorVersion, int minorVersion) {

		int waitInitTime = 0;
		IntLog.d("MC_dev", "initEGL() waits for createSurface");
		while (waitForSurfaceCreation && waitInitTime < 2000) {
			try {
				Thread.sleep(100);
				waitInitTime += 100;
			} catch (InterruptedException e) {}
		}
		
		IntLog.d("MC_dev", "initEGL() wait finished");
		
		{
			IntLog.d("MC_dev", "Starting up OpenGL ES " + majorVersion + "." + minorVersion);

			try {
		        EGL10 egl = (EGL10)EGLContext.getEGL();

		        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		        int[] version = new int[2];
		        egl.eglInitialize(dpy, version);

		        // Choose EGL config
		        int EGL_OPENGL_ES_BIT = 1;
		        int EGL_OPENGL_ES2_BIT = 4;
		        int renderableType = 0;
		        // Other major versions leave renderableType 0, and the bit test below then passes
		        // every config.
		        if (majorVersion == 2) {
		        	IntLog.d("MC_dev", "EGL_OPENGL_ES2_BIT");
					renderableType = EGL_OPENGL_ES2_BIT;
				} else if (majorVersion == 1) {
		            renderableType = EGL_OPENGL_ES_BIT;
				}
				int[] configSpec = {
		                EGL10.EGL_RENDERABLE_TYPE, renderableType,
		                EGL10.EGL_NONE
		        };

		        EGLConfig[] configs = new EGLConfig[20];
		        int[] num_config = new int[1];
		        egl.eglChooseConfig(dpy, configSpec, configs, configs.length, num_config);
		        System.out.println("eglChooseConfig err: " + egl.eglGetError());

		        {
		        	// Starting score to beat; the lowest score wins, and on a tie the earlier
		        	// config is kept because the test is strictly less than.
		        	int bestMatch = 0x1000000;
		        	int configSpecLen = configSpec.length;
		        	
		        	int[] value = new int[1];
		        	for(int i=0; i<num_config[0]; i++) {
		        		boolean ok = true;
		        		// Visits the attribute/value pairs of configSpec before EGL_NONE: length 3
		        		// gives (3-1)>>1 = 1 pair. A config passes when every requested bit is
		        		// set, so an ES2 request needs bit 4 in its EGL_RENDERABLE_TYPE.
		        		for(int j=0; j < ((configSpecLen - 1) >> 1); j++) {
		        			egl.eglGetConfigAttrib(dpy, configs[i], configSpec[j*2], value);
		        			if ((value[0] & configSpec[j*2+1]) != configSpec[j*2+1]) {
		        				ok = false;
		        				break;
		        			}
		        		}
        				
		        		if (ok) {
	        				int r,g,b,a,depth,stencil, compare = 0;
	        				
	        				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_RED_SIZE, value);
	        				r = value[0]; 
	        				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_GREEN_SIZE, value);
	        				g = value[0];
	        				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_BLUE_SIZE, value);
	        				b = value[0];
	        				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_ALPHA_SIZE, value);
	        				a = value[0];
	        				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_DEPTH_SIZE, value);
	        				depth = value[0];
	        				egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_STENCIL_SIZE, value);
	        				stencil = value[0];
	        				
	        				System.out.println(">>> EGL Config [" + i + "] R" + r + "G" + g + "B" + b + "A" + a  + " D" + depth + "S" + stencil);
	        				
	        				// basically, we try to minimize all parameters change
							compare = ((Math.abs(r-redSize) + Math.abs(g-greenSize) + Math.abs(b-blueSize) + Math.abs(a-alphaSize)) << 16) +
										(Math.abs(depth-depthSize)<<8) + 
										+  Math.abs(stencil - stencilSize);
							
							if (compare < bestMatch) {
								// This config is better!!
								bestMatch = compare;
								
								System.out.println("--------------------------");
								System.out.println("New config chosen: " + i);
				        		for(int j=0; j < ((configSpecLen - 1) >> 1); j++) {
				        			egl.eglGetConfigAttrib(dpy, configs[i], configSpec[j*2], value);
				        			if (value[0]>=configSpec[j*2 + 1])
				        			System.out.println("setting " + j + ", matches: " + value[0]);
				        		}
								eglConfig = configs[i];
							}
		        		}
		        	}
		        }
		        
		        // Asks for client version 1 for majorVersion 1 and version 2 otherwise.
		        int[] contextAttrs = new int[] {
		                EGL_CONTEXT_CLIENT_VERSION, majorVersion == 1 ? 1 : 2,
		                EGL10.EGL_NONE
		        };
		        EGLContext ctx = egl.eglCreateContext(dpy, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
		        
		        System.out.println("eglCreateContext: " + egl.eglGetError());

		        EGLSurface surface = egl.eglCreateWindowSurface(dpy, eglConfig, this, null);
				if (surface == EGL10.EGL_NO_SURFACE) {
					System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
					IntLog.d("MC_dev", "Couldn't create surface");
					egl.eglDestroyContext(dpy, ctx);
					return false;
				}
		        
				if (egl.eglMakeCurrent(dpy, surface, surface, ctx) == false) {
					System.out.println("eglCreateWindowSurface: " + egl.eglGetError());
					IntLog.d("MC_dev", "Couldn't make context current");
					egl.eglDestroySurface(dpy, surface);
					egl.eglDestroyContext(dpy, ctx);
					return false;
				}
				
				mEGLDisplay = dpy;
				mEGLSurface = surface;
				mEGLContext = ctx;
			} catch(Exception e) {
				IntLog.d("MC_dev", "" + e);
				for (StackTraceElement s : e.getStackTrace()) {
					IntLog.d("MC_dev", s.toString());
				}
				return false;
			}
		}
		
		return true;
}

	// Callback invoked when the surface dimensions change. 
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
		IntLog.d("MC_dev", "surfaceChanged()");
		
		// A_8, LA_88, L_8 and unknown formats keep this default code.
		int sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
		switch (format) {
		case PixelFormat.A_8: 
			IntLog.d("MC_dev", "pixel format A_8");
			break;
		case PixelFormat.LA_88:
			IntLog.d("MC_dev", "pixel format LA_88"); 
			break;
		case PixelFormat.L_8:
			IntLog.d("MC_dev", "pixel format L_8");
			break;
		case PixelFormat.RGBA_4444:
			IntLog.d("MC_dev", "pixel format RGBA_4444");
			sdlFormat = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
			break;
		case PixelFormat.RGBA_5551: 
			IntLog.d("MC_dev", "pixel format RGBA_5551");
			sdlFormat = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
			break;
		case PixelFormat.RGBA_8888:
			IntLog.d("MC_dev", "pixel format RGBA_8888");
			sdlFormat = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
			break;
		case PixelFormat.RGBX_8888:
			IntLog.d("MC_dev", "pixel format RGBX_8888");
			sdlFormat = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
			break;
		case PixelFormat.RGB_332:
			IntLog.d("MC_dev", "pixel format RGB_332");
			sdlFormat = 0x84110801; // SDL_PIXELFORMAT_RGB332
			break;
		case PixelFormat.RGB_565:
			IntLog.d("MC_dev", "pixel format RGB_565");
			sdlFormat = 0x85151002; // SDL_PIXELFORMAT_RGB565
			break;
		case PixelFormat.RGB_888:
			IntLog.d("MC_dev", "pixel format RGB_888");
			// Not sure this is right, maybe SDL_PIXELFORMAT_RGB24 instead?
			sdlFormat = 0x86161804; // SDL_PIXELFORMAT_RGB888
			break;
		default:
			IntLog.d("MC_dev", "pixel format unknown " + format);
			break;
		}
		
		// The native side gets the size and format, then the renderer is resized, restored from
		// the suspend done in surfaceDestroyed and sent pause event 0.
		SDLActivity.onNativeResize(width, height, sdlFormat);
		
		SDLMain.mcResize(width, height);
		
		SDLMain.mcRenderRestore();
		SDLMain.mcPauseEvent(0);
		
	}

	// Called when we have a valid drawing surface
	public void surfaceCreated(SurfaceHolder holder) {
		// Enables the accelerometer and waits up to 2000 ms for destroyEGL to finish tearing down
		// a context from an earlier surfaceDestroyed. It then releases a waiting initEGL and tells
		// SDLMain the surface exists.
		IntLog.d("MC_dev", "surfaceCreated()");
		enableSensor(Sensor.TYPE_ACCELEROMETER, true);
		
		//We should not continue until EGL context has been destroyed
		int waitInitTime = 0;
		IntLog.d("MC_dev", "surfaceCreated() will wait for destruction of previous context");
		while (!canContinueFromSurfaceDestroyed && waitInitTime < 2000) {
			try {
				Thread.sleep(100);
				waitInitTime += 100;
			} catch (InterruptedException e) {}
		}
		IntLog.d("MC_dev", "surfaceCreated() finished");
		
		waitForSurfaceCreation = false;

		SDLMain.mSurfaceCreated = true;
	}

	// Welp, we're dying.
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the accelerometer and suspends native rendering, then holds this callback for up
		// to 2000 ms until destroyEGL raises the flag, so EGL can release the old surface before
		// the callback returns.
		IntLog.d("MC_dev", "surfaceDestroyed()");
		
		enableSensor(Sensor.TYPE_ACCELEROMETER, false);
		
		canContinueFromSurfaceDestroyed = false;
		
		SDLMain.mcRenderSuspend();
		
        // Wait, we should let this all die before returning
		int waitInitTime = 0;
		IntLog.d("MC_dev", "surfaceDestroyed() waits for destroyGL");
		while (!canContinueFromSurfaceDestroyed && waitInitTime < 2000) {
			try {
				Thread.sleep(100);
				waitInitTime += 100;
			} catch (InterruptedException e) {}
		}
		IntLog.d("MC_dev", "surfaceDestroyed() finished");
		

		// Raised last, so the next initEGL waits for a new surfaceCreated.
		waitForSurfaceCreation = true;
	}

	// ------
    // Touch
    // ------
	 public boolean onTouch(View v, MotionEvent event) {

        String[] actionString = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};

        int action = event.getAction();

        int actionMasked = action & MotionEvent.ACTION_MASK;

        int index = 0;
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN || actionMasked == MotionEvent.ACTION_POINTER_UP) {
            index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        
        // Handle all pointers.
        for (int p = 0; p < event.getPointerCount(); p++) {
        	float x = event.getX(p);
            float y = event.getY(p);
            float pressure = event.getPressure(p);
            int id = event.getPointerId(p);

            if (actionMasked == MotionEvent.ACTION_POINTER_DOWN && index == p) {
            	SDLActivity.onNativeTouch(MotionEvent.ACTION_DOWN, x, y, pressure, id);
                SDLMain.mcNativeTouch(MotionEvent.ACTION_DOWN, x, y, pressure, id);
            } else if (actionMasked == MotionEvent.ACTION_POINTER_UP && index == p) {
            	SDLActivity.onNativeTouch(MotionEvent.ACTION_UP, x, y, pressure, id);
                SDLMain.mcNativeTouch(MotionEvent.ACTION_UP, x, y, pressure, id);
            } else if (actionMasked == MotionEvent.ACTION_POINTER_DOWN && index != p) {
            	SDLActivity.onNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure, id);
                SDLMain.mcNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure, id);
            } else if (actionMasked == MotionEvent.ACTION_POINTER_UP && index != p) {
            	SDLActivity.onNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure, id);
                SDLMain.mcNativeTouch(MotionEvent.ACTION_MOVE, x, y, pressure, id);
            } else {
            	SDLActivity.onNativeTouch(actionMasked, x, y, pressure, id);
                SDLMain.mcNativeTouch(actionMasked, x, y, pressure, id);
            }
        }

        return true;
    }

	// ---
	// Draw
	// ---
    public void onDraw(Canvas canvas) {}

	// ----
	// Keys
	// ----
	public  boolean onKey(View  v, int keyCode, KeyEvent event) {
    	IntLog.d("FUNZAY", "onKey");
		// Only down and up are forwarded, by key code alone; other actions return false and are
		// left to normal key handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			SDLActivity.onNativeKeyDown(keyCode);
			return true;
		}
		else if (event.getAction() == KeyEvent.ACTION_UP) {
			SDLActivity.onNativeKeyUp(keyCode);
			return true;
		}

		return false;
	}
	
    //Sensor events
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent event) {
		// client free to skip unused sensors
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {	
			SDLActivity.onNativeAccel(event.values[0],
					event.values[1],
					event.values[2]);
		}
		
	}

    /**
     * Overrides View's focus callback; the state is recorded on every change, but the native
     * screen event is sent only when focus is gained.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	IntLog.d("MC_dev", "onWindowFocusChanged! " + hasFocus);
    	
    	mHasFocusNow = hasFocus;
    	
    	if (hasFocus) {
    		SDLMain.mcScreenEvent(1);
    	}

    }

}
