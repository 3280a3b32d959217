/*
 * Runs the multiplayer roam session as a process-wide singleton between the native roam library
 * and one of two network backends. start resolves host, room, player name and a persistent virtual
 * MAC, and configures the native side at once. It then picks a WebSocket virtual switch or an
 * adhoc postoffice client from the host, connects it on a background thread, and runs a daemon
 * thread that ticks native code. Outgoing native packets reach handleNativeSend and are routed by
 * activeMode. Incoming packets from either backend go to nativeRoamReceive, and remote senders are
 * recorded in the peers map. stop tears this down, and start may be called again afterwards.
 */
package io.ixralia.dorneren;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.ixralia.dorneren.net.AdhocPostofficeClient;
import io.ixralia.dorneren.net.LocalOnlineBridge;
import io.ixralia.dorneren.net.NetLog;
import io.ixralia.dorneren.net.QuickChatManager;
import io.ixralia.dorneren.net.RoamNativeBridge;
import io.ixralia.dorneren.net.ServerApiClient;
import io.ixralia.dorneren.net.VirtualSwitchClient;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AdhocRoamClient {
    private static final String TAG = "AdhocRoam";

    /**
     * Destination port for WSS broadcasts, and the source port reported to native code for every
     * postoffice datagram.
     */
    public static final int DEFAULT_GAME_PORT = 47210;
    /**
     * Loopback relay port that the adhoc path lists as the only peer in the native configuration.
     */
    public static final int LOCAL_RELAY_PORT = 47211;
    public static final int MODE_ADHOC = 1;
    public static final int MODE_WSS = 2;

    // 10.77.0.253, virtual IP of the switch hub
    private static final int VIRTUAL_SWITCH_IP = 172818685;

    /**
     * Static initializers run in text order, so this is created before the static block below and
     * the send listener registered there never sees a null INSTANCE.
     */
    private static final AdhocRoamClient INSTANCE = new AdhocRoamClient();

    public static final String[][] QUICK_CHAT_GROUPS = QuickChatManager.QUICK_CHAT_GROUPS;
    public static final String[] GROUP_NAMES = QuickChatManager.GROUP_NAMES;

    static {
        try {
            // A load failure is only logged. Every native wrapper below checks
            // RoamNativeBridge.isLoaded(), so without the library they all do nothing.
            System.loadLibrary("dorneren_roam");
        } catch (Throwable t) {
            Log.d(TAG, "libnfsu2_roam not loaded directly: " + t.getMessage());
        }
        // Sends that the native side reports through RoamNativeBridge go straight to the
        // singleton's handleNativeSend.
        RoamNativeBridge.setSendListener((ip, port, data) -> INSTANCE.handleNativeSend(ip, port, data));
    }

    /**
     * Each static wrapper calls native code only when the bridge reports its library loaded. It
     * swallows any Throwable, such as a missing symbol, after a debug log, so callers never see
     * native errors.
     */
    public static void nativeRoamConfigure(String roomName, String playerName, String peers, boolean ghostMode, int serverIp) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeRoamConfigure(roomName, playerName, peers, ghostMode, serverIp);
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamConfigure: " + t.getMessage());
            }
        }
    }

    public static void nativeRoamReceive(int ip, int port, byte[] data) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeRoamReceive(ip, port, data);
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamReceive: " + t.getMessage());
            }
        }
    }

    public static void nativeRoamTick() {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeRoamTick();
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamTick: " + t.getMessage());
            }
        }
    }

    public static void nativeRoamSay(int msgId) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeRoamSay(msgId);
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamSay: " + t.getMessage());
            }
        }
    }

    public static void nativeRoamStick(float pointerX, float pointerY) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeRoamStick(pointerX, pointerY);
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamStick: " + t.getMessage());
            }
        }
    }

    public static void nativeRoamHorn(boolean pressed) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeRoamHorn(pressed);
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamHorn: " + t.getMessage());
            }
        }
    }

    public static void nativeSetFrameLimit(int presetIndex) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                RoamNativeBridge.nativeSetFrameLimit(presetIndex);
            } catch (Throwable t) {
                Log.d(TAG, "nativeSetFrameLimit: " + t.getMessage());
            }
        }
    }

    /**
     * Drops packets while the client is stopped, and drops null or empty payloads; all others take
     * the same routing as the registered send listener.
     */
    public static void onNativeSend(int ip, int port, byte[] data) {
        AdhocRoamClient c = INSTANCE;
        if (!c.running.get() || data == null || data.length == 0) return;
        c.handleNativeSend(ip, port, data);
    }

    public static void onQuickChatReceived(String text) {
        QuickChatManager.onQuickChatReceived(text);
    }

    // --- Delegators ---
    public static void setHorn(boolean pressed) {
        try {
            nativeRoamHorn(pressed);
        } catch (Throwable t) {
            Log.d(TAG, "nativeRoamHorn: " + t.getMessage());
        }
    }

    /**
     * The stick position goes to quick chat first and then to native code, so both see every
     * update.
     */
    public static void handleRightStick(float pointerX, float pointerY) {
        QuickChatManager.handleRightStick(pointerX, pointerY);
        nativeRoamStick(pointerX, pointerY);
    }

    public static void showQuickChatDialog(Context context) {
        QuickChatManager.showQuickChatDialog(context);
    }

    public static void sendQuickChat(int msgId) {
        QuickChatManager.sendQuickChat(msgId);
    }

    public static int roomHash(String room) {
        return ServerApiClient.roomHash(room);
    }

    // --- Instance client state ---
    private final ServerApiClient apiClient;
    private final VirtualSwitchClient switchClient;
    private final LocalOnlineBridge onlineBridge;
    private final AdhocPostofficeClient postofficeClient;
    /**
     * Known remote players, keyed by upper-case, colon-separated MAC text. Filled by postoffice
     * joins and by trackWsPeer, and returned live by getPeers.
     */
    private final Map<String, Peer> peers = new ConcurrentHashMap<>();
    
    /**
     * running marks a started session and is the stop signal that both worker loops poll.
     * adhocConnected follows the backend connect and disconnect callbacks, and isConnected needs
     * both to be true.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean racingActive = new AtomicBoolean(false);
    private final AtomicBoolean adhocConnected = new AtomicBoolean(false);
    
    /**
     * Written in start and read on packet paths without locking. It decides how handleNativeSend
     * and broadcastToAdhocPeers route data.
     */
    private volatile int activeMode = MODE_ADHOC;
    private String serverHost = GameOptions.DEFAULT_ROAM_SERVER;
    private String roomName = "";
    private String playerName = "Racer";
    private Context appContext;
    private volatile String connectionStatus = "disconnected";
    /**
     * start replaces this with the stored or newly made virtual MAC; only the postoffice backend
     * is given it.
     */
    private byte[] localMac = new byte[6];
    
    private boolean ghostMode = true;
    private Thread roamTickThread;
    
    private Thread playersPollerThread;
    private Thread backendSelectorThread;

    /**
     * Links the switch client and the online bridge to each other and registers both listeners
     * once. Every later start and stop reuses these same backend objects.
     */
    private AdhocRoamClient() {
        this.apiClient = new ServerApiClient();
        this.switchClient = new VirtualSwitchClient();
        this.onlineBridge = new LocalOnlineBridge(switchClient);
        this.postofficeClient = new AdhocPostofficeClient();
        this.switchClient.setOnlineBridge(onlineBridge);
        
        this.switchClient.setListener(new VirtualSwitchClient.SwitchListener() {
            @Override
            public void onConnected(int assignedVip) {
                adhocConnected.set(true);
                connectionStatus = "connected to " + serverHost;
                Log.i(TAG, "connected to " + serverHost + " (VIP: " + assignedVip + ")");
                NetLog.success(TAG, "Connected to switch: VIP=" + NetLog.ipStr(assignedVip));
                
                // Configure native bridge with the switch hub IP
                configureNativeRoam(VIRTUAL_SWITCH_IP);
                
                // One extra poll of server player counts runs on its own thread right after
                // connecting, and only when log display is enabled.
                if (isDisplayLogsEnabled()) {
                    new Thread(() -> apiClient.pollServerPlayers(serverHost, roomName, null), "InitialPoller").start();
                }
            }

            @Override
            public void onDisconnected(String reason) {
                adhocConnected.set(false);
                connectionStatus = "error: " + reason;
                NetLog.fail(TAG, "Switch disconnected: " + reason);
            }

            @Override
            public void onPeersCountUpdated(int count) {
                // Negative counts are ignored, so the stored room count keeps its last value.
                if (count >= 0) {
                    apiClient.setRoomRoamPlayers(count);
                    NetLog.i(TAG, "Total peers count: " + count);
                }
            }

            @Override
            public void onDatagramReceived(int srcIp, int srcPort, byte[] data) {
                // Datagrams from source port 9999 are dropped before peer tracking, logging or
                // native delivery.
                if (srcPort == 9999) return;
                // Packets from the hub itself create no peer. Any other sender gets a new entry,
                // or a refreshed lastSeen, through trackWsPeer.
                if (srcIp != VIRTUAL_SWITCH_IP) {
                    trackWsPeer(srcIp);
                }
                NetLog.i(TAG, "Datagram received from " + NetLog.ipStr(srcIp) + ":" + srcPort + 
                        " (len=" + (data != null ? data.length : 0) + 
                        ", hex=" + NetLog.hexPreview(data, 16) + ")");
                if (RoamNativeBridge.isLoaded()) {
                    try {
                        nativeRoamReceive(srcIp, srcPort, data);
                    } catch (Throwable t) {
                        Log.d(TAG, "nativeRoamReceive: " + t.getMessage());
                        NetLog.fail(TAG, "nativeRoamReceive failed: " + t.getMessage(), t);
                    }
                }
            }
        });
        
        this.postofficeClient.setListener(new AdhocPostofficeClient.PostofficeListener() {
            @Override
            public void onConnected(String serverHost) {
                adhocConnected.set(true);
                connectionStatus = "connected to " + AdhocRoamClient.this.serverHost;
            }

            @Override
            public void onDisconnected(String reason) {
                adhocConnected.set(false);
                connectionStatus = "error: " + reason;
            }

            @Override
            public void onPeerJoined(io.ixralia.dorneren.net.Peer peer) {
                String macStr = peer.getMacString();
                // A peer joining with a MAC already in the map replaces the earlier entry.
                peers.put(macStr, new Peer(peer.name, peer.mac, peer.ip, peer.virtualPort));
            }

            @Override
            public void onPeerLeft(int ip) {
                // Removes only the first entry whose IP matches. Removing from a ConcurrentHashMap
                // while iterating its entry set does not throw.
                for (Map.Entry<String, Peer> entry : peers.entrySet()) {
                    if (entry.getValue().ip == ip) {
                        peers.remove(entry.getKey());
                        break;
                    }
                }
            }

            @Override
            public void onDatagramReceived(byte[] sourceMac, byte[] payload) {
                String macStr = formatMac(sourceMac);
                Peer peer = peers.get(macStr);
                int sourceIp;
                // Unknown senders, and peers stored with IP 0, get an address built from MAC bytes
                // 2 to 5, high byte first. This reverses trackWsPeer: MAC 02:77:0A:00:00:05 gives
                // 0x0A000005.
                if (peer != null && peer.ip != 0) {
                    sourceIp = peer.ip;
                } else {
                    sourceIp = ((sourceMac[2] & 0xFF) << 24) | ((sourceMac[3] & 0xFF) << 16) |
                               ((sourceMac[4] & 0xFF) << 8) | (sourceMac[5] & 0xFF);
                }

                if (RoamNativeBridge.isLoaded()) {
                    try {
                        // Postoffice datagrams carry no port, so native code always sees them as
                        // coming from DEFAULT_GAME_PORT.
                        nativeRoamReceive(sourceIp, DEFAULT_GAME_PORT, payload);
                    } catch (Throwable t) {
                        Log.d(TAG, "nativeRoamReceive: " + t.getMessage());
                    }
                }
            }
        });
    }

    public static AdhocRoamClient getInstance() { return INSTANCE; }

    public boolean isConnected() { return running.get() && adhocConnected.get(); }
    public boolean isRacing() { return racingActive.get(); }
    public void setRacing(boolean v) { racingActive.set(v); }
    public String getServerHost() { return serverHost; }
    public String getRoomName() { return roomName; }
    public String getConnectionStatus() { return connectionStatus; }
    
    public int getTotalServerPlayers() { return apiClient.getTotalServerPlayers(); }
    public int getTotalRoamPlayers() { return apiClient.getTotalRoamPlayers(); }
    public int getTotalOnlinePlayers() { return apiClient.getTotalOnlinePlayers(); }
    public int getRoomRoamPlayers() { return apiClient.getRoomRoamPlayers(); }
    
    public int getPeerCount() { return peers.size(); }
    public Map<String, Peer> getPeers() { return peers; }
    /**
     * Any mode other than MODE_WSS reports the adhoc label.
     */
    public String getActiveModeName() { return activeMode == MODE_WSS ? "WebSocket (WSS)" : "Prometheus Adhoc"; }

    /**
     * Uses the saved ghost-mode option when the caller gives none.
     */
    public synchronized void start(Context context, String host, String room, String playerName) {
        start(context, host, room, playerName, GameOptions.isGhostModeEnabled(context));
    }

    /**
     * Synchronized with stop, so a restart cannot interleave with teardown. context must be
     * non-null, because getOrCreateVirtualMac reads preferences from it.
     */
    public synchronized void start(Context context, String host, String room, String playerName, boolean ghostMode) {
        QuickChatManager.setContext(context);
        this.appContext = context != null ? context.getApplicationContext() : null;
        switchClient.setContext(this.appContext);
        this.ghostMode = ghostMode;
        
        // A running session is kept only when host, room and player name, as passed, equal the
        // stored values; any difference stops it and starts again. Ghost mode and the contexts
        // above are updated in both cases.
        if (running.get()) {
            if (Objects.equals(host, this.serverHost) && Objects.equals(room, this.roomName)
                    && Objects.equals(playerName, this.playerName)) {
                return; // already running with same settings
            }
            stop();
        }
        
        // A null or blank host falls back to the saved roam server. A null room falls back to the
        // saved room, while an empty room stays empty.
        this.serverHost = (host != null && !host.trim().isEmpty()) ? host.trim() : GameOptions.roamServer(context);
        this.roomName = room != null ? room.trim() : GameOptions.roamRoom(context);
        
        String name = playerName;
        // A missing or blank name, or "Racer" in any case, is replaced by the name found in the
        // savegame. If that is blank too, the name ends as "Racer".
        if (name == null || name.trim().isEmpty() || "Racer".equalsIgnoreCase(name)) {
            name = GameOptions.detectSavegamePlayerName();
        }
        this.playerName = (name != null && !name.trim().isEmpty()) ? name.trim() : "Racer";
        
        // Load or create the persistent virtual MAC address
        this.localMac = getOrCreateVirtualMac(context);
        
        NetLog.init(context);
        NetLog.step(TAG, "Starting Adhoc Roam: Server=" + this.serverHost + 
                ", Room=" + this.roomName + ", Name=" + this.playerName + ", Ghost=" + ghostMode +
                ", MAC=" + formatMac(this.localMac));
        
        // Set before any worker starts, because the backend thread and the tick loop exit at once
        // while it is false.
        running.set(true);
        peers.clear();
        connectionStatus = "connecting to " + this.serverHost + "...";
        Log.i(TAG, "Starting Adhoc Roam: Server=" + this.serverHost + " Room=" + this.roomName + 
                " Name=" + this.playerName + " Ghost=" + ghostMode + " MAC=" + formatMac(this.localMac));

        // The host alone decides the backend, and activeMode is set before any packet can be
        // routed.
        boolean isWss = ServerApiClient.isWsHost(this.serverHost);
        activeMode = isWss ? MODE_WSS : MODE_ADHOC;
        NetLog.step(TAG, "Backend selected: " + (isWss ? "WebSocket Virtual Switch (WSS)" : "Prometheus Adhoc"));
        
        // Configured at once, so native state is ready at tick 0
        configureNativeRoam(isWss ? VIRTUAL_SWITCH_IP : 0);

        // The backend is acquired on its own thread
        backendSelectorThread = new Thread(() -> {
            synchronized (AdhocRoamClient.this) {
                // If stop ran before this thread got the lock, or a later start replaced it, no
                // backend is started.
                if (!running.get() || backendSelectorThread != Thread.currentThread()) return;

                Log.i(TAG, "Backend selected for " + serverHost + ": " + (isWss ? "WebSocket Virtual Switch (WSS)" : "Prometheus Adhoc"));
                if (isWss) {
                    // For WSS the online bridge starts before the switch client, then the
                    // player-count poller. The adhoc path needs only the postoffice client, given
                    // the persistent MAC.
                    onlineBridge.start();
                    switchClient.start(serverHost, this.playerName);
                    startPlayersPollerThread();
                } else {
                    postofficeClient.start(serverHost, roomName, this.playerName, localMac);
                }
            }
        }, "BackendSelector");
        backendSelectorThread.start();
        
        // The tick loop starts at once without waiting for the backend thread, so early ticks run
        // before any connection exists.
        startRoamTickThread();
    }

    public synchronized void stop() {
        // getAndSet lets teardown run once per session; a second call, or a call before start,
        // returns here.
        if (!running.getAndSet(false)) return;
        Log.i(TAG, "Stopping Adhoc Roam client");
        NetLog.step(TAG, "Stopping Adhoc Roam client");
        connectionStatus = "disconnected";
        // running is already false, so both worker loops end at their next check. The interrupts
        // below cut short any sleep in progress.
        switchClient.stop();
        onlineBridge.stop();
        postofficeClient.stop();
        
        if (playersPollerThread != null) try { playersPollerThread.interrupt(); } catch (Exception ignore) {}
        if (roamTickThread != null) try { roamTickThread.interrupt(); } catch (Exception ignore) {}
        
        // Each peer is closed before the map is cleared, and the racing and connection flags are
        // reset so the getters report an idle client.
        for (Peer peer : peers.values()) {
            peer.close();
        }
        peers.clear();
        racingActive.set(false);
        adhocConnected.set(false);
    }

    private void configureNativeRoam(int serverVip) {
        if (RoamNativeBridge.isLoaded()) {
            try {
                String peersCsv = (serverVip == 0) ? "127.0.0.1:" + LOCAL_RELAY_PORT : "";
                NetLog.step(TAG, "nativeRoamConfigure: Room=" + roomName + ", Name=" + playerName + 
                        ", Peers='" + peersCsv + "', Hub=" + (serverVip != 0 ? NetLog.ipStr(serverVip) : "none"));
                nativeRoamConfigure(roomName, playerName, peersCsv, ghostMode, serverVip);
            } catch (Throwable t) {
                Log.d(TAG, "nativeRoamConfigure: " + t.getMessage());
                NetLog.fail(TAG, "nativeRoamConfigure error: " + t.getMessage(), t);
            }
        }
    }

    private void startRoamTickThread() {
        // Without the native library, no tick thread is started.
        if (!RoamNativeBridge.isLoaded()) return;
        roamTickThread = new Thread(() -> {
            while (running.get()) {
                try {
                    nativeRoamTick();
                    Thread.sleep(50); // 20 Hz tick
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable t) {
                    try { Thread.sleep(50); } catch (Exception ignore) { break; }
                }
            }
        }, "RoamTickWorker");
        // As a daemon, this thread does not keep the JVM alive.
        roamTickThread.setDaemon(true);
        roamTickThread.start();
    }

    public boolean isDisplayLogsEnabled() {
        return appContext != null && GameOptions.isDisplayLogsEnabled(appContext);
    }

    private void startPlayersPollerThread() {
        playersPollerThread = new Thread(() -> {
            while (running.get()) {
                if (isDisplayLogsEnabled()) {
                    pollServerPlayers();
                }
                // Fifty 100 ms naps give one poll about every 5 seconds, while stop is still
                // noticed within about 100 ms. stop's interrupt ends this poller, even when a new
                // session has set running again.
                for (int i = 0; i < 50 && running.get(); i++) {
                    try { Thread.sleep(100); } catch (InterruptedException stopped) { return; }
                }
            }
        }, "PlayersPoller");
        playersPollerThread.setDaemon(true);
        playersPollerThread.start();
    }

    public void pollServerPlayers() {
        // Does nothing unless log display is enabled, which also needs a stored application
        // context.
        if (!isDisplayLogsEnabled()) return;
        apiClient.pollServerPlayers(serverHost, roomName, null);
    }

    public void queryServerPlayers(Context context, Runnable onComplete) {
        // When log display is off, the callback still runs at once on the caller's thread, so
        // anyone waiting on it is always released.
        if (!GameOptions.isDisplayLogsEnabled(context)) {
            if (onComplete != null) onComplete.run();
            return;
        }
        apiClient.queryServerPlayers(context, onComplete);
    }

    private void handleNativeSend(int ip, int port, byte[] data) {
        NetLog.i(TAG, "Native sending to " + NetLog.ipStr(ip) + ":" + port + 
                " (len=" + (data != null ? data.length : 0) + 
                ", hex=" + NetLog.hexPreview(data, 16) + ")");
        
        // In WSS mode the destination IP and port from native code are kept. In adhoc mode they
        // are ignored, and the payload goes to every postoffice peer.
        if (activeMode == MODE_WSS) {
            sendWebSocketDgram(ip, port, data);
        } else {
            postofficeClient.broadcastToPeers(data);
        }
    }

    public synchronized void sendWebSocketDgram(int dstIp, int dstPort, byte[] data) {
        switchClient.sendDgram(dstIp, dstPort, data);
    }

    public synchronized void broadcastToAdhocPeers(byte[] data) {
        if (!running.get() || data == null || data.length == 0) return;
        // A WSS broadcast is sent twice on the game port: once to the hub address, and once to -1,
        // the address with all 32 bits set.
        if (activeMode == MODE_WSS) {
            switchClient.sendDgram(VIRTUAL_SWITCH_IP, DEFAULT_GAME_PORT, data);
            switchClient.sendDgram(-1, DEFAULT_GAME_PORT, data);
        } else {
            postofficeClient.broadcastToPeers(data);
        }
    }

    /**
     * Builds the peer key from the sender's IP as bytes 02 and 77 followed by the four IP bytes,
     * high byte first; IP 0x0A000005 gives 02:77:0A:00:00:05. An existing entry only gets lastSeen
     * refreshed. A new one is named "Player" with NAT port 0.
     */
    private void trackWsPeer(int ip) {
        // Compute matching MAC derived from IP
        String macStr = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                0x02, 0x77,
                (ip >> 24) & 0xFF,
                (ip >> 16) & 0xFF,
                (ip >> 8) & 0xFF,
                ip & 0xFF);
        Peer peer = peers.get(macStr);
        if (peer != null) {
            peer.lastSeen = System.currentTimeMillis();
        } else {
            byte[] mac = new byte[]{
                0x02, 0x77,
                (byte) ((ip >> 24) & 0xFF),
                (byte) ((ip >> 16) & 0xFF),
                (byte) ((ip >> 8) & 0xFF),
                (byte) (ip & 0xFF)
            };
            peers.put(macStr, new Peer("Player", mac, ip, 0));
        }
    }

    /**
     * Adds nothing to the net Peer type; it gives the peers map and getPeers a value type nested
     * in this client.
     */
    public static class Peer extends io.ixralia.dorneren.net.Peer {
        public Peer(String name, byte[] mac, int ip, int natPort) {
            super(name, mac, ip, natPort);
        }
    }

    /**
     * Reads the MAC saved as 12 hex digits under "virtual_mac". Each pair is parsed base 16 and
     * narrowed to a byte, so "FE" becomes -2. A wrong length or non-hex text falls through to
     * making a new MAC, which overwrites the stored one.
     */
    private byte[] getOrCreateVirtualMac(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("dorneren_adhoc", Context.MODE_PRIVATE);
        String macStr = prefs.getString("virtual_mac", null);
        if (macStr != null && macStr.length() == 12) {
            try {
                byte[] mac = new byte[6];
                for (int i = 0; i < 6; i++) {
                    mac[i] = (byte) Integer.parseInt(macStr.substring(i * 2, i * 2 + 2), 16);
                }
                return mac;
            } catch (Exception ignore) {}
        }
        
        byte[] mac = new byte[6];
        new SecureRandom().nextBytes(mac);
        // For example, a random first byte 0x3D becomes 0x3C | 0x02 = 0x3E: the low bit is cleared
        // and the next bit is set.
        mac[0] = (byte) ((mac[0] & 0xFE) | 0x02); // Locally administered unicast MAC
        
        StringBuilder sb = new StringBuilder();
        // %02X prints a negative byte as its unsigned value, so -2 is stored as "FE", which the
        // parse above reads back.
        for (byte b : mac) sb.append(String.format("%02X", b));
        prefs.edit().putString("virtual_mac", sb.toString()).apply();
        return mac;
    }

    private static String formatMac(byte[] mac) {
        // A null array or one shorter than six bytes gives a fixed zero string instead of
        // throwing; bytes past the sixth are ignored.
        if (mac == null || mac.length < 6) return "00:00:00:00:00:00";
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
    }
}
