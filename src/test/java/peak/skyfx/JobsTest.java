/*
 * Runs each job of the core through console lines and checks the result. The jobs are writing and
 * loading config.yml, spawning creatures on the core's timer and flying their loops, and the
 * status, models, preview, add, remove, list, reload, on and off commands. Tab completion and
 * shutdown are covered too. A line with a leading slash is sent as the player Steve, as the
 * replies addressed to him show; a line without one comes from the console. Tests read the
 * displays in the world, the saved config and the printed lines.
 */
package peak.skyfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.junit.jupiter.api.Test;

/** One test for each job of the core, run as the server runs the plugin. */
class JobsTest extends ServerTest {
    /**
     * One koi on a 20-block loop of 70 s around 0, 90, 0.
     */
    private static final String KOI = "- {id: k, model: koi, world: world, center: [0, 90, 0], radius-x: 20, loop-seconds: 70}";

    /** The core's timer first runs on tick 40; creatures spawn on its 20th run, tick 59. */
    private static final int SPAWNED = 59;

    /**
     * The carrier is the display whose block is AIR; the model's parts ride it as passengers.
     */
    private static BlockDisplay root() {
        return displays().stream().filter(d -> d.getBlock().getMaterial() == Material.AIR).findFirst().orElseThrow();
    }

    /**
     * Reads config.yml fresh from disk, so it shows what the core saved.
     */
    private List<Map<?, ?>> saved() throws IOException {
        YamlConfiguration config = new YamlConfiguration();
        config.load(config().toFile());
        return config.getMapList("creatures");
    }

    @Test
    void startWritesTheConfigAndLoadsOneTickLater() throws IOException {
        start(null);
        // The default config is written on start, before the first tick.
        assertTrue(Files.readString(config()).contains("displays-total: 2400"));
        assertTrue(printed().contains("[PeakSkyCreatures] PeakSkyCreatures 1.0.0 by Nimbus: core ready (Sky Koi built in)"));
        // Loading waits for the first tick.
        assertFalse(printed().contains("Sky creatures ready"));
        server.tick(1);
        assertTrue(printed().contains("Sky creatures ready: 0 creatures, 0 displays at most, 1 models"));
    }

    @Test
    void aCreatureFliesItsLoopWithItsPartsRiding() throws IOException {
        // Clockwise by default, two bobs a lap, the loop raised to 10 s and the scale cut to 3.
        start(creatures("- {id: k, model: koi, center: [0, 90, 0], radius-x: 20, radius-z: 10,"
                + " loop-seconds: 2, bobs: 2, scale: 5}"));
        // Nothing is spawned before the timer's 20th run.
        server.tick(SPAWNED - 1);
        assertTrue(displays().isEmpty());
        server.tick(1);
        // 245 parts and the root.
        assertEquals(246, displays().size());
        BlockDisplay root = root();
        assertEquals(245, root.getPassengers().size());
        // Spawned on tick 20 of a 200-tick loop: phase 0.1.
        Location at = root.getLocation();
        // At phase 0.1 the loop angle is 0.2π; the two bobs a lap double the height wave's angle
        // to 0.4π.
        assertEquals(20 * Math.cos(0.2 * Math.PI), at.getX(), 1e-6);
        assertEquals(90 + 4 * Math.sin(0.4 * Math.PI), at.getY(), 1e-6);
        assertEquals(10 * Math.sin(0.2 * Math.PI), at.getZ(), 1e-6);
        BlockDisplay part = (BlockDisplay) root.getPassengers().get(0);
        // The trailing 3 is the scale after it was cut down from 5.
        assertEquals(2 * 1.4 * Math.sqrt(1 - 0.81) * 3, part.getTransformation().getScale().x, 1e-4);
        // Kept so a pose taken ten ticks later can be checked to differ.
        var pose = part.getTransformation();
        // Tick 21 teleports the root to where the path is 3 ticks later.
        server.tick(1);
        // (21 + 3) / 200 = 0.12 of a lap, an angle of 0.24π.
        assertEquals(20 * Math.cos(0.24 * Math.PI), root.getLocation().getX(), 1e-6);
        // The passenger is carried along to the root's x.
        assertEquals(root.getLocation().getX(), part.getLocation().getX(), 1e-9);
        server.tick(10);
        assertFalse(pose.getTranslation().equals(part.getTransformation().getTranslation()));
    }

    @Test
    void statusCountsTheDisplaysOfSpawnedCreatures() throws IOException {
        start(creatures(KOI));
        server.tick(1);
        // Before spawning, the creature is listed as waiting and adds nothing to the total.
        assertTrue(run("skycreatures").contains("Sky creatures on: k=waiting. Total 0."));
        server.tick(SPAWNED);
        assertTrue(run("skycreatures status").contains("Sky creatures on: k=246 displays. Total 246."));
    }

    @Test
    void modelsListsTheInstalledAndThePacksOfTheRest() throws IOException {
        start(null);
        String out = run("/skycreatures models");
        // The part count leaves out the root, so it is one under the 246 displays.
        assertTrue(out.contains("[to Steve] koi - Sky Koi: A great orange-and-white koi with flowing glass fins (245 parts)"));
        assertTrue(out.contains("Not installed, in the Deep Sky pack: Sky Whale, Manta Ray, Jellyfish, Sky Kraken"));
        assertTrue(out.contains("Not installed, in the Complete Collection: Ender Wyvern, Frost Wyvern, Summit Eagle"));
    }

