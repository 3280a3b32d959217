/*
 * The app's start: a scrolling list of rows, each "Title: current value", that change the settings
 * through GameOptions, start the game session and run the launcher's actions. Like the rest of the
 * UI, its views and dialogs are made in code.
 */
package io.ixralia.dorneren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.ixralia.dorneren.net.NetLog;
import io.ixralia.dorneren.net.ServerApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Builds every row in onCreate. Each row keeps a closure that redraws its text, so after any
 * change refresh() redraws all rows and one setting's effect on another row's value shows at once.
 */
public class LauncherActivity extends Activity {
    /**
     * Volatile because other classes read it through gameRoot(), possibly off the UI thread. It is
     * set in onCreate, and getExternalFilesDir may leave it null.
     */
    private static volatile File root;

    /**
     * Pairs of stored key and shown title; a key that was never stored reads as on, through the
     * true default below.
     */
    private static final String[][] EXTRA_OPTIONS = {
            {"regional_cars", "Unlock regional cars"},
            {"lap_controller", "Lap controller"},
            {"opponent_controller", "Opponent controller"},
            {"lap_percent", "Percent on 1-lap races"},
            {"drift_tweaks", "Drift tweaks"},
            {"fixes_3d", "3D fixes"},
            {"menu_enhancements", "Menu enhancements"},
    };

    private LinearLayout list;
    private final List<Runnable> refreshers = new ArrayList<>();
    /**
     * Shown until the first server query in onResume calls back.
     */
    private String playersLine = "not asked yet";

    /** The folder holding the game's files: the app's external files folder, null before any activity started. */
    static File gameRoot() {
        return root;
    }

