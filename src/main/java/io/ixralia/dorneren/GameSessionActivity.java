/*
 * The running game: syncs the game's files, pushes the settings into the engine through
 * GameActivity's natives, types the active cheat codes, starts roam and the online probe, shows the
 * diagnostic overlay and forwards touch, key and gamepad input. Where the engine library can't
 * load, the halt is logged and the session ends.
 */
package io.ixralia.dorneren;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorneren.androidevolved.GameActivity;
import com.dorneren.androidevolved.GpuProbeActivity;

import io.ixralia.dorneren.net.EahubClassicOnline;
import io.ixralia.dorneren.net.QuickChatManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one game session. The settings are pushed into the engine once, in onCreate. After that it
 * only forwards input and drives the overlay and the roam client. The halted flag, set when the
 * engine library fails to load, turns the touch and key forwarding off.
 */
public class GameSessionActivity extends Activity {
    /** Gamepad button that sounds the roam horn while held. */
    static final int HORN_BUTTON = KeyEvent.KEYCODE_BUTTON_THUMBL;
    /** Gamepad button that opens quick chat. */
    static final int QUICK_CHAT_BUTTON = KeyEvent.KEYCODE_BUTTON_SELECT;

    /**
     * Stays null when the engine halts, because onCreate returns before creating it; the lifecycle
     * methods below check for null for that reason.
     */
    private DiagnosticOverlay overlay;
    /**
     * Set only when onCreate started the roam client, so onDestroy stops only a client this
     * session started.
     */
    private boolean roamStarted;
    private boolean halted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging is set up first, so everything below, including the halt path, can write to the
        // game log.
        GameLog.init(this);
        GamePerformanceBooster.apply(this, getWindow());
        QuickChatManager.setContext(this);

        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        // Coordinates go to the engine as a share of the view's size, so the engine needs no pixel
        // sizes. For example, a touch at x = 540 on a 1080-pixel-wide view is sent as 0.5.
        // Math.max(1, …) keeps the division finite if the view has no size yet.
        surface.setOnTouchListener((v, e) -> {
            if (halted) return false;
            GameActivity.nativePointer(e.getX() / Math.max(1, v.getWidth()), e.getY() / Math.max(1, v.getHeight()), e.getActionMasked());
            return true;
        });
        setContentView(surface);

        // The game's files are written before any setting reaches the engine.
        GameOptions.applyWidescreenPatchFile(this);
        GameOptions.syncWidescreenIni(this);
        GameOptions.syncWidescreenHudDat(this, GameOptions.isDisplayLogsEnabled(this));
        if (GameOptions.isExtraOptionsEnabled(this)) GameOptions.syncExtraOptionsIni(this);

