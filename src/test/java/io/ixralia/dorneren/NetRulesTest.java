/*
 * Checks the network rules through their static entry points, and the asynchronous parts through
 * real loopback sockets, the network log and toasts. Callbacks fill a blocking queue that each
 * check polls with a timeout, and the log and toast checks go through TestSupport.await, which
 * idles the main looper between tries.
 */
package io.ixralia.dorneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.ixralia.dorneren.net.EahubClassicOnline;
import io.ixralia.dorneren.net.NetLog;
import io.ixralia.dorneren.net.QuickChatManager;
import io.ixralia.dorneren.net.ServerApiClient;
import io.ixralia.dorneren.net.VirtualSwitchClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules that pick a backend and a URL, the classic probe, the switch's error path and quick chat. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void serverStringsChooseTheBackendAndTheHttpBase() {
        // Each of these must count as a WebSocket switch host, with a scheme, with a port or with
        // neither.
        for (String ws : new String[]{"ws://adhoc.x", "https://h", "my-switch.net", "adhoc.x:8080", "adhoc.dorneren.org"}) {
            assertTrue(ws, ServerApiClient.isWsHost(ws));
        }
        // These must not count: the eahub names, other adhoc. hosts, a postoffice. host, and hosts
        // on 27312 or 27313, the ports AdhocServer listens on.
        for (String adhoc : new String[]{"eahub.eu", "adhoc.eahub.eu", "adhoc.example.org", "127.0.0.1:27312", "h:27313", "postoffice.x"}) {
            assertFalse(adhoc, ServerApiClient.isWsHost(adhoc));
        }
        assertEquals("https://h", ServerApiClient.getHttpBaseUrl("wss://h"));
        assertEquals("http://h:8080", ServerApiClient.getHttpBaseUrl("ws://h:8080/switch"));
        assertEquals("http://h", ServerApiClient.getHttpBaseUrl("http://h:80"));
        assertEquals("https://h:8443", ServerApiClient.getHttpBaseUrl("h:8443"));
        assertEquals("https://adhoc.eahub.eu", ServerApiClient.getHttpBaseUrl(" "));

        // Only a ws URL asks for the local bridge; a blank string, an eahub name in any case and a
        // plain adhoc host:port do not.
        assertFalse(EahubClassicOnline.shouldUseLocalBridge(" "));
        assertFalse(EahubClassicOnline.shouldUseLocalBridge("EAHUB.eu"));
        assertFalse(EahubClassicOnline.shouldUseLocalBridge("127.0.0.1:27312"));
        assertTrue(EahubClassicOnline.shouldUseLocalBridge("ws://127.0.0.1:8080"));
    }

    @Test
    public void roomHashIgnoresCaseAndWhitespace() {
        // Whitespace alone hashes to 0. Whitespace and case are stripped before hashing, so "
        // Night Run\n" equals "nightrun", while "ab" against "ba" shows that order still counts.
        assertEquals(0, ServerApiClient.roomHash(" \t"));
        assertEquals(ServerApiClient.roomHash("nightrun"), ServerApiClient.roomHash(" Night Run\n"));
        assertNotEquals(0, ServerApiClient.roomHash("a"));
        assertNotEquals(ServerApiClient.roomHash("ab"), ServerApiClient.roomHash("ba"));
    }

    @Test
    public void classicProbeFallsBackToTheLobbyAndLogsTheMode() throws Exception {
        BlockingQueue<Boolean> outcome = new ArrayBlockingQueue<>(2);
        // Only the lobby port listens here, so a TRUE result means the probe accepted the lobby
        // after the other port failed, as the log check below expects.
        try (ServerSocket lobby = new ServerSocket(EahubClassicOnline.PORT_LOBBY, 5, InetAddress.getByName("127.0.0.1"))) {
            EahubClassicOnline.probeAsync("127.0.0.1", outcome::add);
            assertEquals(Boolean.TRUE, outcome.poll(10, TimeUnit.SECONDS));
        }
        EahubClassicOnline.probeAsync("127.0.0.1", outcome::add);
        assertEquals(Boolean.FALSE, outcome.poll(10, TimeUnit.SECONDS));
        EahubClassicOnline.logStartup(ctx, "eahub.eu", true);
        // The log is read in a loop because its entries may land after the callbacks. It must name
        // the failed port, the accepted port, and the classic mode with its server.
        TestSupport.await("probe and mode in the network log", () -> {
            String log = NetLog.getFullLogText(ctx);
            return log.contains("Classic probe failed: 127.0.0.1:20920") && log.contains("Classic probe OK: 127.0.0.1:20922")
                    && log.contains("Online mode: classic-eahub (direct TCP) | server=eahub.eu");
        });
    }

    @Test
    public void unreachableSwitchReportsWhy() throws Exception {
        BlockingQueue<String> reasons = new ArrayBlockingQueue<>(2);
        VirtualSwitchClient client = new VirtualSwitchClient();
        client.setListener(new VirtualSwitchClient.SwitchListener() {
            @Override public void onConnected(int vip) {}
            @Override public void onDisconnected(String reason) { reasons.add(reason); }
            @Override public void onPeersCountUpdated(int count) {}
            @Override public void onDatagramReceived(int srcIp, int srcPort, byte[] data) {}
        });
        // freePort closes its socket before returning, so nothing listens on that port and the
        // connect is refused.
        client.start("ws://127.0.0.1:" + TestSupport.freePort(), "Alice");
        assertEquals("Connection refused", reasons.poll(10, TimeUnit.SECONDS));
        // A send after the failure must not fire a second onDisconnected, so the 200 ms poll
        // expects nothing.
        client.sendDgram(-1, 47210, new byte[]{1});
        assertEquals(null, reasons.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void quickChatMessagesShowTheGroupOrThePhrase() {
        QuickChatManager.setContext(ctx);
        QuickChatManager.onQuickChatReceived("{\"group\":3}");
        TestSupport.await("group toast", () -> "Chat Race (\u2190):\n\u2191 Race?  |  \u2192 Join my race!  |  \u2193 gg  |  \u2190 One more?"
                .equals(ShadowToast.getTextOfLatestToast()));
        // An index with a sender name toasts the name and the quoted phrase; index 9 is expected
        // to read Wait up!.
        QuickChatManager.onQuickChatReceived("{\"p\":9,\"name\":\"Bob\"}");
        TestSupport.await("phrase toast", () -> "Bob: \"Wait up!\"".equals(ShadowToast.getTextOfLatestToast()));
        // Indices -1 and 16, and text that is not JSON, are expected to show nothing, so the
        // latest toast must stay Bob's.
        QuickChatManager.onQuickChatReceived("{\"p\":-1}");
        QuickChatManager.onQuickChatReceived("{\"p\":16}");
        QuickChatManager.onQuickChatReceived("not json");
        TestSupport.await("no new toast", () -> true);
        assertEquals("Bob: \"Wait up!\"", ShadowToast.getTextOfLatestToast());
    }
}
