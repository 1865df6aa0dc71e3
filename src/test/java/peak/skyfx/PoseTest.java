/*
 * Builds small models of one or two parts, spawns them as creatures in an empty world and reads
 * back the parts' transformations. The tests check each motion (rot, wave, chain and pulse), the
 * heading and bank along a path, stepwise posing with interpolation, and brightness. With parts of
 * size 0 the translation is the posed point, so positions compare directly. posed spawns at a
 * chosen tick, which sets the animation's phase, and drops the AIR root.
 */
package peak.skyfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.util.Transformation;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How a creature places and poses its parts. */
class PoseTest extends ServerTest {

    @BeforeEach
    void world() {
        // A server with no plugins loaded: the world exists, and only the test moves the
        // creatures.
        server = new Server(root.toFile());
    }

    /** A model of one part in group "g", size 0 unless given, so its translation is where it is posed. */
    private static Model part(double x, double y, double z, double size) {
        Kit kit = new Kit().group("g");
        kit.box(Material.GOLD_BLOCK, x, y, z, size, size, size);
        return new Model("t", "Test", "", kit);
    }

    /** The parts' transformations, spawned at the tick, facing +z (a fixed heading of 0) unless a path is given. */
    private static List<Transformation> posed(Model model, long tick, float heading) {
        // A counter-clockwise loop of radius 10 around 0, 100, 0; it steers the heading only when
        // heading is NaN.
        Creature creature = new Creature(new Creature.Spec("t", model, 1,
                Paths.ellipse(0, 100, 0, 10, 10, 0, false, 1), 60, 0, heading));
        creature.spawn(Bukkit.getWorld("world"), tick);
        return creature.entities().stream().filter(e -> e.getBlock().getMaterial() != Material.AIR)
                .map(BlockDisplay::getTransformation).toList();
    }

    private static void assertAt(double x, double y, double z, Vector3f at) {
        assertEquals(x, at.x, 1e-5);
        assertEquals(y, at.y, 1e-5);
        assertEquals(z, at.z, 1e-5);
    }

    @Test
    void rotSwingsAboutItsPivotStepwiseAndFlapsLessOnGlideBeats() {
        Model arm = part(1, 0, 0, 0).rot("g", 0, 0, 0, 'z', 90, 0, true).every(5, 4);
        // At tick 0 the part is turned the full 90 degrees about z, from +x to +y.
        assertAt(0, 1, 0, posed(arm, 0, 0).get(0).getTranslation());
        // 5 ticks is a quarter of the swing's 4 steps.
        assertAt(1, 0, 0, posed(arm, 5, 0).get(0).getTranslation());
        // Tick 9 is still in the step that began at tick 5, so the pose is the same.
        assertAt(1, 0, 0, posed(arm, 9, 0).get(0).getTranslation());
        double glide = Math.toRadians(18);
        // Marking beat 0 as a glide cuts the flapping swing to a fifth, from 90 degrees to 18.
        arm.flight(15, new int[]{0}, 30, 80, 6, 22, 1);
        assertAt(Math.cos(glide), Math.sin(glide), 0, posed(arm, 0, 0).get(0).getTranslation());
        Model steady = part(1, 0, 0, 0).rot("g", 0, 0, 0, 'z', 90, 0, false).flight(15, new int[]{0}, 30, 80, 6, 22, 1);
        // A rot made with false keeps its full swing on glide beats.
        assertAt(0, 1, 0, posed(steady, 0, 0).get(0).getTranslation());
    }

    @Test
    void waveMovesAlongItsAxisMoreTowardTheTail() {
        // The part is at z = -1, halfway to -2, so it gets half of the amplitude 1.
        double off = -0.5 * Math.sin(Math.PI / 4);
        assertAt(off, 0, -1, posed(part(0, 0, -1, 0).wave("g", 1, 8, 0, -2), 0, 0).get(0).getTranslation());
        // 'y' moves the part up instead of sideways.
        assertAt(0, off, -1, posed(part(0, 0, -1, 0).wave("g", 'y', 1, 8, 0, -2), 0, 0).get(0).getTranslation());
        // 'h' adds a vertical move at 0.7 of the sideways amount, a quarter wave apart from it.
        assertAt(off, 0.7 * 0.5 * Math.cos(Math.PI / 4), -1,
                posed(part(0, 0, -1, 0).wave("g", 'h', 1, 8, 0, -2), 0, 0).get(0).getTranslation());
    }

