/*
 * Checks GameOptions rules directly against a launcher context. Covered are how stored values are
 * filtered and mapped, which server strings pass, and how render size and region are derived. It
 * also covers how the graphics backend is picked from config/graphics_api.json and how the
 * widescreen patch and its ini are kept on disk.
 */
package io.ixralia.dorneren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

/** The GameOptions rules the launcher and the game session rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameOptionsRulesTest {
    private LauncherActivity ctx;
    /**
     * The scripts folder under the game root, where the widescreen files live.
     */
    private File scripts;

    @Before
    public void start() {
        ctx = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        scripts = new File(LauncherActivity.gameRoot(), "scripts");
    }

    @Test
    public void storedValuesAreFilteredAndLegacyOnesMapped() {
        GameOptions.set(ctx, GameOptions.FPS, "45");
        // A rate outside the offered choices reads back as 30.
        assertEquals("30", GameOptions.get(ctx, GameOptions.FPS));
        // The legacy value "ps2" still counts as a console pad, and "hud" maps to widescreen mode
        // 2.
        GameOptions.set(ctx, GameOptions.PAD_LAYOUT, "ps2");
        assertTrue(GameOptions.isConsolePad(ctx));
        GameOptions.set(ctx, GameOptions.WIDESCREEN, "hud");
        assertEquals(2, GameOptions.widescreenMode(ctx));
        // Unset options read as their defaults.
        assertEquals("off", GameOptions.get(ctx, GameOptions.REGION));
        assertEquals("100", GameOptions.get(ctx, GameOptions.MENU_BUTTON_SIZE));
        GameOptions.set(ctx, GameOptions.ONLINE_SERVER, "not a host");
        // An invalid host is ignored, so the default online server and the default roam server
        // apply.
        assertEquals("eahub.eu", GameOptions.onlineServer(ctx));
        assertEquals(GameOptions.DEFAULT_ROAM_SERVER, GameOptions.roamServer(ctx));
    }

    @Test
    public void validServerTakesHostsAndUrlsWithOnePort() {
        // Hosts and ws or https URLs pass, and surrounding spaces are trimmed; a port must be a
        // number from 1 to 65535.
        for (String ok : new String[]{"eahub.eu", "10.0.2.2", "ws://host:8080/switch", "https://a-b.example.org", " host:65535 "}) {
            assertTrue(ok, GameOptions.validServer(ok));
        }
        // Null, blank, port 0 or 65536, a named port, two colons, a hyphen at either end, an
        // upper-case scheme and inner spaces all fail.
        for (String bad : new String[]{null, "", "host:0", "host:65536", "host:port", "a:1:2", "-host", "host-", "WS://host", "two words"}) {
            assertFalse(String.valueOf(bad), GameOptions.validServer(bad));
        }
    }

    @Test
    public void renderSizeScalesToEvenPixels() {
        GameOptions.set(ctx, GameOptions.RESOLUTION, "55");
        // 2340 × 55% is 1287, which becomes 1288, while 1080 × 55% is exactly 594, so both sides
        // end even.
        assertArrayEquals(new int[]{1288, 594}, GameOptions.renderSize(ctx, 2340, 1080));
        GameOptions.set(ctx, GameOptions.RESOLUTION, "125");
        // At 125%, 1000 gives 1250 and 501 gives 626.25, which lands on 626.
        assertArrayEquals(new int[]{1250, 626}, GameOptions.renderSize(ctx, 1000, 501));
    }

    @Test
    public void regionIsOverriddenOrDetectedFromTheTexturesFile() throws Exception {
        // Without an override or a regional file the region is unknown, -1.
        assertEquals(-1, GameOptions.regionCode(ctx));
        // Finding this textures file alone selects code 1, the code LauncherTest ties to EU.
        assertTrue(new File(LauncherActivity.gameRoot(), "GLOBALTEXTURESROW.BIN").createNewFile());
        assertEquals(1, GameOptions.regionCode(ctx));
        // An explicit region wins over the file found.
        GameOptions.set(ctx, GameOptions.REGION, "na");
        assertEquals(0, GameOptions.regionCode(ctx));
    }

    @Test
    public void autoGraphicsBackendFollowsGraphicsApiJson() throws Exception {
        // Without the json file this hardware gets vulkan.
        ShadowBuild.setHardware("mt6789v/cd");
        assertEquals("vulkan", GameOptions.getEffectiveGraphicsBackend(ctx));
        File json = new File(LauncherActivity.gameRoot(), "config/graphics_api.json");
        assertTrue(json.getParentFile().mkdirs());
        // The listed "MT6789" matches the lower-case hardware string "mt6789v/cd", so neither case
        // nor trailing text stops a match.
        Files.write(json.toPath(), "{\"opengl\":[\"MT6789\"],\"vulkan\":[\"sm8550\"]}".getBytes());
        assertEquals("opengl", GameOptions.getEffectiveGraphicsBackend(ctx));
        // Hardware that is not listed falls back to vulkan.
        Files.write(json.toPath(), "{\"opengl\":[\"exynos990\"]}".getBytes());
        assertEquals("vulkan", GameOptions.getEffectiveGraphicsBackend(ctx));
        Files.write(json.toPath(), "{\"opengl\":[\"MT6789\"]}".getBytes());
        // An explicit backend setting beats the json list.
        GameOptions.set(ctx, GameOptions.GRAPHICS_BACKEND, "vulkan");
        assertEquals("vulkan", GameOptions.getEffectiveGraphicsBackend(ctx));
    }

    @Test
    public void widescreenPatchReplacesTruncatedCopiesAndRestoresTheParkedOne() throws Exception {
        File dat = new File(scripts, "NFSUnderground2.WidescreenFix.dat");
        File hold = new File(scripts, "NFSUnderground2.WidescreenFix.dat.hold");
        GameOptions.set(ctx, GameOptions.WIDESCREEN, "on");
        assertTrue(scripts.mkdirs());
        // A three-byte file is a truncated copy and must be replaced by the full one of at least
        // 1000 bytes.
        Files.write(dat.toPath(), "cut".getBytes());
        GameOptions.applyWidescreenPatchFile(ctx);
        long full = dat.length();
        assertTrue(full >= 1000);

        GameOptions.set(ctx, GameOptions.WIDESCREEN, "off");
        // Turning widescreen off parks the full file as .hold; turning it back on restores it at
        // the same size.
        GameOptions.applyWidescreenPatchFile(ctx);
        assertFalse(dat.exists());
        assertEquals(full, hold.length());
        GameOptions.set(ctx, GameOptions.WIDESCREEN, "on");
        GameOptions.applyWidescreenPatchFile(ctx);
        assertFalse(hold.exists());
        assertEquals(full, dat.length());

        // A truncated copy present while widescreen is off is removed rather than parked.
        Files.write(dat.toPath(), "cut".getBytes());
        GameOptions.set(ctx, GameOptions.WIDESCREEN, "off");
        GameOptions.applyWidescreenPatchFile(ctx);
        assertFalse(dat.exists() || hold.exists());
    }

    @Test
    public void widescreenIniTakesTheMenuSizeAndKeepsAMatchingFileUntouched() throws Exception {
        File ini = new File(scripts, "NFSUnderground2.WidescreenFix.ini");
        assertTrue(scripts.mkdirs());
        // An indented FEScale line and two other keys; only Other is expected to keep its value.
        Files.write(ini.toPath(), "[MAIN]\n  FEScale = 1.00\nSkipIntro = 1\nOther = 7\n".getBytes());
        GameOptions.set(ctx, GameOptions.MENU_BUTTON_SIZE, "175");
        GameOptions.syncWidescreenIni(ctx);
        String text = new String(Files.readAllBytes(ini.toPath()));
        // Menu size 175 becomes FEScale 1.75 with the indentation gone, SkipIntro is set to 0, and
        // Other is kept.
        assertTrue(text, text.startsWith("[MAIN]\nFEScale = 1.75 "));
        assertTrue(text, text.contains("\nSkipIntro = 0 "));
        assertTrue(text, text.contains("\nOther = 7\n"));
        // A second sync with nothing to change must not rewrite the file, so the old timestamp
        // stays.
        assertTrue(ini.setLastModified(1_000_000L));
        GameOptions.syncWidescreenIni(ctx);
        assertEquals(1_000_000L, ini.lastModified());
    }
}
