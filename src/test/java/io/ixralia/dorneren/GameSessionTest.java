/*
 * Runs the launcher's Play tap through to a GameSessionActivity and checks what the session does
 * at start and at stop. This covers syncing the widescreen and extra-options files, starting and
 * stopping the roam client, and logging graphics details. It also covers relaying a quick chat
 * pick and drawing the compact or full overlay. play() builds each session and keeps its
 * controller, so end() can tear it down.
 */
package io.ixralia.dorneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubs.SwitchServer;

/**
 * Every test starts from a launcher with a loopback online server and roam off; tests that need
 * roam or a live server switch them on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private LauncherActivity launcher;
    /**
     * Set by play() and cleared once a test has destroyed the session itself, so end() never
     * destroys one twice.
     */
    private ActivityController<GameSessionActivity> session;

    @Before
    public void start() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        GameOptions.set(launcher, GameOptions.ONLINE_SERVER, "127.0.0.1");
        GameOptions.setRoamEnabled(launcher, false);
    }

    @After
    public void end() {
        if (session != null) session.pause().stop().destroy();
    }

    private GameSessionActivity play() {
        TestSupport.row(launcher, "Play").performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Play must start GameSessionActivity, which is then built through its full setup.
        assertEquals(GameSessionActivity.class.getName(), intent.getComponent().getClassName());
        session = Robolectric.buildActivity(GameSessionActivity.class, intent).setup();
        return session.get();
    }

    @Test
    public void playSyncsTheGameFilesAndStartsRoam() throws Exception {
        // Options for the first session: widescreen on, compact logs, three extra options off, and
        // roam on in room Docks.
        GameOptions.set(launcher, GameOptions.WIDESCREEN, "on");
        GameOptions.set(launcher, GameOptions.DISPLAY_LOGS, "compact");
        GameOptions.setExtraOption(launcher, "lap_controller", false);
        GameOptions.setExtraOption(launcher, "fixes_3d", false);
        GameOptions.setExtraOption(launcher, "opponent_controller", false);
        GameOptions.setRoamEnabled(launcher, true);
        GameOptions.setRoamRoom(launcher, "Docks");
        play();

        File scripts = new File(LauncherActivity.gameRoot(), "scripts");
        File dat = new File(scripts, "NFSUnderground2.WidescreenFix.dat");
        // The widescreen patch is written in full, and its HUD line is checked below.
        assertTrue(dat.length() >= 1000);
        String hud = new String(Files.readAllBytes(dat.toPath()));
        assertTrue(hud, hud.contains("Bank_Bar_Pos                         227.0  -184.0               -485.0  0.0"));
        String ini = new String(Files.readAllBytes(new File(scripts, "NFSU2ExtraOptionsSettings.ini").toPath()));
        // With these extra options off, the settings ini carries these lap and opponent bounds,
        // DamageFix 0 and UnlockRegionalCars 1.
        assertTrue(ini, ini.contains("[LapControllers]\nMinimum = 1\nMaximum = 10\n"));
        assertTrue(ini, ini.contains("Minimum = 1     ; OpponentControllers"));
        assertTrue(ini, ini.contains("Maximum = 3     ; OpponentControllers"));
        assertTrue(ini, ini.contains("DamageFix = 0"));
        assertTrue(ini, ini.contains("UnlockRegionalCars = 1"));

        AdhocRoamClient roam = AdhocRoamClient.getInstance();
        // The roam client takes its host from the online server and its room from the roam option.
        assertEquals("127.0.0.1", roam.getServerHost());
        assertEquals("Docks", roam.getRoomName());
        assertFalse(roam.getConnectionStatus().equals("disconnected"));
        String log = GameLog.getFullLogText(launcher);
        // The session logs graphics details, GL_VENDOR among them.
        assertTrue(log, log.contains("GL_VENDOR"));

        // Destroying the session must stop roam; session is cleared so end() skips it.
        session.pause().stop().destroy();
        session = null;
        assertEquals("disconnected", roam.getConnectionStatus());

        // A second session with widescreen off parks the patch as .hold.
        GameOptions.set(launcher, GameOptions.WIDESCREEN, "off");
        play();
        assertFalse(dat.exists());
        assertTrue(new File(scripts, "NFSUnderground2.WidescreenFix.dat.hold").length() >= 1000);
    }

    @Test
    public void quickChatPickReachesTheEngineAndComesBackAsAToast() {
        GameSessionActivity game = play();
        // Pressing the quick chat key opens a menu; the test picks a section, then a phrase.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, GameSessionActivity.QUICK_CHAT_BUTTON));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.pick("3. Drive (\u2193)");
        TestSupport.pick("Wait up!");
        // The toast must echo the chosen phrase back as the player's own line.
        TestSupport.await("quick chat toast", () -> "You: \"Wait up!\"".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Each overlay test gives the session focus and two idle seconds before reading the overlay.
     */
    private String overlayText(String mode) {
        GameOptions.set(launcher, GameOptions.DISPLAY_LOGS, mode);
        play();
        session.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return overlay();
    }

    private static String overlay() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The overlay must be the latest popup and still showing.
        assertTrue(popup.isShowing());
        return ((TextView) popup.getContentView()).getText().toString();
    }

    @Test
    public void compactOverlayShowsOneStatusBlock() {
        String text = overlayText("compact");
        // Compact mode is one line: fps with frame time, CPU, GPU and RAM, separated by " | ".
        assertTrue(text, text.matches("FPS: [0-9.]+ \\([0-9.]+ ms\\)  \\|  CPU: \\d+%  \\|  GPU: \\d+%  \\|  RAM: [0-9.]+/[0-9.]+ GB"));
    }

    @Test
    public void fullOverlayShowsEveryLineAndTheRoomsPlayers() throws Exception {
        // A local switch server lets the full overlay show a live connection and the room's player
        // count.
        SwitchServer server = TestSupport.startSwitch();
        int port = server.getListeningPort();
        try {
            GameOptions.set(launcher, GameOptions.ONLINE_SERVER, "ws://127.0.0.1:" + port);
            GameOptions.setRoamEnabled(launcher, true);
            GameOptions.setRoamRoom(launcher, "Docks");
            String text = overlayText("full");
            assertTrue(text, text.startsWith("fps: "));
            // Each poll idles one second so the overlay refreshes between checks.
            TestSupport.await("connected overlay", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                return overlay().contains("network: connected to ws://127.0.0.1:" + port + "\nplayer_online: 1 (room: \"Docks\"");
            });
            // Entries at indexes 3 to 6 of the full overlay carry CPU, GPU, the graphics backend
            // and memory.
            String[] lines = overlay().split("\n");
            assertTrue(lines[3], lines[3].matches("cpu_usage: [0-9.]+%"));
            assertTrue(lines[4], lines[4].matches("gpu_usage: \\d+%"));
            assertTrue(lines[5], lines[5].startsWith("System Vulkan, "));
            assertTrue(lines[6], lines[6].matches("memory: \\d+ MB / \\d+ MB"));
        } finally {
            session.pause().stop().destroy();
            session = null;
            server.stop();
        }
    }
}
