/*
 * Drives AdhocRoamClient against a local AdhocServer, with the test playing a second room member
 * over raw sockets. The first test joins Alice to the room. It then logs Bob in on the adhocctl
 * port, registers him on the postoffice port and checks UDP in both directions. A datagram sent to
 * the client's local relay port must reach Bob's postoffice stream behind a 14-byte header, and a
 * framed reply from Bob must come out as a datagram on the game port. The second test replaces the
 * stub with a bare listener to check the idle ping and how a dropped connection is reported.
 */
package io.ixralia.dorneren;

import static io.ixralia.dorneren.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubs.AdhocServer;

/** Roam over the adhoc stand-in: adhocctl for the room, postoffice for the game's UDP. */
@RunWith(RobolectricTestRunner.class)
public class AdhocRoamTest {
    /**
     * Bob's six-byte MAC, used in both his login and his postoffice registration so the client can
     * address him.
     */
    private static final byte[] BOB_MAC = {2, 0, 0, 0, 0, 0x42};
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AdhocServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test; stop() stops the singleton client before closing it, so no
        // connection outlives the test.
        server = new AdhocServer();
    }

    @After
    public void stop() throws Exception {
        AdhocRoamClient.getInstance().stop();
        server.close();
    }

    @Test
    public void roamJoinsTheRoomTracksPeersAndRelaysTheGamesUdp() throws Exception {
        // The roam address is read back through GameOptions.roamServer below, so the stored online
        // server is what steers the connection.
        GameOptions.set(ctx, GameOptions.ONLINE_SERVER, "127.0.0.1:27312");
        AdhocRoamClient roam = AdhocRoamClient.getInstance();
        roam.start(ctx, GameOptions.roamServer(ctx), "Docks", "Alice");
        await("room joined", roam::isConnected);
        // The game's UDP is relayed only once the postoffice connection is registered.
        await("postoffice registered", () -> ShadowLog.getLogsForTag("AdhocPostoffice").stream()
                .anyMatch(l -> l.msg.startsWith("Postoffice PDP registered")));
        assertEquals("Prometheus Adhoc", roam.getActiveModeName());

        // The game socket binds the game port on loopback so it receives whatever the client
        // relays to the game.
        try (Socket ctl = new Socket("127.0.0.1", AdhocServer.ADHOCCTL_PORT);
             Socket po = new Socket("127.0.0.1", AdhocServer.POSTOFFICE_PORT);
             DatagramSocket game = new DatagramSocket(AdhocRoamClient.DEFAULT_GAME_PORT, InetAddress.getByName("127.0.0.1"))) {
            OutputStream ctlOut = ctl.getOutputStream();
            // The name is zero-padded to a fixed 128 bytes; with the leading byte, the MAC and
            // nine ASCII bytes the first packet is 1 + 6 + 128 + 9 = 144 bytes.
            byte[] name = Arrays.copyOf("Bob".getBytes(StandardCharsets.UTF_8), 128);
            ctlOut.write(ByteBuffer.allocate(144).put((byte) 1).put(BOB_MAC).put(name).put("NFSU2REVV".getBytes(StandardCharsets.US_ASCII)).array());
            // The second packet is leading byte 2 and the room name zero-padded to 8 bytes,
            // placing Bob in the same room as Alice.
            ctlOut.write(ByteBuffer.allocate(9).put((byte) 2).put(Arrays.copyOf("Docks".getBytes(StandardCharsets.US_ASCII), 8)).array());
            ctlOut.flush();
            // 4 + 6 + 2 + 2 = 14 bytes of fields in little-endian order, zero-padded to 24.
            po.getOutputStream().write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0).put(BOB_MAC).putShort((short) 0).putShort((short) AdhocRoamClient.DEFAULT_GAME_PORT).array());
            await("Bob as a peer", () -> roam.getPeers().values().stream().anyMatch(p -> p.name.equals("Bob")));

            byte[] lap = "lap 1".getBytes(StandardCharsets.US_ASCII);
            try (DatagramSocket sender = new DatagramSocket()) {
                // The datagram goes to the client's local relay port, as the game's own traffic
                // would.
                sender.send(new DatagramPacket(lap, lap.length, InetAddress.getByName("127.0.0.1"), AdhocRoamClient.LOCAL_RELAY_PORT));
            }
            // A bounded wait makes a missing relay fail the test instead of hanging it.
            po.setSoTimeout(8000);
            DataInputStream poIn = new DataInputStream(po.getInputStream());
            byte[] head = new byte[14];
            poIn.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            // The mask reads the port as unsigned, so ports above 32767 still compare correctly.
            assertEquals(AdhocRoamClient.DEFAULT_GAME_PORT, h.getShort(6) & 0xFFFF);
            assertEquals(lap.length, h.getInt(10));
            byte[] got = new byte[lap.length];
            poIn.readFully(got);
            assertArrayEquals(lap, got);

            byte[] overtake = "overtake".getBytes(StandardCharsets.US_ASCII);
            // Bob's reply reuses the first six header bytes he received and the same layout: short
            // 0, game port, payload length, then the payload.
            po.getOutputStream().write(ByteBuffer.allocate(14 + overtake.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put(Arrays.copyOf(head, 6)).putShort((short) 0).putShort((short) AdhocRoamClient.DEFAULT_GAME_PORT)
                    .putInt(overtake.length).put(overtake).array());
            game.setSoTimeout(8000);
            DatagramPacket in = new DatagramPacket(new byte[64], 64);
            game.receive(in);
            assertEquals("overtake", new String(in.getData(), 0, in.getLength(), StandardCharsets.US_ASCII));
        }
        // Closing Bob's sockets at the end of the try block must drop him from the peer list.
        await("Bob gone", () -> roam.getPeers().values().stream().noneMatch(p -> p.name.equals("Bob")));
    }

    @Test
    public void aSilentRoomGetsPingsAndACloseIsReportedAndRetriedLater() throws Exception {
        // Closing the stub frees the adhocctl port for a bare listener that never answers.
        server.close();
        try (ServerSocket adhocctl = new ServerSocket(AdhocServer.ADHOCCTL_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            AdhocRoamClient roam = AdhocRoamClient.getInstance();
            roam.start(ctx, "127.0.0.1:27312", "Docks", "Alice");
            adhocctl.setSoTimeout(8000);
            try (Socket member = adhocctl.accept()) {
                // This timeout must exceed the client's idle interval before it pings.
                member.setSoTimeout(35_000);
                DataInputStream in = new DataInputStream(member.getInputStream());
                // The client's two join packets, 144 + 9 bytes as Bob sent them, are skipped.
                in.readFully(new byte[144 + 9]);
                // The next byte must be a single zero.
                assertEquals("a ping while the server says nothing", 0, in.read());
            }
            // Closing the member socket must surface as an error status.
            await("the close reported", () -> roam.getConnectionStatus().startsWith("error: "));
            adhocctl.setSoTimeout(3000);
            // No new connection may arrive within three seconds, so the client does not reconnect
            // at once.
            assertThrows(SocketTimeoutException.class, adhocctl::accept);
        }
    }
}
