package io.ixralia.dorneren.net;

import android.util.Log;

import io.ixralia.dorneren.GameOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AEMU Adhoc + Postoffice client.
 * 
 * Connects to adhocctl for group room discovery & chat,
 * and Postoffice for PDP relaying, then forwards payloads to the 
 * local game UDP port.
 */
public final class AdhocPostofficeClient {

    private static final String TAG = "AdhocPostoffice";
    /**
     * Each adhocctl packet starts with one of these opcode bytes; a ping is that single byte with
     * no body.
     */
    private static final byte OPCODE_PING            = 0;
    private static final byte OPCODE_LOGIN           = 1;
    private static final byte OPCODE_CONNECT         = 2;
    private static final byte OPCODE_DISCONNECT      = 3;
    private static final byte OPCODE_CONNECT_BSSID   = 6;
    private static final byte OPCODE_CHAT            = 7;

    /**
     * Login copies exactly 9 ASCII bytes of this string, so it must be at least 9 characters long.
     */
    private static final String PRODUCT_CODE = "NFSU2REVV";
    /**
     * The game's port is the target of every forwarded payload and the port written into the
     * registration and into each outgoing header.
     */
    private static final int DEFAULT_GAME_PORT = 47210;
    /**
     * The bridge listens here, and it also sends forwarded payloads from here.
     */
    private static final int LOCAL_RELAY_PORT = 47211;
    private static final int AEMU_POSTOFFICE_INIT_PDP = 0;
    /**
     * Also the adhocctl read timeout, so a silent server still lets a ping go out about every 15
     * s.
     */
    private static final int PING_INTERVAL_MS = 15000;

    public interface PostofficeListener {
        void onConnected(String group);
        void onDisconnected(String reason);
        void onPeerJoined(Peer peer);
        void onPeerLeft(int peerIp);
        void onDatagramReceived(byte[] sourceMac, byte[] payload);
    }

    /**
     * running gates every loop and send; connected turns true on the first join or BSSID packet
     * and false whenever the adhocctl connection ends.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Keyed by the MAC in upper-case colon form, as built by formatMac, so one MAC maps to at most
     * one Peer.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    private final AtomicInteger nextVirtualPort = new AtomicInteger(47212);

    private String serverHost;
    private String playerName;
    private String roomName;
    private byte[] localMac;

    private Socket postofficeSocket;
    /**
     * Guarded by the instance lock and null between postoffice connections; the send methods
     * return early while it is null.
     */
    private BufferedOutputStream postofficeOut;
    private Socket adhocctlSocket;
    private Thread postofficeThread;
    private Thread adhocctlThread;

    private Thread udpBridgeThread;
    private DatagramSocket localUdpSocket;

    private PostofficeListener listener;

