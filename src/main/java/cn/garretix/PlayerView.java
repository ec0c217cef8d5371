/*
 * Hosts a native renderer inside an Android GLSurfaceView and forwards lifecycle, surface, touch
 * and gesture events to native methods. UI-thread code hands work to the GL thread with
 * queueEvent, so native touch, gesture, snapshot and detach calls run there in the order they were
 * queued. Render-node and file-system registrations wait in a locked list; each frame applies that
 * list, pairs removals with adds and prunes them, and each surface creation replays the whole
 * list. Actions given to runOnLoaded wait in a queue that each drawn frame drains back to the UI
 * thread with post. dispose blocks its caller until the GL thread has torn down the route center
 * and detached the native side.
 */
package cn.garretix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import multitouch.MoveGestureDetector;
import multitouch.RotateGestureDetector;

public class PlayerView
                extends GLSurfaceView
{
    /**
     * Log tag for the unpaired add/remove message in onDrawFrame; the static
     * RemovePostRenderCallback cannot reach this instance field, so it repeats the literal.
     */
    private String                       TAG          = "GarreTix";

    /**
     * Per-pointer sample passed in arrays to the native move, pan, rotate and pinch methods.
     * Coordinates are fractions of the view size; the rotate and pinch listeners leave them at
     * zero and carry an angle or a scale factor in pressure instead.
     */
    private class TouchMoveFinger {
        public int                       fingerId;
        public float                     x;
        public float                     y;
        public float                     xPrevious;
        public float                     yPrevious;
        public float                     pressure;
    }

    /* runnables queued by runOnLoaded, posted on the next frame */
    private ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Pending snapshot request; snapShot sets this and needSnapshot, and onDrawFrame or onResume
     * clears them. Both are only touched on the GL thread.
     */
    private AsyncCallback<Bitmap>        callback                 = null;
    private boolean                      needSnapshot             = false;
    /**
     * When true, detaching from the window no longer calls dispose, and the owner must call it.
     */
    private boolean                      manualDispose            = false;
    /**
     * Monitor for dispose's wait and the notify in queueDetachedEvent; isDisposed is tested and
     * set under it, so a notify that comes before the wait is not lost.
     */
    private Object                       disposeLock                          = new Object();
    private ScaleGestureDetector         mScaleGestureDetector                = null;
    private RotateGestureDetector        mRotateGestureDetector               = null;
    private MoveGestureDetector          mMoveGestureDetector                 = null;

    /* view size used to normalize gesture coordinates, updated on each touch */
    private float                        view_width                           = 0.0f;
    private float                        view_height                          = 0.0f;

    /* process surfaceview start and end time*/
    private long                         startTime;
    private long                         endTime;
    /**
     * Minimum milliseconds between frame starts, derived by setFPS; 0 turns off the wait in
     * onDrawFrame.
     */
    private long                         interval;
    private long                         fps;
    private long                         internal;

    /**
     * Negative rates are ignored and the previous setting stays; 60 and above clamp to 60. Both 60
     * and 0 give interval 0, so frames are not throttled. Otherwise the interval is integer
     * milliseconds: 30 gives 1000/30 = 33 and 24 gives 41. The wait stops within a millisecond of
     * the interval, so the rate comes out slightly above the request.
     */
    public void setFPS(int setFps){
        if(setFps < 0){
            return;
        }else if(setFps >= 60){
            fps = 60;
        }else{
            fps = setFps;
        }
        if (fps == 60 || fps == 0){
            interval = 0;
        }else{
            interval = 1000/fps;
        }
    }

    /**
     * Queued so that callback and needSnapshot are written on the GL thread that reads them.
     * Returns at once; the next drawn frame hands the callback to the native onSnapShot, before
     * the native draw.
     */
    public void snapShot(final AsyncCallback<Bitmap> Snapshot) {
        queueEvent(new Runnable() {
            public void run() {
                callback = Snapshot;
                needSnapshot = true;
            }
        });
    }

    @Override
    public void onResume() {
        // GLSurfaceView resumes its GL thread first, and then the native side is told.
        super.onResume();
        onResumeNative();
        // A snapshot requested before the pause is dropped on resume, on the GL thread that
        // serves it.
        queueEvent(new Runnable() {
            public void run() {
                needSnapshot = false;
                callback = null;
            }
        });
    }

    @Override
    public void onPause() {
        // The native side is told while the GL thread still runs; super.onPause then pauses that
        // thread.
        onPauseNative();
        super.onPause();
    }

    /**
     * Turns rotation updates into two placeholder fingers whose pressure holds the current angle
     * in radians, queued for onTwoFingerRotate.
     */
    public class RotateGestureListener implements RotateGestureDetector.OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            float curRadian = detector.getRotationCurRadian();
            float deltaRadian = detector.getRotationRadianDelta();
            // Updates whose delta is below 0.05 radians (about 2.9 degrees) send nothing to native
            // code and are reported as unhandled.
            if(Math.abs(deltaRadian) < 0.05) return false;
            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            
            TouchMoveFinger finger = new TouchMoveFinger();
            finger.fingerId = 0;
            finger.x = 0;
            finger.y = 0;
            finger.xPrevious = 0;
            finger.yPrevious = 0;
            finger.pressure = curRadian;
            fingers[0] = finger;
            
            finger = new TouchMoveFinger();
            finger.fingerId = 1;
            finger.x = 0;
            finger.y = 0;
            finger.xPrevious = 0;
            finger.yPrevious = 0;
            finger.pressure = curRadian;
            fingers[1] = finger;
            
            queueEvent(new Runnable() {
                public void run() {
                    onTwoFingerRotate(fingers);
                }
            });
            
            return true;
        }

        /**
         * Accepts every rotation start; neither start nor end sends anything to native code.
         */
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
            
        }
    }

    /**
     * Reports a pinch as a scale factor relative to the span when the gesture began, carried in
     * the pressure of two placeholder fingers.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float preScale = 1.0f;
        private float curScale = 1.0f;
        private float firstScalePixel = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            /* span is the pixel distance between two fingers. */
            float prevScalePixel = detector.getPreviousSpan();
            float curScalePixel = detector.getCurrentSpan();
            // Span changes under 5% of the starting span are ignored. Returning false keeps
            // ScaleGestureDetector's previous span, so slow motion adds up until it crosses the
            // threshold. With a start of 200 px, 208 px gives 8/200 = 0.04 and is skipped; 212 px
            // gives 0.06 and passes.
            if(Math.abs((curScalePixel - prevScalePixel)/firstScalePixel) < 0.05) return false;
            // The factor is absolute, not stepwise: from a 200 px start, 212 px gives 1.06 and a
            // later 300 px gives 1.5.
            curScale = curScalePixel / firstScalePixel;

            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];

            TouchMoveFinger finger = new TouchMoveFinger();
            finger.fingerId = 0;
            finger.x = 0;
            finger.y = 0;
            finger.xPrevious = 0;
            finger.yPrevious = 0;
            finger.pressure = curScale;
            fingers[0] = finger;

            finger = new TouchMoveFinger();
            finger.fingerId = 1;
            finger.x = 0;
            finger.y = 0;
            finger.xPrevious = 0;
            finger.yPrevious = 0;
            finger.pressure = curScale;
            fingers[1] = finger;

            queueEvent(new Runnable() {
                public void run() {
                    onTwoFingerPinch(fingers);
                }
            });

            preScale = curScale;
            return true;
        }

        /**
         * Records the starting span and sends a pinch of exactly 1.0, so native code sees each
         * pinch start from scale one.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            firstScalePixel = detector.getCurrentSpan();
            curScale = 1.0f; preScale = 1.0f;
            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];

            TouchMoveFinger finger = new TouchMoveFinger();
            finger.fingerId = 0;
            finger.x = 0;
            finger.y = 0;
            finger.xPrevious = 0;
            finger.yPrevious = 0;
            finger.pressure = curScale;
            fingers[0] = finger;

            finger = new TouchMoveFinger();
            finger.fingerId = 1;
            finger.x = 0;
            finger.y = 0;
            finger.xPrevious = 0;
            finger.yPrevious = 0;
            finger.pressure = curScale;
            fingers[1] = finger;

            queueEvent(new Runnable() {
                public void run() {
                    onTwoFingerPinch(fingers);
                }
            });
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Only local state changes here; no pinch-end call reaches native code.
            preScale = curScale;
        }
    }

    /**
     * Reports the focus point of the touch as a pan in view fractions, with the focus from the
     * previous onMove or onMoveBegin as the previous point.
     */
    public class MoveGestureListener implements MoveGestureDetector.OnMoveGestureListener {

        private float prevX = 0.0f;
        private float prevY = 0.0f;

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // The focus is divided by the size recorded in onTouch; in a 1080 by 1920 view, a
            // focus at (540, 480) becomes (0.5, 0.25).
            int fingerNum = detector.getFingerNumber();
            
            //middle point
            final float curX = detector.getFocusX()/ view_width;
            final float curY = detector.getFocusY()/ view_height;
            
            final TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            
            TouchMoveFinger finger = new TouchMoveFinger();
            finger.fingerId = 0;
            finger.x = curX;
            finger.y = curY;
            finger.xPrevious = prevX;
            finger.yPrevious = prevY;
            finger.pressure = 0.0f;
            fingers[0] = finger;
            
            finger = new TouchMoveFinger();
            finger.fingerId = 1;
            finger.x = curX;
            finger.y = curY;
            finger.xPrevious = prevX;
            finger.yPrevious = prevY;
            finger.pressure = 0.0f;
            fingers[1] = finger;
            
            // More than one finger pans with count 2 and otherwise with count 1; both placeholder
            // fingers carry the same focus values in either case.
            if(fingerNum > 1){
                queueEvent(new Runnable() {
                    public void run() {
                        onFingerPan(2, fingers);
                    }
                });
            }else{
                queueEvent(new Runnable() {
                    public void run() {
                        onFingerPan(1, fingers);
                    }
                });
            }
            // Stored after queueing, so the next onMove reports this focus as its previous point.
            prevX = curX;
            prevY = curY;

            return true;
        }
        
        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            // Seeds the previous point with the starting focus, so the first onMove reports only
            // the movement since the start; no pan is sent at the start itself.
            final float curX = detector.getFocusX()/ view_width;
            final float curY = detector.getFocusY()/ view_height;
            prevX = curX;
            prevY = curY;
            
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            
        }
    }

    /**
     * onAttached, onResumeNative and onPauseNative are called on the UI thread, and the package
     * and service methods also run there through runOnLoaded. The surface, frame, touch, gesture,
     * snapshot, render-callback, file-system and detach calls run on the GL thread.
     */
    private native void                 onAttached();

    private native void                 onDetached();

    private native boolean              isContextPreserved();

    private native void                 onSurfaceCreated(int width, int height);

    private native void                 onSurfaceChanged(int width, int height);

    private native void                 onDrawFrame();

    private native void                 onTouchDown(int fingerId, float x,
                    float y, float pressure);

    private native void                 onTouchUp(int fingerId, float x,
                    float y, float pressure);

    private native void                 onTouchMove(TouchMoveFinger[] fingers);

    private native void                 onTouchCancel();

    private native void                 onFingerPan(int fingerNum, TouchMoveFinger[] fingers);

    private native void                 onFingerPanEnd(int fingerId, float x,
                    float y, float pressure);

    private native void                 onTwoFingerRotate(TouchMoveFinger[] fingers);

    private native void                 onTwoFingerRotateEnd(int fingerId,
                    float x, float y, float pressure);

    private native void                 onTwoFingerPinch(TouchMoveFinger[] fingers);

    private native void                 onTwoFingerPinchEnd(int fingerId, float x,
                    float y, float pressure);

    private native void                 onResumeNative();

    private native void                 onPauseNative();

    private native boolean              onSnapShot(int width, int height,
                    AsyncCallback<Bitmap> callback);
    
    /**
     * Returns the id that is later passed to onRemovePostRenderCallback; AddPostRenderCallback
     * stores it on the node.
     */
    private native int                  onAddPostRenderCallback(IRenderNode renderNode);
    
    private native void                 onRemovePostRenderCallback(int callbackId);

    private native void                 setFileSystemImpl(IFileSystem fileSystem);
    
    private native void                 onLoadPackage(String filename, OnLoadPackageFinish callback);
    
    private native void                 onUnloadPackage(String filename);
    
    private native void                 onRegisterService(Service service);
    
    private native void                 onUnregisterService(Service service);
    
    /**
     * Teardown runs on the GL thread. The route center is cleared and dropped first, so frames
     * stop dispatching through it and addClient and removeClient become no-ops. Native detach
     * follows, and only then is isDisposed set and the waiting dispose woken.
     */
    private void queueDetachedEvent() {
        queueEvent(new Runnable() {
            public void run() {
                if (mCenter != null) {
                    mCenter.clear();
                    mCenter = null;
                }
                onDetached();
                synchronized (disposeLock) {
                    isDisposed = true;
                    disposeLock.notify();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerView(Activity activity) {
        super(activity);
        PlayerViewOption option = new PlayerViewOption();
        initialize(activity, option);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerView(Activity activity, PlayerViewOption option) {
        super(activity);
        initialize(activity, option);
    }

    /**
     * The context factory and config chooser are set before setRenderer, because GLSurfaceView
     * rejects those setters once the renderer and its GL thread exist.
     */
    private void initialize(Activity activity, PlayerViewOption option) {

        setPreserveEGLContextOnPause(true);
        setEGLContextFactory(new ContextFactory());
        ConfigChooser cc = new ConfigChooser();
        // These flags are static, so every PlayerView shares them; the view that set them last
        // decides the config that any view's GL thread picks.
        ConfigChooser.isMSAA = option.enableMSAA;
        ConfigChooser.isTransparent = option.enableTransparent;
        setEGLConfigChooser(cc);

        mScaleGestureDetector = new ScaleGestureDetector(activity.getApplicationContext(), new ScaleGestureListener());
        mRotateGestureDetector = new RotateGestureDetector(activity.getApplicationContext(), new RotateGestureListener());
        mMoveGestureDetector = new MoveGestureDetector(activity.getApplicationContext(), new MoveGestureListener());
        
        setRenderer(new GLSurfaceView.Renderer() {
            
            // Runs on the GL thread on each surface creation. Every listed item runs again,
            // whatever its status, and is marked added, so registrations that remain in the list
            // reach the fresh native surface. A new route center is then built.
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                PlayerView.this.onSurfaceCreated(getWidth(), getHeight());
                synchronized(mRegisterItemLock) {
                    for(int count = 0; count < mServiceChangeItems.size(); count++) {
                        Runnable runnable = mServiceChangeItems.get(count).mItemRunnable;
                        runnable.run();
                        mServiceChangeItems.get(count).status = ServiceItemStatus.added;
                    }
                }
                mCenter = new RouteCenter(PlayerView.this);
                mCenter.initialize();
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
                PlayerView.this.onSurfaceChanged(width, height);
            }

            public void onDrawFrame(GL10 gl) {
                // dt is the time since the previous frame's wait ended. While it is below interval
                // the thread sleeps in 1 ms steps, and stops once at most 1 ms remains: with
                // interval 33 and dt 20, roughly 12 sleeps follow. A negative dt from a clock set
                // back skips the wait, and because endTime starts at 0 the first frame never
                // waits.
                startTime = System.currentTimeMillis();
                long dt = startTime - endTime;
                if(dt >= 0 && (dt < interval)){
                    while( (interval - dt) > 1){
                        try{
                            Thread.sleep(1);
                        }catch(Exception e){
                            break;
                        }
                        startTime = System.currentTimeMillis();
                        dt = startTime - endTime;
                    }
                }
                
                // Taken after the wait and before dispatch and drawing, so drawing time counts
                // toward the next frame's interval.
                endTime = System.currentTimeMillis();
                
                // Null before the first surface creation and after dispose.
                if (mCenter != null) {
                    mCenter.dispatchMessages();
                }

                // Pending items run in insertion order and each one is marked added after it runs,
                // so an add and a later remove queued in the same frame both reach native code in
                // that order.
                synchronized(mRegisterItemLock) {
                    for(int count = 0; count < mServiceChangeItems.size(); count++) {
                        if (mServiceChangeItems.get(count).status == ServiceItemStatus.toAdd) {
                            Runnable runnable = mServiceChangeItems.get(count).mItemRunnable;
                            runnable.run();
                            mServiceChangeItems.get(count).status = ServiceItemStatus.added;
                        }
                    }
                    
                    // Each remove item is matched with the nearest earlier add for the same
                    // object, compared by identity. Both are marked removed and pruned below, so
                    // neither is replayed. An unmatched add stays in the list as a live
                    // registration; a remove with no earlier add is only logged and also stays.
                    for(int k=0; k<mServiceChangeItems.size(); ++k){
                        ServiceChangeItem item = mServiceChangeItems.get(k);
                        if(item.mItemRunnable instanceof RemovePostRenderCallback){
                            boolean isPaired = false;
                            for(int i = k - 1; i >= 0; --i){
                                ServiceChangeItem itemAdd = mServiceChangeItems.get(i);
                                if(itemAdd.mItemRunnable instanceof AddPostRenderCallback){
                                    if(item.mItemObject == itemAdd.mItemObject){
                                        itemAdd.status = ServiceItemStatus.removed;
                                        item.status = ServiceItemStatus.removed;
                                        isPaired = true;
                                        break;
                                    }
                                }
                            }
                            if(!isPaired) Log.i(TAG, "PostRenderCallback add/remove not paired");
                        }
                    }
                    // Entries are deleted through the iterator; removing from an ArrayList during
                    // a for-each loop would throw ConcurrentModificationException.
                    Iterator<ServiceChangeItem> it = mServiceChangeItems.iterator();
                    while (it.hasNext()) {
                        ServiceChangeItem item = it.next();
                        if (item.status == ServiceItemStatus.removed) {
                            it.remove();
                        }
                    }
                   
                }
                
                Runnable r;
                // Actions from runOnLoaded are posted to the UI thread, not run here. Package and
                // service calls therefore reach native code from the UI thread after the frame
                // that drained them, and none is posted before the first drawn frame.
                while((r=queue.poll())!=null) {
                    post(r);
                }
                // Served before the native draw; the request is cleared afterwards so that it is
                // served only once.
                if (needSnapshot) {
                    onSnapShot(getWidth(), getHeight(), callback);
                    needSnapshot = false;
                    callback = null;
                }
                PlayerView.this.onDrawFrame();
            }
        });

        // Touches are sent as fractions of the view size. Each native call is queued onto the GL
        // thread with its values captured in final locals.
        setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            public boolean onTouch(View v, MotionEvent event) {
                
                int touchCount = event.getPointerCount();
                // Refreshed on every event so that the move listener divides by the current size.
                view_width = v.getWidth();
                view_height = v.getHeight();
                boolean dealt = false;
                
                switch (event.getActionMasked()) {
                    
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        {
                            final boolean isUp = (event.getActionMasked() == MotionEvent.ACTION_UP || event
                                            .getActionMasked() == MotionEvent.ACTION_POINTER_UP);
                            // ACTION_DOWN and ACTION_UP concern the first pointer, so their index
                            // is 0; the POINTER variants name the changing pointer through
                            // getActionIndex. Native code receives the stable pointer id, not the
                            // index.
                            final int index = (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event
                                            .getActionMasked() == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : 0;
                            
                            final int pointerId = event.getPointerId(index);
                            final float width = v.getWidth();
                            final float height = v.getHeight();
                            // In a view 1080 px wide, a touch at x = 270 is sent as 0.25.
                            final float x = event.getX(index) / width;
                            final float y = event.getY(index) / height;
                            
                            final float pressure = event.getPressure(index);
                            if (!isUp) {
                                queueEvent(new Runnable() {
                                    public void run() {
                                        onTouchDown(pointerId, x, y, pressure);
                                    }
                                });

                            } else {
                                queueEvent(new Runnable() {
                                    public void run() {
                                        onTouchUp(pointerId, x, y, pressure);
                                    }
                                });
                            }
                        }
                        dealt = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        queueEvent(new Runnable() {
                            public void run() {
                                onTouchCancel();
                            }
                        });
                        dealt = true;
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        final float width = v.getWidth();
                        final float height = v.getHeight();
                        final int historySize = event.getHistorySize();
                        final int pointerCount = event.getPointerCount();
                        // One finger for each pointer that is down, in pointer-index order, each
                        // tagged with its pointer id.
                        final TouchMoveFinger[] fingers = new TouchMoveFinger[pointerCount];
                        
                        for (int p = 0; p < pointerCount; p++) {
                            float x = event.getX(p) / width;
                            float y = event.getY(p) / height;
                            // The previous point is the oldest sample batched into this event, at
                            // index 0; with no history it equals the current point, so the move
                            // delta is zero.
                            float x_prev = x, y_prev = y;
                            if (historySize != 0) {
                                x_prev = event.getHistoricalX(p, 0) / width;
                                y_prev = event.getHistoricalY(p, 0) / height;
                            }
                            float pressure = event.getPressure(p);
                            
                            TouchMoveFinger finger = new TouchMoveFinger();
                            finger.fingerId = event.getPointerId(p);
                            finger.x = x;
                            finger.y = y;
                            finger.xPrevious = x_prev;
                            finger.yPrevious = y_prev;
                            finger.pressure = pressure;
                            fingers[p] = finger;
                        }
                        queueEvent(new Runnable() {
                            public void run() {
                                onTouchMove(fingers);
                            }
                        });
                        dealt = true;
                        break;
                    default:
                        break;
                }

                // Detectors see events only while exactly two pointers are down, and their
                // combined result then replaces dealt. Raw calls for those events were already
                // queued above, so native code gets both kinds. The non-short-circuit |= hands
                // each event to all three detectors even after one of them returns true.
                if (touchCount == 2) {
                    boolean bRet = mScaleGestureDetector.onTouchEvent(event);
                    bRet |= mRotateGestureDetector.onTouchEvent(event);
                    bRet |= mMoveGestureDetector.onTouchEvent(event);
                    dealt = bRet;
                }
                return dealt;
            }
        });
    }
    
    public interface OnLoadPackageFinish {
        public void onFinish();
    }

    /**
     * Always returns true, because it only queues the load; the load runs on the UI thread after
     * the next drawn frame.
     */
    public boolean loadPackage(final String filename, final OnLoadPackageFinish callback) {
        runOnLoaded(new Runnable() {
            public void run() {
                onLoadPackage(filename, callback);
            }
        });
        return true;
    }
    
    public boolean unloadPackage(final String filename) {
        runOnLoaded(new Runnable() {
            public void run() {
                onUnloadPackage(filename);
            }
        });
        return true;
    }
    
    /**
     * Goes through runOnLoaded rather than the registration list, so it is not replayed on surface
     * creation.
     */
    public void registerService(final Service service) {
        runOnLoaded(new Runnable() {
            public void run() {
                onRegisterService(service);
            }
        });
    }
    
    public void unregisterService(final Service service) {
        runOnLoaded(new Runnable() {
            public void run() {
                onUnregisterService(service);
            }
        });
    }

    /**
     * The queue is a ConcurrentLinkedQueue, so this may be called from any thread; the action
     * waits until a frame is drawn.
     */
    public void runOnLoaded(Runnable action) {
        queue.add(action);
    }

    /**
     * Requests an OpenGL ES 2 context that shares with no other context.
     */
    private static class ContextFactory implements EGLContextFactory {
        /**
         * EGL10 declares no constant for the context client version attribute, so one is declared
         * here.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display,
                        EGLConfig eglConfig) {
            int[] attrib = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            return egl.eglCreateContext(display, eglConfig,
                            EGL10.EGL_NO_CONTEXT, attrib);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                        EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Picks an EGL config in two stages: it tries six attribute lists from most to least
     * demanding, then scans the matches for an exact 8-bit colour layout.
     */
    private static class ConfigChooser
                    implements
                    EGLConfigChooser {
        static boolean isMSAA = true;
        static boolean isTransparent = false;

        /**
         * The first eglChooseConfig call passes a null array and only counts matches; the second
         * fills an array of that size. Returns null when nothing matches, and chooseConfig then
         * tries the next list.
         */
        EGLConfig[] tryChooseConfig(EGL10 egl, EGLDisplay display, int[] attrib) {
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, attrib, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                return null;
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, attrib, configs, numConfigs,
                            num_config);
            return configs;
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            final int EGL_OPENGL_ES2_BIT = 0x0004;

            // Lists 1 and 2 ask for 4x multisampling with an 8-bit stencil and a 24- or 16-bit
            // depth, and list 3 drops the stencil. Lists 4 and 5 repeat 1 and 2 without
            // multisampling, and list 6 asks only for 4-bit colour and 8-bit alpha. The trailing
            // index comments give positions that the patches below depend on.
            int[] attrib1 = new int[] {
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,// 0
                            EGL10.EGL_RED_SIZE, 8,// 2
                            EGL10.EGL_GREEN_SIZE, 8,// 4
                            EGL10.EGL_BLUE_SIZE, 8,// 6
                            EGL10.EGL_ALPHA_SIZE, 8,// 8
                            EGL10.EGL_STENCIL_SIZE, 8,// 10
                            EGL10.EGL_DEPTH_SIZE, 24,// 12
                            EGL10.EGL_SAMPLE_BUFFERS, 1, // msaa// 14
                            EGL10.EGL_SAMPLES, 4, // msaa// 16
                            EGL10.EGL_NONE };
            int[] attrib2 = new int[] {
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,// 0
                            EGL10.EGL_RED_SIZE, 8,// 2
                            EGL10.EGL_GREEN_SIZE, 8,// 4
                            EGL10.EGL_BLUE_SIZE, 8,// 6
                            EGL10.EGL_ALPHA_SIZE, 8,// 8
                            EGL10.EGL_STENCIL_SIZE, 8,// 10
                            EGL10.EGL_DEPTH_SIZE, 16,// 12
                            EGL10.EGL_SAMPLE_BUFFERS, 1, // msaa// 14
                            EGL10.EGL_SAMPLES, 4, // msaa// 16
                            EGL10.EGL_NONE };
            int[] attrib3 = new int[] {
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,// 0
                            EGL10.EGL_RED_SIZE, 8,// 2
                            EGL10.EGL_GREEN_SIZE, 8,// 4
                            EGL10.EGL_BLUE_SIZE, 8,// 6
                            EGL10.EGL_ALPHA_SIZE, 8,// 8
                            EGL10.EGL_DEPTH_SIZE, 16,// 10
                            EGL10.EGL_SAMPLE_BUFFERS, 1, // msaa// 12
                            EGL10.EGL_SAMPLES, 4, // msaa// 14
                            EGL10.EGL_NONE };
            int[] attrib4 = new int[] {
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,// 0
                            EGL10.EGL_RED_SIZE, 8,// 2
                            EGL10.EGL_GREEN_SIZE, 8,// 4
                            EGL10.EGL_BLUE_SIZE, 8,// 6
                            EGL10.EGL_ALPHA_SIZE, 8,// 8
                            EGL10.EGL_STENCIL_SIZE, 8,// 10
                            EGL10.EGL_DEPTH_SIZE, 24,// 12
                            EGL10.EGL_NONE };
            int[] attrib5 = new int[] {
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,// 0
                            EGL10.EGL_RED_SIZE, 8,// 2
                            EGL10.EGL_GREEN_SIZE, 8,// 4
                            EGL10.EGL_BLUE_SIZE, 8,// 6
                            EGL10.EGL_ALPHA_SIZE, 8,// 8
                            EGL10.EGL_STENCIL_SIZE, 8,// 10
                            EGL10.EGL_DEPTH_SIZE, 16,// 12
                            EGL10.EGL_NONE };
            int[] attrib6 = new int[] {
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,// 0
                            EGL10.EGL_RED_SIZE, 4,// 2
                            EGL10.EGL_GREEN_SIZE, 4,// 4
                            EGL10.EGL_BLUE_SIZE, 4,// 6
                            EGL10.EGL_ALPHA_SIZE, 8,// 8
                            EGL10.EGL_NONE };

            // Without MSAA, the values after EGL_SAMPLE_BUFFERS and EGL_SAMPLES in the three
            // multisampled lists become 0. Adding or removing a pair in those lists shifts these
            // indices.
            if (!isMSAA) {
                attrib1[15] = 0;
                attrib1[17] = 0;
                attrib2[15] = 0;
                attrib2[17] = 0;
                attrib3[13] = 0;
                attrib3[15] = 0;

            }
            // Without transparency, the alpha value at index 9 of lists 1 to 3 becomes 0, so any
            // alpha depth matches; lists 4 to 6 keep asking for 8.
            if (!isTransparent) {
                attrib1[9] = 0;
                attrib1[9] = 0;
                attrib2[9] = 0;
                attrib2[9] = 0;
                attrib3[9] = 0;
                attrib3[9] = 0;
            }

            // The first list with any match decides the candidate set; later lists are tried only
            // when every earlier one matched nothing.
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
            if (configs == null) {
                throw new IllegalArgumentException("fail to choose EGL configs");
            }

            // eglChooseConfig treats requested sizes as minimums, so the matches are checked
            // again. The first one with depth 16 or more and exactly 8 bits each of red, green and
            // blue wins, and it also needs 8 bits of alpha when transparency is on.
            for (EGLConfig config : configs) {
                int[] val = new int[1];
                int depth = 0, red = 0, green = 0, blue = 0, alpha = 0;
                if (egl.eglGetConfigAttrib(display, config,
                                EGL10.EGL_DEPTH_SIZE, val)) {
                    depth = val[0];
                }
                if (depth < 16)
                    continue;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE,
                                val)) {
                    red = val[0];
                }
                if (egl.eglGetConfigAttrib(display, config,
                                EGL10.EGL_GREEN_SIZE, val)) {
                    green = val[0];
                }
                if (egl.eglGetConfigAttrib(display, config,
                                EGL10.EGL_BLUE_SIZE, val)) {
                    blue = val[0];
                }
                if (egl.eglGetConfigAttrib(display, config,
                                EGL10.EGL_ALPHA_SIZE, val)) {
                    alpha = val[0];
                }
                if (red == 8 && green == 8 && blue == 8
                                && (alpha == 8 || !isTransparent)) {
                    return config;
                }
            }

            // Fallback: the first config with at least 16 bits of depth, whatever its colour
            // sizes.
            for (EGLConfig config : configs) {
                int[] val = new int[1];
                int depth = 0;
                if (egl.eglGetConfigAttrib(display, config,
                                EGL10.EGL_DEPTH_SIZE, val)) {
                    depth = val[0];
                }
                if (depth < 16)
                    continue;
                return config;
            }

            // Last resort when no candidate has 16 bits of depth, which can happen with list 6
            // since it asks for no depth.
            return configs[0];
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only on API 17 and up and only when displayManager is set;
        // onDetachedFromWindow unregisters under the same test.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1&&displayManager!=null) {
            displayManager.registerDisplayListener(displayListener, displayListenerHandler);
        }
        // Attached again after a dispose, the view is live again until the next dispose.
        isDisposed = false;
        onAttached();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1&&displayManager!=null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        // dispose has to come before super.onDetachedFromWindow, since GLSurfaceView stops its GL
        // thread there, and the queued detach event must still run on that thread for dispose's
        // wait to end.
        if (!manualDispose) {
            dispose();
        }
        super.onDetachedFromWindow();
    }
    
    public void setManualDispose(boolean flag) {
        manualDispose = flag;
    }

    /**
     * Blocks the calling thread until the GL thread has run the detach event; if that event has
     * already finished, there is no wait. An interrupt ends the wait early with only a printed
     * stack trace, and teardown may still be pending when dispose returns.
     */
    public void dispose() {
        queueDetachedEvent();
        try {
            synchronized (disposeLock) {
                if (false == isDisposed) {
                    disposeLock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Written on the GL thread and read by dispose's caller; onAttachedToWindow resets it.
     */
    private volatile boolean isDisposed = false;
    /**
     * Created on the GL thread in onSurfaceCreated and cleared there on detach; other threads read
     * it through a local copy.
     */
    private RouteCenter mCenter;
    
    DisplayManager.DisplayListener displayListener;
    Handler displayListenerHandler;
    DisplayManager displayManager;
    
    RouteCenter getRouteCenter() {
        return mCenter;
    }
    
    /**
     * Read once in initialize, which copies it into static chooser fields; later changes have no
     * effect.
     */
    public class PlayerViewOption {
        public boolean enableMSAA = true;
        public boolean enableTransparent = false;
    }
    
    public static interface AsyncCallback<T> {
        public void onSuccess(T result);

        public void onFail(Throwable error);
    }
    
    /**
     * Registers the node natively and stores the returned id on it. It runs on the GL thread once
     * when applied, and again at each surface creation while its item stays in the list.
     */
    private static class AddPostRenderCallback implements Runnable {
        public AddPostRenderCallback(PlayerView playerView, IRenderNode object) {
            mPlayerView = playerView;
            mRenderNode = object;
        }
        
        public void run() {
            int callbackId = mPlayerView.onAddPostRenderCallback(mRenderNode);
            mRenderNode.setCallbackId(callbackId);
        }
        
        private PlayerView mPlayerView = null;
        private IRenderNode mRenderNode = null;
    }
    
    private static class RemovePostRenderCallback implements Runnable {
        public RemovePostRenderCallback(PlayerView playerView, IRenderNode object) {
            mPlayerView = playerView;
            mRenderNode = object;
        }
        
        public void run() {
            // A callback id of -1 means the node is not registered natively, never or no longer,
            // so the native removal is skipped.
            if (mRenderNode.getCallbackId() == -1) {
                Log.e("GarreTix", "RenderNode not registered");
                return;
            }
            
            mPlayerView.onRemovePostRenderCallback(mRenderNode.getCallbackId());
            // Resetting to -1 makes a later remove of the same node skip the native call.
            mRenderNode.setCallbackId(-1);
            mRenderNode = null;
        }
        
        private PlayerView mPlayerView = null;
        private IRenderNode mRenderNode = null;
    }

    /* Registration changes, applied on the GL thread at the next frame */

    private Object mRegisterItemLock = new Object();
    /**
     * toAdd means queued and not yet run; added means run and kept for replay; removed means
     * paired and pruned in the same frame.
     */
    class ServiceItemStatus {
        public static final int added = 1;
        public static final int removed = 2;
        public static final int toAdd = 3;
    }
    class ServiceChangeItem {
        /**
         * The node or file system, compared by identity when removes are paired with adds.
         */
        public Object                       mItemObject = null;
        public Runnable                     mItemRunnable = null;
        public int                          status = ServiceItemStatus.toAdd;
    }
    /**
     * Guarded by mRegisterItemLock; items are added from any thread and applied on the GL thread.
     */
    private ArrayList<ServiceChangeItem>             mServiceChangeItems = new ArrayList<ServiceChangeItem>();

    /**
     * Only queues the node; it gets its native id on the GL thread during the next drawn frame or
     * the next surface creation.
     */
    public void addPostRenderNode(IRenderNode node) {
        Runnable callback = new AddPostRenderCallback(this, node);
        ServiceChangeItem scItem = new ServiceChangeItem();
        scItem.mItemObject = node;
        scItem.mItemRunnable = callback;
        synchronized(mRegisterItemLock) {
            mServiceChangeItems.add(scItem);
        }
    }
    
    /**
     * Queued behind any earlier add for the same node, so an add and a remove made before the same
     * frame still run in order, and then both leave the list.
     */
    public void removePostRenderNode(IRenderNode node) {
        Runnable callback = new RemovePostRenderCallback(this, node);
        ServiceChangeItem scItem = new ServiceChangeItem();
        scItem.mItemObject = node;
        scItem.mItemRunnable = callback;
        synchronized(mRegisterItemLock) {
            mServiceChangeItems.add(scItem);
        }
    }
    
    private static class RegisterFileSystemRunnable implements Runnable {
        public RegisterFileSystemRunnable(PlayerView playerView, IFileSystem fs) {
            mPlayerView = playerView;
            mFileSystem = fs;
        }
        
        public void run() {
            mPlayerView.setFileSystemImpl(mFileSystem);
        }
        
        private PlayerView mPlayerView = null;
        private IFileSystem mFileSystem = null;
    }
    
    /**
     * Never paired with a removal, so the item stays in the list and the file system is set again
     * at each surface creation; each call adds another item.
     */
    public void setFileSystem(IFileSystem fs) {
        Runnable callback = new RegisterFileSystemRunnable(this, fs);
        ServiceChangeItem scItem = new ServiceChangeItem();
        scItem.mItemObject = fs;
        scItem.mItemRunnable = callback;
        synchronized(mRegisterItemLock) {
            mServiceChangeItems.add(scItem);
        }
    }

    /**
     * mCenter is read once into a local, so a clear on the GL thread cannot null it between the
     * check and the call. With no route center this does nothing, and the client is not kept for a
     * later center.
     */
    public void addClient(MessageClient client) {
        RouteCenter center = mCenter;
        if (null != center) {
            center.addClient(client);
        }
    }
    
    public void removeClient(MessageClient client) {
        RouteCenter center = mCenter;
        if (null != center) {
            center.removeClient(client);
        }
    }

};
