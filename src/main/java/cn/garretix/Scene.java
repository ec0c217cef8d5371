/*
 * Hosts a native rendering engine inside a GLSurfaceView and forwards surface, touch, loading and
 * message requests to it, most of them wrapped in queueEvent so they run on the GL thread. Results
 * that native code sends back through PreLoadCallback and IReceiver are re-posted to the UI thread
 * with post. Actions given to runOnLoaded wait in a concurrent queue, and each frame drains that
 * queue onto the UI thread before drawing. The constructor picks an EGL config and context and
 * tracks display rotation: through a display listener from API 17, or through a configuration
 * broadcast below it, and also through an orientation sensor. dispose tears the native side down
 * at most once.
 */
package cn.garretix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class Scene extends GLSurfaceView{
    /**
     * One pointer's state in a move batch. x and y are fractions of the view's width and height,
     * and the previous values come from the preceding history sample.
     */
    private class TouchMoveFinger {
        public int fingerId;
        public float x;
        public float y;
        public float xPrevious;
        public float yPrevious;
        public float pressure;
    }

    /**
     * Target frame rate, kept within 0..60 by setFPS. interval is the matching minimum number of
     * milliseconds between frames, and 0 means no throttling.
     */
    private long fps;
    private long interval;
    /**
     * Wall-clock timestamps that onDrawFrame uses to measure the time since the previous frame
     * ended.
     */
    private long startTime;
    private long endTime;
    /**
     * Actions from runOnLoaded. The queue is concurrent because callers may add from any thread
     * while the GL thread drains it each frame.
     */
    private ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * A pending snapshot request. It is written and cleared only inside GL-thread runnables or in
     * onDrawFrame, so both fields are touched only on the GL thread.
     */
    private AsyncCallback<Bitmap> callback;
    private boolean needSnapshot = false;

    private long internal;
    /**
     * Set under disposeLock so that the native teardown in dispose runs at most once, whether the
     * detach path or a manual call comes first.
     */
    private boolean disposed = false;
    /**
     * When true, detaching from the window no longer disposes the scene, and the owner must call
     * dispose itself.
     */
    private boolean manualDispose = false;
    private Object disposeLock = new Object();

    WindowManager windowManager;
    OrientationEventListener orientationEventListener;
    BroadcastReceiver configChangeReceiver;

    private native void onAttached();
    private native void onDetached();
    private native void onLoadJavaScript(String uriPath, String content);
    private native void onLoadManifest(String uriPath, String content);
    private native void onPreLoadTarget(String targetDesc, PreLoadCallback callback);
    private native void onSendMessage(String name, String[] params);
    private native void onSetMessageReceiver(IReceiver receiver);
    private native void onSetupCloud(String server,String key,String secret);
    private native boolean isContextPreserved();
    private native void onSurfaceCreated(int w,int h, boolean disableMSAA);
    private native void onSurfaceChanged(int w,int h);
    private native void onDrawFrame();
    private native void onTouchDown(int pointerId, float x, float y, float pressure);
    private native void onTouchUp(int pointerId, float x, float y, float pressure);
    private native void onTouchMove(TouchMoveFinger[] fingers);
    private native void onTouchCancel();
    private native void onResumeNative();
    private native void onPauseNative();
    private native boolean onSnapShot(int w, int h, AsyncCallback<Bitmap> callback);
    private native static void onSetUriTranslator(IUriTranslator translator);

    /**
     * Negative values are ignored and keep the previous rate, and values of 60 or more are clamped
     * to 60. At 60 or 0 the interval is 0, so frames are not throttled. Otherwise interval =
     * 1000/fps by integer division, so fps 30 gives 33 ms and fps 7 gives 142 ms.
     */
    public void setFPS(int fps) {
        if (fps<0) {
            return ;
        } else if (fps>=60) {
            this.fps = 60;
        } else {
            this.fps = fps;
        }

        if (this.fps == 60 || this.fps == 0)
            interval = 0;
        else {
            interval = 1000/this.fps;
        }
    }

    /**
     * Only records the request on the GL thread. The next onDrawFrame passes it to native
     * onSnapShot with the view size and then clears it. A second request made before that frame
     * replaces the first callback, and the first is never invoked.
     */
    public void snapShot(final AsyncCallback<Bitmap> snapshot) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                callback = snapshot;
                needSnapshot = true;
            }
        });
    }

    //
    // Video Recorder
    //
    public PlayerRecorder createRecorder(final PlayerRecorder.Configuration conf) {
        // The recorder keeps this Scene so it can queue its own release on the GL thread.
        return new PlayerRecorder(this, conf);
    }

    /**
     * The last rotation forwarded by the orientation listener. It starts at -1, which no
     * Surface.ROTATION_* value equals, so the first reading is always forwarded.
     */
    int rotation_pre = -1;
    /**
     * Set to true only below API 17. Otherwise the orientation listener turns itself off at its
     * first known reading and leaves rotation to the display listener.
     */
    boolean orientationEventListener_alwaysrun = false;
    /**
     * While true, detectRotation drops every rotation update.
     */
    boolean handle_rotate_external = false;
    DisplayManager.DisplayListener displayListener;
    DisplayManager displayManager;
    Handler displayListenerHandler;
    /**
     * Maps a Surface.ROTATION_* constant to degrees for Engine.setRotation, with unknown values
     * falling back to 0. It is called both on the GL thread from onSurfaceCreated and from the
     * listener callbacks.
     */
    void detectRotation(int rotation) {
        if(handle_rotate_external)
            return;

        int orientation;
        switch (rotation){
            case Surface.ROTATION_0:{
                orientation = 0;}break;   //0   -> 0
            case Surface.ROTATION_90:{
                orientation = 90;}break;  //90  -> 90
            case Surface.ROTATION_180:{
                orientation = 180;}break;  //180 -> 180
            case Surface.ROTATION_270:{
                orientation = 270;}break;  //270 -> 270
            default:{
                orientation = 0;}break;
        }

        Engine.setRotation(orientation);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Scene(Activity activity){
        this(activity, false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Scene(Activity activity, final boolean disableMSAA) {
        super(activity);
        // The EGL context is kept across pause only when native isContextPreserved returns true.
        if (isContextPreserved()) {
            setPreserveEGLContextOnPause(true);
        }

        setEGLContextFactory(new ContextFactory());
        ConfigChooser cc = new ConfigChooser();
        cc.disableMSAA = disableMSAA;
        setEGLConfigChooser(cc);
        setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Pushes the current display rotation as soon as the surface exists, so the engine
                // starts with the right orientation.
                Scene.this.onSurfaceCreated(getWidth(), getHeight(), disableMSAA);
                int rotation =  windowManager.getDefaultDisplay().getRotation();
                detectRotation(rotation);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                Scene.this.onSurfaceChanged(width,height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // Frame pacing: if fewer than interval ms have passed since the previous frame
                // ended, the thread sleeps 1 ms at a time until at most 1 ms remains. With
                // interval 33 and dt 10 it sleeps about 22 times, and an interrupt ends the wait
                // early. With interval 0 the check never passes.
                startTime = System.currentTimeMillis();
                long dt = startTime - endTime;
                if (dt < interval) {
                    while (interval - dt > 1) {
                        try {
                            Thread.sleep(1);
                        } catch (Exception e) {
                            break;
                        }
                        startTime = System.currentTimeMillis();
                        dt = startTime - endTime;
                    }
                }
                // The next frame measures its dt from this point, so the time spent draining and
                // drawing below counts toward the interval.
                endTime = System.currentTimeMillis();
                Runnable r;
                // Each runOnLoaded action is posted to the UI thread, so it runs there and not on
                // the GL thread.
                while (true) {
                    r = queue.poll();
                    if (r == null) {
                        break;
                    } else {
                        post(r);
                    }
                }
                // The snapshot is taken before this frame's native draw. The flag and callback are
                // cleared after one attempt, whatever onSnapShot returns.
                if (needSnapshot) {
                    onSnapShot(getWidth(), getHeight(), callback);
                    needSnapshot = false;
                    callback = null;
                }
                Scene.this.onDrawFrame();
            }
        });
        setZOrderMediaOverlay(true);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Each handled branch turns coordinates into fractions of the view size, passes
                // the native call to the GL thread through queueEvent and returns true to consume
                // the event.
                int action = event.getActionMasked();
                // Every action other than a down or an up lands here. Moves and cancels are
                // handled, and any other action returns false.
                if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        final float width = v.getWidth();
                        final float height = v.getHeight();
                        // Sends one onTouchMove per history step: step h pairs historical sample h
                        // as the previous position with sample h+1 (or the current position on the
                        // last step) as the new one. With 3 historical samples that gives three
                        // batches: 0→1, 1→2 and 2→current. An event with no history sends nothing
                        // but is still consumed.
                        for (int h = 0, historySize = event.getHistorySize(), pointerCount = event.getPointerCount(); h < historySize; h++) {
                            // Each step gets a fresh array because the queued runnable reads it
                            // later on the GL thread.
                            final TouchMoveFinger[] fingers = new TouchMoveFinger[pointerCount];
                            for (int p = 0; p < pointerCount; p++) {
                                final int pointerId = event.getPointerId(p);
                                final float x = (h == historySize - 1) ? (event.getX(p) / width) : (event.getHistoricalX(p, h + 1) / width);
                                final float y = (h == historySize - 1) ? (event.getY(p) / height) : (event.getHistoricalY(p, h + 1) / height);
                                final float pressure = (h == historySize - 1) ? event.getPressure(p) : event.getHistoricalPressure(p, h + 1);

                                final float previousX = event.getHistoricalX(p, h) / width;
                                final float previousY = event.getHistoricalY(p, h) / height;
                                final TouchMoveFinger fm = new TouchMoveFinger();
                                fm.fingerId = pointerId;
                                fm.x = x;
                                fm.y = y;
                                fm.xPrevious = previousX;
                                fm.yPrevious = previousY;
                                fm.pressure = pressure;
                                fingers[p] = fm;
                            }
                            queueEvent(new Runnable() {
                                @Override
                                public void run() {
                                    Scene.this.onTouchMove(fingers);
                                }
                            });
                        }
                        return true;
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Scene.this.onTouchCancel();
                            }
                        });
                        return true;
                    }
                } else {
                    // ACTION_DOWN and ACTION_UP use index 0, while the POINTER_ variants name
                    // their pointer through getActionIndex.
                    int pointerIndex = 0;
                    if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
                        pointerIndex = event.getActionIndex();
                    }
                    boolean isUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP;
                    // The pointer id is sent rather than the index, which can shift between
                    // events, so native code can match a down with its later moves and its up.
                    final int pointerId = event.getPointerId(pointerIndex);
                    final float width = v.getWidth();
                    final float height = v.getHeight();
                    final float x = event.getX(pointerIndex) / width;
                    final float y = event.getY(pointerIndex) / height;
                    final float pressure = event.getPressure(pointerIndex);
                    if (!isUp) {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Scene.this.onTouchDown(pointerId, x, y, pressure);
                            }
                        });
                    } else {
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Scene.this.onTouchUp(pointerId, x, y, pressure);
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });

        windowManager = activity.getWindowManager();
        // From API 17, rotation changes arrive through a DisplayListener that onAttachedToWindow
        // registers. Earlier versions register a CONFIGURATION_CHANGED receiver on the application
        // context here, and dispose unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            displayListener = new DisplayManager.DisplayListener() {
                @Override
                public void onDisplayAdded(int displayId) {
                }

                @Override
                public void onDisplayRemoved(int displayId) {
                }

                @Override
                public void onDisplayChanged(int displayId) {
                    int rotation = windowManager.getDefaultDisplay().getRotation();
                    detectRotation(rotation);
                }
            };
            displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            // Display callbacks are delivered on the main thread through this handler.
            displayListenerHandler = new Handler(activity.getMainLooper());
        } else {
            configChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int rotation =  windowManager.getDefaultDisplay().getRotation();
                    detectRotation(rotation);
                }
            };
            // Below API 17 the orientation listener also keeps running, alongside the broadcast
            // receiver.
            orientationEventListener_alwaysrun = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
            // Only broadcasts from senders that hold CHANGE_CONFIGURATION are delivered, and
            // onReceive runs on the main thread.
            activity.getApplicationContext().registerReceiver(configChangeReceiver, intentFilter, "android.permission.CHANGE_CONFIGURATION", new Handler(activity.getMainLooper()));
        }

        // Only the display rotation is used, not the sensor angle. A rotation is forwarded only
        // when it differs from rotation_pre, so repeated sensor readings at the same rotation are
        // dropped.
        orientationEventListener = new OrientationEventListener(activity) {
            public void onOrientationChanged(int orientation) {
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                    return;

                int rotation = windowManager.getDefaultDisplay().getRotation();
                // From API 17 the first known reading turns this listener off and drops it without
                // forwarding anything, so onResume and onPause skip it from then on.
                if(!orientationEventListener_alwaysrun){
                    disable();
                    orientationEventListener = null;
                    return;
                }

                if(rotation == rotation_pre)
                    return;

                rotation_pre = rotation;
                detectRotation(rotation);
            }
        };
        // The listener is enabled here only when a sensor can report orientation, but onResume
        // calls enable on any listener that still exists.
        if(orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is re-enabled only while it still exists; from API 17 it is gone after its
        // first reading.
        if (orientationEventListener != null)
            orientationEventListener.enable();

        // Native resume is called directly on the UI thread, not queued.
        onResumeNative();
        // A snapshot requested but not yet taken is dropped on resume, on the GL thread that
        // serves it. Its callback is never invoked.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                needSnapshot = false;
                callback = null;
            }
        });
    }

    @Override
    public void onPause() {
        // Native pause runs first, then the listener stops, then super.onPause pauses the GL
        // thread, which reverses the order used in onResume.
        onPauseNative();

        if (orientationEventListener != null)
            orientationEventListener.disable();

        super.onPause();
    }

    /**
     * Both overloads only queue the load onto the GL thread. This one passes null as the content.
     */
    public void loadJavaScript(final String uriPath) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onLoadJavaScript(uriPath, null);
            }
        });
    }

    public void loadJavaScript(final String uriPath, final String content) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onLoadJavaScript(uriPath, content);
            }
        });
    }

    /**
     * The action does not run right away: the next drawn frame takes it from the queue and posts
     * it to the UI thread. Frames stop while paused, so queued actions wait until drawing resumes.
     */
    public void runOnLoaded(java.lang.Runnable action) {
        queue.add(action);
    }

    /**
     * Wraps the caller's callback so that onLoad, onFound and onLost are each re-posted to the UI
     * thread, on whatever thread native code invokes them. The request itself runs on the GL
     * thread.
     */
    public void preLoadTarget(final String targetDesc, final PreLoadCallback callback) {
        final PreLoadCallback innerCallback = new PreLoadCallback() {
            public void onLoad(final boolean status) {
                Scene.this.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoad(status);
                    }
                });
            }

            public void onFound() {
                Scene.this.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFound();
                    }
                });
            }

            public void onLost() {
                Scene.this.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLost();
                    }
                });
            }
        };
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onPreLoadTarget(targetDesc, innerCallback);
            }
        });
    }

    /**
     * Same shape as loadJavaScript: the one-argument form passes null as the content, and both run
     * on the GL thread.
     */
    public void loadManifest(final String uriPath) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onLoadManifest(uriPath, null);
            }
        });
    }

    public void loadManifest(final String uriPath, final String content) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onLoadManifest(uriPath, content);
            }
        });
    }

    /**
     * The three strings are passed to native code on the GL thread, after any work already queued.
     */
    public void setupCloud(final String server, final String key, final String secret) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onSetupCloud(server, key, secret);
            }
        });
    }

    /**
     * The params array is captured by reference, so native code sees any change the caller makes
     * to it before the GL thread runs this.
     */
    public void sendMessage(final String name, final String[] params) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onSendMessage(name, params);
            }
        });
    }

    /**
     * Messages that native code sends to the wrapper reach the caller's receiver on the UI thread
     * through post. Replacing the receiver is queued, so messages already in flight may still
     * reach the previous one.
     */
    public void setMessageReceiver(final IReceiver receiver) {
        final IReceiver innerReceiver = new IReceiver() {
            public void receiveMessage(final String name, final String[] params) {
                Scene.this.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.receiveMessage(name, params);
                    }
                });
            }
        };
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Scene.this.onSetMessageReceiver(innerReceiver);
            }
        });
    }

    /**
     * Static and not queued: it runs on the caller's thread and does not need any Scene instance.
     */
    public static void setUriTranslator(IUriTranslator translator) {
        onSetUriTranslator(translator);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onAttachedToWindow() {
        // Registers the display listener from API 17 on, then notifies native code, mirroring
        // onDetachedFromWindow.
        super.onAttachedToWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(displayManager!=null)
                displayManager.registerDisplayListener(displayListener, displayListenerHandler);
        }
        onAttached();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(displayManager!=null)
                displayManager.unregisterDisplayListener(displayListener);
        }

        // Unless manual disposal was requested, detaching disposes the scene. After that,
        // re-attaching calls onAttached again, but dispose will not tear down a second time
        // because disposed is never reset.
        if (!manualDispose) {
            dispose();
        }
        super.onDetachedFromWindow();
    }

    public void setManualDispose(boolean manualDispose) {
        this.manualDispose = manualDispose;
    }

    /**
     * The test-and-set under disposeLock makes the teardown run once even when called from several
     * threads, and later calls do nothing. Unlike most calls here, onDetached runs on the calling
     * thread rather than the GL thread.
     */
    public void dispose() {
        boolean detached;
        synchronized(disposeLock) {
            detached = disposed;
            disposed = true;
        }
        if (!detached) {
            // Below API 17 the constructor registered a receiver on the application context.
            if (configChangeReceiver != null)
                getContext().getApplicationContext().unregisterReceiver(configChangeReceiver);
            onDetached();
        }
    }

    /**
     * When registered through preLoadTarget, these methods are called on the UI thread.
     */
    public interface PreLoadCallback {
        void onLoad(boolean status);
        void onFound();
        void onLost();
    }

    /**
     * Passed to native onSnapShot to receive a snapshot bitmap or an error.
     */
    public interface AsyncCallback<T> {
        void onSuccess(T result);
        void onFail(Throwable error);
    }

    public interface IReceiver {
        void receiveMessage(String name, String[] params);
    }

    public interface IUriTranslator{
        String tryTranslateUriPathToLocalPath(String uri);
    }

    /**
     * Requests an OpenGL ES 2 context. The attribute key is declared here because EGL10 has no
     * constant for it, and the list pairs it with the value 2.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] attrib = new int[] {
                    EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL10.EGL_NONE
            };
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Tries six attribute lists, from the richest to the plainest, and stops at the first that
     * matches any config. Among those matches it prefers RGB888 with no alpha and depth of at
     * least 16, then any config with depth of at least 16, then the first match.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Static, so the value set by the most recently constructed Scene applies to every
         * chooser.
         */
        static boolean disableMSAA = false;
        /**
         * Calls eglChooseConfig twice: first with a null array to count the matches, then to fill
         * an array of that size. Returns null when nothing matches, which tells chooseConfig to
         * try the next list.
         */
        EGLConfig[] tryChooseConfig(EGL10 egl, EGLDisplay display, int[] attrib) {
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, attrib, null, 0, num_config);
            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                return null;
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, attrib, configs, numConfigs, num_config);
            return configs;
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // The renderable-type bit for ES 2, declared locally because EGL10 does not define it.
            int EGL_OPENGL_ES2_BIT = 4;

            // Lists 1 to 3 ask for 4x multisampling with depth 24, then 16, then 16 without a
            // stencil buffer. Lists 4 and 5 drop multisampling, and list 6 asks only for at least
            // 4 bits per colour.
            int[] attrib1 = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 24,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };

            int[] attrib2 = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };

            int[] attrib3 = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };

            int[] attrib4 = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 24,
                    EGL10.EGL_NONE
            };

            int[] attrib5 = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16,
                    EGL10.EGL_NONE
            };

            int[] attrib6 = {
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 4,
                    EGL10.EGL_GREEN_SIZE, 4,
                    EGL10.EGL_BLUE_SIZE, 4,
                    EGL10.EGL_NONE
            };

            // Turn off multisampling by zeroing the sample buffer and sample count values
            if(disableMSAA){
                // The indices point at the values that follow EGL_SAMPLE_BUFFERS and EGL_SAMPLES.
                // In attrib1 and attrib2 those keys sit at 12 and 14. attrib3 lacks the stencil
                // pair, so its keys sit at 10 and 12.
                attrib1[13] = 0; attrib1[15] = 0;
                attrib2[13] = 0; attrib2[15] = 0;
                attrib3[11] = 0; attrib3[13] = 0;
            }

            // Each later list is tried only when every earlier one matched nothing.
            EGLConfig[] configs = tryChooseConfig(egl, display, attrib1);

            if (configs == null) {
                configs = tryChooseConfig(egl, display, attrib2);
            }
            if (configs == null) {
                configs = tryChooseConfig(egl, display, attrib3);
            }
            if (configs == null) {
                configs = tryChooseConfig(egl, display, attrib4);
            }
            if (configs == null) {
                configs = tryChooseConfig(egl, display, attrib5);
            }
            if (configs == null) {
                configs = tryChooseConfig(egl, display, attrib6);
            }
            // Reached only when even the minimal colour-only list matches nothing.
            if (configs == null) {
                throw new IllegalArgumentException("fail to choose EGL configs");
            }
            // First pass: returns the first config with exactly 8-bit red, green and blue, no
            // alpha and depth of at least 16. An attribute that cannot be read counts as 0, so a
            // failed depth query skips the config.
            for (EGLConfig config : configs) {
                int[] val = new int[1];
                int d = 0, r = 0, g = 0, b = 0, a = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, val)) {
                    d = val[0];
                }
                if (d >= 16) {
                    if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, val)) {
                        r = val[0];
                    }
                    if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, val)) {
                        g = val[0];
                    }
                    if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, val)) {
                        b = val[0];
                    }
                    if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, val)) {
                        a = val[0];
                    }
                    if (r == 8 && g == 8 && b == 8 && a == 0) {
                        return config;
                    }
                }
            }
            // Falls back to any config with depth of at least 16, then to the first match. That
            // match may have no depth buffer when only list 6 matched.
            for (EGLConfig config : configs) {
                int[] val = new int[1];
                int d = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, val)) {
                    d = val[0];
                }
                if (d >= 16) {
                    return config;
                }
            }
            return configs[0];
        }
    }
}
