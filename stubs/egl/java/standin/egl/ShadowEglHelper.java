package standin.egl;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the EGL stand-in (stubs/egl/egl.c): the stand-in device has no GL API, so a
 * GLSurfaceView's renderer is handed no GL object.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
    @Implementation
    protected GL createGL() {
        return null;
    }
}
