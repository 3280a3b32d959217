/*
 * Bridges loopback TCP clients to a remote server through the WebSocket switch client, turning
 * each accepted local socket into a virtual connection with a random nonzero id. start opens four
 * listener threads on 127.0.0.1. Each accepted socket gets its own thread, which sends a SYN frame
 * and waits for handleServerTcpFrame to release its latch on SYNACK, FIN or RST. Once established,
 * that thread relays local reads as DATA frames until end of stream. handleServerTcpFrame finds
 * the connection by id in the shared concurrent map and writes payloads back after rewriting the
 * server's ASCII address to loopback. stop closes the listeners and every tracked connection.
 */
package io.ixralia.dorneren.net;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LocalOnlineBridge
 * -----------------
 * Emulates the local TCP socket listeners used by the game's online mode.
 * 
 * Local listen ports and their targets:
 * - 20920 (Redirector)
 * - 20921 (Redirector SSL, forwarded to target port 20920)
 * - 20922 (Lobby)
 * - 13505 (Buddy)
 *
 * Forwards local connections through the Virtual Switch WebSocket to the tunnel-hosted server IP 10.77.0.1.
 */
public final class LocalOnlineBridge {
    private static final String TAG = "LocalOnlineBridge";

    public static final int PORT_REDIRECTOR = 20920;
    public static final int PORT_REDIRECTOR_SSL = 20921;
    public static final int PORT_LOBBY = 20922;
    public static final int PORT_BUDDY = 13505;

    /**
     * Destination address passed in every frame this class sends; incoming frames are never
     * checked against it.
     */
    public static final int VHOST_VIP = 0x0A4D0001;

    /**
     * Opcode byte values: incoming frames are matched against SYNACK, DATA, FIN and RST, and
     * outgoing frames use SYN, DATA, FIN and RST.
     */
    public static final byte TCP_OP_SYN = 0x01;
    public static final byte TCP_OP_SYNACK = 0x02;
    public static final byte TCP_OP_RST = 0x03;
    public static final byte TCP_OP_DATA = 0x04;
    public static final byte TCP_OP_FIN = 0x05;

    /**
     * Per-connection state shared by the client thread that owns the local socket and the thread
     * delivering server frames, hence the volatile fields and the latch.
     */
    public static final class VirtualConn {
        public final int cid;
        public final int targetPort;
        public final int localPort;
        public final Socket localSocket;
        /**
         * Set by the client thread when it obtains the stream; handleServerTcpFrame drops DATA
         * while this is still null.
         */
        public volatile OutputStream localOut;
        /**
         * Counted down by SYNACK, FIN or RST; the client thread waits on it for at most 6 seconds.
         */
        public final CountDownLatch synAckLatch = new CountDownLatch(1);
        /**
         * Becomes true only on SYNACK; FIN and RST also release the latch but leave this false,
         * which is how the client thread tells a refusal from success.
         */
        public volatile boolean established = false;
        public Thread readerThread;

        public VirtualConn(int cid, int targetPort, int localPort, Socket localSocket) {
            this.cid = cid;
            this.targetPort = targetPort;
            this.localPort = localPort;
            this.localSocket = localSocket;
        }

        /**
         * Repeatable: clears the flag, closes the socket if it is still open (which makes a
         * blocked read on it throw) and interrupts the reader thread if one was assigned.
         */
        public void close() {
            established = false;
            if (localSocket != null && !localSocket.isClosed()) {
                try {
                    localSocket.close();
                } catch (Exception ignored) {}
            }
            if (readerThread != null) {
                try {
                    readerThread.interrupt();
                } catch (Exception ignored) {}
            }
        }
    }

    private final VirtualSwitchClient wsClient;
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Keyed by connection id; client threads write it while the frame handler reads it, so it must
     * stay concurrent.
     */
    private final Map<Integer, VirtualConn> connections = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ServerSocket server20920;
    private ServerSocket server20921;
    private ServerSocket server20922;
    private ServerSocket server13505;

    private Thread thread20920;
    private Thread thread20921;
    private Thread thread20922;
    private Thread thread13505;

