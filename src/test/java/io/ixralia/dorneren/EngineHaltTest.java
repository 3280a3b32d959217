/*
 * Checks what happens when the game engine library cannot load: pressing Play opens a session that
 * shows a "Game halted" dialog, writes a halt dump naming the cause and the GPU driver, and
 * finishes once the dialog is confirmed.
 */
package io.ixralia.dorneren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Runs in its own surefire execution, without the engine stand-in on the library path. */
@RunWith(RobolectricTestRunner.class)
public class EngineHaltTest {
    @Test
    public void sessionWhoseEngineCannotLoadLeavesAHaltDumpAndEnds() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // A loopback server and roam turned off keep the session from reaching the network.
        GameOptions.set(launcher, GameOptions.ONLINE_SERVER, "127.0.0.1");
        GameOptions.setRoamEnabled(launcher, false);
        TestSupport.row(launcher, "Play").performClick();
        // The session is built from the intent that the Play tap started.
        GameSessionActivity session = Robolectric.buildActivity(GameSessionActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game halted", shadowOf(dialog).getTitle().toString());
        // The dump is written in the background, so the test waits for it before reading.
        TestSupport.await("halt dump", () -> GameLog.getPrimaryHaltFile(session) != null);
        String dump = new String(GameLog.getHaltLogBytes(session), StandardCharsets.UTF_8);
        assertTrue(dump, dump.contains("GAME BOOT HALTED"));
        assertTrue(dump, dump.contains("Message: Game engine library could not load"));
        assertTrue(dump, dump.contains("dorneren_android"));
        assertTrue(dump, dump.contains("GPU Driver: System default"));
        // The dump must also land, non-empty, as halt_log.txt in the files directory.
        assertTrue(new File(session.getFilesDir(), "halt_log.txt").length() > 0);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handler run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.isFinishing());
    }
}
