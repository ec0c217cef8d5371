/*
 * Declares the native init entry point and a static context slot set by GarreTix3D.
 */
package cn.garretix.engine;

import android.app.Activity;
import android.content.Context;

class GarreTix3DNative {
    public static native boolean nativeInit(ClassLoader cls, Activity activity, String key);

    public static Context AppContext;
}
