/*
 * Loads a native library once, when the class is first initialized, and exposes its functions as
 * static native methods, keeping a flag that records whether loading worked. The speed and NOS
 * getters check that flag and catch any throwable, so callers get 0 or false instead of an error
 * when the library is absent or a call fails. Outgoing packets passed to onNativeSend go to the
 * single listener registered through setSendListener, and quick-chat text is handed to
 * QuickChatManager.
 */
package io.ixralia.dorneren.net;

import android.util.Log;

public final class RoamNativeBridge {

    private static final String TAG = "RoamNativeBridge";
    /**
     * Volatile so every thread sees the result of the static initializer; the getters below read
     * it before touching any native method.
     */
    private static volatile boolean libraryLoaded = false;
    /**
     * Only one listener is held; a later setSendListener call replaces it, and passing null turns
     * forwarding off.
     */
    private static volatile NativeSendListener sendListener = null;

    @SuppressWarnings("unused")
    public interface NativeSendListener {
        void onNativeSend(int ip, int port, byte[] data);
    }

    static {
        // Catching Throwable covers UnsatisfiedLinkError, which is an Error rather than an
        // Exception, so a missing library leaves the class usable with isLoaded() false instead of
        // failing class initialization.
        try {
            System.loadLibrary("dorneren_roam");
            libraryLoaded = true;
            Log.i(TAG, "Native free roam companion (libnfsu2_roam) loaded successfully");
        } catch (Throwable t) {
            libraryLoaded = false;
            Log.w(TAG, "libnfsu2_roam not loaded: " + t.getMessage());
        }
    }

    public static boolean isLoaded() {
        return libraryLoaded;
    }

    public static void setSendListener(NativeSendListener listener) {
        sendListener = listener;
    }

    // JNI natives
    @SuppressWarnings("unused")
    public static native void nativeRoamConfigure(
            String roomName,
            String playerName,
            String peers,
            boolean ghostMode,
            int serverIp);

    @SuppressWarnings("unused")
    public static native void nativeRoamReceive(int ip, int port, byte[] data);

    @SuppressWarnings("unused")
    public static native void nativeRoamTick();

    @SuppressWarnings("unused")
    public static native void nativeRoamStick(float strafe, float vertical);

    @SuppressWarnings("unused")
    public static native void nativeRoamHorn(boolean honking);

    @SuppressWarnings("unused")
    public static native void nativeRoamSay(int sayId);

    @SuppressWarnings("unused")
    public static native int[] nativeGetActionKeys();

    @SuppressWarnings("unused")
    public static native long nativeGetFrameCount();

    @SuppressWarnings("unused")
    public static native void nativeSetFrameLimit(int fps);

    @SuppressWarnings("unused")
    public static native float nativeGetCarSpeed();

    @SuppressWarnings("unused")
    public static native int nativeGetCarNos();

    @SuppressWarnings("unused")
    public static native boolean nativeIsNosActive();

    @SuppressWarnings("unused")
    public static float getCarSpeedKmH() {
        // Calling a native method whose library never loaded throws UnsatisfiedLinkError; this
        // check avoids that, and the catch below also turns any failure inside the call into 0.
        if (!libraryLoaded)
            return 0f;
        try {
            return nativeGetCarSpeed();
        } catch (Throwable t) {
            return 0f;
        }
    }

    @SuppressWarnings("unused")
    public static int getCarNos() {
        if (!libraryLoaded)
            return 0;
        try {
            return nativeGetCarNos();
        } catch (Throwable t) {
            return 0;
        }
    }

    @SuppressWarnings("unused")
    public static boolean isNosActive() {
        if (!libraryLoaded)
            return false;
        try {
            return nativeIsNosActive();
        } catch (Throwable t) {
            return false;
        }
    }

    @SuppressWarnings("unused")
    public static void onNativeSend(int ip, int port, byte[] data) {
        // Reading the volatile field once into a local means a concurrent setSendListener(null)
        // between the null check and the call cannot cause a NullPointerException.
        NativeSendListener l = sendListener;
        // Null or zero-length payloads are dropped here, so the listener only ever sees non-empty
        // data.
        if (l != null && data != null && data.length > 0) {
            l.onNativeSend(ip, port, data);
        }
    }

    @SuppressWarnings("unused")
    public static void onQuickChatReceived(String msg) {
        QuickChatManager.onQuickChatReceived(msg);
    }
}
