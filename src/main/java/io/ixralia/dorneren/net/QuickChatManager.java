/*
 * Runs a two-level quick-chat menu of sixteen canned phrases in four groups of four and passes
 * each choice to the native layer as one code, group * 4 + index. Incoming JSON events are decoded
 * back into a phrase, or into a group's full phrase list, and shown as a toast. currentContext,
 * set through setContext, is shared state: toasts appear only after it is set, and it stands in
 * when showQuickChatDialog receives a null context. Dialogs and toasts are posted to the main
 * looper, so the entry points can be called from any thread.
 */
package io.ixralia.dorneren.net;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public final class QuickChatManager {

    private static final String TAG = "QuickChatManager";
    private static volatile Context currentContext = null;

    //HI, REPLY, DRIVE, RACE
    public static final String[][] QUICK_CHAT_GROUPS = {
            {"Hey!", "Nice car!", "Thanks!", "Bye!"},
            {"Yes", "No", "Sorry!", "lol"},
            {"Follow me!", "Wait up!", "Let's go!", "Nice!"},
            {"Race?", "Join my race!", "gg", "One more?"}
    };

    /**
     * Indexed by the same group number as QUICK_CHAT_GROUPS, and its arrows match those shown
     * beside each phrase in onQuickChatReceived.
     */
    public static final String[] GROUP_NAMES = {
            "Hi (\u2191)", "Reply (\u2192)", "Drive (\u2193)", "Race (\u2190)"
    };

    public static void setContext(Context ctx) { currentContext = ctx; }
    /**
     * Passes the raw stick axes straight to the native layer, with no scaling or dead zone applied
     * here.
     */
    public static void handleRightStick(float rx, float ry) {
        RoamNativeBridge.nativeRoamStick(rx, ry);
    }

    public static void showQuickChatDialog(Context ctx) {
        if (ctx == null) ctx = currentContext;
        if (ctx == null) return;

        final Context dialogCtx = ctx;

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // Listed in group order, so the tapped index is the group number passed on.
                String[] labels = {
                        "1. Hi (\u2191)", "2. Reply (\u2192)", "3. Drive (\u2193)", "4. Race (\u2190)"
                };

                new AlertDialog.Builder(dialogCtx)
                        .setTitle("Quick Chat")
                        .setItems(labels, (dialog, which) -> {
                            showGroupPhrasesDialog(dialogCtx, which);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            } catch (Exception e) {
                Log.d(TAG, "QuickChat dialog: " + e.getMessage());
            }
        });
    }

    private static void showGroupPhrasesDialog(Context ctx, int group) {
        if (group < 0 || group >= QUICK_CHAT_GROUPS.length) return;

        final String[] phrases = QUICK_CHAT_GROUPS[group];

        new AlertDialog.Builder(ctx)
                .setTitle(GROUP_NAMES[group])
                .setItems(phrases, (dialog, which) -> {
                    // Flattens the choice to one id; e.g. group 2 (Drive) with the second phrase
                    // (which 1) gives 9, "Wait up!".
                    int codeId = (group * 4) + which;
                    sendQuickChat(codeId);
                })
                .setNegativeButton("Back", (dialog, which) -> {
                    // Back rebuilds the top-level group menu.
                    showQuickChatDialog(ctx);
                })
                .show();
    }

    //A utility function to send quick chat message
    public static void sendQuickChat(int chatId) {
        // Catching Throwable means failures from the native call, Errors included, are logged
        // instead of propagating to the dialog callback.
        try {
            RoamNativeBridge.nativeRoamSay(chatId);
            Log.i(TAG, "Sent Quick Chat phrase: " + chatId);
        } catch (Throwable e) {
            Log.w(TAG, "Failed sending quick chat: " + e.getMessage());
        }
    }

    public static void onQuickChatReceived(String info) {
        if (info == null || info.isEmpty()) return;
        try {
            JSONObject json = new JSONObject(info);

            // A group key shows that group's four phrases together, and otherwise a p key is
            // decoded as one phrase. Malformed JSON or a non-integer value ends in the catch
            // below.
            if (json.has("group")) {
                int group = json.getInt("group");
                if (group < 0 || group >= GROUP_NAMES.length) return;
                StringBuilder sb = new StringBuilder();
                sb.append("Chat ").append(GROUP_NAMES[group]).append(":\n");

                String[] phrases = QUICK_CHAT_GROUPS[group];
                String[] arrows = {"\u2191", "\u2192", "\u2193", "\u2190"};
                for (int i = 0; i < 4; i++) {
                    sb.append(arrows[i]).append(" ").append(phrases[i]);
                    if (i < 3) sb.append("  |  ");
                }
                showToast(sb.toString());
            } else if (json.has("p")) {

                int pid = json.getInt("p");
                String name = json.optString("name", "Racer");
                boolean isMe = json.optInt("me", 0) == 1;

                // Reverses the id encoding: p 9 gives group 2, index 1. Under Java division p -1
                // gives group 0 and index -1, which the index check rejects, and p 16 gives group
                // 4, which the group check rejects.
                int group = pid / 4;
                int index = pid % 4;
                
                if (group < 0 || group >= QUICK_CHAT_GROUPS.length) return;
                if (index < 0 || index >= 4) return;

                String phrase = QUICK_CHAT_GROUPS[group][index];
                // A "me" value of 1 marks this device's own message, which is shown with the
                // speaker "You".
                String speaker = isMe ? "You" : name;
                showToast(speaker + ": \"" + phrase + "\"");
            }
        } catch (Exception e) {
            Log.d(TAG, "QuickChat json parse: " + e.getMessage());
        }
    }

    /**
     * The message is logged every time, but the toast is posted to the main thread only once a
     * context has been set, since Toast needs a looper thread.
     */
    public static void showToast(String msg) {
        Log.i(TAG, msg);
        final Context ctx = currentContext;
        if (ctx != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {}
            });
        }
    }
}
