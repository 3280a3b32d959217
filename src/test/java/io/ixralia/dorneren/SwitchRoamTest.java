/*
 * Runs AdhocRoamClient against a local SwitchServer, with a second VirtualSwitchClient playing
 * another member of the room. Each test starts a fresh server on a free port and sets the roam
 * room and full logging first. Teardown stops the roam client, then the second client, then the
 * server. Listener callbacks come on other threads, so their results go into atomic or
 * copy-on-write holders, and each check waits through TestSupport.await.
 */
package io.ixralia.dorneren;

import static io.ixralia.dorneren.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import io.ixralia.dorneren.net.VirtualSwitchClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.SwitchServer;

/** Roam, the online bridge and player counts over the switch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwitchRoamTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private SwitchServer server;
    private String url;
    private final VirtualSwitchClient other = new VirtualSwitchClient();
    private final AtomicInteger otherVip = new AtomicInteger();
    /**
     * Holds the source IP and port of each datagram the second client gets, matched by index with
     * otherPayloads.
     */
    private final List<int[]> otherGot = new CopyOnWriteArrayList<>();
    private final List<byte[]> otherPayloads = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startSwitch();
        url = "ws://127.0.0.1:" + server.getListeningPort();
        GameOptions.setRoamRoom(ctx, "Docks");
        GameOptions.set(ctx, GameOptions.DISPLAY_LOGS, "full");
        other.setContext(ctx);
        other.setListener(new VirtualSwitchClient.SwitchListener() {
            @Override public void onConnected(int vip) { otherVip.set(vip); }
            @Override public void onDisconnected(String reason) {}
            @Override public void onPeersCountUpdated(int count) {}
            @Override public void onDatagramReceived(int srcIp, int srcPort, byte[] data) {
                otherGot.add(new int[]{srcIp, srcPort});
                otherPayloads.add(data);
            }
        });
    }

    @After
    public void stop() {
        AdhocRoamClient.getInstance().stop();
        other.stop();
        server.stop();
    }

    @Test
    public void roamGetsAVirtualIpCountsTheRoomAndTradesDatagrams() {
        AdhocRoamClient roam = AdhocRoamClient.getInstance();
        roam.start(ctx, url, "Docks", "Alice");
        await("switch connection", roam::isConnected);
        assertEquals("WebSocket (WSS)", roam.getActiveModeName());
        // The server sends a room's count on every join, so Alice alone reads 1, and Bob's join
        // gives 2 only if both are in the same room.
        await("room count 1", () -> roam.getRoomRoamPlayers() == 1);

        other.start(url, "Bob");
        await("second client", () -> otherVip.get() != 0);
        await("room count 2", () -> roam.getRoomRoamPlayers() == 2);

        byte[] hello = "race?".getBytes(StandardCharsets.US_ASCII);
        // Destination -1 reaches every other client in the sender's room. The roam client is
        // expected to add Bob as a peer from the source IP the server fills in.
        other.sendDgram(-1, AdhocRoamClient.DEFAULT_GAME_PORT, hello);
        await("peer from datagram", () -> roam.getPeers().values().stream().anyMatch(p -> p.ip == otherVip.get()));

        AdhocRoamClient.onNativeSend(otherVip.get(), AdhocRoamClient.DEFAULT_GAME_PORT, hello);
        await("datagram at the second client", () -> !otherGot.isEmpty());
        assertEquals(AdhocRoamClient.DEFAULT_GAME_PORT, otherGot.get(0)[1]);
        assertArrayEquals(hello, otherPayloads.get(0));
        // The server writes the sender's virtual IP into each relayed frame, so this is Alice's
        // address, expected to be in 10.77.0.x.
        int roamVip = otherGot.get(0)[0];
        assertEquals("10.77.0.", io.ixralia.dorneren.net.NetLog.ipStr(roamVip).substring(0, 8));

        await("player counts from /players", () -> {
            // /players counts every WebSocket client for both totals, so the poll is repeated
            // until both totals read 2.
            roam.pollServerPlayers();
            return roam.getTotalServerPlayers() == 2 && roam.getTotalRoamPlayers() == 2;
        });
        other.stop();
        await("room count back to 1", () -> roam.getRoomRoamPlayers() == 1);
    }

    @Test
    public void localBridgeTunnelsTheGamesTcpThroughTheSwitch() throws Exception {
        AdhocRoamClient roam = AdhocRoamClient.getInstance();
        roam.start(ctx, url, "Docks", "Alice");
        await("switch connection", roam::isConnected);
        try (Socket game = new Socket("127.0.0.1", 20920)) {
            game.setSoTimeout(8000);
            OutputStream out = game.getOutputStream();
            out.write("@dir addr=10.77.0.1 port=20922\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = game.getInputStream();
            byte[] reply = new byte[31];
            int n = 0;
            // TCP may split the reply, so bytes are gathered until 31 arrive or the stream ends,
            // and the 8 s timeout keeps a silent bridge from hanging the test.
            while (n < reply.length) {
                int r = in.read(reply, n, reply.length - n);
                if (r < 0) break;
                n += r;
            }
            assertEquals("@dir addr=127.0.0.1 port=20922\n", new String(reply, 0, n, StandardCharsets.US_ASCII));
        }
    }
}
