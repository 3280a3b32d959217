/*
 * Client of the game's WebSocket virtual switch. One WebSocket carries the room's control messages
 * as JSON text and its traffic as binary frames.
 *
 * Text, client to server: {"type":"hello","name":<player>,"crew":<roam crew>,"room":<unsigned room
 * hash>} once the connection opens. Server to client: {"type":"welcome","vip":<virtual IP as int>}
 * once, and {"type":"peers","count":<players in the room>} on every join and leave.
 *
 * Binary, both ways, a 24-byte header and the payload after it:
 *   0      kind: 1 = datagram, 2 = TCP frame
 *   4..7   source virtual IP, big-endian (the server fills in the sender's own)
 *   8..11  destination virtual IP, big-endian; -1 is the sender's whole room (datagrams)
 *   12..13 source port, big-endian
 *   14..15 destination port, big-endian
 *   16     TCP op (SYN, SYNACK, DATA, RST, FIN as LocalOnlineBridge names them)
 *   17     TTL
 *   20..23 TCP connection id, little-endian
 * A datagram goes out with its destination port as its source port, the game using one port on
 * every peer. Datagrams that arrive go to the listener; TCP frames go whole to the online bridge.
 */
package io.ixralia.dorneren.net;

import android.content.Context;
import android.util.Log;

import io.ixralia.dorneren.GameOptions;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class VirtualSwitchClient {
    private static final String TAG = "VirtualSwitch";
    static final byte KIND_DGRAM = 1;
    static final byte KIND_TCP = 2;
    static final int HEADER = 24;

    public interface SwitchListener {
        void onConnected(int vip);
        void onDisconnected(String reason);
        void onPeersCountUpdated(int count);
        void onDatagramReceived(int srcIp, int srcPort, byte[] data);
    }

    private volatile SwitchListener listener;
    private volatile LocalOnlineBridge onlineBridge;
    private volatile Context context;
    private volatile WebSocketClient connection;
    private volatile int vip;

    public void setOnlineBridge(LocalOnlineBridge bridge) { this.onlineBridge = bridge; }
    public void setListener(SwitchListener listener) { this.listener = listener; }
    public void setContext(Context context) { this.context = context; }

    /** Connects in the background; the outcome reaches the listener. */
    public synchronized void start(String host, String playerName) {
        stop();
        String base = ServerApiClient.getHttpBaseUrl(host);
        URI uri = URI.create("ws" + base.substring("http".length()));
        Context ctx = context;
        String crew = ctx != null ? GameOptions.roamCrew(ctx) : "";
        long room = ctx != null ? ServerApiClient.roomHash(GameOptions.roamRoom(ctx)) & 0xffffffffL : 0;
        WebSocketClient ws = new WebSocketClient(uri) {
            private String error;

            @Override
            public void onOpen(ServerHandshake handshake) {
                try {
                    send(new JSONObject().put("type", "hello").put("name", playerName)
                            .put("crew", crew).put("room", room).toString());
                } catch (Exception e) {
                    close();
                }
            }

            @Override
            public void onMessage(String text) {
                if (connection != this) return;
                try {
                    JSONObject msg = new JSONObject(text);
                    SwitchListener l = listener;
                    if ("welcome".equals(msg.optString("type"))) {
                        vip = msg.getInt("vip");
                        if (l != null) l.onConnected(vip);
                    } else if ("peers".equals(msg.optString("type")) && l != null) {
                        l.onPeersCountUpdated(msg.getInt("count"));
                    }
                } catch (Exception e) {
                    Log.d(TAG, "bad control message: " + e.getMessage());
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (connection != this || bytes.remaining() < HEADER) return;
                byte[] frame = new byte[bytes.remaining()];
                bytes.get(frame);
                ByteBuffer head = ByteBuffer.wrap(frame);
                if (frame[0] == KIND_DGRAM) {
                    byte[] payload = new byte[frame.length - HEADER];
                    System.arraycopy(frame, HEADER, payload, 0, payload.length);
                    SwitchListener l = listener;
                    if (l != null) l.onDatagramReceived(head.getInt(4), head.getShort(12) & 0xFFFF, payload);
                } else if (frame[0] == KIND_TCP) {
                    LocalOnlineBridge bridge = onlineBridge;
                    if (bridge != null) bridge.handleServerTcpFrame(frame);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (connection != this) return;
                connection = null;
                String why = error != null ? error : (reason != null && !reason.isEmpty() ? reason : "closed (" + code + ")");
                SwitchListener l = listener;
                if (l != null) l.onDisconnected(why);
            }

            @Override
            public void onError(Exception ex) {
                error = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            }
        };
        connection = ws;
        NetLog.step(TAG, "Connecting to switch " + uri);
        ws.connect();
    }

    public synchronized void stop() {
        WebSocketClient ws = connection;
        connection = null;
        if (ws != null) ws.close();
    }

    public void sendDgram(int dstIp, int dstPort, byte[] data) {
        send(frame(KIND_DGRAM, dstIp, dstPort, dstPort, (byte) 0, 0, 0, data));
    }

    public void sendTcpFrame(int dstVip, int srcPort, int dstPort, byte op, int ttl, int cid, byte[] data) {
        send(frame(KIND_TCP, dstVip, srcPort, dstPort, op, ttl, cid, data));
    }

    private byte[] frame(byte kind, int dstIp, int srcPort, int dstPort, byte op, int ttl, int cid, byte[] data) {
        int len = data != null ? data.length : 0;
        ByteBuffer buf = ByteBuffer.allocate(HEADER + len);
        buf.put(0, kind).putInt(4, vip).putInt(8, dstIp)
                .putShort(12, (short) srcPort).putShort(14, (short) dstPort)
                .put(16, op).put(17, (byte) ttl);
        buf.order(ByteOrder.LITTLE_ENDIAN).putInt(20, cid);
        if (len > 0) System.arraycopy(data, 0, buf.array(), HEADER, len);
        return buf.array();
    }

    private void send(byte[] frame) {
        WebSocketClient ws = connection;
        if (ws == null || !ws.isOpen()) return;
        try {
            ws.send(frame);
        } catch (Exception e) {
            Log.d(TAG, "send failed: " + e.getMessage());
        }
    }
}
