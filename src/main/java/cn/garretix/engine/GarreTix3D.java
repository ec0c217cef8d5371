/*
 * Sets up a native engine: it loads shared libraries from a directory, stores the application
 * context for native code, then passes the activity's class loader, the activity and a key to
 * nativeInit. Two static flags guard repeat calls. Setup runs until one pass completes, and
 * nativeInit is retried until it succeeds.
 */
package cn.garretix.engine;

import android.app.Activity;

import cn.garretix.Engine;

public class GarreTix3D {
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

    private static boolean initializeInner(Activity activity,
                                           String key,
                                           boolean doSoLibraryLoad,
                                           String soLibraryDir) {
        // Only the first completed pass decides whether libraries load. A later call with loading
        // enabled skips loading once initialized is true.
        if (!initialized) {
            if (doSoLibraryLoad) loadLibraries(soLibraryDir);
            GarreTix3DNative.AppContext = activity.getApplicationContext();
            initialized = true;
        }
        // valid stays false after nativeInit fails, so the next call retries it. After a success,
        // nativeInit is not called again.
        if (!valid) {
            valid = GarreTix3DNative.nativeInit(activity.getClass().getClassLoader(), activity, key);
        }
        return valid;
    }

    public static void loadLibraries(String soLibraryDir) {
        Engine.loadLibraries(soLibraryDir);
        // Optional libraries: a failed load is ignored
        try {
            // The "Optional libraries" comment below applies to these three loads; they go after
            // Engine.loadLibraries and before libGarreTix3D.so.
            System.load(soLibraryDir + "/libgnustl_shared.so");
        } catch (Throwable e) {
        }
        try {
            System.load(soLibraryDir + "/libicu_common.so");
        } catch (Throwable e) {
        }
        try {
            System.load(soLibraryDir + "/libjsc.so");
        } catch (Throwable e) {
        }
        // Unlike the optional loads, a failure here propagates and leaves initialized false.
        System.load(soLibraryDir + "/libGarreTix3D.so");
    }
}
