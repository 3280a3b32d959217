package io.ixralia.dorneren;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Custom Vulkan drivers the user has put with the game: one folder each under
 * {@code <gameRoot>/drivers}, named after the driver.
 */
final class GpuDrivers {
    private GpuDrivers() {}

    /** Preference (in GameOptions' file) holding the chosen driver's name; absent means system default. */
    static final String PREF = "gpu_driver";

    static final class Driver {
        final String name;

        Driver(String name) {
            this.name = name;
        }
    }

    static List<Driver> find() {
        List<Driver> drivers = new ArrayList<>();
        File root = LauncherActivity.gameRoot();
        File[] dirs = root == null ? null : new File(root, "drivers").listFiles(File::isDirectory);
        if (dirs == null) return drivers;
        Arrays.sort(dirs);
        for (File d : dirs) drivers.add(new Driver(d.getName()));
        return drivers;
    }

    /** The stored driver while its folder still exists, else null for the system default. */
    static Driver selected(Context ctx) {
        String name = GameOptions.prefs(ctx).getString(PREF, null);
        if (name == null) return null;
        for (Driver d : find()) if (d.name.equals(name)) return d;
        return null;
    }

    /** A null name goes back to the system default. */
    static void select(Context ctx, String name) {
        if (name == null) GameOptions.prefs(ctx).edit().remove(PREF).apply();
        else GameOptions.prefs(ctx).edit().putString(PREF, name).apply();
    }
}
