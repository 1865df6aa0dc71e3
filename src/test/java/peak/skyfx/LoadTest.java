/*
 * Starts the core on hand-written config.yml files and reads the warnings that load prints. The
 * tests show which creature entries are skipped and why, how the display limits are counted, and
 * how an older config is upgraded. Each test ticks once, since loading happens on the first tick.
 */
package peak.skyfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** What load() makes of config.yml. */
class LoadTest extends ServerTest {

    @Test
    void entriesThatCannotFlyAreSkippedWithTheReason() throws IOException {
        // A total of 400 leaves room for only one koi of 246 displays.
        start("config-version: 3\nlimits: {displays-per-creature: 480, displays-total: 400}\ncreatures:\n"
                + "- {model: sky_whale, center: [0, 90, 0]}\n"
                + "- {id: b, model: eagle, center: [0, 90, 0]}\n"
                + "- {id: c, model: Nope, center: [0, 90, 0]}\n"
                + "- {id: d, model: koi, center: [0, 90]}\n"
                + "- {id: e, model: KOI, center: [0, 90, 0]}\n"
                + "- {id: f, model: koi, center: [0, 90, 0]}\n");
        server.tick(1);
        String out = printed();
        // The default id counts the entry's place in the list.
        assertTrue(out.contains("[WARNING] [PeakSkyCreatures] creature-1: Sky Whale (sky_whale) is in the "));
        assertTrue(out.contains(" Deep Sky pack, which isn't installed. Skipped"));
        assertTrue(out.contains("b: Summit Eagle (eagle) is a classic that comes with the "));
        // The unknown name is reported in lower case.
        assertTrue(out.contains("c: unknown model 'nope' (/skycreatures models); skipped"));
        // A centre with only two numbers is rejected.
        assertTrue(out.contains("d: center needs [x, y, z]; skipped"));
        // Entry e, whose KOI is accepted in upper case, already holds 246 of the 400, so f's 246
        // would make 492.
        assertTrue(out.contains("f: 246 displays would pass limits (480 each, 400 total); skipped."));
        assertTrue(out.contains("Sky creatures ready: 1 creatures, 246 displays at most, 1 models"));
    }

    @Test
    void theRootCountsTowardTheLimitForEachCreature() throws IOException {
        // A per-creature limit equal to the koi's 245 parts is one short, because the root counts
        // too.
        start("config-version: 3\nlimits: {displays-per-creature: 245}\ncreatures:\n- {id: k, model: koi, center: [0, 90, 0]}\n");
        server.tick(1);
        assertTrue(printed().contains("k: 246 displays would pass limits (245 each, 2400 total); skipped."));
    }

    @Test
    void anOldConfigIsUpgradedKeepingHigherLimits() throws IOException {
        // No config-version, so the file is treated as old.
        start("limits: {displays-per-creature: 900, displays-total: 200}\ncreatures: []\n");
        server.tick(1);
        assertTrue(printed().contains("config.yml upgraded (display limits raised for the detailed models)"));
        YamlConfiguration saved = new YamlConfiguration();
        saved.load(config().toFile());
        assertEquals(3, saved.getInt("config-version", 0));
        // 900 is kept, being above the default.
        assertEquals(900, saved.getInt("limits.displays-per-creature", 0));
        // 200 is raised to 2400.
        assertEquals(2400, saved.getInt("limits.displays-total", 0));
        // Settings the old file lacked are added.
        assertEquals(60, saved.getInt("preview-seconds", 0));
        assertEquals(40, saved.getInt("preview-turn", 0));
    }
}
