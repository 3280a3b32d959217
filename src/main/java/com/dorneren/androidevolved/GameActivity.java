/*
 * Declares the Java side of the game's native entry points as static methods. Most of them push
 * settings into native code: region, screen mode, resolution, draw distance, frame limit,
 * language, GPU strings and server host. Others forward touch, key, text and gamepad input, and
 * two return whether a gamepad was used and whether driving controls are active. The static
 * initializer loads the native libraries on first use of the class, so no native method can run
 * before them.
 */
package com.dorneren.androidevolved;

/** JNI bridge to libgame_core.so / libnfsu2_android.so. */
public final class GameActivity {
    static {
        // A failure to load game_core is caught and ignored. A failure to load dorneren_android is
        // not caught, so it stops class initialization and every later use of this class fails.
        try { System.loadLibrary("game_core"); }
        catch (Throwable ignored) { /* optional; dorneren_android is required */ }
        System.loadLibrary("dorneren_android");
    }

    public static native void nativeRegion(int code);
    public static native void nativeScreenMode(int mode);
    public static native void nativeResolution(int width, int height);
    public static native void nativeWidescreen(boolean wide);
    public static native void nativeDrawDistance(float distance);
    public static native void nativeFrameLimit(int fps);
    public static native void nativeCpuTextures(boolean cpuMode);
    public static native void nativeForwardCulling(boolean enabled);
    public static native void nativeBackBuffers(int count);
    public static native void nativeLanguage(String language);
    public static native void nativeGpuDriver(String glVendor, String glRenderer, String glVersion, String glExtensions);
    public static native void nativeMinimapTop(boolean top);
    public static native void nativeOnlineServer(String host);

    public static native void nativePointer(float normX, float normY, int action);
    public static native void nativePointerMiddle(float normX, float normY, int action, float yaw01, float pitch01);
    public static native void nativeKey(int keyCode, boolean pressed);
    public static native void nativeTypeText(String text, boolean bgr888);

    public static native void nativeGamepadDevices(int[] deviceIds);
    public static native void nativeGamepadConnected(boolean connected);
    public static native void nativeGamepadLayout(boolean welcomeScreen);
    public static native boolean nativeGamepadUsed();
    public static native boolean nativeDrivingControls();

    public static native void nativeSpeedometerPosition(int code);
}
