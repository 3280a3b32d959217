/*
 * Talks to the roam server over HTTP. It turns a server string into an HTTP base URL, polls
 * /players for player counts, and reads or writes a save blob at /vault. The counts are cached in
 * volatile fields. pollServerPlayers throttles real requests to one per MIN_POLL_INTERVAL_MS and
 * lets only one poll run at a time through an atomic flag; callers that are turned away get the
 * cached counts. queryServerPlayers runs a poll on a new thread, while restoreSave and backupSave
 * each start their own thread and report through VaultCallback on that thread, not on the
 * caller's.
 */
package io.ixralia.dorneren.net;

import android.content.Context;
import android.util.Log;

import io.ixralia.dorneren.GameOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class ServerApiClient {

    private static final String TAG = "ServerApiClient";
    /**
     * Requests closer together than this return the cached counts without touching the network,
     * unless the caller asks to bypass the throttle.
     */
    public static final long MIN_POLL_INTERVAL_MS = 5000L;

    /**
     * Time of the last real request attempt. It is set before the network call, so a failed
     * attempt still holds off the next one for the full interval.
     */
    private final AtomicLong lastPollTime = new AtomicLong(0L);
    /**
     * True while a poll is in flight; compareAndSet lets exactly one thread through at a time.
     */
    private final AtomicBoolean isPolling = new AtomicBoolean(false);
    /**
     * The cached counts start at zero and are only overwritten by non-negative values from the
     * server, so a field missing from a response keeps its previous value.
     */
    private volatile int totalServerPlayers = 0;
    private volatile int totalRoamPlayers = 0;
    private volatile int totalOnlinePlayers = 0;
    private volatile int roomRoamPlayers = 0;

    public int getTotalServerPlayers() {
        return totalServerPlayers;
    }

    public int getTotalRoamPlayers() {
        return totalRoamPlayers;
    }

    public int getTotalOnlinePlayers() {
        return totalOnlinePlayers;
    }

    public int getRoomRoamPlayers() {
        return roomRoamPlayers;
    }

    public void setRoomRoamPlayers(int count) {
        // Negative counts are ignored, which matches the -1 that the poll uses for "field absent".
        if (count >= 0) {
            this.roomRoamPlayers = count;
        }
    }

    public static String getHttpBaseUrl(String server) {
        if (server == null || server.trim().isEmpty())
            server = GameOptions.DEFAULT_ROAM_SERVER;

        String s = server.trim();
        boolean https = true;
        int port = 443;
        if (s.startsWith("wss://")) {
            https = true;
            port = 443;
            s = s.substring("wss://".length());
        } else if (s.startsWith("ws://")) {
            https = false;
            port = 80;
            s = s.substring("ws://".length());
        } else if (s.startsWith("https://")) {
            https = true;
            port = 443;
            s = s.substring("https://".length());
        } else if (s.startsWith("http://")) {
            https = false;
            port = 80;
            s = s.substring("http://".length());
        }

        // Only the authority part is kept, so any path or query in the input never reaches the
        // base URL.
        int slash = s.indexOf('/');
        if (slash >= 0)
            s = s.substring(0, slash);

        String host = s;
        // Only the text before the first colon is used as the host and the text after it as the
        // port; a port that does not parse leaves the scheme's default in place.
        if (s.contains(":")) {
            String[] parts = s.split(":");
            host = parts[0];
            try {
                port = Integer.parseInt(parts[1]);
            } catch (Exception ignored) {
            }
        }

        String scheme = https ? "https://" : "http://";
        boolean omitPort = (https && port == 443) || (!https && port == 80);
        return scheme + host + (omitPort ? "" : ":" + port);
    }

    /**
     * A 32-bit FNV-1a hash over the UTF-8 bytes, skipping ASCII whitespace and lowercasing A-Z, so
     * "My Room" and "myroom" hash the same. Java int multiplication wraps, which gives the modulo
     * 2^32 the algorithm needs. Zero is reserved for "no room": null or blank input returns 0, and
     * a real hash of 0 is returned as 1.
     */
    public static int roomHash(String room) {
        if (room == null || room.trim().isEmpty())
            return 0;
        byte[] bytes = room.getBytes(StandardCharsets.UTF_8);
        int hash = 0x811c9dc5;
        int len = 0;
        for (byte b : bytes) {
            int c = b & 0xff;
            // 32 is space and 9 to 13 are tab, line feed, vertical tab, form feed and carriage
            // return.
            if (c == 32 || (c >= 9 && c <= 13))
                continue;
            if (c >= 65 && c <= 90)
                c += 32;
            hash = hash ^ c;
            hash = hash * 0x01000193;
            len++;
        }
        return len == 0 ? 0 : (hash == 0 ? 1 : hash);
    }

    /**
     * Decides whether the server string points at an HTTP/WebSocket host. An explicit scheme
     * always wins, and the classic check and the adhoc ports or "postoffice" rule a host out.
     * Anything left is accepted if it has one of the listed ports, does not start with "adhoc.",
     * or contains "dorneren". For example, "adhoc.h:1234" is rejected, while "h:1234" is accepted.
     */
    public static boolean isWsHost(String server) {
        if (server == null)
            return false;
        String s = server.toLowerCase().trim();
        if (s.startsWith("ws://") || s.startsWith("wss://") || s.startsWith("http://") || s.startsWith("https://")) {
            return true;
        }
        if (GameOptions.isEahubClassic(server))
            return false;
        // The lowercased, trimmed string is tested here, but the classic check above receives the
        // original server value.
        if (s.endsWith(":" + GameOptions.ADHOCCTL_PORT) || s.endsWith(":" + GameOptions.POSTOFFICE_PORT) || s.contains("postoffice"))
            return false;
        return s.endsWith(":80") || s.endsWith(":443") || s.endsWith(":8080") || s.endsWith(":3000") ||
                s.endsWith(":8000") || !s.startsWith("adhoc.") || s.contains("dorneren");
    }

    public interface StatsCallback {
        void onStatsUpdated(int totalServer, int totalRoam, int totalOnline, int room);
    }

    public interface VaultCallback<T> {
        void onSuccess(T result);

        void onError(String error);
    }

    public boolean pollServerPlayers(String server, String room, StatsCallback callback) {
        // The throttle applies on this path; only the four-argument form can bypass it.
        return pollServerPlayers(server, room, false, callback);
    }

    public boolean pollServerPlayers(String server, String room, boolean bypassThrottle, StatsCallback callback) {
        long now = System.currentTimeMillis();
        // Cheap first check before taking the polling flag, so frequent callers return the cached
        // counts without contention.
        if (!bypassThrottle && now - lastPollTime.get() < MIN_POLL_INTERVAL_MS) {
            if (callback != null) {
                callback.onStatsUpdated(totalServerPlayers, totalRoamPlayers, totalOnlinePlayers, roomRoamPlayers);
            }
            return false;
        }

        // A caller that loses the race gets the cached counts and false, and never waits for the
        // running poll.
        if (!isPolling.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onStatsUpdated(totalServerPlayers, totalRoamPlayers, totalOnlinePlayers, roomRoamPlayers);
            }
            return false;
        }

        HttpURLConnection conn = null;
        try {
            now = System.currentTimeMillis();
            // Checked again after taking the flag, because another poll may have finished and
            // updated lastPollTime between the first check and the compareAndSet.
            if (!bypassThrottle && now - lastPollTime.get() < MIN_POLL_INTERVAL_MS) {
                if (callback != null) {
                    callback.onStatsUpdated(totalServerPlayers, totalRoamPlayers, totalOnlinePlayers, roomRoamPlayers);
                }
                return false;
            }
            lastPollTime.set(now);

            String base = getHttpBaseUrl(server);
            int roomHash = roomHash(room);
            // The hash is sent as an unsigned decimal, so an int hash of -1 is masked to
            // 4294967295 rather than sent as a negative number.
            String query = roomHash != 0 ? "?room=" + (roomHash & 0xffffffffL) : "";

            String[] attemptBases;
            boolean isFullySpecifiedUrl = server.startsWith("http://") || server.startsWith("https://") ||
                    server.startsWith("ws://") || server.startsWith("wss://");
            // For bare hosts, https is tried first, then the same host over http; a server given
            // with an explicit scheme gets a single attempt.
            if (!isFullySpecifiedUrl && base.startsWith("https://")) {
                attemptBases = new String[] { base, base.replaceFirst("^https://", "http://") };
            } else {
                attemptBases = new String[] { base };
            }

            // The first 200 response returns true; a non-200 code or an exception is logged, and
            // the loop moves to the next base.
            for (String tryBase : attemptBases) {
                try {
                    String url = tryBase + "/players" + query;
                    NetLog.step(TAG, "Polling /players: " + url);

                    URL target = new URL(url);
                    conn = (HttpURLConnection) target.openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setRequestProperty("User-Agent", "DORNEREN-Revived-Android");
                    conn.setRequestProperty("Accept", "application/json");

                    int code = conn.getResponseCode();
                    if (code == 200) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int nRead;
                        while ((nRead = is.read(buffer)) != -1) {
                            baos.write(buffer, 0, nRead);
                        }
                        is.close();
                        String json = baos.toString(StandardCharsets.UTF_8.name());
                        JSONObject obj = new JSONObject(json);
                        int players = obj.optInt("players", -1);
                        int roam = obj.optInt("roam", -1);
                        int online = obj.optInt("online", -1);
                        // When the response has no "room" field, the room count falls back to the
                        // roam total.
                        int roomPlayers = obj.has("room") ? obj.optInt("room", -1) : roam;

                        if (players >= 0)
                            totalServerPlayers = players;
                        if (roam >= 0)
                            totalRoamPlayers = roam;
                        if (online >= 0)
                            totalOnlinePlayers = online;
                        if (roomPlayers >= 0)
                            roomRoamPlayers = roomPlayers;

                        // finalCount is used only for the log line: it is the room count when a
                        // room was hashed, otherwise the roam count if present, otherwise the raw
                        // players value.
                        int finalCount = players;
                        if (roomPlayers >= 0 && roomHash != 0) {
                            finalCount = roomPlayers;
                        } else if (roam >= 0) {
                            finalCount = roam;
                        }
                        Log.i(TAG, "player_count: " + finalCount + " (roam=" + totalRoamPlayers
                                + ", online=" + totalOnlinePlayers + ", total=" + totalServerPlayers
                                + ", room=" + roomRoamPlayers + ")");
                        NetLog.success(TAG, "Polling /players succeeded: total=" + totalServerPlayers
                                + ", roam=" + totalRoamPlayers + ", online=" + totalOnlinePlayers
                                + ", room=" + roomRoamPlayers);

                        if (callback != null) {
                            callback.onStatsUpdated(totalServerPlayers, totalRoamPlayers, totalOnlinePlayers,
                                    roomRoamPlayers);
                        }
                        return true;
                    }

                    NetLog.fail(TAG, "Polling /players returned HTTP " + code + " on " + url);
                } catch (Exception e) {
                    NetLog.fail(TAG, "Polling /players failed on " + tryBase + ": " + e.getMessage(), e);
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ignored) {
                        }
                        conn = null;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.d(TAG, "pollServerPlayers failed: " + e.getMessage());
            return false;
        } finally {
            // The flag is cleared on every exit, including the throttled early return inside the
            // try, so later polls are not blocked forever.
            isPolling.set(false);
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The callback runs once in each branch: right away on the caller's thread when logs are
     * disabled or the host is not an HTTP/WebSocket host, otherwise on the background thread after
     * the throttled poll finishes.
     */
    public void queryServerPlayers(Context context, Runnable callback) {
        if (!GameOptions.isDisplayLogsEnabled(context)) {
            if (callback != null)
                callback.run();
            return;
        }

        String server = GameOptions.onlineServer(context);
        if (!isWsHost(server)) {
            if (callback != null)
                callback.run();
            return;
        }

        new Thread(() -> {
            pollServerPlayers(server, GameOptions.roamRoom(context), null);
            if (callback != null)
                callback.run();
        }, "AsyncServerQuery").start();
    }

    /**
     * Downloads the whole response body into memory. A 200 passes the bytes to onSuccess, a 404
     * becomes a "no cloud save" message, and any other status or exception becomes onError; the
     * passphrase is sent as a Bearer token only when it is not blank.
     */
    public void restoreSave(String server, String passphrase, VaultCallback<byte[]> callback) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String base = getHttpBaseUrl(server);
                String url = base + "/vault";

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "DORNEREN-Revived-Android");

                if (passphrase != null && !passphrase.trim().isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + passphrase.trim());
                }

                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int nRead;
                    while ((nRead = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, nRead);
                    }
                    is.close();
                    byte[] data = baos.toByteArray();
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                } else if (code == 404) {
                    if (callback != null) {
                        callback.onError("No cloud save found for this keyphrase");
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Server returned status " + code);
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }, "VaultRestore").start();
    }

    public void backupSave(String server, String passphrase, byte[] payload, VaultCallback<Boolean> callback) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String base = getHttpBaseUrl(server);
                String url = base + "/vault";

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("User-Agent", "DORNEREN-Revived-Android");
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                if (passphrase != null && !passphrase.trim().isEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer " + passphrase.trim());
                }

                // The body has to be written before getResponseCode, because that call sends the
                // request and reads the reply.
                OutputStream os = conn.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();

                int code = conn.getResponseCode();
                // Any 2xx status counts as success, not just 200.
                if (code >= 200 && code < 300) {
                    if (callback != null) {
                        callback.onSuccess(true);
                    }
                } else {
                    if (callback != null) {
                        callback.onError("Server rejected backup with status " + code);
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onError(e.getMessage());
                }
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
        }, "VaultBackup").start();
    }
}
