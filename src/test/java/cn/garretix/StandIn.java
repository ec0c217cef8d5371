package cn.garretix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.shadows.ShadowLog;

import cn.garretix.engine.GarreTix3D;
import cn.garretix.engine.GarreTixPlayer;

/** Loads the stand-ins through the project's own loader, reads what they logged, and runs views. */
public class StandIn {
    public static final String DIR = System.getProperty("garretix.stubs.dir");
    public static final int W = 1080, H = 1920;

    public static void loadPlayer() {
        GarreTixPlayer.loadLibraries(DIR);
    }

    public static void load3D() {
        GarreTix3D.loadLibraries(DIR);
    }

    /** The stand-ins' log lines that start with prefix. */
    public static List<String> lines(String prefix) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GarreTixStandIn")) {
            if (item.msg.startsWith(prefix)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    public static List<String> lines() {
        return lines("");
    }

    /** Shows the view at W x H in the activity, then does the window system's part. */
    public static <V extends GLSurfaceView> V show(Activity activity, V view) {
        activity.addContentView(view, new ViewGroup.LayoutParams(W, H));
        shadowOf(Looper.getMainLooper()).idle();
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, W, H);
        return view;
    }

    /** Runs the UI thread's tasks until done holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the GL thread has run every event queued before. */
    public static void sync(GLSurfaceView view) {
        AtomicBoolean ran = new AtomicBoolean();
        view.queueEvent(() -> ran.set(true));
        await(ran::get);
    }

    /** Waits for the next frame, through the view's runOnLoaded. */
    public static void frame(Consumer<Runnable> runOnLoaded) {
        AtomicBoolean ran = new AtomicBoolean();
        runOnLoaded.accept(() -> ran.set(true));
        await(ran::get);
    }

    /** The EGL_SAMPLES and EGL_ALPHA_SIZE of the config that the view's context was made with. */
    public static int[] config(GLSurfaceView view) {
        int[] result = { -1, -1 };
        AtomicBoolean ran = new AtomicBoolean();
        view.queueEvent(() -> {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] id = new int[1];
            egl.eglQueryContext(display, egl.eglGetCurrentContext(), EGL10.EGL_CONFIG_ID, id);
            EGLConfig[] config = new EGLConfig[1];
            egl.eglChooseConfig(display, new int[] { EGL10.EGL_CONFIG_ID, id[0], EGL10.EGL_NONE }, config, 1, new int[1]);
            egl.eglGetConfigAttrib(display, config[0], EGL10.EGL_SAMPLES, id);
            result[0] = id[0];
            egl.eglGetConfigAttrib(display, config[0], EGL10.EGL_ALPHA_SIZE, id);
            result[1] = id[0];
            ran.set(true);
        });
        await(ran::get);
        return result;
    }

    /** Counts its frames. */
    public static class Frames extends IRenderNode {
        public final AtomicInteger count = new AtomicInteger();

        @Override
        public void onRender(int mode, int imageID, int state) {
            count.incrementAndGet();
        }
    }
}
