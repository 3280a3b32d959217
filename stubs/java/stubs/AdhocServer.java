/*
 * Stand-in for the adhoc room server, which can't be had: it listens on loopback on the two ports
 * AdhocPostofficeClient uses and speaks exactly the framing that client writes and reads (all
 * numbers little-endian).
 *
 * adhocctl (27312): a member logs in (opcode 1, MAC 6, name 128, product code 9) and joins a group
 * (opcode 2, name 8). The joiner gets CONNECT_BSSID (opcode 6, the group's MAC: its first member's)
 * and a CONNECT (opcode 2, name 128, MAC 6, IP 4) for each member already there; those members get
 * a CONNECT for the joiner. When a member's connection ends, the rest of its group get DISCONNECT
 * (opcode 3, IP 4). Pings (opcode 0) need no answer; a CHAT (opcode 7, message 64) goes on to the
 * group as opcode 7, message 64, sender's name 128. Each member gets its own address in 10.27.0.x.
 *
 * postoffice (27313): a connection registers with 24 bytes (type 4, MAC 6, pad 2, port 2, 10 more),
 * then sends frames of a 14-byte header (destination MAC 6, pad 2, destination port 2, length 4)
 * and the payload. Each goes to the registered connection of that MAC, or for FF:FF:FF:FF:FF:FF to
 * every other member of the sender's group, under the header the client reads: source MAC 6,
 * source port 2, destination port 2, length 4.
 *
 * Start: java stubs.AdhocServer (see the README).
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class AdhocServer implements AutoCloseable {
    public static final int ADHOCCTL_PORT = 27312;
    public static final int POSTOFFICE_PORT = 27313;
    private static final int PING = 0, LOGIN = 1, CONNECT = 2, DISCONNECT = 3, CONNECT_BSSID = 6, CHAT = 7;
    private static final byte[] BROADCAST = {-1, -1, -1, -1, -1, -1};

    private final ServerSocket adhocctl;
    private final ServerSocket postoffice;
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final Map<String, Box> boxes = new ConcurrentHashMap<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private int nextHost = 1;

    /** A connection to adhocctl: who logged in and the group joined. */
    private static final class Member {
        final Socket socket;
        final OutputStream out;
        byte[] mac = new byte[6];
        byte[] name = new byte[128];
        int ip;
        String group;

        Member(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /** A registered postoffice connection. */
    private static final class Box {
        final OutputStream out;
        final short port;

        Box(OutputStream out, short port) {
            this.out = out;
            this.port = port;
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    public AdhocServer() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        adhocctl = new ServerSocket(ADHOCCTL_PORT, 50, lo);
        postoffice = new ServerSocket(POSTOFFICE_PORT, 50, lo);
        acceptors.add(accept(adhocctl, this::serveAdhocctl));
        acceptors.add(accept(postoffice, this::servePostoffice));
    }

    public static void main(String[] args) throws Exception {
        new AdhocServer();
        System.out.println("Adhoc stand-in on 127.0.0.1:" + ADHOCCTL_PORT + " (adhocctl) and :" + POSTOFFICE_PORT + " (postoffice)");
    }

    @Override
    public void close() throws IOException {
        adhocctl.close();
        postoffice.close();
        for (Member m : members) m.socket.close();
        // The ports are free only once the accept threads have woken from the close.
        for (Thread t : acceptors) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private interface Handler {
        void serve(Socket s) throws IOException;
    }

    private static Thread accept(ServerSocket server, Handler handler) {
        Function<Runnable, Thread> thread = r -> {
            Thread t = new Thread(r, "AdhocStandIn-" + server.getLocalPort());
            t.start();
            return t;
        };
        return thread.apply(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    thread.apply(() -> {
                        try (s) {
                            handler.serve(s);
                        } catch (IOException ignored) {
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serveAdhocctl(Socket s) throws IOException {
        Member m = new Member(s);
        members.add(m);
        DataInputStream in = new DataInputStream(s.getInputStream());
        try {
            for (int op; (op = in.read()) != -1; ) {
                if (op == LOGIN) {
                    in.readFully(m.mac);
                    in.readFully(m.name);
                    in.readFully(new byte[9]);
                    synchronized (this) {
                        m.ip = (10 << 24) | (27 << 16) | nextHost++;
                    }
                } else if (op == CONNECT) {
                    byte[] group = new byte[8];
                    in.readFully(group);
                    join(m, new String(group, "US-ASCII"));
                } else if (op == CHAT) {
                    byte[] text = new byte[64];
                    in.readFully(text);
                    ByteBuffer chat = ByteBuffer.allocate(1 + 64 + 128).put((byte) CHAT).put(text).put(m.name);
                    for (Member o : groupOf(m)) if (o != m) o.send(chat.array());
                } else if (op != PING) {
                    return;
                }
            }
        } finally {
            members.remove(m);
            leave(m);
        }
    }

    private synchronized void join(Member m, String group) {
        leave(m);
        List<Member> others = groupOf(group);
        m.group = group;
        byte[] bssid = others.isEmpty() ? m.mac : others.get(0).mac;
        m.send(ByteBuffer.allocate(7).put((byte) CONNECT_BSSID).put(bssid).array());
        for (Member o : others) {
            m.send(connect(o));
            o.send(connect(m));
        }
    }

    private synchronized void leave(Member m) {
        if (m.group == null) return;
        byte[] gone = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) DISCONNECT).putInt(m.ip).array();
        for (Member o : groupOf(m)) if (o != m) o.send(gone);
        m.group = null;
    }

    private static byte[] connect(Member m) {
        return ByteBuffer.allocate(1 + 128 + 6 + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) CONNECT).put(m.name).put(m.mac).putInt(m.ip).array();
    }

    private List<Member> groupOf(String group) {
        List<Member> in = new ArrayList<>();
        for (Member o : members) if (group != null && group.equals(o.group)) in.add(o);
        return in;
    }

    private List<Member> groupOf(Member m) {
        return groupOf(m.group);
    }

    private Member memberWithMac(byte[] mac) {
        for (Member m : members) if (Arrays.equals(m.mac, mac)) return m;
        return null;
    }

    private void servePostoffice(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] reg = new byte[24];
        in.readFully(reg);
        byte[] mac = Arrays.copyOfRange(reg, 4, 10);
        String key = Arrays.toString(mac);
        Box box = new Box(s.getOutputStream(), ByteBuffer.wrap(reg).order(ByteOrder.LITTLE_ENDIAN).getShort(12));
        boxes.put(key, box);
        try {
            byte[] head = new byte[14];
            while (true) {
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                byte[] dst = Arrays.copyOf(head, 6);
                short dstPort = h.getShort(8);
                int len = h.getInt(10);
                if (len <= 0 || len > 65535) return;
                byte[] payload = new byte[len];
                in.readFully(payload);
                byte[] frame = ByteBuffer.allocate(14 + len).order(ByteOrder.LITTLE_ENDIAN)
                        .put(mac).putShort(box.port).putShort(dstPort).putInt(len).put(payload).array();
                if (Arrays.equals(dst, BROADCAST)) {
                    Member sender = memberWithMac(mac);
                    if (sender == null) continue;
                    for (Member o : groupOf(sender)) {
                        Box to = o != sender ? boxes.get(Arrays.toString(o.mac)) : null;
                        if (to != null) to.send(frame);
                    }
                } else {
                    Box to = boxes.get(Arrays.toString(dst));
                    if (to != null) to.send(frame);
                }
            }
        } finally {
            boxes.remove(key, box);
        }
    }
}
