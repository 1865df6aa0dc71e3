/*
 * Runs the core and the example pack together on one server. The tests check how pack models join
 * the catalog, clash with it and leave it again. They also check that a pack's creatures and
 * previews go away with the pack, and that displays are hidden from some joining players. The last
 * test moves the core forward one tick at a time with tickTo and measures a wing's rotation with
 * swing, to tell flapping beats from gliding ones.
 */
package peak.skyfx.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

import peak.skyfx.Kit;
import peak.skyfx.Model;
import peak.skyfx.ServerTest;
import peak.skyfx.SkyCreatures;

/** The example pack loaded beside the core, as the server loads them. */
class PackTest extends ServerTest {
    /**
     * Config entries for one finch and one koi flying loops around the same centre.
     */
    private static final String FINCH = "- {id: f, model: ember_finch, center: [0, 90, 0]}";
    private static final String KOI = "- {id: k, model: koi, center: [0, 90, 0]}";

    private static JavaPlugin pack() {
        return (JavaPlugin) Bukkit.getPluginManager().getPlugin("SkyExamplePack");
    }

    /**
     * An empty model with the given id, enough to test ordering and clashes.
     */
    private static Model model(String id) {
        return new Model(id, id, "", new Kit());
    }

    @Test
    void thePackRegistersItsModelWhenItEnables() throws IOException {
        start(null, ExamplePack.class);
        // The pack's registration is printed during start, before the first server tick; the
        // models are counted only when the core loads on tick 1.
        assertTrue(printed().contains("[PeakSkyCreatures] SkyExamplePack 1.0.0: registered 1 creature (ember_finch)"));
        server.tick(1);
        assertTrue(printed().contains("Sky creatures ready: 0 creatures, 0 displays at most, 2 models"));
        // The built-in koi comes first, then the pack's finch.
        assertEquals(List.of("koi", "ember_finch"), List.copyOf(SkyCreatures.models().keySet()));
    }

    @Test
    void laterModelsGoInCatalogOrderWarnOnAClashAndReloadTheLoops() throws IOException {
        start(null, ExamplePack.class);
        server.tick(1);
        // Taken before the registrations below; its size is still 2 afterwards, so later registers
        // do not change this map.
        Map<String, Model> before = SkyCreatures.models();
        SkyCreatures.register(pack(), model("zzz"), model("eagle"), model("koi"));
        assertTrue(printed().contains("SkyExamplePack: model 'koi' is also in PeakSkyCreatures; using the one from SkyExamplePack"));
        // Registering zzz again from the same pack prints no clash warning.
        SkyCreatures.register(pack(), model("zzz"));
        assertFalse(printed().contains("'zzz' is also in"));
        // Catalog creatures first, then the rest in the order they came.
        assertEquals(List.of("koi", "eagle", "ember_finch", "zzz"), List.copyOf(SkyCreatures.models().keySet()));
        assertEquals(2, before.size());
        server.tick(1);
        // The next tick counts all four models.
        assertTrue(printed().contains("Sky creatures ready: 0 creatures, 0 displays at most, 4 models"));
        run("disable PeakSkyCreatures");
        // Once the core is disabled it refuses new models.
        assertThrows(IllegalStateException.class, () -> SkyCreatures.register(pack(), model("late")));
    }

    @Test
    void disablingThePackTakesOnlyItsModelsCreaturesAndPreviews() throws IOException {
        start(creatures(KOI, FINCH), ExamplePack.class);
        server.tick(1);
        run("/skycreatures preview ember_finch");
        run("/skycreatures preview koi");
        server.tick(59);
        // A creature and a preview for each model: 246 displays per koi and 101 per finch, roots
        // included.
        assertEquals(2 * (246 + 101), displays().size());
        assertTrue(run("disable SkyExamplePack").contains("[PeakSkyCreatures] SkyExamplePack disabled: removed 1 creature model"));
        // Both koi displays remain; the finch's creature and preview are gone.
        assertEquals(2 * 246, displays().size());
        assertEquals(List.of("koi"), List.copyOf(SkyCreatures.models().keySet()));
        assertTrue(run("skycreatures").contains("Sky creatures on: k=246 displays. Total 246."));
    }

    @Test
    void oldClientsHaveTheDisplaysHidden() throws IOException {
        start(creatures(KOI), ExamplePack.class);
        // Old joins with 754 and is hidden from every display, while Steve sees them all.
        run("join Old 754");
        server.tick(59);
        Player steve = Bukkit.getPlayerExact("Steve");
        Player old = Bukkit.getPlayerExact("Old");
        assertTrue(displays().stream().noneMatch(old::canSee));
        assertTrue(displays().stream().allMatch(steve::canSee));
        // A player joining later is checked 5 ticks after joining.
        run("join Late 761");
        // 761 is still hidden and 762 is shown, so the cut falls between the two.
        run("join Current 762");
        server.tick(5);
        assertTrue(displays().stream().noneMatch(Bukkit.getPlayerExact("Late")::canSee));
        assertTrue(displays().stream().allMatch(Bukkit.getPlayerExact("Current")::canSee));
    }

    /** Server ticks run so far; the core's tick c runs on server tick 39 + c. */
    private int now;

    /**
     * Moves the server to the server tick of the given core tick; core ticks must be asked for in
     * rising order, since the step is the gap from now. For example, tickTo(-38) lands on server
     * tick 1.
     */
    private void tickTo(int coreTick) {
        server.tick(39 + coreTick - now);
        now = 39 + coreTick;
    }

    /** The widest the part swings, in radians, between the poses it takes over the core's ticks from..to. */
    private float swing(BlockDisplay part, int from, int to) {
        // Each pose is kept as its own Quaternionf, read after the part's transformation for that
        // core tick.
        List<Quaternionf> poses = new ArrayList<>();
        for (int tick = from; tick <= to; tick++) {
            tickTo(tick);
            poses.add(new Quaternionf(part.getTransformation().getLeftRotation()));
        }
        // Every pair is compared, so the result is the full arc between the two extremes: 35
        // degrees each way gives 70.
        float widest = 0;
        for (Quaternionf a : poses)
            for (Quaternionf b : poses)
                widest = Math.max(widest, a.difference(b, new Quaternionf()).angle());
        return widest;
    }

    @Test
    void theFinchIsShownWithItsWingsFlappingAndGliding() throws IOException {
        start(null, ExamplePack.class);
        // Server tick 1, after the core has loaded the models.
        tickTo(-38);
        run("/skycreatures preview ember_finch");
        tickTo(20);
        // The finch's 100 parts plus the AIR root that carries them.
        assertEquals(101, displays().size());
        BlockDisplay root = displays().stream().filter(d -> d.getBlock().getMaterial() == Material.AIR).findFirst().orElseThrow();
        // A preview keeps its heading, so only the animation turns the parts. After the body's 44
        // parts comes the left wing's shoulder, swinging 35 degrees each way.
        BlockDisplay wing = (BlockDisplay) root.getPassengers().get(44);
        // Beats are 10 ticks; beats 5 to 7 of every 8 are glides.
        assertEquals(Math.toRadians(70), swing(wing, 21, 37), 1e-4);
        // Core ticks 56 to 72 fall in beats 5 to 7 (core ticks 50 to 79), where the flap shrinks
        // to a fifth: 70 degrees becomes 14.
        assertEquals(Math.toRadians(14), swing(wing, 56, 72), 1e-4);
    }
}
