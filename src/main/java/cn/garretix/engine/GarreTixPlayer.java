/*
 * Sets up a native player on top of Engine. Each initialize variant first runs the matching Engine
 * initialization with the same key, stops on its failure, and otherwise hands off to
 * initializeInner. Two static flags carry state across calls: initialized makes the native library
 * load happen at most once, and valid caches a successful nativeInit so later calls return true
 * without running it again. loadLibraries lets callers load Engine's and this player's libraries
 * themselves before using initializeWithoutSoLibraryLoad.
 */
package cn.garretix.engine;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import cn.garretix.Engine;

public class GarreTixPlayer {
    static boolean initialized = false;
    static boolean valid = false;
    static final String TAG = "GarreTix";

    /**
     *
     * @return true if successful
     */
    public static boolean initialize(Activity activity, String key) {
        if (!Engine.initialize(activity, key)) {
            Log.d(TAG, "GarreTix Sense Key failed!");
            return false;
        }
        // The app's own nativeLibraryDir is used as the directory that holds the .so files.
        boolean result = initializeInner(activity, key, true, activity.getApplicationContext().getApplicationInfo().nativeLibraryDir);
        if (false == result) {
            Log.d(TAG, "GarreTix Player Key failed!");
        }
        return result;
    }

    /**
     *
     * @param soLibraryDir library dir
     * @return true if successful
     */
    public static boolean initialize(Activity activity, String key, String soLibraryDir) {
        if (!Engine.initialize(activity, key, soLibraryDir)) {
            Log.d(TAG, "GarreTix Sense Key failed!");
            return false;
        }
        boolean result = initializeInner(activity, key, true, soLibraryDir);
        if (false == result) {
            Log.d(TAG, "GarreTix Player Key failed!");
        }
        return result;
    }

    public static boolean initializeWithoutSoLibraryLoad(Activity activity, String key) {
        if (!Engine.initializeWithoutSoLibraryLoad(activity, key)) {
            return false;
        }
        return initializeInner(activity, key, false, null);
    }

    private static boolean initializeInner(Activity activity, String key, boolean doSoLibraryLoad, String soLibraryDir) {
        // The flag is set even when doSoLibraryLoad is false, so if initializeWithoutSoLibraryLoad
        // runs first, later initialize calls never load the libraries.
        if (!initialized) {
            if (doSoLibraryLoad) {
                loadLibrariesInner(soLibraryDir);
            }
            initialized = true;
        }
        // A failed nativeInit leaves valid false, so the next call retries it; once true, valid is
        // never reset.
        if (!valid) {
            valid = nativeInit(activity.getClass().getClassLoader(), activity, key);
        }
        return valid;
    }

    private static void loadLibrariesInner(String soLibraryDir) {
        // Below API 18 these dependencies are loaded explicitly and ahead of libGarreTixPlayer.so,
        // whose load needs them already present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.load(soLibraryDir + "/libgnustl_shared.so");
            System.load(soLibraryDir + "/libicu_common.so");
            System.load(soLibraryDir + "/libjsc.so");
        }
        System.load(soLibraryDir + "/libGarreTixPlayer.so");
    }

    /**
     * Engine's libraries are loaded first, then this player's.
     */
    public static void loadLibraries(String soLibraryDir) {
        Engine.loadLibraries(soLibraryDir);
        loadLibrariesInner(soLibraryDir);
    }

    private static native boolean nativeInit(ClassLoader loader, Activity activity, String key);

    /**
     * Converts the default display's rotation constant to degrees, so ROTATION_90 gives 90; a null
     * context or any other rotation value gives 0.
     */
    private static int getDefaultDisplayRotation(Context AppContext) {
        if (AppContext == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) AppContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int rotation_angle = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation_angle = 0;
                break;
            case Surface.ROTATION_90:
                rotation_angle = 90;
                break;
            case Surface.ROTATION_180:
                rotation_angle = 180;
                break;
            case Surface.ROTATION_270:
                rotation_angle = 270;
                break;
        }
        return rotation_angle;
    }
}
