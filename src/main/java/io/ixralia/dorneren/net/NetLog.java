/*
 * Collects diagnostic lines from the networking code and sends each one to logcat and to a bounded
 * in-memory ring of recent lines. Once init has supplied an application context, each line is also
 * appended to a primary file on one background daemon thread, which then mirrors it into a
 * DORNEREN folder on shared external storage. Readers (recent lines, full text, raw bytes, export)
 * prefer the primary file and fall back to the memory ring when it is missing or unreadable.
 * Export copies the primary file to up to three public locations, and clear wipes the ring and
 * both log files before logging a marker line.
 */
package io.ixralia.dorneren.net;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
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

public final class NetLog {
    private static final String TAG = "DORNEREN-NetLog";
    /**
     * Cap on the in-memory ring: once it is reached, log drops the oldest line before appending,
     * so only the latest 1000 lines are kept.
     */
    private static final int MAX_MEMORY_LINES = 1000;
    /**
     * Rotation threshold for the primary file, 5 * 1024 * 1024 = 5,242,880 bytes, checked before
     * each append.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Every access synchronizes on this deque itself, and it is the fallback source whenever the
     * primary file is absent or cannot be read.
     */
    private static final Deque<String> memoryBuffer = new ArrayDeque<>(MAX_MEMORY_LINES);
    /**
     * A single worker keeps file appends in submission order, and the daemon flag lets the process
     * exit without waiting for queued writes.
     */
    private static final ExecutorService fileWriterExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NetLogWriter");
        t.setDaemon(true);
        return t;
    });
    /**
     * SimpleDateFormat is not thread-safe, so log formats timestamps while holding a lock on this
     * instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    /**
     * Null until init runs, and until then lines reach only logcat and the memory ring.
     */
    private static volatile Context appContext;

    /**
     * Keeping the application context rather than the one passed stops this static field from
     * holding a shorter-lived component. A null argument leaves any earlier context in place, and
     * the banner is logged after the assignment so it also reaches the file.
     */
    public static synchronized void init(Context ctx) {
        if (ctx == null) return;
        appContext = ctx.getApplicationContext();
        i("System", "=== Network Logging Initialized (PID " + android.os.Process.myPid() + ", Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ") ===");
    }

    public static void step(String tag, String msg) {
        log("STEP", tag, msg);
    }

    public static void success(String tag, String msg) {
        log("SUCCESS", tag, msg);
    }

    public static void fail(String tag, String msg) {
        log("FAIL", tag, msg);
    }

    /**
     * With a Throwable, the full stack trace is appended after an Exception marker as one
     * multi-line entry, which the file then holds as several physical lines.
     */
    public static void fail(String tag, String msg, Throwable t) {
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            log("FAIL", tag, msg + "\nException: " + sw.toString().trim());
        } else {
            log("FAIL", tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        log("INFO", tag, msg);
    }

    public static void w(String tag, String msg) {
        log("WARN", tag, msg);
    }

    public static void e(String tag, String msg) {
        log("ERROR", tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            log("ERROR", tag, msg + "\nException: " + sw.toString().trim());
        } else {
            log("ERROR", tag, msg);
        }
    }

    /**
     * Formats one entry as [timestamp] [level] [tag] message. ERROR and FAIL go to logcat at error
     * priority, WARN at warning, and every other level, including STEP and SUCCESS, at info.
     */
    public static void log(String level, String tag, String msg) {
        String ts;
        synchronized (DATE_FORMAT) {
            ts = DATE_FORMAT.format(new Date());
        }
        String line = "[" + ts + "] [" + level + "] [" + tag + "] " + msg;

        if ("ERROR".equals(level) || "FAIL".equals(level)) {
            Log.e(TAG, line);
        } else if ("WARN".equals(level)) {
            Log.w(TAG, line);
        } else {
            Log.i(TAG, line);
        }

        synchronized (memoryBuffer) {
            if (memoryBuffer.size() >= MAX_MEMORY_LINES) {
                memoryBuffer.removeFirst();
            }
            memoryBuffer.addLast(line);
        }

        // Reading the volatile field once gives the queued task one consistent context even if
        // init runs at the same moment.
        Context ctx = appContext;
        if (ctx != null) {
            fileWriterExecutor.execute(() -> writeToFile(ctx, line));
        }
    }

    /**
     * Runs on the writer thread. If the primary append throws, the method returns early, so that
     * line is also skipped for the external mirror.
     */
    private static synchronized void writeToFile(Context ctx, String line) {
        try {
            File logFile = getPrimaryLogFile(ctx);
            if (logFile == null) return;

            File parent = logFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }

            // Rotate logs if file exceeds MAX_FILE_SIZE
            if (logFile.exists() && logFile.length() > MAX_FILE_SIZE) {
                // Only one previous generation is kept: an existing .old file is deleted, the
                // current file is renamed onto it, and the append below starts a new file.
                File oldFile = new File(parent, logFile.getName() + ".old");
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                logFile.renameTo(oldFile);
            }

            // A fresh writer in append mode per line means each entry is flushed and closed before
            // the task ends.
            try (FileWriter fw = new FileWriter(logFile, true)) {
                fw.write(line);
                fw.write("\n");
                fw.flush();
            }
        } catch (Throwable t) {
            Log.d(TAG, "writeToFile failed: " + t.getMessage());
            return;
        }

        // Secondary copy on external storage
        try {
            // mkdirs can fail without storage access, so the directory is checked again before
            // writing, and any failure in this block is discarded.
            File sdcard = new File(Environment.getExternalStorageDirectory(), "DORNEREN");
            if (!sdcard.isDirectory()) {
                sdcard.mkdirs();
            }
            if (sdcard.isDirectory()) {
                File sdcardFile = new File(sdcard, "net_log.txt");
                try (FileWriter fw = new FileWriter(sdcardFile, true)) {
                    fw.write(line);
                    fw.write("\n");
                    fw.flush();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage when
     * that is null or throws. For a non-null context the result is therefore never null, though
     * the file may not exist yet.
     */
    public static File getPrimaryLogFile(Context ctx) {
        if (ctx == null) return null;
        try {
            File extDir = ctx.getExternalFilesDir(null);
            if (extDir != null) {
                return new File(extDir, "net_log.txt");
            }
        } catch (Throwable ignored) {
        }
        return new File(ctx.getFilesDir(), "net_log.txt");
    }

    public static List<String> getRecentLogLines(Context ctx, int maxLines) {
        List<String> result = new ArrayList<>();
        File file = getPrimaryLogFile(ctx);
        if (file != null && file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                Deque<String> lastLines = new ArrayDeque<>(maxLines);
                String line;
                while ((line = br.readLine()) != null) {
                    if (lastLines.size() >= maxLines) {
                        lastLines.removeFirst();
                    }
                    lastLines.addLast(line);
                }
                result.addAll(lastLines);
            } catch (Throwable t) {
                synchronized (memoryBuffer) {
                    result.addAll(memoryBuffer);
                }
            }
        } else {
            synchronized (memoryBuffer) {
                result.addAll(memoryBuffer);
            }
        }
        return result;
    }

    /**
     * readLine normalizes line endings to a single newline per line. Unlike getRecentLogLines, a
     * read failure returns an error message rather than the memory ring.
     */
    public static String getFullLogText(Context ctx) {
        File file = getPrimaryLogFile(ctx);
        if (file != null && file.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                return sb.toString();
            } catch (Throwable t) {
                return "Failed reading log file: " + t.getMessage();
            }
        } else {
            StringBuilder sb = new StringBuilder();
            synchronized (memoryBuffer) {
                for (String line : memoryBuffer) {
                    sb.append(line).append("\n");
                }
            }
            return sb.toString();
        }
    }

    public static byte[] getLogBytes(Context ctx) {
        File file = getPrimaryLogFile(ctx);
        // A missing or empty primary file gives way to the external mirror when that mirror holds
        // data.
        if (file == null || !file.exists() || file.length() == 0) {
            File sdcard = new File(new File(Environment.getExternalStorageDirectory(), "DORNEREN"), "net_log.txt");
            if (sdcard.exists() && sdcard.length() > 0) {
                file = sdcard;
            }
        }

        if (file != null && file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // One read call fills the buffer, and if it returns fewer bytes than the length
                // measured, the text path below is used instead.
                byte[] bytes = new byte[(int) file.length()];
                int read = fis.read(bytes);
                if (read == bytes.length) return bytes;
            } catch (Throwable ignored) {
            }
        }
        // Reached on a missing file, an I/O failure or a short read; getFullLogText reads the
        // primary file again or joins the memory ring.
        return getFullLogText(ctx).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the first location that received a copy, else the primary file's absolute path, or
     * null when there is nothing to export.
     */
    public static String exportLogToDownloads(Context ctx) {
        // Need some content to export
        File primary = getPrimaryLogFile(ctx);
        // When only the memory ring holds lines, they are first written to the primary file so all
        // three copy steps below can stream from one source.
        if (primary == null || !primary.exists()) {
            String logText = getFullLogText(ctx);
            if (logText == null || logText.trim().isEmpty()) {
                return null;
            }
            if (primary != null) {
                try {
                    File parent = primary.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    try (FileWriter fw = new FileWriter(primary)) {
                        fw.write(logText);
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        String exportedPath = null;

        // 1. Try MediaStore
        try {
            // RELATIVE_PATH places the entry under Downloads/DORNEREN, and on success exportedPath
            // records that display path rather than a file path.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "DORNEREN-network.log");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DORNEREN");

            ContentResolver resolver = ctx.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try (FileInputStream fis = new FileInputStream(primary);
                     OutputStream os = resolver.openOutputStream(uri, "w")) {
                    if (os != null) {
                        byte[] buffer = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                        exportedPath = "Downloads/DORNEREN/DORNEREN-network.log";
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // 2. Try legacy public directory
        try {
            // Runs even after a MediaStore success and overwrites any earlier file of that name;
            // its absolute path is returned only when the MediaStore step produced nothing.
            File downloadsRoot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DORNEREN");
            if (!downloadsRoot.isDirectory()) {
                downloadsRoot.mkdirs();
            }
            File target = new File(downloadsRoot, "DORNEREN-network.log");
            try (FileInputStream fis = new FileInputStream(primary);
                 FileOutputStream fos = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                if (exportedPath == null) {
                    exportedPath = target.getAbsolutePath();
                }
            }
        } catch (Throwable ignored) {
        }
        // 3. Fallback secondary export
        try {
            // Third copy, into the DORNEREN folder at the external storage root; its path is never
            // returned.
            File sdcard = new File(Environment.getExternalStorageDirectory(), "DORNEREN");
            if (!sdcard.isDirectory()) {
                sdcard.mkdirs();
            }
            File target = new File(sdcard, "DORNEREN-network.log");
            try (FileInputStream fis = new FileInputStream(primary);
                 FileOutputStream fos = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
        } catch (Throwable ignored) {
        }
        return exportedPath != null ? exportedPath : (primary != null ? primary.getAbsolutePath() : null);
    }

    /**
     * The ring and both log files are removed before the marker is logged, so the marker becomes
     * the first entry of the new log.
     */
    public static void clear(Context ctx) {
        synchronized (memoryBuffer) {
            memoryBuffer.clear();
        }
        File file = getPrimaryLogFile(ctx);
        if (file != null && file.exists()) {
            file.delete();
        }
        try {
            File sdcard = new File(new File(Environment.getExternalStorageDirectory(), "DORNEREN"), "net_log.txt");
            if (sdcard.exists()) {
                sdcard.delete();
            }
        } catch (Throwable ignored) {
        }
        i("System", "=== Network Log Cleared ===");
    }

    /**
     * Renders up to max bytes as space-separated uppercase hex and then notes how many were cut;
     * e.g. bytes 01 02 03 with max 2 give "01 02 ... (+1 B)". trim removes the trailing space left
     * after the last byte.
     */
    public static String hexPreview(byte[] p, int max) {
        if (p == null) return "null";
        int n = Math.min(p.length, max);
        StringBuilder sb = new StringBuilder(n * 3);
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X ", p[i]));
        }
        if (p.length > max) {
            sb.append("... (+").append(p.length - max).append(" B)");
        }
        return sb.toString().trim();
    }

    /**
     * Reads the int as an IPv4 address with the most significant byte first; e.g. 0xC0A80001 gives
     * 192.168.0.1. Locale.ROOT keeps ASCII digits whatever the device locale.
     */
    public static String ipStr(int ip) {
        return String.format(Locale.ROOT, "%d.%d.%d.%d",
                (ip >> 24) & 0xFF, (ip >> 16) & 0xFF, (ip >> 8) & 0xFF, ip & 0xFF);
    }
}
