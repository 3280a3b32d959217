/*
 * Stand-in for the game's switch server, which can't be had: a small server on one loopback port
 * that speaks the WebSocket protocol VirtualSwitchClient's header defines and, on the same port,
 * the plain HTTP of /players and /vault that ServerApiClient uses.
 *
 * - Each WebSocket client that says hello gets the next free virtual IP in 10.77.0.x (never .1,
 *   the tunnel host, nor .253, the hub), and every client of a room is told the room's player
 *   count on each join and leave.
 * - A datagram goes to the client holding its destination IP, or for -1 to every other client of
 *   the sender's room, with the sender's IP filled in.
 * - TCP frames to 10.77.0.1 are answered as an echo in place of the tunnel-hosted game server:
 *   SYN gets SYNACK, DATA comes back as DATA with the same bytes, FIN gets FIN.
 * - GET /players[?room=<unsigned room hash>]: {"players","roam","online"[,"room"]}: clients,
 *   clients, open tunnel connections, clients of that room.
 * - PUT /vault with "Authorization: Bearer <keyphrase>" keeps the body under that keyphrase; GET
 *   /vault gives it back, or 404.
 *
 * Start: java stubs.SwitchServer <port> (see the README).
 */
package stubs;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SwitchServer extends NanoWSD {
    static final int VHOST_VIP = (10 << 24) | (77 << 16) | 1;
    static final int HUB_VIP = (10 << 24) | (77 << 16) | 253;
    private static final byte KIND_DGRAM = 1;
    private static final byte KIND_TCP = 2;
    private static final byte SYN = 0x01, SYNACK = 0x02, RST = 0x03, DATA = 0x04, FIN = 0x05;
    private static final Pattern ROOM = Pattern.compile("\"room\"\\s*:\\s*(\\d+)");
    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<Integer, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, byte[]> vault = new ConcurrentHashMap<>();

    public SwitchServer(int port) {
        super("127.0.0.1", port);
    }

    public static void main(String[] args) throws Exception {
        SwitchServer server = new SwitchServer(Integer.parseInt(args[0]));
        server.start(0, false);
        System.out.println("Switch stand-in on ws://127.0.0.1:" + args[0]);
    }

    final class Client extends WebSocket {
        volatile int vip;
        volatile long room;
        final Set<Integer> tunnels = ConcurrentHashMap.newKeySet();

        Client(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean remote) {
            if (vip != 0 && clients.remove(vip, this)) {
                System.out.println("left: " + ip(vip));
                announce(room);
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            if (frame.getOpCode() == WebSocketFrame.OpCode.Text) hello(this, frame.getTextPayload());
            else if (frame.getOpCode() == WebSocketFrame.OpCode.Binary && vip != 0) relay(this, frame.getBinaryPayload());
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
        }

        void trySend(String text) {
            try {
                send(text);
            } catch (IOException ignored) {
            }
        }

        void trySend(byte[] frame) {
            try {
                send(frame);
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Client(handshake);
    }

    private synchronized void hello(Client c, String text) {
        if (c.vip != 0) return;
        Matcher room = ROOM.matcher(text);
        Matcher name = NAME.matcher(text);
        c.room = room.find() ? Long.parseLong(room.group(1)) : 0;
        for (int host = 2; host < 255; host++) {
            int vip = (10 << 24) | (77 << 16) | host;
            if (vip != HUB_VIP && !clients.containsKey(vip)) {
                c.vip = vip;
                break;
            }
        }
        if (c.vip == 0) {
            c.trySend("{\"type\":\"error\",\"reason\":\"switch full\"}");
            return;
        }
        clients.put(c.vip, c);
        System.out.println("joined: " + (name.find() ? name.group(1) : "?") + " as " + ip(c.vip) + " in room " + c.room);
        c.trySend("{\"type\":\"welcome\",\"vip\":" + c.vip + "}");
        announce(c.room);
    }

    private void announce(long room) {
        String msg = "{\"type\":\"peers\",\"count\":" + roomCount(room) + "}";
        for (Client c : clients.values()) if (c.room == room) c.trySend(msg);
    }

    private int roomCount(long room) {
        int n = 0;
        for (Client c : clients.values()) if (c.room == room) n++;
        return n;
    }

    private void relay(Client from, byte[] frame) {
        if (frame.length < 24) return;
        ByteBuffer head = ByteBuffer.wrap(frame);
        head.putInt(4, from.vip);
        int dst = head.getInt(8);
        if (frame[0] == KIND_DGRAM) {
            if (dst == -1) {
                for (Client c : clients.values()) if (c != from && c.room == from.room) c.trySend(frame);
            } else {
                Client to = clients.get(dst);
                if (to != null) to.trySend(frame);
            }
        } else if (frame[0] == KIND_TCP && dst == VHOST_VIP) {
            echo(from, frame);
        }
    }

    /** Answers a TCP frame in place of the game server on 10.77.0.1: ports swapped, same cid. */
    private void echo(Client from, byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        short sport = in.getShort(12), dport = in.getShort(14);
        int cid = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(20);
        byte op = frame[16];
        byte reply;
        if (op == SYN) {
            from.tunnels.add(cid);
            reply = SYNACK;
        } else if (op == DATA && from.tunnels.contains(cid)) {
            reply = DATA;
        } else if (op == FIN && from.tunnels.remove(cid)) {
            reply = FIN;
        } else {
            if (op == RST) from.tunnels.remove(cid);
            return;
        }
        byte[] out = frame.clone();
        ByteBuffer.wrap(out).putInt(4, VHOST_VIP).putInt(8, from.vip).putShort(12, dport).putShort(14, sport);
        out[16] = reply;
        from.trySend(out);
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String uri = session.getUri();
        if ("/players".equals(uri) && session.getMethod() == Method.GET) {
            int online = 0;
            for (Client c : clients.values()) online += c.tunnels.size();
            String room = session.getParms().get("room");
            String body = "{\"players\":" + clients.size() + ",\"roam\":" + clients.size() + ",\"online\":" + online
                    + (room != null ? ",\"room\":" + roomCount(Long.parseLong(room)) : "") + "}";
            return newFixedLengthResponse(Response.Status.OK, "application/json", body);
        }
        if ("/vault".equals(uri)) {
            String auth = session.getHeaders().get("authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                Response refused = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "keyphrase needed");
                refused.closeConnection(true); // the body is left unread, so the connection can't carry another request
                return refused;
            }
            String key = auth.substring("Bearer ".length()).trim();
            if (session.getMethod() == Method.PUT) {
                try {
                    byte[] body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
                    new DataInputStream(session.getInputStream()).readFully(body);
                    vault.put(key, body);
                } catch (IOException | NumberFormatException e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "unreadable body");
                }
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "stored");
            }
            if (session.getMethod() == Method.GET) {
                byte[] saved = vault.get(key);
                if (saved == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "nothing stored");
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(saved), saved.length);
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private static String ip(int vip) {
        return (vip >>> 24) + "." + (vip >> 16 & 0xFF) + "." + (vip >> 8 & 0xFF) + "." + (vip & 0xFF);
    }
}
