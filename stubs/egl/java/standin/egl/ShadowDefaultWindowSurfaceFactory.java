package standin.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the EGL stand-in (stubs/egl/egl.c): the stand-in device has no window system, so a
 * GLSurfaceView's window surface is a pbuffer surface of the view's config.
 */
@Implements(className = "android.opengl.GLSurfaceView$DefaultWindowSurfaceFactory", isInAndroidSdk = false)
public class ShadowDefaultWindowSurfaceFactory {
    @Implementation
    protected EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        return egl.eglCreatePbufferSurface(display, config, null);
    }
}
