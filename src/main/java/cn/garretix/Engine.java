package cn.garretix;

import android.app.Activity;

/**
 * Static entry point of the engine library, libGarreTix.so, which the player and the 3D part
 * load first; loading and native initialization run once per process, like theirs.
 */
public class Engine {
    static boolean initialized = false;
    static boolean valid = false;

    public static boolean initialize(Activity activity, String key) {
        return initializeInner(activity, key, true, activity.getApplicationContext().getApplicationInfo().nativeLibraryDir);
    }

    public static boolean initialize(Activity activity, String key, String soLibraryDir) {
        return initializeInner(activity, key, true, soLibraryDir);
    }

    public static boolean initializeWithoutSoLibraryLoad(Activity activity, String key) {
        return initializeInner(activity, key, false, null);
    }

    /**
     * The library is loaded at most once; a failed nativeInit is retried on the next call.
     */
    private static boolean initializeInner(Activity activity, String key, boolean doSoLibraryLoad, String soLibraryDir) {
        if (!initialized) {
            if (doSoLibraryLoad) {
                loadLibraries(soLibraryDir);
            }
            initialized = true;
        }
        if (!valid) {
            valid = nativeInit(activity.getClass().getClassLoader(), activity, key);
        }
        return valid;
    }

    public static void loadLibraries(String soLibraryDir) {
        System.load(soLibraryDir + "/libGarreTix.so");
    }

    private static native boolean nativeInit(ClassLoader loader, Activity activity, String key);

    /**
     * Hands the display rotation, in degrees (0, 90, 180 or 270), to the engine.
     */
    public static native void setRotation(int degrees);
}