    @Test
    void previewShowsTheModelInFrontOfThePlayerUntilItExpires() throws IOException {
        // A 2-second preview, which is 40 core ticks.
        start("config-version: 3\npreview-seconds: 2\n");
        server.tick(1);
        assertTrue(run("/skycreatures preview koi").contains("Sky Koi: shown in front of you for 2 s."));
        server.tick(SPAWNED);
        assertEquals(246, displays().size());
        // Steve, at 0.5 64 0.5, faces +z; the spot is a block above his eyes.
        Location at = root().getLocation();
        assertEquals(0.5, at.getX(), 1e-6);
        // Steve's feet at 64, plus eye height 1.62, plus one block.
        assertEquals(64 + 1.62 + 1, at.getY(), 1e-6);
        // More than 6 blocks in front of Steve.
        assertTrue(at.getZ() > 6.5);
        // 40 ticks of the core's after it was asked for.
        server.tick(20);
        assertTrue(displays().isEmpty());

        run("/skycreatures preview koi");
        server.tick(20);
        // A preview asked for while the core runs appears within 20 ticks.
        assertEquals(246, displays().size());
        assertTrue(run("skycreatures preview clear").contains("Previews cleared."));
        assertTrue(displays().isEmpty());
    }

    @Test
    void addSavesALoopCentredAboveThePlayer() throws IOException {
        start(null);
        server.tick(1);
        // With only a radius given, the loop is centred 18 blocks above Steve and takes 70 s a
        // lap.
        assertTrue(run("/skycreatures add koi 30").contains("Added koi-1 (Sky Koi): a 30.0-block loop,"
                + " 18.0 blocks above you, 70.0 s a lap. Saved to config.yml."));
        Map<?, ?> entry = saved().get(0);
        assertEquals("koi-1", entry.get("id"));
        // Steve's position, raised 18 blocks from 64.
        assertEquals(List.of(0.5, 82.0, 0.5), entry.get("center"));
        assertEquals(18.0, entry.get("radius-z"));
        assertEquals(true, entry.get("clockwise"));
        server.tick(SPAWNED);
        assertEquals(246, displays().size());
        run("/skycreatures add koi");
        // Each new add turns the opposite way to the one before.
        assertEquals(false, saved().get(1).get("clockwise"));
        run("/skycreatures add koi");
        run("skycreatures remove koi-1");
        // koi-2 and koi-3 remain, and the freed koi-1 is not handed out again.
        assertTrue(run("/skycreatures add koi").contains("Added koi-4"));
    }

    @Test
    void removeTakesTheEntryOutOfTheConfig() throws IOException {
        start(creatures(KOI, "- {id: k2, model: koi, center: [0, 90, 0]}"));
        server.tick(1);
        // Ids match in any case: K removes k.
        assertTrue(run("skycreatures remove K").contains("Removed K."));
        assertEquals(List.of("k2"), saved().stream().map(e -> e.get("id")).toList());
        // The remaining k2 is loaded again at once.
        assertTrue(printed().contains("Sky creatures ready: 1 creatures, 246 displays at most"));
    }

    @Test
    void listShowsEachEntry() throws IOException {
        start(creatures(KOI));
        // The entry's radius-x and loop-seconds are shown as written.
        assertTrue(run("skycreatures list").contains("k: koi in world around [0, 90, 0], radius 20, 70 s"));
        run("skycreatures remove k");
        assertTrue(run("skycreatures list").contains("No creatures yet."));
    }

    @Test
    void reloadFliesWhatWasWrittenByHand() throws IOException {
        start(null);
        // Before the first tick, reload is refused.
        assertTrue(run("skycreatures reload").contains("Still starting up"));
        server.tick(1);
        Files.writeString(config(), creatures(KOI));
        // The file was changed by hand after start, and reload reads it again.
        assertTrue(run("skycreatures reload").contains("Reloaded: 1 creatures."));
        server.tick(SPAWNED);
        assertEquals(246, displays().size());
    }

    @Test
    void offDespawnsAndIsSavedUntilOn() throws IOException {
        start(creatures(KOI));
        server.tick(SPAWNED);
        assertTrue(run("skycreatures off").contains("Sky creatures off."));
        assertTrue(displays().isEmpty());
        // Reload keeps the switch off and says so.
        assertTrue(run("skycreatures reload").contains("Reloaded: 1 creatures."));
        assertTrue(printed().contains("(switched off)"));
        server.tick(40);
        assertTrue(displays().isEmpty());
        assertTrue(run("skycreatures on").contains("Sky creatures on."));
        // Switching on is written back to config.yml.
        assertTrue(Files.readString(config()).contains("enabled: true"));
        server.tick(20);
        assertEquals(246, displays().size());
    }

    @Test
    void tabCompletesSubcommandsModelsAndIds() throws IOException {
        start(creatures(KOI));
        server.tick(1);
        // A tab at the end of the line asks for completions; the subcommands come in this order.
        assertTrue(run("skycreatures \t").contains("Completions: status models preview add remove list reload on off"));
        // Typed text matches in any case.
        assertTrue(run("/skycreatures PRE\t").contains("Completions: preview\n"));
        // Preview offers models and clear, add offers only models, and remove offers the
        // configured ids.
        assertTrue(run("skycreatures preview \t").contains("Completions: koi clear"));
        assertTrue(run("skycreatures add \t").contains("Completions: koi\n"));
        assertTrue(run("skycreatures remove \t").contains("Completions: k\n"));
    }

    @Test
    void shutdownDespawnsCreaturesAndPreviews() throws IOException {
        start(creatures(KOI));
        server.tick(1);
        run("/skycreatures preview koi");
        server.tick(SPAWNED);
        // One creature and one preview.
        assertEquals(2 * 246, displays().size());
        server.shutdown();
        // Shutdown leaves no display behind.
        assertTrue(displays().isEmpty());
    }
}
