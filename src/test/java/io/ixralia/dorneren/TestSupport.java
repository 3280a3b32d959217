package io.ixralia.dorneren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import stubs.SwitchServer;

/** Helpers the tests share: the launcher's rows, its dialogs, and waiting on other threads. */
final class TestSupport {
    private TestSupport() {}

    /** Runs the main looper until cond holds, for at most fifteen seconds. */
    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher's row whose text starts with title. */
    static TextView row(Activity launcher, String title) {
        ViewGroup content = launcher.findViewById(android.R.id.content);
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = (TextView) list.getChildAt(i);
            String text = v.getText().toString();
            if (text.equals(title) || text.startsWith(title + ":")) return v;
        }
        throw new AssertionError("no row " + title);
    }

    static AlertDialog tap(Activity launcher, String title) {
        row(launcher, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item with this label in the latest list dialog. */
    static void pick(String label) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(label)) {
                dialog.clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Types into the latest dialog's text entry and presses OK. */
    static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A switch stand-in on a free loopback port; its URL is ws://127.0.0.1:getListeningPort(). */
    static SwitchServer startSwitch() throws IOException {
        SwitchServer server = new SwitchServer(freePort());
        server.start(0, true);
        return server;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
