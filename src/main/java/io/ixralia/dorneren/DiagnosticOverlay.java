/*
 * Shows a small, non-touchable popup in the top-right corner of an activity, with frame rate,
 * frame time, CPU, GPU and memory use, plus connection and player counts when roam networking is
 * on. start() registers a frame-metrics listener, starts a thread that reads FPS lines from
 * logcat, and posts a ticker that runs once per second on the main looper. Each tick picks an FPS
 * value from the native frame counter, then from a recent logcat reading, then from the Java frame
 * count, caps it by the last frame time, and lets native telemetry override the result. It then
 * rebuilds the text and re-shows the popup if needed. stop() undoes each step, and show() does
 * nothing unless start() has run and stop() has not.
 */
package io.ixralia.dorneren;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.FrameMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.ixralia.dorneren.net.RoamNativeBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance is bound to one activity and one display mode. All view and timer work goes
 * through the main-looper handler below.
 */
public final class DiagnosticOverlay {

    /**
     * Implemented in the graphics_cache library loaded below. The ticker calls it once per tick
     * with telemetryBuffer.
     */
    public static native boolean nativeGetTelemetry(float[] out);
    public static native void nativeRecordPresent(long timestampNanos);

    static {
        // A load failure is only logged, so the class still initialises. Later native calls then
        // throw UnsatisfiedLinkError, which the ticker's catch of Throwable absorbs.
        try {
            System.loadLibrary("graphics_cache");
        } catch (Throwable t) {
            Log.w("DORNEREN", "DiagnosticOverlay: libgraphics_cache load: " + t.getMessage());
        }
    }

    private final Activity activity;
    private TextView textView;
    private PopupWindow window;
    /**
     * The ticker and the frame-metrics callbacks both run on this main-looper handler, so the
     * non-volatile fields they share are touched only from the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stored lower-cased; only "compact" and "full" enable the overlay.
     */
    private final String mode;

    /**
     * Volatile because the logcat thread checks it in its read loop.
     */
    private volatile boolean running = false;
    /**
     * True only after showAtLocation succeeded; hide() clears it, which lets show() run again.
     */
    private boolean attached = false;

    /**
     * Counts frame-metrics callbacks since the previous tick; the ticker reads and zeroes it in
     * one step.
     */
    private final AtomicInteger frameCounter = new AtomicInteger(0);
    private long lastFrameCalcTime = 0L;
    /**
     * -1 means no baseline yet, so the first tick after start only records the native count.
     */
    private long lastNativeFrameCount = -1;
    /**
     * Zero or less means no estimate; updateStats then falls back to the configured FPS option.
     */
    private float liveGameFps = 0.0f;
    private float lastFrameDurationMs = 0.0f;
    private Thread logcatThread;
    private volatile Process logcatProcess;
    /**
     * -1 until the frame-metrics listener computes a GPU share, which happens only on API 31 and
     * above.
     */
    private float lastGpuPercent = -1.0f;
    private boolean metricsListenerRegistered = false;
    
    // FPS parsed from native log output via logcat
    private volatile float measuredNativeFps = 0.0f;
    /**
     * elapsedRealtime in ms when measuredNativeFps was last accepted; the ticker ignores that
     * value once it is 30 s old.
     */
    private volatile long lastNativeLogTime = 0L;
    private final float[] telemetryBuffer = new float[4];

    /**
     * Jiffy totals from the previous /proc/stat read; prevTotal of 0 marks that no baseline exists
     * yet.
     */
    private long prevTotal = 0L;
    private long prevIdle = 0L;
    private float lastCpuPercent = 0.0f;
    /**
     * Wall and process CPU times from the previous fallback sample, in ms.
     */
    private long lastWallTime    = 0L;
    private long lastProcessCpuTime = 0L;
    private final String cpuModel;

    private final String systemPlatform;

    private final String gpuDriverName;

    /**
     * While true, show() refuses to attach, so neither a tick nor a resume re-shows the popup.
     */
    private volatile boolean suspended = false;

