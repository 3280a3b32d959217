/*
 * Answers CPU topology questions and computes steering values, each time trying the native library
 * first and falling back to Java. The static initializer sets one flag whether perf_cores or
 * dorneren_roam loaded, so the same native declarations are called either way. The performance
 * core count and mask fall back to estimates from availableProcessors and per-core sysfs files.
 * bindToPerformanceCores always boosts the calling thread first and pins only when affinity is
 * enabled. On the Java path it only detects and logs the mask.
 */
package io.ixralia.dorneren;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Native hardware CPU core performance and topology management.
 */
public final class PerformanceCores {
    private static final String TAG = "DORNEREN-PerfCores";
    private static boolean nativeLoaded = false;
    /**
     * Volatile so that a value set on one thread is seen by bindToPerformanceCores on another; off
     * by default.
     */
    private static volatile boolean sAffinityEnabled = false;

    static {
        // Tries perf_cores first, then dorneren_roam. Every native call below is wrapped in catch
        // Throwable, so a failing native call falls through to the Java path.
        try {
            System.loadLibrary("perf_cores");
            nativeLoaded = true;
            Log.i(TAG, "Loaded Rust libperf_cores.so");
        } catch (Throwable t) {
            try {
                System.loadLibrary("dorneren_roam");
                nativeLoaded = true;
                Log.i(TAG, "Loaded companion affinity support from libnfsu2_roam.so");
            } catch (Throwable inner) {
                Log.d(TAG, "Native affinity libraries not present, using Java fallback");
            }
        }
    }

    // JNI methods exposed from libperf_cores.so (Rust)
    public static native int nativeGetCoreCount();
    public static native int nativeGetPerformanceCoreCount();
    public static native long nativeGetPerformanceCoresMask();
    public static native int nativeBindToPerformanceCores();
    public static native void nativeBoostCallingThread();
    public static native float nativeCalculateSteering(float input, float minInput, float maxInput, float deadzone);
    public static native float nativeCalculateSteeringProgressive(float input, float minInput, float maxInput, float deadzone, float curve);
    public static native String nativeGetSummary();

    /**
     * Retrieves the number of high-performance CPU cores.
     */
    public static int getPerformanceCoreCount() {
        if (nativeLoaded) {
            try {
                int count = nativeGetPerformanceCoreCount();
                // A zero or negative native count is treated as unknown and falls through to the
                // estimate.
                if (count > 0) {
                    return count;
                }
            } catch (Throwable ignored) {
            }
        }
        int total = Runtime.getRuntime().availableProcessors();
        // Examples: 8 or more processors give 4, 6 give 3, 4 give 2, and fewer than 4 give 1.
        if (total >= 8) {
            return 4;
        } else if (total >= 4) {
            return Math.max(1, total / 2);
        }
        return 1;
    }

