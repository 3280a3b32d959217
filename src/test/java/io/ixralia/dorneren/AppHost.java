/*
 * Starts the launcher under Robolectric the way a device would and prints what a user would see,
 * steered by system properties. Options are written first, then the launcher is built and its text
 * rows are printed. A tap either leads into a game session, printed by printSession, or leaves a
 * dialog or toast that is printed before the screen.
 */
package io.ixralia.dorneren;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The app's start in Robolectric, its host here (not part of the test run): creates LauncherActivity
 * as Android does and prints the screen row by row. With -Dtap="row title" it taps that row first
 * and prints what then shows: a dialog, a toast, or the game session's overlay and roam status.
 * -Dserver sets the online server and -Dlogs the Display Logs mode (off, compact, full) before.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() {
        String server = System.getProperty("server", "");
        // Only non-empty properties overwrite the stored options, so an unset one leaves earlier
        // choices in place.
        if (!server.isEmpty()) GameOptions.set(RuntimeEnvironment.getApplication(), GameOptions.ONLINE_SERVER, server);
        String logs = System.getProperty("logs", "");
        if (!logs.isEmpty()) GameOptions.set(RuntimeEnvironment.getApplication(), GameOptions.DISPLAY_LOGS, logs);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits until the players line has been answered, so the printed screen is settled.
        TestSupport.await("players line", () -> !TestSupport.row(launcher, "Players online").getText().toString().endsWith("not asked yet"));
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            TestSupport.row(launcher, tap).performClick();
            // One idle second lets the click's posted work, such as showing a dialog, run.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            // A started activity means the tap opened a game session; that session is printed
            // instead of the launcher screen.
            if (next != null) {
                printSession(next);
                return;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ShadowAlertDialog d = shadowOf((AlertDialog) dialog);
                System.out.println("[dialog] " + d.getTitle());
                if (d.getMessage() != null) System.out.println(d.getMessage());
                // Items are listed only for dialogs that have a list view.
                if (((AlertDialog) dialog).getListView() != null) for (CharSequence item : d.getItems()) System.out.println("  - " + item);
            }
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("[screen] " + launcher.getTitle());
        ViewGroup content = launcher.findViewById(android.R.id.content);
        // The row list is taken as the first child of the content's first child, and every row is
        // read as a TextView.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) System.out.println(((TextView) list.getChildAt(i)).getText());
    }

    private static void printSession(Intent intent) {
        ActivityController<GameSessionActivity> session = Robolectric.buildActivity(GameSessionActivity.class, intent).setup();
        // Focus plus three idle seconds let the session start and post its overlay before anything
        // is read.
        session.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // A session that is already finishing is marked as ended.
        System.out.println("[screen] game session" + (session.get().isFinishing() ? " (ended)" : ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        }
        // The overlay is the application's latest popup window, printed only while it shows.
        PopupWindow overlay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (overlay != null && overlay.isShowing()) {
            System.out.println("[overlay]\n" + ((TextView) overlay.getContentView()).getText());
        }
        AdhocRoamClient roam = AdhocRoamClient.getInstance();
        System.out.println("[roam] " + roam.getActiveModeName() + ", " + roam.getConnectionStatus() + ", peers " + roam.getPeerCount());
        // Tearing the session down also disconnects the roam client, as GameSessionTest checks.
        session.pause().stop().destroy();
    }
}
