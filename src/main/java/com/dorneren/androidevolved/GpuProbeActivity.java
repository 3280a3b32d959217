/*
 * Wraps one native call that builds a GPU diagnostics report from the four OpenGL strings. If the
 * library is missing, this is only logged as a warning.
 */
package com.dorneren.androidevolved;

import android.util.Log;

/** Native GPU diagnostics report. */
public final class GpuProbeActivity {
    static {
        try { System.loadLibrary("dorneren_diagnostics"); }
        catch (Throwable e) {
            Log.w("DORNEREN", "libnfsu2_diagnostics not available: " + e.getMessage());
        }
    }

    public static native String nativeGpuReport(String glVendor, String glRenderer, String glVersion, String glExtensions);
}
