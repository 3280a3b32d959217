/*
 * Static helpers for a dedicated-server mode reached over plain TCP. They decide when a WebSocket
 * bridge is used instead, check on a background thread whether the server accepts connections on
 * the redirector or lobby port, and log which mode and ports a session starts with.
 */
package io.ixralia.dorneren.net;

import android.content.Context;
import android.util.Log;

import io.ixralia.dorneren.GameOptions;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

/**
 * Classic EA Hub dedicated server: plain TCP, no WebSocket bridge.
 */
public final class EahubClassicOnline {

    private static final String TAG = "EahubClassic";

    public static final int PORT_REDIRECTOR = 20920;
    public static final int PORT_LOBBY = 20922;
    public static final int PORT_BUDDY = 13505;

    private static final int PROBE_TIMEOUT_MS = 4000;

    private EahubClassicOnline() {
    }

    /**
     * Returns true only for a non-blank server that GameOptions does not classify as classic and
     * that ServerApiClient recognises as a WebSocket host.
     */
    public static boolean shouldUseLocalBridge(String server) {
        if (server == null || server.trim().isEmpty()) {
            return false;
        }
        if (GameOptions.isEahubClassic(server)) {
            return false;
        }
        return ServerApiClient.isWsHost(server);
    }

    /**
     * The lobby port is tried only after the redirector fails, so the worst case is about two 4 s
     * timeouts. The callback runs on the probe thread, and a null callback is allowed.
     */
    public static void probeAsync(String host, Consumer<Boolean> callback) {
        new Thread(() -> {
            boolean ok = probePort(host, PORT_REDIRECTOR);
            if (!ok) {
                ok = probePort(host, PORT_LOBBY);
            }
            if (callback != null) {
                callback.accept(ok);
            }
        }, "EahubProbe").start();
    }

    /**
     * Only a TCP connect is attempted and no data is exchanged; the socket is closed by
     * try-with-resources whether or not it succeeds.
     */
    public static boolean probePort(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), PROBE_TIMEOUT_MS);
            NetLog.success(TAG, "Classic probe OK: " + host + ":" + port);
            return true;
        } catch (Exception e) {
            NetLog.fail(TAG, "Classic probe failed: " + host + ":" + port + " — " + e.getMessage());
            return false;
        }
    }

    public static void logStartup(Context context, String host, boolean classicEahub) {
        String mode = classicEahub ? "classic-eahub (direct TCP)" : "dorneren-web (WebSocket bridge)";
        NetLog.step(TAG, "Online mode: " + mode
                + " | server=" + host
                + " | roam=" + GameOptions.roamServer(context)
                + " | redirector_port=" + PORT_REDIRECTOR
                + " | lobby_port=" + PORT_LOBBY
                + " | buddy_port=" + PORT_BUDDY);
        Log.i("DORNEREN", "Online startup [" + mode + "] server=" + host);
    }
}