    public LocalOnlineBridge(VirtualSwitchClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * The atomic flag makes a second call while running return without opening more listeners.
     */
    public synchronized void start() {
        if (running.getAndSet(true)) {
            return;
        }

        // Drops entries left from a previous run before any new client is accepted.
        connections.clear();

        // Listen on Local 127.0.0.1:20920 -> Redirect to VHost 10.77.0.1:20920
        thread20920 = startListener(PORT_REDIRECTOR, PORT_REDIRECTOR, s -> server20920 = s);
        // Listen on Local 127.0.0.1:20921 -> Redirect to VHost 10.77.0.1:20920
        thread20921 = startListener(PORT_REDIRECTOR_SSL, PORT_REDIRECTOR, s -> server20921 = s);
        // Listen on Local 127.0.0.1:20922 -> Redirect to VHost 10.77.0.1:20922
        thread20922 = startListener(PORT_LOBBY, PORT_LOBBY, s -> server20922 = s);
        // Listen on Local 127.0.0.1:13505 -> Redirect to VHost 10.77.0.1:13505
        thread13505 = startListener(PORT_BUDDY, PORT_BUDDY, s -> server13505 = s);

        String msg = "Local Online Bridge started (ports 20920, 20921, 20922, 13505)";
        Log.i(TAG, msg);
        NetLog.step(TAG, msg);
    }

    /**
     * Closing the listener sockets is what makes a blocked accept throw; the interrupts that
     * follow do not unblock accept on their own.
     */
    public synchronized void stop() {
        if (!running.getAndSet(false)) {
            return;
        }

        closeQuietly(server20920);
        closeQuietly(server20921);
        closeQuietly(server20922);
        closeQuietly(server13505);

        interruptQuietly(thread20920);
        interruptQuietly(thread20921);
        interruptQuietly(thread20922);
        interruptQuietly(thread13505);

        // Closing each local socket makes its client thread's read fail, so that thread sends RST
        // and runs its own cleanup.
        for (VirtualConn conn : connections.values()) {
            conn.close();
        }
        connections.clear();

        String msg = "Local Online Bridge stopped";
        Log.i(TAG, msg);
        NetLog.step(TAG, msg);
    }

    /**
     * Lets each listener thread store its ServerSocket in the matching field so stop can close it.
     */
    private interface ServerSocketConsumer {
        void accept(ServerSocket s);
    }

    /**
     * Binds to loopback only, with a backlog of 50; a bind failure such as a port already in use
     * lands in the catch and stops only this listener.
     */
    private Thread startListener(int listenPort, int targetPort, ServerSocketConsumer consumer) {
        Thread t = new Thread(() -> {
            ServerSocket listener = null;
            try {
                listener = new ServerSocket(listenPort, 50, InetAddress.getByName("127.0.0.1"));
                consumer.accept(listener);
                Log.i(TAG, "Listening on 127.0.0.1:" + listenPort + " -> 10.77.0.1:" + targetPort);

                while (running.get() && !listener.isClosed()) {
                    // Blocks until a client connects and throws once stop closes the listener,
                    // which ends the loop.
                    Socket client = listener.accept();
                    client.setTcpNoDelay(true);
                    // Returns right after spawning a thread, so one slow handshake never holds up
                    // later accepts.
                    handleLocalClient(client, targetPort);
                }
            } catch (Exception e) {
                // Exceptions after stop come from the closed socket, so only failures while still
                // running are logged.
                if (running.get()) {
                    Log.d(TAG, "Listener on port " + listenPort + " stopped: " + e.getMessage());
                }
            } finally {
                closeQuietly(listener);
            }
        }, "OnlineListener-" + listenPort);
        // Daemon, so listener threads never keep the process alive; the per-client threads are not
        // marked daemon.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Each client runs on its own thread: register, SYN handshake, then pump local bytes into the
     * tunnel; the finally block removes the entry on every exit path.
     */
    private void handleLocalClient(Socket localSocket, int targetPort) {
        Thread clientThread = new Thread(() -> {
            int cid;
            // Zero and ids already in the map are skipped; the check and the later put are
            // separate steps.
            do {
                cid = random.nextInt();
            } while (cid == 0 || connections.containsKey(cid));

            // The client's source port goes into each frame as the source port; serverPort is the
            // local listen port and appears only in logs.
            int localPort = localSocket.getPort();
            int serverPort = localSocket.getLocalPort();
            VirtualConn conn = new VirtualConn(cid, targetPort, localPort, localSocket);
            connections.put(cid, conn);

            try {
                // The output stream is published before the SYN is sent, so DATA arriving right
                // after the SYNACK can already be written back.
                conn.localOut = localSocket.getOutputStream();
                InputStream in = localSocket.getInputStream();

                Log.i(TAG, "Connecting TCP stream from local :" + serverPort + " to 10.77.0.1:" + targetPort + " (cid=" + cid + ", clientPort=" + localPort + ")");
                NetLog.step(TAG, "DirtySock connected to 127.0.0.1:" + serverPort + ", sending TCP SYN to 10.77.0.1:" + targetPort + " (cid=" + cid + ")");

                // Send SYN to Server Tunnel
                wsClient.sendTcpFrame(VHOST_VIP, localPort, targetPort, TCP_OP_SYN, 64, cid, new byte[0]);

                // Wait up to 6 seconds for SYNACK
                if (!conn.synAckLatch.await(6000, TimeUnit.MILLISECONDS) || !conn.established) {
                    Log.w(TAG, "TCP SYN to 10.77.0.1:" + targetPort + " timed out or was refused");
                    NetLog.fail(TAG, "TCP SYN to 10.77.0.1:" + targetPort + " (cid=" + cid + ") timed out after 6s or was refused");
                    wsClient.sendTcpFrame(VHOST_VIP, localPort, targetPort, TCP_OP_RST, 64, cid, new byte[0]);
                    return;
                }

                Log.i(TAG, "TCP connection established with 10.77.0.1:" + targetPort + " (cid=" + cid + ")");
                NetLog.success(TAG, "TCP SYNACK received from 10.77.0.1:" + targetPort + " (cid=" + cid + ")");

                // Read data from the local socket and send over the WebSocket tunnel
                byte[] buffer = new byte[1440];
                // Each read of up to 1440 bytes becomes one DATA frame with its own copied
                // payload, so the buffer can be reused.
                int read;
                while (running.get() && (read = in.read(buffer)) != -1) {
                    // Zero-length reads are skipped, so no empty DATA frame is sent.
                    if (read > 0) {
                        byte[] dataCopy = new byte[read];
                        System.arraycopy(buffer, 0, dataCopy, 0, read);

                        // Detect an SSL 2.0 Client Hello (diagnostic only)
                        if (dataCopy.length >= 3 && (dataCopy[0] & 0x80) != 0 && dataCopy[2] == 0x01) {
                            // Diagnostic only: the high bit in byte 0 with message type 1 in byte
                            // 2 matches an SSL 2.0 record header carrying a Client Hello; the
                            // bytes are still forwarded unchanged.
                            NetLog.w(TAG, "SSL 2.0 Client Hello detected on listen port " + serverPort + "! DirtySock SSL is active. Target 10.77.0.1:" + targetPort + " requires plain TCP @dir.");
                        }

                        NetLog.i(TAG, "Local TCP (" + serverPort + ") -> 10.77.0.1:" + targetPort + " [cid=" + cid + "] (len=" + read + ", hex=" + NetLog.hexPreview(dataCopy, 32) + ")");

                        wsClient.sendTcpFrame(VHOST_VIP, localPort, targetPort, TCP_OP_DATA, 64, cid, dataCopy);
                    }
                }

                // Reached on end of stream from the local client, or when stop cleared the running
                // flag; both cases send FIN rather than RST.
                NetLog.step(TAG, "Local TCP stream closed by client: 10.77.0.1:" + targetPort + " (cid=" + cid + ")");
                wsClient.sendTcpFrame(VHOST_VIP, localPort, targetPort, TCP_OP_FIN, 64, cid, new byte[0]);

            } catch (Exception e) {
                // Errors after stop are expected from closed sockets and are not logged, but RST
                // is still sent so the server releases the connection.
                if (running.get()) {
                    Log.d(TAG, "Local client " + cid + " stream closed: " + e.getMessage());
                    NetLog.w(TAG, "Local client " + cid + " stream error: " + e.getMessage());
                }
                wsClient.sendTcpFrame(VHOST_VIP, localPort, targetPort, TCP_OP_RST, 64, cid, new byte[0]);
            } finally {
                // Runs after timeout, refusal, FIN or error; the frame handler may already have
                // removed the entry, and removing it again has no effect.
                conn.close();
                connections.remove(cid);
            }
        }, "VirtualTcpClient-" + portLabel(targetPort));
        clientThread.start();
    }

    private static String portLabel(int port) {
        return "port" + port;
    }

    /**
     * Handles incoming server TCP frames relayed back from the virtual switch WebSocket.
     */
    public void handleServerTcpFrame(byte[] buf) {
        // Frames shorter than the header are ignored; the fixed offsets below read bytes 12 to 23.
        if (buf == null || buf.length < VirtualSwitchClient.HEADER) {
            return;
        }

        // Parse the 24-byte frame header: ports, opcode and little-endian connection id
        int sport = ((buf[12] & 0xFF) << 8) | (buf[13] & 0xFF);
        // Ports are big-endian while the id in bytes 20-23 is little-endian; for example, bytes
        // 0x51 0xBA give port 20922.
        int dport = ((buf[14] & 0xFF) << 8) | (buf[15] & 0xFF);
        int op = buf[16] & 0xFF;
        int cid = ByteBuffer.wrap(buf, 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // Frames for unknown or already removed ids are dropped silently.
        VirtualConn conn = connections.get(cid);
        if (conn == null) {
            return;
        }

        if (op == TCP_OP_SYNACK) {
            NetLog.success(TAG, "Server TCP SYNACK from 10.77.0.1:" + sport + " (cid=" + cid + ")");
            // established is set before countDown, so the waiting thread sees true when it checks
            // the flag after await returns.
            conn.established = true;
            conn.synAckLatch.countDown();
        } else if (op == TCP_OP_DATA) {
            // Strip the 24-byte frame header to get the server data payload
            if (buf.length > VirtualSwitchClient.HEADER && conn.localOut != null) {
                // Everything after the header is payload; for example, a 124-byte frame with a
                // 24-byte header yields 100 bytes.
                int payloadLen = buf.length - VirtualSwitchClient.HEADER;
                byte[] payload = new byte[payloadLen];
                System.arraycopy(buf, VirtualSwitchClient.HEADER, payload, 0, payloadLen);

                // The rewrite happens in place and keeps the length, so payloadLen stays valid.
                rewriteServerAddresses(payload);

                NetLog.i(TAG, "Server TCP -> Local [cid=" + cid + ", sport=" + sport + "] (len=" + payloadLen + ", hex=" + NetLog.hexPreview(payload, 32) + ")");

                try {
                    conn.localOut.write(payload);
                    conn.localOut.flush();
                } catch (Exception e) {
                    NetLog.fail(TAG, "Failed writing server data to local socket [cid=" + cid + "]: " + e.getMessage());
                    // A failed local write drops the connection here without sending anything to
                    // the server.
                    conn.close();
                    connections.remove(cid);
                }
            }
        } else if (op == TCP_OP_FIN) {
            NetLog.step(TAG, "Server TCP FIN from 10.77.0.1:" + sport + " (cid=" + cid + ")");
            // A FIN before any SYNACK releases the waiter with established false, which counts as
            // a refusal; after setup it half-closes the local socket so the client sees end of
            // stream while it can still send.
            conn.established = false;
            conn.synAckLatch.countDown();
            try {
                if (conn.localSocket != null && !conn.localSocket.isOutputShutdown()) {
                    conn.localSocket.shutdownOutput();
                }
            } catch (Exception ignored) {}
        } else if (op == TCP_OP_RST) {
            NetLog.fail(TAG, "Server TCP RST from 10.77.0.1:" + sport + " (cid=" + cid + ")");
            conn.established = false;
            conn.synAckLatch.countDown();
            // The socket is closed at once; the client thread's read then throws, and that thread
            // sends its own RST.
            conn.close();
            connections.remove(cid);
        }
    }

    /**
     * Both strings are 9 ASCII bytes long, so a replacement never changes the payload length.
     */
    private static final byte[] TARGET_IP_BYTES = "10.77.0.1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] REPLACEMENT_IP_BYTES = "127.0.0.1".getBytes(StandardCharsets.US_ASCII);

    // Replaces ASCII "10.77.0.1" in server payloads with "127.0.0.1" (same length)
    private static void rewriteServerAddresses(byte[] buf) {
        // A payload shorter than 9 bytes cannot contain the address.
        if (buf == null || buf.length < TARGET_IP_BYTES.length) {
            return;
        }
        int end = buf.length - TARGET_IP_BYTES.length;
        for (int i = 0; i <= end; i++) {
            boolean match = true;
            for (int j = 0; j < TARGET_IP_BYTES.length; j++) {
                if (buf[i + j] != TARGET_IP_BYTES[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                System.arraycopy(REPLACEMENT_IP_BYTES, 0, buf, i, TARGET_IP_BYTES.length);
                // Skips past the replaced bytes so they are not scanned again.
                i += TARGET_IP_BYTES.length - 1;
            }
        }
    }

    /**
     * Swallows close errors so the shutdown sequence always moves on to the next socket.
     */
    private static void closeQuietly(ServerSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Null-safe; for listener threads, closing the socket is what actually ends accept.
     */
    private static void interruptQuietly(Thread t) {
        if (t != null) {
            try {
                t.interrupt();
            } catch (Exception ignored) {}
        }
    }
}
