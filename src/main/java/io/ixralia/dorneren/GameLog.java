/*
 * Records game log lines in three places: a bounded in-memory buffer of the newest lines, logcat,
 * and files written by one background thread. The files are game_log.txt in app storage plus
 * copies in two shared external-storage folders. Call init with a context first: until then each
 * queued write gets a null context and writes no file, so those lines reach only memory and
 * logcat. logHalt builds a diagnostic report with device details, game options and a logcat tail,
 * and appends it to the running log and to halt_log.txt files. The readers and exporters pick the
 * first existing file and fall back to the memory buffer, and clear waits for queued writes before
 * deleting files.
 */
package io.ixralia.dorneren;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameLog {
    private static final String TAG = "DORNEREN-GameLog";
    /**
     * Once the buffer holds this many lines, each new line evicts the oldest, so only the latest
     * 1000 survive in memory.
     */
    private static final int MAX_MEMORY_LINES = 1000;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes; the size is checked before each append and applies only
     * to the primary file, not to the shared-folder copies.
     */
    private static final long MAX_FILE_SIZE = 5L * 1024L * 1024L; // 5MB

    /**
     * Every read and write synchronizes on the deque itself, because ArrayDeque has no locking of
     * its own.
     */
    private static final Deque<String> memoryBuffer = new ArrayDeque<>(MAX_MEMORY_LINES);
    /**
     * Volatile so the writer thread and later callers see the context set by init or logHalt
     * without further locking.
     */
    private static volatile Context appContext;

    /**
     * A single worker runs the write tasks one at a time in submission order, so file lines keep
     * the order of the log calls; as a daemon it does not hold up JVM exit.
     */
    private static final ExecutorService writerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GameLogWriter");
        t.setDaemon(true);
        return t;
    });

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Keeps the application context rather than the one passed in, and ignores null; the banner
     * goes through log, so it is the first line this call queues for the file.
     */
    public static synchronized void init(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        i("System", "=== Game Logger Initialized (PID " + android.os.Process.myPid() + ", Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ") ===");
    }

    public static void i(String category, String message) {
        log("INFO", category, message);
    }

    public static void w(String category, String message) {
        log("WARN", category, message);
    }

    public static void e(String category, String message) {
        log("ERROR", category, message);
    }

    /**
     * Any level other than ERROR or WARN, such as HALT, goes to logcat at INFO priority but keeps
     * its own name in the formatted text, e.g. "[<time>] [HALT/Status]: reason".
     */
    public static void log(String level, String category, String message) {
        String timestamp = timestamp();
        String formatted = String.format(Locale.US, "[%s] [%s/%s]: %s", timestamp, level, category, message);

        synchronized (memoryBuffer) {
            // Evicting before adding keeps the size at most MAX_MEMORY_LINES: at 1000 entries one
            // is dropped, then the new one makes 1000 again.
            if (memoryBuffer.size() >= MAX_MEMORY_LINES) {
                memoryBuffer.pollFirst();
            }
            memoryBuffer.addLast(formatted);
        }

        // Warnings and errors keep their level in logcat, so the halt dump's "*:W" filter takes
        // them.
        int priority = "ERROR".equals(level) ? Log.ERROR : "WARN".equals(level) ? Log.WARN : Log.INFO;
        Log.println(priority, TAG, "[" + level + "/" + category + "] " + message);
        // The context is read once here, so the queued task uses whatever was set when the line
        // was logged, even if init runs later.
        Context ctx = appContext;
        writerExecutor.execute(() -> writeToFile(ctx, formatted));
    }

    private static String timestamp() {
        // SimpleDateFormat is not thread-safe, so each use holds its lock.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date());
        }
    }

    /**
     * Only fills appContext when it is still unset, so an earlier init keeps its context; the
     * whole report, including the logcat run, is built on the calling thread before anything is
     * queued.
     */
    public static void logHalt(Context context, String reason) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }
        String timestamp = timestamp();
        StringBuilder dump = new StringBuilder(2048);
        dump.append("\n==================== GAME BOOT HALTED ====================\n");
        dump.append("Timestamp: ").append(timestamp).append("\n");
        dump.append("Message: ").append(reason).append("\n");
        dump.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        dump.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // The SoC manufacturer and model fields exist only from API 31; older devices report
        // Build.HARDWARE instead.
        String soc = Build.VERSION.SDK_INT >= 31 ? (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL) : Build.HARDWARE;
        dump.append("SoC: ").append(soc).append("\n");
        // Reports the ABI name only from the process bitness, so any 64-bit process shows
        // arm64-v8a and any 32-bit one armeabi-v7a.
        dump.append("ABI: ").append(android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a").append("\n");

        // One catch covers every option lookup: if one fails, the lines already appended stay and
        // the remaining option lines are skipped, but the report still goes on.
        if (context != null) {
            try {
                String backend = GameOptions.get(context, GameOptions.GRAPHICS_BACKEND);
                String effBackend = GameOptions.getEffectiveGraphicsBackend(context);
                // An "auto" setting also shows the backend it resolves to, e.g. "auto (X)" when
                // getEffectiveGraphicsBackend returns X.
                String backendText = "auto".equalsIgnoreCase(backend) ? ("auto (" + effBackend + ")") : backend;
                dump.append("Graphics API: ").append(backendText).append("\n");
                
                GpuDrivers.Driver drv = GpuDrivers.selected(context);
                String driverName = drv == null ? "System default" : drv.name;
                dump.append("GPU Driver: ").append(driverName).append("\n");
                
                dump.append("Resolution: ").append(GameOptions.get(context, GameOptions.RESOLUTION)).append("%\n");
                dump.append("Widescreen: ").append(GameOptions.get(context, GameOptions.WIDESCREEN)).append("\n");
                dump.append("Latency Sync: ").append(GameOptions.get(context, GameOptions.LATENCY)).append("\n");
                dump.append("Textures: ").append(GameOptions.get(context, GameOptions.TEXTURES)).append("\n");
            } catch (Throwable ignored) {}
        }

        // Capture the recent logcat output for the game and audio tags plus warnings
        dump.append("\n--- Logcat Tail (Recent DORNEREN & System Logs) ---\n");
        try {
            // -d dumps the buffers and exits instead of following, -t 350 limits the output to the
            // last 350 lines, and the named tags pass at every priority while "*:W" passes all
            // other tags at warning and above.
            String[] cmd = {"logcat", "-d", "-b", "main", "-b", "system", "-b", "crash", "-v", "time", "-t", "350", "DORNEREN:*", "AudioTrack:*", "AudioStreamLegacy:*", "AAudioStream:*", "Telecom:*", "*:W"};
            Process process = Runtime.getRuntime().exec(cmd);
            // Reading to end of stream works because -d makes logcat exit after the dump; this
            // blocks the caller for as long as logcat runs.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    dump.append(line).append("\n");
                }
            } finally {
                // Ends the child and closes its other streams.
                process.destroy();
            }
        } catch (Throwable e) {
            // A logcat failure becomes a line in the report instead of aborting it.
            dump.append("Could not capture logcat: ").append(e.getMessage()).append("\n");
        }
        dump.append("==========================================================\n\n");

        String finalDump = dump.toString();
        // This HALT line's write is queued before the report's write, so in the file the short
        // status line comes before the full report.
        log("HALT", "Status", reason);

        Context ctx = (appContext != null) ? appContext : context;
        // Both writes share one task, so the report reaches game_log.txt and the halt files
        // together, after every line queued earlier.
        writerExecutor.execute(() -> {
            // Write to standard growing log file as well
            writeToFile(ctx, finalDump);
            // Append to the dedicated halt_log.txt files
            writeHaltFile(ctx, finalDump);
        });
    }

    /**
     * Returns without writing when no context is known. The directory is created first so the size
     * check and the FileWriter see a real path.
     */
    private static void writeToFile(Context context, String line) {
        try {
            File file = getPrimaryLogFile(context);
            if (file == null) return;

            // Log rotation if too big
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            // The size is checked before appending, so the file can pass 5 MiB by one entry before
            // it rotates. Any old .old copy is deleted first so the rename can take its name, and
            // the results of delete and rename are not checked.
            if (file.exists() && file.length() > MAX_FILE_SIZE) {
                File oldFile = new File(file.getAbsolutePath() + ".old");
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                file.renameTo(oldFile);
            }

            // Opening with append true adds to the existing file. Because the outer catch covers
            // this write, a failure here also skips the shared-folder copies below.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line);
                writer.write("\n");
                writer.flush();
            }
            
            // Also write to multiple fallback locations to ensure we don't lose logs
            String[] foldersToTry = {"DORNEREN", "dorneren"};
            for (String folderName : foldersToTry) {
                try {
                    File extRoot = new File(Environment.getExternalStorageDirectory(), folderName);
                    // Each folder is used if it already exists or can be created; its own catch
                    // keeps a failure in one folder from stopping the other.
                    if (extRoot.isDirectory() || extRoot.mkdirs()) {
                        File extLog = new File(extRoot, "game_log.txt");
                        try (FileWriter extWriter = new FileWriter(extLog, true)) {
                            extWriter.write(line);
                            extWriter.write("\n");
                            extWriter.flush();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.d(TAG, "writeToFile failed: " + t.getMessage());
        }
    }

    /**
     * Appends the same report to up to four halt_log.txt files: internal files, app-specific
     * external, and the two shared folders. Each target has its own catch, and the shared folders
     * are written even when the context is null.
     */
    private static void writeHaltFile(Context context, String content) {
        if (context != null) {
            try {
                File intFile = new File(context.getFilesDir(), "halt_log.txt");
                try (FileWriter writer = new FileWriter(intFile, true)) {
                    writer.write(content);
                    writer.flush();
                }
            } catch (Throwable ignored) {}

            try {
                File extDir = context.getExternalFilesDir(null);
                if (extDir != null) {
                    File extHaltFile = new File(extDir, "halt_log.txt");
                    try (FileWriter writer = new FileWriter(extHaltFile, true)) {
                        writer.write(content);
                        writer.flush();
                    }
                }
            } catch (Throwable ignored) {}
        }

        String[] foldersToTry = {"DORNEREN", "dorneren"};
        for (String folderName : foldersToTry) {
            try {
                File extRoot = new File(Environment.getExternalStorageDirectory(), folderName);
                if (extRoot.isDirectory() || extRoot.mkdirs()) {
                    File extHaltFile = new File(extRoot, "halt_log.txt");
                    try (FileWriter writer = new FileWriter(extHaltFile, true)) {
                        writer.write(content);
                        writer.flush();
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Looks in the shared folders first, then app-specific external storage, then internal
     * storage, and counts only files that exist and are non-empty; returns null if none qualifies.
     */
    public static File getPrimaryHaltFile(Context context) {
        String[] foldersToTry = {"DORNEREN", "dorneren"};
        for (String folderName : foldersToTry) {
            try {
                File extRoot = new File(Environment.getExternalStorageDirectory(), folderName);
                File extHaltFile = new File(extRoot, "halt_log.txt");
                if (extHaltFile.exists() && extHaltFile.length() > 0) {
                    return extHaltFile;
                }
            } catch (Throwable ignored) {}
        }

        if (context != null) {
            try {
                File extDir = context.getExternalFilesDir(null);
                if (extDir != null) {
                    File extHaltFile = new File(extDir, "halt_log.txt");
                    if (extHaltFile.exists() && extHaltFile.length() > 0) {
                        return extHaltFile;
                    }
                }
            } catch (Throwable ignored) {}

            try {
                File intFile = new File(context.getFilesDir(), "halt_log.txt");
                if (intFile.exists() && intFile.length() > 0) {
                    return intFile;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Reads the whole file into memory. Any read error discards the partial bytes and returns an
     * empty array, as does a missing file.
     */
    public static byte[] getHaltLogBytes(Context context) {
        File f = getPrimaryHaltFile(context);
        if (f == null || !f.exists()) return new byte[0];
        try (InputStream is = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (Throwable ignored) {}
        return new byte[0];
    }

    /**
     * Prefers the app-specific external directory and falls back to internal storage when that is
     * null or throws. It returns a path without checking that the file exists, and returns null
     * only for a null context.
     */
    public static File getPrimaryLogFile(Context context) {
        if (context == null) return null;
        try {
            File extDir = context.getExternalFilesDir(null);
            if (extDir != null) {
                return new File(extDir, "game_log.txt");
            }
        } catch (Throwable ignored) {}
        return new File(context.getFilesDir(), "game_log.txt");
    }

    public static List<String> getRecentLogLines(Context context, int maxLines) {
        List<String> lines = new ArrayList<>();
        File file = getPrimaryLogFile(context);
        if (file == null || !file.exists()) {
            synchronized (memoryBuffer) {
                lines.addAll(memoryBuffer);
            }
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            Deque<String> tail = new ArrayDeque<>(maxLines);
            String line;
            while ((line = reader.readLine()) != null) {
                if (tail.size() >= maxLines) {
                    tail.pollFirst();
                }
                tail.addLast(line);
            }
            lines.addAll(tail);
        } catch (Throwable t) {
            synchronized (memoryBuffer) {
                lines.addAll(memoryBuffer);
            }
        }
        return lines;
    }

    /**
     * Uses the primary log file, or else the first shared-folder game_log.txt; returns null if
     * neither exists. It copies the log, overwriting, to Downloads and to both shared folders as
     * DORNEREN-game.log. It returns the Downloads path if that copy finished, else the first
     * shared-folder copy, else the source path itself.
     */
    public static String exportLog(Context context) {
        File src = getPrimaryLogFile(context);
        if (src == null || !src.exists()) {
            String[] foldersToTry = {"DORNEREN", "dorneren"};
            for (String folderName : foldersToTry) {
                File f = new File(new File(Environment.getExternalStorageDirectory(), folderName), "game_log.txt");
                if (f.exists()) {
                    src = f;
                    break;
                }
            }
        }
        if (src == null || !src.exists()) return null;

        String downloadsPath = null;
        // Try public Downloads folder first
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null && (downloadsDir.isDirectory() || downloadsDir.mkdirs())) {
                File destFile = new File(downloadsDir, "DORNEREN-game.log");
                try (InputStream in = new FileInputStream(src);
                     FileOutputStream out = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                // Set only after the copy loop finishes, so a copy that fails partway leaves
                // downloadsPath null even though a partial file may remain.
                downloadsPath = destFile.getAbsolutePath();
            }
        } catch (Throwable ignored) {}

        // Always write copies to fallback locations too
        String[] foldersToTry = {"DORNEREN", "dorneren"};
        for (String folderName : foldersToTry) {
            try {
                File rootDir = new File(Environment.getExternalStorageDirectory(), folderName);
                if (rootDir.isDirectory() || rootDir.mkdirs()) {
                    File destFile = new File(rootDir, "DORNEREN-game.log");
                    try (InputStream in = new FileInputStream(src);
                         FileOutputStream out = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                    // Keeps the first successful copy as the result only when the Downloads copy
                    // did not succeed.
                    if (downloadsPath == null) {
                        downloadsPath = destFile.getAbsolutePath();
                    }
                }
            } catch (Throwable ignored) {}
        }

        if (downloadsPath != null) {
            return downloadsPath;
        }
        // Fall back to the source log path if no copy succeeded
        return src.getAbsolutePath();
    }

    /**
     * Same as {@link #exportLog(Context)}.
     */
    public static String exportLogToDownloads(Context context) {
        return exportLog(context);
    }

    /**
     * Finds the source the same way as exportLog, but with no file it joins the memory buffer
     * lines instead. A read error returns an error message string rather than throwing. Reading as
     * UTF-8 by line turns every line ending into "\n" and adds a trailing newline.
     */
    public static String getFullLogText(Context context) {
        File src = getPrimaryLogFile(context);
        if (src == null || !src.exists()) {
            String[] foldersToTry = {"DORNEREN", "dorneren"};
            for (String folderName : foldersToTry) {
                File f = new File(new File(Environment.getExternalStorageDirectory(), folderName), "game_log.txt");
                if (f.exists()) {
                    src = f;
                    break;
                }
            }
        }
        if (src == null || !src.exists()) {
            StringBuilder fallback = new StringBuilder();
            synchronized (memoryBuffer) {
                for (String s : memoryBuffer) {
                    fallback.append(s).append("\n");
                }
            }
            return fallback.toString();
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(src), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (Throwable t) {
            return "Failed reading game log: " + t.getMessage();
        }
    }

    public static byte[] getLogBytes(Context context) {
        String text = getFullLogText(context);
        // Encodes whatever getFullLogText returned as UTF-8, so a read-failure message also comes
        // back as bytes.
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
    }

    public static void clear(Context context) {
        // Lines already queued are written before the files are deleted, so none comes back
        // after the clear.
        try {
            // Submitting an empty task and blocking on it works because the single worker runs
            // tasks in order: once it completes, every earlier write has finished. An interrupt or
            // failure is ignored and clearing proceeds anyway.
            writerExecutor.submit(() -> {}).get();
        } catch (Exception ignored) {}
        synchronized (memoryBuffer) {
            memoryBuffer.clear();
        }
        File file = getPrimaryLogFile(context);
        if (file != null && file.exists()) {
            file.delete();
        }
        
        String[] foldersToTry = {"DORNEREN", "dorneren"};
        // In each shared folder it removes the running log, the halt log and the exported copy;
        // the internal and app-specific halt_log.txt files are left in place.
        for (String folderName : foldersToTry) {
            try {
                File rootDir = new File(Environment.getExternalStorageDirectory(), folderName);
                File extLog = new File(rootDir, "game_log.txt");
                if (extLog.exists()) extLog.delete();
                File extHalt = new File(rootDir, "halt_log.txt");
                if (extHalt.exists()) extHalt.delete();
                File exported = new File(rootDir, "DORNEREN-game.log");
                if (exported.exists()) exported.delete();
            } catch (Throwable ignored) {}
        }
        // Logged after deletion, so this line starts a new primary log file and refills the
        // emptied memory buffer.
        i("System", "=== Game Log Cleared ===");
    }
}
