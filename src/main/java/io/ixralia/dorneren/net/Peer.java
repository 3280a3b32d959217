/*
 * Holds one remote participant's display name, six-byte hardware address, IPv4 address packed into
 * an int, virtual port and last-heard time, plus an optional socket and worker thread that close
 * releases.
 */
package io.ixralia.dorneren.net;

import java.net.DatagramSocket;

public class Peer {
    public final String name;
    public final byte[] mac;
    public final int ip;
    public final int virtualPort;
    /**
     * Volatile, so a value written on one thread is visible on others.
     */
    public volatile long lastSeen;
    public DatagramSocket socket;
    public Thread worker;

    public Peer(String name, byte[] mac, int ip) {
        this(name, mac, ip, 0);
    }

    public Peer(String name, byte[] mac, int ip, int virtualPort) {
        // A null or blank name becomes "Player". A null MAC becomes six zero bytes, and a given
        // array is cloned so later changes by the caller do not reach this peer.
        this.name = name != null && !name.trim().isEmpty() ? name.trim() : "Player";
        this.mac = mac != null ? mac.clone() : new byte[6];
        this.ip = ip;
        this.virtualPort = virtualPort;
        this.lastSeen = System.currentTimeMillis();
    }

    public String getMacString() {
        if (mac != null && mac.length >= 6) {
            // %02X prints a negative byte as its unsigned value, so 0xFF bytes show as FF.
            return String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
        }
        return "00:00:00:00:00:00";
    }

    public void close() {
        if (socket != null && !socket.isClosed()) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        if (worker != null) {
            try { worker.interrupt(); } catch (Exception ignored) {}
        }
    }
}
