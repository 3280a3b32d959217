/*
 * Stores launcher settings in one private SharedPreferences file and turns them into values and
 * files the game reads. Keys listed in ALL are read through get(), which maps some alternate
 * stored values and falls back to the option default for anything outside its list; other keys use
 * plain typed getters with their own defaults. Several methods derive runtime values from those
 * settings: render size, region code, graphics backend, roam host and the savegame player name.
 * The sync methods push settings into script files under the game root or the external-storage
 * folders by rewriting matched lines. The widescreen .dat that syncWidescreenHudDat edits is the
 * file applyWidescreenPatchFile installs or parks as .hold, and the HUD sync looks for either
 * name.
 */
package io.ixralia.dorneren;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persisted launcher choices (SharedPreferences).
 * <p>
 * Each {@link Option} carries its own display label and value labels so the
 * settings screen can be built generically from {@link #ALL}.
 */
public final class GameOptions {
    private GameOptions() {}

    /**
     * The native INI sync reads this file as shared_prefs/dorneren_game.xml, so the name must stay in
     * step with that path.
     */
    private static final String PREFS = "dorneren_game";

    /**
     * Every getter and setter here goes through this one file, so all keys share one namespace and
     * MODE_PRIVATE limits it to this app.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One selectable setting: values are what gets stored and labels are their display strings, so
     * both arrays must have the same length and order.
     */
    static final class Option {
        /**
         * Preference key, and the string find() matches against.
         */
        final String key;
        final String title;
        /**
         * Used by get() when nothing is stored or the stored value is not in values, so it should
         * itself be one of values.
         */
        final String defaultValue;
        final String[] values;
        final String[] labels;

        Option(String key, String title, String defaultValue, String[] values, String[] labels) {
            this.key = key;
            this.title = title;
            this.defaultValue = defaultValue;
            this.values = values;
            this.labels = labels;
        }

        /**
         * Linear search of values with a raw fallback: on the FPS option label("0") gives
         * "Uncapped", while label("45") gives back "45" because 45 is not listed.
         */
        String label(String value) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(value)) return labels[i];
            }
            return value;
        }
    }

    /**
     * Preference keys. Only keys with an entry in ALL are checked against a value list by get();
     * the rest are read as stored, with a per-key fallback.
     */
    public static final String TEXTURES = "textures";
    public static final String LANGUAGE = "language";
    public static final String STARTUP_MOVIES = "intro";
    public static final String WIDESCREEN = "widescreen";
    public static final String AUTOSAVE = "autosave";
    public static final String PAD_LAYOUT = "pad_layout";
    /** Region override: "eu", "na", or anything else for auto-detection. */
    public static final String REGION = "region";
    public static final String DISPLAY_LOGS = "display_logs";
    public static final String SHOW_HIDDEN_RACES = "show_hidden_races";
    public static final String EXTRA_OPTIONS_ENABLED = "extra_options_enabled";
    public static final String CUTSCENE_BORDERS = "cutscene_borders";
    public static final String TOUCH_SIZE = "touch_size";

    public static final String HORN = "horn";
    public static final String SPEEDOMETER = "speedometer";
    public static final String LATENCY = "latency";
    public static final String CUTOUT = "cutout";

    public static final String TRACKSIDE_CROWDS = "trackside_crowds";
    public static final String MINIMAP = "minimap";
    public static final String DRAW_DISTANCE = "draw_distance";
    public static final String GRAPHICS_BACKEND = "graphics_backend";
    public static final String RESOLUTION = "resolution";
    public static final String FPS = "fps";

    /**
     * The options find() searches, first key match winning. Resolution values must stay whole
     * numbers because renderSize() parses them with Integer.parseInt.
     */
    static final Option[] ALL = {
            new Option(GRAPHICS_BACKEND, "Graphics API", "auto",
                    new String[]{"auto", "vulkan", "opengl"},
                    new String[]{"Auto", "Vulkan (DXVK)", "OpenGL (ES)"}),
            new Option(RESOLUTION, "Internal Resolution", "75",
                    new String[]{"25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80", "85", "90", "95", "100", "125", "150", "200"},
                    new String[]{"25%", "30%", "35%", "40%", "45%", "50%", "55%", "60%", "65%", "70%", "75%", "80%", "85%", "90%", "95%", "100%", "125%", "150%", "200%"}),
            new Option(DRAW_DISTANCE, "Draw Distance", "performance",
                    new String[]{"ultra_performance", "performance", "balanced", "extended", "original"},
                    new String[]{"Ultra Performance", "Performance", "Balanced", "Extended", "Original"}),
            new Option(FPS, "FPS Limit", "30",
                    new String[]{"30", "60", "90", "120", "0"},
                    new String[]{"30 FPS", "60 FPS", "90 FPS", "120 FPS", "Uncapped"}),
            new Option(DISPLAY_LOGS, "Display Logs", "off",
                    new String[]{"off", "compact", "full"},
                    new String[]{"Off", "Compact", "Full"}),
            new Option(WIDESCREEN, "Widescreen HUD", "off",
                    new String[]{"on", "off"},
                    new String[]{"On", "Off"}),
            new Option(MINIMAP, "Minimap", "top",
                    new String[]{"top", "bottom"},
                    new String[]{"Top left", "Bottom left (original)"}),
            new Option(PAD_LAYOUT, "Gamepad Layout", "port",
                    new String[]{"port", "console"},
                    new String[]{"Default Xbox", "PS2 style"}),
    };

    /**
     * A null key returns null instead of throwing; a key missing from ALL also returns null, which
     * get() treats as a raw preference.
     */
    static Option find(String key) {
        if (key == null) return null;
        for (Option o : ALL) if (o.key.equals(key)) return o;
        return null;
    }

    /**
     * Collapses the setting to the native int: 0 for "on" and 2 for everything else; get() already
     * turns stored "stretched" and "hud" into "off", so those give 2 as well.
     */
    static int widescreenMode(Context ctx) {
        return "on".equals(get(ctx, WIDESCREEN)) ? 0 : 2;
    }

    /** True when the user wants the 16:9 HUD (i.e. NOT the Off mode). */
    static boolean usesWidescreenPatch(Context ctx) {
        return "on".equals(get(ctx, WIDESCREEN));
    }

    /**
     * Activates the HUD-position patch in {@code <root>/scripts/} when Widescreen
     * is on (restoring a parked ".hold" copy or copying it from the assets), and
     * parks it as ".hold" (or deletes a truncated copy) when Widescreen is off.
     */
    static void applyWidescreenPatchFile(Context ctx) {
        // Install into all three roots:
        //   <gameRoot>
        //   /sdcard/dorneren
        //   /sdcard/DORNEREN
        File[] roots = {
            LauncherActivity.gameRoot(),
            new File(Environment.getExternalStorageDirectory(), "dorneren"),
            new File(Environment.getExternalStorageDirectory(), "DORNEREN"),
        };

        // Read once before the loop so every root gets the same on/off decision.
        boolean wide = usesWidescreenPatch(ctx);

        for (File root : roots) {
            // A null root, possible if gameRoot() returns null, is skipped.
            if (root == null) continue;
            File scripts = new File(root, "scripts");
            // If scripts is missing and cannot be created, this root is left untouched and the
            // loop moves on.
            if (!scripts.isDirectory() && !scripts.mkdirs()) continue;

            File dat  = new File(scripts, "NFSUnderground2.WidescreenFix.dat");
            File hold = new File(scripts, "NFSUnderground2.WidescreenFix.dat.hold");

            try {
                if (wide) {
                    // A parked copy larger than 1000 bytes is restored by rename, replacing
                    // whatever dat is present.
                    if (hold.isFile() && hold.length() > 1000) {
                        if (dat.isFile()) dat.delete();
                        hold.renameTo(dat);
                    }
                    // A dat of at least 1000 bytes counts as complete and is kept; a smaller one
                    // is deleted and the bundled asset is copied in its place.
                    if (dat.isFile() && dat.length() >= 1000) continue;
                    if (dat.isFile()) dat.delete();
                    LauncherActivity.copyAssetFile(ctx,
                            "scripts/NFSUnderground2.WidescreenFix.dat", dat);
                } else if (dat.isFile()) {
                    // When off, a dat above 1000 bytes is renamed to .hold, replacing any older
                    // hold, so turning the option on again restores it without copying from the
                    // assets; a smaller dat is just deleted.
                    if (dat.length() > 1000) {
                        if (hold.isFile()) hold.delete();
                        dat.renameTo(hold);
                    } else {
                        dat.delete();
                    }
                }
            } catch (Throwable t) {
                // Failures are caught per root, so an error in one folder does not stop the
                // remaining roots.
                Log.w("DORNEREN", "WidescreenFix.dat (" + root + "): " + t.getMessage());
            }
        }
    }


    /**
     * Resolves the "region" GameOption to the native int.
     *   0  = North America
     *   1  = Europe
     *  -1  = Auto / unknown (let the game use its own default)
     *
     * When set to auto, the presence of GLOBALTEXTURESROW.BIN is used as a hint.
     */
    static int regionCode(Context ctx) {
        // REGION has no entry in ALL, so get() returns the stored string or "off" when unset;
        // anything except eu or na, including "off", goes to file detection.
        String val = get(ctx, REGION);
        if ("eu".equals(val)) return 1;
        if ("na".equals(val)) return 0;
        // auto: attempt disk detection (non-fatal: returns -1 on any error)
        return detectRegionFromFiles(ctx);
    }

    /**
     * Scans known game paths for GLOBALTEXTURESROW.BIN to guess the region.
     * Returns:
     *   1 (EU) if the file is found
     *   -1 if it is not found (let the game fall back to its own default)
     */
    static int detectRegionFromFiles(Context ctx) {
        // Returns 1 as soon as any of the three paths is a file; if building or checking the paths
        // throws, the scan ends and the method returns -1 below.
        try {
            // Check the primary game root and both sdcard fallbacks
            String[] roots = {
                LauncherActivity.gameRoot() + "/GLOBALTEXTURESROW.BIN",
                Environment.getExternalStorageDirectory() + "/dorneren/GLOBALTEXTURESROW.BIN",
                Environment.getExternalStorageDirectory() + "/DORNEREN/GLOBALTEXTURESROW.BIN",
            };
            for (String path : roots) {
                if (new File(path).isFile()) {
                    Log.i("DORNEREN", "Region auto-detect: found GLOBALTEXTURESROW.BIN → EU (1)");
                    return 1;
                }
            }
        } catch (Throwable t) {
            // silent — heuristic only
        }
        // -1 leaves the region choice to the game.
        Log.d("DORNEREN", "Region auto-detect: GLOBALTEXTURESROW.BIN not found → game default (-1)");
        return -1;
    }

    static String get(Context ctx, String key) {
        Option o = find(key);
        if (o == null) {
            // Keys outside ALL get per-key fallbacks: the update channel is delegated, touch size
            // defaults to "auto", menu size to "100", and every other raw key, such as REGION or
            // SHOW_HIDDEN_RACES, to "off".
            if (UPDATE_CHANNEL.equals(key))
                return updateChannel(ctx);
            if (TOUCH_SIZE.equals(key))
                return prefs(ctx).getString(key, "auto");
            if (MENU_BUTTON_SIZE.equals(key))
                return prefs(ctx).getString(key, "100");
            return prefs(ctx).getString(key, "off");
        }
        // Alternate stored spellings are mapped before the check below so they are not discarded:
        // a stored "ps2" becomes "console", and "xbox" becomes "port".
        String v = prefs(ctx).getString(key, o.defaultValue);
        if (PAD_LAYOUT.equals(key)) {
            if ("ps2".equals(v)) v = "console";
            else if ("default".equals(v) || "xbox".equals(v)) v = "port";
        }
        if (WIDESCREEN.equals(key) && ("stretched".equals(v) || "hud".equals(v)))
            v = "off";
        // ignore stale/removed values
        for (String val : o.values) if (val.equals(v)) return v;
        // For example, a stored FPS of "45" is not in the list, so "30" is returned; the stored
        // value itself stays unchanged.
        return o.defaultValue;
    }

    static boolean isConsolePad(Context ctx) {
        return "console".equals(get(ctx, PAD_LAYOUT));
    }

    /**
     * Writes the value unchecked and asynchronously through apply(); validation happens only when
     * get() reads it back.
     */
    static void set(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    /** Selected in-app update channel: stable | beta. */
    public static final String UPDATE_CHANNEL = "update_channel";
    public static final String CHANNEL_STABLE = "stable";
    public static final String CHANNEL_BETA   = "beta";

    /**
     * Returns the stored text as is, defaulting to stable, with no check against the two channel
     * names.
     */
    public static String updateChannel(Context ctx) {
        return prefs(ctx).getString(UPDATE_CHANNEL, CHANNEL_STABLE);
    }

    public static boolean isBetaChannel(Context ctx) {
        // Case-insensitive, so a stored "BETA" still counts as beta.
        return CHANNEL_BETA.equalsIgnoreCase(updateChannel(ctx));
    }

    public static void setUpdateChannel(Context ctx, String channel) {
        // Null stores stable; any other value is lower-cased in the root locale but not checked
        // against the channel names.
        prefs(ctx).edit().putString(UPDATE_CHANNEL,
                channel != null ? channel.toLowerCase(Locale.ROOT) : CHANNEL_STABLE).apply();
    }

    // ---- Online ----
    static final String ONLINE_SERVER = "online_server";
    static final String ROAM_ENABLED = "roam_enabled";
    static final String ROAM_SOLID = "roam_solid";
    static final String ROAM_GHOST = "roam_ghost";
    static final String ROAM_ROOM = "roam_room";
    static final String ROAM_NAME = "roam_name";
    public static final String ROAM_CREW = "roam_crew";
    public static final String ROAM_CARS_LIMIT = "roam_max_cars";
    /** Unified network host for both online and roam. */
    static final String DEFAULT_ONLINE_SERVER = "eahub.eu";
    static final String ROAM_SERVER = "roam_server";
    public static final String DEFAULT_ROAM_SERVER = "adhoc.eahub.eu";
    public static final String DEFAULT_ROAM_ROOM   = "";

    public static final int ADHOCCTL_PORT  = 27312;
    public static final int POSTOFFICE_PORT = 27313;

    /**
     * Trims and lower-cases first, then matches the default online host, the default roam host or
     * any subdomain of the default online host. A value carrying a scheme or port does not match,
     * since neither is stripped here.
     */
    public static boolean isEahubClassic(String host) {
        if (host == null) return false;
        String h = host.trim().toLowerCase(Locale.US);
        return h.equals("eahub.eu") || h.equals("adhoc.eahub.eu") || h.endsWith(".eahub.eu");
    }

    static boolean isRoamEnabled(Context ctx) {
        // Roam counts as enabled when the key was never set.
        return prefs(ctx).getBoolean(ROAM_ENABLED, true);
    }

    static void setRoamEnabled(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(ROAM_ENABLED, v).apply();
    }

    /** Ghost Mode (remote-car collision off). Defaults ON. */
    public static boolean isGhostModeEnabled(Context ctx) {
        return prefs(ctx).getBoolean(ROAM_GHOST, true);
    }

    /** Returns true unless the Display Logs option is "off". */
    public static boolean isDisplayLogsEnabled(Context ctx) {
        // A null context gives false before any preference access; "compact" and "full" both give
        // true.
        if (ctx == null) return false;
        String val = get(ctx, DISPLAY_LOGS);
        return val != null && !"off".equalsIgnoreCase(val);
    }

    static void setGhostModeEnabled(Context ctx, boolean v) {
        prefs(ctx).edit().putBoolean(ROAM_GHOST, v).apply();
    }

    public static String roamServer(Context ctx) {
        // When the unified host is the default service or one of its subdomains, roam uses the
        // dedicated default roam host; any other valid value is used for roam unchanged, URL form
        // included.
        String net = onlineServer(ctx);
        if (isEahubClassic(net)) return DEFAULT_ROAM_SERVER;
        return net;
    }

    public static String roamRoom(Context ctx) {
        return prefs(ctx).getString(ROAM_ROOM, DEFAULT_ROAM_ROOM);
    }

    static void setRoamRoom(Context ctx, String v) {
        // Null is stored as an empty room and other values are trimmed; setRoamCrew follows the
        // same rule.
        prefs(ctx).edit().putString(ROAM_ROOM, v != null ? v.trim() : "").apply();
    }

    /** Roam uses the savegame player name. */
    static String roamName(Context ctx) {
        // The context is not used; the name comes only from the savegame scan.
        return detectSavegamePlayerName();
    }

    /**
     * Reads the active campaign/profile name directly from the game's savegame folders.
     * Scans /sdcard/dorneren/AppData/Local/NFS Underground 2, skips DVD and Magazine folders,
     * and returns the name of the profile file with the most recent "last modified".
     */
    public static String detectSavegamePlayerName() {
        try {
            // Each profile is a subfolder holding a file of the same name; the newest such file
            // wins, and its name, which equals the folder name, is returned.
            File saveDir = saveFolder();
            if (saveDir.isDirectory()) {
                File[] subDirs = saveDir.listFiles(File::isDirectory);
                if (subDirs != null && subDirs.length > 0) {
                    File latestProfile = null;
                    // Starting at 0 means a file whose lastModified() is 0, which File reports
                    // when the time cannot be read, is never chosen.
                    long latestMod = 0;
                    for (File sub : subDirs) {
                        String name = sub.getName();
                        // Folders whose names contain DVD or Magazine, matched case-sensitively,
                        // are not treated as profiles.
                        if (name.contains("DVD") || name.contains("Magazine")) continue;
                        File profileFile = new File(sub, name);
                        if (profileFile.isFile()) {
                            long modified = profileFile.lastModified();
                            if (modified > latestMod) {
                                latestMod = modified;
                                latestProfile = profileFile;
                            }
                        }
                    }
                    if (latestProfile != null) {
                        return latestProfile.getName();
                    }
                }
            }
        } catch (Exception e) {
            // Silently fall back
        }
        // Fallback when the folder is missing, no profile file is found, or any exception is
        // thrown.
        return "Racer";
    }

    /** The game's savegame folder: always under /sdcard/dorneren, not the game root. */
    static File saveFolder() {
        return new File(Environment.getExternalStorageDirectory(), "dorneren/AppData/Local/NFS Underground 2");
    }

    public static String roamCrew(Context ctx) {
        return prefs(ctx).getString(ROAM_CREW, "");
    }

    static void setRoamCrew(Context ctx, String v) {
        prefs(ctx).edit().putString(ROAM_CREW, v != null ? v.trim() : "").apply();
    }

    /**
     * Single network host for both online and roam.
     * Accepts bare hosts ({@code eahub.eu}) or URLs such as
     * ({@code ws://host:port} / {@code wss://host:port}). Invalid values fall
     * back to the default host.
     */
    public static String onlineServer(Context ctx) {
        // Returns the stored string itself, untrimmed and with any scheme, port or path kept, as
        // long as validServer accepts it; otherwise the default host.
        String v = prefs(ctx).getString(ONLINE_SERVER, DEFAULT_ONLINE_SERVER);
        return validServer(v) ? v : DEFAULT_ONLINE_SERVER;
    }

    /** Accepts a hostname or IPv4 address, optionally as an http/https/ws/wss URL with a port. */
    public static boolean validServer(String raw) {
        // Null, empty and blank input is rejected. Only one scheme prefix is stripped, and then
        // everything from the first slash on.
        if (raw == null || raw.trim().isEmpty()) return false;
        String v = raw.trim();
        if (v.startsWith("http://")) v = v.substring(7);
        else if (v.startsWith("https://")) v = v.substring(8);
        else if (v.startsWith("ws://")) v = v.substring(5);
        else if (v.startsWith("wss://")) v = v.substring(6);

        if (v.contains("/")) v = v.substring(0, v.indexOf("/"));

        // Exactly one colon is allowed, so bracketless IPv6 fails and so does "h:", because split
        // drops the empty tail and leaves one part; the port must parse within 1 to 65535.
        if (v.contains(":")) {
            String[] parts = v.split(":");
            if (parts.length != 2) return false;
            try {
                int port = Integer.parseInt(parts[1]);
                if (port <= 0 || port > 65535) return false;
            } catch (Exception e) {
                return false;
            }
            v = parts[0];
        }
        return v.length() <= 253 && v.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    }

    /**
     * In-game language. Defaults to English UK.
     * Legacy "English" / "English (UK)" / "English (US)" stored values map to English UK.
     */
    static String language(Context ctx) {
        // LANGUAGE has no entry in ALL, so it is read raw and any other stored language is
        // returned unchanged.
        String v = prefs(ctx).getString(LANGUAGE, "English UK");
        if ("English".equalsIgnoreCase(v) || "English (UK)".equalsIgnoreCase(v)
                || "English (US)".equalsIgnoreCase(v)) {
            return "English UK";
        }
        return v;
    }

    /** Computes the actual render/host size from the resolution percentage. */
    static int[] renderSize(Context ctx, int width, int height) {
        // parseInt always receives a number here because get() returns only one of the listed
        // numeric strings, defaulting to 75.
        int pct = Integer.parseInt(get(ctx, RESOLUTION));

        float scale = pct / 100f;
        int[] res = new int[2];
        // Each side is scaled, halved, rounded and doubled, so the result is even: a width of 2340
        // at 75% is 1755, halved 877.5, rounded 878, giving 1756; a height of 1080 gives 810.
        res[0] = Math.round((width * scale) / 2f) * 2;
        res[1] = Math.round((height * scale) / 2f) * 2;
        return res;
    }

    /**
     * An explicit vulkan or opengl choice is returned directly; only auto consults the JSON.
     */
    public static String getEffectiveGraphicsBackend(Context ctx) {
        String choice = get(ctx, GRAPHICS_BACKEND);
        if (!"auto".equalsIgnoreCase(choice)) return choice;

        String jsonStr = loadGraphicsApiJson(ctx);
        // With no JSON found on disk or in the assets, the result is vulkan.
        if (jsonStr == null || jsonStr.trim().isEmpty()) return "vulkan";

        try {
            JSONObject json = new JSONObject(jsonStr);

            List<String> cpuIds = getCpuIdentifiers();

            // The opengl list is checked before vulkan, so a device matching both gets opengl;
            // each list entry is tried against every collected identifier.
            if (json.has("opengl")) {
                JSONArray glArr = json.getJSONArray("opengl");
                for (int i = 0; i < glArr.length(); i++) {
                    String item = glArr.getString(i);
                    for (String cpuId : cpuIds) {
                        if (matchesCpu(cpuId, item)) return "opengl";
                    }
                }
            }

            if (json.has("vulkan")) {
                JSONArray vkArr = json.getJSONArray("vulkan");
                for (int i = 0; i < vkArr.length(); i++) {
                    String item = vkArr.getString(i);
                    for (String cpuId : cpuIds) {
                        if (matchesCpu(cpuId, item)) return "vulkan";
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("DORNEREN", "Failed to parse graphics_api.json: " + t.getMessage());
        }
        // Reached when neither list matches, a list key is absent, or parsing throws.
        return "vulkan";
    }

    /**
     * Both strings are lower-cased and reduced to letters and digits, then match if either
     * contains the other: "MT-6789" and "mt6789" both clean to "mt6789".
     */
    private static boolean matchesCpu(String detectedId, String configItem) {
        if (detectedId == null || configItem == null || configItem.isEmpty()) return false;

        String idClean = detectedId.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        String itemClean = configItem.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");

        if (idClean.contains(itemClean) || itemClean.contains(idClean)) {
            return true;
        }

        // Entries that start with mt and are longer than 4 characters also match when the
        // identifier contains "mt" and the rest of the entry anywhere: entry "mt6789" matches
        // "mt_x6789", cleaned to "mtx6789", through "6789", though neither string contains the
        // other.
        if (itemClean.startsWith("mt") && itemClean.length() > 4) {
            String itemWithoutPrefix = itemClean.substring(2);
            if (idClean.contains("mt") && idClean.contains(itemWithoutPrefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Collects lower-cased, trimmed strings from Build fields, selected system properties and the
     * hardware lines of /proc/cpuinfo; duplicates are kept, and a blank or failing source is just
     * skipped.
     */
    private static List<String> getCpuIdentifiers() {
        List<String> ids = new ArrayList<>();

        if (Build.HARDWARE != null && !Build.HARDWARE.isEmpty()) {
            ids.add(Build.HARDWARE.toLowerCase(Locale.US).trim());
        }
        if (Build.BOARD != null && !Build.BOARD.isEmpty()) {
            ids.add(Build.BOARD.toLowerCase(Locale.US).trim());
        }
        if (Build.MODEL != null && !Build.MODEL.isEmpty()) {
            ids.add(Build.MODEL.toLowerCase(Locale.US).trim());
        }
        if (Build.DEVICE != null && !Build.DEVICE.isEmpty()) {
            ids.add(Build.DEVICE.toLowerCase(Locale.US).trim());
        }
        if (Build.PRODUCT != null && !Build.PRODUCT.isEmpty()) {
            ids.add(Build.PRODUCT.toLowerCase(Locale.US).trim());
        }

        // Build.SOC_MODEL exists only from API 31 on, hence the version check.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                if (Build.SOC_MODEL != null && !Build.SOC_MODEL.isEmpty()) {
                    ids.add(Build.SOC_MODEL.toLowerCase(Locale.US).trim());
                }
            } catch (Throwable ignored) {}
        }

        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; if the
            // lookup or any invoke throws, the properties already added are kept and the rest are
            // skipped.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method getMethod = c.getMethod("get", String.class);
            String[] props = {
                    "ro.board.platform",
                    "ro.hardware",
                    "ro.mediatek.platform",
                    "ro.soc.model",
                    "ro.boot.hardware",
                    "ro.hardware.egl",
                    "ro.opengles.version"
            };
            for (String p : props) {
                String val = (String) getMethod.invoke(null, p);
                if (val != null && !val.trim().isEmpty()) {
                    ids.add(val.toLowerCase(Locale.US).trim());
                }
            }
        } catch (Throwable ignored) {}

        try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String lowLine = line.toLowerCase(Locale.US);
                // Any line starting with hardware, in any case, contributes the text after its
                // first colon; a line with nothing after the colon is ignored.
                if (lowLine.startsWith("hardware")) {
                    int colon = line.indexOf(':');
                    if (colon >= 0 && colon + 1 < line.length()) {
                        String val = line.substring(colon + 1).toLowerCase(Locale.US).trim();
                        if (!val.isEmpty()) ids.add(val);
                    }
                }
            }
        } catch (Throwable ignored) {}

        return ids;
    }

    /**
     * Files are tried in this order: game root, /sdcard/DORNEREN, /sdcard/dorneren. Assets are tried
     * only if no file exists.
     */
    private static String loadGraphicsApiJson(Context ctx) {
        try {
            File externalRoot = LauncherActivity.gameRoot();
            File upperCaseFolder = new File(Environment.getExternalStorageDirectory(), "DORNEREN");
            File lowerCaseFolder = new File(Environment.getExternalStorageDirectory(), "dorneren");
            File[] files = {
                    new File(externalRoot, "config/graphics_api.json"),
                    new File(upperCaseFolder, "config/graphics_api.json"),
                    new File(lowerCaseFolder, "config/graphics_api.json")
            };
            // The first existing file is returned even when reading it fails, so a null from
            // readFileToString ends the search without trying the assets.
            for (File f : files) {
                if (f != null && f.isFile()) {
                    return readFileToString(f);
                }
            }
        } catch (Throwable ignored) {}

        if (ctx != null) {
            // Assets are tried under config/ first, then at the asset root; a missing asset throws
            // inside the try and the next path is tried.
            String[] assetPaths = {"config/graphics_api.json", "graphics_api.json"};
            for (String path : assetPaths) {
                try (InputStream in = ctx.getAssets().open(path)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                    return out.toString("UTF-8");
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Reads the whole file and decodes it as UTF-8; any I/O or decoding failure gives null instead
     * of throwing.
     */
    private static String readFileToString(File file) {
        try (FileInputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    /** UI scale percentage for the menu; default 100. */
    public static final String MENU_BUTTON_SIZE = "menu_size";

    // ---- Extra cheats ----
    static final class Cheat {
        final String id;
        final String title;
        final String description;
        final String[] codes;

        /**
         * codes is varargs, so a cheat can carry no codes at all, like dumb_ai; such a cheat adds
         * nothing to getActiveCheatCodes even when enabled.
         */
        Cheat(String id, String title, String description, String... codes) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.codes = codes;
        }
    }

    static final Cheat[] CHEATS = new Cheat[]{
            new Cheat(
                    "dumb_ai",
                    "Dumb AI (AutoDrive)",
                    "Enable AI autopilot / Drunk Driver to steer and drive player vehicle"
            ),
            new Cheat(
                    "cash",
                    "Starting Cash (+$20,000)",
                    "Starting bank boost in Career mode (regmebaby)",
                    "regmebaby"
            )
    };

    /**
     * hidden_races is resolved in order: the boolean cheat key if present, else the string option
     * SHOW_HIDDEN_RACES where "on" means true, else true. Every other id reads "cheat_" plus the
     * id and defaults to false.
     */
    static boolean isCheatEnabled(Context ctx, String id) {
        if ("hidden_races".equals(id)) {
            SharedPreferences p = prefs(ctx);
            if (p.contains("cheat_hidden_races")) {
                return p.getBoolean("cheat_hidden_races", true);
            } else if (p.contains(SHOW_HIDDEN_RACES)) {
                return "on".equals(p.getString(SHOW_HIDDEN_RACES, "on"));
            }
            return true;
        }
        return prefs(ctx).getBoolean("cheat_" + id, false);
    }

    /**
     * For hidden_races both the boolean and the string key are written, so either read path in
     * isCheatEnabled agrees; they are two separate apply() edits.
     */
    static void setCheatEnabled(Context ctx, String id, boolean enabled) {
        prefs(ctx).edit().putBoolean("cheat_" + id, enabled).apply();
        if ("hidden_races".equals(id)) {
            prefs(ctx).edit().putString(SHOW_HIDDEN_RACES, enabled ? "on" : "off").apply();
        }
    }

    /**
     * Gathers the codes of enabled cheats in CHEATS order without duplicates, so two cheats
     * sharing a code yield it once.
     */
    static ArrayList<String> getActiveCheatCodes(Context ctx) {
        ArrayList<String> active = new ArrayList<>();
        for (Cheat c : CHEATS) {
            if (isCheatEnabled(ctx, c.id)) {
                for (String code : c.codes) {
                    if (!active.contains(code)) {
                        active.add(code);
                    }
                }
            }
        }
        return active;
    }

    // ---- Widescreen fix INI sync (written to scripts/NFSUnderground2.WidescreenFix.ini) ----
    /**
     * Native settings sync from the given SharedPreferences XML into the game root.
     * A result of 0 means the settings were handled natively.
     */
    public static native int nativeSyncSettings(String root, String path);

    /**
     * Native sync is tried first; a nonzero result or any throw, including a missing native
     * library, falls through to the Java edit of the INI below.
     */
    static void syncWidescreenIni(Context ctx) {
        try {
            // Sync via native function by reading directly from SharedPreferences XML
            String root = LauncherActivity.gameRoot().getAbsolutePath();
            // Path to SharedPreferences XML
            String prefsPath = "/data/data/" + ctx.getPackageName() + "/shared_prefs/" + PREFS + ".xml";
            // The XML path is built from the package name and PREFS, so it has to match where
            // prefs() stores its file.
            int res = nativeSyncSettings(root, prefsPath);
            if (res == 0) return; // Successfully synced natively
        } catch (Throwable ignored) {}

        try {
            File root = LauncherActivity.gameRoot();
            File ini = new File(root, "scripts/NFSUnderground2.WidescreenFix.ini");
            // INI lookup order is game root, /sdcard/dorneren, /sdcard/DORNEREN. If none exists, nothing
            // is created.
            if (!ini.isFile()) ini = new File(Environment.getExternalStorageDirectory(), "dorneren/scripts/NFSUnderground2.WidescreenFix.ini");
            if (!ini.isFile()) ini = new File(Environment.getExternalStorageDirectory(), "DORNEREN/scripts/NFSUnderground2.WidescreenFix.ini");
            if (!ini.isFile()) return;

            // Locate Setting values
            String menuSizeVal = get(ctx, MENU_BUTTON_SIZE);
            // Menu sizes 125, 150, 175 and 200 map to FEScale 1.25 to 2.00; 100, or any other
            // stored text, gives 1.00.
            String feScaleVal;
            if ("125".equals(menuSizeVal)) {
                feScaleVal = "1.25";
            } else if ("150".equals(menuSizeVal)) {
                feScaleVal = "1.50";
            } else if ("175".equals(menuSizeVal)) {
                feScaleVal = "1.75";
            } else if ("200".equals(menuSizeVal)) {
                feScaleVal = "2.00";
            } else {
                // Default and fallback = 1.00
                feScaleVal = "1.00";
            }

            // Read file lines
            List<String> lines = new ArrayList<>();
            boolean changed = false;
            try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String trim = line.trim();
                    
                    // A matched key line is replaced by a full canonical line with its trailing
                    // comment. The check runs on the untrimmed line, so an indented line already
                    // holding the right value is still rewritten without its indent. Apart from
                    // FEScale and ImproveGamepadSupport, every value written here is fixed rather
                    // than read from preferences.
                    if (trim.startsWith("FEScale")) {
                        String desired = "FEScale = " + feScaleVal + "                           ; Set the size of UI elements here. (Default = 1.00, Xbox = 0.92)";
                        // Prefix check only, so a line such as "FEScale = 1.00 ; note" is left
                        // alone when 1.00 is wanted.
                        if (!line.startsWith("FEScale = " + feScaleVal)) {
                            line = desired;
                            changed = true;
                        }
                    } else if (trim.startsWith("HudAspectRatioConstraint")) {
                        String desired = "HudAspectRatioConstraint = Auto          ; Constrains the HUD to an aspect ratio. Use Auto, 16:9, 21:9, or a custom ratio.";
                        if (!line.startsWith("HudAspectRatioConstraint = Auto")) {
                            line = desired;
                            changed = true;
                        }
                    } else if (trim.startsWith("AutoFitFE")) {
                        String desired = "AutoFitFE = 1                            ; Automatically fits 16:9 UI content to smaller aspect ratios.";
                        if (!line.startsWith("AutoFitFE = 1")) {
                            line = desired;
                            changed = true;
                        }
                    } else if (trim.startsWith("SingleCoreAffinity")) {
                        String desired = "SingleCoreAffinity = 0                   ; Performance core affinity manager handles CPU allocation.";
                        if (!line.startsWith("SingleCoreAffinity = 0")) {
                            line = desired;
                            changed = true;
                        }
                    } else if (trim.startsWith("SkipIntro")) {
                        String desired = "SkipIntro = 0                            ; Skips FMVs that play when you launch the game.";
                        if (!line.startsWith("SkipIntro = 0")) {
                            line = desired;
                            changed = true;
                        }
                    } else if (trim.startsWith("DisableCutsceneBorders")) {
                        String desired = "DisableCutsceneBorders = 0               ; Removes letterboxing that appears during cutscenes.";
                        if (!line.startsWith("DisableCutsceneBorders = 0")) {
                            line = desired;
                            changed = true;
                        }
                    } else if (trim.startsWith("ImproveGamepadSupport")) {
                        // Console layout writes 2, the default layout writes 1.
                        String padVal = isConsolePad(ctx) ? "2" : "1";
                        String desired = "ImproveGamepadSupport = " + padVal + "                ; Adds text to buttons and assigns front-end actions. Requires an XInput gamepad. (1 = Xbox Text | 2 = PlayStation Text | 3 = PC Text | 4 = None)";
                        if (!line.startsWith("ImproveGamepadSupport = " + padVal)) {
                            line = desired;
                            changed = true;
                        }
                    }
                    lines.add(line);
                }
            }

            // The file is rewritten only when some line differed, using println for each line, so
            // line endings follow the platform separator.
            if (changed) {
                try (PrintWriter w = new PrintWriter(new FileWriter(ini))) {
                    for (String l : lines) w.println(l);
                }
                Log.i("DORNEREN", "Synchronized WidescreenFix.ini (FEScale=" + feScaleVal + ", Aspect=Auto)");
            }
        } catch (Exception e) {
            Log.w("DORNEREN", "Failed to synchronize WidescreenFix.ini", e);
        }
    }

    /**
     * Synchronizes the widescreen fix .dat layout directly by modifying vec3 positions
     * based on the enabled state of Display Logs.
     */
    static void syncWidescreenHudDat(Context ctx, boolean displayLogsEnabled) {
        // Only the game root is searched, the active dat first and then the parked .hold, so the
        // layout follows the logs setting whichever state applyWidescreenPatchFile left the file
        // in.
        try {
            File root = LauncherActivity.gameRoot();
            File dat = new File(root, "scripts/NFSUnderground2.WidescreenFix.dat");
            if (!dat.isFile()) {
                dat = new File(root, "scripts/NFSUnderground2.WidescreenFix.dat.hold");
            }
            if (!dat.isFile()) return;

            List<String> lines = new ArrayList<>();
            boolean changed = false;
            
            try (BufferedReader r = new BufferedReader(new FileReader(dat))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String trim = line.trim();
                    
                    // Key lines are compared whole, so one with the right numbers but other
                    // spacing is still replaced. The three Bank lines differ between modes only in
                    // their third number, -485.0 with logs and 119.0 without.
                    if (trim.startsWith("Bank_Bar_Pos")) {
                        String desired = displayLogsEnabled ? 
                                "Bank_Bar_Pos                         227.0  -184.0               -485.0  0.0" :
                                "Bank_Bar_Pos                         227.0  -184.0                119.0  0.0";
                        if (!line.equals(desired)) { line = desired; changed = true; }
                    }
                    else if (trim.startsWith("Bank_Text_Pos")) {
                        String desired = displayLogsEnabled ? 
                                "Bank_Text_Pos                        193.0  -194.0               -485.0  0.0" :
                                "Bank_Text_Pos                        193.0  -194.0                119.0  0.0";
                        if (!line.equals(desired)) { line = desired; changed = true; }
                    }
                    else if (trim.startsWith("Bank_Reward_Text_Pos")) {
                        String desired = displayLogsEnabled ? 
                                "Bank_Reward_Text_Pos                 283.0  -163.0               -485.0  0.0" :
                                "Bank_Reward_Text_Pos                 283.0  -163.0                119.0  0.0";
                        if (!line.equals(desired)) { line = desired; changed = true; }
                    }
                    else if (trim.startsWith("SMS_Bar_Pos")) {
                        // The SMS bar, SMS icon and satellite lines differ between modes only in
                        // their last number, 50.0 with logs and 0.0 without.
                        String desired = displayLogsEnabled ? 
                                "SMS_Bar_Pos                         -248.0  -122.0               -109.0  50.0" :
                                "SMS_Bar_Pos                         -248.0  -122.0               -109.0  0.0";
                        if (!line.equals(desired)) { line = desired; changed = true; }
                    }
                    else if (trim.startsWith("SMS_Icon_Pos")) {
                        String desired = displayLogsEnabled ? 
                                "SMS_Icon_Pos                        -195.0  -112.0               -109.0  50.0" :
                                "SMS_Icon_Pos                        -195.0  -112.0               -109.0  0.0";
                        if (!line.equals(desired)) { line = desired; changed = true; }
                    }
                    else if (trim.startsWith("Satellite_Signal_Pos")) {
                        String desired = displayLogsEnabled ? 
                                "Satellite_Signal_Pos                -263.0   36.0                 -109.0  50.0" :
                                "Satellite_Signal_Pos                -263.0   36.0                 -109.0  0.0";
                        if (!line.equals(desired)) { line = desired; changed = true; }
                    }
                    
                    lines.add(line);
                }
            }

            // Written back only when at least one line changed.
            if (changed) {
                try (PrintWriter w = new PrintWriter(new FileWriter(dat))) {
                    for (String l : lines) w.println(l);
                }
                Log.i("DORNEREN", "Synchronized WidescreenFix.dat layout (logsEnabled=" + displayLogsEnabled + ")");
            }
        } catch (Exception e) {
            Log.w("DORNEREN", "Failed to synchronize WidescreenFix.dat layout", e);
        }
    }

    // ---- Extra Options master switch ----
    public static boolean isExtraOptionsEnabled(Context ctx) {
        // The master switch counts as on when never set.
        return prefs(ctx).getBoolean(EXTRA_OPTIONS_ENABLED, true);
    }

    public static void setExtraOptionsEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean(EXTRA_OPTIONS_ENABLED, enabled).apply();
    }

    // ---- Individual Extra Options Toggles (written to NFSU2ExtraOptionsSettings.ini) ----
    public static boolean getExtraOption(Context ctx, String key, boolean defaultValue) {
        // Each toggle is a boolean stored under "exopts_" plus the key, so resetExtraOptions and
        // syncExtraOptionsIni must use the same key names.
        return prefs(ctx).getBoolean("exopts_" + key, defaultValue);
    }

    public static void setExtraOption(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean("exopts_" + key, value).apply();
    }

    /** Resets all individual extra options to their default values (true). */
    public static void resetExtraOptions(Context ctx) {
        // Writes in one apply() the same true defaults that syncExtraOptionsIni assumes for an
        // unset key.
        prefs(ctx).edit()
                .putBoolean("exopts_regional_cars", true)
                .putBoolean("exopts_lap_controller", true)
                .putBoolean("exopts_opponent_controller", true)
                .putBoolean("exopts_lap_percent", true)
                .putBoolean("exopts_drift_tweaks", true)
                .putBoolean("exopts_fixes_3d", true)
                .putBoolean("exopts_menu_enhancements", true)
                .apply();
    }

    /** Synchronizes the state of all extra options to the INI file located in the scripts folder. */
    public static void syncExtraOptionsIni(Context ctx) {
        try {
            File root = LauncherActivity.gameRoot();
            File ini = new File(root, "scripts/NFSU2ExtraOptionsSettings.ini");
            // Search order is game root, then /sdcard/dorneren, then /sdcard/cache. The first
            // existing file is the one edited.
            if (!ini.isFile()) {
                ini = new File(Environment.getExternalStorageDirectory(), "dorneren/scripts/NFSU2ExtraOptionsSettings.ini");
                if (!ini.isFile()) {
                    ini = new File(Environment.getExternalStorageDirectory(), "cache/scripts/NFSU2ExtraOptionsSettings.ini");
                }
            }
            // When no copy exists, the bundled asset is extracted into the game root, creating
            // scripts first if needed; if the file is still absent afterwards, the method returns.
            if (!ini.isFile()) {
                // Try to extract from assets to the primary root
                ini = new File(LauncherActivity.gameRoot(), "scripts/NFSU2ExtraOptionsSettings.ini");
                if (ini.getParentFile() != null && !ini.getParentFile().exists()) ini.getParentFile().mkdirs();
                LauncherActivity.copyAssetFile(ctx, "scripts/NFSU2ExtraOptionsSettings.ini", ini);
            }
            if (!ini.isFile()) return;

            // Read file lines
            List<String> lines = new ArrayList<>();
            // All lines are read before any editing so the file can be rewritten in full
            // afterwards.
            try (BufferedReader r = new BufferedReader(new FileReader(ini))) {
                String line;
                while ((line = r.readLine()) != null) lines.add(line);
            }

            // Read current boolean settings
            boolean regionalCars = getExtraOption(ctx, "regional_cars", true);
            boolean lapController = getExtraOption(ctx, "lap_controller", true);
            boolean opponentController = getExtraOption(ctx, "opponent_controller", true);
            boolean lapPercent = getExtraOption(ctx, "lap_percent", true);
            boolean driftTweaks = getExtraOption(ctx, "drift_tweaks", true);
            boolean fixes3d = getExtraOption(ctx, "fixes_3d", true);
            boolean menuEnhancements = getExtraOption(ctx, "menu_enhancements", true);

            // Replace existing values in the lines
            List<String> newLines = new ArrayList<>();
            // Order matters: MaximumMultiplier is tested before the plain Maximum branch, since it
            // also starts with Maximum. A Maximum line that mentions OpponentControllers matches
            // no branch and is kept as it is.
            for (String line : lines) {
                String trim = line.trim();
                // Each matched key line is replaced whole, so its indentation and any inline
                // comment are dropped. fixes_3d drives three keys, menu_enhancements drives three,
                // and drift_tweaks drives three (MaximumMultiplier is 9 when on, 5 when off). The
                // OpponentControllers Minimum line keeps its comment, which marks it on the next
                // sync; it is 0 when on and 1 when off, like the lap controller's Minimum.
                if (trim.startsWith("UnlockRegionalCars")) {
                    newLines.add("UnlockRegionalCars = " + (regionalCars ? "1" : "0"));
                } else if (trim.startsWith("ShowPercentOn1LapRaces")) {
                    newLines.add("ShowPercentOn1LapRaces = " + (lapPercent ? "1" : "0"));
                } else if (trim.startsWith("DisappearingWheelsFix")) {
                    newLines.add("DisappearingWheelsFix = " + (fixes3d ? "1" : "0"));
                } else if (trim.startsWith("DamageFix")) {
                    newLines.add("DamageFix = " + (fixes3d ? "1" : "0"));
                } else if (trim.startsWith("MegalowPartsFix")) {
                    newLines.add("MegalowPartsFix = " + (fixes3d ? "1" : "0"));
                } else if (trim.startsWith("ShowOutrun")) {
                    newLines.add("ShowOutrun = " + (menuEnhancements ? "1" : "0"));
                } else if (trim.startsWith("FreeRunTrackSelect")) {
                    newLines.add("FreeRunTrackSelect = " + (menuEnhancements ? "1" : "0"));
                } else if (trim.startsWith("OutrunTrackSelect")) {
                    newLines.add("OutrunTrackSelect = " + (menuEnhancements ? "1" : "0"));
                } else if (trim.startsWith("ShowWithoutMultiplying")) {
                    newLines.add("ShowWithoutMultiplying = " + (driftTweaks ? "1" : "0"));
                } else if (trim.startsWith("PlusSign")) {
                    newLines.add("PlusSign = " + (driftTweaks ? "1" : "0"));
                } else if (trim.startsWith("MaximumMultiplier")) {
                    newLines.add("MaximumMultiplier = " + (driftTweaks ? "9" : "5"));
                } else if (trim.startsWith("Minimum") && line.contains("OpponentControllers")) {
                    // Only the first "=" and its digits change, e.g. "Minimum = 3 ;
                    // OpponentControllers" becomes "Minimum = 1 ; OpponentControllers" when the
                    // option is off.
                    newLines.add(line.replaceFirst("=\\s*\\d+", "= " + (opponentController ? "0" : "1")));
                } else if (trim.startsWith("Minimum") && !line.contains("OpponentControllers")) {
                    newLines.add("Minimum = " + (lapController ? "0" : "1"));
                } else if (trim.startsWith("Maximum") && !line.contains("OpponentControllers")) {
                    // With the lap controller on the range written is 0 to 127; off, it is 1 to
                    // 10.
                    newLines.add("Maximum = " + (lapController ? "127" : "10"));
                } else {
                    newLines.add(line);
                }
            }

            // Unlike the other syncs, the file is written back every time, even when no value
            // changed.
            try (PrintWriter w = new PrintWriter(new FileWriter(ini))) {
                for (String l : newLines) w.println(l);
            }
            Log.i("DORNEREN", "Synchronized Extra Options settings in " + ini.getAbsolutePath());
        } catch (Throwable t) {
            Log.w("DORNEREN", "Failed to synchronize Extra Options INI", t);
        }
    }

    static boolean isRoamSolid(Context ctx) {
        return false;
    }

    static int speedometerPosition(Context ctx) {
        return 0;
    }

}