    /**
     * Boosts the priority of the calling thread.
     */
    public static void boostCallingThread() {
        if (nativeLoaded) {
            try {
                // Without the native library this does nothing; there is no Java fallback for the
                // thread boost.
                nativeBoostCallingThread();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Rust-optimized steering function with deadzone and scaling.
     */
    public static float calculateSteering(float input, float minInput, float maxInput, float deadzone) {
        // A default curve of 0.05 gives a dead band of at least 5% around center.
        return calculateSteeringProgressive(input, minInput, maxInput, deadzone, 0.05f);
    }

    public static float calculateSteeringProgressive(
            float input,
            float minInput,
            float maxInput,
            float deadzone,
            float curve) {

        if (nativeLoaded) {
            try {
                return nativeCalculateSteeringProgressive(input, minInput, maxInput, deadzone, curve);
            } catch (Throwable ignored) {
            }
        }

        // Guards the division below against zero and keeps the sign of the scaling.
        if (maxInput <= 0f) {
            return 0f;
        }

        // Example: input 0.6, min 0, max 1 gives 0.6. The result is clamped to [-1, 1].
        float normalized =
                (input - minInput) / maxInput;

        // Only maxInput divides and minInput only shifts, so input 0.6 with min 0.2 and max 1
        // gives 0.4.
        normalized = Math.max(-1f, Math.min(1f, normalized));

        // Center deadzone
        float center =
                Math.abs(normalized);

        // The dead band is the larger of deadzone and curve, clamped to [0, 0.5], so the divisor
        // 1 - effectiveCenter is at least 0.5 and never zero.
        float effectiveCenter =
                Math.max(0f,
                        Math.min(0.50f, Math.max(deadzone, curve)));

        // Example: deadzone 0.1 and curve 0.05 give a band of 0.1, so a magnitude of 0.08 returns
        // 0.
        if (center <= effectiveCenter) {
            return 0f;
        }

        // Rescales so that output starts at 0 just past the band and reaches 1 at full input; with
        // band 0.1, a magnitude of 0.55 becomes 0.5.
        center =
                (center - effectiveCenter)
                        / (1f - effectiveCenter);

        // Progressive steering response curve (v^3 mixed)
        // output = 0.30 * v + 0.70 * v^3
        float finalValue =
                0.30f * center
                        + 0.70f * center * center * center;

        // The sign is taken from normalized because center was made absolute above.
        return normalized < 0f
                ? -finalValue
                : finalValue;
    }

    public static boolean isAffinityEnabled() {
        return sAffinityEnabled;
    }

    public static void setAffinityEnabled(boolean enabled) {
        sAffinityEnabled = enabled;
    }

    public static void bindToPerformanceCores() {
        boostCallingThread();
        // The boost above has already run; when disabled, the log line is the only other effect.
        if (!sAffinityEnabled) {
            Log.i(TAG, "CPU affinity pinning disabled: Linux EAS dynamic core scheduling active");
            return;
        }
        if (nativeLoaded) {
            try {
                int result = nativeBindToPerformanceCores();
                // A nonzero result counts as failure and falls through to Java detection, which
                // logs the mask without binding anything.
                if (result == 0) {
                    Log.i(TAG, "Successfully bound process to performance cores via native engine");
                    return;
                }
            } catch (Throwable t) {
                Log.d(TAG, "nativeBindToPerformanceCores failed: " + t.getMessage());
            }
        }
        try {
            long mask = detectPerformanceCoresMask();
            Log.i(TAG, "Detected performance cores mask: 0x" + Long.toHexString(mask));
        } catch (Throwable t) {
            Log.w(TAG, "Failed detecting performance cores", t);
        }
    }

    public static long detectPerformanceCoresMask() {
        if (nativeLoaded) {
            try {
                return nativeGetPerformanceCoresMask();
            } catch (Throwable ignored) {
            }
        }

        int totalCores = Runtime.getRuntime().availableProcessors();
        long[] coreFrequencies = new long[totalCores];
        long maxFreq = 0;
        long perfMask = 0;

        for (int i = 0; i < totalCores; i++) {
            File maxFreqFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            // Sources are tried in order: cpuinfo_max_freq, then scaling_max_freq, then
            // cpu_capacity. A core whose value cannot be read or parsed stays 0 and lands below
            // any positive threshold.
            if (!maxFreqFile.isFile()) {
                maxFreqFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_max_freq");
            }
            if (!maxFreqFile.isFile()) {
                File capacityFile = new File("/sys/devices/system/cpu/cpu" + i + "/cpu_capacity");
                if (capacityFile.isFile()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(capacityFile))) {
                        String line = reader.readLine();
                        if (line != null) {
                            // Capacity is scaled by 1000 before it shares the same array and
                            // maximum as the frequencies. The block below is then skipped because
                            // maxFreqFile is not a file.
                            long val = Long.parseLong(line.trim()) * 1000L;
                            coreFrequencies[i] = val;
                            if (val > maxFreq) {
                                maxFreq = val;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (maxFreqFile.isFile()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(maxFreqFile))) {
                    String line = reader.readLine();
                    if (line != null) {
                        long val = Long.parseLong(line.trim());
                        coreFrequencies[i] = val;
                        if (val > maxFreq) {
                            maxFreq = val;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // Example: a maximum of 3,000,000 gives a threshold of 1,500,000, so a core at 1,800,000
        // is included and one at 1,200,000 is not. With a maximum of 0 the mask stays empty.
        long threshold = (long) (maxFreq * 0.5);
        if (maxFreq > 0) {
            for (int i = 0; i < totalCores; i++) {
                if (coreFrequencies[i] >= threshold) {
                    perfMask |= (1L << i);
                }
            }
        }

        int count = Long.bitCount(perfMask);
        // The fallback ORs into any bit already found. For example, 8 cores with only core 0
        // detected give 0xF1, and 6 cores with none detected give bits 3 to 5, which is 0x38.
        if (count < 2) {
            // Fall back to every core from this index up
            int firstCore;
            if (totalCores >= 8) {
                firstCore = 4;
            } else {
                firstCore = Math.max(1, totalCores / 2);
            }

            for (int i = firstCore; i < totalCores; i++) {
                perfMask |= (1L << i);
            }
        }

        return perfMask;
    }
}
