/*
 * Drives LauncherActivity through its rows with the TestSupport helpers tap, pick, enter and row,
 * and checks what each row stores in GameOptions and shows as text. Tests cover choice rows, the
 * online server and roam text entries, switch rows, GPU driver folders and the graphics cache
 * reset. Further tests cover log export and clearing, save backup and restore against a local
 * switch server, and the players-online line. Dialog messages are read through latestMessage,
 * which looks at the newest alert dialog.
 */
package io.ixralia.dorneren;

import static io.ixralia.dorneren.TestSupport.enter;
import static io.ixralia.dorneren.TestSupport.pick;
import static io.ixralia.dorneren.TestSupport.row;
import static io.ixralia.dorneren.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import io.ixralia.dorneren.net.VirtualSwitchClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The controller is kept so a test can pause and resume the launcher to refresh its rows.
     */
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity launcher;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        launcher = controller.get();
    }

    private static String latestMessage() {
        // String.valueOf turns a missing message into "null", so comparisons made while polling do
        // not throw.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void everyOptionRowStoresTheChosenValue() {
        for (GameOptions.Option o : GameOptions.ALL) {
            // Labels and values line up by index, so the last label must store the last value and
            // show as "title: label".
            String last = o.labels[o.labels.length - 1];
            tap(launcher, o.title);
            pick(last);
            assertEquals(o.title, o.values[o.values.length - 1], GameOptions.get(launcher, o.key));
            assertEquals(o.title + ": " + last, row(launcher, o.title).getText().toString());
        }
        // Picking EU sets region code 1, and "150 %" stores the bare number.
        tap(launcher, "Region");
        pick("EU");
        assertEquals(1, GameOptions.regionCode(launcher));
        tap(launcher, "Menu size");
        pick("150 %");
        assertEquals("150", GameOptions.get(launcher, GameOptions.MENU_BUTTON_SIZE));
    }

    @Test
    public void onlineServerRefusesInvalidEntriesAndKeepsTheStoredOne() {
        tap(launcher, "Online server");
        // A valid URL with a port is stored as entered.
        enter("ws://127.0.0.1:8080");
        assertEquals("ws://127.0.0.1:8080", GameOptions.onlineServer(launcher));

        // Blank, spaced-only, bad characters, port 0 and two colons are each refused with a toast
        // and leave the stored server unchanged.
        for (String bad : new String[]{"", "   ", "bad host!", "host:0", "a:1:2"}) {
            tap(launcher, "Online server");
            enter(bad);
            assertEquals(bad, "ws://127.0.0.1:8080", GameOptions.onlineServer(launcher));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid online server"));
        }
        assertEquals("Online server: ws://127.0.0.1:8080", row(launcher, "Online server").getText().toString());

        tap(launcher, "Roam room");
        // The room name is stored without surrounding spaces.
        enter("  Night Run ");
        assertEquals("Night Run", GameOptions.roamRoom(launcher));
        tap(launcher, "Roam crew");
        enter("Kings");
        assertEquals("Kings", GameOptions.roamCrew(launcher));
    }

    @Test
    public void switchRowsToggleRoamCheatsAndExtraOptions() {
        // One click turns Roam and Ghost mode off, so both start on.
        row(launcher, "Roam").performClick();
        assertFalse(GameOptions.isRoamEnabled(launcher));
        row(launcher, "Ghost mode").performClick();
        assertFalse(GameOptions.isGhostModeEnabled(launcher));

        // No cheat is on by default; turning Starting Cash on adds its code and shows On with its
        // subtitle.
        assertTrue(GameOptions.getActiveCheatCodes(launcher).isEmpty());
        row(launcher, "Starting Cash (+$20,000)").performClick();
        assertEquals(Arrays.asList("regmebaby"), GameOptions.getActiveCheatCodes(launcher));
        assertTrue(row(launcher, "Starting Cash (+$20,000)").getText().toString().contains("On\nStarting bank boost"));

        // Extra options and Drift tweaks start on; the reset turns Drift tweaks back on, read with
        // a false default to prove it was stored.
        row(launcher, "Extra options").performClick();
        assertFalse(GameOptions.isExtraOptionsEnabled(launcher));
        row(launcher, "Drift tweaks").performClick();
        assertFalse(GameOptions.getExtraOption(launcher, "drift_tweaks", true));
        row(launcher, "Reset extra options").performClick();
        assertTrue(GameOptions.getExtraOption(launcher, "drift_tweaks", false));
        assertEquals("Drift tweaks: On", row(launcher, "Drift tweaks").getText().toString());
    }

    @Test
    public void gpuDriverRowOffersTheDriverFoldersAndForgetsARemovedOne() {
        // Each folder under drivers in the game root is offered by its name.
        File turnip = new File(LauncherActivity.gameRoot(), "drivers/Turnip 24");
        assertTrue(turnip.mkdirs());
        tap(launcher, "GPU driver");
        pick("Turnip 24");
        assertEquals("Turnip 24", GpuDrivers.selected(launcher).name);
        assertEquals("GPU driver: Turnip 24", row(launcher, "GPU driver").getText().toString());

        // Once the folder is gone, the stored choice no longer counts.
        assertTrue(turnip.delete());
        assertNull(GpuDrivers.selected(launcher));

        tap(launcher, "GPU driver");
        // System default removes the stored preference instead of storing a value.
        pick("System default");
        assertNull(GameOptions.prefs(launcher).getString(GpuDrivers.PREF, null));
    }

    @Test
    public void graphicsCacheResetMovesTheCacheAside() {
        File cache = new File(launcher.getCacheDir(), GraphicsCache.DIRECTORY);
        assertTrue(new File(cache, "pipeline.bin").mkdirs());
        // Confirming moves the cache directory aside under a name that starts with its own name
        // plus -reset-.
        AlertDialog ask = tap(launcher, "Reset graphics cache");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.exists());
        String[] left = launcher.getCacheDir().list();
        assertTrue(Arrays.toString(left), Arrays.stream(left).anyMatch(n -> n.startsWith(GraphicsCache.DIRECTORY + "-reset-")));
    }

    @Test
    public void exportThenClearLogs() throws Exception {
        GameLog.i("Test", "marker before export");
        File log = GameLog.getPrimaryLogFile(launcher);
        // Log writes land in the background, so the marker must be in the file before export.
        TestSupport.await("log written", () -> log.exists() && GameLog.getFullLogText(launcher).contains("marker before export"));
        tap(launcher, "Export logs");
        String shown = latestMessage();
        assertTrue(shown, shown.startsWith("Game log: ") && shown.contains("DORNEREN-game.log"));
        // The exported path follows "Game log: " up to the first line break, and that copy must
        // hold the marker.
        File exported = new File(shown.substring("Game log: ".length(), shown.indexOf('\n')));
        assertTrue(new String(Files.readAllBytes(exported.toPath())).contains("marker before export"));
        assertTrue(shown, shown.contains("Network log: "));

        // Clearing removes the shared copy and restarts the log with a cleared header and without
        // the marker.
        tap(launcher, "Clear logs");
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast());
        File sharedCopy = new File(Environment.getExternalStorageDirectory(), "DORNEREN/DORNEREN-game.log");
        assertFalse(sharedCopy.exists());
        TestSupport.await("log cleared", () -> GameLog.getFullLogText(launcher).contains("=== Game Log Cleared ==="));
        assertFalse(GameLog.getFullLogText(launcher).contains("marker before export"));
    }

    @Test
    public void backUpThenRestoreBringsBackTheSaveAndAnUnknownKeyphraseIsRefused() throws Exception {
        SwitchServer server = TestSupport.startSwitch();
        try {
            GameOptions.set(launcher, GameOptions.ONLINE_SERVER, "ws://127.0.0.1:" + server.getListeningPort());
            // A profile file in the save folder gives the backup something to send.
            File profile = new File(GameOptions.saveFolder(), "Alice/Alice");
            assertTrue(profile.getParentFile().mkdirs());
            Files.write(profile.toPath(), "career v1".getBytes());

            // Five rounds, each one an empty keyphrase refused with 401 followed by a valid one
            // accepted.
            for (int i = 0; i < 5; i++) {
                tap(launcher, "Back up save");
                enter("");
                TestSupport.await("backup refused", () -> latestMessage().equals("Server rejected backup with status 401"));
                tap(launcher, "Back up save");
                enter("open sesame");
                // The keyphrase prompt stays the latest dialog until the server's answer replaces
                // it.
                TestSupport.await("backup answered", () -> !latestMessage().equals("Keyphrase"));
                assertEquals("Save backed up.", latestMessage());
            }

            // Changing the profile after the backup shows that restore brings back the saved
            // content.
            Files.write(profile.toPath(), "career v2, changed".getBytes());
            tap(launcher, "Restore save");
            enter("open sesame");
            TestSupport.await("restore done", () -> latestMessage().equals("Save restored."));
            assertEquals("career v1", new String(Files.readAllBytes(profile.toPath())));

            // A keyphrase with no backup gets the not-found message.
            tap(launcher, "Restore save");
            enter("nobody");
            TestSupport.await("restore refused", () -> latestMessage().equals("No cloud save found for this keyphrase"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void playersOnlineLineShowsTheServersCounts() throws Exception {
        SwitchServer server = TestSupport.startSwitch();
        int port = server.getListeningPort();
        // A second client named Bob connects, so the server counts one player.
        VirtualSwitchClient racer = new VirtualSwitchClient();
        try {
            racer.start("ws://127.0.0.1:" + port, "Bob");
            GameOptions.set(launcher, GameOptions.ONLINE_SERVER, "ws://127.0.0.1:" + port);
            // Pausing and resuming is how the test makes the launcher refresh its rows from the
            // current options.
            controller.pause().resume();
            // With Display Logs off, the line only hints at how to see the counts.
            assertEquals("Players online: shown with Display Logs on", row(launcher, "Players online").getText().toString());
            GameOptions.set(launcher, GameOptions.DISPLAY_LOGS, "compact");
            String expected = "Players online: ws://127.0.0.1:" + port + ": server 1, roam 1";
            // Each poll resumes the launcher again until the line shows both counts for this port.
            TestSupport.await("players line", () -> {
                controller.pause().resume();
                return row(launcher, "Players online").getText().toString().equals(expected);
            });
        } finally {
            racer.stop();
            server.stop();
        }
    }
}