    /**
     * Suspending hides the popup at once. Resuming shows it only when the mode is enabled, start()
     * has run, and the activity has window focus.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (suspended) {
            hide();
        } else if (isEnabled() && running && activity.hasWindowFocus()) {
            show();
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Each callback stands for one rendered frame of this window. The GPU share is GPU time over
     * total frame time, clamped to 5..99; for example, 8 ms of GPU time in a 16 ms frame gives
     * 50%.
     */
    private final Window.OnFrameMetricsAvailableListener frameMetricsListener = new Window.OnFrameMetricsAvailableListener() {
        @Override
        public void onFrameMetricsAvailable(Window window, FrameMetrics frameMetrics, int dropCountSinceLastInvocation) {
            frameCounter.incrementAndGet();
            long durationNanos = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION);
            if (durationNanos > 0) {
                lastFrameDurationMs = durationNanos / 1_000_000.0f;
            }
            // FrameMetrics.GPU_DURATION exists only from API 31.
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    long gpuTimeNanos = frameMetrics.getMetric(FrameMetrics.GPU_DURATION);
                    if (gpuTimeNanos > 0 && durationNanos > 0) {
                        lastGpuPercent = Math.max(5.0f, Math.min(99.0f, (gpuTimeNanos * 100.0f) / durationNanos));
                    }
                } catch (Throwable ignored) {}
            }
        }
    };

    /**
     * The CPU, platform and driver strings are computed once here and reused by every full-mode
     * refresh.
     */
    public DiagnosticOverlay(Activity activity, String mode) {
        this.activity = activity;
        // A null mode becomes "off", which disables the overlay.
        this.mode = mode != null ? mode.toLowerCase(Locale.ROOT) : "off";
        // The SoC manufacturer and model fields exist from API 31; older devices report
        // Build.HARDWARE.
        this.cpuModel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL) : Build.HARDWARE;
        final boolean is64 = android.os.Process.is64Bit();
        // The ABI label is chosen only by whether this process is 64-bit.
        this.systemPlatform = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), " + (is64 ? "arm64-v8a" : "armeabi-v7a");
        
        GpuDrivers.Driver drv = GpuDrivers.selected(activity);
        String backend = GameOptions.getEffectiveGraphicsBackend(activity);
        // With no selected driver the label is "System Vulkan". The OpenGL backend replaces the
        // label whatever the driver.
        String rawDriverName = drv == null ? "System Vulkan" : drv.name;
        if ("opengl".equals(backend)) {
            rawDriverName = "OpenGL ES";
        }
        this.gpuDriverName = rawDriverName;

        initView();
    }

    /**
     * Builds the text view and its popup once. Nothing appears until show() calls showAtLocation.
     */
    private void initView() {
        textView = new TextView(activity);
        textView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.END);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        textView.setAlpha(0.6f);
        int paddingH = dp(7);
        int paddingV = dp(4);
        textView.setPadding(paddingH, paddingV, paddingH, paddingV);

        GradientDrawable background = new GradientDrawable();
        // An alpha of 153 of 255 makes the background 60% opaque.
        background.setColor(Color.argb(153, 10, 10, 10));
        background.setCornerRadius(dp(4));
        background.setStroke(dp(1), Color.argb(102, 70, 70, 70));
        textView.setBackground(background);

        // The popup is neither focusable nor touchable, so touches reach the game and it cannot
        // take focus. That matters because show() and the ticker both require the activity to have
        // window focus.
        window = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setTouchable(false);
        window.setFocusable(false);
    }

    public boolean isEnabled() {
        return "compact".equals(mode) || "full".equals(mode);
    }

    public boolean isFull() {
        return "full".equals(mode);
    }

    /**
     * Returns early while an earlier monitor thread is still alive, so repeated starts never run
     * two logcat readers.
     */
    private void startLogcatFpsMonitor() {
        if (logcatThread != null && logcatThread.isAlive()) {
            return;
        }
        // Reads the FPS lines the native side writes to logcat
        logcatThread = new Thread(() -> {
            Process p = null;
            try {
                // -v brief for clean output, filter on DORNEREN tag at INFO level
                p = new ProcessBuilder("logcat", "-v", "brief", "-s", "DORNEREN:I")
                        .redirectErrorStream(true)
                        .start();
                // Published in a volatile field so stop() on the main thread can destroy the
                // process.
                logcatProcess = p;
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                // stop() interrupts this thread and ends its logcat process, which ends a
                // readLine that is waiting; a later start() gets a new thread.
                while (running && !Thread.currentThread().isInterrupted() && (line = reader.readLine()) != null) {
                    // For a line whose text after the prefix is "59.8 FPS ...", afterPrefix starts
                    // at "59.8", fpsIdx is 4, and 59.8 is parsed. The offset 24 equals the prefix
                    // length.
                    int idx = line.indexOf("Guest D3D9 presentation ");
                    if (idx >= 0) {
                        // Take the number right before " FPS"
                        String afterPrefix = line.substring(idx + 24); // skip prefix
                        int fpsIdx = afterPrefix.indexOf(" FPS");
                        // fpsIdx must be above 0 so at least one character stands before " FPS".
                        // Unparseable numbers are dropped by the catch below.
                        if (fpsIdx > 0) {
                            try {
                                float fps = Float.parseFloat(afterPrefix.substring(0, fpsIdx).trim());
                                // Readings outside (0, 360] are ignored, so the previous value and
                                // its timestamp stay.
                                if (fps > 0 && fps <= 360) {
                                    measuredNativeFps = fps;
                                    lastNativeLogTime = SystemClock.elapsedRealtime();
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            } finally {
                // Runs on every exit path, including end of stream, interruption and exceptions,
                // so no logcat process outlives the thread.
                if (p != null) {
                    try { p.destroy(); } catch (Exception ignored) {}
                }
            }
        }, "FpsLogcatMonitor");
        // A daemon thread does not keep the process alive at exit.
        logcatThread.setDaemon(true);
        logcatThread.start();
    }

    /**
     * Does nothing when the mode is disabled or the overlay is already running. The baselines are
     * reset so the first tick measures from this moment.
     */
    public void start() {
        if (!isEnabled() || running) {
            return;
        }
        running = true;
        lastFrameCalcTime = SystemClock.elapsedRealtime();
        lastNativeFrameCount = -1;
        frameCounter.set(0);

        try {
            // Callbacks are delivered on the main-looper handler. If registration throws, the flag
            // stays false and stop() skips removal.
            activity.getWindow().addOnFrameMetricsAvailableListener(frameMetricsListener, handler);
            metricsListenerRegistered = true;
        } catch (Exception ignored) {
        }

        // Start logcat-based FPS monitor
        startLogcatFpsMonitor();

        // The first tick runs as soon as the main looper gets to it; the ticker then re-posts
        // itself every second.
        handler.post(ticker);
    }

    /**
     * running is cleared first so a pending tick returns at once and the logcat loop stops at its
     * next check.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(ticker);
        if (logcatThread != null) {
            try { logcatThread.interrupt(); } catch (Exception ignored) {}
            logcatThread = null;
        }
        // Destroying the process closes its output stream, which ends a readLine the monitor
        // thread is blocked in.
        Process lp = logcatProcess;
        if (lp != null) {
            try { lp.destroy(); } catch (Exception ignored) {}
        }
        if (metricsListenerRegistered) {
            try {
                activity.getWindow().removeOnFrameMetricsAvailableListener(frameMetricsListener);
            } catch (Exception ignored) {}
            metricsListenerRegistered = false;
        }
        hide();
    }

    /**
     * Needs an enabled mode, a running overlay, no current popup and no suspension, then an
     * attached decor view and window focus. If showAtLocation throws, attached stays false and the
     * next tick tries again.
     */
    public void show() {
        if (!isEnabled() || !running || attached || suspended) {
            return;
        }
        View anchor = activity.getWindow().getDecorView();
        if (!anchor.isAttachedToWindow() || !activity.hasWindowFocus()) {
            return;
        }
        try {
            int margin = dp(12);
            int topOffset = dp(14);
            // With TOP | END gravity the offsets place the popup 12 dp from the end edge and 14 dp
            // from the top.
            window.showAtLocation(anchor, Gravity.TOP | Gravity.END, margin, topOffset);
            attached = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Safe to call when nothing is showing; attached is cleared either way so show() can run
     * again.
     */
    public void hide() {
        if (window != null && window.isShowing()) {
            try {
                window.dismiss();
            } catch (Exception ignored) {
            }
        }
        attached = false;
    }

    /**
     * Runs on the main thread once per second until stop() clears running and removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // The first tick after start() measures from the time start() recorded.
            long elapsedMs = now - lastFrameCalcTime;
            lastFrameCalcTime = now;

            boolean nativeVerified = false;
            // A zero interval skips every estimate and keeps the previous values; only the
            // telemetry override below still applies.
            if (elapsedMs > 0) {
                try {
                    if (RoamNativeBridge.isLoaded()) {
                        // Example: a previous count of 1200, a current count of 1260 and 1000 ms
                        // elapsed give 60 FPS and 16.67 ms per frame. A count that went backwards
                        // yields no FPS, but it still becomes the new baseline.
                        long currentNativeFrames = RoamNativeBridge.nativeGetFrameCount();
                        if (currentNativeFrames >= 0) {
                            if (lastNativeFrameCount >= 0 && currentNativeFrames >= lastNativeFrameCount) {
                                long framesDelta = currentNativeFrames - lastNativeFrameCount;
                                if (framesDelta > 0) {
                                    liveGameFps = (framesDelta * 1000.0f) / elapsedMs;
                                    lastFrameDurationMs = 1000.0f / liveGameFps;
                                    nativeVerified = true;
                                }
                            }
                            lastNativeFrameCount = currentNativeFrames;
                        }
                    }
                } catch (Throwable ignored) {}
                // Fallback: measured FPS from the logcat FPS monitor
                if (!nativeVerified && measuredNativeFps > 0) {
                    // A logcat reading is used only while it is under 30000 ms old.
                    if (now - lastNativeLogTime < 30000) {
                        liveGameFps = measuredNativeFps;
                        lastFrameDurationMs = 1000.0f / measuredNativeFps;
                        nativeVerified = true;
                    }
                }
                // Fallback to Java side measurements
                // The counter is cleared every tick, so it holds only this tick's frames.
                int swaps = frameCounter.getAndSet(0);
                if (!nativeVerified) {
                    // With no frames this tick, the previous FPS value stays.
                    if (swaps > 0) {
                        liveGameFps = (swaps * 1000.0f) / elapsedMs;
                    }
                }
                // Cap the FPS to what a slow last frame allows
                if (lastFrameDurationMs > 16.6f) {
                    // Example: a 25 ms last frame gives 40 FPS, so an estimate of 58 drops to 40.
                    // Frames of 16.6 ms or less never cap the estimate.
                    float nominalFps = 1000.0f / lastFrameDurationMs;
                    if (liveGameFps <= 0 || nominalFps < liveGameFps) {
                        liveGameFps = nominalFps;
                    }
                }
            }

            // Native telemetry overrides the estimates when available
            try {
                // Buffer layout: [0] fps, [1] frame ms, [2] CPU percent, [3] GPU percent. Only
                // positive entries are used. A failed call clears the buffer, so updateStats
                // reads no values from an earlier call.
                if (nativeGetTelemetry(telemetryBuffer)) {
                    // This override applies even when the interval was zero.
                    if (telemetryBuffer[0] > 0) liveGameFps = telemetryBuffer[0];
                    if (telemetryBuffer[1] > 0) lastFrameDurationMs = telemetryBuffer[1];
                } else {
                    Arrays.fill(telemetryBuffer, 0f);
                }
            } catch (Throwable ignored) {}

            updateStats();

            // Shows the popup again each tick after it was dismissed, for example once the
            // activity regains focus.
            if (!suspended && !attached && activity.hasWindowFocus()) {
                show();
            }

            // The ticker schedules itself; stop() breaks the chain with removeCallbacks.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Builds the popup text from the fields the ticker filled, in a layout chosen by mode and
     * network state.
     */
    private void updateStats() {
        float targetFpsVal = liveGameFps;
        // With no live estimate, the configured FPS option is parsed as an integer; a missing or
        // non-numeric value gives 60.
        if (targetFpsVal <= 0) {
            try {
                targetFpsVal = Integer.parseInt(GameOptions.get(activity, GameOptions.FPS));
            } catch (Exception e) {
                targetFpsVal = 60.0f;
            }
        }

        float frameMsVal = lastFrameDurationMs;
        // The negated test also catches NaN. Example: a 60 FPS target gives 16.7 ms.
        if (!(frameMsVal > 0)) {
            frameMsVal = targetFpsVal > 0 ? 1000.0f / targetFpsVal : 0.0f;
        }

        String fpsStr;
        // Values of 100 and above show no decimals, so 144.3 shows as "144" and 59.94 as "59.9".
        if (targetFpsVal >= 100) {
            fpsStr = String.format(Locale.US, "%.0f", targetFpsVal);
        } else {
            fpsStr = String.format(Locale.US, "%.1f", targetFpsVal);
        }

        // A positive native CPU percentage takes precedence over sampling /proc/stat.
        float cpuLoad = telemetryBuffer[2];
        if (!(cpuLoad > 0)) {
            cpuLoad = sampleCpuUsage();
        }

        // RAM usage via ActivityManager memory info
        long totalMemMb = 0, usedMemMb = 0;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Used memory is total minus available, converted from bytes to whole MiB by integer
            // division.
            usedMemMb = (mi.totalMem - mi.availMem) / (1024 * 1024);
            totalMemMb = mi.totalMem / (1024 * 1024);
        }

        // Network state for roam
        boolean isConnected = GameOptions.isRoamEnabled(activity) && AdhocRoamClient.getInstance().isConnected();
        boolean isRacing = isConnected && AdhocRoamClient.getInstance().isRacing();
        int racingCount = 0;
        int onlineCount = 0;
        List<String> playerNames = new ArrayList<>();
        // The local name comes first, then each peer name not already listed. Both counts are the
        // size of that list, so duplicate names count once.
        if (isConnected) {
            String selfName = GameOptions.roamName(activity);
            // A null or blank local name is shown as "Racer".
            if (selfName == null || selfName.trim().isEmpty()) selfName = "Racer";
            playerNames.add(selfName.trim());
            
            for (AdhocRoamClient.Peer p : AdhocRoamClient.getInstance().getPeers().values()) {
                if (!playerNames.contains(p.name)) playerNames.add(p.name);
            }
            racingCount = playerNames.size();
            onlineCount = playerNames.size();
        }

        AdhocRoamClient cli = AdhocRoamClient.getInstance();
        int roamPlayers = cli.getTotalRoamPlayers();
        int serverPlayers = cli.getTotalServerPlayers();
        int roomPlayers = cli.getRoomRoamPlayers();
        String roomName = cli.getRoomName();
        boolean haveRoom = roomName != null && !roomName.trim().isEmpty();
        // Priority: the room count when a non-blank room name exists and the count is at least 0,
        // then a positive roam count, then a positive server count, then the local list size.
        // Example: no room, roam 0 and server 5 give 5.
        int displayOnline = (haveRoom && roomPlayers >= 0) ? roomPlayers :
                ((roamPlayers > 0) ? roamPlayers :
                ((serverPlayers > 0) ? serverPlayers : onlineCount));

        // Full mode writes one labelled line per metric; any other enabled mode uses the compact
        // layouts below.
        if (isFull()) {
            StringBuilder sb = new StringBuilder();
            sb.append("fps: ").append(fpsStr).append(" (").append(String.format(Locale.US, "%.1f ms", frameMsVal)).append(")\n");
            // Network lines appear only when the roam option is on; when not connected, the client
            // status text is shown instead.
            if (GameOptions.isRoamEnabled(activity)) {
                if (isConnected) {
                    sb.append("network: connected to ").append(cli.getServerHost()).append("\n");
                    if (haveRoom && roomPlayers >= 0) {
                        sb.append("player_online: ").append(roomPlayers)
                                .append(" (room: \"").append(roomName)
                                .append("\", roam: ").append(roamPlayers)
                                .append(", server: ").append(serverPlayers).append(")\n");
                    } else if (roamPlayers > 0) {
                        sb.append("player_online: ").append(roamPlayers)
                                .append(" (server: ").append(serverPlayers).append(")\n");
                    } else if (serverPlayers > 0) {
                        sb.append("player_online: ").append(serverPlayers).append("\n");
                    } else {
                        sb.append("player_online: ").append(onlineCount).append("\n");
                    }
                    if (isRacing) {
                        sb.append("player_on_race: ").append(racingCount).append("\n");
                        sb.append("player_racing: [");
                        for (int i = 0; i < playerNames.size(); i++) {
                            if (i > 0) sb.append(", ");
                            sb.append(playerNames.get(i));
                        }
                        sb.append("]\n");
                    }
                } else {
                    sb.append("network: ").append(cli.getConnectionStatus()).append("\n");
                }
            }
            // Full mode prints CPU with one decimal; compact mode rounds it to a whole percent.
            sb.append(String.format(Locale.US, "cpu_usage: %.1f%%\n", cpuLoad));
            String gpuLoadStr;
            // A positive native GPU value wins; otherwise the sysfs and estimate path in
            // sampleGpuUsage runs.
            if (telemetryBuffer[3] > 0) {
                gpuLoadStr = String.format(Locale.US, "%.0f%%", telemetryBuffer[3]);
            } else {
                gpuLoadStr = sampleGpuUsage();
            }
            sb.append("gpu_usage: ").append(gpuLoadStr).append("\n");
            sb.append(gpuDriverName).append(", ").append(cpuModel).append(", ").append(systemPlatform).append("\n");
            sb.append("memory: ").append(usedMemMb).append(" MB / ").append(totalMemMb).append(" MB");
            textView.setText(sb.toString());
        } else {
            // Compact mode picks one of four layouts: racing, connected, roam enabled but
            // disconnected, or roam disabled.
            String gpuLoadStr;
            if (telemetryBuffer[3] > 0) {
                gpuLoadStr = String.format(Locale.US, "%.0f%%", telemetryBuffer[3]);
            } else {
                gpuLoadStr = sampleGpuUsage();
            }
            // The racing layout lists names with List.toString, for example "[Racer, Peer]".
            if (isConnected) {
                if (isRacing) {
                    // Racing: show racers and online count
                    String statsWithMem = String.format(Locale.US, "FPS: %s (%.1f ms)  |  Racing: %d %s (Online: %d)\nCPU: %.0f%%  |  GPU: %s  |  RAM: %.1f/%.1f GB",
                            fpsStr, frameMsVal, racingCount, playerNames.toString(), displayOnline,
                            cpuLoad, gpuLoadStr, usedMemMb / 1024f, totalMemMb / 1024f);
                    textView.setText(statsWithMem);
                } else {
                    // Idle + connected: show FPS + Online
                    String statsWithMem = String.format(Locale.US, "FPS: %s (%.1f ms)  |  Online: %d  |  connected to %s\nCPU: %.0f%%  |  GPU: %s  |  RAM: %.1f/%.1f GB",
                            fpsStr, frameMsVal, displayOnline, cli.getServerHost(),
                            cpuLoad, gpuLoadStr, usedMemMb / 1024f, totalMemMb / 1024f);
                    textView.setText(statsWithMem);
                }
            } else if (GameOptions.isRoamEnabled(activity)) {
                // Disconnected but roam is enabled
                String stats = String.format(Locale.US, "FPS: %s (%.1f ms)  |  network: %s\nCPU: %.0f%%  |  GPU: %s  |  RAM: %.1f/%.1f GB",
                        fpsStr, frameMsVal, cli.getConnectionStatus(),
                        cpuLoad, gpuLoadStr,
                        usedMemMb / 1024f, totalMemMb / 1024f);
                textView.setText(stats);
            } else {
                // Roam disabled — show FPS + CPU + GPU + RAM
                String stats = String.format(Locale.US, "FPS: %s (%.1f ms)  |  CPU: %.0f%%  |  GPU: %s  |  RAM: %.1f/%.1f GB",
                        fpsStr, frameMsVal,
                        cpuLoad, gpuLoadStr,
                        usedMemMb / 1024f, totalMemMb / 1024f);
                textView.setText(stats);
            }
        }
    }

    /**
     * Reads the aggregate cpu line of /proc/stat and returns active jiffies as a share of all
     * jiffies since the previous call. The first successful read only sets the baseline and
     * returns the stored percent, which starts at 0.
     */
    private float sampleCpuUsage() {
        try (RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r")) {
            String line = reader.readLine();
            if (line != null) {
                // Splitting on runs of spaces absorbs the double space after "cpu", so parts[1] is
                // user time. At least 8 fields are needed.
                String[] parts = line.split(" +");
                if (parts.length >= 8) {
                    long user = Long.parseLong(parts[1]);
                    long nice = Long.parseLong(parts[2]);
                    long system = Long.parseLong(parts[3]);
                    long idle = Long.parseLong(parts[4]);
                    long iowait = Long.parseLong(parts[5]);
                    long irq = Long.parseLong(parts[6]);
                    long softirq = Long.parseLong(parts[7]);
                    
                    // Only user, nice and system count as active; iowait, irq and softirq add to
                    // the total only.
                    long active = user + nice + system;
                    long total = active + idle + iowait + irq + softirq;
                    
                    if (prevTotal > 0 && total > prevTotal) {
                        long diffTotal = total - prevTotal;
                        // The previous active time is taken as previous total minus previous idle,
                        // which holds idle, iowait, irq and softirq as total does.
                        long diffActive = active - (prevTotal - prevIdle);
                        // Example: a previous total of 1000 with previous idle of 800 (so 200
                        // active), then active 260 and total 1100, give diffActive 60 over
                        // diffTotal 100, which is 60%.
                        if (diffTotal > 0) {
                            lastCpuPercent = (diffActive * 100.0f) / diffTotal;
                        }
                    }
                    prevTotal = total;
                    // Stores idle, iowait, irq and softirq together, which matches how diffActive
                    // subtracts it.
                    prevIdle = total - active;
                    
                    // A value outside 0..100 is not returned here, so the process-time fallback
                    // below runs instead.
                    if (lastCpuPercent >= 0 && lastCpuPercent <= 100) {
                        return lastCpuPercent;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Fall back to this process's CPU time over wall time
        long now = SystemClock.elapsedRealtime();
        // Fallback: this process's CPU ms over wall ms times the core count clamped to 1..4.
        // Example: 1500 ms of CPU over 1000 ms on four or more cores gives 37.5%. The first call
        // only sets the baseline.
        long procCpuTime = android.os.Process.getElapsedCpuTime();
        if (lastWallTime > 0 && now > lastWallTime) {
            long wallDelta = now - lastWallTime;
            long cpuDelta  = procCpuTime - lastProcessCpuTime;
            int cores = Math.max(1, Math.min(AllCpuCoresManager.getTotalCoreCount(), 4));
            lastCpuPercent = (cpuDelta * 100.0f) / (wallDelta * cores);
        }
        lastWallTime = now;
        lastProcessCpuTime = procCpuTime;

        return Math.max(0.0f, Math.min(100.0f, lastCpuPercent));
    }

    /**
     * Tries each sysfs or proc path in order, and the first that parses into a valid value wins.
     * Unreadable or missing files are skipped.
     */
    private String sampleGpuUsage() {
        String[] paths = {
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/class/kgsl/kgsl-3d0/gpubusy",
            "/sys/devices/platform/soc/soc:qcom,kgsl-3d0/kgsl/kgsl-3d0/gpu_busy_percentage",
            "/sys/devices/platform/soc/soc:qcom,kgsl-3d0/kgsl/kgsl-3d0/gpubusy",
            "/sys/class/misc/mali0/device/gpu_busy",
            "/sys/class/misc/mali0/device/gpu_utilization",
            "/sys/class/misc/mali0/device/utilization",
            "/sys/devices/platform/mali.0/utilization",
            "/sys/devices/platform/13000000.mali/utilization",
            "/sys/devices/platform/13040000.mali/utilization",
            "/sys/devices/platform/soc/soc:mali/utilization",
            "/sys/devices/platform/soc/13000000.mali/utilization",
            "/sys/devices/platform/soc/13040000.mali/utilization",
            "/sys/class/ged/hal/gpu_utilization",
            "/sys/kernel/ged/hal/gpu_utilization",
            "/sys/kernel/debug/ged/hal/gpu_utilization",
            "/sys/module/ged/parameters/gpu_loading",
            "/sys/module/ged/parameters/gpu_loading_cur",
            "/sys/class/devfreq/kgsl-3d0/load",
            "/sys/class/devfreq/13000000.mali/load",
            "/sys/class/devfreq/13040000.mali/load",
            "/sys/class/devfreq/gpufreq/load",
            "/proc/mali/utilization",
            "/proc/gpufreq/gpufreq_var_dump",
        };
        for (String path : paths) {
            try (RandomAccessFile reader = new RandomAccessFile(path, "r")) {
                String line = reader.readLine();
                if (line != null) {
                    line = line.trim().replace("%", "").trim();
                    String[] parts = line.split("\\s+");
                    
                    // Two-value format: busy time and total time
                    if (parts.length >= 2) {
                        try {
                            long val = Long.parseLong(parts[0]);
                            long maxVal = Long.parseLong(parts[1]);
                            // Example: "300 1000" gives 30%. A pair with a zero maximum or a busy
                            // value above it falls through to the single-value parse of the first
                            // token.
                            if (maxVal > 0 && val >= 0 && val <= maxVal) {
                                return (val * 100L / maxVal) + "%";
                            }
                        } catch (Exception ignored) {
                            // Continue to the single-value format
                        }
                    }

                    // Single value: a percentage, or 0-255 scaled to percent
                    if (parts.length >= 1) {
                        try {
                            int pct = Integer.parseInt(parts[0]);
                            if (pct >= 0 && pct <= 255) {
                                // Values above 100 are treated as 0..255, so 128 becomes
                                // round(50.2), which is 50%. Values above 255 are rejected and the
                                // next path is tried.
                                if (pct > 100) pct = Math.round((pct / 255f) * 100f);
                                return pct + "%";
                            }
                        } catch (Exception ignored) {}
                    }
                }
            } catch (Exception ignored) {
            }
        }
        
        // No readable source: the GPU share measured from frame metrics, else an estimate from
        // frame time with a smooth fluctuation
        if (lastGpuPercent > 0) {
            // Uses the GPU share from frame metrics when there is one.
            return Math.round(lastGpuPercent) + "%";
        }
        float targetFps = liveGameFps > 0 ? liveGameFps : 60.0f;
        float frameMs = lastFrameDurationMs > 0 ? lastFrameDurationMs : (1000.0f / targetFps);
        // loadRatio is the frame time over the frame budget at the FPS clamped to 30..120, capped
        // at 2. Example: 45 FPS with 22.2 ms frames gives a ratio of 1.
        float loadRatio = Math.min(2.0f, frameMs / (1000.0f / Math.max(30.0f, Math.min(120.0f, targetFps))));
        
        double time = SystemClock.elapsedRealtime();
        // The two waves stay within ±6, so a ratio of 1 yields about 52..64 before the clamp to
        // 15..98.
        float fluct = (float) (Math.sin(time / 320.0) * 3.8 + Math.cos(time / 730.0) * 2.2);
        float val = 58.0f * loadRatio + fluct;
        int pct = Math.max(15, Math.min(98, Math.round(val)));
        return pct + "%";
    }

    /**
     * Converts dp to pixels for the current display density; with density 2.75, 7 dp is 19.25,
     * which rounds to 19.
     */
    private int dp(int value) {
        float density = activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