    public void setListener(PostofficeListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * The live concurrent map is returned, so its entries change as worker threads add and remove
     * peers.
     */
    public Map<String, Peer> getPeers() {
        return peers;
    }

    public synchronized void start(String host, String room, String playerNickname, byte[] mac6) {
        // A server given as host:27312 or host:27313 names the ports this client dials itself.
        this.serverHost = host != null ? host.replaceFirst(":\\d+$", "") : null;
        this.roomName = room;
        this.playerName = playerNickname;
        // The MAC is cloned so later changes to the caller's array do not alter the login and
        // registration packets; a null MAC becomes a six-byte zeroed array.
        this.localMac = mac6 != null ? mac6.clone() : new byte[6];

        // A second call while running only replaces host, room, name and MAC, which the workers
        // read on their next reconnect; no new threads start.
        if (running.getAndSet(true)) return;

        startUdpBridgeThread();
        startAdhocctlThread();
        startPostofficeThread();
    }

    public void stop() {
        // Holding the lock means no sendPdpPacket write is in progress while the postoffice socket
        // is closed.
        synchronized (this) {
            if (!running.getAndSet(false)) return;
            connected.set(false);

            // Closing the sockets makes the blocked worker reads throw; the workers then see
            // running false, skip the retry wait and leave their loops.
            closeQuietly(adhocctlSocket);
            closeQuietly(postofficeSocket);
            postofficeOut = null;
            // Closing this socket makes the bridge's blocked receive throw, which ends that
            // thread.
            if (localUdpSocket != null) {
                try { localUdpSocket.close(); } catch (Exception ignored) {}
            }

            interruptQuietly(adhocctlThread);
            interruptQuietly(postofficeThread);
            interruptQuietly(udpBridgeThread);

            for (Peer peer : peers.values()) {
                peer.close();
            }
            peers.clear();
        }
    }

    private void startAdhocctlThread() {
        adhocctlThread = new Thread(() -> {
            while (running.get()) {
                try {
                    Log.i(TAG, "Connecting to adhocctl " + serverHost + ":" + GameOptions.ADHOCCTL_PORT);
                    // Each pass opens a fresh connection and logs in again. An exception, a
                    // clean EOF included, calls onDisconnected and waits 5 s.
                    adhocctlSocket = new Socket(serverHost, GameOptions.ADHOCCTL_PORT);
                    // A read that stays idle for 15 s, the ping interval, times out so that the
                    // loop below can send the ping.
                    adhocctlSocket.setSoTimeout(PING_INTERVAL_MS);
                    adhocctlSocket.setTcpNoDelay(true);

                    OutputStream out = new BufferedOutputStream(adhocctlSocket.getOutputStream());
                    InputStream in = new BufferedInputStream(adhocctlSocket.getInputStream());

                    // Login packet: OpCode 1 (1 byte), MAC (6 bytes), PlayerName (128 bytes), ProductCode (9 bytes)
                    ByteBuffer loginBuf = ByteBuffer.allocate(144).order(ByteOrder.LITTLE_ENDIAN);
                    loginBuf.put(OPCODE_LOGIN);
                    loginBuf.put(localMac);
                    
                    byte[] nameBytes = playerName.getBytes(StandardCharsets.UTF_8);
                    byte[] pNameNormalized = new byte[128];
                    // Copying at most 127 bytes keeps the last byte of the 128-byte field zero; a
                    // 200-byte UTF-8 name is cut to 127 bytes, which can split a multi-byte
                    // character.
                    System.arraycopy(nameBytes, 0, pNameNormalized, 0, Math.min(nameBytes.length, 127));
                    loginBuf.put(pNameNormalized);
                    
                    loginBuf.put(PRODUCT_CODE.getBytes(StandardCharsets.US_ASCII), 0, 9);
                    out.write(loginBuf.array());
                    out.flush();

                    // Connect packet: OpCode 2 (1 byte), Group Name (8 bytes)
                    ByteBuffer connectBuf = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
                    connectBuf.put(OPCODE_CONNECT);
                    byte[] groupNameNormalized = new byte[8];
                    // A null or empty room falls back to "FREEROAM". Names are cut or zero-padded
                    // to 8 bytes, so "LOBBY" is sent as its 5 letters followed by 3 zero bytes.
                    String effectiveRoom = roomName != null && !roomName.isEmpty() ? roomName : "FREEROAM";
                    byte[] roomBytes = effectiveRoom.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(roomBytes, 0, groupNameNormalized, 0, Math.min(roomBytes.length, 8));
                    connectBuf.put(groupNameNormalized);
                    out.write(connectBuf.array());
                    out.flush();

                    Log.i(TAG, "Adhocctl login and join room '" + effectiveRoom + "' sent successfully");

                    long lastPingTime = System.currentTimeMillis();

                    while (running.get()) {
                        long nowMs = System.currentTimeMillis();
                        // The ping check runs between reads; while the server is silent, the
                        // read's 15 s timeout brings the loop back here.
                        if (nowMs - lastPingTime >= PING_INTERVAL_MS) {
                            out.write(OPCODE_PING);
                            out.flush();
                            lastPingTime = nowMs;
                        }

                        int opRaw;
                        try {
                            opRaw = in.read();
                        } catch (SocketTimeoutException idle) {
                            continue;
                        }
                        // EOF is reported like any other loss of the connection.
                        if (opRaw == -1) throw new EOFException("adhocctl closed the connection");
                        
                        // The handler must consume exactly the body of each opcode it knows. An
                        // unknown opcode reads no body, so the byte after it is taken as the next
                        // opcode.
                        handleAdhocctlPacket((byte) opRaw, in);
                    }
                } catch (Exception e) {
                    if (running.get()) {
                        String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                        Log.w(TAG, "Adhocctl connection error to " + serverHost + ": " + errorMsg + ", retrying in 5s...");
                        if (listener != null) listener.onDisconnected(errorMsg);
                        sleepQuietly(5000);
                    }
                } finally {
                    // This runs on every pass, so after a reconnect the next join or BSSID packet
                    // calls onConnected again.
                    connected.set(false);
                    closeQuietly(adhocctlSocket);
                }
            }
        }, "AdhocctlWorker");
        // Daemon threads do not keep the process alive on their own.
        adhocctlThread.setDaemon(true);
        adhocctlThread.start();
    }

    /**
     * The opcode byte has already been read; each case reads that opcode's fixed-size body from
     * the same stream.
     */
    private void handleAdhocctlPacket(byte opCode, InputStream in) throws Exception {
        switch (opCode) {
            // The body is 138 bytes: a 128-byte zero-terminated name, a 6-byte MAC and a 4-byte
            // IP.
            case OPCODE_CONNECT: {
                // Incoming member join (Server -> Client)
                byte[] pNameBytes = new byte[128];
                readBytes(in, pNameBytes, 128);
                byte[] macBytes = new byte[6];
                readBytes(in, macBytes, 6);
                byte[] ipBytes = new byte[4];
                readBytes(in, ipBytes, 4);

                String pName = new String(pNameBytes, 0, getNullTerminatedLength(pNameBytes), StandardCharsets.UTF_8);
                // Both the join and the leave case decode the IP as little-endian, so the values
                // they compare match.
                int ip = ByteBuffer.wrap(ipBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

                // Only the first join after a connect marks the client connected and reports the
                // group name; later joins only add peers.
                boolean wasConnected = connected.getAndSet(true);
                String effectiveRoom = roomName != null && !roomName.isEmpty() ? roomName : "FREEROAM";
                if (!wasConnected) {
                    Log.i(TAG, "Connected to room group: " + effectiveRoom);
                    if (listener != null) listener.onConnected(effectiveRoom);
                }

                // The local player's own MAC is skipped, so it never enters the peer map.
                if (!Arrays.equals(macBytes, localMac)) {
                    Peer peer = getOrCreatePeer(pName, macBytes, ip);
                    if (listener != null) listener.onPeerJoined(peer);
                }
                break;
            }

            case OPCODE_DISCONNECT: {
                // Incoming member left
                byte[] ipBytes = new byte[4];
                readBytes(in, ipBytes, 4);
                int ip = ByteBuffer.wrap(ipBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                
                String targetKey = null;
                // The first peer with that IP is removed. Peers created by the postoffice thread
                // carry IP 0, so a leave packet only matches them when it carries IP 0.
                for (Map.Entry<String, Peer> entry : peers.entrySet()) {
                    if (entry.getValue().ip == ip) {
                        targetKey = entry.getKey();
                        break;
                    }
                }
                if (targetKey != null) {
                    Peer target = peers.remove(targetKey);
                    if (target != null) {
                        target.close();
                        Log.i(TAG, "Adhoc Peer Left: " + target.name + " [" + targetKey + "]");
                    }
                }
                // The listener is told of the leave even when no stored peer matched the IP.
                if (listener != null) listener.onPeerLeft(ip);
                break;
            }

            case OPCODE_CONNECT_BSSID: {
                // BSSID (MAC of group) of join confirmation
                byte[] bssidBytes = new byte[6];
                readBytes(in, bssidBytes, 6);
                // Here the listener receives the formatted BSSID, such as "0A:1B:2C:3D:4E:5F", not
                // the room name that the join case passes.
                boolean wasConnected = connected.getAndSet(true);
                String bssid = formatMac(bssidBytes);
                Log.i(TAG, "Joined room group BSSID: " + bssid);
                if (!wasConnected) {
                    if (listener != null) listener.onConnected(bssid);
                }
                break;
            }

            case OPCODE_CHAT: {
                // Chat broadcast
                byte[] msgBytes = new byte[64];
                readBytes(in, msgBytes, 64);
                byte[] nameBytes = new byte[128];
                readBytes(in, nameBytes, 128);
                
                String msg = new String(msgBytes, 0, getNullTerminatedLength(msgBytes), StandardCharsets.UTF_8);
                String pName = new String(nameBytes, 0, getNullTerminatedLength(nameBytes), StandardCharsets.UTF_8);
                Log.i(TAG, "Adhoc Chat from " + pName + ": " + msg);
                break;
            }
        }
    }

    private void startPostofficeThread() {
        postofficeThread = new Thread(() -> {
            while (running.get()) {
                try {
                    Log.i(TAG, "Connecting to postoffice " + serverHost + ":" + GameOptions.POSTOFFICE_PORT);
                    postofficeSocket = new Socket(serverHost, GameOptions.POSTOFFICE_PORT);
                    postofficeSocket.setTcpNoDelay(true);
                    // Inside the lambda, this is the client itself, so this block shares its lock
                    // with sendPdpPacket and stop.
                    synchronized (this) {
                        postofficeOut = new BufferedOutputStream(postofficeSocket.getOutputStream());
                    }
                    BufferedInputStream in = new BufferedInputStream(postofficeSocket.getInputStream());

                    // Send PDP Registration (24 bytes)
                    ByteBuffer regBuf = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                    regBuf.putInt(AEMU_POSTOFFICE_INIT_PDP); // Type
                    regBuf.put(localMac);                    // 6 bytes
                    regBuf.putShort((short) 0);              // Padding
                    regBuf.putShort((short) DEFAULT_GAME_PORT); // 47210
                    regBuf.put(new byte[8]);                 // Datalen + Padding
                    regBuf.putShort((short) 0);              // dest_port (none initially)
                    
                    synchronized (this) {
                        postofficeOut.write(regBuf.array());
                        postofficeOut.flush();
                    }

                    Log.i(TAG, "Postoffice PDP registered on port " + DEFAULT_GAME_PORT);

                    // The inbound header is 14 bytes: source MAC 6, source port 2, destination
                    // port 2, then a 4-byte payload length.
                    byte[] packetBuf = new byte[14];
                    while (running.get()) {
                        readBytes(in, packetBuf, 14);
                        ByteBuffer headBuf = ByteBuffer.wrap(packetBuf).order(ByteOrder.LITTLE_ENDIAN);
                        byte[] sMac = new byte[6];
                        headBuf.get(sMac);
                        headBuf.getShort(); // src_port
                        headBuf.getShort(); // dst_port
                        int dataLen = headBuf.getInt();

                        // A length outside 1..65535 leaves the loop without an exception; the
                        // finally block closes the socket and the outer loop reconnects at once,
                        // with no 5 s wait.
                        if (dataLen <= 0 || dataLen > 65535) {
                            break;
                        }

                        // The payload is read before the loopback check so that the stream stays
                        // aligned on the next header.
                        byte[] payload = readFully(in, dataLen);
                        if (Arrays.equals(sMac, localMac)) continue; // drop own loopback frames

                        // Discovered transport peers via postoffice
                        getOrCreatePeer("Player", sMac, 0);

                        // Forward payload to the local game UDP port
                        forwardToLocalGame(payload);
                        if (listener != null) listener.onDatagramReceived(sMac, payload);
                    }
                } catch (Exception e) {
                    if (running.get()) {
                        // Unlike the adhocctl thread, a postoffice failure does not call
                        // onDisconnected.
                        Log.w(TAG, "Postoffice connection error: " + e.getMessage() + ", reconnecting in 5s...");
                        sleepQuietly(5000);
                    }
                } finally {
                    synchronized (this) {
                        postofficeOut = null;
                        closeQuietly(postofficeSocket);
                    }
                }
            }
        }, "PostofficeWorker");
        postofficeThread.setDaemon(true);
        postofficeThread.start();
    }

    private void forwardToLocalGame(byte[] data) {
        try {
            // The bridge's socket does the sending, so the game sees these datagrams coming from
            // port 47211; until that socket exists, payloads are dropped.
            if (localUdpSocket != null && !localUdpSocket.isClosed()) {
                InetAddress addr = InetAddress.getByName("127.0.0.1");
                // Transmit to the local game on its port (47210)
                DatagramPacket packet = new DatagramPacket(data, data.length, addr, DEFAULT_GAME_PORT);
                localUdpSocket.send(packet);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed forwarding PDP payload to local game: " + e.getMessage());
        }
    }

    /**
     * The lock makes the get-then-put a single step, so concurrent callers with the same MAC share
     * one Peer. An existing entry keeps its first name and IP.
     */
    public synchronized Peer getOrCreatePeer(String pName, byte[] mac, int ip) {
        String key = formatMac(mac);
        Peer p = peers.get(key);
        if (p != null) {
            p.lastSeen = System.currentTimeMillis();
            return p;
        }
        p = new Peer(pName, mac, ip, 0);
        peers.put(key, p);
        return p;
    }

    // Synchronized write to the multiplexed Postoffice PDP TCP tunnel
    public synchronized void sendPdpPacket(byte[] destMac, byte[] payload) {
        if (!running.get() || postofficeOut == null || payload == null || payload.length == 0 || destMac == null) return;
        try {
            // Header framing format:
            // 6 bytes (dst w/ padding) + 2 padding + 2 (dst_port) + 4 (datalen)
            ByteBuffer pktHead = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN);
            // A 6-byte MAC gets two zero bytes to fill the 8-byte address field, and an 8-byte one
            // fills it as-is; then 2 + 4 bytes complete the 14-byte header.
            pktHead.put(destMac);
            if (destMac.length == 6) {
                pktHead.putShort((short) 0); // padding to form 8-byte mac
            }
            pktHead.putShort((short) DEFAULT_GAME_PORT); // dst_port 47210
            pktHead.putInt(payload.length);              // datalen

            // Because the method is synchronized, the header and payload of one packet are never
            // interleaved with another thread's packet.
            postofficeOut.write(pktHead.array());
            postofficeOut.write(payload);
            postofficeOut.flush();
        } catch (Exception e) {
            Log.d(TAG, "Failed sending PDP packet: " + e.getMessage());
        }
    }

    public synchronized void broadcastToPeers(byte[] payload) {
        if (!running.get() || postofficeOut == null || payload == null || payload.length == 0) return;
        try {
            // Broadcast Mac: FF:FF:FF:FF:FF:FF
            byte[] broadcastMac = new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
            // The lock is re-entrant, so calling the synchronized sendPdpPacket while already
            // holding it does not block.
            sendPdpPacket(broadcastMac, payload);
        } catch (Exception e) {
            Log.d(TAG, "Failed to broadcast to adhoc peers: " + e.getMessage());
        }
    }

    private void startUdpBridgeThread() {
        udpBridgeThread = new Thread(() -> {
            try {
                // If the port cannot be bound, the exception ends this thread and no retry
                // follows.
                localUdpSocket = new DatagramSocket(LOCAL_RELAY_PORT);
                localUdpSocket.setBroadcast(true);
                // A datagram longer than 2048 bytes is truncated to the buffer size by receive.
                byte[] buf = new byte[2048];
                while (running.get()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    localUdpSocket.receive(p); // Block listening for local game packets
                    
                    if (p.getLength() <= 0) continue;
                    
                    // The copy is needed because the next receive reuses buf.
                    byte[] captured = Arrays.copyOf(p.getData(), p.getLength());
                    // Capture outgoing local UDP packets and push out over Postoffice
                    broadcastToPeers(captured);
                }
            } catch (Exception e) {
                if (running.get()) {
                    Log.d(TAG, "Local UDP relay terminated: " + e.getMessage());
                }
            } finally {
                if (localUdpSocket != null && !localUdpSocket.isClosed()) {
                    localUdpSocket.close();
                }
            }
        }, "AdhocUdpBridge");
        udpBridgeThread.setDaemon(true);
        udpBridgeThread.start();
    }

    private static String formatMac(byte[] mac) {
        // A null or short array yields the all-zero string, so every such MAC shares one map key.
        if (mac == null || mac.length < 6) return "00:00:00:00:00:00";
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
    }

    /**
     * Returns the index of the first zero byte, or the full length when there is none; for
     * example, "AB" followed by zero bytes gives 2.
     */
    private static int getNullTerminatedLength(byte[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == 0) return i;
        }
        return arr.length;
    }

    private static byte[] readFully(InputStream in, int len) throws Exception {
        byte[] buf = new byte[len];
        readBytes(in, buf, len);
        return buf;
    }

    /**
     * read may return fewer bytes than asked for, so the loop continues until len bytes arrive; an
     * end of stream partway through throws EOFException.
     */
    private static void readBytes(InputStream in, byte[] buf, int len) throws Exception {
        int ofs = 0;
        while (ofs < len) {
            int r = in.read(buf, ofs, len - ofs);
            if (r < 0) throw new EOFException("Unexpected end of stream");
            ofs += r;
        }
    }

    private static void sleepQuietly(long ms) {
        // An interrupt from stop only shortens the wait; the caller's loop then ends because
        // running is false.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    private static void closeQuietly(Socket s) {
        if (s != null) { try { s.close(); } catch (Exception ignored) {} }
    }

    private static void interruptQuietly(Thread t) {
        if (t != null) { try { t.interrupt(); } catch (Exception ignored) {} }
    }
}
