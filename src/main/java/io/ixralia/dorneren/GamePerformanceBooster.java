/*
 * Runs a one-time set of runtime tuning steps for a game activity. The static initializer loads
 * perf_cores and graphics_cache and records whether each one loaded; apply uses those flags to
 * choose between the native calls and the Java fallbacks. apply is synchronized and guarded by the
 * applied flag, so only the first call with a non-null activity does any work. The cache path
 * passed to the native side is the activity's cache directory plus GraphicsCache.DIRECTORY, the
 * same folder GraphicsCache renames away on reset.
 */
package io.ixralia.dorneren;

import android.app.Activity;
import android.app.GameManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

/**
 * Orchestrates the application of standard and advanced Android CPU & GPU optimizations.
 */
public final class GamePerformanceBooster {
    private static final String TAG = "DORNEREN-Booster";
    /**
     * Set before any step runs, so a later call does nothing even when the first attempt threw
     * partway through.
     */
    private static boolean applied = false;
    /**
     * Written only by the static initializer; while false, calling the matching native method
     * would throw UnsatisfiedLinkError.
     */
    private static boolean nativeBoosterLoaded = false;
    private static boolean nativeDxvkLoaded = false;

    static {
        // loadLibrary reports a missing library as an Error, and letting it escape a static
        // initializer would leave the class unable to initialize, so Throwable is caught.
        try {
            System.loadLibrary("perf_cores");
            nativeBoosterLoaded = true;
        } catch (Throwable t) {
            Log.d(TAG, "libperf_cores not loaded for booster: " + t.getMessage());
        }
        
        try {
            System.loadLibrary("graphics_cache");
            nativeDxvkLoaded = true;
        } catch (Throwable t) {
            Log.d(TAG, "libgraphics_cache not loaded for booster: " + t.getMessage());
        }
    }

    public static native void nativeApplyBooster(Activity activity);
    public static native void nativeConfigureDxvkAndDriver(String cacheRoot, String baseAbsolutePath);

    private GamePerformanceBooster() {}

    /**
     * Applies optimal multi-core performance and runtime scheduling policies.
     * @param activity The active game activity.
     * @param window The active game window.
     */
    public static synchronized void apply(Activity activity, Window window) {
        // A null activity returns before applied is set, so a later call with a real activity
        // still runs the steps.
        if (applied || activity == null) {
            return;
        }
        applied = true;

        try {
            // 1. Enable all CPU cores
            AllCpuCoresManager.enableAllCores();

            // 2. Set Game performance and Android Process Priority (Rust native if available)
            if (nativeBoosterLoaded) {
                try {
                    // If the native call throws, the thread priority fallback runs and
                    // enableAllCores is called a second time, matching the branch taken when the
                    // library never loaded.
                    nativeApplyBooster(activity);
                    Log.i(TAG, "Applied native Rust CPU and governor performance booster");
                } catch (Throwable t) {
                    Log.w(TAG, "nativeApplyBooster failed, using fallback: " + t.getMessage());
                    fallbackProcessPriority();
                    AllCpuCoresManager.enableAllCores();
                }
            } else {
                // Set standard thread priority for standard Java fallback
                fallbackProcessPriority();
                AllCpuCoresManager.enableAllCores();
            }

            // 3. Configure DXVK settings and driver runtime (Rust native if available)
            File baseDir = activity.getCacheDir();
            // This relative name is shared with GraphicsCache.reset, which renames this folder so
            // the native side starts with a new cache.
            File dxvkCache = new File(baseDir, GraphicsCache.DIRECTORY);
            if (nativeDxvkLoaded) {
                try {
                    // The second argument is a fixed external storage path and does not come from
                    // the activity.
                    nativeConfigureDxvkAndDriver(dxvkCache.getAbsolutePath(), "/sdcard/dorneren");
                    Log.i(TAG, "Configured low-overhead DXVK profile via native Rust tuner");
                } catch (Throwable t) {
                    Log.w(TAG, "nativeConfigureDxvkAndDriver failed: " + t.getMessage());
                }
            }

            // 4. Log the Android 12+ GameManager mode
            configureAndroidGameManager(activity);

            // 5. Enable sustained performance mode
            enableSustainedPerformance(activity, window);

            Log.i(TAG, "GamePerformanceBooster optimizations successfully applied");
        } catch (Throwable t) {
            // A throwable from a step that is not wrapped on its own, such as the first
            // enableAllCores or getCacheDir, skips every later step, and applied stays true.
            Log.w(TAG, "Error applying GamePerformanceBooster", t);
        }
    }

    /**
     * setThreadPriority changes only the calling thread, so only the thread that called apply gets
     * the raised priority; a failure is swallowed.
     */
    private static void fallbackProcessPriority() {
        try {
            // THREAD_PRIORITY_URGENT_DISPLAY (-8)
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (Throwable ignored) {
        }
    }

    private static void configureAndroidGameManager(Context context) {
        // GameManager exists from API 31; the current mode is only read and logged, never changed.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                GameManager gm = context.getSystemService(GameManager.class);
                if (gm != null) {
                    int mode = gm.getGameMode();
                    Log.i(TAG, "Android GameManager mode: " + mode);
                }
            } catch (Throwable t) {
                Log.d(TAG, "GameManager check: " + t.getMessage());
            }
        }
    }

    /**
     * The screen-on flag and sustained mode are tried separately, so a failure in the first does
     * not skip the second. Sustained mode is requested only when PowerManager reports support for
     * it.
     */
    private static void enableSustainedPerformance(Context context, Window window) {
        if (window == null) {
            return;
        }
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {
        }

        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isSustainedPerformanceModeSupported()) {
                window.setSustainedPerformanceMode(true);
                Log.i(TAG, "Sustained performance mode active");
            }
        } catch (Throwable ignored) {
        }
    }
}