    @Test
    void chainTravelsAlongItsDirectionRampedInOverHeadZ() {
        Kit kit = new Kit().group("g");
        kit.box(Material.GOLD_BLOCK, 0, 0, -1, 0, 0, 0);
        kit.box(Material.GOLD_BLOCK, 0, 0, -3, 0, 0, 0);
        List<Transformation> tail = posed(new Model("t", "Test", "", kit)
                .chain("g", 0, 0, 0, 0, 0, -1, 1, 0, 0, 1, 4, 2, 0), 0, 0);
        // The nearer part shifts 0.5 across x, and the one 2 blocks further down the chain shifts
        // 1 the other way.
        assertAt(0.5, 0, -1, tail.get(0).getTranslation());
        assertAt(-1, 0, -3, tail.get(1).getTranslation());
    }

    @Test
    void pulseWidensAndSquashesAboutItsPivot() {
        Transformation t = posed(part(1, 1, 1, 1).pulse("g", 0, 0, 0, 0.2), 0, 0).get(0);
        // Widened by 0.2 across, and squashed by half that, 0.1, in height.
        assertAt(1.2, 0.9, 1.2, t.getScale());
        // The box's low corner, half a block below its centre at 1, is scaled about the pivot: 0.5
        // × 1.2 = 0.6 and 0.5 × 0.9 = 0.45.
        assertAt(0.6, 0.45, 0.6, t.getTranslation());
    }

    @Test
    void headingFollowsThePathAndBanksIntoTheTurn() {
        Kit kit = new Kit();
        // One part ahead of the centre and one above it, to read the turn and the lean.
        kit.box(Material.GOLD_BLOCK, 0, 0, 1, 0, 0, 0);
        kit.box(Material.GOLD_BLOCK, 0, 1, 0, 0, 0, 0);
        // A heading of NaN makes the creature face along its path.
        List<Transformation> body = posed(new Model("t", "Test", "", kit).flight(30, new int[0], 30, 80, 6, 22, 1), 0, Float.NaN);
        // Counter-clockwise from the east point, the creature heads north and leans west, inward.
        assertAt(0, 0, -1, body.get(0).getTranslation());
        // Up leans 30 degrees: sin 30° = 0.5 to the west and cos 30° upward.
        assertAt(-0.5, Math.cos(Math.toRadians(30)), 0, body.get(1).getTranslation());
    }

    @Test
    void aFixedHeadingKeepsTheRootStillWhilePartsArePosedOnTheirPeriod() {
        Creature creature = new Creature(new Creature.Spec("t", part(1, 0, 0, 0).rot("g", 0, 0, 0, 'z', 90, 0, false).every(4, 4),
                1, t -> new Vector3d(0, 100, 0), 60, 0, 0));
        creature.spawn(Bukkit.getWorld("world"), 0);
        // The arm comes before the root in entities().
        BlockDisplay arm = creature.entities().get(0);
        Location start = creature.entities().get(1).getLocation();
        // The interpolation lasts one step, 4 ticks.
        assertEquals(4, arm.getInterpolationDuration());
        creature.tick(3);
        // Through tick 3 the first step's pose holds.
        assertAt(0, 1, 0, arm.getTransformation().getTranslation());
        // On tick 4 it takes the pose of tick 8, the end of the interpolation.
        creature.tick(4);
        assertAt(0, -1, 0, arm.getTransformation().getTranslation());
        // Only the parts move; the root stays where it spawned.
        assertEquals(start.getX(), creature.entities().get(1).getLocation().getX());
        assertEquals(start.getZ(), creature.entities().get(1).getLocation().getZ());
    }

    @Test
    void glowAndKitLightSetTheBrightness() {
        // light(7) sets the block light of ordinary parts, while the glow part gets the full 15.
        Kit kit = new Kit().light(7);
        kit.box(Material.GOLD_BLOCK, 0, 0, 0, 1, 1, 1);
        kit.glow(Material.GOLD_BLOCK, 0, 0, 0, 1, 1, 1, 0, 0, 0);
        Creature creature = new Creature(new Creature.Spec("t", new Model("t", "Test", "", kit), 1,
                t -> new Vector3d(0, 100, 0), 60, 0, 0));
        creature.spawn(Bukkit.getWorld("world"), 0);
        assertEquals(7, creature.entities().get(0).getBrightness().blockLight());
        assertEquals(15, creature.entities().get(1).getBrightness().blockLight());
        // The third entity, the root, is teleported over MOVE_TICKS.
        assertEquals(Creature.MOVE_TICKS, creature.entities().get(2).getTeleportDuration());
    }
}