    static void copyAssetFile(Context ctx, String asset, File dest) throws IOException {
        // The parent folders are made first, and an existing file at dest is overwritten.
        File dir = dest.getParentFile();
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        try (InputStream in = ctx.getAssets().open(asset); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = getExternalFilesDir(null);
        GameLog.init(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);

        // Rows appear in the order they are created here.
        row("Play", null, () -> startActivity(new Intent(this, GameSessionActivity.class)));
        for (GameOptions.Option o : GameOptions.ALL) {
            choose(o.title, o.labels, o.values, () -> GameOptions.get(this, o.key), v -> GameOptions.set(this, o.key, v));
        }
        choose("Region", new String[]{"Auto", "EU", "NA"}, new String[]{"auto", "eu", "na"},
                () -> GameOptions.get(this, GameOptions.REGION), v -> GameOptions.set(this, GameOptions.REGION, v));
        choose("Menu size", new String[]{"100 %", "125 %", "150 %", "175 %", "200 %"},
                new String[]{"100", "125", "150", "175", "200"},
                () -> GameOptions.get(this, GameOptions.MENU_BUTTON_SIZE), v -> GameOptions.set(this, GameOptions.MENU_BUTTON_SIZE, v));
        gpuDriverRow();

        // A server that validServer rejects is not stored and makes edit() show a toast. Accepted
        // values are stored trimmed.
        edit("Online server", () -> GameOptions.onlineServer(this), v -> {
            if (!GameOptions.validServer(v)) return false;
            GameOptions.set(this, GameOptions.ONLINE_SERVER, v.trim());
            return true;
        });
        edit("Roam room", () -> GameOptions.roamRoom(this), v -> { GameOptions.setRoamRoom(this, v); return true; });
        edit("Roam crew", () -> GameOptions.roamCrew(this), v -> { GameOptions.setRoamCrew(this, v); return true; });
        toggle("Roam", null, () -> GameOptions.isRoamEnabled(this), v -> GameOptions.setRoamEnabled(this, v));
        toggle("Ghost mode", null, () -> GameOptions.isGhostModeEnabled(this), v -> GameOptions.setGhostModeEnabled(this, v));

        for (GameOptions.Cheat c : GameOptions.CHEATS) {
            toggle(c.title, c.description, () -> GameOptions.isCheatEnabled(this, c.id), v -> GameOptions.setCheatEnabled(this, c.id, v));
        }

        toggle("Extra options", null, () -> GameOptions.isExtraOptionsEnabled(this), v -> GameOptions.setExtraOptionsEnabled(this, v));
        for (String[] e : EXTRA_OPTIONS) {
            toggle(e[1], null, () -> GameOptions.getExtraOption(this, e[0], true), v -> GameOptions.setExtraOption(this, e[0], v));
        }
        row("Reset extra options", null, () -> { GameOptions.resetExtraOptions(this); refresh(); });

        row("Reset graphics cache", null, () -> GraphicsCache.prompt(this));
        row("Export logs", null, this::exportLogs);
        row("Clear logs", null, () -> {
            GameLog.clear(this);
            NetLog.clear(this);
            Toast.makeText(this, "Logs cleared", Toast.LENGTH_SHORT).show();
        });
        row("Back up save", null, () -> askKeyphrase("Back up save", this::backupSave));
        row("Restore save", null, () -> askKeyphrase("Restore save", this::restoreSave));
        // Has a value supplier but no tap, so it only displays text.
        row("Players online", () -> playersLine, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdhocRoamClient cli = AdhocRoamClient.getInstance();
        // The query runs on every resume. Its callback may arrive off the UI thread, so the text
        // and the redraw are posted to it.
        cli.queryServerPlayers(this, () -> runOnUiThread(() -> {
            // With Display Logs off, the counts are hidden behind a hint.
            playersLine = !GameOptions.isDisplayLogsEnabled(this) ? "shown with Display Logs on"
                    : GameOptions.onlineServer(this) + ": server " + cli.getTotalServerPlayers()
                    + ", roam " + cli.getTotalRoamPlayers();
            refresh();
        }));
    }

    private void row(String title, Supplier<String> value, Runnable tap) {
        TextView v = new TextView(this);
        // 12 dp is turned into pixels; at density 2.0 this gives 24 px on each side.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        v.setPadding(pad, pad, pad, pad);
        v.setTextSize(16);
        // Rows without a value supplier show only their title.
        Runnable refresh = () -> v.setText(value == null ? title : title + ": " + value.get());
        refresh.run();
        refreshers.add(refresh);
        if (tap != null) v.setOnClickListener(x -> tap.run());
        list.addView(v);
    }

    private void refresh() {
        for (Runnable r : refreshers) r.run();
    }

    /** A row whose dialog picks one of the labels and stores the value beside it. */
    private void choose(String title, String[] labels, String[] values, Supplier<String> get, Consumer<String> set) {
        // A stored value that matches none of the values falls back to the first entry. For Menu
        // size, a stored "150" gives index 2 and shows "150 %".
        Supplier<Integer> index = () -> {
            String current = get.get();
            for (int i = 0; i < values.length; i++) if (values[i].equals(current)) return i;
            return 0;
        };
        row(title, () -> labels[index.get()], () -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(labels, index.get(), (d, which) -> {
                    set.accept(values[which]);
                    d.dismiss();
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show());
    }

    private void gpuDriverRow() {
        row("GPU driver", () -> {
            GpuDrivers.Driver d = GpuDrivers.selected(this);
            // selected() returns null once the stored driver's folder is gone, so the row then
            // reads System default.
            return d == null ? "System default" : d.name;
        }, () -> {
            // Drivers are listed again on each tap, so folders added since the last tap show up.
            // Index 0 is the system default, so a driver's name sits at its list index plus one.
            List<GpuDrivers.Driver> found = GpuDrivers.find();
            String[] names = new String[found.size() + 1];
            names[0] = "System default";
            for (int i = 0; i < found.size(); i++) names[i + 1] = found.get(i).name;
            new AlertDialog.Builder(this)
                    .setTitle("GPU driver")
                    .setItems(names, (d, which) -> {
                        GpuDrivers.select(this, which == 0 ? null : names[which]);
                        refresh();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    /** A text entry; an entry that store refuses is not kept and is said so. */
    private void edit(String title, Supplier<String> get, Predicate<String> store) {
        row(title, get, () -> {
            EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setText(get.get());
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setView(input)
                    .setPositiveButton("OK", (d, w) -> {
                        String v = input.getText().toString();
                        // A refused entry is only reported in the toast. All rows are redrawn
                        // either way, and Cancel changes nothing.
                        if (!store.test(v)) {
                            Toast.makeText(this, "Invalid " + title.toLowerCase() + ": \"" + v + "\"", Toast.LENGTH_LONG).show();
                        }
                        refresh();
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });
    }

    private void toggle(String title, String description, BooleanSupplier get, Consumer<Boolean> set) {
        row(title, () -> (get.getAsBoolean() ? "On" : "Off") + (description != null ? "\n" + description : ""), () -> {
            // The new value is the opposite of what is stored now, read at tap time.
            set.accept(!get.getAsBoolean());
            refresh();
        });
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    private void exportLogs() {
        // Each export returns null when it had nothing to write, and each null is reported on its
        // own.
        String game = GameLog.exportLog(this);
        String net = NetLog.exportLogToDownloads(this);
        if (game == null && net == null) {
            message("Export logs", "There was nothing to export.");
        } else {
            message("Export logs", "Game log: " + (game != null ? game : "nothing to export")
                    + "\nNetwork log: " + (net != null ? net : "nothing to export"));
        }
    }

    private void askKeyphrase(String title, Consumer<String> action) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("Keyphrase")
                .setView(input)
                .setPositiveButton("OK", (d, w) -> action.accept(input.getText().toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void backupSave(String keyphrase) {
        byte[] zip;
        try {
            // The whole save folder is zipped in memory before anything is sent; a read failure is
            // shown and nothing goes to the server.
            zip = zipFolder(GameOptions.saveFolder());
        } catch (IOException e) {
            message("Back up save", "Could not read the save: " + e.getMessage());
            return;
        }
        new ServerApiClient().backupSave(GameOptions.onlineServer(this), keyphrase, zip,
                new ServerApiClient.VaultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // The callbacks may run off the UI thread, so the dialogs are posted to
                        // it.
                        runOnUiThread(() -> message("Back up save", "Save backed up."));
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> message("Back up save", error));
                    }
                });
    }

    private void restoreSave(String keyphrase) {
        new ServerApiClient().restoreSave(GameOptions.onlineServer(this), keyphrase,
                new ServerApiClient.VaultCallback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] result) {
                        String text;
                        try {
                            // Unpacking runs on the callback's thread, and only the resulting
                            // message is posted to the UI thread.
                            unzipInto(result, GameOptions.saveFolder());
                            text = "Save restored.";
                        } catch (IOException e) {
                            text = "Could not write the save: " + e.getMessage();
                        }
                        // A final copy is needed because text is assigned in two branches, and the
                        // lambda can only capture an effectively final variable.
                        String shown = text;
                        runOnUiThread(() -> message("Restore save", shown));
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> message("Restore save", error));
                    }
                });
    }

    private static byte[] zipFolder(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bytes are read only after the try block closes the ZipOutputStream, because closing
        // writes the archive's central directory; read earlier, the archive would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zipInto(zip, dir, "");
        }
        return bytes.toByteArray();
    }

    private static void zipInto(ZipOutputStream zip, File dir, String prefix) throws IOException {
        // A folder that cannot be listed adds nothing.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                // Entry names are paths relative to the save folder with "/" between parts. Empty
                // folders produce no entry.
                zipInto(zip, f, prefix + f.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                copy(in, zip);
            }
            zip.closeEntry();
        }
    }

    private static void unzipInto(byte[] data, File dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parent folders are made as it
                // is written, and names containing ".." are skipped as well. Files in the folder
                // that the archive does not name are left in place.
                if (e.isDirectory() || e.getName().contains("..")) continue;
                File out = new File(dir, e.getName());
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os);
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // The loop runs until read returns 0 or less. On a ZipInputStream, the stream ends with
        // the current entry, so one call copies exactly one entry.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
