/*
 * Builds one flying creature model out of shaped block parts and hands it to the core when this
 * plugin enables. emberFinch adds parts to a Kit and sets the Kit's current group before each set
 * that will move, so every later part falls into that group. It then wraps the Kit in a Model and
 * chains the motions and flight settings onto it. The motions find their parts only by group name,
 * so the names passed to group and to rot, chain and pulse must match.
 */
package peak.skyfx.example;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

import peak.skyfx.Kit;
import peak.skyfx.Model;
import peak.skyfx.Parts;
import peak.skyfx.SkyCreatures;

/**
 * An example pack: a plugin of its own that builds one model with Kit and Parts and registers it
 * with the core when it enables. The core takes the model away again when this plugin is disabled.
 */
public final class ExamplePack extends JavaPlugin {

    @Override
    public void onEnable() {
        SkyCreatures.register(this, emberFinch());
    }

    /** A small bird: wings that flap and glide, a swaying tail and a glowing ember on its chest. */
    static Model emberFinch() {
        Kit k = new Kit();
        // These parts come before any group call, so they stay in the body, which no motion names;
        // the finch test counts 44 of them ahead of the left wing.
        k.ellipsoid(Material.ORANGE_CONCRETE, 0, 0, 0, 0.9, 0.9, 1.6, 4, 0, false);
        k.ellipsoid(Material.ORANGE_TERRACOTTA, 0, 0.5, 1.6, 0.6, 0.6, 0.6, 3, 0, false);
        k.box(Material.GOLD_BLOCK, 0, 0.4, 2.3, 0.25, 0.2, 0.5);
        k.eyes(0.5, 0.6, 1.8, 0.2, Material.BLACK_CONCRETE, false);
        for (int side : new int[]{1, -1}) {
            // birdWing puts its parts in wingL or wingR; the membrane joins that group, from the
            // shoulder to the wrist (at 3.2 times the wing's size out).
            Parts.birdWing(k, side, 0.7, 0.3, 0.4, 0.5, Material.ORANGE_CONCRETE, Material.ORANGE_STAINED_GLASS,
                    Material.WHITE_STAINED_GLASS, Material.ORANGE_TERRACOTTA, Material.WHITE_CONCRETE, null, null, false);
            // Set after birdWing so the membrane lands in that wing's group: side 1 is wingL, on
            // +x, and side -1 is wingR.
            k.group(side > 0 ? "wingL" : "wingR");
            Parts.membrane(k, Material.WHITE_STAINED_GLASS,
                    new double[]{side * 0.7, 0.3, 0.4}, new double[]{side * 2.3, 1.1, -0.15},
                    new double[]{side * 0.7, 0.2, -0.8}, new double[]{side * 2.3, 0.9, -1.6}, 4, 0.08, false);
        }
        k.group("tail");
        // Five tail tips spaced 0.45 apart across x, from -0.9 to 0.9; the middle one (i = 2)
        // reaches furthest back at z = -3.3, and each step outward shortens it by 0.3, so the
        // outer tips sit at -2.7.
        double[][] tail = new double[5][];
        for (int i = 0; i < 5; i++)
            tail[i] = new double[]{(i - 2) * 0.45, 0.1, -3.3 + Math.abs(i - 2) * 0.3};
        Parts.fan(k, Material.ORANGE_STAINED_GLASS, Material.WHITE_STAINED_GLASS, 0, 0.1, -1.4, tail, 0.35, 0.06, false);
        k.group("heart");
        // Placed at the same point the pulse below uses as its pivot, so it swells in place.
        k.glow(Material.GOLD_BLOCK, 0, -0.35, 1.1, 0.5, 0.5, 0.5, 0, 0, 0);

        // Each rot pivot is the shoulder point given to birdWing, with x and angle mirrored, so
        // the two wings rise and fall together; every(2, 8) steps them through 8 poses of 2 ticks
        // each, a 16-tick swing.
        return new Model("ember_finch", "Ember Finch", "A small bird with an ember glowing on its chest", k)
                .rot("wingL", 0.7, 0.3, 0.4, 'z', 35, 0, true).every(2, 8)
                .rot("wingR", -0.7, 0.3, 0.4, 'z', -35, 0, true).every(2, 8)
                .chain("tail", 0, 0.1, -1.4, 0, 0, -1, 1, 0, 0, 0.4, 3, 1.5, 0).every(4, 6)
                .pulse("heart", 0, -0.35, 1.1, 0.25).every(5, 4)
                // Beats 5 to 7 of every 8 are glides, on which the wings barely move.
                .beat(10, 4)
                .flight(20, new int[]{5, 6, 7}, 22, 45, 4, 16, 1.5);
    }
}