        String server = GameOptions.onlineServer(this);
        boolean bridge = EahubClassicOnline.shouldUseLocalBridge(server);
        String[] gl = readGlStrings();
        // The first native call is where a missing or broken engine library shows up as a
        // LinkageError. The catch marks the session halted, logs it, and offers a dialog whose OK
        // and cancel both finish the activity.
        try {
            pushSettings(server, bridge, gl);
        } catch (LinkageError e) {
            halted = true;
            GameLog.logHalt(this, "Game engine library could not load: " + e);
            new AlertDialog.Builder(this)
                    .setTitle("Game halted")
                    .setMessage("The game engine could not start: " + e.getMessage())
                    .setPositiveButton("OK", (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
            // Returning here skips the GPU report, the online probe, roam and the overlay, so none
            // of them run in a halted session.
            return;
        }
        // The GPU report uses a separate native library, so its absence is only a warning and the
        // session goes on.
        try {
            GameLog.i("GPU", GpuProbeActivity.nativeGpuReport(gl[0], gl[1], gl[2], gl[3]));
        } catch (LinkageError e) {
            GameLog.w("GPU", "GPU diagnostics library not available: " + e.getMessage());
        }

        boolean classic = GameOptions.isEahubClassic(server);
        EahubClassicOnline.logStartup(this, server, classic);
        // The probe's answer is only logged; it does not change how the session runs.
        if (classic) {
            String host = server.trim();
            EahubClassicOnline.probeAsync(host, ok -> GameLog.i("Online", "Classic server " + host + (ok ? " reachable" : " unreachable")));
        }
        if (GameOptions.isRoamEnabled(this) || bridge) {
            AdhocRoamClient.getInstance().start(this, GameOptions.roamServer(this), GameOptions.roamRoom(this), GameOptions.roamName(this));
            roamStarted = true;
        }
        overlay = new DiagnosticOverlay(this, GameOptions.get(this, GameOptions.DISPLAY_LOGS));
    }

    /**
     * Calls the static natives in a fixed order; any LinkageError thrown here propagates to
     * onCreate. Each active cheat code is typed into the engine as text, and the connected
     * gamepads are sent last.
     */
    private void pushSettings(String server, boolean bridge, String[] gl) {
        GameActivity.nativeRegion(GameOptions.regionCode(this));
        GameActivity.nativeScreenMode(GameOptions.widescreenMode(this));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int[] size = GameOptions.renderSize(this, dm.widthPixels, dm.heightPixels);
        GameActivity.nativeResolution(size[0], size[1]);
        GameActivity.nativeDrawDistance(drawDistanceScale());
        GameActivity.nativeFrameLimit(Integer.parseInt(GameOptions.get(this, GameOptions.FPS)));
        GameActivity.nativeLanguage(GameOptions.language(this));
        GameActivity.nativeMinimapTop("top".equals(GameOptions.get(this, GameOptions.MINIMAP)));
        GameActivity.nativeSpeedometerPosition(GameOptions.speedometerPosition(this));
        GameActivity.nativeGpuDriver(gl[0], gl[1], gl[2], gl[3]);
        GameActivity.nativeOnlineServer(bridge ? "127.0.0.1" : server);
        for (String code : GameOptions.getActiveCheatCodes(this)) GameActivity.nativeTypeText(code, false);
        sendGamepads();
    }

    /** The Draw Distance option's place among its values, as a share of the last ("original" = 1.0). */
    private float drawDistanceScale() {
        String[] values = GameOptions.find(GameOptions.DRAW_DISTANCE).values;
        int i = Arrays.asList(values).indexOf(GameOptions.get(this, GameOptions.DRAW_DISTANCE));
        return (i + 1) / (float) values.length;
    }

    /** Vendor, renderer, version and extensions from a throwaway EGL context; empty where none can be made. */
    private static String[] readGlStrings() {
        // Four empty strings are the fallback, so callers can always index 0 to 3 even when no
        // context can be made.
        String[] gl = {"", "", "", ""};
        EGLDisplay display = null;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major and minor EGL version into version[0] and version[1];
            // they are not used further.
            if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) return gl;
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // A 1×1 pbuffer surface is asked for because glGetString needs a current context, and
            // a context needs a surface but not a window.
            int[] attrs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0) || count[0] == 0) return gl;
            EGLContext ctx = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            if (EGL14.eglMakeCurrent(display, surface, surface, ctx)) {
                int[] names = {GLES20.GL_VENDOR, GLES20.GL_RENDERER, GLES20.GL_VERSION, GLES20.GL_EXTENSIONS};
                for (int i = 0; i < 4; i++) {
                    String s = GLES20.glGetString(names[i]);
                    gl[i] = s != null ? s : "";
                }
                // The context is unbound before the surface and context are destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, ctx);
        } catch (Throwable t) {
            GameLog.w("GPU", "No EGL context for the GL strings: " + t);
        } finally {
            try {
                // Terminate runs in finally, so the display is released on every path, including
                // the early returns above.
                if (display != null) EGL14.eglTerminate(display);
            } catch (Throwable ignored) {
            }
        }
        return gl;
    }

    private void sendGamepads() {
        List<Integer> pads = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // The mask test needs every SOURCE_GAMEPAD bit, not just one of them.
            if (d != null && (d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) pads.add(id);
        }
        int[] ids = new int[pads.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = pads.get(i);
        GameActivity.nativeGamepadDevices(ids);
        // An empty list is still sent, and it also reports that no gamepad is connected.
        GameActivity.nativeGamepadConnected(ids.length > 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (overlay != null) overlay.start();
    }

    @Override
    protected void onPause() {
        if (overlay != null) overlay.stop();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The overlay is suspended while the window lacks focus, for example while the quick chat
        // dialog is showing.
        if (overlay != null) overlay.setSuspended(!hasFocus);
    }

    @Override
    protected void onDestroy() {
        if (roamStarted) AdhocRoamClient.getInstance().stop();
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Repeats go to the default handling, so holding a key sends the engine one down and one
        // up. After a halt, every key takes the default path.
        if (halted || event.getRepeatCount() > 0) return super.dispatchKeyEvent(event);
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (event.getKeyCode() == HORN_BUTTON) {
            // The horn follows both down and up, so it sounds only while the button is held. Quick
            // chat reacts to the down event alone.
            AdhocRoamClient.setHorn(down);
        } else if (event.getKeyCode() == QUICK_CHAT_BUTTON) {
            if (down) AdhocRoamClient.showQuickChatDialog(this);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back keeps the platform's handling instead of reaching the engine.
            return super.dispatchKeyEvent(event);
        } else {
            // Any action other than ACTION_DOWN is sent as a release.
            GameActivity.nativeKey(event.getKeyCode(), down);
        }
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are taken; their Z and RZ axes, the right stick, drive the
        // roam client and are consumed here. Everything else goes on to the default dispatch.
        if (!halted && (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            AdhocRoamClient.handleRightStick(event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ));
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }
}
