/*
 * Puts the graphics_cache library's crowd suppression toggle behind wrappers that first check
 * whether the library loaded. Without the library, or when the native call throws, the setter does
 * nothing and the getter reports true. As a result, callers see suppression as on unless the
 * native side says otherwise. isAvailable lets a caller tell that fallback apart from a real
 * native answer.
 */
package io.ixralia.dorneren;

import android.util.Log;

public final class GraphicsCacheManager {
    private static final String TAG = "DORNEREN-GfxCache";
    /**
     * Written only by the static initializer; nativeGetStatus and nativeGetCompletedCount are
     * public and do no such check.
     */
    private static boolean nativeLoaded = false;

    static {
        try {
            System.loadLibrary("graphics_cache");
            nativeLoaded = true;
            Log.i(TAG, "Loaded Rust libgraphics_cache.so");
        } catch (Throwable t) {
            Log.d(TAG, "Native graphics_cache library not present: " + t.getMessage());
        }
    }

    public static native boolean nativeIsCrowdSuppressed();
    public static native void nativeSetCrowdSuppression(boolean suppressed);
    public static native int nativeGetStatus(long address);
    public static native long nativeGetCompletedCount();

    public static void setCrowdSuppression(boolean suppressed) {
        if (nativeLoaded) {
            try {
                nativeSetCrowdSuppression(suppressed);
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isCrowdSuppressed() {
        if (nativeLoaded) {
            try {
                return nativeIsCrowdSuppressed();
            } catch (Throwable ignored) {
                // Failure gives the same answer as a missing library, so true cannot be read as
                // confirmed by the native side.
                return true;
            }
        }
        return true;
    }

    public static boolean isAvailable() {
        return nativeLoaded;
    }
}
