package io.ixralia.dorneren;

import android.app.Activity;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AllCpuCoresManager.java
 * JNI bindings and Java helper for enabling all CPU cores and the native CPU booster.
 */
public final class AllCpuCoresManager {
    private static final String TAG = "DORNEREN-AllCores";

    private static final AtomicBoolean sInitialized = new AtomicBoolean(false);
    private static ScheduledExecutorService sWatcherService;

    private static boolean nativeLoaded = false;
    static {
        // Throwable is caught so that a missing library's UnsatisfiedLinkError falls through to
        // the next option.
        try {
            // Attempt to load the native perf module first
            System.loadLibrary("perf_cores");
            nativeLoaded = true;
            Log.i(TAG, "Loaded libperf_cores.so for AllCpuCoresManager");
        } catch (Throwable t) {
            // Fall back to dorneren_roam
            try {
                System.loadLibrary("dorneren_roam");
                nativeLoaded = true;
                Log.i(TAG, "Loaded libnfsu2_roam.so fallback for AllCpuCoresManager");
            } catch (Throwable t2) {
                Log.w(TAG, "Native core libraries not loaded, using Java enforcement fallback");
            }
        }
    }

    /* --- JNI method declarations (implemented in libperf_cores.so / libnfsu2_roam.so) --- */
    public static native int     nativeEnableAllCores();
    public static native int     nativeGetTotalCoreCount(); // total core count; values <= 0 are ignored
    public static native long    nativeGetAllCoresMask();  // bitmask of all CPU cores; values <= 0 are ignored
    public static native boolean nativeStartCpuBoost(int threads);
    public static native float   nativeGetCpuBoostMflops(); // current throughput in MFLOPS
    public static native int     nativeGetCpuBoostActiveThreads();
    public static native void    nativeStopCpuBoost();
    public static native void    nativeSetCpuBoostMode(int mode);

    /**
     * Get total online CPU cores count.
     */
    public static int getTotalCoreCount() {
        if (nativeLoaded) {
            try {
                int count = nativeGetTotalCoreCount();
                if (count > 0) return count;
            } catch (Throwable t) { /* ignore */ }
        }
        // At least 1 is always returned.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }

    /**
     * Get bitmask of all available CPU cores.
     */
    public static long getAllCoresMask() {
        if (nativeLoaded) {
            try {
                long mask = nativeGetAllCoresMask();
                // A native mask with bit 63 set is negative, so it is treated like a failure and
                // the count-based mask is used.
                if (mask > 0) return mask;
            } catch (Throwable t) { /* ignore */ }
        }
        int cores = getTotalCoreCount();
        // Java masks a long shift count to six bits, so 1L << 64 would equal 1 and the result 0;
        // 64 or more cores map to -1 (all bits set). For 8 cores the mask is (1 << 8) - 1 = 0xFF.
        return (cores >= 64) ? -1 : ((1L << cores) - 1);
    }

    /**
     * Enable all available CPU cores & start the native CPU Performance Booster!
     */
    public static void enableAllCores() {
        // Raise the calling thread's priority
        try {
            // Only the calling thread's priority changes.
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (Throwable t) { /* ignore */ }

        // Enable all cores and start the native booster
        if (nativeLoaded) {
            try {
                nativeEnableAllCores();
                nativeStartCpuBoost(2);
                Log.i(TAG, "All CPU cores enabled and native booster active (Total cores: " + getTotalCoreCount() + ", Mask: 0x" + Long.toHexString(getAllCoresMask()) + ")");
            } catch (Throwable t) {
                Log.w(TAG, "nativeEnableAllCores / boost failed: " + t.getMessage());
            }
        }

        // Only the first call starts the supervisor, even under concurrent calls; the native
        // enable and boost above run on every call.
        if (sInitialized.compareAndSet(false, true)) {
            startJavaCoreSupervisor();
        }
    }

    /**
     * Entry point taking an activity; the activity itself is not used.
     */
    public static void init(Activity activity) {
        enableAllCores();
    }

    private static void startJavaCoreSupervisor() {
        try {
            // Daemon thread, so the watcher never keeps the process alive. The first check runs
            // after 1 s, then 2 s after each check ends.
            sWatcherService = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread t = new Thread(runnable, "AllCoresWatcher");
                t.setDaemon(true);
                return t;
            });
            // Periodic check loop every 2 seconds to enforce boost
            sWatcherService.scheduleWithFixedDelay(AllCpuCoresManager::scanAndEnforceAllCores,
                    1, 2, TimeUnit.SECONDS);
        } catch (Throwable t) {
            // sInitialized stays true after a failure here, so the supervisor is never retried.
            Log.w(TAG, "Failed starting Java core supervisor: " + t.getMessage());
        }
    }

    private static void scanAndEnforceAllCores() {
        if (nativeLoaded) {
            try {
                // Errors must not escape: an exception from a fixed-delay task cancels all its
                // later runs.
                nativeEnableAllCores();
            } catch (Throwable t) { /* ignore */ }
        }
    }

    // ==========================================
    // CPU PERFORMANCE BOOST PUBLIC GETTERS
    // ==========================================

    public static float getCpuBoostThroughputMflops() {
        if (nativeLoaded) {
            try {
                // 0 is returned both when the library is absent and when the call fails.
                return nativeGetCpuBoostMflops();
            } catch (Throwable t) {
                return 0f;
            }
        }
        return 0f;
    }

    public static int getCpuBoostActiveThreads() {
        if (nativeLoaded) {
            try {
                return nativeGetCpuBoostActiveThreads();
            } catch (Throwable t) {
                return 0;
            }
        }
        return 0;
    }

    public static void setBoostMode(int mode) {
        if (nativeLoaded) {
            try {
                nativeSetCpuBoostMode(mode);
            } catch (Throwable t) {
                /* ignore */
            }
        }
    }
}
